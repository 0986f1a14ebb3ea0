/*
 * Sends a share invitation by email for each device ID passed in the "selected" extra. onCreate
 * loads that list and returns to DeviceListShareActivity if it is empty. onClick handles both back
 * and invite; the invite branch makes the REST calls on a worker thread and posts the result to
 * the UI thread. onTouch gives an image view a pressed tint and turns a release inside it into
 * onClick.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InviteUserActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
	private InviteUserActivity activity = this;
	private View  btnBack, btnInviteUser, btnHelp,btnNext;
	private EditText txtEmail;
	private Rect touchArea;
	ProgressDialog loading;
	/**
	 * Starts empty so the size check in onCreate works when the intent has no "selected" extra.
	 */
	private List<String> selectedList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_invite_user, "Invite New User", false, "help");
		btnNext = (View) findViewById(R.id.btnNext);
		btnNext.setVisibility(View.INVISIBLE);
		btnBack = findViewById(R.id.btnBack);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		
		btnInviteUser = (View) findViewById(R.id.btnInviteUser);
		btnInviteUser.setOnClickListener(this);
		
		btnHelp = (View)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		
		Intent intent = getIntent();
		if(intent!=null){
			if(intent.hasExtra("selected")){
				selectedList = intent.getStringArrayListExtra("selected");
			}
		}
		// An empty list finishes this screen at once, but onCreate still goes on to attach the
		// back listener.
		if(selectedList.size()==0){
			Intent i = new Intent(getApplicationContext(), DeviceListShareActivity.class);
			startActivity(i);
			finish();
		}
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		try{
			// Once the app is in the background, the camera is torn down and System.exit ends the
			// whole process; exceptions are only logged.
			if(application.isApplicationSentToBackground(activity)){
				application.disconnectCamera();
				application.uninitCamera();
				System.exit(0);
			}
		}catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), getClass().getSimpleName());
		}
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The bounds are in parent coordinates, so ACTION_UP adds left and top to the
				// view-relative event point before testing. Example: bounds 100,50 to 200,150 and
				// a release at x 30, y 40 give the point 130,90, which is inside, so onClick runs.
				touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(),
						view.getBottom());
				ImageView image = (ImageView) view;
				image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				image.invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:
				if (touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop()
						+ (int) event.getY())) {
					onClick(view);
				}
				// falls through to clear the pressed tint
			case MotionEvent.ACTION_CANCEL: {
				ImageView image = (ImageView) view;
				image.getDrawable().clearColorFilter();
				view.invalidate();
				break;
			}
		}
		// Returning true consumes the gesture, so the later ACTION_UP or ACTION_CANCEL also
		// arrives here.
		return true;
	}
	@Override
	public void onClick(View view) {
		Intent intent = null;
		// intent stays null on the invite path, so the navigation at the end runs only for back;
		// invite navigates later, from the worker's result.
		switch (view.getId()) {
			case R.id.btnBack:
				intent = new Intent(getApplicationContext(), DeviceListShareActivity.class);
				break;
			case R.id.btnInviteUser:
				if(selectedList.size()==0){
					intent = new Intent(getApplicationContext(), DeviceListShareActivity.class);
				}else{
					// A dialog left from an earlier tap is dismissed before the new one is made,
					// so dialogs do not stack.
					if(loading!=null){
						loading.dismiss();
						loading=null;
					}
					loading=new ProgressDialog(activity);
					loading.setTitle("Sending Invitations...");
					loading.setMessage(getText(R.string.please_wait));
					loading.setCancelable(false);
					loading.setIndeterminate(true);
					loading.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// One call per device, in sequence, with the same user ID and email.
							// The toast appears once every call has returned; a call the server
							// refuses keeps the screen open to correct the email.
							boolean allSent = true;
							for(String uid : selectedList){
								// UserID falls back to 0 when the preference is missing, and a
								// null result counts as a failure in the same way as Success
								// false.
								JSONObject result = RestHandler.sendInvitation(application.signupPrefs.getInt("UserID", 0), uid, txtEmail.getText().toString().trim());
								if(result == null || !result.optBoolean("Success")){
									allSent = false;
								}
							}
							final boolean sent = allSent;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loading!=null){
										loading.dismiss();
										loading=null;
									}
									if(!sent){
										Toast.makeText(activity, "The invitation(s) could not be sent!", Toast.LENGTH_SHORT).show();
										return;
									}
									Toast.makeText(activity, "Invitation(s) sent!", Toast.LENGTH_SHORT).show();
									Intent i = new Intent(activity.getApplicationContext(), DeviceListShareActivity.class);
									startActivity(i);
									finish();
								}
							});
						}
					}).start();
				}
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Back goes through onClick, so it returns to the device list and finishes this screen.
		onClick(btnBack);
	}
}
