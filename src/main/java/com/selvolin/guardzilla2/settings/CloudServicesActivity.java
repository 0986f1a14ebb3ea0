/*
 * Shows a subscription store page in a WebView and passes purchases made by the page's script into
 * the app's in-app billing flow. onCreate loads a cached template if one exists, otherwise a
 * bundled asset, then fetches a fresh template on a worker thread, caches it and reloads the view
 * on the UI thread. Every finished page load runs loadSubscriptions, which marks the first
 * subscribed product in the page. The page calls purchaseSubscription through the JavaScript
 * bridge, which checks for an empty code and an existing subscription before StartSubscription
 * encrypts the user data and starts payment. checkIntent reads a marketing source from a VIEW
 * intent, and both the Back button and the Back key leave through the same source-based routing.
 */
package com.selvolin.guardzilla2.settings;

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

import com.selvolin.guardzilla2.ActivityLogActivity;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.ExtrasActivity;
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

public class CloudServicesActivity extends BaseActivity implements IIABListener {

    /**
     * Gives the anonymous listeners and runnables a reference to the activity, since inside them
     * this would mean the inner object.
     */
    private final CloudServicesActivity activity = this;
    private boolean mShowingSubscribe = false;
    private WebView wvCloudServices;
    private ImageView btnBack;
    private ImageView btnNext;
    private TextView btnHelp;

    /**
     * Stays empty when no source extra is supplied, so back navigation falls through to the
     * default branch and returns to the extras screen.
     */
    private String source = "";
    /**
     * Serialises checkIntent, which runs from both onCreate and onResume.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;
    private List<ProductItem> productList = new ArrayList<>();

    /**
     * Blocks on network I/O, so it must run off the UI thread, as onCreate arranges. Any failure
     * is logged and swallowed, and the view keeps whatever page it already shows.
     */
    public void LoadTemplateFromWebOperations(String url) {

        try {
            URL web_url = new URL(url);
            InputStream input = (InputStream) web_url.getContent();
            final BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so each line gets '\n' added back, including the
            // last line.
            while ((line = in.readLine()) != null) {
                sb.append(line).append('\n');
            }
            input.close();

            String templateText = sb.toString();
            // only cache pages that look like the cloud services template
            if (templateText.contains("<title>Guardzilla Cloud Services</title>")) {
                // Uses the same path that onCreate checks, so the next launch opens this copy
                // instead of the bundled asset. An existing copy is overwritten.
                final File file = new File(getCacheDir().getAbsolutePath() + "/cloud_services_template.html");
                OutputStream outputStream = new FileOutputStream(file.getAbsoluteFile());
                try {
                    try {
                        // getBytes uses the platform default charset.
                        outputStream.write(templateText.getBytes());
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }
                try {

                    // If the write failed, a file left by an earlier run can still exist here and
                    // is loaded anyway.
                    if (file.exists()) {
                        // This method runs on a worker thread, but the WebView may only be touched
                        // on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
                            }
                        });
                    }
                } catch (Exception exReader) {
                    Guardzilla.appendLog(Arrays.toString(exReader.getStackTrace()));
                }
            }
        } catch (Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }
    /**
     * JavaScript must be on so that showSubscribed can be injected and the page can call the
     * bridge. onReceivedError only delegates to the default handling.
     */
    private void setupWebView()
    {
        wvCloudServices.getSettings().setJavaScriptEnabled(true);
        wvCloudServices.setWebViewClient(new WebViewClient(){
            // Runs after every load, including the reload triggered by a freshly fetched template,
            // so the subscribed marker is reapplied each time.
            public void onPageFinished(WebView view, String url) {
                loadSubscriptions();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        // Lets page script call this activity's @JavascriptInterface methods, such as
        // purchaseSubscription, under the given object name.
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");
    }

    private void StartSubscription(String productCode)
    {
        String password = "PASSWORD_PLACEHOLDER";
        String data = "";
        // uid and source are formatted with %d inside quotes. With UserID 42 and source 7, both
        // fields come out as the JSON strings "42" and "7".
        String userData = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\", \"sku\" : \"%s\", \"source\" : \"%d\" }";
        // UserID falls back to 0 when it is missing from signupPrefs.
        data = String.format(userData, "Guardzilla", password, application.signupPrefs.getInt("UserID", 0), productCode, application.MarketingSourceID);
        byte[] bytes;
        String encryptedData = "";
        bytes = RestHandler.encryptPostData(data);
        try {
            // Base64.DEFAULT inserts line breaks and may produce '+', '/' and '='. URL encoding
            // escapes them, so '+' becomes %2B. ShowingSubscription is set before the payment flow
            // starts.
            encryptedData = URLEncoder.encode(Base64.encodeToString(bytes,Base64.DEFAULT), "utf-8");
            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, encryptedData);
        }
        catch(UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }
    }
    @JavascriptInterface
    public void purchaseSubscription(final String productCode)
    {
        // A code made only of whitespace counts as no selection.
        if (productCode.trim().length() == 0)
        {
            new AlertDialog.Builder(activity)
                    .setTitle("Product Not Selected")
                    .setMessage("Please select an available subscription!")
                    .setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            // If hasSubscriptions throws, subscribed stays false and the purchase goes ahead
            // without the confirmation dialog.
            boolean subscribed = false;
            try {
                subscribed = application.hasSubscriptions();
            }
            catch(Exception pe)
            {
                Guardzilla.appendLog(Arrays.toString(pe.getStackTrace()));
            }
            if (subscribed)
            {
                // Only Continue starts the subscription. Cancel just closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("Already Subscribed")
                        .setMessage("Your account already has an active subscription.  Do you want to proceed?")
                        .setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartSubscription(productCode);
                        dialog.dismiss();
                    }
                })
                        .show();
            }
            else
            {
                StartSubscription(productCode);
            }
        }
    }

    /**
     * The listener callback does nothing. The page picks up product state through onPageFinished
     * instead.
     */
    @Override
    public void productUpdateComplete() {
    }

    /**
     * Scans products in list order and injects showSubscribed for the first subscribed one only.
     * For [A unsubscribed, B subscribed, C subscribed], only showSubscribed('B') runs. If none is
     * subscribed, no script is injected.
     */
    private void loadSubscriptions()
    {
        List<ProductItem> pList = application.getIABProducts();

        for(int x=0; x < pList.size(); x++)
        {
            ProductItem p = pList.get(x);
            if (p.Subscribed) {
                wvCloudServices.loadUrl("javascript:showSubscribed('" + p.ProductCode + "');");
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupTemplateLayout(R.layout.v2_settings_cloud,"Cloud Services",false,"help");

        // Reset on every creation so that only the VIEW intent parsed in checkIntent below can set
        // a marketing source.
        application.MarketingSourceID = 0;
        application.ShowingSubscription = false;

        if(getIntent().hasExtra("source")){
            source = getIntent().getStringExtra("source");
        }

        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        wvCloudServices = (WebView) findViewById(R.id.wvCloudServices);
        // Must run before the first loadUrl so the client and the bridge are already attached to
        // the first page.
        setupWebView();
        final File file = new File(getCacheDir().getAbsolutePath() + "/cloud_services_template.html");
        if (file.exists()) {
            wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
        } else {
            wvCloudServices.loadUrl("file:///android_asset/cloud_services.html");
        }

        //start thread to fetch the template from the web in the background
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                // On success the view reloads from the cache while the user may already be on the
                // page.
                LoadTemplateFromWebOperations("https://203.0.113.10/store/cloud/video_services_template_android.html");
            }
        }).start();

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes this screen's package and class names from BaseActivity to the help
                // screen, then finishes this one.
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package",packageName);
                i.putExtra("class",className);
                startActivity(i);
                finish();
            }
        });

        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i;
                // Mirrors onBackPressed. Both event-history sources log an exit with id 0, and the
                // default branch logs the cloud exit only when a marketing id was set.
                switch (source) {
                    case "ActivityLog":
                        application.addReportLog("Event History Trial Exit", "", 0);
                        i = new Intent(getApplicationContext(), ActivityLogActivity.class);
                        break;
                    case "MainActivity":
                        application.addReportLog("Event History Trial Exit", "", 0);
                        i = new Intent(getApplicationContext(), MainActivity.class);
                        break;
                    default:
                        if (application.MarketingSourceID != 0) {
                            application.addReportLog("Cloud Services Trial Exit", "", application.MarketingSourceID);
                        }
                        i = new Intent(getApplicationContext(), ExtrasActivity.class);
                        break;
                }
                startActivity(i);
                finish();
            }
        });

        // Runs after the MarketingSourceID reset above, so a VIEW intent's id survives. The
        // listener is registered before updateProducts so the callback can reach this activity.
        checkIntent();
        application.setIABListener(this);
        application.updateProducts();

    }

    protected void onResume() {
        // Re-reads getIntent() on each resume, so while it is a VIEW intent the trial start is
        // logged again every time.
        checkIntent();
        super.onResume();
        application.updateProducts();
    }

    private void checkIntent() {
        synchronized(alertLock) {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                try {
                    // Cleared before parsing, so it is reset even when parsing fails.
                    application.wentToBackground = false;
                    Uri input_uri = intent.getData();
                    // For a URI whose query holds s=12 the id becomes 12. A missing s makes
                    // parseInt throw, and missing data throws as well. Both are logged, and the id
                    // keeps its earlier value.
                    application.MarketingSourceID = Integer.parseInt(input_uri.getQueryParameter("s"));
                    application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);
                } catch (Exception ex) {
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }
            }
        }
    }

    // this will return user to prior screen on back button press
    @Override
    public void onBackPressed() {

        // Does not call super, so this routing with finish() is the only way out of the screen.
        Intent i;
        if(source.equals("ActivityLog")) {
            application.addReportLog("Event History Trial Exit", "", 0);
            i = new Intent(getApplicationContext(),ActivityLogActivity.class);
        }
        else if(source.equals("MainActivity")) {
            application.addReportLog("Event History Trial Exit", "", 0);
            i = new Intent(getApplicationContext(),MainActivity.class);
        }
        else {
            if (application.MarketingSourceID != 0) {
                application.addReportLog("Cloud Services Trial Exit", "", application.MarketingSourceID);
            }
            i = new Intent(getApplicationContext(),ExtrasActivity.class);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The background check runs on a worker thread after a 500 ms delay, so onPause itself
            // does not block.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is logged and the check still runs.
                        Thread.sleep(500);
                    }
                    catch(Exception ex)
                    {
                        Guardzilla.appendLog(ex.getMessage(),activity.getClass().getSimpleName());
                    }
                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        // The camera is only torn down when no arm/disarm operation is in
                        // progress.
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            }).start();
        }catch (Exception pe){
            // Only catches failures from creating or starting the thread, not from its run body.
            Guardzilla.appendLog(pe.getMessage(),getClass().getSimpleName());
        }


    }

    @Override
    protected void onDestroy() {
        // Only delegates to the superclass. Nothing registered in onCreate is undone here.
        super.onDestroy();
    }
}
