package com.rallevo.callyzerbiz.activity;

import static app.dialer.HistoryHost.settle;
import static app.dialer.HistoryHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.dialer.DashboardFragment;
import app.dialer.HistoryHost;
import app.dialer.ReportFixtures;
import app.model.CallLogDetailsItem;
import server.BackendServer;

/** The start's side screens, each reached the way the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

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

    private CallLogDbHelper db() {
        return CallLogDbHelper.getInstance(app);
    }

    /** A row of CallLog for the number: sim number, type, duration; null if none. */
    private String storedCall(String number) {
        try (Cursor c = db().getReadableDatabase().rawQuery(
                "SELECT sim_number, type, duration FROM CallLog WHERE phone_number = ?", new String[]{number})) {
            return c.moveToFirst() ? c.getString(0) + "," + c.getString(1) + "," + c.getString(2) : null;
        }
    }

    @Test
    public void corruptCallLogsFoundAtLaunchAreCompletedOrDeletedThenTheMainScreenOpens() throws Exception {
        StartHost.grantAll(app);
        BgTestHost.connectSim(app, server);
        AppPreferences.getInstance(app).saveString("sim_state_change", "0");
        // Two calls the call-log reader stored earlier without their SIM number.
        ArrayList<CallLogDetailsItem> corrupt = new ArrayList<>();
        for (String number : new String[]{"9844400011", "9855500022"}) {
            CallLogDetailsItem call = HistoryHost.call("", number, "Outgoing", "2024-05-0" + number.charAt(9),
                    "10:00 AM", "10:00:0" + number.charAt(9), "30");
            call.setSimPhoneNumber("");
            corrupt.add(call);
        }
        db().insertCorruptCallLogs(corrupt);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(StartHost.runHostUntil(app, 30_000, () -> StartHost.peekStarted(splash) != null));
        FillCallLogDetail screen = StartHost.follow(splash, FillCallLogDetail.class).get();
        RecyclerView list = screen.findViewById(R.id.rv_corrupt_calls);
        StartHost.layOut(screen);
        assertEquals(2, list.getAdapter().getItemCount());

        // Edit the first row (newest first: 9855500022): the SIM is picked, the call moves to the call log.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_edit).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(BgTestHost.SIM, ((Spinner) editor.findViewById(R.id.sp_sim)).getSelectedItem());
        ((EditText) editor.findViewById(R.id.ed_duration)).setText("45");
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(BgTestHost.SIM + ",Outgoing,45", storedCall("9855500022"));
        // the next sync sends it, though the call is older than the subscription window
        AlarmReceiver.syncCallLogs(app);
        assertTrue(waitFor(() -> server.state().callLogs().stream().anyMatch(c -> c.toNumber.equals("9855500022"))));

        // Delete the other one.
        StartHost.layOut(screen);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        assertEquals(0, db().countCorruptCalls());
        assertEquals(null, storedCall("9844400011"));
        assertTrue(screen.findViewById(R.id.tv_empty).isShown());

        screen.findViewById(R.id.btn_continue).performClick();
        StartHost.follow(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDefaultScreenChosenInSettingsIsSentAndOpensNextTime() throws Exception {
        StartHost.grantAll(app);
        BgTestHost.connectSim(app, server);
        MainActivity main = ReportFixtures.openFromDrawer(R.id.nav_settings);
        main.findViewById(R.id.layout_default_screen).performClick();
        SetDefaultScreenActivity chooser = StartHost.follow(main, SetDefaultScreenActivity.class).get();
        chooser.findViewById(R.id.rbDashboard).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(112, AppPreferences.getInstance(app).getInt("default_screen"));
        assertTrue(waitFor(() -> app.getString(R.string.dashboard_menu).equals(
                server.state().settings(BgTestHost.COMPANY, BgTestHost.SIM).get("defaultHomeScreen"))));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        assertTrue(StartHost.shownFragment(next, R.id.content_frame) instanceof DashboardFragment);
    }

    @Test
    public void aRefusedPermissionShowsTheAlertWhichOpensAppSettingsAndClosesOnceAllowed() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        welcome.findViewById(R.id.btn_allow_call_log_permission).performClick();
        assertTrue(StartHost.answerRequestedPermissions(welcome, false));
        settle(100);
        org.robolectric.android.controller.ActivityController<PermissonAlertActivity> alert =
                StartHost.follow(welcome, PermissonAlertActivity.class);

        alert.get().onBackPressed();
        assertFalse(alert.get().isFinishing());
        alert.get().findViewById(R.id.btnGoToSetting).performClick();
        Intent settings = StartHost.peekStarted(alert.get());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user allows everything in the app's settings and comes back.
        StartHost.grantAll(app);
        alert.pause().resume();
        assertTrue(alert.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alert.get()).getResultCode());
    }

    @Test
    public void afterASimChangeSetupAsksFromWhichDayTheCallLogIsReadAgain() throws Exception {
        StartHost.grantAll(app);
        BgTestHost.connectSim(app, server);
        AppPreferences.getInstance(app).saveString("sim_state_change", "1");  // as SimStateChecker leaves it
        WelcomeActivity.countryIso = "in";
        WelcomeActivity.phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        GetSimInfoActivity setup = Robolectric.buildActivity(GetSimInfoActivity.class,
                new Intent(app, GetSimInfoActivity.class).putExtra("screen", false)).setup().get();
        StartHost.fillSimPage(setup, "Tester", "91", BgTestHost.SIM, BgTestHost.COMPANY);
        setup.findViewById(R.id.btn_connect).performClick();  // the SIM is connected already: on to the end
        assertTrue(waitFor(() -> StartHost.peekStarted(setup) != null));
        DateSelectionActivity dates = StartHost.follow(setup, DateSelectionActivity.class).get();

        // Yesterday picked: the call of 3 hours ago is read, the one of 50 hours ago is not.
        dates.findViewById(R.id.tv_selected_date).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals(null, storedCall("9812345670"));
        dates.findViewById(R.id.btn_continue).performClick();

        assertTrue(waitFor(() -> StartHost.peekStarted(dates) != null));
        StartHost.follow(dates, MainActivity.class);
        assertEquals("0", AppPreferences.getInstance(app).getString("sim_state_change"));
        assertEquals(BgTestHost.SIM + ",Outgoing,95", storedCall("9812345670"));
        assertEquals(null, storedCall("9833300022"));
    }
}
