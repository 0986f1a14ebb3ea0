/*
 * Robolectric tests of professional monitoring: buying the plan, the setup wizard, the monitoring
 * hub and the alarm screens. setUp clears IabHelper purchases, starts TestEnv's cloud, creates an
 * account and stores its login; tearDown clears purchases again and stops TestEnv, so no recorded
 * purchase carries over between tests. Screens are either built directly with Robolectric or
 * launched from the intent the previous screen started, so each step is checked by the intent it
 * fires and then driven on its own. The site, its contacts and its cameras are read back from the
 * cloud with RestHandler.getMaaSSiteList. The MaaSEntry preference, set or checked as values like
 * "settings|location", chooses or proves the route through the wizard.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.iap.util.IabHelper;
import com.selvolin.cloud.CloudServer;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.maas.MaaSBetaActivity;
import com.selvolin.guardzilla2.maas.MaaSCloudServicesActivity;
import com.selvolin.guardzilla2.maas.MaaSCompleteActivity;
import com.selvolin.guardzilla2.maas.MaaSContactActivity;
import com.selvolin.guardzilla2.maas.MaaSContactsActivity;
import com.selvolin.guardzilla2.maas.MaaSDevicesActivity;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.maas.MaaSLocationActivity;
import com.selvolin.guardzilla2.maas.MaaSMonitorActivity;
import com.selvolin.guardzilla2.maas.MaaSNotificationActivity;
import com.selvolin.guardzilla2.maas.MaaSRegistrationActivity;
import com.selvolin.guardzilla2.maas.MaaSWelcomeActivity;
import com.selvolin.guardzilla2.maas.introduction.SetupIntroActivity;
import com.selvolin.guardzilla2.maas.introduction.SetupTipsActivity;
import com.selvolin.guardzilla2.maas.introduction.StartSetupActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.utilities.GZHashMap;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Professional monitoring: the plans, the setup, the monitoring hub and the alarm screens. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringJobsTest {

    private static final String EMAIL = "watch@mail.example";
    /**
     * Product id used both for purchases on the plans page and for subscriptions made through the
     * cloud.
     */
    private static final String PLAN = "monthly_professional_monitoring";
    /**
     * UID1 is the camera put on a site; UID2 is added to the account in some tests but never to a
     * site.
     */
    private static final String UID1 = "GZMAAS00000000000001";
    private static final String UID2 = "GZMAAS00000000000002";

    private int userId;

    @Before
    public void setUp() throws Exception {
        IabHelper.clearPurchases();
        TestEnv.startCloud();
        userId = TestEnv.createAccount(EMAIL, "secret1", "5555550100");
        TestEnv.remember(EMAIL, "secret1", userId);
    }

    @After
    public void tearDown() {
        IabHelper.clearPurchases();
        TestEnv.stop();
    }

    /* 1. Introduction, "how it works" and the plans page */

    @Test
    public void buyMonitoringPlan() throws Exception {
        // setup() takes the intro through create, start and resume; the See Plans button must pass
        // "intro" as the source.
        MaaSIntroActivity intro = Robolectric.buildActivity(MaaSIntroActivity.class).setup().get();
        intro.findViewById(R.id.btnSeePlans).performClick();
        Intent toPlans = shadowOf(intro).getNextStartedActivity();
        assertEquals("intro", toPlans.getStringExtra("source"));
        MaaSCloudServicesActivity plans = (MaaSCloudServicesActivity) TestEnv.launch(toPlans);
        WebView page = plans.findViewById(R.id.wvCloudServices);
        // The plans page is a local asset shown in a WebView.
        assertEquals("file:///android_asset/maas_cloud_services.html", shadowOf(page).getLastLoadedUrl());

        // Recording the purchase in IabHelper before the page's call is what lets it succeed;
        // compare unpaidPlanStaysOnThePlansPage, which skips this step.
        IabHelper.recordPurchase(PLAN, 0);
        bridge(page).purchaseSubscription(PLAN);

        // A successful purchase starts setup, stores MaaSEntry "settings|location" and makes the
        // cloud login report HasMaaS.
        Intent next = TestEnv.nextStarted(plans, 10000);
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settings|location", TestEnv.prefs().getString("MaaSEntry", ""));
        assertTrue(RestHandler.userLogin(EMAIL, "secret1").getBoolean("HasMaaS"));
    }

    @Test
    public void unpaidPlanStaysOnThePlansPage() throws Exception {
        MaaSCloudServicesActivity plans = plansFrom("intro");

        // Called directly, with no purchase recorded.
        plans.purchaseSubscription(PLAN);

        // Nothing starts within 1 s, and neither the cloud nor the app marks the account as
        // subscribed; Back then returns to the intro because the source was "intro".
        assertNull(TestEnv.nextStarted(plans, 1000));
        assertFalse(RestHandler.userLogin(EMAIL, "secret1").getBoolean("HasMaaS"));
        assertFalse(TestEnv.app().hasMaaSSubscriptions());
        plans.onBackPressed();
        assertEquals(MaaSIntroActivity.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void planPurchaseNeedsAChoiceAndNoPlanHeld() throws Exception {
        MaaSCloudServicesActivity plans = plansFrom("intro");
        // An empty product id is refused with a dialog; once the HasMaaS preference is set, a real
        // id is refused too and ShowingSubscription stays false.
        plans.purchaseSubscription("");
        assertEquals("Product Not Selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        TestEnv.prefs().edit().putBoolean("HasMaaS", true).commit();
        plans.purchaseSubscription(PLAN);
        assertEquals("Already Subscribed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(TestEnv.app().ShowingSubscription);
    }

    @Test
    public void howItWorksLeadsToThePlans() throws Exception {
        MaaSCompleteActivity complete = Robolectric.buildActivity(MaaSCompleteActivity.class).setup().get();
        complete.findViewById(R.id.btnHelp).performClick();
        SetupTipsActivity tips = (SetupTipsActivity) TestEnv.launch(shadowOf(complete).getNextStartedActivity());
        ViewPager pager = tips.findViewById(R.id.showMeNewPager);
        // The tips pager has four pages, so index 3 is the last.
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(3);
        // Idling the main looper lets the pager lay out its pages before the button is searched
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        buyNow(pager).performClick();

        Intent toPlans = shadowOf(tips).getNextStartedActivity();
        assertEquals(MaaSCloudServicesActivity.class.getName(), toPlans.getComponent().getClassName());
        MaaSCloudServicesActivity plans = (MaaSCloudServicesActivity) TestEnv.launch(toPlans);
        // Back from the plans page reopens tips with "cloud" set to true, which opens it on page
        // 3; Back there steps to page 2 instead of leaving.
        plans.onBackPressed();
        Intent back = shadowOf(plans).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("cloud", false));
        SetupTipsActivity again = (SetupTipsActivity) TestEnv.launch(back);
        ViewPager lastPage = again.findViewById(R.id.showMeNewPager);
        assertEquals(3, lastPage.getCurrentItem());
        again.onBackPressed();
        assertEquals(2, lastPage.getCurrentItem());
    }

    @Test
    public void introductionReturnsToTheScreenItCameFrom() throws Exception {
        // With source "ActivityLog", the back button returns there; with no source, Back goes to
        // the new settings screen.
        Intent fromLog = new Intent(TestEnv.app(), MaaSIntroActivity.class).putExtra("source", "ActivityLog");
        MaaSIntroActivity intro = Robolectric.buildActivity(MaaSIntroActivity.class, fromLog).setup().get();
        intro.findViewById(R.id.btnBack).performClick();
        assertEquals(ActivityLogActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        MaaSIntroActivity fromSettings = Robolectric.buildActivity(MaaSIntroActivity.class).setup().get();
        fromSettings.onBackPressed();
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(fromSettings).getNextStartedActivity().getComponent().getClassName());
    }

    /* 2. Setup */

    @Test
    public void setUpMonitoring() throws Exception {
        // the phone number given at sign-up becomes the primary contact's
        TestEnv.prefs().edit().putString("phone", TestEnv.encrypt("5555550100")).commit();
        // The camera must exist on the account before the devices step can list it.
        addCamera(UID1, "Porch");
        StartSetupActivity start = Robolectric.buildActivity(StartSetupActivity.class).setup().get();
        start.findViewById(R.id.btnStartSetup).performClick();
        SetupIntroActivity setupIntro = (SetupIntroActivity) TestEnv.launch(shadowOf(start).getNextStartedActivity());
        setupIntro.findViewById(R.id.btnNext).performClick();
        // Next on the setup intro stores MaaSEntry "intro|location".
        assertEquals("intro|location", TestEnv.prefs().getString("MaaSEntry", ""));

        // address and primary contact
        MaaSLocationActivity location = (MaaSLocationActivity) TestEnv.launch(shadowOf(setupIntro).getNextStartedActivity());
        // The form is filled only after SiteInfo's userlocationid reads "-1"; the result is not
        // asserted, so after 5 s the test goes on anyway.
        TestEnv.waitFor(() -> "-1".equals(TestEnv.app().SiteInfo.get("userlocationid", "")), 5000);
        type(location, R.id.txtSiteName, "Home");
        type(location, R.id.txtFirstName, "Pat");
        type(location, R.id.txtLastName, "Doe");
        type(location, R.id.txtSiteAddr1, "1 Main St");
        type(location, R.id.txtSiteCity, "Springfield");
        type(location, R.id.txtSiteState, "IL");
        type(location, R.id.txtSiteZip, "62701");
        // Next saves the address and the primary contact, and the contacts list follows.
        location.findViewById(R.id.btnNext).performClick();

        // emergency contacts: the primary one is listed, a second one is added
        MaaSContactsActivity contacts = (MaaSContactsActivity) launchNext(location);
        // At first the only row is the primary contact, whose number comes from the phone
        // preference.
        assertTrue(TestEnv.waitFor(() -> rows(contacts).getChildCount() == 1, 10000));
        contacts.findViewById(R.id.btnAddContact).performClick();
        MaaSContactActivity contact = (MaaSContactActivity) TestEnv.launch(shadowOf(contacts).getNextStartedActivity());
        type(contact, R.id.txtFirstName, "Sam");
        type(contact, R.id.txtLastName, "Roe");
        type(contact, R.id.txtPhoneNumber, "5555550199");
        type(contact, R.id.txtPasscode, "4321");
        ((RadioGroup) contact.findViewById(R.id.rgoPhoneType)).check(R.id.btnPhoneType2);
        // The btnPhoneType2 choice must reach the server as PhoneType "H", checked below.
        contact.findViewById(R.id.btnSave).performClick();
        // Saving a contact returns to the list, which must then show two rows.
        MaaSContactsActivity listed = (MaaSContactsActivity) launchNext(contact);
        assertTrue(TestEnv.waitFor(() -> rows(listed).getChildCount() == 2, 10000));

        // cameras
        listed.findViewById(R.id.btnNext).performClick();
        MaaSDevicesActivity devices = (MaaSDevicesActivity) TestEnv.launch(shadowOf(listed).getNextStartedActivity());
        ListView cameras = devices.findViewById(R.id.lvSiteDevices);
        assertTrue(TestEnv.waitFor(() -> cameras.getChildCount() == 1, 10000));
        ((CheckBox) cameras.getChildAt(0).findViewById(R.id.ckbSelected)).setChecked(true);
        // Checking the box alone adds the camera to the site on the server; no Next press is
        // needed for that.
        assertTrue(TestEnv.waitFor(() -> site().optJSONArray("Devices").length() == 1, 10000));

        // home phone and codeword
        devices.findViewById(R.id.btnNext).performClick();
        MaaSRegistrationActivity registration = (MaaSRegistrationActivity) TestEnv.launch(shadowOf(devices).getNextStartedActivity());
        type(registration, R.id.txtSitePhone, "5555550123");
        type(registration, R.id.txtSiteCodeword, "bluebird");
        registration.findViewById(R.id.btnNext).performClick();
        // Registration with a phone and a codeword ends on the complete screen.
        assertEquals(MaaSCompleteActivity.class.getName(), TestEnv.nextStarted(registration, 10000).getComponent().getClassName());

        // The server's site must hold everything typed; contacts come in order, primary then
        // added, and the primary's number equals the one stored encrypted in preferences.
        JSONObject site = site();
        assertEquals("Home", site.getString("LocationName"));
        assertEquals("1 Main St", site.getString("Address1"));
        assertEquals("62701", site.getString("Zip"));
        assertEquals("5555550123", site.getString("LocationPhone"));
        assertEquals("bluebird", site.getString("Codeword"));
        assertEquals(UID1, site.getJSONArray("Devices").getJSONObject(0).getString("UID"));
        JSONArray people = site.getJSONArray("Contacts");
        assertEquals(2, people.length());
        assertEquals("Pat", people.getJSONObject(0).getString("FirstName"));
        assertEquals("5555550100", people.getJSONObject(0).getJSONObject("Phone").getString("PhoneNumber"));
        assertEquals("Sam", people.getJSONObject(1).getString("FirstName"));
        assertEquals("H", people.getJSONObject(1).getJSONObject("Phone").getString("PhoneType"));
    }

    @Test
    public void setupStepsGoBackOneStep() throws Exception {
        // MaaSEntry is set to the intro route; each pair is a wizard screen and the screen its
        // Back button must lead to.
        TestEnv.prefs().edit().putString("MaaSEntry", "intro|location").commit();
        Class<?>[][] steps = {
                {SetupIntroActivity.class, StartSetupActivity.class},
                {MaaSLocationActivity.class, SetupIntroActivity.class},
                {MaaSContactsActivity.class, MaaSLocationActivity.class},
                {MaaSDevicesActivity.class, MaaSContactsActivity.class},
                {MaaSRegistrationActivity.class, MaaSDevicesActivity.class},
                {MaaSCompleteActivity.class, MaaSRegistrationActivity.class}};
        for (Class<?>[] step : steps) {
            // Each screen is launched fresh and checked only by the intent its Back button starts.
            Activity screen = TestEnv.launch(new Intent(TestEnv.app(), step[0]));
            screen.findViewById(R.id.btnBack).performClick();
            assertEquals(step[1].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void setupFormsRefuseEmptyFields() throws Exception {
        // Only the site name is filled, so Next must show the required-fields message, start
        // nothing within 300 ms and create no site on the server.
        MaaSLocationActivity location = Robolectric.buildActivity(MaaSLocationActivity.class).setup().get();
        TestEnv.waitFor(() -> "-1".equals(TestEnv.app().SiteInfo.get("userlocationid", "")), 5000);
        type(location, R.id.txtSiteName, "Home");
        location.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter all required fields.", dialogMessage());
        assertNull(TestEnv.nextStarted(location, 300));
        assertEquals(0, RestHandler.getMaaSSiteList(userId).length());

        // The contact screen is opened with index -1 after an empty contacts list is put into
        // SiteInfo; with only a first name typed, saving is refused the same way.
        TestEnv.app().SiteInfo.put("contacts", new ArrayList<GZHashMap<String, Object>>());
        Intent add = new Intent(TestEnv.app(), MaaSContactActivity.class).putExtra("index", -1);
        MaaSContactActivity contact = Robolectric.buildActivity(MaaSContactActivity.class, add).setup().get();
        type(contact, R.id.txtFirstName, "Sam");
        contact.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter all required fields.", dialogMessage());
        assertNull(TestEnv.nextStarted(contact, 300));

        // Registration with a phone number but no codeword is refused as well.
        MaaSRegistrationActivity registration = Robolectric.buildActivity(MaaSRegistrationActivity.class).setup().get();
        type(registration, R.id.txtSitePhone, "5555550123");
        registration.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter all required fields.", dialogMessage());
        assertNull(TestEnv.nextStarted(registration, 300));
    }

    @Test
    public void editAndDeleteContacts() throws Exception {
        // Two contacts are created through the cloud, so row 1 is Sam.
        siteWithContacts("Pat", "Sam");
        MaaSContactsActivity contacts = Robolectric.buildActivity(MaaSContactsActivity.class).setup().get();
        ListView list = rows(contacts);
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == 2, 10000));

        // Edit on row 1 opens the contact screen filled with Sam's data; the new phone number must
        // be saved to the server's second contact.
        chooseFromMenu(contacts, 1, "Edit");
        MaaSContactActivity edit = (MaaSContactActivity) TestEnv.launch(shadowOf(contacts).getNextStartedActivity());
        assertEquals("Sam", ((EditText) edit.findViewById(R.id.txtFirstName)).getText().toString());
        type(edit, R.id.txtPhoneNumber, "5555550177");
        edit.findViewById(R.id.btnSave).performClick();
        MaaSContactsActivity back = (MaaSContactsActivity) launchNext(edit);
        assertTrue(TestEnv.waitFor(() -> rows(back).getChildCount() == 2, 10000));
        assertEquals("5555550177", contactsOnServer().getJSONObject(1).getJSONObject("Phone").getString("PhoneNumber"));

        // Delete asks for confirmation; after the positive button only Pat is left, both on screen
        // and on the server.
        chooseFromMenu(back, 1, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestEnv.waitFor(() -> rows(back).getChildCount() == 1, 10000));
        assertEquals(1, contactsOnServer().length());
        assertEquals("Pat", contactsOnServer().getJSONObject(0).getString("FirstName"));
    }

    @Test
    public void primaryContactCannotBeDeletedAndThreeIsTheMost() throws Exception {
        // Three contacts; the primary in row 0 offers only Edit.
        siteWithContacts("Pat", "Sam", "Kim");
        MaaSContactsActivity first = Robolectric.buildActivity(MaaSContactsActivity.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> rows(first).getChildCount() == 3, 10000));
        assertEquals(Arrays.asList("Edit"), menuItems(first, 0));

        // the list is back from the server: with three contacts Add does nothing
        MaaSContactsActivity contacts = Robolectric.buildActivity(MaaSContactsActivity.class).setup().get();
        contacts.findViewById(R.id.btnAddContact).performClick();
        assertNull(shadowOf(contacts).getNextStartedActivity());
    }

    @Test
    public void uncheckedCameraLeavesTheSite() throws Exception {
        // Two cameras are on the account but only UID1 is on the site; MaaSEntry
        // "settings|devices" opens the list as from settings.
        addCamera(UID1, "Porch");
        addCamera(UID2, "Garage");
        String site = siteWithContacts("Pat");
        RestHandler.addMaaSDevice(userId, site, UID1);
        TestEnv.prefs().edit().putString("MaaSEntry", "settings|devices").commit();
        MaaSDevicesActivity devices = Robolectric.buildActivity(MaaSDevicesActivity.class).setup().get();
        ListView cameras = devices.findViewById(R.id.lvSiteDevices);
        // Rows are found by their UID label; UID1 must load checked and UID2 unchecked.
        assertTrue(TestEnv.waitFor(() -> cameras.getChildCount() == 2 && checkBox(cameras, UID1).isChecked(), 10000));
        assertFalse(checkBox(cameras, UID2).isChecked());

        // Unchecking is enough to remove the camera from the site on the server.
        checkBox(cameras, UID1).setChecked(false);

        assertTrue(TestEnv.waitFor(() -> site().optJSONArray("Devices").length() == 0, 10000));
    }

    @Test
    public void renamedPrimaryContactIsSavedFromTheAddressScreen() throws Exception {
        // One contact, Pat; opened from settings, the address screen shows the primary contact's
        // name once it has loaded.
        siteWithContacts("Pat");
        TestEnv.prefs().edit().putString("MaaSEntry", "settings|location").commit();
        MaaSLocationActivity location = Robolectric.buildActivity(MaaSLocationActivity.class).setup().get();
        EditText first = location.findViewById(R.id.txtFirstName);
        assertTrue(TestEnv.waitFor(() -> "Pat".equals(first.getText().toString()), 10000));
        type(location, R.id.txtFirstName, "Robin");
        // Next must save the changed first name to the server's first contact.
        location.findViewById(R.id.btnNext).performClick();
        assertNotNull(TestEnv.nextStarted(location, 10000));
        assertEquals("Robin", contactsOnServer().getJSONObject(0).getString("FirstName"));
    }

    /* 3. Monitoring hub */

    @Test
    public void monitoringHubOpensAddressContactsAndCameras() throws Exception {
        // A site with Pat and UID1; the four arrays are read by the same index: the row clicked,
        // the screen it opens, the MaaSEntry it stores and a text that screen must show.
        addCamera(UID1, "Porch");
        RestHandler.addMaaSDevice(userId, siteWithContacts("Pat"), UID1);
        int[] rows = {R.id.vwAddress, R.id.vwContacts, R.id.vwCameras};
        Class<?>[] screens = {MaaSLocationActivity.class, MaaSContactsActivity.class, MaaSDevicesActivity.class};
        String[] entries = {"settings|location", "settings|contacts", "settings|devices"};
        String[] shown = {"1 Main St", "Pat Doe", "Porch"};
        for (int i = 0; i < rows.length; i++) {
            // Each row gets a new hub, so every started intent read belongs to that row's click.
            ProMonitoringActivity hub = Robolectric.buildActivity(ProMonitoringActivity.class).setup().get();
            hub.findViewById(rows[i]).performClick();
            Intent open = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), open.getComponent().getClassName());
            assertEquals(entries[i], TestEnv.prefs().getString("MaaSEntry", ""));

            // each screen shows the site as the cloud keeps it, and goes back to the hub
            Activity screen = TestEnv.launch(open);
            // Copied into a local for the lambda; "Pat Doe" is Pat with the last name
            // siteWithContacts gives every contact.
            String text = shown[i];
            assertTrue(TestEnv.waitFor(() -> TestEnv.visibleTexts(screen).contains(text), 10000));
            screen.findViewById(R.id.btnBack).performClick();
            assertEquals(ProMonitoringActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /* 4. Monitoring alarms */

    @Test
    public void respondToMonitoringAlarm() throws Exception {
        // A plan, a site watching UID1, and one open alarm recorded in maas_alarms.
        String alarm = monitoredAlarm();

        // Starting the main screen as the push does must open the monitor screen with the camera
        // UID and the alarm id.
        Intent open = alarmScreenFromMain();
        assertEquals(UID1, open.getStringExtra("uid"));
        assertEquals(alarm, open.getStringExtra("alarmid"));
        MaaSMonitorActivity monitor = (MaaSMonitorActivity) TestEnv.launch(open);
        assertTrue(((TextView) monitor.findViewById(R.id.lblMaaSNotification)).getText().toString().contains("Porch"));
        // live video from the camera replaces the buffering message
        RelativeLayout buffering = monitor.findViewById(R.id.rlBuffering);
        // The buffering view is hidden once video arrives, within 15 s, and the app's camera is
        // then UID1.
        assertTrue(TestEnv.waitFor(() -> buffering.getVisibility() == View.GONE, 15000));
        assertEquals(UID1, TestEnv.app().getCamera().getUID());

        // After Cancel, OK on the confirmation must return to the main screen, mark the alarm
        // Cleared on the server and remove its id from maas_alarms.
        monitor.findViewById(R.id.btnCancel).performClick();
        assertTrue(TestEnv.waitFor(() -> "The alarm has been cancelled.".equals(dialogMessage()), 10000));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the button's handling runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(RestHandler.getAlarmInfo(alarm).getBoolean("Cleared"));
        assertFalse(TestEnv.prefs().getStringSet("maas_alarms", new HashSet<String>()).contains(alarm));
    }

    @Test
    public void sendLeavesTheAlarmWithTheCentre() throws Exception {
        String alarm = monitoredAlarm();
        MaaSMonitorActivity monitor = (MaaSMonitorActivity) TestEnv.launch(alarmScreenFromMain());
        // Back does nothing on this screen.
        monitor.onBackPressed();
        assertNull(shadowOf(monitor).getNextStartedActivity());

        // Send returns to the main screen and drops the id locally, but leaves the server alarm
        // uncleared.
        monitor.findViewById(R.id.btnSend).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RestHandler.getAlarmInfo(alarm).getBoolean("Cleared"));
        assertFalse(TestEnv.prefs().getStringSet("maas_alarms", new HashSet<String>()).contains(alarm));
    }

    @Test
    public void onlyOpenMonitoredAlarmsAreShown() throws Exception {
        // An acknowledged alarm and an alarm from UID2, which no site watches, are both put into
        // maas_alarms.
        String cleared = monitoredAlarm();
        RestHandler.acknowledgeAlarm(userId, cleared);
        String unmonitored = String.valueOf(CloudServer.reportAlarm(UID2, "motion", null, null, 0));
        TestEnv.prefs().edit().putStringSet("maas_alarms", new HashSet<>(Arrays.asList(cleared, unmonitored))).commit();

        // A plain start, without maas_check, must drop the cleared id and open no monitor screen
        // within 1 s.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(TestEnv.waitFor(() -> !TestEnv.prefs().getStringSet("maas_alarms", new HashSet<String>()).contains(cleared), 10000));
        assertNull(nextOf(main, MaaSMonitorActivity.class, 1000));
    }

    /* 5. Screens nothing starts */

    @Test
    public void alarmNotificationPlaysTheClip() throws Exception {
        String alarm = monitoredAlarm();
        // Opened directly, with the extras that alarmIntent copies from the cloud's alarm record.
        MaaSNotificationActivity screen = Robolectric.buildActivity(MaaSNotificationActivity.class, alarmIntent(MaaSNotificationActivity.class, alarm)).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.lblMaaSNotification)).getText().toString().contains("Porch"));

        VideoView video = screen.findViewById(R.id.videoView);
        // The clip URI is set once loaded and names the alarm's mp4 under activitylog.
        assertTrue(TestEnv.waitFor(() -> shadowOf(video).getVideoURIString() != null, 10000));
        assertTrue(shadowOf(video).getVideoURIString().contains("activitylog/" + alarm + ".mp4"));

        // Cancel on this screen also clears the alarm on the server.
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(TestEnv.waitFor(() -> "The alarm has been cancelled.".equals(dialogMessage()), 10000));
        assertTrue(RestHandler.getAlarmInfo(alarm).getBoolean("Cleared"));
    }

    @Test
    public void welcomeAndBetaScreens() throws Exception {
        MaaSWelcomeActivity welcome = Robolectric.buildActivity(MaaSWelcomeActivity.class).setup().get();
        // The welcome screen's content view holds exactly one child.
        assertEquals(1, ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildCount());

        // Register on the beta screen opens the address screen and removes MaaSEntry, here preset
        // to "settings|devices".
        TestEnv.prefs().edit().putString("MaaSEntry", "settings|devices").commit();
        MaaSBetaActivity beta = Robolectric.buildActivity(MaaSBetaActivity.class).setup().get();
        beta.findViewById(R.id.btnRegister).performClick();
        assertEquals(MaaSLocationActivity.class.getName(), shadowOf(beta).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestEnv.prefs().contains("MaaSEntry"));
    }

    /* helpers */

    /** A plan, a site watching UID1 (a simulated camera on the phone's network) and an alarm from it, as the push leaves it. */
    private String monitoredAlarm() throws Exception {
        // Simulator lines put UID1 in station mode on HomeNet and give HomeNet's password; the
        // phone is then put on the same network.
        TestEnv.cameras("camera.1.uid=" + UID1, "camera.1.mode=station", "camera.1.wifi=HomeNet",
                "network.1.ssid=HomeNet", "network.1.password=homepass1");
        TestEnv.onWifi("HomeNet");
        addCamera(UID1, "Porch");
        addCamera(UID2, "Garage");
        // Subscribes the account to PLAN and adds UID1 to a new site with contact Pat; HasMaaS is
        // set in preferences as well.
        RestHandler.addSubscription(userId, PLAN, "token-1", "", 0);
        RestHandler.addMaaSDevice(userId, siteWithContacts("Pat"), UID1);
        TestEnv.prefs().edit().putBoolean("HasMaaS", true).commit();
        // The alarm id returned by the cloud is kept as a string and becomes the only entry of
        // maas_alarms.
        String alarm = String.valueOf(CloudServer.reportAlarm(UID1, "video", null, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, 5));
        TestEnv.prefs().edit().putStringSet("maas_alarms", new HashSet<>(Arrays.asList(alarm))).commit();
        return alarm;
    }

    /** Opens the main screen as the "maas" push does and returns the alarm screen it starts. */
    private static Intent alarmScreenFromMain() {
        // The intent the push would give; nextOf skips any other screens the main screen starts
        // and waits up to 5 s for the monitor screen.
        Intent push = new Intent(TestEnv.app(), MainActivity.class).putExtra("maas_check", true);
        Intent open = nextOf(Robolectric.buildActivity(MainActivity.class, push).setup().get(), MaaSMonitorActivity.class, 5000);
        assertNotNull(open);
        return open;
    }

    private static Intent alarmIntent(Class<?> screen, String alarm) throws Exception {
        // Builds the screen's intent from the cloud record: the UID, TimeRemaining as "remaining",
        // and the alarm id.
        JSONObject info = RestHandler.getAlarmInfo(alarm);
        return new Intent(TestEnv.app(), screen).putExtra("uid", info.getString("UID"))
                .putExtra("remaining", info.getInt("TimeRemaining")).putExtra("alarmid", alarm);
    }

    /** Waits for the screen to start the given one, skipping others, and returns its intent or null. */
    private static Intent nextOf(Activity screen, Class<?> target, long millis) {
        // Each poll drains every started intent and keeps the last one for target, discarding the
        // others; returns null if none appears within millis.
        Intent[] found = new Intent[1];
        TestEnv.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }

    private static CheckBox checkBox(ListView cameras, String uid) {
        // Searches only the rows currently laid out; returns null if none shows the uid.
        for (int i = 0; i < cameras.getChildCount(); i++) {
            View row = cameras.getChildAt(i);
            if (uid.equals(((TextView) row.findViewById(R.id.lblDeviceUID)).getText().toString())) {
                return row.findViewById(R.id.ckbSelected);
            }
        }
        return null;
    }

    private static MaaSCloudServicesActivity bridge(WebView page) {
        // The plans activity is registered as the page's JavaScript interface named Guardzilla, so
        // calling its methods acts as the page would.
        return (MaaSCloudServicesActivity) shadowOf(page).getJavascriptInterface("Guardzilla");
    }

    private MaaSCloudServicesActivity plansFrom(String source) {
        // The source extra decides where Back on the plans page leads.
        Intent intent = new Intent(TestEnv.app(), MaaSCloudServicesActivity.class).putExtra("source", source);
        return Robolectric.buildActivity(MaaSCloudServicesActivity.class, intent).setup().get();
    }

    /** The pager's view of the page whose Buy Now button is wired. */
    private static View buyNow(ViewPager pager) {
        // The pager holds only the pages it has laid out; returns the first Buy Now button with a
        // click listener, or null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btnBuyNow);
            if (button != null && button.hasOnClickListeners()) {
                return button;
            }
        }
        return null;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Waits up to 10 s for the screen's next activity, fails if there is none, then launches it.
     */
    private static Activity launchNext(Activity screen) throws Exception {
        Intent next = TestEnv.nextStarted(screen, 10000);
        assertNotNull(next);
        return TestEnv.launch(next);
    }

    private static ListView rows(MaaSContactsActivity screen) {
        return screen.findViewById(R.id.lvSiteContacts);
    }

    /**
     * Returns the message text of the latest dialog, or null when none is showing or it has no
     * android.R.id.message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private void addCamera(String uid, String name) {
        DeviceDataSource ds = new DeviceDataSource(TestEnv.app());
        ds.open();
        // Creates a local device row with the encrypted password "admin" and type 2, then
        // registers the same device with the cloud for userId.
        Device device = ds.createDevice(uid, name, TestEnv.encrypt("admin"), 2, userId, 0, "", "");
        ds.close();
        RestHandler.registerCameraDevice(userId, device, 0);
    }

    private JSONObject site() {
        try {
            // Returns the account's first site, or an empty object when there is no site or the
            // call fails.
            return RestHandler.getMaaSSiteList(userId).getJSONObject(0);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONArray contactsOnServer() throws Exception {
        // Throws if the first site has no Contacts array.
        return site().getJSONArray("Contacts");
    }

    /** A monitoring site made through the cloud calls, with the named contacts; returns its id. */
    private String siteWithContacts(String... firstNames) throws Exception {
        // The site is at 1 Main St, Springfield; each named contact gets last name Doe, phone
        // 5555550100 and pin 1234.
        GZHashMap<String, Object> info = new GZHashMap<>();
        info.put("name", "Home");
        info.put("addr1", "1 Main St");
        info.put("city", "Springfield");
        info.put("state", "IL");
        info.put("zip", "62701");
        // The returned UserLocationID is the site id used for the contacts below and for devices
        // later.
        String site = RestHandler.addMaaSSite(userId, info).getString("UserLocationID");
        // Contacts are added in the given order, so the first name ends up in row 0 of the
        // contacts list.
        for (String first : firstNames) {
            GZHashMap<String, Object> contact = new GZHashMap<>();
            contact.put("first", first);
            contact.put("last", "Doe");
            contact.put("phone", "5555550100");
            contact.put("pin", "1234");
            RestHandler.addMaaSContact(userId, site, contact);
        }
        return site;
    }

    /** Opens the row's menu as a tap does and picks the item with the given title. */
    private static void chooseFromMenu(MaaSContactsActivity screen, int position, String title) {
        // Items are compared by their String.valueOf text; the looper is idled after the click so
        // its handling runs, and a title not found fails the test.
        AlertDialog menu = openMenu(screen, position);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("The menu has no " + title);
    }

    private static List<String> menuItems(MaaSContactsActivity screen, int position) {
        // Returns the titles of the row's menu in adapter order.
        ListView items = openMenu(screen, position).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        return titles;
    }

    private static AlertDialog openMenu(MaaSContactsActivity screen, int position) {
        ListView list = rows(screen);
        // Taps the laid-out child at position and idles the looper so the menu dialog shows; the
        // latest dialog is returned as that menu.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
