package com.rallevo.callyzerbiz.activity;

import static app.dialer.HistoryHost.waitFor;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.calllog.db.CallLogDbHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HistScratchTest extends NotesActivityTest {
    @Test
    public void scratch() throws Exception {
        CallLogDbHelper db = CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication());
        System.err.println("SCRATCH sims=" + db.getConnectedLeadSims());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class);
        intent.putExtra("call_id", db.getCallLogsOrdered("DESC", 1, 0).get(0).getRecordId());
        System.err.println("SCRATCH callid=" + intent.getIntExtra("call_id", -1) + " " + db.getCallLogById(String.valueOf(intent.getIntExtra("call_id", -1))));
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        Spinner status = notes.findViewById(com.rallevo.callyzerbiz.R.id.sp_status);
        waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() > 1);
        java.lang.reflect.Field f = NotesActivityTest.class.getDeclaredField("server");
        f.setAccessible(true);
        server.BackendServer s = (server.BackendServer) f.get(this);
        for (Object r : s.state().requests()) System.err.println("SCRATCH req " + r);
        System.err.println("SCRATCH adapter=" + status.getAdapter() + " statuses=" + db.getLeadStatuses());
        System.err.println("SCRATCH toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
