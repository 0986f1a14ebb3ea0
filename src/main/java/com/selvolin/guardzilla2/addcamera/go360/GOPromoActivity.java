/*
 * Shows a promotional web page at the end of camera setup, and Next sends the user to the main
 * screen with the "Messages" extra set. onCreate starts a background thread that downloads the
 * page, caches it only if it contains an expected title, and loads the cached file into the
 * WebView on the UI thread. onPause schedules a short delayed check that disconnects and
 * uninitialises the camera if the app went to the background, unless a subscription screen is
 * showing or an arm/disarm operation is running.
 */
package com.selvolin.guardzilla2.addcamera.go360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class GOPromoActivity extends BaseActivity {
    private View btnNext, btnBack, btnHelp;
    private WebView wvExtras;
    private GOPromoActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_extras_activity, getString(R.string.extras),false, "help");
        returnToMain = false;

        btnNext = findViewById(R.id.btnNext);

        btnBack = findViewById(R.id.btnBack);
        // Back is hidden, so Next is the only visible way to leave the screen.
        btnBack.setVisibility(View.INVISIBLE);

        wvExtras = (WebView) findViewById(R.id.wvExtras);

        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setVisibility(View.INVISIBLE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.putExtra("Messages", true);
                startActivity(i);
                finish();
            }
        });
        // The download runs on a worker thread because Android rejects network access on the main
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("http://203.0.113.10/go360promo/go360_promo.html");
            }
        });

        thread.start();
    }
    public void LoadTemplateFromWebOperations (String url){
        try {
            URL checkURL = new URL(url);
            // For an http URL, getContent returns an InputStream; lines are rejoined with '\n', so
            // the original line endings become '\n'.
            InputStream is = (InputStream) checkURL.getContent();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            is.close();

            String contents = total.toString();

            // only cache and show the page if it is the expected one
            if (contents.contains("<title>Guardzilla Cloud Services</title>")) {
                // The page is written to the cache only when the title check above passes, so any
                // other response leaves the WebView blank.
                File fTemp = new File(getCacheDir().getAbsolutePath() + "/go360_promo.html");
                OutputStream output = new FileOutputStream(fTemp.getAbsoluteFile());
                try {
                    try {
                        // getBytes uses the platform default charset.
                        output.write(contents.getBytes());
                        output.flush();
                    } finally {
                        output.close();
                    }
                } catch (Exception ex) {
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }

                final File file = fTemp;
                try {
                    if (file.exists()) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // WebView calls must be made on the UI thread, so loading the
                                // cached file is posted to it.
                                wvExtras.loadUrl("file://" + file.getAbsolutePath());
                            }
                        });
                    }
                }
                catch (Exception ex){
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }
            }

        }
        catch (Exception ex){
            // Any download or parsing failure is only logged, and the WebView stays empty.
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }
    private void redirect(Intent i) {
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped while a subscription screen is showing, so leaving for it does not drop the
        // camera.
        if (!application.ShowingSubscription) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // wait a few milliseconds before checking to see if
                            // the app was sent to the background
                            Thread.sleep(500);

                        } catch (Exception ex) {
                            Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                        }

                        // The check runs after the 500 ms wait; wentToBackground is set either
                        // way, but the camera stays connected while an arm/disarm is running.
                        if (application.isApplicationSentToBackground(activity)) {
                            application.wentToBackground = true;
                            if (!application.isArmDisarmRunning()) {
                                application.disconnectCamera();
                                application.uninitCamera();
                            }
                        }
                    }
                }).start();

            } catch (Exception ex) {
                Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
            }
        }

    }
}
