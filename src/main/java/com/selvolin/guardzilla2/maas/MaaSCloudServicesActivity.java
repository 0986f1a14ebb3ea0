/*
 * Shows a subscription offer page in a WebView and lets the page's script start an in-app
 * subscription purchase through a JavaScript bridge named "Guardzilla". onCreate first shows a
 * cached copy of the page, or a bundled asset if there is none. A background thread then downloads
 * a newer template, checks it for an expected title, caches it and reloads the view on the UI
 * thread. When script calls purchaseSubscription, it either shows a dialog or builds an encrypted,
 * Base64 and URL-encoded request for the application's payment flow and sets purchaseStarted. A
 * later productUpdateComplete callback then moves to setup if a subscription now exists, and the
 * parent value picks where back navigation goes.
 */
package com.selvolin.guardzilla2.maas;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.introduction.StartSetupActivity;
import com.selvolin.guardzilla2.maas.introduction.SetupTipsActivity;
import com.selvolin.guardzilla2.utilities.IIABListener;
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
import java.util.Arrays;

public class MaaSCloudServicesActivity extends BaseActivity implements IIABListener {

    /**
     * Lets anonymous listeners and runnables reach this activity, where a bare this would mean the
     * inner class.
     */
    private final MaaSCloudServicesActivity activity = this;
    private TextView btnHelp;
    private ImageView btnBack;
    private ImageView btnNext;

    private WebView wvCloudServices;
    private boolean mShowingSubscribe = false;

    /**
     * Chooses the back target in goBack: "intro", "main", or anything else, including the
     * "howitworks" default set in onCreate.
     */
    private String parent = "";

    /**
     * Held by checkIntent, which runs from both onCreate and onResume.
     */
    private final Object alertLock = new Object();
    private boolean showingAlert = false;

    /**
     * Set just before the payment flow starts and cleared on the next product update, so refreshes
     * that follow no purchase never navigate away.
     */
    private boolean purchaseStarted = false;

    private String source = "";
    /**
     * The flag is cleared even when no subscription is found yet. The listener is unregistered
     * before leaving so no further callbacks reach this finishing activity.
     */
    @Override
    public void productUpdateComplete() {

        if(purchaseStarted){
            purchaseStarted = false;
            if(application.hasMaaSSubscriptions()){
                application.setIABListener(null);
                SharedPreferences.Editor prefsEditor = application.signupPrefs.edit();
                prefsEditor.putString("MaaSEntry", "settings|location");
                prefsEditor.commit();
                Intent nextScreen = new Intent(getApplicationContext(), StartSetupActivity.class);
                startActivity(nextScreen);
                finish();
            }
        }
    }

    /**
     * Does network I/O, so it runs on the worker thread started in onCreate. Any failure is logged
     * and leaves the current page showing.
     */
    public void LoadTemplateFromWebOperations(String urlPath){

        try {
            URL fileURL = new URL(urlPath);
            InputStream inputStream = (InputStream)fileURL.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String nextLine = null;
            while((nextLine = bufferedReader.readLine()) != null){
                stringBuilder.append(nextLine).append('\n');
            }
            inputStream.close();

            String fileContent = stringBuilder.toString();

            // A download without this exact title is ignored, so the cached file stays as it was.
            if(!fileContent.contains("<title>Guardzilla Professional Monitoring</title>")){
                return;
            }

            // Same path onCreate checks first, so the next launch shows this download before
            // fetching again.
            final File outputFile = new File(getCacheDir().getAbsolutePath() + "/maas_cloud_services_template.html");
            OutputStream outputStream = new FileOutputStream(outputFile.getAbsoluteFile());
            // If writing fails, the exception is only logged and the existence check below still
            // runs, loading whatever file is there.
            try{
                try{
                    outputStream.write(fileContent.getBytes());
                    outputStream.flush();
                }finally {
                    outputStream.close();
                }
            }catch(Exception ex){Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));}

            if(outputFile.exists()) {
                // The WebView may only be touched on the UI thread, and this method runs on a
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wvCloudServices.loadUrl("file://" + outputFile.getAbsolutePath());
                    }
                });
            }
        } catch (Exception e) {
            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Must run before any loadUrl. JavaScript is enabled so page script can call
     * purchaseSubscription through the object registered as "Guardzilla".
     */
    private void setupWebView(){

        WebSettings webSettings = wvCloudServices.getSettings();
        webSettings.setJavaScriptEnabled(true);


        // Setting a client keeps link navigation inside this WebView; both overrides just call the
        // default behaviour.
        wvCloudServices.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        //Bind the Java and Javascript
        wvCloudServices.addJavascriptInterface(this, "Guardzilla");

    }

    /**
     * Builds the request from the stored user ID (0 if absent), the SKU and MarketingSourceID. For
     * example, user 42, SKU "abc" and source 0 give uid "42", sku "abc", source "0".
     */
    private void StartSubscription(String productCode){


        String apiFormat = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\", \"sku\" : \"%s\", \"source\" : \"%d\" }";
        String apiJSonData = String.format(apiFormat,"Guardzilla", "PASSWORD_PLACEHOLDER", application.signupPrefs.getInt("UserID", 0), productCode,application.MarketingSourceID);
        byte[] byteData = RestHandler.encryptPostData(apiJSonData);

        purchaseStarted = true;

        try {
            //get the base 64 string
            String base64String = Base64.encodeToString(byteData, Base64.DEFAULT);

            String encodedData = URLEncoder.encode(base64String, "utf-8");

            application.ShowingSubscription = true;
            application.startSubscriptionPaymentFlow(activity, productCode, encodedData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Entry point for page script. A blank or whitespace-only SKU only shows a dialog, and an
     * existing subscription blocks a second purchase.
     */
    @JavascriptInterface
    public void purchaseSubscription(String SKU_CODE){

        if(SKU_CODE.trim().length() == 0){
            new AlertDialog.Builder(activity).setTitle("Product Not Selected").setMessage("Please select an available subscription!").
                    setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }else{
            boolean hasActiveSubscription = false;

            // If the subscription check throws, the flag stays false and the purchase goes ahead.
            try{
                hasActiveSubscription = application.hasMaaSSubscriptions();
            }catch(Exception ex){Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));}


            if(hasActiveSubscription){

                new AlertDialog.Builder(activity).setTitle("Already Subscribed").setMessage("Your account already has an active subscription.").
                        setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }else{
                StartSubscription(SKU_CODE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_maas_cloud_services, "Professional Monitoring", false, "help");

        // Reset so a source from an earlier visit is not reused; checkIntent below may set it from
        // a view link.
        application.MarketingSourceID = 0;

        if(getIntent().hasExtra("source")){
            parent = getIntent().getStringExtra("source");
        }else{
            parent = "howitworks";
        }

        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnNext = (ImageView)findViewById(R.id.btnNext);
        btnHelp = (TextView)findViewById(R.id.btnHelp);

        wvCloudServices = (WebView)findViewById(R.id.wvCloudServices);

        setupWebView();

        // A previously downloaded template takes priority over the bundled asset.
        File savedFile = new File(getCacheDir().getAbsolutePath() + "/maas_cloud_services_template.html");

        if(savedFile.exists()) {
            wvCloudServices.loadUrl("file://" + savedFile.getAbsolutePath());
        }else {
            wvCloudServices.loadUrl("file:///android_asset/maas_cloud_services.html");
        }
        //check for latest version
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/maas_cloud_services_template.html");
            }
        }).start();

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(getApplicationContext(), HelpActivity.class);
                // Passes this screen's package and class names to the help screen, and this
                // activity then finishes.
                nextScreen.putExtra("package", packageName);
                nextScreen.putExtra("class", className);
                startActivity(nextScreen);
                finish();
            }
        });

        // No forward step from this screen; only back and help are active.
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Runs after the defaults above so a view link can override parent and the marketing
        // source.
        checkIntent();

        // Registered before updateProducts so the completion callback reaches this activity.
        application.setIABListener(this);

        application.updateProducts();
    }

    /**
     * Reapplies any view-link data and refreshes products on each resume. After a return from the
     * payment flow, this refresh is what triggers productUpdateComplete.
     */
    protected void onResume(){

        checkIntent();

        // Cleared before super.onResume() so the base class sees it as false.
        returnToMain = false;
        super.onResume();

        application.updateProducts();
    }
    /**
     * For a link such as ...?s=7, sets MarketingSourceID to 7 and logs a trial start with 7. A
     * missing or non-numeric "s" throws and is logged, but parent and wentToBackground are already
     * changed by then.
     */
    private void checkIntent(){
        synchronized (alertLock) {
            Intent intent = getIntent();
            if(intent != null &&Intent.ACTION_VIEW.equals(intent.getAction())){

                try{
                    parent = "main";
                    application.wentToBackground = false;
                    Uri intentUri = intent.getData();
                    application.MarketingSourceID = Integer.parseInt(intentUri.getQueryParameter("s"));
                    application.addReportLog("Cloud Services Trial Start", "", application.MarketingSourceID);
                }catch(Exception ex){Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));}
            }
        }
    }

    /** Back button handlers override this function to plug in their own functionality. */
    @Override
    public void onBackPressed() {

        goBack();

    }


    /**
     * The listener is cleared first so product callbacks stop once this screen is left. Matching
     * is case-insensitive, and any unrecognised parent falls through to the setup tips screen with
     * the "cloud" extra.
     */
    private void goBack(){
        application.setIABListener(null);

        Intent previousScreen;

        if(parent.equalsIgnoreCase("intro")) {
            previousScreen = new Intent(getApplicationContext(), MaaSIntroActivity.class);
        }else if(parent.equalsIgnoreCase("main")) {
            previousScreen = new Intent(getApplicationContext(), MainActivity.class);
        }else{
            previousScreen = new Intent(getApplicationContext(), SetupTipsActivity.class);
            previousScreen.putExtra("cloud", true);
        }
        startActivity(previousScreen);
        finish();
    }
    /** Called when we leave this activity (either it's being destroyed, or another is starting on top). */
    public void onPause() {

        super.onPause();

        try {
            new Thread(new Runnable() {
                public void run() {

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        // An interrupted sleep is only logged; the background check still runs.
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }
                    // Marks the app as backgrounded and releases the camera, unless an arm/disarm
                    // operation is in progress.
                    if (application.isApplicationSentToBackground(activity)){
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
