/*
 * Ends the outdoor add-camera flow. It clears the saved setup progress and starts a background
 * thread that registers the last added camera with the cloud server. It then lets the user choose
 * between adding another camera and going to the main screen. The isRegistering flag is shared
 * between the registration thread and the Finish button. If Finish is pressed while the flag is
 * set, a spinner is shown and a second thread polls the flag every 500 ms before offering the
 * choice on the UI thread.
 */
package com.selvolin.guardzilla2.addcamera.outdoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

public class OutdoorComplete extends BaseActivity {
	private View btnFinish, btnBack;
	private TextView btnHelp;
	private ProgressDialog progress;
	/**
	 * True only while the registration thread runs; read by the Finish handler and by its polling
	 * thread.
	 */
	private boolean isRegistering = false;
	/**
	 * Held so anonymous listeners and threads can pass this activity as a context.
	 */
	private OutdoorComplete activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_outdoor_complete, "Setup Complete",false, "help");
  
		// Find the views
		btnFinish = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.INVISIBLE);
		btnHelp = (TextView)findViewById(R.id.btnHelp);
		btnHelp.setVisibility(View.INVISIBLE);
		
		// Clear the saved add-camera progress since setup is done.
		application.getAlarmSettings().edit();
		// Removes the four add_camera_* progress keys now that setup is done; the commit after
		// them writes the removals.
		application.getAlarmSettings().remove("add_camera_step");
		application.getAlarmSettings().remove("add_camera_parent");
		application.getAlarmSettings().remove("add_camera_source");
		application.getAlarmSettings().remove("add_camera_mode");
		application.getAlarmSettings().commit();
		
		new Thread(new Runnable(){
         	public void run() 
         	{
             	// Raised before the database lookup, so a waiting Finish press covers both the
             	// lookup and the REST call.
             	isRegistering = true;
         		// Register the device on the cloud server
         		DeviceDataSource dataSource = new DeviceDataSource(activity);
                dataSource.open();
                // Looks up the camera by the UID saved under LAST_UID for the signed-in user;
                // missing values fall back to "" and 0. When no device matches, registration is
                // skipped but the flag below is still cleared.
                Device device = dataSource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID",""), application.signupPrefs.getInt("UserID",0));
                dataSource.close();
                if(device != null)
     			{
	            	// Sends the user ID, the device record and the timezone offset to the server.
	            	RestHandler.registerCameraDevice(application.signupPrefs.getInt("UserID",0), device, application.getTimezoneOffset());
     			}
	            isRegistering = false;
            }}).start();		
		
            // add_camera_uid lives in signupPrefs rather than in the alarm settings, so it is
            // cleared through its own editor.
            SharedPreferences.Editor editor = application.signupPrefs.edit();
            editor.remove("add_camera_uid");
            editor.commit();
		
		btnFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Example: if registration is still running, the user sees a spinner that waits in
            	// 500 ms steps; otherwise the Add Another dialog opens at once.
            	if(isRegistering)
            	{
            		// Dismisses any earlier spinner so repeated taps do not stack dialogs.
            		if(progress != null){
    					progress.dismiss();
    					progress = null;
    				}		        		
    				progress = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
    				progress.setTitle("Registering Camera");
    	    		progress.setMessage(getText(R.string.please_wait));
    	    		// Not cancelable, so the spinner stays up until the poller finishes.
    	    		progress.setCancelable(false);
    	    		progress.setIndeterminate(false);
    				progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    				progress.show();
    				
            		new Thread(new Runnable(){
            			public void run() 
                 		{
            				// Checks every 500 ms; an interrupt is only logged, and the loop keeps
            				// checking the flag.
            				while(isRegistering){
                    			try {
    								Thread.sleep(500);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
                    		}
                    		
            				// Dialogs may only be touched on the UI thread, so dismissal and the
            				// next dialog are posted there.
            				activity.runOnUiThread(new Runnable() {
                    			public void run() 
                    			{
                    	            if(progress != null){
                    					progress.dismiss();
                    					progress = null;
                    				}
                    	            showAddAnother();
                    			}
                    		});               			
                 		}}).start();
            	}
            	else
            	{
            		showAddAnother();
            	}
            }});
	}
	
	/**
	 * No opens MainActivity with the Messages extra, and Yes starts again at
	 * SmartAddChooseActivity; either way this activity is finished.
	 */
	private void showAddAnother()
	{
		new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
		.setTitle("Add Another")
		.setMessage("Would you like to register another Guardzilla?")
		.setCancelable(true)
		.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
	            i.putExtra("Messages", true);
	            startActivity(i);
	            finish();
			}
		})		
		.setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent i = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
	            startActivity(i);
	            finish();
			}
		})
		.show();		
	}

	@Override
	public void onBackPressed() {
		// Same destination as the No answer, but without waiting for registration; the
		// registration thread is not stopped by finish.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("Messages",true);
		startActivity(intent);
		finish();
	}
}
