/*
 * Offers cloud service subscriptions in a WebView before camera setup completes. The page loads
 * from a cached template if one exists, or else from a bundled asset, while a background thread
 * downloads a fresh template into the cache and reloads it. The page calls purchaseSubscription
 * through the "Guardzilla" JavaScript bridge. That call either records the free plan and moves to
 * IndoorComplete, or starts the payment flow with application.ShowingSubscription set, after which
 * productUpdateComplete moves to IndoorComplete. After each page load, the first subscribed
 * product is marked on the page.
 */
package com.selvolin.guardzilla2.addcamera.gz180;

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
    /**
     * Used as the Context and for runOnUiThread inside anonymous classes.
     */
    private final IndoorFinalStep activity = this;

    private boolean mShowingSubscribe = false;

    private TextView btnHelp;
    private ImageView btnBack, btnNext;
    private WebView wvCloudServices;
    private String source = "";

    /**
     * Guards checkIntent, which runs from both onCreate and onResume.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;

    private List<ProductItem> productList = new ArrayList<>();

    @Override
    public void productUpdateComplete() {
        if (application.ShowingSubscription) {
            Intent i = new Intent(getApplicationContext(), IndoorComplete.class);
            startActivity(i);
            finish();
        }
    }

    // Downloads the cloud services template, caches it and shows the cached copy
    public void LoadTemplateFromWebOperations(final String urlString) {
        // Runs on the worker thread started in onCreate and blocks on network I/O. Only the
        // WebView load is posted to the UI thread.
        try {
            InputStream is = (InputStream) new URL(urlString).getContent();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            is.close();

            String htmlFile = total.toString();

            // A download without the expected title tag is dropped, so the cached file and the
            // page already shown stay unchanged.
            if (!htmlFile.contains("<title>Guardzilla Cloud Services</title>")) {
                return;
            }

            final File file = new File(getCacheDir().getAbsolutePath() + "/" + "setup_video_services_template_android.html");
            OutputStream os = new FileOutputStream(file.getAbsoluteFile());

            // Write failures are logged and swallowed. The existence check below can then still
            // load an older cached copy.
            try {
                try {
                    os.write(htmlFile.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (Exception oxe) {
                Guardzilla.appendLog(Arrays.toString(oxe.getStackTrace()));
            }

            if (file.exists()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
                    }
                });
            }
        } catch (Exception e) {
            // Any network or read error leaves the currently loaded page in place.
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }

    private void setupWebView() {
        // JavaScript must be on, both for the page's calls into the bridge and for the javascript:
        // URLs sent by loadSubscriptions.
        wvCloudServices.getSettings().setJavaScriptEnabled(true);
        wvCloudServices.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, including the reload after a fresh download, so the
                // subscribed marker is applied again each time.
                loadSubscriptions();
                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // Guardzilla.
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");
    }

    /**
     * Builds a payload from the user ID, product code and marketing source, encrypts it through
     * RestHandler, then Base64-encodes and URL-encodes the result before passing it to the payment
     * flow.
     */
    private void StartSubscription(final String productCode) {
        String playload = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\" : \"sku\" : \"%s\", \"source\" : \"%d\" }";

        playload = String.format(playload, "Guardzilla", "SERVICES_PASSWORD", application.signupPrefs.getInt("UserID", 0), productCode, application.MarketingSourceID);

        byte[] dataEncrpyt = RestHandler.encryptPostData(playload);
        String base64 = "";

        // ShowingSubscription is set just before the payment flow starts, which lets
        // productUpdateComplete move on afterwards.
        try {
            base64 = URLEncoder.encode(Base64.encodeToString(dataEncrpyt, Base64.DEFAULT), "utf-8");
            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, base64);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry point for page script. The product argument is the code the page selected.
     */
    @JavascriptInterface
    public void purchaseSubscription(final String product) {

        // A blank or whitespace-only code means nothing was selected, so only a notice is shown.
        if (product.trim().length() == 0) {
            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Product Not Selected")
                    .setMessage("Please select an available subscription!")
                    .setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        boolean hasSubscriptions = false;

        // If the check throws, the error is logged and the account is treated as having no active
        // subscription.
        try {
            hasSubscriptions = application.hasSubscriptions();
        } catch (Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }

        // The free plan is handled before the already-subscribed check. Declining the trial
        // records free_basic_plan on a worker thread and moves to IndoorComplete without waiting
        // for that call.
        if (product.equals("free_basic_plan")) {
            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                    .setTitle("Try a 30-day FREE trial of Enhanced Cloud Monitoring")
                    .setMessage("Get 30 second videos (with audio) stored in your Guardzilla app for 7-days.")
                    .setCancelable(true)
                    .setNegativeButton("No, thanks. Continue on to Free Package", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getApplicationContext(), IndoorComplete.class);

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
                    }).setPositiveButton("Start your FREE TRIAL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting the trial starts payment for this fixed product code, not for the
                    // code the page sent.
                    String enhancedPackage = "7_day_cloud_storage_30";
                    StartSubscription(enhancedPackage);
                    dialog.dismiss();
                }
            }).show();
        } else {
            // For any other product, an existing subscription needs confirmation before a purchase
            // starts.
            if (hasSubscriptions) {
                new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                        .setTitle("Already Subscribed")
                        .setMessage("Your account already has an active subscription.  Do you want to proceed?")
                        .setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartSubscription(product);
                        dialog.dismiss();
                    }
                }).show();
            } else {
                StartSubscription(product);
            }
        }
    }

    /**
     * Marks only the first subscribed product. For example, with [A unsubscribed, B subscribed, C
     * subscribed], only showSubscribed('B') runs.
     */
    private void loadSubscriptions() {
        List<ProductItem> products = application.getIABProducts();
        for (int i = 0; i < products.size(); i++) {
            ProductItem product = products.get(i);
            if (product.Subscribed) {
                wvCloudServices.loadUrl("javascript:showSubscribed('" + product.ProductCode + "');");
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_final_step,
                getString(R.string.one_final_step), false, "help");

        // Reset so a flag left from an earlier visit cannot make productUpdateComplete skip this
        // screen.
        application.ShowingSubscription = false;

        // Defaults to 0 and is replaced in checkIntent when the activity was opened from a VIEW
        // link.
        application.MarketingSourceID = 0;

        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }

        btnBack = (ImageView) findViewById(R.id.btnBack);

        btnNext = (ImageView) findViewById(R.id.btnNext);

        btnHelp = ((TextView) this.findViewById(R.id.btnHelp));

        wvCloudServices = (WebView) findViewById(R.id.wvCloudServices);

        setupWebView();

        // Shows the last downloaded template at once if it exists, falling back to the bundled
        // asset otherwise. The download below then refreshes it.
        File file = new File(getCacheDir().getAbsolutePath() + "/" + "setup_video_services_template_android.html");
        if (file.exists()) {
            wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
        } else {
            wvCloudServices.loadUrl("file:///android_asset/setup_services.html");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/store/setup/video_services_template_android.html");
            }
        }).start();

        // packageName and className are BaseActivity fields passed so HelpActivity knows which
        // screen asked. This screen finishes.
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

        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);

        // Parses the marketing source before any purchase can read MarketingSourceID.
        checkIntent();

        // The listener is set before updateProducts so the completion callback reaches this
        // activity.
        application.setIABListener(this);

        application.updateProducts();
    }

    @Override
    protected void onResume() {
        // getIntent still returns the launching intent, so a VIEW link's source ID is parsed and
        // logged again on each resume.
        checkIntent();
        super.onResume();
        application.updateProducts();
    }

    private void checkIntent() {

        synchronized (alertLock) {
            final Intent intent = this.getIntent();

            if (intent != null) {
                // Only a VIEW intent carries a link. Its query parameter s must be an integer: for
                // example, ?s=12 sets MarketingSourceID to 12. A missing or non-numeric value
                // throws and is logged, leaving the earlier value in place.
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    try {
                        application.wentToBackground = false;

                        final Uri myUri = intent.getData();
                        application.MarketingSourceID = Integer.parseInt(myUri.getQueryParameter("s"));

                        application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);
                    } catch (Exception e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // After a 500 ms delay on a worker thread, checks whether the app is in the
            // background. If so, it records that and, unless an arm/disarm is running, disconnects
            // and uninitializes the camera.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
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
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
