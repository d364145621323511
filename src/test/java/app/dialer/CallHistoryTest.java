package app.dialer;

import static app.dialer.HistoryHost.call;
import static app.dialer.HistoryHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.ContactDetail;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.adapter.CallPagerAdapter;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

/** The call-history tabs of the home screen (DialerFragment2 with a CallHistoryFragment per call type). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CallHistoryTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HistoryHost.reset();
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(call("Asha", "9812345670", "Incoming", "2024-05-02", "10:15 AM", "10:15:00", "75"));
        calls.add(call("Ravi", "9833300022", "Outgoing", "2024-05-02", "09:00 AM", "09:00:00", "40"));
        calls.add(call("Meena", "9700011122", "Missed", "2024-05-01", "06:30 PM", "18:30:00", "0"));
        calls.add(call("Asha", "9812345670", "Outgoing", "2024-04-30", "12:00 PM", "12:00:00", "120"));
        CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLogs(calls);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryHost.home(activity);
    }

    @Test
    public void callsShowInTheirTabWithDateHeaders() {
        RecyclerView all = page(0).findViewById(R.id.rv_call_history);
        assertEquals(List.of("Asha", "Ravi", "Meena", "Asha"), names(all));
        // a date header (30dp) above the first call of each day, none between calls of the same day
        int header = activity.getResources().getDimensionPixelSize(R.dimen._30dp);
        RecyclerView.LayoutManager rows = all.getLayoutManager();
        assertEquals(header, rows.getTopDecorationHeight(rows.getChildAt(0)));
        assertEquals(0, rows.getTopDecorationHeight(rows.getChildAt(1)));
        assertEquals(header, rows.getTopDecorationHeight(rows.getChildAt(2)));
        assertEquals(header, rows.getTopDecorationHeight(rows.getChildAt(3)));

        assertEquals(List.of("Asha"), names(page(1).findViewById(R.id.rv_call_history)));
        assertEquals(List.of("Ravi", "Asha"), names(page(2).findViewById(R.id.rv_call_history)));
        assertEquals(List.of("Meena"), names(page(3).findViewById(R.id.rv_call_history)));
    }

    @Test
    public void searchNarrowsTheListAndClearingRestoresIt() {
        View tab = page(0);
        RecyclerView all = tab.findViewById(R.id.rv_call_history);
        ((EditText) tab.findViewById(R.id.edtsearch)).setText("Meena");
        // the search runs once typing has paused for 500 ms
        assertTrue(waitFor(() -> names(all).equals(List.of("Meena"))));

        tab.findViewById(R.id.imgCancel).performClick();
        assertTrue(waitFor(() -> names(all).size() == 4));
    }

    @Test
    public void neverAttendedTabListsCallersWhoseCallsWereNotAnswered() {
        ViewPager pager = activity.findViewById(R.id.tab_view_pager);
        pager.setCurrentItem(5);
        CallPagerAdapter pages = (CallPagerAdapter) pager.getAdapter();
        // Meena's missed call had no longer call after it; Asha's incoming call was answered
        assertTrue(waitFor(() -> {
            Fragment page = pages.getCachedFragment(5);
            RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_call_list);
            return list != null && names(list).equals(List.of("Meena"));
        }));
    }

    @Test
    public void tappingACallerOpensTheirProfileWithTheirCalls() {
        RecyclerView all = page(0).findViewById(R.id.rv_call_history);
        all.getChildAt(0).findViewById(R.id.tvName).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetail.class.getName(), intent.getComponent().getClassName());

        ContactDetail profile = Robolectric.buildActivity(ContactDetail.class, intent).setup().get();
        assertEquals("Asha", ((TextView) profile.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals("+919812345670", ((TextView) profile.findViewById(R.id.tv_contact_number)).getText().toString());
        RecyclerView calls = profile.findViewById(R.id.rv_contact_calls);
        // Asha's two calls, newest first
        assertTrue(waitFor(() -> calls.getAdapter() != null && calls.getChildCount() == 2));
        assertEquals("Incoming", ((TextView) calls.getChildAt(0).findViewById(R.id.tv_call_type)).getText().toString());
        assertEquals("Outgoing", ((TextView) calls.getChildAt(1).findViewById(R.id.tv_call_type)).getText().toString());
    }

    @Test
    public void callingANumberStoredWithItsCountryCodeDialsItOnce() {
        CallLogDetailsItem stored = call("Kiran", "+919823456710", "Outgoing", "2024-05-03", "08:00 AM", "08:00:00", "30");
        CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLogs(new ArrayList<>(List.of(stored)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryHost.home(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        RecyclerView all = page(0).findViewById(R.id.rv_call_history);
        assertEquals("Kiran", names(all).get(0));
        all.getChildAt(0).findViewById(R.id.iv_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        HistoryHost.tick();
        assertEquals("tel:+919823456710", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The view of the call-history tab at this position, once its calls are shown. */
    private View page(int position) {
        ViewPager pager = activity.findViewById(R.id.tab_view_pager);
        pager.setCurrentItem(position);
        CallPagerAdapter pages = (CallPagerAdapter) pager.getAdapter();
        assertTrue(waitFor(() -> {
            Fragment page = pages.getCachedFragment(position);
            RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_call_history);
            return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount();
        }));
        return pages.getCachedFragment(position).requireView();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }
}
