/*
 * Drives the account screens under Robolectric: each test builds a screen, types into its fields
 * and clicks its buttons, then follows the started Intents screen by screen. At the end it checks
 * the shared preferences and the account records that CloudServer reports. setUp starts the test
 * cloud and empties the purchases recorded in IabHelper, and tearDown stops the environment, so
 * each test begins from that state. Network-backed steps finish later, so results are polled
 * through TestEnv.waitFor and TestEnv.nextStarted with the WAIT limit. Synchronous field checks,
 * by contrast, are asserted straight after the click.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Switch;

import com.iap.util.IabHelper;
import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.account.LoginActivity;
import com.selvolin.guardzilla2.account.PermissionsActivity;
import com.selvolin.guardzilla2.account.RegisterAccountActivity;
import com.selvolin.guardzilla2.account.RegisterStep1Activity;
import com.selvolin.guardzilla2.account.RegisterStep2Activity;
import com.selvolin.guardzilla2.account.RegisterStep3Activity;
import com.selvolin.guardzilla2.account.SubscriptionActivity;
import com.selvolin.guardzilla2.account.TermsActivity;
import com.selvolin.guardzilla2.account.WelcomeActivity;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.settings.ManageAccountActivity;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Account jobs: welcome, sign-up, sign-in, forgot password, manage account, plan choice, legacy sign-up. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Time limit for every wait in this class: for a screen to start, a dialog or toast to appear,
     * or a purchase to reach the cloud.
     */
    private static final long WAIT = 20000;

    @Before
    public void setUp() throws Exception {
        TestEnv.startCloud();
        // Purchases recorded in the billing helper, such as the paid plan in
        // cloudPlans_goThroughBilling, would otherwise still be there for the next test.
        IabHelper.clearPurchases();
    }

    @After
    public void tearDown() {
        TestEnv.stop();
    }

    /* Jobs */

    @Test
    public void welcome() throws Exception {
        // Each button is tried on its own freshly built WelcomeActivity, so neither check depends
        // on what the other click did to the screen.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnSignIn).performClick();
        assertStarted(LoginActivity.class, shadowOf(welcome).getNextStartedActivity());

        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertStarted(TermsActivity.class, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void signUp() throws Exception {
        // The SIM country is set before the flow starts; the phone typed in step 2 has no country
        // prefix, and the final check expects CallingCode "49" for the country "de".
        simCountry("de");
        // a friend has already shared a camera with the new address
        int friendId = TestEnv.createAccount("sam@mail.example", "secret9", "");
        Device camera = new Device();
        camera.setUID("GZTESTCAMERA00000001");
        camera.setName("Porch");
        camera.setType(2);
        RestHandler.registerCameraDevice(friendId, camera, 0);
        // The invitation is addressed to the email the sign-up will use, which is what the
        // has_invites check at the end relies on.
        RestHandler.sendInvitation(friendId, "GZTESTCAMERA00000001", "new@mail.example");

        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.btnAgree).performClick();

        // next waits for the Intent the terms screen started, checks it names
        // RegisterStep1Activity and launches that screen from it.
        Activity step1 = next(terms, RegisterStep1Activity.class);
        type(step1, R.id.txtEmail, "new@mail.example");
        step1.findViewById(R.id.btnNext).performClick();

        Activity step2 = next(step1, RegisterStep2Activity.class);
        type(step2, R.id.txtPhoneNumber, "5555550123");
        step2.findViewById(R.id.btnNext).performClick();

        Activity step3 = next(step2, RegisterStep3Activity.class);
        type(step3, R.id.txtPassword, "secret1");
        step3.findViewById(R.id.btnSignup).performClick();

        // Creating the account is the last registration step; the flow continues only if the
        // server accepted it, otherwise step 3 stays (see
        // signUp_staysWhenTheServerRefusesTheAccount).
        Activity permissions = next(step3, PermissionsActivity.class);
        // Continue asks for storage first and location second, one prompt at a time; each
        // answerPermissionPrompt checks that the latest request names the expected permission, so
        // these two calls must keep this order.
        permissions.findViewById(R.id.btnContinue).performClick();
        answerPermissionPrompt(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionPrompt(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        // MainActivity is read with getNextStartedActivity without waiting, so it must already be
        // started once the second grant has been delivered.
        assertStarted(MainActivity.class, shadowOf(permissions).getNextStartedActivity());

        SharedPreferences prefs = TestEnv.prefs();
        assertTrue(prefs.getInt("UserID", 0) > 0);
        // The email is stored encrypted and must decrypt back to the typed address.
        assertEquals("new@mail.example", RestHandler.decryptPostData(prefs.getString("email", "")));
        assertTrue(prefs.getBoolean("logged_in", false));
        assertTrue(prefs.getBoolean("remember", false));
        assertTrue(prefs.getBoolean("has_invites", false));
        // The address kept between the steps under tmp_email must be gone once the account exists.
        assertFalse(prefs.contains("tmp_email"));
        JSONObject profile = CloudServer.profile("new@mail.example");
        assertEquals("5555550123", profile.getString("Phone"));
        // The calling code comes from the SIM country set at the top, not from the typed number.
        assertEquals("49", profile.getString("CallingCode"));
    }

    @Test
    public void signIn() throws Exception {
        // createAccount returns the user id that the cloud assigned, which the stored UserID must
        // equal.
        int userId = TestEnv.createAccount("pat@mail.example", "secret1", "5555550100");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtEmail, "pat@mail.example");
        type(login, R.id.txtPassword, "secret1");
        ((Switch) login.findViewById(R.id.btnRemember)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();

        // Sign-in goes through the cloud, so the test waits up to WAIT for MainActivity instead of
        // reading the started Intent at once.
        assertStarted(MainActivity.class, TestEnv.nextStarted(login, WAIT));
        SharedPreferences prefs = TestEnv.prefs();
        // The raw stored value must differ from the plain address, which proves it is stored
        // encrypted; the next line decrypts it back.
        assertNotEquals("pat@mail.example", prefs.getString("email", ""));
        assertEquals("pat@mail.example", RestHandler.decryptPostData(prefs.getString("email", "")));
        assertEquals("secret1", RestHandler.decryptPostData(prefs.getString("pass", "")));
        assertEquals(userId, prefs.getInt("UserID", 0));
        assertTrue(prefs.getBoolean("logged_in", false));
        assertTrue(prefs.getBoolean("remember", false));
    }

    @Test
    public void forgotPassword() throws Exception {
        TestEnv.createAccount("pat@mail.example", "secret1", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtEmail, "pat@mail.example");
        login.findViewById(R.id.btnForgotPassword).performClick();

        // The reset is confirmed by the "Email Sent!" dialog; the outbox is read only after it,
        // because the mail is queued by the same request.
        waitForDialog("Email Sent!");
        List<String> mails = CloudServer.outbox();
        assertEquals(1, mails.size());
        // The first line of each outbox entry holds the recipient, so the check is that the text
        // begins with the address followed by a newline.
        assertTrue(mails.get(0).startsWith("pat@mail.example\n"));
    }

    @Test
    public void manageAccount() throws Exception {
        // Sign-in state is put in place through TestEnv.remember with the id that createAccount
        // returned, before the screen is built.
        TestEnv.remember("pat@mail.example", "secret1", TestEnv.createAccount("pat@mail.example", "secret1", "5555550100"));
        Activity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        // On a first visit the screen opens with an "Important!" dialog; signOut sets
        // account_msg_shown to avoid it.
        assertEquals("Important!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("pat@mail.example", ((EditText) manage.findViewById(R.id.txtEmail)).getText().toString());
        EditText password = manage.findViewById(R.id.txtPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((Switch) manage.findViewById(R.id.btnShowPassword)).setChecked(true);
        // Turning on the show-password switch drops the password masking from the field.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        type(manage, R.id.txtEmail, "pat.new@mail.example");
        type(manage, R.id.txtPhone, "5555550199");
        type(manage, R.id.txtPassword, "secret2");
        manage.findViewById(R.id.btnSave).performClick();

        // Saving is asynchronous and ends with this toast; the cloud is checked only afterwards.
        waitForToast("Account information saved!");
        // A login with the new address and password succeeding proves both changes reached the
        // cloud, not only the local preferences.
        assertTrue(RestHandler.userLogin("pat.new@mail.example", "secret2").getInt("UserID") > 0);
        assertEquals("5555550199", CloudServer.profile("pat.new@mail.example").getString("Phone"));
    }

    @Test
    public void signOut() throws Exception {
        TestEnv.remember("pat@mail.example", "secret1", TestEnv.createAccount("pat@mail.example", "secret1", ""));
        // With account_msg_shown set, no "Important!" dialog opens, so the latest dialog after the
        // click is the sign-out confirmation.
        TestEnv.prefs().edit().putBoolean("account_msg_shown", true).commit();
        Activity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        manage.findViewById(R.id.btnSignOut).performClick();
        // The positive button confirms signing out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertStarted(LoginActivity.class, TestEnv.nextStarted(manage, WAIT));
        SharedPreferences prefs = TestEnv.prefs();
        // Sign-out leaves remember false and removes the stored password and the logged_in flag
        // entirely.
        assertFalse(prefs.getBoolean("remember", true));
        assertFalse(prefs.contains("pass"));
        assertFalse(prefs.contains("logged_in"));
    }

    @Test
    public void chooseCloudPlan() throws Exception {
        int userId = TestEnv.createAccount("pat@mail.example", "secret1", "");
        TestEnv.remember("pat@mail.example", "secret1", userId);
        // With WhatsNewVersion set, the test expects MainActivity's next started screen to be
        // SubscriptionActivity.
        TestEnv.prefs().edit().putString("WhatsNewVersion", "1.0.0").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The cast gives access to purchaseSubscription, which the test calls directly in place of
        // the plan buttons.
        SubscriptionActivity plans = (SubscriptionActivity) next(main, SubscriptionActivity.class);
        plans.purchaseSubscription("free_basic_plan");
        // On the free plan the dialog's negative button keeps the plan without the trial;
        // cloudPlans_goThroughBilling shows that the positive button instead goes to billing and
        // stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertStarted(MainActivity.class, TestEnv.nextStarted(plans, WAIT));
        assertTrue(TestEnv.prefs().getBoolean("SubscriptionPicked", false));
        // The purchase is sent to the cloud after MainActivity starts, so the list is polled until
        // it contains the plan.
        assertTrue(TestEnv.waitFor(() -> purchased(userId).contains("free_basic_plan"), WAIT));
    }

    @Test
    public void legacySignUp() throws Exception {
        // The older single-page form; no SIM country is set here, and the final check expects
        // calling code "1".
        Activity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(register, R.id.txtEmail, "old@mail.example");
        type(register, R.id.txtPassword, "secret1");
        type(register, R.id.txtConfirm, "secret1");
        type(register, R.id.txtPhone, "5555550123");
        register.findViewById(R.id.btnSignup).performClick();

        assertStarted(MainActivity.class, TestEnv.nextStarted(register, WAIT));
        SharedPreferences prefs = TestEnv.prefs();
        assertTrue(prefs.getInt("UserID", 0) > 0);
        assertTrue(prefs.getBoolean("logged_in", false));
        // The UserID stored on the phone must equal the id that the cloud returns for a login with
        // the new credentials.
        assertEquals(prefs.getInt("UserID", 0), RestHandler.userLogin("old@mail.example", "secret1").getInt("UserID"));
        JSONObject profile = CloudServer.profile("old@mail.example");
        assertEquals("5555550123", profile.getString("Phone"));
        assertEquals("1", profile.getString("CallingCode"));
    }

    /* Rules and error paths */

    @Test
    public void signUpSteps_refuseEmptyOrInvalidFields() throws Exception {
        Activity step1 = Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();
        step1.findViewById(R.id.btnNext).performClick();
        // Validation is synchronous, so the toast is read right after the click without waiting.
        assertEquals("Email is required!", ShadowToast.getTextOfLatestToast());
        type(step1, R.id.txtEmail, "pat-at-mail");
        step1.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter a valid email address!", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the next step.
        assertNull(shadowOf(step1).getNextStartedActivity());

        Activity step2 = Robolectric.buildActivity(RegisterStep2Activity.class).setup().get();
        // Letters are refused as a phone number.
        type(step2, R.id.txtPhoneNumber, "call me");
        step2.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter a valid phone number!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step2).getNextStartedActivity());

        Activity step3 = Robolectric.buildActivity(RegisterStep3Activity.class).setup().get();
        // An empty password is refused before any request is made.
        step3.findViewById(R.id.btnSignup).performClick();
        assertEquals("Password is required!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step3).getNextStartedActivity());
    }

    @Test
    public void signUp_refusesEmailInUse() throws Exception {
        TestEnv.createAccount("pat@mail.example", "secret1", "");
        // Step 3 reads the address and phone from tmp_email and tmp_phone, encrypted as earlier
        // steps store them, so the test can start at step 3 directly.
        TestEnv.prefs().edit()
                .putString("tmp_email", TestEnv.encrypt("pat@mail.example"))
                .putString("tmp_phone", TestEnv.encrypt(""))
                .commit();
        Activity step3 = Robolectric.buildActivity(RegisterStep3Activity.class).setup().get();
        type(step3, R.id.txtPassword, "other1");
        step3.findViewById(R.id.btnSignup).performClick();

        // The text must match exactly, including the double exclamation mark; the step stays and
        // no UserID is stored.
        waitForToast("The email address entered is already associated with a Guardzilla account!!");
        assertNull(shadowOf(step3).getNextStartedActivity());
        assertFalse(TestEnv.prefs().contains("UserID"));
    }

    @Test
    public void signUp_staysWhenTheServerRefusesTheAccount() throws Exception {
        // No address was kept from step 1, so the server refuses to make the account.
        Activity step3 = Robolectric.buildActivity(RegisterStep3Activity.class).setup().get();
        type(step3, R.id.txtPassword, "secret1");
        step3.findViewById(R.id.btnSignup).performClick();

        // The refusal comes back from the server, so the toast is awaited rather than read at
        // once.
        waitForToast("An error occurred while registering your account!!");
        assertNull(shadowOf(step3).getNextStartedActivity());
        assertFalse(TestEnv.prefs().contains("UserID"));
    }

    @Test
    public void signIn_wrongPasswordFails() throws Exception {
        TestEnv.createAccount("pat@mail.example", "secret1", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtEmail, "pat@mail.example");
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();

        // A wrong password shows the "Login Failed!" dialog and leaves logged_in unset.
        waitForDialog("Login Failed!");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(TestEnv.prefs().contains("logged_in"));
    }

    @Test
    public void emptyEmail_isRefusedBySignInAndForgotPassword() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        // Sign-in with no email shows this dialog; it is kept in signInAlert and dismissed.
        waitForDialog("Email Not Set!");
        AlertDialog signInAlert = ShadowAlertDialog.getLatestAlertDialog();
        signInAlert.dismiss();

        login.findViewById(R.id.btnForgotPassword).performClick();
        // Forgot password shows a dialog with the same title, so the wait also demands a different
        // dialog object than signInAlert; otherwise the old dialog would satisfy it.
        assertTrue(TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != signInAlert
                && "Email Not Set!".equals(dialogTitle()), WAIT));
        // No reset mail may be sent for an empty address.
        assertTrue(CloudServer.outbox().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void manageAccount_refusesEmailInUse() throws Exception {
        // Another account already owns the address that pat will try to take.
        TestEnv.createAccount("sam@mail.example", "secret9", "");
        TestEnv.remember("pat@mail.example", "secret1", TestEnv.createAccount("pat@mail.example", "secret1", ""));
        Activity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        type(manage, R.id.txtEmail, "sam@mail.example");
        manage.findViewById(R.id.btnSave).performClick();

        waitForToast("The email address entered is already associated with a Guardzilla account!");
        // The refused save must leave the original profile in place under the old address.
        assertNotNull(CloudServer.profile("pat@mail.example"));
    }

    @Test
    public void cloudPlans_goThroughBilling() throws Exception {
        int userId = TestEnv.createAccount("pat@mail.example", "secret1", "");
        TestEnv.remember("pat@mail.example", "secret1", userId);
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Purchases need the product list that the app loads from billing, so the test waits until
        // it is not empty.
        assertTrue(TestEnv.waitFor(() -> !TestEnv.app().getIABProducts().isEmpty(), WAIT));
        // The condition never holds, so this is a fixed pause of 500 that lets pending work
        // settle; the result is ignored.
        TestEnv.waitFor(() -> false, 500);

        // no plan chosen
        plans.purchaseSubscription(" ");
        // A blank product id counts as no selection and shows the "Product Not Selected" dialog.
        assertEquals("Product Not Selected", dialogTitle());

        // the trial offered with the free plan: billing answers unpaid, the screen stays
        plans.purchaseSubscription("free_basic_plan");
        // The positive button takes the trial through billing. With no purchase recorded, billing
        // does not report it paid, so no screen starts, nothing is picked and the cloud list is
        // "[]".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> false, 500);
        assertNull(shadowOf(plans).getNextStartedActivity());
        assertFalse(TestEnv.prefs().getBoolean("SubscriptionPicked", false));
        // "[]" is an empty list from the cloud, which purchased keeps apart from "" for a null
        // answer.
        assertEquals("[]", purchased(userId));

        // a paid plan the store has charged for is recorded
        IabHelper.recordPurchase("7_day_cloud_storage_30", 0);
        plans.purchaseSubscription("7_day_cloud_storage_30");
        assertStarted(MainActivity.class, TestEnv.nextStarted(plans, WAIT));
        assertTrue(TestEnv.prefs().getBoolean("SubscriptionPicked", false));
        assertTrue(purchased(userId).contains("7_day_cloud_storage_30"));
    }

    @Test
    public void legacySignUp_refusesMismatchedPasswords() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(register, R.id.txtEmail, "old@mail.example");
        type(register, R.id.txtPassword, "secret1");
        type(register, R.id.txtConfirm, "secret2");
        register.findViewById(R.id.btnSignup).performClick();

        // Mismatched passwords are refused before any request, so no profile exists for the
        // address afterwards.
        assertEquals("Password does not match!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(CloudServer.profile("old@mail.example"));
    }

    @Test
    public void anniversary_isShownOncePerVersion() throws Exception {
        TestEnv.createAccount("pat@mail.example", "secret1", "");
        // The cloud is set to offer the anniversary notice with the given arguments; the test
        // asserts only the sign-in results that follow.
        CloudServer.setAnniversary("0", "https://www.shop.example/anniversary");
        // the app's first start has stored its credentials secured
        TestEnv.prefs().edit().putBoolean("secured", true).commit();

        Intent first = signInRemembered("pat@mail.example", "secret1");
        // The first remembered sign-in passes Anniversary to MainActivity and records "1.0.0" as
        // the version in which it was shown.
        assertTrue(first.getBooleanExtra("Anniversary", false));
        assertEquals("1.0.0", TestEnv.prefs().getString("AnniversaryVersion", ""));

        // signing in again and a remembered start keep it shown for this version
        Intent second = signInRemembered("pat@mail.example", "secret1");
        assertFalse(second.hasExtra("Anniversary"));
        // A second sign-in passes no extra, and ShowAnniversary is expected to hold -1000.
        assertEquals(-1000, TestEnv.prefs().getLong("ShowAnniversary", 0));

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent third = TestEnv.nextStarted(splash, WAIT);
        assertStarted(MainActivity.class, third);
        assertFalse(third.hasExtra("Anniversary"));
        // A remembered start through the splash screen goes straight to MainActivity, also without
        // the extra, and leaves ShowAnniversary unchanged.
        assertEquals(-1000, TestEnv.prefs().getLong("ShowAnniversary", 0));
    }

    /* Helpers */

    private static Intent signInRemembered(String email, String pass) {
        // Signs in with remember on and returns the Intent for MainActivity, so callers can read
        // its extras.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, pass);
        ((Switch) login.findViewById(R.id.btnRemember)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = TestEnv.nextStarted(login, WAIT);
        assertStarted(MainActivity.class, next);
        return next;
    }

    /**
     * Sets the text straight on the EditText; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Activity next(Activity activity, Class<? extends Activity> expected) throws Exception {
        // Waits up to WAIT for the screen to start something, checks that it is the expected
        // class, then launches a screen from that Intent so a test can keep following the chain.
        Intent intent = TestEnv.nextStarted(activity, WAIT);
        assertStarted(expected, intent);
        return TestEnv.launch(intent);
    }

    private static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        // A null Intent fails with a message that names the screen that was expected.
        assertNotNull("no screen started, expected " + expected.getSimpleName(), intent);
        // Only the target class name is compared; extras and flags are not checked.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static void simCountry(String iso) {
        TelephonyManager telephony = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The Robolectric shadow sets the SIM country ISO that the app's TelephonyManager reports.
        shadowOf(telephony).setSimCountryIso(iso);
    }

    /** Grants the permission the screen is asking for, as the person would in the system prompt. */
    private static void answerPermissionPrompt(Activity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Only the first requested permission is checked, since the screen asks for one at a time.
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(TestEnv.app()).grantPermissions(permission);
        // Robolectric records the request but does not answer it, so the grant is set on the app
        // and the result is delivered to the screen by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or it has no title, so the waits below just keep
        // polling instead of throwing.
        return dialog == null || shadowOf(dialog).getTitle() == null ? null : shadowOf(dialog).getTitle().toString();
    }

    private static void waitForDialog(String title) {
        // Polls until the latest dialog has exactly this title, failing with the title in the
        // message after WAIT.
        assertTrue("no dialog " + title, TestEnv.waitFor(() -> title.equals(dialogTitle()), WAIT));
    }

    private static void waitForToast(String text) {
        // Matches only the latest toast, so an earlier toast with the same text left over from a
        // previous step would also pass.
        assertTrue("no toast " + text, TestEnv.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    private static String purchased(int userId) {
        JSONArray list = RestHandler.getPurchasedSubscriptions(userId);
        // A null answer becomes "" so that contains checks and the "[]" comparison never meet
        // null.
        return list == null ? "" : list.toString();
    }
}
