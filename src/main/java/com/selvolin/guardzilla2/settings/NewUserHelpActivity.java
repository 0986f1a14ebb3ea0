package com.selvolin.guardzilla2.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.selvolin.guardzilla2.NewSettingsActivity;
import com.selvolin.guardzilla2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

/**
 *  This activity shows the user help page. A cached copy downloaded from the
 *  server is used when present, otherwise the copy bundled in the assets.
 */
public class NewUserHelpActivity extends BaseActivity {

    private final NewUserHelpActivity activity = this;

    private ImageView btnBack;
    private TextView btnHelp;
    private ImageView btnNext;
    private WebView wvCloudServices;

    public void LoadTemplateFromWebOperations(String urlPath) {
        try {
            InputStream input = null;
            URL urlConnection = new URL(urlPath);

            input = (InputStream) urlConnection.getContent();

            //create a buffered reader to read from the url
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder resultString = new StringBuilder();
            String line = "";

            //read each line and append to result buffer
            while ((line = reader.readLine()) != null) {
                resultString.append(line).append('\n');
            }

            //close input stream
            input.close();

            //convert buffer to string for saving
            String html = resultString.toString();

            //if the string contains the title of the file then write it out to file
            if (html.contains("<title>Guardzilla Support</title>")) {
                final File file =  new File(getCacheDir().getAbsolutePath()+"/new_user_help_template_android.html");

                // getting file descriptor
                OutputStream os = new FileOutputStream(file.getAbsoluteFile());
                try {
                    try {
                        os.write(html.getBytes());
                        os.flush();
                    }
                    finally {
                        os.close();
                    }
                } catch (Exception ex) {
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }

                // now refresh the local copy in webview
                if(file.exists())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            wvCloudServices.loadUrl("file://"+file.getAbsolutePath());
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * used to set up the web view before requesting content to display
     */
    private void setupWebView() {

        //create the web view settings object
        WebSettings webSettings = wvCloudServices.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //now hook up the web events
        wvCloudServices.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        //allow this activity to interact with the JS on the page
        wvCloudServices.addJavascriptInterface(this, "Guardzilla"); // exposed to the page's JS as 'Guardzilla'

    }

    @JavascriptInterface
    public void callSupport(String phoneNumber) {
        if (phoneNumber.length() != 0) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    @JavascriptInterface
    public void visitWebsite(String websiteURL) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(websiteURL));
        startActivity(browserIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_new_user_help_activity, getString(R.string.guardzilla_support), false, "help");

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        wvCloudServices = (WebView) findViewById(R.id.wvCloudServices);

        //setup the web view
        setupWebView();

        //create a local file object
        File file=new File(getCacheDir().getAbsolutePath()+"/new_user_help_template_android.html");

        //attempt to use the cached copy of the downloaded file
        if(file.exists()) {
            //load the webview using the local file from the cache folder
            wvCloudServices.loadUrl("file://"+file.getAbsolutePath());
        }
        else
        {
            //no cached copy, so load the one from assets folder
            wvCloudServices.loadUrl("file:///android_asset/new_user_help.html");
        }

        //start new thread to check the server to see if there is a new file to download with possible updated information
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadTemplateFromWebOperations("https://203.0.113.10/new_user_help_template_android.html");
            }
        });
        t.start();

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

        // hide the next arrow
        btnNext.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), NewSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });
        checkIntent();
    }

    @Override
    protected void onResume() {
        checkIntent();
        super.onResume();
    }

    private void checkIntent() {

    }

    /**
     * This does everything back arrow does
     */
    @Override
    public void onBackPressed() {
        btnBack.performClick();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    try { Thread.sleep(500); } catch(Exception ex) { Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName()); }

                    if(application.isApplicationSentToBackground(activity))
                    {
                        application.wentToBackground = true;
                        if(!application.isArmDisarmRunning())
                        {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });
            t.start();
        }
        catch(Exception ex)
        {
            Guardzilla.appendLog( ex.getMessage(), this.getClass().getSimpleName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
