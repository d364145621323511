/*
 * Shows a summary of the most frequent caller within the dashboard's date range and exclusion
 * settings. onCreateView binds the views and then runs loadSummary and populateViews in order on
 * the calling thread. loadSummary takes a list of strings from the database and adds per-type
 * counts and a duration total for that caller's number. populateViews writes these values into the
 * views, or "--" placeholders when no caller is found. Tapping the number asks for confirmation
 * and then dials the text that is shown.
 */
package app.dialer;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.pavlospt.CircleView;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.callback.CallbackAdapter;

import java.util.ArrayList;

public class TopCallerFragment extends Fragment {

    CallLogDbHelper callDatabase;
    /**
     * First character of the name, or of the number when the name is empty, or a blank when the
     * number is empty too; drawn in the circle when no photo path exists.
     */
    char initial;
    private TextView nameText;
    private TextView numberText;
    private TextView countText;
    private TextView incomingText;
    private TextView outgoingText;
    private TextView missedText;
    private TextView rejectedText;
    private TextView durationText;
    private CircleImageView avatarImage;
    private CircleView initialCircle;
    private View rootView;
    /**
     * Positional fields: 0 name, 1 number, 2 the count shown, 3 the digits placed between "+" and
     * the number, 4 photo path.
     */
    private ArrayList<String> callSummary;
    private LinearLayout rejectedRow;
    private View rejectedDivider;
    private long incomingCount, outgoingCount, missedCount, rejectedCount, totalDuration;

    /**
     * Only the summary query uses the name exclusions; the counts and durations query by number
     * and date range alone.
     */
    private void loadSummary() {
        callSummary = callDatabase.getMostFrequentCaller(DashboardFragment.excludeFlag, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);
        // With no summary the counts are not queried and keep their earlier values, which
        // populateViews does not show.
        if (callSummary != null && callSummary.size() > 0) {
            incomingCount = callDatabase.getCallCountByNumberTypeAndDate(callSummary.get(1), "Incoming", DashboardFragment.startDate, DashboardFragment.endDate);
            outgoingCount = callDatabase.getCallCountByNumberTypeAndDate(callSummary.get(1), "Outgoing", DashboardFragment.startDate, DashboardFragment.endDate);
            missedCount = callDatabase.getCallCountByNumberTypeAndDate(callSummary.get(1), "Missed", DashboardFragment.startDate, DashboardFragment.endDate);
            rejectedCount = callDatabase.getCallCountByNumberTypeAndDate(callSummary.get(1), "Rejected", DashboardFragment.startDate, DashboardFragment.endDate);
            // Total duration adds only Incoming and Outgoing time, since missed and rejected calls
            // are left out of the sum.
            totalDuration = callDatabase.getDurationSumByNumberTypeAndDate(callSummary.get(1), "Incoming", DashboardFragment.startDate, DashboardFragment.endDate) + callDatabase.getDurationSumByNumberTypeAndDate(callSummary.get(1), "Outgoing", DashboardFragment.startDate, DashboardFragment.endDate);
        }
    }

    private void bindViews() {
        nameText = rootView.findViewById(R.id.tvTopCallerNameDisplay);
        numberText = rootView.findViewById(R.id.tvTopCallerNumberDisplay);
        countText = rootView.findViewById(R.id.tvTopCallerCountDisplay);
        incomingText = rootView.findViewById(R.id.tvTopCallerIncomingCountDisplay);
        outgoingText = rootView.findViewById(R.id.tvTopCallerOutgoingCountDisplay);
        missedText = rootView.findViewById(R.id.tvTopCallerMissedCountDisplay);
        rejectedText = rootView.findViewById(R.id.tvTopCallerRejectedCountDisplay);
        durationText = rootView.findViewById(R.id.tvTopCallerTotalDurationDisplay);
        rejectedRow = rootView.findViewById(R.id.rowRejected);
        avatarImage = rootView.findViewById(R.id.tvImageDisplay);
        initialCircle = rootView.findViewById(R.id.txtCircelview);
        rejectedDivider = rootView.findViewById(R.id.viewReject);
    }

    /**
     * Dials the number as displayed, with the "+" prefix, and only after the confirm dialog calls
     * onEnd.
     */
    private void onNumberClick(View view) {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.call_message), new CallbackAdapter() {
            @Override
            public void onEnd() {
                CallUtils.callNumber(getContext(), numberText.getText().toString().trim());
            }
        });
    }

    private void initDatabase() {
        callDatabase = CallLogDbHelper.getInstance(getActivity());
    }

    private void populateViews() {
        if (callSummary != null && callSummary.size() > 0) {
            String number = callSummary.get(1);
            String imgPath = callSummary.get(4);
            String name = callSummary.get(0);

            // Uses the first letter of the name, falling back to the first character of the number
            // when the name is empty, or a blank when the number is empty too.
            if (!name.equalsIgnoreCase(""))
                initial = name.charAt(0);
            else
                initial = callSummary.get(1).isEmpty() ? ' ' : callSummary.get(1).charAt(0);

            // A photo path that is not blank hides the initial circle; otherwise the avatar is
            // hidden and the initial is drawn white on black.
            if (!CallUtils.isBlankText(imgPath)) {
                initialCircle.setVisibility(View.GONE);
                avatarImage.setImageURI(Uri.parse(imgPath));
                avatarImage.invalidate();
            } else {
                avatarImage.setVisibility(View.GONE);
                initialCircle.setTitleText(String.valueOf(initial));
                initialCircle.setSubtitleText("");
                initialCircle.setBackgroundColor(Color.BLACK);
                initialCircle.setTitleColor(Color.WHITE);
            }

            nameText.setText(name.trim());
            // A number that has no "+" gets "+" and index 3 in front of it; for example
            // "9876543210" with index 3 "91" shows "+919876543210".
            numberText
                    .setText(number.trim().contains("+") ? number.trim() : ("+" + callSummary.get(3) + number.trim()));

            countText.setText(callSummary.get(2));
            incomingText.setText(String.valueOf(incomingCount));
            outgoingText.setText(String.valueOf(outgoingCount));
            missedText.setText(String.valueOf(missedCount));

            // The rejected row and its divider are removed when there are no rejected calls.
            if (rejectedCount > 0) {
                rejectedRow.setVisibility(View.VISIBLE);
                rejectedText.setText(String.valueOf(rejectedCount));
            } else {
                rejectedRow.setVisibility(View.GONE);
                rejectedDivider.setVisibility(View.GONE);
            }

            durationText.setText(CallFormatUtils.formatDuration(totalDuration));

            // The dial listener is attached only when a caller exists, so the "--" placeholder is
            // never dialed.
            numberText.setOnClickListener(this::onNumberClick);
        } else {
            // No caller was found, so every field shows "--"; the rejected row keeps its layout
            // visibility.
            avatarImage.setVisibility(View.GONE);
            initialCircle.setTitleText("--");
            initialCircle.setSubtitleText("");
            initialCircle.setBackgroundColor(Color.BLACK);
            initialCircle.setTitleColor(Color.WHITE);
            nameText.setText("--");
            numberText.setText("--");
            countText.setText("--");
            incomingText.setText("--");
            outgoingText.setText("--");
            missedText.setText("--");
            rejectedText.setText("--");
            durationText.setText("--");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_caller, container, false);
        bindViews();

        // An empty listener makes the root clickable, so taps on blank areas are consumed here
        // rather than passing to views behind the fragment.
        rootView.setOnClickListener(v -> {
            // Do nothing.
        });

        // The database is fetched before loadSummary, and the summary is loaded before
        // populateViews reads the fields it sets.
        initDatabase();
        loadSummary();
        populateViews();
        return rootView;

    }
}
