/*
 * Builds the list of the device's active SIM cards and opens the cloud-connect screen for them.
 * onCreateView binds the views, sets up the phone number helper, preferences and a country code,
 * then fills the shared GetSimInfoActivity.simList from MainActivity.activeSims, taking stored
 * details from CallLogDbHelper or building defaults for new SIMs. The adapter shows that same
 * shared list, so refreshSimList only has to reload it and notify the adapter. openConnectFragment
 * sets the shared current page, loads call logs if none are loaded, and shows ConnectCloudFragment
 * with the company code of the first connected SIM.
 */
package app.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.activity.GetSimInfoActivity;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.ScanBarcode;

import app.adapter.SimListAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.model.SimDetails;

import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;

public class ConnectSimListFragment extends Fragment {
    private final String logTag = ConnectSimListFragment.class.getSimpleName();
    private View rootView;
    private ListView simList;
    private TextView emptyView;

    private EditText barcodeInput;
    private Bundle bundle = new Bundle();
    private TelephonyManager telephonyManager;
    private PhoneNumberUtil phoneNumberUtil;

    private AppPreferences preferences;

    /**
     * fcmToken is read from preferences in logDeviceInfo; barcodeContent holds the trimmed scan
     * result from onActivityResult.
     */
    private String fcmToken, barcodeContent;
    private String countryCode;

    /**
     * Wraps the shared static SIM list itself, so refreshSimList can reload that list and just
     * notify this adapter.
     */
    SimListAdapter simAdapter;

    public ConnectSimListFragment() {
    }

    private void logDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceInfo = manufacturer + " " + model;

        fcmToken = preferences.getString("fcm_token");
        String tokenInfo = "getDeviceInfo: " + fcmToken;
    }

    private void bindViews() {
        simList = rootView.findViewById(R.id.lv_simList);
        emptyView = rootView.findViewById(R.id.tv_empty_list);
    }

    /**
     * Must run before loadSimInfo, which needs phoneNumberUtil and countryCode, and before
     * logDeviceInfo, which reads preferences.
     */
    private void initServices() {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        preferences = new AppPreferences(getActivity());

        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            countryCode = telephonyManager.getNetworkCountryIso();

        // When the network reports no country (for example, no network registration), the device
        // locale's country is used instead.
        if (countryCode.equals(""))
            countryCode = getContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * The adapter gets the static list object, not a copy, so later changes made by loadSimInfo
     * show after notifyDataSetChanged; the empty view appears while the list has no items.
     */
    private void setupAdapter() {
        simAdapter = new SimListAdapter(getActivity(), GetSimInfoActivity.simList, this);
        simList.setAdapter(simAdapter);
        simList.setEmptyView(emptyView);
    }

    /**
     * Clears the shared list first, so calling it again does not add duplicates; any exception
     * stops the loop and leaves only the SIMs added so far.
     */
    private void loadSimInfo() {
        GetSimInfoActivity.simList.clear();
        try {
            if (MainActivity.activeSims != null && MainActivity.activeSims.size() > 0 ) {
                for (SubscriptionInfo subInfo : MainActivity.activeSims) {
                    // Stored details are looked up by both ICC ID and subscription ID; a SIM with
                    // no stored row gets defaults below.
                    SimDetails tmpSimItem = CallLogDbHelper.getInstance(requireActivity()).getSimDetails(subInfo.getIccId(), String.valueOf(subInfo.getSubscriptionId()));
                    // SIMs not stored yet get default details
                    if (tmpSimItem == null) {
                        tmpSimItem = new SimDetails();

                        // Slot indexes from the system start at 0, while stored slots start at 1:
                        // slot index 0 becomes slot 1.
                        tmpSimItem.setSlot(subInfo.getSimSlotIndex() + 1);
                        tmpSimItem.setCarrierName(subInfo.getCarrierName().toString());
                        // The country dialing code is looked up only when both the SIM's number
                        // and the region are non-blank.
                        if (!CallUtils.isBlankText(subInfo.getNumber()) && !CallUtils.isBlankText(countryCode)) {
                            try {
                                tmpSimItem.setPhoneNumber("");
                                // The region is upper-cased because libphonenumber expects codes
                                // such as "US", and "us" becomes "US", which gives 1.
                                tmpSimItem.setCountryCode(phoneNumberUtil.getCountryCodeForRegion(countryCode.toUpperCase()));
                            } catch (Exception e) {
                                tmpSimItem.setPhoneNumber("");
                                try {
                                    // The wrapped exception carries the region and number for the
                                    // log; it is only printed, not thrown.
                                    Exception exception = new CustomException("WelcomeActivity country " + countryCode + " number " + subInfo.getNumber(), e);
                                    exception.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                e.printStackTrace();
                            }
                        } else tmpSimItem.setPhoneNumber("");

                        tmpSimItem.setIccId(subInfo.getIccId());
                        tmpSimItem.setSimSubscriptionId(subInfo.getSubscriptionId());
                        // New SIMs start unconnected, so openConnectFragment passes no company code
                        // until one is connected.
                        tmpSimItem.setConnect(false);
                        tmpSimItem.setUserName("");
                    }
                    // Both stored and default items are added, in the order of
                    // MainActivity.activeSims.
                    GetSimInfoActivity.simList.add(tmpSimItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_connect_sim_list, container, false);
        // Views are bound before setupAdapter uses them, and loadSimInfo fills the list before the
        // adapter is attached.
        bindViews();
        initServices();
        logDeviceInfo();
        loadSimInfo();
        setupAdapter();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When the scanner permission is granted, the scanner starts and its result comes back to
        // onActivityResult with request code 153; a denial or any other request code does nothing.
        switch (requestCode) {
            case 154 /*BARCODE_READER_PERMISSION_REQUEST_CODE*/:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), ScanBarcode.class);
                    startActivityForResult(intent, 153 /*BARCODE_READER_REQUEST_CODE*/);
                }
                break;
        }
    }

    /**
     * currentPart is kept in the static GetSimInfoActivity.currentPage; call logs are loaded only
     * when none are loaded yet.
     */
    public void openConnectFragment(int currentPart) {
        GetSimInfoActivity.currentPage = currentPart;
        if (GetSimInfoActivity.callLogs == null || GetSimInfoActivity.callLogs.size() == 0)
            GetSimInfoActivity.loadSimCallLogs(requireActivity());

        ConnectCloudFragment connectCloudFragment = new ConnectCloudFragment();

        Bundle args = new Bundle();
        args.putBoolean("FROM_SETTING", true);
        if (GetSimInfoActivity.simList != null && !GetSimInfoActivity.simList.isEmpty()) {
            try {
                // Picks the first connected SIM; its company code goes to the next screen as
                // "DCC".
                SimDetails simObj = CollectionsKt.first(GetSimInfoActivity.simList, SimDetails::isConnect);
                if (simObj != null)
                    args.putString("DCC", simObj.getCompanyCode());
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
        }
        connectCloudFragment.setArguments(args);
        ((MainActivity) getActivity()).showFragment(connectCloudFragment, false, getString(R.string.connect_cloud), true);
    }

    /**
     * simAdapter is null before onCreateView runs, so the list is then reloaded without a notify.
     */
    public void refreshSimList() {
        loadSimInfo();
        if (simAdapter != null)
            simAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only a successful scan result with a non-blank "barcode_content" extra is used, and
            // the value is trimmed: "  AB12 " becomes "AB12".
            if (requestCode == 153 /*BARCODE_READER_REQUEST_CODE*/ && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getExtras() != null && data.getExtras().getString("barcode_content") != null && data.getExtras().getString("barcode_content").trim().length() > 0) {
                        barcodeContent = data.getExtras().getString("barcode_content").trim();
                        barcodeInput.setText(barcodeContent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
