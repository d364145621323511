package app.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.services.FileUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import server.BackendServer;
import server.SmtpSink;

/** The settings screen opened from MainActivity's drawer, its sub-screens, and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String HEADER = "Sr.No,Name,From Number,To Number,Date,Time,Date Time,Duration,Type\n";

    private Context context;
    private BackendServer server;
    private SmtpSink sink;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ReportFixtures.reset();
        server = BgTestHost.startServer();
        BgTestHost.connectSim(context, server);
        BgTestHost.startWorkManager(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (sink != null) {
            sink.stop();
            System.clearProperty("smtp.host");
            System.clearProperty("smtp.port");
        }
    }

    private static MainActivity openSettings() {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_settings);
        assertTrue(ReportFixtures.shown(activity) instanceof SettingFragment);
        return activity;
    }

    @Test
    public void choosingNeverForTheNotesDialogIsStoredAndSentToTheServer() throws Exception {
        AppPreferences.getInstance(context).saveString("NOTES_DIALOG_OPTION", "Always");
        MainActivity activity = openSettings();
        activity.findViewById(R.id.layout_enable_over_dialog).performClick();
        ReportFixtures.idle();

        ListView options = activity.findViewById(R.id.lv_notes_dialog_options);
        shadowOf(options).populateItems();
        options.performItemClick(options.getChildAt(1), 1, 1);
        ReportFixtures.idle();

        assertEquals("Never", AppPreferences.getInstance(context).getString("NOTES_DIALOG_OPTION"));
        ReportFixtures.idleUntil(() -> "Never".equals(server.state().settings(BgTestHost.COMPANY, BgTestHost.SIM).get("enableNoteDialog")));
    }

    @Test
    public void changingTheNotSyncedPeriodReschedulesTheWorkWithIt() throws Exception {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.layout_sync_notification_hour).performClick();
        ReportFixtures.idle();
        activity.findViewById(R.id.rb6hour).performClick();

        ReportFixtures.idleUntil(() -> hourSyncInterval() == TimeUnit.HOURS.toMillis(6));
        assertEquals(360L, AppPreferences.getInstance(context).getLong("not_sync_notification_hour_period"));
    }

    /** The repeat interval of the enqueued not-synced work (read off the main thread, as Room asks). */
    private long hourSyncInterval() {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> {
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
                for (WorkSpec.IdAndState work : workManager.getWorkDatabase().workSpecDao()
                        .getWorkSpecIdAndStatesForName(AppConstants.SyncMode.SCHEDULE_HOUR_SYNC.name())) {
                    if (!work.state.isFinished()) {
                        return workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.id).intervalDuration;
                    }
                }
                return -1L;
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps "Import call logs", which on API 33+ opens the system's file picker without asking for storage, and
     * answers it with a CSV file of the given content.
     */
    private MainActivity importCsv(String content) throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(picker, filter);
        Files.write(new File(ReportFixtures.PickedDocuments.folder, "calls.csv").toPath(), content.getBytes(StandardCharsets.UTF_8));

        MainActivity activity = openSettings();
        activity.findViewById(R.id.layout_import).performClick();
        ReportFixtures.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ReportFixtures.PickedDocuments.create("calls.csv")));
        ReportFixtures.idle();
        return activity;
    }

    @Test
    public void aCsvFileWithTheNineColumnsImportsItsCalls() throws Exception {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 26 * 3600_000L));
        importCsv(HEADER + "1,Asha," + BgTestHost.SIM + ",9812345670," + when.substring(0, 10) + ",10:00 AM," + when + ",95,OUTGOING\n");

        ReportFixtures.idleUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown == null || !shown.isShowing() ? null : shown.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("records");
        });
        assertEquals("1 " + context.getString(R.string.retore_success_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().trim());
        try (Cursor c = CallLogDbHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT name, duration, type FROM CallLog WHERE date_time = ? AND sim_number = ?", new String[]{when, BgTestHost.SIM})) {
            assertTrue(c.moveToFirst());
            assertEquals("Asha 95 Outgoing", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
    }

    @Test
    public void aCsvFileOfAnotherShapeIsRefused() throws Exception {
        importCsv("Sr.No,Name,Number,Date,Time,Duration,Type,Notes,Lead\n1,Asha,9812345670,2024-03-01,10:00 AM,95,Outgoing,,No\n");

        Dialog progress = ShadowDialog.getLatestDialog();
        ReportFixtures.idleUntil(() -> !progress.isShowing());
        assertEquals(context.getString(R.string.file_format_error), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the date picker behind the button and confirms the given day. */
    private static void pickDate(Dialog filter, int button, Calendar day) {
        filter.findViewById(button).performClick();
        ReportFixtures.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReportFixtures.idle();
    }

    @Test
    public void aManualSyncWithTheFromDateAfterTheToDateIsRefused() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.layout_sync_logs).performClick();
        ReportFixtures.idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDate(filter, R.id.btnTo, yesterday);
        pickDate(filter, R.id.btnFrom, Calendar.getInstance());

        filter.findViewById(R.id.btnOK).performClick();
        ReportFixtures.idle();

        assertEquals("Please Select From date less than To date", ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isShowing());
    }

    @Test
    public void sendLogMailsTheLogFile() throws Exception {
        sink = SmtpSink.start(0);
        System.setProperty("smtp.host", "127.0.0.1");
        System.setProperty("smtp.port", String.valueOf(sink.port()));
        MainActivity activity = openSettings();
        activity.findViewById(R.id.sw_log).performClick();
        ReportFixtures.idle();
        View sendLog = activity.findViewById(R.id.layout_share_log);
        assertEquals(View.VISIBLE, sendLog.getVisibility());
        sendLog.performClick();
        ReportFixtures.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReportFixtures.idle();

        // the system runs the job the screen scheduled
        assertEquals("Log file email has been sent", ShadowToast.getTextOfLatestToast());
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(0);
        assertNotNull(job);
        assertEquals(FileUploadService.class.getName(), job.getService().getClassName());
        FileUploadService service = Robolectric.buildService(FileUploadService.class).create().get();
        assertTrue(service.onStartJob(null));
        ReportFixtures.idleUntil(() -> shadowOf(service).getIsJobFinished());

        assertEquals(1, sink.mails().size());
        SmtpSink.Mail mail = sink.mails().get(0);
        assertEquals(Collections.singletonList("support@company.example"), mail.to);
        assertTrue(mail.data, mail.data.contains("filename=LOGS.txt"));
        assertTrue(mail.data, mail.data.contains("Device Connect Code: " + BgTestHost.COMPANY));
    }

    @Test
    public void theFeedbackFormRefusesAnInvalidEmail() {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_feedback);
        View form = ReportFixtures.shown(activity).getView();
        ((Spinner) form.findViewById(R.id.spFormType)).setSelection(1);
        ((EditText) form.findViewById(R.id.ed_name)).setText("Asha");
        ((EditText) form.findViewById(R.id.ed_email)).setText("asha.example.com");
        ((EditText) form.findViewById(R.id.ed_description)).setText("The reports are useful");
        form.findViewById(R.id.btnSend).performClick();
        ReportFixtures.idle();

        assertEquals(context.getString(R.string.email_error), String.valueOf(((EditText) form.findViewById(R.id.ed_email)).getError()));
        assertTrue(ReportFixtures.shown(activity) instanceof FeedbackFragment);
    }
}
