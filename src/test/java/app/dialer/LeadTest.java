package app.dialer;

import static app.dialer.HistoryHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.BgTestHost;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MyLeadAdvanceSearchActivity;
import com.rallevo.callyzerbiz.activity.MyLeadCallbackDuaActivity;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;
import com.rallevo.callyzerbiz.activity.MyLeadGetEmployee;
import com.rallevo.callyzerbiz.activity.MyLeadGetTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;
import server.BackendServer;
import server.Store;

/** The lead module (list, search, detail, edit, scheduled calls) against the stand-in, for a lead-enabled SIM. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LeadTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        HistoryHost.reset();
        server = BgTestHost.startServer();
        // the test's own setup: a connected SIM whose subscription runs now, marked lead-enabled as the app stores it
        Context context = RuntimeEnvironment.getApplication();
        SimDetails sim = BgTestHost.connectSim(context, server);
        sim.setLeadEnable(true);
        CallLogDbHelper.getInstance(context).saveSimDetails(sim);
        AppPreferences.getInstance(context).setLeadMenuAvailable(true);
        // the web panel adds three leads, one after the other; Bala's is assigned to this device's user and Arjun Rao
        server.addLead(BgTestHost.COMPANY, Map.of("firstName", "Chitra", "lastName", "Iyer", "number", "9811100001", "status", "New", "assignToAll", true));
        Thread.sleep(5);
        server.addLead(BgTestHost.COMPANY, Map.of("firstName", "Asha", "lastName", "Rao", "number", "9811100002", "status", "Interested",
                "email", "asha@example.com", "city", "Pune", "assignToAll", true));
        Thread.sleep(5);
        server.addLead(BgTestHost.COMPANY, Map.of("firstName", "Bala", "lastName", "Nair", "number", "9811100003", "status", "New",
                "assignTo", List.of(BgTestHost.SIM, "9812345678")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void leadsShowNewestFirstThenByNameWhenSortedAToZ() {
        MainActivity main = openLeads();
        RecyclerView list = leadList(main);
        assertEquals(List.of("Bala Nair", "Asha Rao", "Chitra Iyer"), names(list));
        assertEquals("Leads (3)", String.valueOf(MyLeadContainerFragment.tabLayout.getTabAt(0).getText()));

        server.clearRequests();
        assertTrue(shadowOf(main).clickMenuItem(R.id.sort_AZ));
        assertTrue(waitFor(() -> names(list).equals(List.of("Asha Rao", "Bala Nair", "Chitra Iyer"))));
        assertEquals("firstName", lastRequest("lead/getData").params.get("orderColumn"));
    }

    @Test
    public void advancedSearchByStatusNarrowsTheList() throws Exception {
        MainActivity main = openLeads();
        RecyclerView list = leadList(main);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_search));
        Intent request = shadowOf(main).getNextStartedActivity();
        MyLeadAdvanceSearchActivity search = Robolectric.buildActivity(MyLeadAdvanceSearchActivity.class, request).setup().get();
        RecyclerView statuses = search.findViewById(R.id.gv_notes_status);
        assertTrue(waitFor(() -> statuses.getChildCount() > 0));
        for (int i = 0; i < statuses.getChildCount(); i++) {
            CheckBox box = statuses.getChildAt(i).findViewById(R.id.cb_status);
            if (box.getText().toString().trim().equals("New")) box.setChecked(true);
        }
        server.clearRequests();
        search.findViewById(R.id.btn_add).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        assertTrue(waitFor(() -> names(list).equals(List.of("Bala Nair", "Chitra Iyer"))));
        Store.Received sent = lastRequest("lead/getData");
        assertEquals("status", sent.params.get("searchColName"));
        assertEquals("New", sent.params.get("searchColValue"));
    }

    @Test
    public void detailShowsTheLeadAndItsCallsAndAnEditIsSavedAndShown() throws Exception {
        // a call to Asha on the phone, uploaded by pulling the list down
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(HistoryHost.call("Asha", "9811100002", "Outgoing", "2024-05-02", "10:15 AM", "10:15:00", "75"));
        CallLogDbHelper.getInstance(context).insertCallLogs(calls);
        MainActivity main = openLeads();
        RecyclerView list = leadList(main);
        ((MyLeadFragment) leadsPage(main)).onRefresh();
        // the refresh clears the list and reloads it beside the upload: both must be done
        assertTrue(waitFor(() -> !server.state().callLogs().isEmpty()
                && names(list).equals(List.of("Bala Nair", "Asha Rao", "Chitra Iyer"))));

        list.getChildAt(1).findViewById(R.id.ll_main_view).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLeadDetailActivity.class.getName(), open.getComponent().getClassName());
        MyLeadDetailActivity detail = Robolectric.buildActivity(MyLeadDetailActivity.class, open).setup().get();
        TextView name = detail.findViewById(R.id.tv_name);
        assertTrue(waitFor(() -> name.getText().toString().startsWith("Asha")));
        assertEquals("asha@example.com", ((TextView) detail.findViewById(R.id.tv_email)).getText().toString());
        RecyclerView history = detail.findViewById(R.id.rv_call_history);
        assertTrue(waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1));
        assertEquals("2024-05-02 10:15:00", MyLeadDetailActivity.callHistoryList.get(0).lastCallTime);

        // edit from the detail: the stand-in keeps the change and the detail shows it
        detail.findViewById(R.id.iv_lead_edit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        MyLeadEditFormActivity form = Robolectric.buildActivity(MyLeadEditFormActivity.class, edit).setup().get();
        assertEquals("Pune", ((EditText) form.findViewById(R.id.ed_city)).getText().toString());
        ((EditText) form.findViewById(R.id.ed_first_name)).setText("Ashwini");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Store.Lead saved = server.state().leads().stream().filter(l -> l.number.equals("9811100002")).findFirst().get();
        assertEquals("Ashwini", saved.firstName);
        assertEquals("Pune", saved.city);
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(waitFor(() -> name.getText().toString().startsWith("Ashwini")));
    }

    @Test
    public void editFromTheListIsSavedAndTheListShowsIt() {
        MainActivity main = openLeads();
        RecyclerView list = leadList(main);
        list.getChildAt(0).findViewById(R.id.img_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        MyLeadEditFormActivity form = Robolectric.buildActivity(MyLeadEditFormActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.ed_last_name)).setText("Menon");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(form::isFinishing));
        Store.Lead saved = server.state().leads().stream().filter(l -> l.lastName.equals("Menon")).findFirst().get();
        assertEquals(List.of(BgTestHost.SIM, "9812345678"), saved.assignedMobiles);
        shadowOf(main).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(waitFor(() -> names(list).contains("Bala Menon")));
    }

    @Test
    public void anEmployeeAndATagPickedFromTheEditFormAreSavedBesideTheCurrentAssignees() {
        MainActivity main = openLeads();
        leadList(main).getChildAt(0).findViewById(R.id.img_edit).performClick();
        MyLeadEditFormActivity form = Robolectric.buildActivity(MyLeadEditFormActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> MyLeadEditFormActivity.allTags.contains("Referral")));
        RecyclerView assignees = form.findViewById(R.id.rv_lead_employees);
        assertTrue(waitFor(() -> names(assignees).equals(List.of("Ravi Kumar", "Arjun Rao"))));

        form.findViewById(R.id.btn_lead_employees).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        MyLeadGetEmployee employees = Robolectric.buildActivity(MyLeadGetEmployee.class, pick).setup().get();
        RecyclerView staff = employees.findViewById(R.id.rv_call_history);
        assertTrue(waitFor(() -> names(staff).contains("Meena Shah")));
        assertTrue(((CheckBox) row(staff, "Ravi Kumar").findViewById(R.id.checkBox_select)).isChecked());
        assertTrue(((CheckBox) row(staff, "Arjun Rao").findViewById(R.id.checkBox_select)).isChecked());
        assertFalse(((CheckBox) row(staff, "Meena Shah").findViewById(R.id.checkBox_select)).isChecked());
        row(staff, "Meena Shah").findViewById(R.id.ll_row).performClick();
        employees.findViewById(R.id.btnSave).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(employees).getResultCode(), shadowOf(employees).getResultIntent());

        form.findViewById(R.id.btn_lead_tags).performClick();
        pick = shadowOf(form).getNextStartedActivityForResult().intent;
        MyLeadGetTag tags = Robolectric.buildActivity(MyLeadGetTag.class, pick).setup().get();
        RecyclerView tagList = tags.findViewById(R.id.rv_call_history);
        row(tagList, "Referral").findViewById(R.id.ll_row).performClick();
        assertTrue(shadowOf(tags).clickMenuItem(R.id.btn_done));
        shadowOf(form).receiveResult(pick, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        assertEquals("Referral", ((TextView) form.findViewById(R.id.tv_lead_tags)).getText().toString());

        form.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(form::isFinishing));
        Store.Lead saved = server.state().leads().stream().filter(l -> l.firstName.equals("Bala")).findFirst().get();
        assertEquals(List.of(BgTestHost.SIM, "9876501234", "9812345678"), saved.assignedMobiles);
        assertEquals(List.of("Referral"), saved.tags);
    }

    @Test
    public void aDueCallbackShowsInTheOverdueBannerAndItsScreen() {
        for (Store.Lead l : server.state().leads()) {
            if (l.firstName.equals("Asha")) l.reminder = LocalDateTime.now().minusDays(2);
        }
        MainActivity main = openLeads();
        MyLeadContainerFragment.tabLayout.getTabAt(1).select();
        assertTrue(waitFor(() -> dueBanner(main) != null && dueBanner(main).getVisibility() == View.VISIBLE));
        assertEquals("There are (1) leads due to call", dueBanner(main).getText().toString());
        dueBanner(main).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLeadCallbackDuaActivity.class.getName(), open.getComponent().getClassName());
        MyLeadCallbackDuaActivity due = Robolectric.buildActivity(MyLeadCallbackDuaActivity.class, open).setup().get();
        // the system's part: a phone delivers its sticky connectivity broadcast to the receiver the screen registered
        due.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        RecyclerView dueList = due.findViewById(R.id.lv_myLead);
        assertTrue(waitFor(() -> names(dueList).equals(List.of("Asha Rao"))));
    }

    @Test
    public void reminderRangeWithoutAFromDateIsRefused() {
        // as the scheduled-calls tab opens the search, with only a to-date
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyLeadAdvanceSearchActivity.class);
        intent.putExtra("fromScreen", "Scheduled Calls");
        intent.putExtra("fromDate", "");
        intent.putExtra("toDate", "2024-05-10");
        MyLeadAdvanceSearchActivity search = Robolectric.buildActivity(MyLeadAdvanceSearchActivity.class, intent).setup().get();
        search.findViewById(R.id.btn_add).performClick();
        assertEquals("Please select Reminder from date", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
    }

    // ----------------------------------------------------------------------------------------------

    /** MainActivity, its drawer's leads item, and the first page of leads loaded. */
    private MainActivity openLeads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_my_lead).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_my_lead, 0);
        assertTrue(waitFor(() -> leadsPage(main) != null && leadList(main) != null && names(leadList(main)).size() == 3));
        return main;
    }

    private static androidx.fragment.app.Fragment leadsPage(MainActivity main) {
        androidx.fragment.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(shown instanceof MyLeadContainerFragment) || shown.getChildFragmentManager().getFragments().isEmpty()) return null;
        for (androidx.fragment.app.Fragment f : shown.getChildFragmentManager().getFragments()) if (f instanceof MyLeadFragment) return f;
        return null;
    }

    private static RecyclerView leadList(MainActivity main) {
        androidx.fragment.app.Fragment page = leadsPage(main);
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.lv_myLead);
    }

    private static TextView dueBanner(MainActivity main) {
        androidx.fragment.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (androidx.fragment.app.Fragment f : shown.getChildFragmentManager().getFragments())
            if (f instanceof LeadCallbackFragment && f.getView() != null) return f.getView().findViewById(R.id.tvCallBackDua);
        return null;
    }

    /** The names shown in the list's rows, top to bottom. */
    private static List<String> names(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvName);
            if (name != null) out.add(name.getText().toString().trim());
        }
        return out;
    }

    /** The laid-out row of the list whose name reads {@code name}. */
    private static View row(RecyclerView list, String name) {
        names(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString().trim().equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

        private Store.Received lastRequest(String path) {
        try {
            return server.awaitRequest(path, 5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
