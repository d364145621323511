package app.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.pavlospt.CircleView;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.activity.ExcludeNumberActivity;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MostFrequentDetailActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import server.BackendServer;
import server.Store;

/**
 * The dashboard opened from MainActivity over calls the test puts into the database, with the
 * company's exclude list and working hours served by the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h1000dp")
public class DashboardTest {

        /** On the company's exclude list in stubs/server/data.json. */
    private static final String EXCLUDED = "18001234567";
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    private BackendServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        AppConstants.isSwipe = true;
        DashboardFragment.excludeFlag = "1";
        Context ctx = RuntimeEnvironment.getApplication();
        server = BgTestHost.startServer();
        BgTestHost.connectSim(ctx, server);
        CallLogDbHelper db = CallLogDbHelper.getInstance(ctx);

        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(call("Asha", "9811111111", "Incoming", 60, "09:00:00"));
        calls.add(call("Asha", "9811111111", "Incoming", 30, "10:00:00"));
        calls.add(call("Asha", "9811111111", "Outgoing", 120, "11:00:00"));
        calls.add(call("Bala", "9822222222", "Missed", 0, "12:00:00"));
        calls.add(call("Bala", "9822222222", "Rejected", 0, "13:00:00"));
        calls.add(call("Support Line", EXCLUDED, "Incoming", 10, "14:00:00"));
        db.insertCallLogs(calls);

        // the dashboard is the screen the app opens with
        AppPreferences.getInstance(ctx).saveInt("default_screen", 112);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CallLogDetailsItem call(String name, String number, String type, int seconds, String time) {
        return HistoryHost.call(name, number, type, TODAY, time, time, String.valueOf(seconds));
    }

    private void waitFor(BooleanSupplier done) {
        HistoryHost.waitFor(done);
        // the circles count up over one second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The summary cards shown, as their label under the circle -> the number in the circle. */
    private Map<String, String> summary() {
        Map<String, String> cards = new HashMap<>();
        RecyclerView list = activity.findViewById(R.id.rvSummary);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            CircleView circle = card.findViewById(R.id.txtCircelview);
            cards.put(((TextView) card.findViewById(R.id.txtCallType)).getText().toString(), circle.getTitleText());
        }
        return cards;
    }

    /** The analysis card with this title, or null while the cards are not shown. */
    private View analysisCard(String title) {
        RecyclerView list = activity.findViewById(R.id.rvAnalysis);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.txtTitle)).getText().toString().equals(title)) return card;
        }
        return null;
    }

    private View summaryCard(String label) {
        RecyclerView list = activity.findViewById(R.id.rvSummary);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.txtCallType)).getText().toString().equals(label)) return card;
        }
        throw new AssertionError("no summary card " + label);
    }

    private boolean loaded(String label, String count) {
        return count.equals(summary().get(label));
    }

    @Test
    public void showsTodaysFiguresWithoutTheExcludedNumbers() throws Exception {
        waitFor(() -> loaded("Total Phone Call", "5"));
        Map<String, String> cards = summary();
        assertEquals("2", cards.get("Incoming Call"));
        assertEquals("1", cards.get("Outgoing Call"));
        assertEquals("1", cards.get("Missed Call"));
        assertEquals("1", cards.get("Rejected Call"));
        assertEquals("3", cards.get("Connected Calls"));
        assertEquals("2", cards.get("Unique Clients"));

        // the top caller by number of calls: Asha with 3
        View top = analysisCard("Top \n Caller");
        assertEquals("Asha", ((TextView) top.findViewById(R.id.txtName)).getText().toString());
        assertEquals("3", ((TextView) top.findViewById(R.id.txtDescription)).getText().toString());

        // the working hours of the period are asked of the stand-in for this SIM, without the excluded numbers
        Store.Received hours = server.awaitRequest("mobile/getWorkingHours", 5000);
        assertNotNull(hours);
        assertEquals(BgTestHost.SIM, hours.params.get("mobile"));
        assertEquals(TODAY, hours.params.get("startDate"));
        assertEquals("true", hours.params.get("isExcludeNumber"));
        // and its answer (no synced calls: 0s) replaces the wait text on the last card; the card is looked up on each
        // check, since the change rebinds it into a new row view
        waitFor(() -> "0s".equals(((TextView) summaryCard("Total \nWorking Hours").findViewById(R.id.txtTotalTime)).getText().toString()));
    }

    @Test
    public void theExcludeCheckboxCountsTheListedNumbersAgain() throws Exception {
        waitFor(() -> loaded("Total Phone Call", "5"));
        CheckBox exclude = activity.findViewById(R.id.ch_exclude);
        assertEquals(View.VISIBLE, ((View) exclude.getParent()).getVisibility());
        assertTrue(exclude.isChecked());

        exclude.performClick();
        waitFor(() -> loaded("Total Phone Call", "6"));
        assertEquals("3", summary().get("Incoming Call"));
        assertEquals("3", summary().get("Unique Clients"));

        // the link opens the list of excluded numbers the dashboard fetched
        Intent next = null;
        // (clicking the span posts the start)
        TextView link = activity.findViewById(R.id.tvExclude);
        android.text.Spanned text = (android.text.Spanned) link.getText();
        android.text.style.ClickableSpan span = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0];
        span.onClick(link);
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExcludeNumberActivity.class.getName(), next.getComponent().getClassName());
        ExcludeNumberActivity excluded = Robolectric.buildActivity(ExcludeNumberActivity.class, next).setup().get();
        ListView rows = excluded.findViewById(R.id.lv_exclude_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Support Line"));
    }

    @Test
    public void aCardOpensItsScreenWithTheSameFigure() throws Exception {
        waitFor(() -> loaded("Total Phone Call", "5"));
        summaryCard("Incoming Call").findViewById(R.id.llMain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incoming Calls(2)", activity.getSupportActionBar().getTitle().toString());
        ListView calls = activity.findViewById(R.id.lvIncomingCallDisplay);
        waitFor(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 2);

        // back on the dashboard, the top caller card opens that caller's screen
        activity.onBackPressed();
        waitFor(() -> analysisCard("Top \n Caller") != null);
        analysisCard("Top \n Caller").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvTopCallerCountDisplay)).getText().toString());
    }

    @Test
    public void aNumbersRowOpensItsDetails() throws Exception {
        waitFor(() -> loaded("Total Phone Call", "5"));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_most_frequent, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ReportFixtures.child(ReportFixtures.shown(activity), IncomingFrequentFragment.class)
                .getView().findViewById(R.id.lvIncomingFrequentCalls);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.card_view).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MostFrequentDetailActivity.class.getName(), next.getComponent().getClassName());
        MostFrequentDetailActivity detail = Robolectric.buildActivity(MostFrequentDetailActivity.class, next).setup().get();
        assertEquals("Asha", detail.getSupportActionBar().getTitle().toString());
        assertEquals("+919811111111", ((TextView) detail.findViewById(R.id.tvindividualNumber)).getText().toString());
        assertEquals("2", ((TextView) detail.findViewById(R.id.tvtotalIncoming)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.tvtotalOutgoing)).getText().toString());
        // the history lists that number's incoming calls
        assertEquals(2, ((ListView) detail.findViewById(R.id.lvIndividualHistoryDisplay)).getAdapter().getCount());
    }

    @Test
    public void aCustomRangeEndingBeforeItStartsIsRefused() throws Exception {
        waitFor(() -> loaded("Total Phone Call", "5"));
        Spinner period = activity.findViewById(R.id.sp_dashboard_date);
        period.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edtFrom)).setText("2024-05-10");
        ((TextView) dialog.findViewById(R.id.edtTo)).setText("2024-05-01");
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_valid_date), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("5", summary().get("Total Phone Call"));
    }
}
