package app.dialer;

import static app.dialer.ReportFixtures.addCall;
import static app.dialer.ReportFixtures.day;
import static app.dialer.ReportFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompareTest {

    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        ReportFixtures.addContact("Asha", "9812345670");
        ReportFixtures.addContact("Ravi", "9833300022");
        addCall("Asha", "9812345670", "Incoming", day(3, 9, 0), 60);
        addCall("Asha", "9812345670", "Outgoing", day(2, 9, 0), 90);
        addCall("Asha", "9812345670", "Outgoing", day(1, 9, 0), 30);
        addCall("Ravi", "9833300022", "Missed", day(1, 10, 0), 0);
        addCall("Ravi", "9833300022", "Incoming", day(0, 0, 5), 20);
    }

    /** Opens Compare, picks the first two contacts and taps Compare, leaving the comparison's transaction pending. */
    private static MainActivity compareTheFirstTwoContacts() {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_compare);
        View form = ReportFixtures.shown(activity).getView();
        form.findViewById(R.id.llContactAdd).performClick();
        ReportFixtures.tapPickerRow(0);
        ReportFixtures.tapPickerRow(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        ReportFixtures.idle();
        form.findViewById(R.id.btnCompare).performClick();
        return activity;
    }

    @Test
    public void comparingTwoContactsShowsEachOnesCounts() throws Exception {
        MainActivity activity = compareTheFirstTwoContacts();
        ReportFixtures.idle();

        CompareCallsFragment compare = (CompareCallsFragment) ReportFixtures.shown(activity);
        ReportFixtures.idleUntil(() -> compare.getChildFragmentManager().getFragments().size() > 0);
        ListView rows = ReportFixtures.child(compare, CompareCallFragment.class).getView().findViewById(R.id.lvCall);
        org.robolectric.Shadows.shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        // name, total, incoming, outgoing, missed
        View asha = rows.getChildAt(0);
        assertEquals("Asha 3 1 2 0", text(asha, R.id.txtName) + " " + text(asha, R.id.txtTotal) + " " + text(asha, R.id.txtIncoming) + " " + text(asha, R.id.txtOutgoing) + " " + text(asha, R.id.txtMissed));
        View ravi = rows.getChildAt(1);
        assertEquals("Ravi 2 1 0 1", text(ravi, R.id.txtName) + " " + text(ravi, R.id.txtTotal) + " " + text(ravi, R.id.txtIncoming) + " " + text(ravi, R.id.txtOutgoing) + " " + text(ravi, R.id.txtMissed));
    }

    @Test
    public void leavingAComparisonWhileItLoadsThenABackwardRangeShowsNoRows() throws Exception {
        CompareCallsFragment.selectedNamesText = null;
        MainActivity activity = compareTheFirstTwoContacts();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Back before the rows have loaded; the load then finishes for a screen that is gone
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(HistoryHost.waitFor(() -> "Asha,Ravi".equals(CompareCallsFragment.selectedNamesText)));
        HistoryHost.settle(200);

        // a start after the end compares nothing, rather than showing the rows loaded before
        CompareCallsFragment backward = new CompareCallsFragment();
        android.os.Bundle range = new android.os.Bundle();
        range.putString("fromdate_str", "2024-05-10");
        range.putString("todate_str", "2024-05-01");
        backward.setArguments(range);
        activity.showFragment(backward, false, "Compare", true);
        ReportFixtures.idleUntil(() -> backward.getChildFragmentManager().getFragments().size() > 0);
        ListView rows = ReportFixtures.child(backward, CompareCallFragment.class).getView().findViewById(R.id.lvCall);
        org.robolectric.Shadows.shadowOf(rows).populateItems();
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void fewerThanTwoContactsAreRefused() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_compare);
        View form = ReportFixtures.shown(activity).getView();
        form.findViewById(R.id.llContactAdd).performClick();
        ReportFixtures.tapPickerRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        ReportFixtures.idle();

        assertEquals(activity.getString(R.string.msg_min_contacts), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, form.findViewById(R.id.btnCompare).getVisibility());
    }
}
