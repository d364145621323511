package com.rallevo.callyzerbiz.activity;

import static app.dialer.HistoryHost.settle;
import static app.dialer.HistoryHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.SimDetails;
import server.BackendServer;

/** The start: first launch, SIM setup against the stand-in backend, and a later launch. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StartHost.freshInstall(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity launch() {
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void firstLaunchReachesSimSetup() {
        Activity welcome = launch();
        welcome.findViewById(R.id.btn_allow_call_log_permission).performClick();
        assertTrue(StartHost.allowRequestedPermissions(welcome));
        settle(200);
        welcome.findViewById(R.id.btn_allow_notification_permission).performClick();
        assertTrue(StartHost.allowRequestedPermissions(welcome));
        settle(200);
        welcome.findViewById(R.id.btn_slide1).performClick();
        assertTrue(StartHost.allowRequestedPermissions(welcome));
        assertTrue(waitFor(() -> StartHost.peekStarted(welcome) != null));
        assertEquals(GetSimInfoActivity.class.getName(), StartHost.peekStarted(welcome).getComponent().getClassName());
    }

    /** Opens SIM setup with every permission already allowed and types the SIM page. */
    private GetSimInfoActivity simSetup(String companyCode) throws Exception {
        StartHost.grantAll(app);
        // The phone's country, as the welcome slides leave it before they open SIM setup.
        WelcomeActivity.countryIso = "in";
        WelcomeActivity.phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        GetSimInfoActivity activity = Robolectric.buildActivity(GetSimInfoActivity.class,
                new Intent(app, GetSimInfoActivity.class).putExtra("screen", false)).setup().get();
        StartHost.fillSimPage(activity, "Ravi Kumar", "91", StartHost.SIM_NUMBER, companyCode);
        return activity;
    }

    /** Clicks Connect and answers the SIM verification as the verification screen does (the SIM's call picked). */
    private void connectAndVerify(GetSimInfoActivity activity) {
        activity.findViewById(R.id.btn_connect).performClick();
        settle(100);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the SIM verification is asked for", request);
        assertEquals(SimVerificationActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra("phone_account_id", StartHost.ICC_ID)
                .putExtra("sim_number", StartHost.SIM_NUMBER).putExtra("selectedOption", 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void knownCompanyCodeRegistersTheDeviceAndStoresTheSimAsConnected() throws Exception {
        GetSimInfoActivity activity = simSetup(StartHost.COMPANY_CODE);
        connectAndVerify(activity);
        assertTrue(waitFor(() -> !server.state().devices().isEmpty()
                && StartHost.buttonText(activity).equals(activity.getString(R.string.next))));

        server.Store.Device device = server.state().devices().get(0);
        assertEquals(StartHost.COMPANY_CODE, device.companyCode);
        assertEquals(StartHost.SIM_NUMBER, device.mobile);
        assertEquals("Ravi Kumar", device.userName);
        List<SimDetails> connected = CallLogDbHelper.getInstance(app).getConnectedSims();
        assertEquals(1, connected.size());
        assertEquals(StartHost.SIM_NUMBER, connected.get(0).getPhoneNumber());
        assertEquals(StartHost.ICC_ID, connected.get(0).getIccId());
        assertTrue(connected.get(0).isConnect());
    }

    @Test
    public void emptyOrUnknownCompanyCodeIsRefused() throws Exception {
        GetSimInfoActivity activity = simSetup("");
        activity.findViewById(R.id.btn_connect).performClick();
        settle(100);
        EditText code = activity.findViewById(R.id.ed_dcc);
        assertEquals(activity.getString(R.string.company_code_error), String.valueOf(code.getError()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        StartHost.fillSimPage(activity, "Ravi Kumar", "91", StartHost.SIM_NUMBER, "999-9999-9999");
        connectAndVerify(activity);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_company_code),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.state().devices().isEmpty());
        assertTrue(CallLogDbHelper.getInstance(app).getConnectedSims() == null
                || CallLogDbHelper.getInstance(app).getConnectedSims().isEmpty());
    }

    /** A device set up earlier: its SIM connected at the stand-in, the first import done. */
    private void setUpEarlier() throws Exception {
        StartHost.grantAll(app);
        SimDetails sim = new SimDetails();
        sim.setPhoneNumber(StartHost.SIM_NUMBER);
        sim.setCountryCode(91);
        sim.setIccId(StartHost.ICC_ID);
        sim.setSimSubscriptionId(1);
        sim.setSlot(1);
        sim.setCarrierName("Jio");
        sim.setUserName("Ravi Kumar");
        sim.setCompanyCode(StartHost.COMPANY_CODE);
        sim.setConnect(true);
        CallLogDbHelper.getInstance(app).saveSimDetails(sim);
        server.registerDevice(StartHost.COMPANY_CODE, StartHost.SIM_NUMBER, "Ravi Kumar");
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setAppStatus("1");
        prefs.saveString("sim_state_change", "0");
    }

    @Test
    public void laterLaunchGoesThroughSplashToTheDefaultScreen() throws Exception {
        setUpEarlier();
        AppPreferences.getInstance(app).saveInt("default_screen", 112);  // the dashboard chosen as default screen

        Activity welcome = launch();
        Activity splash = StartHost.follow(welcome, SplashActivity.class).get();
        assertTrue(StartHost.runHostUntil(app, 30_000, () -> StartHost.peekStarted(splash) != null));
        MainActivity main = StartHost.follow(splash, MainActivity.class).get();
        settle(500);
        assertEquals(main.getString(R.string.dashboard_menu), String.valueOf(main.getSupportActionBar().getTitle()));
        assertTrue(StartHost.shownFragment(main, R.id.content_frame) instanceof app.dialer.DashboardFragment);
    }

    @Test
    public void theSettingsNotificationOpensSettings() throws Exception {
        setUpEarlier();
        // The intent NotificationHelper puts behind the settings notification.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("screenName", "setting")).setup().get();
        settle(500);
        assertTrue(StartHost.shownFragment(main, R.id.content_frame) instanceof app.dialer.SettingFragment);
    }
}
