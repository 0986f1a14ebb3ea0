/*
 * Shows an extras menu in a WebView, loading a cached HTML template from the cache directory if
 * one exists and otherwise a bundled asset. A background thread downloads a fresh template, checks
 * it for an expected title element, writes it over the cache file and reloads the WebView on the
 * UI thread. Page script calls back into handleClick through a JavaScript bridge, which maps a
 * button key to the next screen and finishes this one. The back button and the system back key
 * both go to the main screen, and onPause may release the camera once the app is judged to be in
 * the background.
 */
package com.selvolin.guardzilla2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class ExtrasActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;
    private WebView wvExtras;
    /**
     * Kept so anonymous Runnables can reach the activity for runOnUiThread and for the background
     * check in onPause.
     */
    private ExtrasActivity activity = this;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_extras_activity, getString(R.string.extras), false,"help");

        btnNext = findViewById(R.id.btnNext);
        // There is no next step on this screen, so the button is hidden but still keeps its place
        // in the layout.
        btnNext.setVisibility(View.INVISIBLE);

        btnBack = findViewById(R.id.btnBack);

        wvExtras = (WebView) findViewById(R.id.wvExtras);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // Finishing right after the start takes this screen off the back stack, so back
                // from help does not return here.
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                redirect(i);
            }
        });

        setupWebView();

        // This is the same path the downloader writes to, so a template saved on an earlier run is
        // shown first; the bundled asset covers first launch or a cleared cache.
        File templateCacheFile = new File(getCacheDir().getAbsolutePath() + "/" + "extras_template" + ".html");
        if (templateCacheFile.exists()) {
            wvExtras.loadUrl("file://" + templateCacheFile.getAbsolutePath());
        } else {
            wvExtras.loadUrl("file:///android_asset/extras.html");
        }

        // Refresh the cached copy from the web in the background
        new Thread(new Runnable() {
            public void run() {
                // Android does not allow network I/O on the main thread; failures on this thread
                // are only logged.
                LoadTemplateFromWebOperations("https://203.0.113.10/gz_extras_template_new_android.html");
            }
        }).start();
    }

    /**
     * Runs on the worker thread and reads the whole response line by line, rejoining lines with
     * '\n' so the text always ends in a newline. Any network or read error is logged and leaves
     * the cache and the WebView as they are.
     */
    public void LoadTemplateFromWebOperations(String templateUrl){
        File templateCacheFile;

        try
        {
            boolean updateTemplate = true;

            URL url = new URL(templateUrl);
            InputStream is = (InputStream) url.getContent();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            is.close();
            String templateData = total.toString();

            // Only content containing the expected title element is cached; an error page or other
            // response skips both the write and the reload.
            if (!templateData.contains("<title>Guardzilla Cloud Services</title>")) {
                updateTemplate = false;
            }

            if (updateTemplate) {

                templateCacheFile = new File(getCacheDir().getAbsolutePath() + "/" + "extras_template" + ".html");

                // Replaces the whole file; getBytes uses the platform default charset.
                OutputStream out = new FileOutputStream(templateCacheFile.getAbsoluteFile());
                try {
                    try {
                        out.write(templateData.getBytes());
                        out.flush();
                    } finally {
                        // Make sure file handle is closed even if an exception occurs
                        out.close();
                    }
                } catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }

                try {
                    if (templateCacheFile.exists()) {
                        // WebView methods must run on the thread that created the view, so the
                        // reload is posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                wvExtras.loadUrl("file://" + templateCacheFile.getAbsolutePath());
                            }
                        });
                    }
                } catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }

            }
        } catch (Exception e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }

    private void setupWebView() {

        // The templates need JavaScript enabled in order to call the bridge registered below.
        wvExtras.getSettings().setJavaScriptEnabled(true);
        wvExtras.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        // Exposes this activity's @JavascriptInterface methods to page script as the object
        // Guardzilla, so a page calls Guardzilla.handleClick(key).
        wvExtras.addJavascriptInterface(this, "Guardzilla");
    }

    private void redirect(Intent i) {
        startActivity(i);
        finish();
    }

    /**
     * Called by page script on a WebView background thread, not the UI thread. Blank or
     * whitespace-only keys and unknown keys do nothing, while a null key throws on trim.
     */
    @JavascriptInterface
    public void handleClick(String btnClicked) {

        if (btnClicked.trim().length() == 0) {
            return;
        }

        Intent i;

        switch (btnClicked) {
            case "cloud":
                i = new Intent(getApplicationContext(), CloudServicesActivity.class);
                startActivity(i);
                finish();
                break;
            case "monitoring" :

                i = null;

                // Subscribers go to the monitoring screen, and others go to the intro screen only
                // if it is available. If neither applies, i stays null, the tap is ignored and
                // this screen stays open.
                if (application.hasMaaSSubscriptions()) {
                    i = new Intent(getApplicationContext(), ProMonitoringActivity.class);
                } else {
                    if (application.isMaaSAvailable())
                        i = new Intent(getApplicationContext(), MaaSIntroActivity.class);
                }

                if (i != null) {
                    redirect(i);
                }

            break;
            case "go360" :
                i = new Intent(getApplicationContext(), GO360SynopsisActivity.class);
                // The go360 and gz360 cases pass this screen's class and package names along,
                // unlike the cloud case.
                i.putExtra("class", className);
                i.putExtra("package", packageName);
                startActivity(i);
                finish();
            break;

            case "gz360":
                i = new Intent(getApplicationContext(), GZ360SynopsisActivity.class);
                i.putExtra("class", className);
                i.putExtra("package", packageName);
                startActivity(i);
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Sends system back through the same handler, so it opens the main screen instead of just
        // closing this one.
        btnBack.performClick();
    }

    @Override
    public void onPause() {

        super.onPause();

        if (!application.ShowingSubscription) // if we are showing a subscription, then we don't want to do anything here
        {
            try {
                // The check runs on a separate thread after a 500 ms delay, so onPause returns at
                // once; an interrupted sleep is logged and the check still runs.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                        }
                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;
                            // While arm/disarm is running the camera stays connected, but
                            // wentToBackground is still set.
                            if (!application.isArmDisarmRunning()) {
                                application.disconnectCamera();
                                application.uninitCamera();
                            }
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
            }
        }
    }


}
