/*
 * Waits up to 90 seconds for the camera saved as device_uid to appear in a LAN search, connects to
 * it, and moves to Step8Activity once that camera sends message type 262152. onCreate records
 * startSearch and calls runSearch. Each round runs cameraSearch off the main thread and hands the
 * list to the main thread. There the progress bar is updated, and the round then searches again,
 * connects through connectToCamera, or gives up and opens Step7dActivity. cameraFound, startSearch
 * and devices are shared between rounds.
 */
package com.selvolin.guardzilla2.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.utilities.LanDevice;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Date;
import java.util.List;

public class Step7cActivity extends Activity implements IRegisterIOTCListener {
    String setup_path = "";
    private DeviceDataSource datasource;
    private Guardzilla application;
    private ProgressDialog progress;
    /**
     * Result of the latest cameraSearch, replaced on each round.
     */
    private List<LanDevice> devices = null;
    private String device_uid;
    /**
     * Once this is true no further search starts, and the round that set it connects to the
     * camera.
     */
    private boolean cameraFound;
    /**
     * Set once in onCreate, so the 90-second limit counts from when this screen opened, not from
     * each round.
     */
    private Date startSearch;
    /**
     * Lets the anonymous Runnables reach the activity.
     */
    private Step7cActivity activity = this;

    /**
     * runSearch starts this on a new thread, which starts a second thread for the search itself;
     * the results are then handled on the main thread.
     */
    private Runnable lanSearch = new Runnable(){
        public void run() {
            Runnable checkDevices = new Runnable(){
                public void run() {
                    devices = application.cameraSearch(true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Date currentTimestamp = new Date();
                            long diff = currentTimestamp.getTime() - startSearch.getTime();

                            // Elapsed time as a share of 90 seconds: 45000 ms gives
                            // 45000/90000*100 = 50. Past the limit, the value passed goes above
                            // 100.
                            float percentFloat = diff/90000.0f * 100.0f;
                            int percent = (int) percentFloat;

                            progress.setProgress(percent);

                            // A new search starts while the list is empty here, and below when
                            // devices are listed but device_uid is not among them.
                            if(devices.size() == 0)
                            {
                                // An empty list ends the wait once more than 90000 ms have passed;
                                // otherwise another round begins.
                                if((currentTimestamp.getTime() - startSearch.getTime()) > 90000)
                                {
                                    progress.dismiss();

                                    // Search timed out: treat it as a failed detection
                                    Intent i = new Intent(activity.getApplicationContext(), Step7dActivity.class);

                                    redirect(i);

                                }
                                else
                                {
                                    runSearch();
                                }
                            }
                            else if(devices.size() == 1)
                            {
                                // Every listed device is compared with device_uid; the
                                // single-device branch and the loop below give the same answer.
                                if(devices.get(0).UID.equals(device_uid))
                                    cameraFound = true;
                            }
                            else
                            {
                                for(int x = 0; x < devices.size(); x++)
                                {
                                    if(devices.get(x).UID.equals(device_uid))
                                    {
                                        cameraFound = true;
                                        break;
                                    }
                                }
                            }

                            // A found camera ends the cycle. No runSearch is called, and the
                            // screen waits for the camera's message in receiveIOCtrlData.
                            if(cameraFound)
                            {
                                progress.setProgress(100);
                                connectToCamera();
                            }
                            else if(devices.size() != 0)
                            {
                                // A non-empty list without the camera uses the same 90-second
                                // limit. The size != 0 guard keeps an empty list, already handled
                                // above, from starting a second round.
                                if(diff > 90000)
                                {
                                    progress.dismiss();
                                    redirect(new Intent(activity.getApplicationContext(), Step7dActivity.class));
                                }
                                else
                                {
                                    runSearch();
                                }
                            }
                        }
                    });
                }
            };

            new Thread(checkDevices).start();
        }
    };

    private void connectToCamera()
    {
        // The database is opened only for this lookup and closed at the end of the method.
        datasource = new DeviceDataSource(activity);
        datasource.open();

        // The device is looked up by UID together with the stored UserID, which is 0 when none is
        // stored.
        Device newDevice = datasource.getDeviceByUID(device_uid, application.signupPrefs.getInt("UserID", 0));

        //check if device was retrieved from database!
        if (newDevice == null) {
            Toast.makeText(activity, "Error adding the Camera!", Toast.LENGTH_SHORT).show();
        } else {
            application.connectCamera(newDevice);
        }

        // The listener is registered whether or not the lookup succeeded, so receiveIOCtrlData can
        // react to the camera's message.
        application.getCamera().registerIOTCListener(this);
        datasource.close();
    }

    private void runSearch()
    {
        new Thread(lanSearch).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.step7c_layout);

        application = (Guardzilla) getApplication();
        application.setContext(this);

        device_uid = application.signupPrefs.getString("device_uid", "");

        // Progress tracks elapsed time rather than devices; each lanSearch round sets it from the
        // milliseconds since startSearch.
        progress = new ProgressDialog(activity);
        progress.setTitle("Waiting For Camera...");
        progress.setMessage("Please wait.");
        progress.setCancelable(false);
        progress.setIndeterminate(false);
        progress.show();
        progress.setMax(100);
        progress.setProgress(0);

        startSearch = new Date();
        runSearch();
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {	}

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount, int receivedFrameRate) {	}

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {	}

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) { }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        switch (avIOCtrlMsgType) {
            case 262152:
                // Moved onto the main thread because it closes the dialog and starts an activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        application.getCamera().unregisterIOTCListener(activity);

                        Intent i = new Intent(activity.getApplicationContext(), Step8Activity.class);
                        redirect(i);
                    }
                });

                break;
        }
    }

    /**
     * Unregisters before leaving, so camera callbacks stop reaching this finished activity.
     */
    private void redirect(Intent i) {
        application.getCamera().unregisterIOTCListener(this);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed(){
        Intent i = new Intent(getApplicationContext(), Step7aActivity.class);
        redirect(i);
    }
}
