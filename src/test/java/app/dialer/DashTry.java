package app.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AdapterView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.time.Duration;

/** scratch: open every card and dump the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h1000dp")
public class DashTry extends DashboardTest {

    static void dump(View v, StringBuilder sb, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        if (v instanceof TextView) sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" ").append(id).append(" '").append(((TextView) v).getText()).append("'\n");
        else if (v instanceof AdapterView) sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" ").append(id).append(" count=").append(((AdapterView<?>) v).getAdapter()==null?-1:((AdapterView<?>) v).getAdapter().getCount()).append("\n");
        else if (v instanceof RecyclerView) sb.append("  ".repeat(depth)).append("RV ").append(id).append(" count=").append(((RecyclerView) v).getAdapter()==null?-1:((RecyclerView) v).getAdapter().getItemCount()).append("\n");
        else if (!(v instanceof ViewGroup)) sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" ").append(id).append("\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb, depth + 1);
    }

    void settle() throws Exception {
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tryAll() throws Exception {
        MainActivity a = activityForTry();
        settle();
        StringBuilder sb = new StringBuilder();
        dump(a.findViewById(R.id.content_frame), sb, 0);
        System.out.println("DASH====\n" + sb);
        RecyclerView sum = a.findViewById(R.id.rvSummary);
        int n = sum.getChildCount();
        for (int k = 0; k < n; k++) {
            RecyclerView s = a.findViewById(R.id.rvSummary);
            View card = s.getChildAt(k);
            String label = ((TextView) card.findViewById(R.id.txtCallType)).getText().toString();
            try {
                card.findViewById(R.id.llMain).performClick();
                settle();
                report(a, "SUMMARY " + label);
            } catch (Throwable t) { System.out.println("SUMMARY " + label + " THREW"); t.printStackTrace(System.out); }
            a.getSupportFragmentManager().popBackStackImmediate(); settle();
        }
        RecyclerView an = a.findViewById(R.id.rvAnalysis);
        n = an.getChildCount();
        for (int k = 0; k < n; k++) {
            RecyclerView s = a.findViewById(R.id.rvAnalysis);
            View card = s.getChildAt(k);
            String label = ((TextView) card.findViewById(R.id.txtTitle)).getText().toString();
            try {
                card.findViewById(R.id.card_view).performClick();
                settle();
                report(a, "ANALYSIS " + label);
            } catch (Throwable t) { System.out.println("ANALYSIS " + label + " THREW"); t.printStackTrace(System.out); }
            a.getSupportFragmentManager().popBackStackImmediate(); settle();
        }
    }

    void report(MainActivity a, String what) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        StringBuilder sb = new StringBuilder();
        dump(a.findViewById(R.id.content_frame), sb, 0);
        System.out.println(what + " -> " + (f == null ? null : f.getClass().getSimpleName()) + " title=" + a.getSupportActionBar().getTitle() + "\n" + sb);
    }
}
