package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void templateInflatesFromTheAppsResources() {
        Application app = RuntimeEnvironment.getApplication();
        View template = LayoutInflater.from(app).inflate(R.layout.v2_template_branded, null);
        assertNotNull(template.findViewById(R.id.templateBody));
        assertEquals("Arming in 5 seconds", String.format(app.getString(R.string.arm_countdown), 5));
    }
}
