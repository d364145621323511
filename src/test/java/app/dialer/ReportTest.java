package app.dialer;

import static app.dialer.ReportFixtures.addCall;
import static app.dialer.ReportFixtures.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import au.com.bytecode.opencsv.CSVReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.call.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        // today: two incoming calls and a missed one; a week ago (the previous week): three outgoing calls
        addCall("Asha", "9812345670", "Incoming", day(0, 0, 10), 60);
        addCall("Ravi", "9833300022", "Incoming", day(0, 0, 20), 45);
        addCall("Ravi", "9833300022", "Missed", day(0, 0, 30), 0);
        for (int i = 0; i < 3; i++) {
            addCall("Asha", "9812345670", "Outgoing", day(7, 12, i), 30 + i);
        }
    }

    /** The counts a report's chart shows, by call type. */
    private static Map<String, Integer> slices(Fragment tab) {
        PieChart chart = tab.getView().findViewById(R.id.chart);
        Map<String, Integer> counts = new TreeMap<>();
        if (chart.getData() != null) {
            for (PieEntry e : chart.getData().getDataSet().getValues()) {
                counts.put(e.getLabel(), (int) e.getY());
            }
        }
        return counts;
    }

    @Test
    public void dayAndWeekReportsShowStoredCounts() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_reports);
        ReportFragment report = (ReportFragment) ReportFixtures.shown(activity);
        DailyCallReportFragment dayTab = ReportFixtures.child(report, DailyCallReportFragment.class);
        CallReportFragment weekTab = ReportFixtures.child(report, CallReportFragment.class);

        MonthlyCallReportFragment monthTab = ReportFixtures.child(report, MonthlyCallReportFragment.class);
        ReportFixtures.idleUntil(() -> !slices(dayTab).isEmpty() && !slices(weekTab).isEmpty() && !slices(monthTab).isEmpty());
        assertEquals("{Incoming=2, Missed=1}", slices(dayTab).toString());
        assertEquals("{Incoming=2, Missed=1}", slices(weekTab).toString());
        boolean weekAgoThisMonth = day(7, 0, 0).get(java.util.Calendar.MONTH) == day(0, 0, 0).get(java.util.Calendar.MONTH);
        assertEquals(weekAgoThisMonth ? "{Incoming=2, Missed=1, Outgoing=3}" : "{Incoming=2, Missed=1}", slices(monthTab).toString());

        ((ViewPager) report.getView().findViewById(R.id.pager)).setCurrentItem(1);
        ReportFixtures.idle();
        weekTab.getView().findViewById(R.id.iv_prev).performClick();
        ReportFixtures.idleUntil(() -> slices(weekTab).containsKey("Outgoing"));
        assertEquals("{Outgoing=3}", slices(weekTab).toString());
    }

    @Test
    public void csvExportWritesOneRowPerCall() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_reports);
        DailyCallReportFragment dayTab = ReportFixtures.child(ReportFixtures.shown(activity), DailyCallReportFragment.class);
        ReportFixtures.idleUntil(() -> !slices(dayTab).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_dat);
        File csv = ReportFixtures.answerPicker(activity, "text/csv");
        ReportFixtures.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_share) != null);

        List<String[]> rows = new CSVReader(new FileReader(csv)).readAll();
        assertEquals(4, rows.size());
        assertEquals("Sr.No", rows.get(0)[0]);
        assertEquals("Type", rows.get(0)[7]);
        int incoming = 0;
        for (String[] row : rows.subList(1, rows.size())) {
            assertEquals("+91 ", row[3].substring(0, 4));
            if (row[7].equals("Incoming")) incoming++;
        }
        assertEquals(2, incoming);
    }

    @Test
    public void exportIsHiddenWithoutThePreference() throws Exception {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveBoolean("isExportReport", false);
        ReportFixtures.openFromDrawer(R.id.nav_reports);
        assertFalse(MainActivity.toolbar.getMenu().findItem(R.id.action_dat).isVisible());
    }
}
