/*
 * Sends a firmware image, stored as a raw resource, to the connected camera in 1000-byte chunks
 * behind a progress dialog, then moves to Step7bActivity. Pressing OK reads the whole resource
 * into firmware and starts upgradeProcess. Its background thread sends chunks and pauses after
 * each batch of 100, and receiveIOCtrlData restarts it when the camera answers with message type
 * 262192. uploadOffset and uploadIndex are shared by these runs, so each restart continues where
 * the last one stopped. The listener registered in onCreate is removed by redirect, which the back
 * key and the finished upload both use.
 */
package com.selvolin.guardzilla2.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Step7aActivity extends BaseActivity implements IRegisterIOTCListener {
    private TextView btnOK;
    private TextView btnHelp;
    private Step7aActivity activity;
    /**
     * Holds the whole image in memory; it is filled once per OK press and read by the sending
     * thread.
     */
    private byte[] firmware;
    private ProgressDialog progress;
    /**
     * Index of the next chunk, written into bytes 4-5 of each packet; it keeps counting across
     * paused and resumed runs.
     */
    private short uploadIndex = 0;
    /**
     * Position of the next unsent byte in firmware; the send loop and receiveIOCtrlData both
     * compare it with uploadLength to tell whether work remains.
     */
    private int uploadOffset = 0;
    private int uploadLength = 0;
    /**
     * Payload bytes per chunk. The packet buffer is fixed at 1016 bytes with data starting at byte
     * 16, so the data only fits while this stays at 1000 or less.
     */
    private int UPLOAD_CHUNK_SIZE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.step7a_layout);

        activity = this;

        // Registered here so camera replies reach receiveIOCtrlData during the upload.
        application.getCamera().registerIOTCListener(this);

        btnOK = (TextView) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is not cancelable, so it cannot be closed while chunks are still
                // going out; its 0-100 scale takes the percentage computed per chunk.
                progress = new ProgressDialog(activity);
                progress.setTitle("Updating Camera...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false);
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgress(0);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();

                InputStream firmwareFile = activity.getApplicationContext().getResources().openRawResource(R.raw.firmware_v2160);

                try {
                    // The array is sized from available(), and the loop keeps reading until it is
                    // full or the stream ends, because one read may return fewer bytes.
                    // uploadLength takes the array length, so the send loop covers every slot.
                    firmware = new byte[firmwareFile.available()];
                    uploadLength = firmware.length;
                    int bytesRead = 0;
                    while (bytesRead < firmware.length) {
                        int n = firmwareFile.read(firmware, bytesRead, firmware.length - bytesRead);
                        if (n < 0)
                            break;
                        bytesRead += n;
                    }
                } catch (IOException e) {
                    // A read failure is only logged; the upload still starts with whatever the
                    // array holds.
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
                }

                // A fresh thread posts upgradeProcess to the main looper, and upgradeProcess then
                // starts its own thread for the sending, so the sleeps never block the main
                // thread.
                Handler uiHandler = new Handler(Looper.getMainLooper());

                Runnable upgrade = new Runnable(){
                    public void run() {
                        uiHandler.post(upgradeProcess);
                    }
                };
                new Thread(upgrade).start();
            }
        });
        btnHelp = (TextView) findViewById(R.id.btnHelp);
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
    }

    /**
     * Each run starts a new background thread that sends from uploadOffset onward until everything
     * is sent or a 100-chunk pause is reached.
     */
    private Runnable upgradeProcess = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                public void run() {

                    // Total chunk count, rounded up: 2500 bytes give 2 full chunks plus a
                    // remainder, so uploadCount is 3.
                    int uploadCount = uploadLength / UPLOAD_CHUNK_SIZE;
                    if(uploadLength % UPLOAD_CHUNK_SIZE > 0)
                        uploadCount++;

                    while (uploadOffset < uploadLength)
                    {
                        int dataCount;

                        // A chunk carries a full 1000 bytes unless fewer remain; with 2500 bytes
                        // the third chunk carries 500.
                        if(uploadLength - uploadOffset > UPLOAD_CHUNK_SIZE)
                        {
                            dataCount = UPLOAD_CHUNK_SIZE;
                        }
                        else
                        {
                            dataCount = uploadLength - uploadOffset;
                        }

                        // The last-chunk flag is 1 only when this chunk is shorter than
                        // UPLOAD_CHUNK_SIZE.
                        short end = 0;
                        if (dataCount < UPLOAD_CHUNK_SIZE)
                            end = 1;

                        // Only dataCount bytes of this full-size buffer are copied in and passed
                        // on to the packet.
                        byte[] data = new byte[UPLOAD_CHUNK_SIZE];
                        // Packet encodes the header numbers little-endian: 4 bytes each for total
                        // length and chunk size, 2 bytes each for the index and the flag.
                        byte[] size = Packet.intToByteArray_Little(uploadLength);
                        byte[] index = Packet.shortToByteArray_Little(uploadIndex);
                        byte[] count = Packet.intToByteArray_Little(dataCount);
                        byte[] last = Packet.shortToByteArray_Little(end);

                        System.arraycopy(firmware, uploadOffset, data, 0, dataCount);

                        // Header: total length, chunk index, last-chunk flag, chunk size; data starts at byte 16
                        byte[] packetSize = new byte[1016];
                        System.arraycopy(size, 0, packetSize, 0, 4);
                        System.arraycopy(index, 0, packetSize, 4, 2);
                        System.arraycopy(last, 0, packetSize, 6, 2);
                        System.arraycopy(count, 0, packetSize, 8, 4);
                        // Bytes 12 to 15 stay zero, and the unused tail of a short final chunk is
                        // left zero.
                        System.arraycopy(data, 0, packetSize, 16, dataCount);

                        // Both counters advance before the pause check, so a resumed run begins at
                        // the next unsent chunk.
                        uploadOffset += dataCount;
                        uploadIndex++;

                        // The bar uses the already incremented index plus one. With uploadCount 3,
                        // after the first chunk uploadIndex is 1 and the bar shows (1+1)/3*100 =
                        // 66.
                        int percent = (int) ((float) (uploadIndex + 1) / uploadCount * 100);
                        progress.setProgress(percent);

                        // Every chunk goes out on channel 0 with message type 262185 and the full
                        // 1016-byte buffer.
                        application.getCamera().sendIOCtrl(0, 262185, packetSize);
                        // Pause every 100 chunks until the camera acknowledges them
                        if(uploadIndex > 1 && (uploadIndex - 1) % 100 == 0)
                        {
                            // The check runs after the increment, so the first pause comes at
                            // index 101, then at 201, 301 and so on; receiveIOCtrlData resumes the
                            // loop.
                            break;
                        }

                        try {
                            // With 125 ms between chunks, a 100-chunk batch spends at least 12.5
                            // seconds sleeping.
                            Thread.sleep(125);
                        } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()),activity.getClass().getSimpleName());
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Only receiveIOCtrlData does any work; the other listener callbacks are empty.
     */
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
            case 262192:
                // The reply's first four bytes are read as a little-endian int. Only multiples of
                // 100, including 0, lead anywhere.
                int result = Packet.byteArrayToInt_Little(data, 0);

                if(result % 100 == 0)
                {
                    // Data still left means the loop stopped at a pause. upgradeProcess is then
                    // started again the same way the OK button starts it, and it continues from
                    // the shared offset and index.
                    if(uploadOffset < uploadLength)
                    {
                        Handler uiHandler = new Handler(Looper.getMainLooper());

                        Runnable upgrade = new Runnable(){
                            public void run() {
                                uiHandler.post(upgradeProcess);
                            }
                        };
                        new Thread(upgrade).start();
                    }
                    else
                    {
                        // Everything is sent, so the dialog is closed and the camera disconnected
                        // on the main thread as this screen moves on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                Intent i = new Intent(activity.getApplicationContext(), Step7bActivity.class);
                                // redirect runs before disconnectCamera, so the listener is
                                // removed before the connection closes.
                                redirect(i);
                                application.disconnectCamera();
                            }
                        });
                    }
                }
                else
                {
                    result = Packet.byteArrayToInt_Little(data, 0);
                }

                break;
        }
    }

    /**
     * Unregistering first keeps camera callbacks from reaching this activity after finish().
     */
    private void redirect(Intent i) {
        application.getCamera().unregisterIOTCListener(this);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {

        Intent i;

        SharedPreferences prefs = application.signupPrefs;

        // A setup_path of "first" returns to Step6Activity; any other value, or none stored,
        // returns to Step5Activity.
        String setupPath = prefs.getString("setup_path", "");

        if (setupPath.equals("first")) {
            i = new Intent(getApplicationContext(), Step6Activity.class);
        } else {
            i = new Intent(getApplicationContext(), Step5Activity.class);
        }

        redirect(i);
    }
}
