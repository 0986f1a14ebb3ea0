/*
 * Edits the email of one call-button slot and saves it to the server. onCreate reads the "index"
 * and "email" extras into mIndex and mEmail and pre-fills the field. Save shows a blocking
 * progress dialog, sends the trimmed text for slot mIndex + 1 on a worker thread, and reports the
 * result in a toast on the UI thread. The screen stays open after saving, and Back starts a new
 * CallButtonActivity, which fetches the list again.
 */
package com.selvolin.guardzilla2.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one contact slot. The "index" extra is the 0-based slot (slot 1 is index 0), and
 * "email" pre-fills the field.
 */
public class CallButtonContactActivity extends BaseActivity {

    View btnBack;
    View btnNext;
    View btnHelp;
    View btnSave;
    EditText txtEmail;
    /**
     * Kept 0-based and only turned into the server's 1-based slot when saving.
     */
    int mIndex = 0;
    String mEmail = "";
    CallButtonContactActivity activity = this;
    ProgressDialog loading;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_settings_call_button_contact_activity, getString(R.string.call_button_contact), false, "help");
        
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnSave = findViewById(R.id.btnSave);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        
        btnNext.setVisibility(View.INVISIBLE);
        
        Bundle extras = getIntent().getExtras();
        mIndex = extras.getInt("index", 0);
        // If the extras lack these keys, index 0, meaning slot 1, and an empty email are used.
        mEmail = extras.getString("email", "");
        
        txtEmail.setText(mEmail);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new list screen is started, so its onCreate fetches the contacts again and
				// shows any saved change.
				Intent i = new Intent(getApplicationContext(), CallButtonActivity.class);
				startActivity(i);
				finish();
			}
		});
        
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
        
        btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any earlier dialog is dismissed first, so repeated saves never stack dialogs.
				if (loading != null) {
	            	loading.dismiss();
	            	loading = null;
	        	}   	
	        	loading = new ProgressDialog(activity);
	        	loading.setTitle(getString(R.string.call_button_saving));
	            loading.setMessage(getText(R.string.please_wait));
	            loading.setCancelable(false);
	            loading.setIndeterminate(true);
	            loading.show();
	            
				new Thread(new Runnable() {
	    			public void run() {
	    				// Only the trimmed text is sent; an empty field sends an empty email, the
	    				// same value the list screen's Delete saves to clear a slot.
	    				mEmail = txtEmail.getText().toString().trim();
	    				// The 0-based index becomes the server slot here, so index 0 saves to slot
	    				// 1 and index 2 to slot 3.
	    				JSONObject result = com.selvolin.guardzilla2.utilities.RestHandler.addDeviceContact(application.signupPrefs.getInt("UserID", 0), application.getCamera().getUID(), mEmail, mIndex + 1);
	    				int messageId;
	    			    // Outcomes map as on the list screen: a null reply or an unreadable
	    			    // Success field gives the server-error message, and Success false gives
	    			    // the failed message.
	    			    if (result == null) {
	    			    	messageId = R.string.call_button_save_server_error;
	    			    } else {
	    			    	try {
								if (result.getBoolean("Success")) {
									messageId = R.string.call_button_save_succeeded;
									
								} else {
									messageId = R.string.call_button_save_failed;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								messageId = R.string.call_button_save_server_error;
							}
	    			    }
	    			    final int toastMessageId = messageId;

	    			    activity.runOnUiThread(new Runnable() {
	 	    	   	        @Override
	 		    	   	    public void run() {
	 	    	   		        if (loading != null) {
	 	    	   		            loading.dismiss();
	 	    	   		            loading = null;
	 	    	   		        }
	    	        	    	// Only a toast is shown; the field keeps its text and the user
	    	        	    	// stays here.
	    	        	    	Toast.makeText(activity, getString(toastMessageId), Toast.LENGTH_SHORT).show();
	    	        	    }
	    	        	});
	    			    
	    			}
	    		}).start();
			}
		});
        
        	
	}
	
	@Override
	public void onBackPressed() {
		// The system Back key takes the same path as the on-screen Back button.
		btnBack.performClick();
	}

}
