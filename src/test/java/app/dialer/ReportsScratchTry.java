package app.dialer;

import static app.dialer.ReportFixtures.addCall;
import static app.dialer.ReportFixtures.day;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;
import au.com.bytecode.opencsv.CSVReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.io.FileReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsScratchTry {
    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        ReportFixtures.addContact("Asha", "9812345670");
        ReportFixtures.addContact("Ravi", "9833300022");
        addCall("Asha", "9812345670", "Incoming", day(3, 9, 0), 60);
        addCall("Asha", "9812345670", "Outgoing", day(2, 9, 0), 90);
        addCall("Ravi", "9833300022", "Missed", day(1, 10, 0), 0);
        addCall("Ravi", "9833300022", "Incoming", day(0, 0, 5), 20);
    }

    static void dump(File f) throws Exception {
        List<String[]> rows = new CSVReader(new FileReader(f)).readAll();
        System.out.println("CSV " + f.getName() + " rows=" + rows.size());
        for (String[] r : rows) System.out.println("  " + String.join(" | ", r));
    }

    @Test
    public void compareExport() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_compare);
        View form = ReportFixtures.shown(activity).getView();
        form.findViewById(R.id.llContactAdd).performClick();
        ReportFixtures.tapPickerRow(0);
        ReportFixtures.tapPickerRow(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        ReportFixtures.idle();
        form.findViewById(R.id.btnCompare).performClick();
        ReportFixtures.idle();
        CompareCallsFragment compare = (CompareCallsFragment) ReportFixtures.shown(activity);
        ReportFixtures.idleUntil(() -> compare.getChildFragmentManager().getFragments().size() > 0);
        shadowOf(activity).clickMenuItem(R.id.action_compare_report);
        File csv = ReportFixtures.answerPicker(activity, "text/csv");
        ReportFixtures.idle();
        dump(csv);
        ((ViewPager) compare.getView().findViewById(R.id.pager)).setCurrentItem(1);
        ReportFixtures.idle();
        shadowOf(activity).clickMenuItem(R.id.action_compare_report);
        csv = ReportFixtures.answerPicker(activity, "text/csv");
        ReportFixtures.idle();
        dump(csv);
    }

    @Test
    public void mostFrequentExport() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_most_frequent);
        ReportFixtures.idleUntil(() -> true);
        Thread.sleep(500); ReportFixtures.idle();
        shadowOf(activity).clickMenuItem(R.id.action_dat);
        File csv = ReportFixtures.answerPicker(activity, "text/csv");
        ReportFixtures.idleUntil(() -> csv.length() > 0);
        dump(csv);
        ViewPager pager = ReportFixtures.shown(activity).getView().findViewById(R.id.pager);
        System.out.println("pager " + pager);
        if (pager != null) {
            pager.setCurrentItem(1);
            ReportFixtures.idle();
            Thread.sleep(500); ReportFixtures.idle();
            shadowOf(activity).clickMenuItem(R.id.action_dat);
            File csv2 = ReportFixtures.answerPicker(activity, "text/csv");
            ReportFixtures.idleUntil(() -> csv2.length() > 0);
            dump(csv2);
        }
    }

    @Test
    public void weekAndMonthExport() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_reports);
        ReportFragment report = (ReportFragment) ReportFixtures.shown(activity);
        Thread.sleep(500); ReportFixtures.idle();
        for (int tab = 1; tab <= 2; tab++) {
            ((ViewPager) report.getView().findViewById(R.id.pager)).setCurrentItem(tab);
            ReportFixtures.idle();
            Thread.sleep(500); ReportFixtures.idle();
            shadowOf(activity).clickMenuItem(R.id.action_dat);
            File csv = ReportFixtures.answerPicker(activity, "text/csv");
            ReportFixtures.idleUntil(() -> csv.length() > 0);
            dump(csv);
        }
    }

    @Test
    public void contactAnalysis() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_contact_summary);
        View form = ReportFixtures.shown(activity).getView();
        form.findViewById(R.id.llContactAdd).performClick();
        ReportFixtures.tapPickerRow(0);
        form.findViewById(R.id.btnView).performClick();
        ReportFixtures.idle();
        ContactReportFragment report = (ContactReportFragment) ReportFixtures.shown(activity);
        ViewPager pager = report.getView().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ReportFixtures.idle();
        Thread.sleep(500); ReportFixtures.idle();
        ContactAnalysisFragment an = ReportFixtures.child(report, ContactAnalysisFragment.class);
        for (String n : new String[]{"incomingList","outgoingList","missedList"}) {
            java.lang.reflect.Field f = ContactAnalysisFragment.class.getDeclaredField(n); f.setAccessible(true);
            System.out.println("BAR " + n + " " + f.get(an));
        }
        java.lang.reflect.Field f = ContactAnalysisFragment.class.getDeclaredField("dayCount"); f.setAccessible(true);
        System.out.println("BAR dayCount " + f.get(an));
    }
}
