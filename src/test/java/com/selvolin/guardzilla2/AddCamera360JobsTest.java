/*
 * Robolectric tests that drive the GZ360 and GO360 add-camera screens through to completion,
 * against a signed-in account, a home Wi-Fi the phone has joined and can see in its scans, and a
 * Bluetooth LE adapter that is switched on. Each test opens a screen, presses buttons through
 * AddCameraKit and waits, under a timeout, for the next started screen, a dialog or a change in
 * the simulated camera. The private helpers homeWifi, confirmOverBluetooth and nameIt chain the
 * shared steps 3 to 6, so both models' flows reuse them. Results are checked in three places: the
 * simulated camera's network, the name registered for the account, and the camera row stored on
 * the phone.
 */
package com.selvolin.guardzilla2;

import static com.selvolin.guardzilla2.AddCameraKit.HOME;
import static com.selvolin.guardzilla2.AddCameraKit.HOME_PASS;
import static com.selvolin.guardzilla2.AddCameraKit.UID;
import static com.selvolin.guardzilla2.AddCameraKit.click;
import static com.selvolin.guardzilla2.AddCameraKit.dialog;
import static com.selvolin.guardzilla2.AddCameraKit.next;
import static com.selvolin.guardzilla2.AddCameraKit.press;
import static com.selvolin.guardzilla2.AddCameraKit.text;
import static com.selvolin.guardzilla2.AddCameraKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.addcamera.go360.GO360Complete;
import com.selvolin.guardzilla2.addcamera.go360.GO360QRScan;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step1;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step2;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step3;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step4;
import com.selvolin.guardzilla2.addcamera.go360.GO360Step5;
import com.selvolin.guardzilla2.addcamera.go360.GOPromoActivity;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Retry;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step1;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step2;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step3;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step4;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360Step6;
import com.selvolin.guardzilla2.addcamera.gz360.GZ360UIDScan;
import com.selvolin.guardzilla2.services.BluetoothLeService;
import com.selvolin.guardzilla2.settings.DeviceListActivity;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Adding a GZ360 or GO360: Wi-Fi sent over Bluetooth LE or shown as a QR code, naming, completion. */
@RunWith(RobolectricTestRunner.class)
public class AddCamera360JobsTest {

    /**
     * The Bluetooth address every simulated Ble360Camera here is given; no test checks anything
     * against it.
     */
    private static final String BLE_ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * The signed-in account's id, used to look up the camera's registered name and its local row
     * for that account.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // Signs in before every test, so each add flow runs for this account.
        userId = AddCameraKit.signIn("pat@mail.example");
        // Grants the location and Bluetooth permissions before any screen opens; on Android an LE
        // scan needs the location permission as well as the Bluetooth ones.
        AddCameraKit.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The phone is on HOME and its Wi-Fi scan lists HOME; step 3 later shows this SSID, and
        // homeWifi asserts it.
        AddCameraKit.joinWifi(HOME);
        AddCameraKit.scanSees(HOME);
        // Reports LE support and turns the adapter on, so Step 5's Confirm goes to a Bluetooth
        // scan and not to the Bluetooth-off path tested in withBluetoothOffTheWifiGoesByQrCode.
        shadowOf(TestEnv.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android runs the declared service when a screen binds to it.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Robolectric does not create a service when something binds to it, so the binder from
        // this instance's onBind is registered under the service's component name, and any screen
        // that binds to BluetoothLeService gets it.
        shadowOf(TestEnv.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestEnv.app(), BluetoothLeService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Runs after every test so the simulated cloud, cameras and app state end with the test.
        TestEnv.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its start-up work has begun before the test clicks anything.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Steps 3 and 4: the home network the phone is on, and its password. */
    private static Activity homeWifi(Activity step3, Class<?> step4Class) throws Exception {
        // Step 3 must show the network the phone joined in setUp.
        assertEquals(HOME, text(step3, R.id.txtSSID));
        click(step3, R.id.btnNext);
        // The step 4 class depends on the model, so the caller passes it in; the wait is longer
        // because step 3 may do network work before moving on.
        Activity step4 = next(step3, step4Class, 5000);
        type(step4, R.id.txtPassword, HOME_PASS);
        click(step4, R.id.btnNext);
        // Both models arrive at GO360Step5, which is why one helper serves both flows.
        Activity step5 = next(step4, GO360Step5.class, 2000);
        assertEquals(HOME, text(step5, R.id.lblSSID));
        return step5;
    }

    /** Step 5's Confirm: the LAN is scanned for cameras already there, then the camera is found over Bluetooth. */
    private static void confirmOverBluetooth(Activity step5, Ble360Camera camera) {
        click(step5, R.id.btnConfirm);
        // Waits up to 5 s for the LE scan to start and then up to 20 s for the app's LAN scan flag
        // to clear; only after both does the camera begin to advertise, so it has to be picked up
        // by a Bluetooth scan that is already running.
        assertTrue("no LE scan", TestEnv.waitFor(Ble360Camera::scanning, 5000));
        assertTrue(TestEnv.waitFor(() -> !TestEnv.app().ScanRunning, 20000));
        camera.advertise();
    }

    /** Step 6 finds the camera on the home network; it is named, connected, checked with the server. */
    private static Activity nameIt(Activity step6, String name) throws Exception {
        // Step 6 fills lblDeviceUID with the camera it finds on the LAN; the test polls for up to
        // 30 s until that text is the expected UID.
        assertTrue("camera not found", TestEnv.waitFor(() -> text(step6, R.id.lblDeviceUID).equals(UID), 30000));
        type(step6, R.id.txtDeviceName, name);
        click(step6, R.id.btnNext);
        // Both models finish at GO360Complete; the 30 s wait allows time for the connect and the
        // server check.
        return next(step6, GO360Complete.class, 30000);
    }

    @Test
    public void addAGz360CameraOverBluetooth() throws Exception {
        // One simulated camera of type 4 in smartconfig mode with passcode 888888, the passcode
        // that step 6 fills in.
        TestEnv.cameras(AddCameraKit.camera(UID, 4, "smartconfig", "888888"));
        Ble360Camera camera = new Ble360Camera("GZ360-WXYZ", BLE_ADDRESS, UID);
        Activity chooser = open(SmartAddChooseActivity.class, new Intent());
        // Picking GZ360 on the chooser starts GZ360Step1; GZ360 steps 1 to 4 then lead into the
        // shared step 5.
        click(chooser, R.id.btnGZ360);
        Activity step1 = next(chooser, GZ360Step1.class, 2000);
        click(step1, R.id.btnNext);
        Activity step2 = next(step1, GZ360Step2.class, 2000);
        click(step2, R.id.btnNext);
        Activity step5 = homeWifi(next(step2, GZ360Step3.class, 2000), GZ360Step4.class);

        confirmOverBluetooth(step5, camera);
        // After the Bluetooth hand-off, a GZ360 flow continues to GZ360Step6.
        Activity step6 = next(step5, GZ360Step6.class, 20000);
        // Proves that the Wi-Fi sent over Bluetooth reached the camera: the simulated camera is
        // now on HOME.
        assertEquals(HOME, AddCameraKit.network(UID));
        Activity complete = nameIt(step6, "Hall");
        click(complete, R.id.btnNext);
        // Next on the completion screen starts MainActivity; a GZ360 has no promotion step.
        Intent main = AddCameraKit.nextIntent(complete, 10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Hall", AddCameraKit.registeredName(userId, UID));
        // The stored row keeps type 4, the type the simulated camera was created with.
        assertEquals(4, AddCameraKit.localCamera(UID, userId).getType());
    }

    @Test
    public void addAGo360CameraOverBluetoothAndSeeThePromotion() throws Exception {
        // Type 6 this time, for a GO360.
        TestEnv.cameras(AddCameraKit.camera(UID, 6, "smartconfig", "888888"));
        // Turns on the GO360 promotion for this account on the cloud, which adds GOPromoActivity
        // between completion and the main screen.
        CloudServer.setGO360Promo("pat@mail.example");
        // Starts the app once and checks that it lands on MainActivity before the add flow begins.
        assertTrue(TestEnv.startApp() instanceof MainActivity);
        Ble360Camera camera = new Ble360Camera("GO360_WXYZ", BLE_ADDRESS, UID);
        Activity chooser = open(SmartAddChooseActivity.class, new Intent());
        // The chooser's GO360 entry is an image view, not a button.
        click(chooser, R.id.imgGO360);
        Activity step1 = next(chooser, GO360Step1.class, 2000);
        click(step1, R.id.btnNext);
        Activity step2 = next(step1, GO360Step2.class, 2000);
        click(step2, R.id.btnNext);
        Activity step5 = homeWifi(next(step2, GO360Step3.class, 2000), GO360Step4.class);

        confirmOverBluetooth(step5, camera);
        // The GO360 flow also names the camera on GZ360Step6.
        Activity complete = nameIt(next(step5, GZ360Step6.class, 20000), "Stairs");
        assertEquals(HOME, AddCameraKit.network(UID));
        click(complete, R.id.btnNext);
        // With the promotion on, completion goes to GOPromoActivity, and that screen's Next goes
        // on to MainActivity.
        Activity promo = next(complete, GOPromoActivity.class, 10000);
        click(promo, R.id.btnNext);
        next(promo, MainActivity.class, 2000);
        assertEquals("Stairs", AddCameraKit.registeredName(userId, UID));
    }

    /** No camera answers the Bluetooth scan; the Wi-Fi goes by QR code, which the camera reads off the screen. */
    @Test
    public void aCameraNotFoundOverBluetoothReadsTheWifiFromAQrCode() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 4, "smartconfig", "888888"));
        // Fills in the preferences that the earlier steps would have saved, so the test can open
        // step 5 directly: a new add of a gz_360 on HOME with its password.
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360")
                .putString("network_ssid", HOME).putString("network_pass", HOME_PASS).commit();
        Activity step5 = open(GO360Step5.class, new Intent());
        click(step5, R.id.btnConfirm);
        // The LAN scan runs first and has to finish before the Bluetooth scans are counted.
        assertTrue(TestEnv.waitFor(() -> !TestEnv.app().ScanRunning, 20000));
        // No camera advertises, so each of the four LE scans starts, runs for 20 s of main-looper
        // time without a match and stops; the test asserts each round, and the error dialog comes
        // after the fourth.
        for (int scan = 0; scan < 4; scan++) {
            assertTrue(TestEnv.waitFor(Ble360Camera::scanning, 5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertTrue(TestEnv.waitFor(() -> !Ble360Camera.scanning(), 3000));
        }
        // The error dialog's positive button leads to the QR screen.
        press(dialog("Error!", 5000), AlertDialog.BUTTON_POSITIVE);
        Activity qr = next(step5, GO360QRScan.class, 2000);

        String code = readQrCode((ImageView) qr.findViewById(R.id.imgQRCode));
        // The code carries the network as wifi:S:<ssid>;P:<password>;; built from the saved SSID
        // and password.
        assertEquals("wifi:S:" + HOME + ";P:" + HOME_PASS + ";;", code);
        // The simulated camera joins the network taken from the QR code.
        com.tutk.IOTC.CameraSimulator.smartConfig(HOME, HOME_PASS);   // the camera takes the code's network
        assertTrue(TestEnv.waitFor(() -> HOME.equals(AddCameraKit.network(UID)), 5000));
        click(qr, R.id.btnNext);
        Activity complete = nameIt(next(qr, GZ360Step6.class, 2000), "Hall");
        // The UID found on the LAN is saved under add_camera_uid.
        assertEquals(UID, TestEnv.prefs().getString("add_camera_uid", ""));
        click(complete, R.id.btnNext);
        next(complete, MainActivity.class, 10000);
        assertEquals("Hall", AddCameraKit.registeredName(userId, UID));
    }

    /** The camera scanned from the phone's screen: the QR code's text, as its reader decodes it. */
    private static String readQrCode(ImageView view) throws Exception {
        // Expects the image view to hold a BitmapDrawable; any other drawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One ARGB int per pixel, in rows; the stride passed to getPixels is the bitmap width, so
        // the rows are packed with no gaps.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // zxing's decode throws when it finds no readable QR code, which fails the test rather
        // than returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aWifiPasswordTheCameraRejectsSendsTheUserBackToTheWifiStep() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 4, "smartconfig", "888888"));
        // wrong, and longer than the 44 bytes the camera takes over Bluetooth
        TestEnv.prefs().edit().putString("network_ssid", HOME)
                .putString("network_pass", "a wrong passphrase of fifty characters for the hal").commit();
        // This camera would be found, so the error comes from the rejected password and not from a
        // failed scan.
        Ble360Camera camera = new Ble360Camera("GZ360-WXYZ", BLE_ADDRESS, UID);
        Activity step5 = open(GO360Step5.class, new Intent());
        confirmOverBluetooth(step5, camera);
        // Waits up to 20 s for the error dialog, which covers the scans and the attempt to send
        // the password over Bluetooth.
        AlertDialog error = dialog("An Error Occurred!", 20000);
        assertEquals("An error occurred, please check that the wifi password is correct!", shadowOf(error).getMessage().toString());
        // The negative button goes back to GO360Step3, where the Wi-Fi is chosen again.
        press(error, AlertDialog.BUTTON_NEGATIVE);
        next(step5, GO360Step3.class, 2000);
    }

    @Test
    public void aCameraOwnedByAnotherAccountIsRefusedAndForgotten() throws Exception {
        // The camera is in station mode, already on a network, so it is added from its scanned UID
        // without any Wi-Fi step.
        TestEnv.cameras(AddCameraKit.camera(UID, 4, "station", "888888"));
        // The cloud lists this UID under another account.
        AddCameraKit.ownedByAnother(UID);
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360").commit();
        // installScanner sets up the scan that scanAnswers replies to with the UID.
        AddCameraKit.installScanner();
        Activity uidScan = open(GZ360UIDScan.class, new Intent());
        click(uidScan, R.id.btnScanQR);
        AddCameraKit.scanAnswers(uidScan, UID);
        Activity step6 = next(uidScan, GZ360Step6.class, 2000);
        assertEquals(UID, text(step6, R.id.lblDeviceUID));
        type(step6, R.id.txtDeviceName, "Hall");
        click(step6, R.id.btnNext);

        // Naming the camera leads to the not_authorized dialog within 30 s, and its negative
        // button opens the device list.
        press(dialog(TestEnv.app().getString(R.string.not_authorized), 30000), AlertDialog.BUTTON_NEGATIVE);
        next(step6, DeviceListActivity.class, 2000);
        // Waits up to 10 s for the local row to disappear, and checks that no name was registered
        // for this account.
        assertTrue(TestEnv.waitFor(() -> AddCameraKit.localCamera(UID, userId) == null, 10000));
        assertNull(AddCameraKit.registeredName(userId, UID));
    }

    @Test
    public void aCameraNotFoundOnTheLanOffersARetryOrItsQrCode() throws Exception {
        // Only a search setting is given and no camera, so step 6's LAN search finds nothing.
        TestEnv.cameras("search.ms=100");
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360").commit();
        Activity step6 = open(GZ360Step6.class, new Intent());
        // The negative button of "Camera Not Found!" opens the retry screen, whose Next goes back
        // to the Wi-Fi step GZ360Step3.
        press(dialog("Camera Not Found!", 30000), AlertDialog.BUTTON_NEGATIVE);
        Activity retry = next(step6, GZ360Retry.class, 2000);
        click(retry, R.id.btnNext);
        next(retry, GZ360Step3.class, 2000);

        Activity again = open(GZ360Step6.class, new Intent());
        // A second step 6 shows that the positive button opens the UID scan screen instead.
        press(dialog("Camera Not Found!", 30000), AlertDialog.BUTTON_POSITIVE);
        next(again, GZ360UIDScan.class, 2000);
    }

    @Test
    public void theNamingStepNeedsANameAndTheFixedPasscodeOnANewAdd() throws Exception {
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360").commit();
        // The UID arrives in the SCAN_UID extra.
        Activity step6 = open(GZ360Step6.class, new Intent().putExtra("SCAN_UID", UID));
        // On a new add, the passcode field is already filled with 888888.
        assertEquals("888888", text(step6, R.id.txtDevicePasscode));
        // Next with the name left empty only shows a toast; no camera row is written.
        click(step6, R.id.btnNext);
        assertEquals("All fields are required!", AddCameraKit.toast());
        assertNull(AddCameraKit.localCamera(UID, userId));
        // Back from step 6 returns to GZ360Step1.
        click(step6, R.id.btnBack);
        next(step6, GZ360Step1.class, 2000);
    }

    @Test
    public void withBluetoothOffTheWifiGoesByQrCode() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TestEnv.prefs().edit().putString("network_ssid", HOME).putString("network_pass", HOME_PASS).commit();
        Activity step5 = open(GO360Step5.class, new Intent());
        click(step5, R.id.btnConfirm);
        // With the adapter off, Confirm asks Android to turn Bluetooth on, using an activity
        // started for a result.
        ShadowActivity.IntentForResult enable = shadowOf(step5).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Hands back a refusal, as if the user had declined the request.
        shadowOf(step5).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        press(dialog("Bluetooth Disabled!", 2000), AlertDialog.BUTTON_POSITIVE);
        next(step5, GO360QRScan.class, 2000);
    }

    /** GO360Complete brings an outdoor (type 3) camera on old firmware up to the server's version. */
    @Test
    public void anOutdoorCameraOnOldFirmwareIsUpdatedOnCompletion() throws Exception {
        TestEnv.cameras("camera.1.uid=" + UID, "camera.1.type=3", "camera.1.firmware=0.2.0.5", "camera.1.password=888888",
                "camera.1.wifi=" + HOME, "update.ms=1000");
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360").commit();
        Activity step6 = open(GZ360Step6.class, new Intent().putExtra("SCAN_UID", UID));
        type(step6, R.id.txtDeviceName, "Gate");
        click(step6, R.id.btnNext);
        Activity complete = next(step6, GO360Complete.class, 30000);
        assertTrue("no update", TestEnv.waitFor(() -> "0.2.0.8".equals(com.tutk.IOTC.CameraSimulator.get(UID).getFirmware()), 60000));
        click(complete, R.id.btnNext);
        next(complete, MainActivity.class, 10000);
        assertEquals("Gate", AddCameraKit.registeredName(userId, UID));
    }

    // ---- the AddCameraGO360* / AddCameraGZ360* screens (started by nothing) ----

    /** Connect, Step1 (the home network from the scan, its password twice) and Step1Confirm, for each model. */
    @Test
    public void theOlderConnectAndWifiStepsLeadToTheCameraScan() throws Exception {
        // One row per model, listing the connect, Wi-Fi, confirm and scan screens in the order
        // they follow one another.
        Class<?>[][] screens = {
                {com.selvolin.guardzilla2.addcamera.go360.AddCameraGO360ConnectActivity.class,
                        com.selvolin.guardzilla2.addcamera.go360.AddCameraGO360Step1Activity.class,
                        com.selvolin.guardzilla2.addcamera.go360.AddCameraGO360Step1ConfirmActivity.class,
                        com.selvolin.guardzilla2.addcamera.go360.AddCameraGO360ScanActivity.class},
                {com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360ConnectActivity.class,
                        com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360Step1Activity.class,
                        com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360Step1ConfirmActivity.class,
                        com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360ScanActivity.class}};
        for (Class<?>[] flow : screens) {
            // Clears the saved SSID before each model, so step 1 has to take the network from the
            // Wi-Fi scan and not from the loop's previous pass.
            TestEnv.prefs().edit().remove("network_ssid").commit();
            @SuppressWarnings("unchecked")
            Activity connect = open((Class<? extends Activity>) flow[0], new Intent());
            click(connect, R.id.btnNext);
            Activity step1 = next(connect, flow[1], 2000);
            // The SSID appears only after the scan result arrives, so the test polls for up to 5
            // s.
            assertTrue(TestEnv.waitFor(() -> HOME.equals(text(step1, R.id.lblSSID)), 5000));
            type(step1, R.id.txtWifiPassword, HOME_PASS);
            type(step1, R.id.txtConfirmPassword, HOME_PASS);
            click(step1, R.id.btnNext);
            Activity confirm = next(step1, flow[2], 2000);
            assertEquals(HOME, text(confirm, R.id.lblSSID));
            // The confirm screen shows both the SSID and the password that were typed.
            assertEquals(HOME_PASS, text(confirm, R.id.lblPassword));
            click(confirm, R.id.btnConfirm);
            next(confirm, flow[3], 2000);
        }
    }

    @Test
    public void theOlderWifiStepNeedsMatchingPasswords() throws Exception {
        Activity step1 = open(com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360Step1Activity.class, new Intent());
        assertTrue(TestEnv.waitFor(() -> HOME.equals(text(step1, R.id.lblSSID)), 5000));
        type(step1, R.id.txtWifiPassword, HOME_PASS);
        // The confirm field differs from the password field.
        type(step1, R.id.txtConfirmPassword, "homepass2");
        click(step1, R.id.btnNext);
        assertEquals("WiFi Password does not match!", AddCameraKit.toast());
        // A mismatch only shows a toast; no screen is started.
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    /** AddCameraGZ360Step2: the older naming step finds, names and checks the camera, then completes. */
    @Test
    public void theOlderNamingStepAddsTheCameraFoundOnTheLan() throws Exception {
        TestEnv.cameras(AddCameraKit.camera(UID, 4, "station", "888888"));
        TestEnv.prefs().edit().putString("add_path", "new").putString("camera_type", "gz_360").commit();
        Activity step2 = open(com.selvolin.guardzilla2.addcamera.gz360.AddCameraGZ360Step2Activity.class, new Intent());
        // The older step finds the station-mode camera on the LAN and shows its UID.
        assertTrue(TestEnv.waitFor(() -> text(step2, R.id.lblDeviceUID).equals(UID), 30000));
        type(step2, R.id.txtDeviceName, "Hall");
        click(step2, R.id.btnNext);
        // Naming it leads to SmartAddCompleteActivity.
        next(step2, com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddCompleteActivity.class, 30000);
        // The added camera's UID is saved as LAST_UID in the alarm settings.
        assertEquals(UID, TestEnv.app().getAlarmSettings().getString("LAST_UID", ""));
        assertEquals(4, AddCameraKit.localCamera(UID, userId).getType());
    }
}
