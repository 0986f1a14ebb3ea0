/*
 * Walks the extras hub, the 360 product pages and the help screens under Robolectric, with a
 * signed-in account on the test cloud. Each test builds an activity and then triggers a click, a
 * back press or a call on the page's JavaScript bridge. It then pops the next started intent from
 * the activity's shadow to check where navigation went or which URL, file or number was opened.
 * Web pages are checked by the asset URL they last loaded, and bridge objects are fetched by the
 * name under which the page's script reaches them. Help tiles and their preview images arrive from
 * the cloud asynchronously, so those tests poll with TestEnv.waitFor.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.FCCComplianceActivity;
import com.selvolin.guardzilla2.settings.NewUserHelpActivity;
import com.selvolin.guardzilla2.settings.automation.AutomationStartActivity;
import com.selvolin.guardzilla2.utilities.HelpTileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The extras hub, the 360 product pages and the help screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * Every test gets a fresh cloud and a remembered login, and tearDown stops the environment
     * again.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        int userId = TestEnv.createAccount("reader@mail.example", "secret1", "5555550100");
        TestEnv.remember("reader@mail.example", "secret1", userId);
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    /**
     * The hub is a local asset page. The choice "cloud", made through the bridge, must open
     * CloudServicesActivity.
     */
    @Test
    public void extrasOpensCloudServices() throws Exception {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        WebView page = extras.findViewById(R.id.wvExtras);
        assertEquals("file:///android_asset/extras.html", shadowOf(page).getLastLoadedUrl());

        // The object registered on the page is the activity itself, which is why the cast to
        // ExtrasActivity holds.
        bridge(page, ExtrasActivity.class).handleClick("cloud");

        assertEquals(CloudServicesActivity.class.getName(), started(extras).getComponent().getClassName());
    }

    /**
     * Three cases, each on a fresh activity. With no SIM country set, monitoring starts nothing.
     * With a "us" SIM it opens the intro screen. With the HasMaaS preference true it opens the pro
     * monitoring screen instead.
     */
    @Test
    public void extrasMonitoringNeedsAPlanOrAUsPhone() throws Exception {
        ExtrasActivity abroad = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        abroad.handleClick("monitoring");
        assertNull(shadowOf(abroad).getNextStartedActivity());

        TelephonyManager phone = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("us");
        ExtrasActivity inUs = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        inUs.handleClick("monitoring");
        assertEquals(MaaSIntroActivity.class.getName(), started(inUs).getComponent().getClassName());

        // commit() writes the preference synchronously, so the activity built next sees it.
        TestEnv.prefs().edit().putBoolean("HasMaaS", true).commit();
        ExtrasActivity subscribed = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        subscribed.handleClick("monitoring");
        assertEquals(ProMonitoringActivity.class.getName(), started(subscribed).getComponent().getClassName());
    }

    @Test
    public void extrasIgnoresAnEmptyChoice() throws Exception {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();

        // A choice of only whitespace must start no activity.
        extras.handleClick(" ");

        assertNull(shadowOf(extras).getNextStartedActivity());
    }

    /**
     * On the go360 page, buy opens a VIEW intent, learn more opens the product page, and the back
     * button explicitly starts the extras hub.
     */
    @Test
    public void go360ProductPage() throws Exception {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        extras.handleClick("go360");
        // TestEnv.launch turns the recorded intent into a running activity so the test can
        // continue on the next screen.
        Activity synopsis = TestEnv.launch(started(extras));
        assertEquals(GO360SynopsisActivity.class, synopsis.getClass());

        synopsis.findViewById(R.id.btnBuyNow).performClick();
        assertEquals(Intent.ACTION_VIEW, started(synopsis).getAction());
        synopsis.findViewById(R.id.btnLearnMore).performClick();
        assertEquals("https://www.camera-vendor.example/products/outdoor-360-camera/", started(synopsis).getDataString());
        synopsis.findViewById(R.id.btnBack).performClick();
        assertEquals(ExtrasActivity.class.getName(), started(synopsis).getComponent().getClassName());
    }

    /**
     * The gz360 page links to its buy and demo pages, and a hardware back press explicitly starts
     * the extras hub rather than only finishing.
     */
    @Test
    public void gz360ProductPage() throws Exception {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        extras.handleClick("gz360");
        Activity synopsis = TestEnv.launch(started(extras));
        assertEquals(GZ360SynopsisActivity.class, synopsis.getClass());

        synopsis.findViewById(R.id.btnBuyNow).performClick();
        assertEquals("https://www.camera-vendor.example/buy360/", started(synopsis).getDataString());
        synopsis.findViewById(R.id.btnDemo).performClick();
        assertEquals("https://www.camera-vendor.example/demo360", started(synopsis).getDataString());
        synopsis.onBackPressed();
        assertEquals(ExtrasActivity.class.getName(), started(synopsis).getComponent().getClassName());
    }

    @Test
    public void marketingGz360Page() throws Exception {
        // The class name is fully qualified because this package has its own class with the same
        // simple name.
        Activity page = Robolectric.buildActivity(com.selvolin.guardzilla2.marketing.GZ360SynopsisActivity.class).setup().get();

        assertTrue(TestEnv.visibleTexts(page).contains("Buy Now"));
        assertTrue(TestEnv.visibleTexts(page).contains("Demo"));
    }

    /**
     * The tips screen must show three tiles from the cloud. The first tile's play button opens its
     * PDF through a VIEW intent, the help button opens the support page, and back returns to the
     * extras hub.
     */
    @Test
    public void tipsAndHelp() throws Exception {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        extras.findViewById(R.id.btnHelp).performClick();
        HelpActivity help = (HelpActivity) TestEnv.launch(started(extras));
        ListView tiles = help.findViewById(R.id.lvTiles);

        // The row count is checked as well, since the adapter can hold three items before the list
        // has laid out any rows.
        assertTrue(TestEnv.waitFor(() -> tiles.getAdapter().getCount() == 3 && tiles.getChildCount() > 0, 10000));
        View first = tiles.getChildAt(0);
        assertEquals("Arming and disarming your camera", ((TextView) first.findViewById(R.id.txtDescription)).getText().toString());
        // The preview image comes from the cloud.
        assertTrue(TestEnv.waitFor(() -> ((ImageView) first.findViewById(R.id.imgPreview)).getDrawable() instanceof BitmapDrawable, 10000));
        first.findViewById(R.id.btnPlay).performClick();
        Intent file = started(help);
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertTrue(file.getDataString().endsWith("/help/arm_disarm.pdf"));
        help.findViewById(R.id.btnHelp).performClick();
        assertEquals("https://www.vendor.example/support", started(help).getDataString());
        help.findViewById(R.id.btnBack).performClick();
        assertEquals(ExtrasActivity.class.getName(), started(help).getComponent().getClassName());
    }

    @Test
    public void helpVideo() throws Exception {
        // The package and class extras name the screen to return to; the video player must hand
        // the class name back when it finishes.
        Intent intent = new Intent(TestEnv.app(), HelpActivity.class)
                .putExtra("package", TestEnv.app().getPackageName()).putExtra("class", MainActivity.class.getName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ListView tiles = help.findViewById(R.id.lvTiles);
        assertTrue(TestEnv.waitFor(() -> tiles.getAdapter().getCount() == 3 && tiles.getChildCount() > 0, 10000));
        // Index 1 is the second tile; its video URL must travel to the player unchanged in the
        // "video" extra.
        String video = ((HelpTileItem) tiles.getAdapter().getItem(1)).VideoURL;

        help.showVideo(video);
        Intent next = started(help);
        assertEquals(video, next.getStringExtra("video"));
        Activity player = TestEnv.launch(next);
        player.findViewById(R.id.btnVideoDone).performClick();

        Intent back = started(player);
        assertEquals(HelpActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), back.getStringExtra("class"));
    }

    /**
     * The guide has seven pages, one dot each. Going to page 2 shows the viewing title, and back
     * steps one page at a time, so page 1 shows the arming title. From there it takes two more
     * presses before MainActivity is started.
     */
    @Test
    public void quickstartGuide() throws Exception {
        QuickstartGuide guide = Robolectric.buildActivity(QuickstartGuide.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.showMeNewPager);
        TextView title = guide.findViewById(R.id.lblTitle);
        assertEquals(7, ((LinearLayout) guide.findViewById(R.id.viewPagerCountDots)).getChildCount());

        // Changing the page is enough to retitle the screen, as the assertion on the title shows.
        pager.setCurrentItem(2);
        assertEquals(guide.getString(R.string.quick_start_viewing), title.getText().toString());
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(guide.getString(R.string.quick_start_arming), title.getText().toString());
        guide.onBackPressed();
        guide.onBackPressed();

        assertEquals(MainActivity.class.getName(), started(guide).getComponent().getClassName());
    }

    @Test
    public void newUserHelp() throws Exception {
        // The new-user help is reached from the settings row. Its page is a local asset, its
        // bridge opens links in a VIEW intent, and back explicitly starts the settings screen.
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        settings.findViewById(R.id.vwNewUser).performClick();
        NewUserHelpActivity help = (NewUserHelpActivity) TestEnv.launch(started(settings));
        WebView page = help.findViewById(R.id.wvCloudServices);
        assertEquals("file:///android_asset/new_user_help.html", shadowOf(page).getLastLoadedUrl());

        bridge(page, NewUserHelpActivity.class).visitWebsite("https://www.vendor.example/support");
        assertEquals("https://www.vendor.example/support", started(help).getDataString());
        help.onBackPressed();
        assertEquals(NewSettingsActivity.class.getName(), started(help).getComponent().getClassName());
    }

    @Test
    public void callSupportOpensTheDialler() throws Exception {
        NewUserHelpActivity help = Robolectric.buildActivity(NewUserHelpActivity.class).setup().get();
        // The number is passed through as given, dashes included, into a tel: URI on an
        // ACTION_DIAL intent.
        bridge(help.findViewById(R.id.wvCloudServices), NewUserHelpActivity.class).callSupport("1-800-555-0100");
        Intent dial = started(help);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-800-555-0100", dial.getDataString());
    }

    @Test
    public void legalAndCompliance() throws Exception {
        FCCComplianceActivity legal = Robolectric.buildActivity(FCCComplianceActivity.class).setup().get();

        // Only the start of the statement is matched, so the rest of the legal text can change
        // freely.
        assertTrue(TestEnv.visibleTexts(legal).stream().anyMatch(text -> text.startsWith("FCC Compliance Statement")));
        legal.onBackPressed();
        assertEquals(OtherSettingsActivity.class.getName(), started(legal).getComponent().getClassName());
    }

    /**
     * For a new account with no automation services linked, the vwNest row is gone and the
     * no-services label is shown.
     */
    @Test
    public void automationWithoutServicesSaysSo() throws Exception {
        AutomationStartActivity automation = Robolectric.buildActivity(AutomationStartActivity.class).setup().get();

        assertEquals(View.GONE, automation.findViewById(R.id.vwNest).getVisibility());
        assertEquals(View.VISIBLE, automation.findViewById(R.id.lblNoServices).getVisibility());
    }

    private static Intent started(Activity activity) {
        // Each call pops one intent, so successive calls see successive starts, and null means
        // nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The object the page's script reaches as "Guardzilla". */
    private static <T> T bridge(WebView page, Class<T> type) {
        // Fails with a ClassCastException if the registered object is not of the given type, and
        // returns null if the page has nothing registered under that name.
        return type.cast(shadowOf(page).getJavascriptInterface("Guardzilla"));
    }
}
