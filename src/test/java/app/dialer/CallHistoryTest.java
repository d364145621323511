package app.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapter.CallPagerAdapter;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

/** The call-history tabs of the home screen (DialerFragment2 with CallHistoryFragment pages). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CallHistoryTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(call("Asha", "9812345670", "Incoming", "2024-05-02", "10:15 AM", "10:15:00", "75"));
        calls.add(call("Ravi", "9833300022", "Outgoing", "2024-05-02", "09:00 AM", "09:00:00", "40"));
        calls.add(call("Meena", "9700011122", "Missed", "2024-05-01", "06:30 PM", "18:30:00", "0"));
        calls.add(call("Asha", "9812345670", "Outgoing", "2024-04-30", "12:00 PM", "12:00:00", "120"));
        CallLogDbHelper.getInstance(context).insertCallLogs(calls);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void callsShowInTheirTabWithDateHeaders() {
        RecyclerView all = page(0).findViewById(R.id.rv_call_history);
        assertEquals(List.of("Asha", "Ravi", "Meena", "Asha"), names(all));
        // a header (30dp) above the first call of each day, none between calls of the same day
        int header = activity.getResources().getDimensionPixelSize(R.dimen._30dp);
        RecyclerView.LayoutManager lm = all.getLayoutManager();
        assertEquals(header, lm.getTopDecorationHeight(lm.getChildAt(0)));
        assertEquals(0, lm.getTopDecorationHeight(lm.getChildAt(1)));
        assertEquals(header, lm.getTopDecorationHeight(lm.getChildAt(2)));
        assertEquals(header, lm.getTopDecorationHeight(lm.getChildAt(3)));

        assertEquals(List.of("Asha"), names(page(1).findViewById(R.id.rv_call_history)));
        assertEquals(List.of("Ravi", "Asha"), names(page(2).findViewById(R.id.rv_call_history)));
        assertEquals(List.of("Meena"), names(page(3).findViewById(R.id.rv_call_history)));
    }

    @Test
    public void searchNarrowsTheList() {
        View tab = page(0);
        RecyclerView all = tab.findViewById(R.id.rv_call_history);
        EditText search = tab.findViewById(R.id.edtsearch);
        search.setText("Meena");
        // the search runs once typing has paused for 500 ms
        assertTrue(waitFor(3000, () -> names(all).equals(List.of("Meena"))));

        tab.findViewById(R.id.imgCancel).performClick();
        assertTrue(waitFor(3000, () -> names(all).size() == 4));
    }

    /** The view of the call-history tab at this position, once its calls are shown. */
    private View page(int position) {
        ViewPager pager = activity.findViewById(R.id.tab_view_pager);
        pager.setCurrentItem(position);
        CallPagerAdapter adapter = (CallPagerAdapter) pager.getAdapter();
        assertTrue(waitFor(3000, () -> {
            Fragment page = adapter.getCachedFragment(position);
            RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_call_history);
            return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount();
        }));
        return adapter.getCachedFragment(position).requireView();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    static CallLogDetailsItem call(String name, String number, String type, String date, String time, String clock, String duration) {
        CallLogDetailsItem item = new CallLogDetailsItem();
        item.setName(name);
        item.setPhoneNumber(number);
        item.setSimPhoneNumber("9876543210");
        item.setCallType(type);
        item.setDate(date);
        item.setTime(time);
        item.setDateTime(date + " " + clock);
        item.setDuration(duration);
        item.setCountryCode(91);
        return item;
    }

    static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
