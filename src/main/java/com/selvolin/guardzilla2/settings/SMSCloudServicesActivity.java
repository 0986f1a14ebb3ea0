/*
 * Shows an SMS subscription offer page in a WebView and turns a product picked by that page's
 * script into an in-app subscription purchase. onCreate shows a cached copy of the page, or the
 * bundled asset if there is none, then a background thread downloads the page, caches it when it
 * has the expected title, and reloads it. The page calls purchaseSubscription through the
 * JavaScript bridge, and StartSubscription encrypts a JSON payload, starts the payment flow and
 * sets purchaseStarted. When the application reports updated products, productUpdateComplete uses
 * that flag to return to the main screen once a subscription exists.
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

public class SMSCloudServicesActivity extends BaseActivity implements IIABListener {
	private ImageView btnBack;
	private ImageView btnNext;
	private TextView btnHelp;
	/**
	 * Self reference for the anonymous Runnables and listeners below, where this would mean the
	 * inner object.
	 */
	private final SMSCloudServicesActivity activity = this;
	private boolean mShowingSubscribe = false;
	private String parent = "";
	/**
	 * Lock held by checkIntent while it reads the launch intent and updates the marketing source.
	 */
	private final Object alertLock = new Object();
	private boolean showingAlert = false;
	/**
	 * Set by StartSubscription and cleared by productUpdateComplete, so only a purchase begun here
	 * can move the user back to the main screen.
	 */
	private boolean purchaseStarted = false;
	private WebView wvCloudServices;
	private String source = "";

	@Override
	public void productUpdateComplete() {
		// Called after inventory is updated
		if(purchaseStarted) {
			// Cleared before the check, so one purchase leads to at most one redirect; if no
			// subscription shows up yet, the user stays on this page.
			purchaseStarted = false;
			if(((Guardzilla)getApplicationContext()).hasSMSSubscriptions()) {
				// If the user has returned from purchasing an SMS subscription, return to main page
				((Guardzilla)getApplicationContext()).setIABListener(null);
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
			}			
		}
	}
	
	/**
	 * Blocking network read, run from the thread started in onCreate; the WebView is touched only
	 * through runOnUiThread. readLine drops line endings, so each line gets '\n' appended again.
	 * Any exception is logged and the page already shown stays.
	 */
	public void LoadTemplateFromWebOperations(String url) {
        try {
            URL updateURL = new URL(url);
            InputStream is = (InputStream) updateURL.getContent();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            is.close();

            String html = total.toString();

            // Content without this exact title is never written to the cache, so the cached copy
            // is only replaced by a page carrying that title.
            if (html.contains("<title>Guardzilla Unlimited Text Messages</title>")) {
                // Same path that onCreate checks, so the next launch shows this downloaded copy
                // first.
                final File file = new File(getCacheDir().getAbsolutePath() + "/sms_cloud_services_template.html");
                try {
                    OutputStream os = new FileOutputStream(file.getAbsoluteFile());
                    try {
                        try {
                            os.write(html.getBytes());
                            os.flush();
                        } catch (Throwable error) {
                            os.close();
                            throw error;
                        }
                        os.close();
                    } catch (Exception e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }

                    // Loads whenever the file exists, which includes a file kept from an earlier
                    // download.
                    if (file.exists()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wvCloudServices.loadUrl("file://" + file.getAbsolutePath());
                            }
                        });
                    }
                } catch(Exception ex) {
                    Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
                }
            }
        } catch(Exception ex) {
            Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()));
        }
    }
	
	private void setupWebView() {
		WebSettings webSettings = wvCloudServices.getSettings();
		// JavaScript must be on, or the page could not call the bridge registered below.
		webSettings.setJavaScriptEnabled(true);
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
		// Exposes this activity to page script under the name Guardzilla, which makes the
		// purchaseSubscription method reachable from the page.
		wvCloudServices.addJavascriptInterface(this, "Guardzilla");
	}
	
	private void StartSubscription(String productCode) {
		// Build the purchase payload
		String jsonData = "{ \"UserID\" : \"%s\", \"Password\" : \"%s\", \"uid\" : \"%d\", \"sku\" : \"%s\", \"source\" : \"%d\" }"; 
		String data = String.format(
				jsonData, 
				"Guardzilla", 							//UserID
				"PASSWORD_PLACEHOLDER", 				// Password
				((Guardzilla)getApplicationContext()).signupPrefs.getInt("UserID", 0),		// uid
				productCode,							// sku
				((Guardzilla)getApplicationContext()).MarketingSourceID);					// source
		// Encrypt the data to protect sensitive information
		byte[] enc_data = RestHandler.encryptPostData(data);
		// Set before the payment flow starts, so the product update that follows the purchase is
		// recognised in productUpdateComplete.
		purchaseStarted = true;
		// Begin subscription purchase
		try {
			// Base64 flag 0 is DEFAULT, which can wrap lines; URL encoding then escapes newlines,
			// '+', '/' and '=' so the payload travels as one parameter.
			String payload = URLEncoder.encode(Base64.encodeToString(enc_data, 0), "utf-8");
			((Guardzilla)getApplicationContext()).ShowingSubscription = true;
			((Guardzilla)getApplicationContext()).startSubscriptionPaymentFlow(activity, productCode, payload);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	@JavascriptInterface
	public void purchaseSubscription(String productCode) {
		// A blank or whitespace-only code means nothing was selected on the page, so only a prompt
		// is shown.
		if(productCode.trim().length() == 0) {
			new AlertDialog.Builder(SMSCloudServicesActivity.this)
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
			// Check if subscription exists before launching purchase flow.
			boolean hasSubscriptions = false;
			try {
				// If this check throws, hasSubscriptions stays false and the purchase goes ahead.
				hasSubscriptions = ((Guardzilla)getApplicationContext()).hasSMSSubscriptions();
			} catch (Exception e) {
				Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
			}
			if(hasSubscriptions) {
				new AlertDialog.Builder(SMSCloudServicesActivity.this)
				.setTitle("Already Subscribed")
				.setMessage("Your account already has an active subscription.")
				.setCancelable(true)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				})
				.show();
			} else {
				// Start subscription if valid and none exists
				StartSubscription(productCode);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_sms_cloud_services, "Unlimited Text Messages", false, "help");
		((Guardzilla)this.getApplication()).MarketingSourceID = 0;
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnHelp = (TextView) findViewById(R.id.btnHelp);
		wvCloudServices = (WebView) findViewById(R.id.wvCloudServices);
		setupWebView();
		File cloudServiceTemplate = new File(getCacheDir().getAbsolutePath() + "/sms_cloud_services_template.html");
		
		// The cached template is preferred so the last downloaded page shows at once; the bundled
		// asset covers the first run.
		if (cloudServiceTemplate.exists()) {
			wvCloudServices.loadUrl("file://" + cloudServiceTemplate.getAbsolutePath());
		} else {
			wvCloudServices.loadUrl("file:///android_asset/sms_cloud_services.html");
		}

        // The download runs off the main thread, where Android does not allow network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
			    LoadTemplateFromWebOperations("https://203.0.113.10/sms_cloud_services_template.html");
            }
        }).start();

		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				// Help replaces this screen rather than stacking on it.
				finish();
			}
		});
		
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Check Intent
		checkIntent();
		
		//Setup Guardzilla.
		((Guardzilla)this.getApplication()).setIABListener(this);
		((Guardzilla)this.getApplication()).updateProducts();
	}
	
	@Override
	protected void onResume() {
		// getIntent still returns the launch intent, so a deep link is read again, and its report
		// log added again, on each resume.
		checkIntent();
		returnToMain = false;
		super.onResume();
		((Guardzilla)this.getApplication()).updateProducts();
	}
	
	private void checkIntent() {
		synchronized(alertLock) {
			Intent intent = getIntent();
			// Handles a deep link, e.g. a URI with ?s=7 sets MarketingSourceID to 7 and logs a
			// trial start with 7. A missing or non-numeric s, or missing data, throws and is
			// logged, leaving the ID unchanged.
			if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
				try {
					((Guardzilla)getApplicationContext()).wentToBackground = false;
					Uri data = intent.getData();
					((Guardzilla)getApplicationContext()).MarketingSourceID = Integer.parseInt(data.getQueryParameter("s"));
					((Guardzilla)this.getApplication()).addReportLog("Cloud Services Trial Start", "", ((Guardzilla)getApplication()).MarketingSourceID);
				} catch (Exception e) {
					Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
				}
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Unregisters the purchase listener before leaving, so later product updates do not reach this
	 * finished activity.
	 */
	private void goBack() {
		((Guardzilla)getApplicationContext()).setIABListener(null);
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The 500 ms delay gives a following activity time to come up before
						// isApplicationSentToBackground is asked.
						Thread.sleep(500);
					} catch (Exception e) {
						Guardzilla.appendLog(e.getMessage(), activity.getClass().getSimpleName());
					}
					if(((Guardzilla)getApplicationContext()).isApplicationSentToBackground(activity)) {
						((Guardzilla)getApplicationContext()).wentToBackground = true;
						// The camera is released only when the app went to background and no arm
						// or disarm is in progress.
						if (!((Guardzilla)SMSCloudServicesActivity.this.getApplicationContext()).isArmDisarmRunning()) {
							((Guardzilla)SMSCloudServicesActivity.this.getApplicationContext()).disconnectCamera();
							((Guardzilla)SMSCloudServicesActivity.this.getApplicationContext()).uninitCamera();
						}
					}
				}
			});
			t.start();
		} catch(Exception ex) {
			Guardzilla.appendLog(ex.getMessage(), getClass().getSimpleName());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
