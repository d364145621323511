/*
 * Lets the user pick how often sync notifications recur, from 2 to 12 hours in 2-hour steps,
 * stored in minutes under a preference key. onViewCreated checks the radio button for the stored
 * interval before it attaches the change listener, so restoring the selection saves and
 * reschedules nothing. Each user change saves the new minutes and logs the interval's label. On a
 * new thread, it then cancels and re-enqueues the work named after SCHEDULE_HOUR_SYNC.
 */
package app.dialer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.work.ExistingWorkPolicy;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;

public class SyncNotificationFragment extends Fragment {

    private RadioGroup syncRadioGroup;
    private RadioButton radio2Hour,radio4Hour,radio6Hour,radio8Hour,radio10Hour,radio12Hour;
    private TextView infoText;
    /**
     * Set in onAttach; onCreateView uses it to get the preferences, which relies on attach coming
     * first.
     */
    private Context context;
    private AppPreferences preferences;


    private void bindListeners()
    {
        syncRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onPeriodChanged(group,checkedId));
    }


    /**
     * A stored value that matches no listed interval falls to the default and checks the 2-hour
     * button.
     */
    private void showSelectedPeriod()
    {
        infoText.setText(R.string.sync_notification_hour);
        AppConstants.SyncInterval syncInterval = AppConstants.SyncInterval.fromMinutes(preferences.getLong("not_sync_notification_hour_period"));

        switch (syncInterval)
        {
            case _2_HOUR:
                radio2Hour.setChecked(true);
                break;
            case _4_HOUR:
                radio4Hour.setChecked(true);
                break;
            case _6_HOUR:
                radio6Hour.setChecked(true);
                break;
            case _8_HOUR:
                radio8Hour.setChecked(true);
                break;
            case _10_HOUR:
                radio10Hour.setChecked(true);
                break;
            case _12_HOUR:
                radio12Hour.setChecked(true);
                break;
            default:
                radio2Hour.setChecked(true);


        }

    }



    /**
     * Maps the checked button id to an interval, treating any other id as 2 hours, then saves that
     * interval's minutes.
     */
    private void onPeriodChanged(RadioGroup group, int checkedId) {

        AppConstants.SyncInterval syncInterval;


        if (checkedId == radio2Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._2_HOUR;
        } else if (checkedId == radio4Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._4_HOUR;
        } else if (checkedId == radio6Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._6_HOUR;
        } else if (checkedId == radio8Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._8_HOUR;
        }
        else if (checkedId == radio10Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._10_HOUR;
        }
        else if (checkedId == radio12Hour.getId()) {
            syncInterval = AppConstants.SyncInterval._12_HOUR;
        }
        else {
            syncInterval = AppConstants.SyncInterval._2_HOUR;
        }

        preferences.saveLong("not_sync_notification_hour_period", syncInterval.getMinutes());

        // The ErrorLogger is built only to record the message; a failure is printed so that saving
        // and rescheduling still run.
        try {
            new ErrorLogger(context, "Sync Notification Hour update >>> " + syncInterval.getLabel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        scheduleSync();


    }

    /**
     * Cancels any work under the SCHEDULE_HOUR_SYNC name, then schedules it again with the period
     * from CallUtils.getNotSyncNotificationPeriod. REPLACE also replaces any pending work with the
     * same name.
     */
    private void saveSyncPeriod() {
        WorkScheduler.CompressWorkChecker.cancelWork(context,AppConstants.SyncMode.SCHEDULE_HOUR_SYNC.name());
        WorkScheduler.CompressWorkChecker.scheduleWork(context,CallUtils.getNotSyncNotificationPeriod(context),false,AppConstants.SyncMode.SCHEDULE_HOUR_SYNC, ExistingWorkPolicy.REPLACE);
    }


    private  void scheduleSync() {
        // Reschedule the sync work in a background thread
        new Thread(this::saveSyncPeriod).start();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses a shared settings layout: hides its screen group and toolbar and shows only the
        // sync group.
        View v=inflater.inflate(R.layout.activity_set_default_screen, container, false);
        v.findViewById(R.id.rgScreen).setVisibility(View.GONE);
        syncRadioGroup=v.findViewById(R.id.rg_sync_notification);
        syncRadioGroup.setVisibility(View.VISIBLE);
        radio2Hour=v.findViewById(R.id.rb2hour);
        radio4Hour=v.findViewById(R.id.rb4hour);
        radio6Hour=v.findViewById(R.id.rb6hour);
        radio8Hour=v.findViewById(R.id.rb8hour);
        radio10Hour=v.findViewById(R.id.rb10hour);
        radio12Hour=v.findViewById(R.id.rb12hour);
        infoText=v.findViewById(R.id.tv_info);
        preferences=AppPreferences.getInstance(context);
        v.findViewById(R.id.include_toolbar).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before bindListeners, so that setChecked here fires no change listener.
        showSelectedPeriod();
        bindListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
    }
}
