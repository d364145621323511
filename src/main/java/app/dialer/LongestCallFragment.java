/*
 * Shows the single longest call in the dashboard's date range: avatar or initial, name, number,
 * duration, call type, date and time. showLongestCall reads a list of strings from
 * CallLogDbHelper.getLongestCallInRange and takes fields by fixed index (0 name, 1 number, 2
 * duration, 3 type, 4 date, 5 time, 6 image uri), falling back to "--" placeholders when nothing
 * comes back. Tapping the number opens a confirmation dialog whose callback dials it through
 * CallUtils.callNumber.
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
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.callback.CallbackAdapter;

import java.util.ArrayList;

public class LongestCallFragment extends Fragment {

    private TextView durationText, timeText, nameText, numberText, dateText, typeText;
    CallLogDbHelper callDb;
    private View rootView;
    private CircleImageView avatarImage;
    /**
     * Set on each load in showLongestCall from the name or number and shown in the avatar circle.
     */
    char initial;
    private CircleView avatarCircle;

    private void bindViews() {
        nameText = (TextView) rootView.findViewById(R.id.tvLongestCallerNameDisplay);
        numberText = (TextView) rootView.findViewById(R.id.tvLongestCallerNumberDisplay);
        durationText = (TextView) rootView.findViewById(R.id.tvLongestCallerDurationDisplay);
        typeText = (TextView) rootView.findViewById(R.id.tvLongestCallerCallType);
        dateText = (TextView) rootView.findViewById(R.id.tvLongestCallerCallDate);
        timeText = (TextView) rootView.findViewById(R.id.tvLongestCallerCallTime);
        avatarImage = rootView.findViewById(R.id.tvImageDisplay);
        avatarCircle = rootView.findViewById(R.id.txtCircelview);

    }

    private void initDb() {
        callDb = CallLogDbHelper.getInstance(getActivity());
    }

    private void showLongestCall() {
        ArrayList<String> dataList = callDb.getLongestCallInRange(
                DashboardFragment.excludeFlag,
                DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);


        // A null or empty result means no call in range; a non-empty list must hold at least seven
        // entries because index 6 is read.
        if (dataList != null && dataList.size() > 0) {

            String contactNumber = dataList.get(1);
            String imageUri = dataList.get(6);
            String contactName = dataList.get(0);
            // Without a name the avatar letter comes from the number, or a blank when the number
            // is empty as well.
            if (!contactName.equals("")) {

                // For a name "Ana" the initial is 'A'; with an empty name and number "123" it is
                // '1'.
                initial = dataList.get(0).charAt(0);
            } else {

                initial = dataList.get(1).isEmpty() ? ' ' : dataList.get(1).charAt(0);
            }

            // Without an image uri the image view is hidden and the circle shows the initial in
            // white on black; with one, the circle is hidden and the image is shown instead.
            if (CallUtils.isBlankText(imageUri)) {
                avatarImage.setVisibility(View.GONE);
                avatarCircle.setTitleText(String.valueOf(initial));
                avatarCircle.setSubtitleText("");
                avatarCircle.setBackgroundColor(Color.BLACK);
                avatarCircle.setTitleColor(Color.WHITE);


            } else {

                avatarCircle.setVisibility(View.GONE);
                // The stored uri string is parsed and loaded directly, and invalidate requests a
                // redraw with the new image.
                avatarImage.setImageURI(Uri.parse(imageUri));
                avatarImage.invalidate();
            }

            nameText.setText(dataList.get(0));
            numberText.setText(dataList.get(1));
            durationText.setText(dataList.get(2));

            // The stored date is expected in yyyy-MM-dd form and is shown as "dd MMM, yyyy"; type
            // and time are shown as stored.
            String logDate = DateUtils.reformatDate("yyyy-MM-dd", "dd MMM, yyyy", dataList.get(4));

            dateText.setText(logDate);


            typeText.setText(dataList.get(3));
            timeText.setText(dataList.get(5));


        } else {
            // With no result the image view is hidden, the circle shows "-" and every text field
            // shows "--".
            avatarImage.setVisibility(View.GONE);
            avatarCircle.setTitleText("-");
            avatarCircle.setSubtitleText("");
            avatarCircle.setBackgroundColor(Color.BLACK);
            avatarCircle.setTitleColor(Color.WHITE);
            nameText.setText("--");
            numberText.setText("--");

            durationText.setText("--");

            dateText.setText("--");
            typeText.setText("--");

            timeText.setText("--");
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater,

                             ViewGroup container,

                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_longest_call, container, false);
        bindViews();

        // Consumes clicks on the background view
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // initDb must come before showLongestCall, which queries callDb.
        initDb();
        showLongestCall();

        numberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only opens a confirmation dialog; dialing is deferred to the callback's
                // onEnd.
                DialogHelper.showConfirmDialog(getActivity(), getContext().getResources().getString(R.string.call_message),
                        new CallbackAdapter() {
                            @Override
                            public void onEnd() {

                                // call number
                                CallUtils.callNumber(getContext(), numberText.getText().toString().trim());
                            }
                        }
                );


            }
        });
        return rootView;
    }
}
