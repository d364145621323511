package app.dialer;

import static app.dialer.ReportFixtures.addCall;
import static app.dialer.ReportFixtures.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.call.util.CallFormatUtils;

@RunWith(RobolectricTestRunner.class)
public class MostFrequentTest {

    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        addCall("Asha", "9812345670", "Incoming", day(3, 9, 0), 60);
        addCall("Asha", "9812345670", "Incoming", day(2, 9, 0), 30);
        addCall("Ravi", "9833300022", "Incoming", day(1, 9, 0), 300);
        addCall("Ravi", "9833300022", "Outgoing", day(1, 10, 0), 20);
    }

    /** Each row of the list as "name value" (the value is the total duration, or the count while sorting by count). */
    private static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvNameDisplay)).getText() + " " + ((TextView) row.findViewById(R.id.tvDurationDisplay)).getText());
        }
        return rows;
    }

    @Test
    public void incomingNumbersAreGroupedSortedAndSearched() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_most_frequent);
        View incoming = ReportFixtures.child(ReportFixtures.shown(activity), IncomingFrequentFragment.class).getView();
        ListView list = incoming.findViewById(R.id.lvIncomingFrequentCalls);
        ReportFixtures.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // longest total duration first
        assertEquals("[Ravi " + CallFormatUtils.formatDuration(300) + ", Asha " + CallFormatUtils.formatDuration(90) + "]", rows(list).toString());

        incoming.findViewById(R.id.btnCount).performClick();
        assertEquals("[Asha 2, Ravi 1]", rows(list).toString());

        ((EditText) incoming.findViewById(R.id.edtsearch)).setText("ravi");
        assertEquals("[Ravi 1]", rows(list).toString());
    }
}
