/*
 * Abstract base for the app's screens. On create and on start it binds the Guardzilla application
 * object, hands it to RestHandler, makes sure the SIGNUP_PREFS preferences are loaded and
 * registers this activity as the application's current context. Subclasses call
 * setupTemplateLayout from onCreate to nest their own layout inside a shared header, body and
 * footer template, and the helpers that look up template views (showGears, setBackgroundImage)
 * depend on that. The OTA helpers form a sequence: showOtaProgress lays a progress overlay over
 * the content root, setOtaProgress and setOtaComplete update it, and closeOtaProgress or its close
 * button removes it.
 */
package com.selvolin.guardzilla2;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.utilities.BlurProcessor;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.io.File;

public abstract class BaseActivity extends Activity {

    /**
     * Set in onCreate and fetched again in onStart if null; subclasses reach shared state through
     * it, such as signupPrefs and the current camera.
     */
    protected Guardzilla application;
    /**
     * Both names are filled in onCreate; subclasses send them as the "package" and "class" extras
     * so another screen can start this one again by component name.
     */
    protected String packageName;
    protected String className;
    protected boolean returnToMain = true;
    /**
     * Captures this activity at construction; setBackgroundImage uses it as the Context for
     * creating RenderScript.
     */
    protected Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Guardzilla.appendLog("Got to Base.onCreate()", getClass().getSimpleName());

        // Prevent the activity from showing a Title Bar
        // This must be done before the standard layout gets expanded
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Prevent the screen from orienting itself to Landscape
        // This must be done before the standard layout gets expanded
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        className = getClass().getName();
        packageName = getPackageName();
        application = (Guardzilla) getApplication();
        // RestHandler receives the same application object before any subclass code in onCreate
        // runs.
        RestHandler.setApplication(application);
        application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);

        // Each new screen becomes the application's current context; onStart repeats this so a
        // screen coming back to the foreground takes the context back from whichever screen held
        // it.
        application.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Guardzilla.appendLog("Got to Base.onStart()", getClass().getSimpleName());

        // Repeats the onCreate setup if these fields are unset when onStart runs, so the calls
        // below never work on a null application.
        if (application == null) {
            application = (Guardzilla) getApplication();
            RestHandler.setApplication(application);
        }

        if (application.signupPrefs == null) {
            application.signupPrefs = getSharedPreferences("SIGNUP_PREFS", MODE_PRIVATE);
        }

        application.setContext(this);
    }


    /**
     * Shows or hides the gears progress indicator.
     *
     * @param display True to show the progress indicator.
     */
    protected void showGears(boolean display) {

        // A screen whose layout has no gears view gets null here, and the call then does nothing.
        View imgGears = findViewById(R.id.imgGears);
        if (imgGears != null) {
            imgGears.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    // Wraps the given layout in the standard template, sets it as the content view and adds the requested footer
    protected void setupTemplateLayout(int layout, String title, boolean branded, String footerType) {
        // Branded screens use the branded template, all others the unbranded one
        int templateResource = R.layout.v2_template_unbranded;
        if (branded) {
            templateResource = R.layout.v2_template_branded;
        }

        // Load the Template as a Layout and set its body background to white
        LinearLayout template;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; setContentView attaches it as the window content further down.
        template = (LinearLayout) inflater.inflate(templateResource, null);

        LinearLayout template_body = (LinearLayout) template.findViewById(R.id.templateBody);
        // The subclass layout must have a RelativeLayout root or this cast throws
        // ClassCastException; it is then stretched to fill the template body.
        RelativeLayout main = (RelativeLayout) inflater.inflate(layout, null);
        main.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        template_body.addView(main);
        template_body.setBackgroundColor(Color.WHITE);

        // Activate the template
        setContentView(template);

        // Apply the title to the Header
        TextView titleView = (TextView) findViewById(R.id.lblTitle);
        // The lookup finds the title only because setContentView has just installed the template;
        // a template without lblTitle leaves the title unset.
        if (titleView != null) {
            titleView.setText(title);
        }

        RelativeLayout template_tips = (RelativeLayout) template.findViewById(R.id.templateTips);
        RelativeLayout footer = null;

        // The string is first mapped to an index, and any type not listed keeps -1 and gets the
        // default tips footer. For example "quick" gives 5 and the quick footer, while "none"
        // gives 2 and a null footer. A null footerType throws NullPointerException in the string
        // switch.
        int footerView = -1;
        // Apply the footerView for the next / back buttons
        switch (footerType) {
            case "help":
                footerView = 0;
                break;
            case "maas":
                footerView = 1;
                break;
            case "none":
                footerView = 2;
                break;
            case "monitor":
                footerView = 3;
                break;
            case "exit":
                footerView = 4;
                break;
            case "quick":
                footerView = 5;
                break;
        }
        switch (footerView) {
            case 0:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_tips, null);
                break;
            case 1:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_maas, null);
                break;
            case 2:
                footer = null;
                break;
            case 3:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_monitor, null);
                break;
            case 4:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_exit, null);
                break;
            case 5:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_quick, null);
                break;
            default:
                footer = (RelativeLayout) inflater.inflate(R.layout.v2_template_footer_tips, null);
            break;
        }

        // Load the incoming Footer Resource into the Template's Footer Layout
        if (footer != null) {
            template_tips.addView(footer);
        } else {
            template_tips.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for uid-background.jpg and then uid.jpg under LastImage/Guardzilla on external
     * storage, blurs the first one found and shows it in imgBackground. For uid "abc" the first
     * path tried ends in /LastImage/Guardzilla/abc-background.jpg. If neither file exists or
     * decodes, a black background is set instead.
     */
    protected void setBackgroundImage(String uid) {

        // We will be getting files from the last image folder on external storage
        File extCacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastImage/");
        File backgroundImageDir = new File(extCacheDir.getAbsolutePath() + "/Guardzilla");
        String filePath = backgroundImageDir.getAbsoluteFile() + "/" + uid + "-background.jpg";

        Bitmap lastImage = null;

        File blurBackground = new File(filePath);
        if (blurBackground.exists()) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, and that case
            // ends in the black branch below.
            lastImage = BitmapFactory.decodeFile(filePath);
        } else {
            filePath = backgroundImageDir.getAbsoluteFile() + "/" + uid + ".jpg";
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                lastImage = BitmapFactory.decodeFile(filePath);
            }
        }

        ImageView imgBackground = (ImageView) findViewById(R.id.imgBackground);
        LinearLayout templateBody = (LinearLayout) findViewById(R.id.templateBody);

        // Colour 0 is fully transparent, so the body's white background no longer covers the image
        // behind it.
        templateBody.setBackgroundColor(0);

        if ((lastImage != null) && (imgBackground != null)) {

            RenderScript renderScript = RenderScript.create(context);
            BlurProcessor blurProcessor = new BlurProcessor(renderScript);

            Bitmap blur = blurProcessor.blur(lastImage, 5f, 1);
            // The view shows the blurred copy, not the decoded original.
            imgBackground.setImageBitmap(blur);
        } else {
            imgBackground.setBackgroundResource(R.color.black);
        }
    }

    /**
     * Must run before setOtaProgress, setOtaComplete or closeOtaProgress, because those look up
     * the views this inflates. The overlay starts at 0, and its close button stays hidden until
     * setOtaComplete(true) shows it.
     */
    protected void showOtaProgress() {
        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
                // Inflating into android.R.id.content adds the overlay on top of the current
                // screen instead of replacing it.
                View.inflate(activity, R.layout.v2_ota_progress, rootLayout);

                final ProgressBar pbOTAProgress = (ProgressBar) findViewById(R.id.pbOTAProgress);
                TextView txtOTAProgress = (TextView) findViewById(R.id.txtOTAProgress);

                pbOTAProgress.setProgress(0);
                txtOTAProgress.setText("0");

                View btnOTAClose = findViewById(R.id.btnOTAClose);
                btnOTAClose.setVisibility(View.INVISIBLE);
                btnOTAClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the overlay by its vwOTAProgress id, leaving the rest of the
                        // screen in place.
                        rootLayout.removeView(findViewById(R.id.vwOTAProgress));
                    }
                });
            }
        });
    }

    /**
     * Can be called from any thread, because the update is posted with runOnUiThread. The value is
     * shown both on the bar and as text, so 42 sets the bar to 42 and the label to "42".
     */
    protected void setOtaProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar pbOTAProgress = (ProgressBar) findViewById(R.id.pbOTAProgress);
                TextView txtOTAProgress = (TextView) findViewById(R.id.txtOTAProgress);

                pbOTAProgress.setProgress(progress);
                txtOTAProgress.setText(Integer.toString(progress));
            }
        });
    }

    /**
     * Only a successful result changes the overlay. It then shows the installing status, the 180
     * or 360 message for camera type 5 or 6, a full bar and the close button. With false, the
     * overlay is left as it was.
     */
    protected void setOtaComplete(boolean success) {
        if (success) {
            // The camera type is read on the calling thread before posting; any type other than 5
            // or 6 keeps the existing message.
            final int cameraType = application.getCamera().getCameraType();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView lblStatus = (TextView) findViewById(R.id.txtOTAStatus);
                    TextView lblMessage = (TextView) findViewById(R.id.txtOTAMessage);
                    ProgressBar pbOTAProgress = (ProgressBar) findViewById(R.id.pbOTAProgress);
                    TextView txtOTAProgress = (TextView) findViewById(R.id.txtOTAProgress);

                    lblStatus.setText(R.string.ota_status_installing);

                    if (cameraType == 5) {
                        lblMessage.setText(R.string.ota_message_180);
                    }
                    else if (cameraType == 6) {
                        lblMessage.setText(R.string.ota_message_360);
                    }

                    pbOTAProgress.setProgress(100);
                    txtOTAProgress.setText("100");

                    findViewById(R.id.btnOTAClose).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Removes the overlay from the content root without waiting for the user to press its close
     * button.
     */
    protected void closeOtaProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FrameLayout rootLayout = (FrameLayout) findViewById(android.R.id.content);
                rootLayout.removeView(findViewById(R.id.vwOTAProgress));
            }
        });
    }
}
