/*
 * Shows the caller with the longest calls in the dashboard's chosen date range: name, number,
 * avatar, incoming, outgoing and total talk time, and a count of calls. onCreateView binds the
 * views and gets the shared database helper. It then runs loadStats to query the totals for that
 * caller and populateViews to fill the screen, or dashes when no caller is found. These steps
 * share state through fields, so the helper must exist before loadStats and the totals must be
 * loaded before populateViews. Tapping the number asks for confirmation and then dials it.
 */
package app.dialer;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class LongestCallFragment2 extends Fragment {
    private View rootView;
    private TextView longestCallerName, longestCallerNumber, longestCallerDuration, incomingDurationView, outgoingDurationView, callCountView;
    CallLogDbHelper callRepository;
    /**
     * Row for the caller as the code reads it: index 0 is the name, 1 the number, 3 a country code
     * added before numbers without '+', and 4 the photo URI. A null or empty list means no caller
     * was found.
     */
    private ArrayList<String> callerDetails;
    private CircleImageView callerImage;
    private CircleView avatarView;
    char initial;
    private long totalDuration;
    private long incomingDuration,outgoingDuration,totalCalls;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        rootView= inflater.inflate(R.layout.fragment_longest_duration_call, container, false);

        //bindings
        bindViews();
        // An empty listener still makes the root clickable, so taps on blank areas are consumed
        // here instead of reaching views behind this fragment.
        rootView.setOnClickListener(v -> { });

        initRepository();
        loadStats();
        populateViews();

        return rootView;
    }

    private void loadStats()
    {
        // The filter flag and date range come from static fields of DashboardFragment, and the
        // names to leave out from MainActivity, so their values at creation time decide the
        // result.
        callerDetails = callRepository.getLongestCaller(DashboardFragment.excludeFlag,
                DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);
        if(callerDetails!=null && callerDetails.size()>0) {
            long incomingCallCount = callRepository.getCallCountByNumberTypeAndDate(callerDetails.get(1), "Incoming", DashboardFragment.startDate, DashboardFragment.endDate);
            long outgoingCallCount = callRepository.getCallCountByNumberTypeAndDate(callerDetails.get(1), "Outgoing", DashboardFragment.startDate, DashboardFragment.endDate);
            long missedCallCount = callRepository.getCallCountByNumberTypeAndDate(callerDetails.get(1), "Missed", DashboardFragment.startDate, DashboardFragment.endDate);
            long rejectedCallCount = callRepository.getCallCountByNumberTypeAndDate(callerDetails.get(1), "Rejected", DashboardFragment.startDate, DashboardFragment.endDate);
            incomingDuration = callRepository.getDurationSumByNumberTypeAndDate(callerDetails.get(1), "Incoming", DashboardFragment.startDate, DashboardFragment.endDate);
            outgoingDuration = callRepository.getDurationSumByNumberTypeAndDate(callerDetails.get(1), "Outgoing", DashboardFragment.startDate, DashboardFragment.endDate);
            // All four call types count toward the total, but only incoming and outgoing add to
            // the duration. For example, 3 incoming, 2 outgoing, 1 missed and 0 rejected give 6
            // calls, while 120 incoming plus 60 outgoing give a total duration of 180.
            totalCalls = incomingCallCount + outgoingCallCount + missedCallCount + rejectedCallCount;
            totalDuration = incomingDuration + outgoingDuration;
        }
    }

    private void bindViews() {
        //namings
        longestCallerName = rootView.findViewById(R.id.tvLongestCallerNameDisplay);
        longestCallerNumber= rootView.findViewById(R.id.tvLongestCallerNumberDisplay);
        longestCallerDuration= rootView.findViewById(R.id.tvLongestCallerDurationDisplay);
        //durations
        incomingDurationView= rootView.findViewById(R.id.tvLongestCallerIncomingDurationDisplay);
        outgoingDurationView= rootView.findViewById(R.id.tvLongestCallerOutgoingDurationDisplay);
        callCountView= rootView.findViewById(R.id.tvLongestCallerCountDisplay);
        //avatar
        callerImage= rootView.findViewById(R.id.tvImageDisplay);
        avatarView= rootView.findViewById(R.id.txtCircelview);

    }


    private void confirmCall(View view){
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.call_message), new CallbackAdapter() {
            @Override
            public void onEnd() {
                // Dials the text shown in the number view, so a number that was given a country
                // code prefix is dialed with it.
                CallUtils.callNumber(getContext(), longestCallerNumber.getText().toString().trim());
            }
        });
    }



    private void initRepository() {
        callRepository= CallLogDbHelper.getInstance(getActivity());
    }



    private void populateViews() {
        if(callerDetails!=null && callerDetails.size()>0) {
            String contactNumber = callerDetails.get(1);
            String photoUri=callerDetails.get(4);
            String contactName = callerDetails.get(0);
            //fetch avatar initial from the name of the contact.if name is empty or null fetch initial from number
            if (contactName!=null && !contactName.equalsIgnoreCase(""))
                initial= contactName.charAt(0);
            else{
                // Falls back to the first digit or '+' of the number when the name is empty, or a
                // blank when the number is empty too.
                initial=callerDetails.get(1).isEmpty() ? ' ' : callerDetails.get(1).charAt(0);
            }
            //load image or text avatar
            if(CallUtils.isBlankText(photoUri)){
                callerImage.setVisibility(View.GONE);
                avatarView.setTitleText(String.valueOf(initial));
                avatarView.setSubtitleText("");
                avatarView.setBackgroundColor(Color.BLACK);
                avatarView.setTitleColor(Color.WHITE);
            }
            else{
                avatarView.setVisibility(View.GONE);
                //adding an image to the profile photo
                Uri myUri = Uri.parse(photoUri);
                callerImage.setImageURI(myUri);
                callerImage.invalidate();
            }
            longestCallerName.setText(callerDetails.get(0));
            // A number without '+' gets '+' and the country code from index 3 put in front. For
            // example, code 44 and number 7700900123 become +447700900123, while a number already
            // holding '+' is shown unchanged.
            if (!callerDetails.get(1).contains("+")) {
                //attaching country code to number
                contactNumber = "+" + callerDetails.get(3) + callerDetails.get(1);
            } else {
                contactNumber = callerDetails.get(1);
            }
            longestCallerNumber.setText(contactNumber);
            longestCallerDuration.setText(CallFormatUtils.formatDuration(totalDuration));
            incomingDurationView.setText(CallFormatUtils.formatDuration(incomingDuration));
            outgoingDurationView.setText(CallFormatUtils.formatDuration(outgoingDuration));
            callCountView.setText(String.valueOf(totalCalls));
            // The dial listener is set only when a caller was found, so the '--' placeholder is
            // never dialed.
            longestCallerNumber.setOnClickListener(this::confirmCall);
        }
        else
        {
            // No caller: the text avatar is shown with the initial field, which this branch never
            // sets, and every text view shows '--'.
            callerImage.setVisibility(View.GONE);
            avatarView.setTitleText(String.valueOf(initial));
            avatarView.setSubtitleText("");
            avatarView.setBackgroundColor(Color.BLACK);
            avatarView.setTitleColor(Color.WHITE);
            longestCallerName.setText("--");
            longestCallerNumber.setText("--");
            longestCallerDuration.setText("--");
            incomingDurationView.setText("--");
            outgoingDurationView.setText("--");
            callCountView.setText("--");
        }

    }

}
