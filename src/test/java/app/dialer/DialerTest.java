package app.dialer;

import static app.dialer.HistoryHost.call;
import static app.dialer.HistoryHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

/** The contacts dialer (DialerFragment with ContactAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DialerTest {

    @Test
    public void listsContactsFromTheDatabaseAndFiltersByTypedDigits() throws Exception {
        HistoryHost.reset();
        CallLogDbHelper db = CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication());
        ReportFixtures.addContact("Asha", "9812345670");
        ReportFixtures.addContact("Ravi", "9833300022");
        ReportFixtures.addContact("Meena", "9700011122");
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(call("Ravi", "9833300022", "Outgoing", "2024-05-02", "09:00 AM", "09:00:00", "40"));
        calls.add(call("Ravi", "9833300022", "Incoming", "2024-05-01", "09:00 AM", "09:00:00", "30"));
        calls.add(call("Meena", "9700011122", "Missed", "2024-05-01", "06:30 PM", "18:30:00", "0"));
        db.insertCallLogs(calls);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(new DialerFragment(), true, "Contacts", false);
        // the most called first, then the contacts never called
        assertTrue(waitFor(() -> activity.findViewById(R.id.lvContact) != null
                && CallHistoryTest.names(activity.findViewById(R.id.lvContact)).equals(List.of("Ravi", "Meena", "Asha"))));

        activity.findViewById(R.id.floating_dial).performClick();
        activity.findViewById(R.id.btnNine).performClick();
        activity.findViewById(R.id.btnEight).performClick();
        activity.findViewById(R.id.btnThree).performClick();
        assertEquals("983", ((EditText) activity.findViewById(R.id.edtPhoneNumber)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.lvContact);
        assertTrue(waitFor(() -> CallHistoryTest.names(list).equals(List.of("Ravi"))));
    }
}
