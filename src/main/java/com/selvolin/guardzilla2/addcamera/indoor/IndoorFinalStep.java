/*
 * Shows the cloud-service plan page in a WebView during camera setup and turns the page's plan
 * choice into a payment flow. On creation it loads a cached HTML template if one exists, otherwise
 * a bundled asset. Meanwhile a background thread downloads a fresh template into the cache and
 * reloads the view from it when it carries the expected title. The page calls purchaseSubscription
 * through the JavaScript bridge named Guardzilla. That method either hands encrypted, Base64- and
 * URL-encoded post data to the application's payment flow, or records the free plan and moves to
 * IndoorComplete. After each page load, the first subscribed product is marked in the page, and
 * the application's product-update callback advances to IndoorComplete only once a payment flow
 * was started here.
 */
package com.selvolin.guardzilla2.addcamera.indoor;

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

public class IndoorFinalStep extends BaseActivity implements IIABListener {

    private WebView wvCloudServices;
    private ImageView btnBack, btnNext;
    private TextView btnHelp;
    private final IndoorFinalStep activity = this;
    private boolean mShowingSubscribe = false;
    /**
     * Filled from the launching intent's source extra when present, otherwise left empty.
     */
    private String source = "";
    /**
     * Serialises checkIntent, which runs from both onCreate and onResume.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;
    private List<ProductItem> productList = new ArrayList<>();

    @Override
    public void productUpdateComplete() {
        // ShowingSubscription is reset in onCreate and set only when StartSubscription hands off
        // to payment. Product refreshes before a purchase attempt therefore leave the user on this
        // screen.
        if (application.ShowingSubscription) {
            Intent i = new Intent(getApplicationContext(), IndoorComplete.class);
            startActivity(i);
            finish();
        }
    }

    //region Template
    public void LoadTemplateFromWebOperations(String urlString) {
        // Called off the UI thread. Reads the whole response line by line, re-adding each newline,
        // before checking it.
        try {
            URL url = new URL(urlString);
            InputStream in = (InputStream) url.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            in.close();
            String html = out.toString();
            // Only a page with the expected title is cached. Any other response leaves the
            // existing cache file and the current view untouched.
            if (html.contains("<title>Guardzilla Cloud Services</title>")) {
                // Same path onCreate checks, so later visits to this screen start from this copy.
                final File file = new File(getCacheDir().getAbsolutePath() + "/setup_video_services_template_android.html");
                OutputStream oput = new FileOutputStream(file.getAbsoluteFile());
                try {
                    // Write failures are logged, and the stream is still closed in finally.
                    oput.write(html.getBytes());
                    oput.flush();
                } catch (Exception exc) {
                    Guardzilla.appendLog(Arrays.toString(exc.getStackTrace()));
                } finally {
                    try {
                        oput.close();
                    } catch (Exception exc) {
                        Guardzilla.appendLog(Arrays.toString(exc.getStackTrace()));
                    }
                }
                if (file.exists()) {
                    // WebView loads must run on the UI thread. The reload then triggers
                    // onPageFinished, which marks the subscribed plan again.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Network, read or file errors are only logged, and the page already shown stays.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }
    //endregion

    //region Cloud Services Webview
    private void setupWebView() {
        // JavaScript must be on both for the page itself and for the javascript: URL that
        // loadSubscriptions sends.
        wvCloudServices.getSettings().setJavaScriptEnabled(true);
        wvCloudServices.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every load, including the reload from a downloaded template, so the
                // subscribed marker is reapplied each time.
                loadSubscriptions();
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        // Exposes this activity to the page as Guardzilla. Only methods annotated with
        // @JavascriptInterface, here purchaseSubscription, are reachable from script.
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");
    }

    /**
     * Builds a JSON-style string with the user id, product code and marketing source. It is then
     * encrypted by RestHandler, Base64-encoded and URL-encoded, and passed to the application's
     * payment flow with the product code.
     */
    private void StartSubscription(String productCode) {
        String strJson = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\" : \"sku\" : \"%s\", \"source\" : \"%d\" }";
        strJson = String.format(strJson, "Guardzilla", "PASSWORD_PLACEHOLDER", application.signupPrefs.getInt("UserID", 0), productCode, application.MarketingSourceID);

        byte[] dataEncrypted = RestHandler.encryptPostData(strJson);
        try {
            String dataEncoded = URLEncoder.encode(Base64.encodeToString(dataEncrypted, Base64.DEFAULT), "utf-8");
            // Raised before the flow starts so productUpdateComplete will advance. If URL encoding
            // throws, the flag is not set and no flow starts.
            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, dataEncoded);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void purchaseSubscription(final String productCode) {
        // A blank or whitespace-only code means no plan was picked on the page, so the user gets a
        // prompt instead of a purchase.
        if (productCode.trim().length() == 0) {
            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Product Not Selected")
                    .setMessage("Please select an available subscription!")
                    .setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // A failure to query existing subscriptions is logged and treated as none, so no
            // already-subscribed warning appears.
            boolean hasSubscriptions = false;
            try {
                hasSubscriptions = application.hasSubscriptions();
            } catch (Exception err) {
                Guardzilla.appendLog(Arrays.toString(err.getStackTrace()));
            }
            // The free plan is tested first, so it never triggers the already-subscribed warning
            // and instead offers a trial of the enhanced package.
            if (productCode.equals("free_basic_plan")) {
                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Try a 30-day FREE trial of Enhanced Cloud Monitoring")
                        .setMessage("Get 30 second videos (with audio) stored in your Guardzilla app for 7-days.")
                        .setCancelable(true)
                        .setNegativeButton("No, thanks. Continue on to Free Package", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getApplicationContext(), IndoorComplete.class);
                                // Records the free plan with the server on its own thread. The
                                // screen moves on without waiting for the result.
                                new Thread(new Runnable() {
                                    @Override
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
                                // Accepting the trial replaces the chosen free plan with this
                                // enhanced product code before payment starts.
                                String enhancedPackage = "7_day_cloud_storage_30";
                                StartSubscription(enhancedPackage);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (hasSubscriptions) {
                // Users with an existing subscription must confirm before another payment flow.
                // Cancel leaves them on the page.
                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Already Subscribed")
                        .setMessage("Your account already has an active subscription.  Do you want to proceed?")
                        .setCancelable(true)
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

    private void loadSubscriptions() {
        // Marks only the first subscribed product, then stops. The product code is placed inside
        // single quotes, so the page receives it as a string argument to showSubscribed.
        List<ProductItem> products =  application.getIABProducts();
        for (int i = 0; i < products.size(); i++) {
            ProductItem item = products.get(i);
            if (item.Subscribed) {
                wvCloudServices.loadUrl("javascript:showSubscribed('" + item.ProductCode + "');");
                break;
            }
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_final_step, getString(R.string.one_final_step), false, "help");
        // Cleared so the product callback cannot jump ahead before a purchase starts here.
        // MarketingSourceID may be set again from a deep link in checkIntent below.
        application.ShowingSubscription = false;
        application.MarketingSourceID = 0;
        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        wvCloudServices = (WebView)findViewById(R.id.wvCloudServices);
        setupWebView();
        File f = new File(getCacheDir().getAbsolutePath() + "/setup_video_services_template_android.html");
        // A template cached by an earlier download takes priority over the bundled asset.
        if (f.exists()) {
            wvCloudServices.loadUrl("file://" + f.getAbsolutePath());
        } else {
            wvCloudServices.loadUrl("file:///android_asset/setup_services.html");
        }
        // The download runs alongside the first load. On success, LoadTemplateFromWebOperations
        // reloads the view from the new file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/store/setup/video_services_template_android.html");
            }
        }).start();

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // Passes this screen's package and class names, held by BaseActivity, to
                // HelpActivity, then finishes this screen.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        checkIntent();
        // The listener is set before the product update is requested, so the completion callback
        // reaches productUpdateComplete here.
        application.setIABListener(this);
        application.updateProducts();
    }

    @Override
    protected void onResume() {
        // Runs on every resume as well as in onCreate, so a deep-link intent is parsed and logged
        // again each time the screen comes to the front.
        checkIntent();

        super.onResume();

        // Each resume requests fresh products. After a started purchase, that lets
        // productUpdateComplete advance to IndoorComplete.
        application.updateProducts();
    }

    private void checkIntent() {
        synchronized (alertLock) {
            Intent intent = getIntent();
            if (intent != null) {
                // Look for deep link intents
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    try {
                        application.wentToBackground = false;
                        Uri uri = intent.getData();
                        // The marketing source comes from the s query parameter, for example ?s=12
                        // gives 12. A missing or non-numeric value throws and is logged, which
                        // leaves the id at its previous value, 0 after onCreate.
                        application.MarketingSourceID = Integer.parseInt(uri.getQueryParameter("s"));
                        application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);
                    } catch (Exception err) {
                        Guardzilla.appendLog(Arrays.toString(err.getStackTrace()));
                    }
                }
            }
        }
    }

    /**
     * Back is ignored. The page's plan choices and the help button are the ways off this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The background check runs 500 ms later on its own thread. If the app is then in the
            // background, wentToBackground is set. Unless an arm/disarm run is in progress, the
            // camera is also disconnected and uninitialised.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch(Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        // Flag that the app went to the background
                        application.wentToBackground = true;
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        } catch (Exception err) {
            Guardzilla.appendLog(err.getMessage(), this.getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
