/*
 * Shows the cloud subscription packages in a WebView whose page calls purchaseSubscription through
 * a JavaScript interface named "Guardzilla". The page first loads a cached copy of a server
 * template, or a bundled asset if no copy exists, while a worker thread downloads the current
 * template, checks its title, caches it and reloads it. The free plan is recorded on the server
 * and goes straight to the main screen; the trial and paid choices go through the application's
 * subscription payment flow. Once that flow has set ShowingSubscription, a product update reported
 * to productUpdateComplete marks the choice and opens the main screen. The screen offers no back
 * or skip, and a marketing source id from a VIEW intent is stored in the application.
 */
package com.selvolin.guardzilla2.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.selvolin.guardzilla2.MainActivity;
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

public class SubscriptionActivity extends BaseActivity implements IIABListener {

    private ImageView btnBack, btnNext;
    private TextView btnHelp;
    private WebView wvCloudServices;

    private final SubscriptionActivity activity = this;
    private boolean mShowingSubscribe = false;
    private String source = "";
    /**
     * Lock held by checkIntent while it reads the launching intent and sets the marketing source
     * id.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;
    private List<ProductItem> productList = new ArrayList<ProductItem>();

    /**
     * Called by the application as the IIAB listener set in onCreate. ShowingSubscription is set
     * true only by StartSubscription here and reset to false in onCreate, so an update that
     * arrives before a purchase flow starts does nothing.
     */
    @Override
    public void productUpdateComplete() {

        // check if we're showing the subscription activity,
        //  then we can just mark this page off
        if (application.ShowingSubscription) {

            SharedPreferences.Editor edit = application.signupPrefs.edit();
            edit.putBoolean("SubscriptionPicked", true);
            edit.commit();
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Makes network I/O calls and is run from a worker thread in onCreate; its only UI change, the
     * WebView reload, is posted through runOnUiThread. The page is read line by line and each line
     * gets its newline back.
     */
    public void LoadTemplateFromWebOperations(final String url) {
        try {
            // setup the url
            URL myFileUrl = new URL (url);

            // load the page into memory
            InputStream is = (InputStream) myFileUrl.getContent();
            BufferedReader rd =new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb =new StringBuilder();
            while((line=rd.readLine())!=null) {
                sb.append(line).append('\n');
            }

            is.close();
            final String fileContent = sb.toString();

            // validate
            if (fileContent.contains("<title>Guardzilla Cloud Services</title>") == false) {
                return;
            }

            // write file to cache folder
            final File f = new File(getCacheDir().getAbsolutePath() + "/setup_video_services_template_android.html");
            OutputStream out = new FileOutputStream(f.getAbsoluteFile());
            try {
                try {
                    // getBytes uses the platform default charset; write errors are logged and not
                    // rethrown.
                    out.write(fileContent.getBytes());
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
            }

            // show the cached template in the web view
            if (f.exists()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wvCloudServices.loadUrl("file://" + f.getAbsolutePath());
                    }
                });
            }

        } catch (Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Must run before the first loadUrl so the client and the JavaScript interface are in place
     * for that load.
     */
    private void setupWebView() {

        // setup web view to be able to use javascript
        wvCloudServices.getSettings().setJavaScriptEnabled(true);

        // use the webview client to load subscriptions once the page has finished
        wvCloudServices.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load, whether cached copy, bundled asset or refreshed template,
                // marks the current subscription on the page.
                loadSubscriptions();
                super.onPageFinished(view, url);
            }
        });

        // The page reaches this activity as window.Guardzilla; only methods annotated with
        // @JavascriptInterface, here purchaseSubscription, are callable from its scripts.
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");
    }

    /**
     * function to form the product purchase data in json format,
     * encrypt it and send it to the iab activity
     * @param productCode the product to subscribe to
     */
    private void StartSubscription(String productCode) {

        // Both %d fields need ints: uid is the stored UserID, 0 if absent, and source is the
        // application's MarketingSourceID. For example, uid 42, sku "plan_a" and source 0 give a
        // JSON object whose fields hold those values as quoted strings.
        String jsonFormat = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\", \"sku\" : \"%s\", \"source\" : \"%d\" }";
        String jsonData = String.format(jsonFormat,"Guardzilla", "PASSWORD_PLACEHOLDER", application.signupPrefs.getInt("UserID", 0), productCode, application.MarketingSourceID);

        // encrypt purchase data
        byte[] encPurchaseData = RestHandler.encryptPostData(jsonData);
        try {
            // The encrypted bytes are Base64-encoded, and the result is URL-encoded so that '+',
            // '/', '=' and the line breaks that Base64.DEFAULT inserts are escaped.
            String encEncodedPurchaseData = URLEncoder.encode(Base64.encodeToString(encPurchaseData, Base64.DEFAULT), "utf-8");

            // show subscription dialog from IAB activity
            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, encEncodedPurchaseData);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from the page's script with the chosen product code; a blank code only shows an
     * alert.
     */
    @JavascriptInterface
    public void purchaseSubscription( final String productCode) {

        // make sure product has been selected
        if (productCode.trim().length() ==  0) {
            new AlertDialog.Builder(activity)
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
            // check if we are already subscribed
            boolean hasSubscription = false;
            // If the subscription check throws, the user is treated as not subscribed.
            try {
                hasSubscription = application.hasSubscriptions();
            } catch (Exception ex) {
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
            }

            // The free plan is tested before hasSubscription, so an existing subscription does not
            // change what the free choice offers.
            if (productCode.equals("free_basic_plan")) {
                new AlertDialog.Builder(activity)
                        .setTitle("Try a 30-day FREE trial of Enhanced Cloud Monitoring")
                        .setMessage("Get 30 second videos (with audio) stored in your Guardzilla app for 7-days.")
                        .setCancelable(true)
                        .setNegativeButton("No, thanks. Continue on to Free Package", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user has opted for free
                                // put a flag that we've chosen our subscription and take user to main
                                SharedPreferences.Editor edit = application.signupPrefs.edit();
                                edit.putBoolean("SubscriptionPicked", true);

                                // register the free plan with the server
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RestHandler.addSubscription(application.signupPrefs.getInt("UserID", 0), "free_basic_plan", "", "", 0);
                                    }
                                }).start();

                                edit.commit();

                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(i);
                                finish();
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Start your FREE TRIAL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // make note of the product being purchased
                                String enhancedPackage = "7_day_cloud_storage_30";

                                // start subscription flow
                                activity.StartSubscription(enhancedPackage);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (hasSubscription) {
                new AlertDialog.Builder(activity)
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
                                activity.StartSubscription(productCode);
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                // With no existing subscription, the chosen product goes straight to the payment
                // flow without a prompt.
                StartSubscription(productCode);
            }
        }
    }

    /**
     * Scans the application's product list and tells the page about the first subscribed product
     * only; an empty list or none subscribed leaves the page unchanged.
     */
    private void loadSubscriptions() {

        List<ProductItem> list =application.getIABProducts();
        for (int i = 0; i < list.size(); i++) {
            ProductItem item = list.get(i);
            if (item.Subscribed == true) {
                // tell js which product has been subscribed
                wvCloudServices.loadUrl("javascript:showSubscribed('" + item.ProductCode + "');");
                break; // we have a subscription, we're done
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from the SubscriptionTitle preference, with a string resource as the
        // default.
        setupTemplateLayout(R.layout.v2_subscription, application.signupPrefs.getString("SubscriptionTitle", getString(R.string.one_final_step)), false, "help");

        // Reset so a flag left from an earlier visit cannot trigger navigation, and the marketing
        // source starts at 0 unless checkIntent finds one.
        application.ShowingSubscription = false;
        application.MarketingSourceID = 0;

        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }

        // init our views
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);

        // init and load web view so user can see packages
        wvCloudServices = (WebView)findViewById(R.id.wvCloudServices);

        // setup the web view
        setupWebView();

        // attempt load of cached page, if still exists
        final File f = new File(getCacheDir().getAbsolutePath()+"/setup_video_services_template_android.html");
        // The page shown first is the cached template from an earlier run, or the bundled asset;
        // the worker thread below may replace it.
        if (f.exists()) {
            wvCloudServices.loadUrl("file://" + f.getAbsolutePath());
        } else {
            wvCloudServices.loadUrl("file:///android_asset/setup_services.html");
        }

        // load the current template from the server
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/store/setup/video_services_template_android.html");
            }
        }).start();

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // The help screen receives this activity's package and class names, and this
                // activity finishes.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        // never allow user to skip screen
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);

        // check if we were launched by url with marketing id, set it if so
        checkIntent();

        // set ourselves as listener for iab events
        application.setIABListener(this);

        // update from gp
        application.updateProducts();
    }

    @Override
    protected void onResume() {

        // check if we were launched by url with marketing id, set it if so
        checkIntent();
        super.onResume();

        // update products
        application.updateProducts();
    }

    private void checkIntent() {
        synchronized (alertLock) {
            Intent intent = getIntent();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                try {
                    application.wentToBackground = false;
                    Uri uri = intent.getData();
                    // The id comes from the "s" query parameter, so "...?s=12" gives 12. A missing
                    // or non-numeric value makes parseInt throw; the error is logged and
                    // MarketingSourceID keeps its earlier value.
                    application.MarketingSourceID = Integer.parseInt(uri.getQueryParameter("s"));

                    // write download marketing source to server
                    application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);

                } catch (Exception e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }
            }
        }
    }

    /**
     * Left empty so the back key is consumed and the user must pick a package to leave.
     */
    @Override
    public void onBackPressed() {
        // disallow the back button, user must select a package
        // before they can leave this page
    }

    /**
     * After a 500 ms pause on a worker thread, the application is asked whether it went to the
     * background. If it did, the flag is set, and unless an arm or disarm command is running, the
     * camera connection is dropped and its video resources are freed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try {
            // goto background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;

                        // disconnect if not running command
                        if (application.isArmDisarmRunning() == false) {
                            // disconnect connections
                            application.disconnectCamera();

                            // be nice and
                            // deallocate memory for video feed
                            application.uninitCamera();
                        }
                    }
                }
            } ).start();
        } catch (Exception ex) {
            Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
        }
    }

    /**
     * Only defers to the superclass; nothing created here is released on destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
