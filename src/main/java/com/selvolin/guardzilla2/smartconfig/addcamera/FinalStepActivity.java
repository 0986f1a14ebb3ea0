/*
 * Shows the last setup screen, a WebView page of cloud subscription plans. The page comes from a
 * cached template in the cache directory or else a bundled asset, while a worker thread downloads
 * a fresh template and swaps it in if it passes a title check. Page script calls
 * purchaseSubscription through the JavaScript bridge, which either shows a prompt or starts
 * payment through StartSubscription. After every page load, loadSubscriptions marks the user's
 * current plan. The activity registers as the billing listener, and productUpdateComplete moves on
 * to a completion screen chosen by the source extra once payment has begun.
 */
package com.selvolin.guardzilla2.smartconfig.addcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.addcamera.AddCameraCompleteActivity;
import com.selvolin.guardzilla2.utilities.IIABListener;
import com.selvolin.guardzilla2.utilities.ProductItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FinalStepActivity extends BaseActivity implements IIABListener {
    /**
     * Self reference so anonymous listeners, dialogs and worker threads can reach the activity.
     */
    private final FinalStepActivity activity = this;

    private ImageView btnBack;
    private ImageView btnNext;
    private TextView btnHelp;
    private WebView wvCloudServices;
    private boolean mShowingSubscribe = false;
    /**
     * Setup path read from the "source" extra. "indoor" leads to AddCameraCompleteActivity, and
     * any other value, including this empty default, leads to SmartAddCompleteActivity.
     */
    private String source = "";
    private List<ProductItem> productList;
    /**
     * Monitor that checkIntent holds while it reads the launching intent.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;

    public FinalStepActivity() {
        productList = new ArrayList<ProductItem>();
    }

    /**
     * Billing listener callback. It navigates only when ShowingSubscription is true.
     * StartSubscription sets that flag just before payment and onCreate clears it, so the product
     * refresh run on every create and resume does not by itself move the user off this screen.
     */
    @Override
    public void productUpdateComplete() {

        if (application.ShowingSubscription) {
            Intent i;
            if (source.equals("indoor")) {
                i = new Intent(getApplicationContext(), AddCameraCompleteActivity.class);
            } else {
                i = new Intent(getApplicationContext(), SmartAddCompleteActivity.class);
            }
            startActivity(i);
            finish();
        }
    }


    /**
     * Runs on the worker thread started in onCreate because it does blocking network I/O. It reads
     * the whole response line by line, ending each line with a newline. Only when the expected
     * title tag is present does it overwrite the cached template and have the UI thread load it.
     * Any failure is logged, and the page already shown stays in place.
     */
    public void LoadTemplateFromWebOperations(String Url) {

        try {
            URL url = new URL(Url);
            InputStream is = (InputStream) url.getContent();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String html = ""; // for output
            String line = "";

            while ((line = rd.readLine()) != null) {
                html += line + "\n";
            }
            is.close();


            // The title check keeps an error or unrelated response out of the cache. Without it,
            // such a page would be saved and shown on every later visit.
            if (html.contains("<title>Guardzilla Cloud Services</title>")) {
                // Same path that onCreate checks first, so a saved template is preferred on the
                // next launch.
                final File file = new File(getCacheDir().getAbsolutePath() + "/setup_video_services_template_android.html");
                OutputStream output;
                output = new FileOutputStream(file.getAbsoluteFile());
                try {
                    try {
                        // getBytes uses the platform default charset for the saved file.
                        output.write(html.getBytes());
                        output.flush();
                    } finally {
                        output.close();
                    }
                } catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }

                try {
                    if (file.exists()) {
                        // WebView calls must run on the UI thread, so the load is posted there
                        // instead of running on this worker.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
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

    /**
     * JavaScript is enabled because the template calls purchaseSubscription and receives
     * showSubscribed calls. Every finished page load, whether cached, bundled or freshly
     * downloaded, triggers loadSubscriptions, so the subscribed marker is applied again after the
     * template is swapped.
     */
    private void setupWebView() {
        wvCloudServices.getSettings().setJavaScriptEnabled(true);
        wvCloudServices.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadSubscriptions();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // Exposes this activity's @JavascriptInterface methods to page scripts under a fixed name.
        // Here only purchaseSubscription carries that annotation.
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");
    }

    /**
     * Builds a JSON body with the user id from signupPrefs (0 if absent), the product code and the
     * current MarketingSourceID. The body is encrypted by RestHandler, Base64-encoded and
     * URL-encoded, then passed to the payment flow as client data. For example, user 42 buying sku
     * "x" with source 3 gives uid "42", sku "x" and source "3". ShowingSubscription is set first
     * so that productUpdateComplete will leave the screen afterwards.
     */
    private void StartSubscription(String productCode) {
        String json = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\", \"sku\" : \"%s\", \"source\" : \"%d\" }";
        String data = String.format(json, "Guardzilla", "PASSWORD_PLACEHOLDER", application.signupPrefs.getInt("UserID", 0), productCode, application.MarketingSourceID);

        byte[] buffer = RestHandler.encryptPostData(data);
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // run. If it did, ShowingSubscription would stay unchanged and no payment would start.
            String clientData = URLEncoder.encode(Base64.encodeToString(buffer, Base64.DEFAULT), "utf-8");
            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, clientData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point from page script with the chosen plan code. A blank or whitespace-only code
     * shows a notice. "free_basic_plan" offers a trial. For other codes, an account that already
     * has a subscription must confirm first, and otherwise payment starts at once.
     */
    @JavascriptInterface
    public void purchaseSubscription(final String productCode) {
        if (productCode.trim().length() == 0) {
            new AlertDialog.Builder(activity).setTitle("Product Not Selected").setMessage("Please select an available subscription!").setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        } else {
            // Defaults to false, so if hasSubscriptions throws, the error is logged and the
            // purchase goes ahead without the confirmation prompt.
            boolean subscribed = false;
            try {
                subscribed = application.hasSubscriptions();
            } catch (Exception ex) {
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
            }
            // The free plan is checked before subscription status, so choosing it shows the trial
            // offer even on an account that is already subscribed.
            if (productCode.equals("free_basic_plan")) {
                new AlertDialog.Builder(activity)
                        .setTitle("Try a 30-day FREE trial of Enhanced Cloud Monitoring")
                        .setMessage("Get 30 second videos (with audio) stored in your Guardzilla app for 7-days.")
                        .setCancelable(true)
                        .setNegativeButton("No, thanks. Continue on to Free Package", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i;
                                if (source.equals("indoor")) {
                                    i = new Intent(getApplicationContext(), AddCameraCompleteActivity.class);
                                } else {
                                    i = new Intent(getApplicationContext(), SmartAddCompleteActivity.class);
                                }

                                // The free plan is recorded on a worker thread because it is a
                                // network call. Navigation does not wait for it, and its result is
                                // not checked.
                                new Thread(new Runnable() {
                                    public void run() {
                                        RestHandler.addSubscription(application.signupPrefs.getInt("UserID", 0), "free_basic_plan", "", "", 0);
                                    }
                                }).start();

                                startActivity(i);
                                finish();
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Start your FREE TRIAL", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting the trial replaces the free plan with this trial
                                // product code.
                                String productCode = "7_day_cloud_storage_30";
                                StartSubscription(productCode);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (subscribed) {
                new AlertDialog.Builder(activity).setTitle("Already Subscribed").setMessage("Your account already has an active subscription.  Do you want to proceed?").setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StartSubscription(productCode);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                StartSubscription(productCode);
            }
        }


    }


    /**
     * Asks the page to mark the first product the application reports as subscribed. Because of
     * the break, there is at most one showSubscribed call per page load, and none when nothing is
     * subscribed. This local list hides the productList field.
     */
    private void loadSubscriptions() {
        final List<ProductItem> productList = application.getIABProducts();
        for (int i = 0; i < productList.size(); i++) {
            ProductItem p = productList.get(i);
            if (p.Subscribed) {
                wvCloudServices.loadUrl("javascript:showSubscribed('" + p.ProductCode + "');");
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_final_step, getString(R.string.one_final_step), false, "help");

        // Resets state for each visit: no payment flow is in progress, and the source stays 0
        // until checkIntent reads one from a VIEW intent.
        application.ShowingSubscription = false;
        application.MarketingSourceID = 0;

        if (getIntent().hasExtra("source"))
            source = getIntent().getStringExtra("source");


        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);

        wvCloudServices = (WebView) findViewById(R.id.wvCloudServices);
        setupWebView();

        // A previously downloaded template is shown at once. The bundled asset covers first runs
        // and a cleared cache. Either one may be replaced when the download below finishes.
        File file = new File(getCacheDir().getAbsolutePath() + "/setup_video_services_template_android.html");
        if (file.exists()) {
            wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
        } else {
            wvCloudServices.loadUrl("file:///android_asset/setup_services.html");
        }

        new Thread(new Runnable() {
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/store/setup/video_services_template_android.html");
            }
        }).start();


        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        // Back and Next are hidden and onBackPressed does nothing, so the user leaves this screen
        // only through a plan choice or help.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);


        /*
         If started by a VIEW intent, read the marketing source ID
         from its "s" query parameter.
         */
        checkIntent();

        // Registered before updateProducts asks for a refresh, so the completion callback can
        // reach this activity.
        application.setIABListener(this);

        application.updateProducts();
    }


    /**
     * Runs whenever the screen comes back, for example after the payment flow. It refreshes
     * products so that productUpdateComplete can decide whether to move on.
     */
    protected void onResume() {
        checkIntent();
        super.onResume();
        application.updateProducts();
    }


    /**
     * Handles only a VIEW intent. Its "s" query parameter is parsed into MarketingSourceID and
     * logged in a report entry. For example, a link ending in ?s=12 sets the ID to 12, which
     * StartSubscription later sends as source. A missing URI, a missing parameter or a non-numeric
     * value throws inside the try and is logged, leaving the ID unchanged.
     */
    private void checkIntent() {
        synchronized (alertLock) {
            Intent intent = getIntent();
            if (intent != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    try {
                        // Cleared before parsing, so the flag is reset even when the parameter
                        // cannot be read.
                        application.wentToBackground = false;
                        Uri data = intent.getData();
                        application.MarketingSourceID = Integer.parseInt(data.getQueryParameter("s"));
                        application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * After a half-second sleep on a worker thread, checks whether the whole app has gone to the
     * background. If so, it sets wentToBackground and releases the camera, unless an arm/disarm
     * operation is running. The sleep makes the check see the state after any screen change
     * started now.
     */
    public void onPause() {
        super.onPause();
        try {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }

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
            Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
