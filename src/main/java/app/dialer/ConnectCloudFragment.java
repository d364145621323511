/*
 * Drives one page of a per-SIM setup flow. The user enters a name, country code, phone number,
 * company code and optional employee code for the SIM at GetSimInfoActivity.currentPage, and each
 * validator writes its value into that shared SimDetails entry as it passes. A Connect tap either
 * launches SimVerificationActivity (Android Q and later) or uses the ICC id already stored, then
 * runs connectSim, checkCompanyCode, addDevice and onAddDeviceResponse in that order. On success
 * completeDeviceSetup stores the entry locally and may pull cloud call logs and push local call
 * history. State is shared through static fields of GetSimInfoActivity and SimVerificationActivity
 * and the static savedDcc.
 */
package app.dialer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.work.ExistingWorkPolicy;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.santalu.maskedittext.MaskEditText;
import com.santalu.maskedittext.MaskTextWatcher;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.DateSelectionActivity;
import com.rallevo.callyzerbiz.activity.GetSimInfoActivity;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.ScanBarcode;
import com.rallevo.callyzerbiz.activity.SimVerificationActivity;
import com.rallevo.callyzerbiz.activity.SyncCallActivity;
import com.rallevo.callyzerbiz.activity.WelcomeActivity;
import com.rallevo.callyzerbiz.services.FileUploadService;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.CallLogReader;
import app.call.util.NetworkStatus;
import app.call.util.NotificationHelper;
import app.call.util.SyncCallHistory;
import app.api.ApiCallServices;
import app.callback.CallbackAdapter;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method reads or writes GetSimInfoActivity.simList at index
 * GetSimInfoActivity.currentPage, so that list must be non-null and the index in range whenever a
 * listener, callback or delayed post runs.
 */
public class ConnectCloudFragment extends Fragment {


    /**
     * Bound to the main looper so that work coming back on the background thread in
     * getRecordFromCloud can dismiss dialogs, and so that later steps can be queued with a
     * one-second delay.
     */
    Handler mainHandler;
    /**
     * Collects the call-log request parameters and the server reply for error logging;
     * getRecordFromCloud replaces it on each call.
     */
    private StringBuilder stringBuilder;
    AppPreferences preferences;
    private Context context;
    private View rootView;
    private EditText countryCodeInput, phoneInput, userNameInput, employeeCodeInput;
    /**
     * Filled by connectSim from the current SimDetails entry and read later by addDevice, so
     * addDevice depends on connectSim having run first; an override retry reuses the same values.
     */
    private String deviceModel, fcmToken, userName, mobile, countryCode, companyCode;
    private TextView cloudCompanyNameText, syncInfoText;
    private TextView simSlotText, simCompanyText;
    private TextView scanButton, connectButton, skipButton, skipInfoText;
    private MaskEditText dccInput;
    private MaskTextWatcher dccMaskWatcher;
    private LinearLayout scannerLayout, cloudSuccessLayout, syncInfoLayout;
    /**
     * Holds one "true" or "false" string per SIM, in simList order, rebuilt from isConnect.
     * Callers use contains("true") to mean that at least one SIM is already connected.
     */
    private final ArrayList<String> simSelectionFlags = new ArrayList<>();
    /**
     * Public and static, so it outlives this fragment; the verification result callback resets it
     * to empty on OK and on cancel.
     */
    public static String pendingSimNumber = "";
    private boolean fromSettings = false;
    /**
     * Static, so it carries over between pages and fragment instances. Once it is set,
     * showEditableState fills in the company code field and locks it, so every SIM in one setup
     * uses the same code.
     */
    private static String savedDcc;
    /**
     * isOverride becomes part of the add-device request body; deviceAddPending is true from the
     * moment addDevice sends a request until a successful reply, and onDestroy checks it.
     */
    private boolean isOverride = false, deviceAddPending = false;
    private TextView progressText;
    private Dialog loadingDialog, progressDialog;
    CallLogDbHelper database;
    private ArrayList<CallLogDetailsItem> logsForUpdate;
    /**
     * Created inside the worker thread in getRecordFromCloud, each time a non-empty log array
     * arrives.
     */
    private SimpleDateFormat appDateFormat, appTimeFormat, dbDateFormat;
    private TextView shareLogText;
    private TextInputLayout employeeCodeLayout;
    private MaterialTextView setupDifficultyText, signUpText;
    /**
     * Receives the SimVerificationActivity result; a successful result stores the ICC id on the
     * current entry and continues with connectSim.
     */
    private ActivityResultLauncher<Intent> launcherSimVerify;

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach; initializeComponent swaps it for the host activity once
        // one is available.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 204 is the request code openBarcodeScanner uses when it asks for the camera. Only a
        // grant opens the scanner again; a denial or an empty result array leaves the page
        // unchanged.
        if (requestCode == 204) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBarcodeScanner();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connect_cloud, container, false);
        // readArguments has to run before findViews, because findViews reads fromSettings to
        // decide whether the version label and the share-log link are shown.
        readArguments();
        findViews();
        initializeComponent();
        // Listeners are attached and fields filled only when the shared SIM list has entries;
        // otherwise the inflated layout is returned as is.
        if (GetSimInfoActivity.simList != null && GetSimInfoActivity.simList.size() > 0) {
            setListener();
            // Both conditions must hold: a verification call was placed, and this page is the one
            // it was placed from. In that case resumeAfterCall keeps the typed values. Otherwise
            // updateSimFields reloads the page from the list, and that may clear an unconnected
            // entry.
            if (SimVerificationActivity.callPlaced && GetSimInfoActivity.currentPage == GetSimInfoActivity.lastCallPos) {
                resumeAfterCall();
            } else {
                updateSimFields();
            }


        }
        return rootView;
    }

    /**
     * Shows the page as it stands after a verification call: the verified flags are rebuilt and the
     * matching state is shown, leaving the entered fields as they are.
     */
    public void resumeAfterCall() {
        simSelectionFlags.clear();
        for (SimDetails item : GetSimInfoActivity.simList) {
            simSelectionFlags.add(item.isConnect() ? "true" : "false");
        }
        // Skip controls are only managed during first-time setup; the settings flow leaves them as
        // findViews set them.
        if (!fromSettings) {
            setSkipVisibility();
        }
        if (GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).isConnect()) {
            showSyncedState();
        } else {
            showEditableState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The token is removed only when the last add-device request never succeeded
        // (onAddDeviceResponse clears the flag) and no SIM ended up connected.
        if (deviceAddPending) {
            if (!simSelectionFlags.contains("true")) {
                preferences.removeKey("Auth_token");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void findViews() {
        simSlotText = rootView.findViewById(R.id.tv_sim_slot);
        simCompanyText = rootView.findViewById(R.id.tv_sim_company);
        countryCodeInput = rootView.findViewById(R.id.ed_country_code);
        dccInput = rootView.findViewById(R.id.ed_dcc);
        // The watcher is attached to the field only later, in setListener. validateDcc reads the
        // value back through this watcher's unformat so that the mask characters are not saved.
        dccMaskWatcher = new MaskTextWatcher(dccInput, "###-####-####");
        // With the AllCaps filter, typed letters reach the field in upper case; validateDcc
        // upper-cases the stored code again anyway.
        dccInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        phoneInput = rootView.findViewById(R.id.ed_phone_no);
        userNameInput = rootView.findViewById(R.id.ed_user_name);
        scannerLayout = rootView.findViewById(R.id.layout_scaner);
        cloudCompanyNameText = rootView.findViewById(R.id.tv_cloud_com_name);
        cloudSuccessLayout = rootView.findViewById(R.id.layout_cloud_sucess);
        scanButton = rootView.findViewById(R.id.btnscan);
        connectButton = rootView.findViewById(R.id.btn_connect);
        skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setVisibility(View.GONE);
        skipInfoText = rootView.findViewById(R.id.tv_skip_info);
        skipInfoText.setVisibility(View.GONE);
        syncInfoText = rootView.findViewById(R.id.tv_sync_info);
        syncInfoLayout = rootView.findViewById(R.id.layout_sync_info);
        syncInfoLayout.setVisibility(View.GONE);
        TextView version = rootView.findViewById(R.id.tv_version);
        shareLogText = rootView.findViewById(R.id.tv_share_log);
        // Settings mode hides the version label and the share-log link; first-time setup shows the
        // version label.
        if (!fromSettings) {
            version.setText("v1.17.11");
            version.setVisibility(View.VISIBLE);
        } else {
            version.setVisibility(View.GONE);
            shareLogText.setVisibility(View.GONE);
        }
        SpannableString spannableString = new SpannableString(getString(R.string.share_log));
        // The underline spans the whole share-log string, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        shareLogText.setText(spannableString);
        employeeCodeInput = rootView.findViewById(R.id.ed_emp_code);
        employeeCodeLayout = rootView.findViewById(R.id.layout_emp_code);
        setupDifficultyText = rootView.findViewById(R.id.tv_setup_difficulty);
        signUpText = rootView.findViewById(R.id.tv_sign_up);
    }

    private void setListener() {
        // Once attached, later setText calls (from updateSimFields, the barcode result and
        // showEditableState) also pass through the mask.
        dccInput.addTextChangedListener(dccMaskWatcher);
        scanButton.setOnClickListener(view -> openBarcodeScanner());
        connectButton.setOnClickListener(this::onConnectClicked);
        skipButton.setOnClickListener(this::onSkipClicked);
        shareLogText.setOnClickListener(this::onShareLogClicked);
        setupDifficultyText.setOnClickListener(this::onHelpVideoClick);
        String message = getString(R.string.no_device_code_signup_txt);
        String signUp = getString(R.string.signup_txt);
        SpannableString spannableString = new SpannableString(message + signUp);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens a fixed sign-up address through a chooser built from the host activity.
                CallUtils.openWithChooser(requireActivity(), "https://www.product.example");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                // Draws the link in the primary color and underlined, using the context field,
                // which is set by this point.
                ds.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        };
        // Only the trailing sign-up words are clickable: the span starts at the total length minus
        // signUp.length(). For example, a 30-character message followed by a 7-character sign-up
        // text gives a span from 30 to 37.
        spannableString.setSpan(clickableSpan, spannableString.length() - signUp.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signUpText.setText(spannableString);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan's
        // onClick.
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeComponent() {

        if (getActivity() != null) {
            // The host activity is preferred as the context because it can show dialogs and launch
            // activities.
            context = getActivity();
        }
        preferences = new AppPreferences(context);
        database = CallLogDbHelper.getInstance(context);
        mainHandler = new Handler(Looper.getMainLooper());

        // This registration runs from onCreateView, so every new view hierarchy registers a fresh
        // launcher.
        launcherSimVerify = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result != null) {
                    try {
                        StringBuilder resultInfo = new StringBuilder(">>>>>>>>>>>>>>>>SIM VERIFICATION<<<<<<<<<<<<<<<<<<<<");
                        // An OK result carries the phone account id, the SIM number and the
                        // selected option index. The comparison with the typed number below only
                        // goes into the log and does not stop the connect.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            String uniqueSimId = result.getData().getStringExtra("phone_account_id");
                            String simMobile = result.getData().getStringExtra("sim_number");
                            int pos = result.getData().getIntExtra("selectedOption", -1);
                            resultInfo.append("\n selected option:=").append(pos);
                            if (simMobile.equalsIgnoreCase(phoneInput.getText().toString())) {
                                resultInfo.append("\t number is matched");
                            } else {
                                resultInfo.append("\t number is not matched, number from intent:=").append(simMobile).append("\t from array:=").append(phoneInput.getText().toString());
                            }
                            // The size check keeps the get inside the list. A blank ICC id, or a
                            // page past the end of the list, logs the details and shows a toast
                            // instead of connecting.
                            if (!CallUtils.isBlankText(uniqueSimId) && GetSimInfoActivity.simList != null && GetSimInfoActivity.simList.size() > GetSimInfoActivity.currentPage) {
                                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setIccId(uniqueSimId);
                                connectSim();
                            } else {
                                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                resultInfo.append("Icc is null or empty and skip also is false").append("\tposition").append(GetSimInfoActivity.currentPage).append("\t item:=").append(GetSimInfoActivity.simList != null ? GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage) : "simArray is null");
                                new ErrorLogger(context, resultInfo.toString());
                            }
                            // The pending number is reset on OK and on cancel; other result codes
                            // leave it as it was.
                            pendingSimNumber = "";
                        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            pendingSimNumber = "";
                        } else {
                            // Any other result code is logged together with the current entry, and
                            // the user is asked to try again later.
                            resultInfo.append("Result is not matched on activity result").append("\tposition").append(GetSimInfoActivity.currentPage).append("\t item:=").append(GetSimInfoActivity.simList != null ? GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage) : "simArray is null");
                            new ErrorLogger(context, resultInfo.toString());
                            Toast.makeText(context, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            new ErrorLogger(context, e);
                            throw new CustomException(e);
                        } catch (Exception inner) {
                            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    new ErrorLogger(context, "Intent result for sim verification is null");
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // When no company code is remembered yet, it takes the code of the first connected SIM in
        // list order. For example, with entries [unconnected, connected with code X], savedDcc
        // becomes X trimmed. This loop runs before the null check in onCreateView, so simList must
        // already be non-null here.
        if (CallUtils.isBlankText(savedDcc)) {
            for (int i = 0; i < GetSimInfoActivity.simList.size(); i++) {
                SimDetails simDetails = GetSimInfoActivity.simList.get(i);
                if (simDetails.isConnect()) {
                    savedDcc = simDetails.getCompanyCode().trim();
                    break;
                }
            }
        }

    }

    /**
     * The employee code is optional: a blank field stores an empty code and passes. A non-blank
     * value is trimmed and checked against a pattern of ASCII letters, digits, whitespace and a
     * fixed set of symbols. A period or a comma is not in that set, so "EMP.01" fails and shows an
     * error on the field.
     */
    boolean validateEmployeeCode() {
        if (employeeCodeInput.getText() != null && !CallUtils.isBlankText(employeeCodeInput.getText().toString())) {
            String employeeCode = employeeCodeInput.getText().toString().trim();
            if (!employeeCode.matches("^[A-Za-z0-9$&+=?@#|'<>^*()%!:_`\\-\\s\\/\\\\]*$")) {
                employeeCodeInput.setError("Please enter valid employee code");
                return false;
            } else {
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setEmployeeCode(employeeCode.trim());
            }
        } else {
            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setEmployeeCode("");
        }
        return true;
    }

    private void onConnectClicked(View v) {
        try {
            // The checks run in a fixed order, and each validator stores its value on the current
            // entry as it passes. Fields checked before a failing one stay written to the shared
            // entry even though the connect stops.
            boolean validName = false, validCountryCode = false, validPhone = false, validDcc = false;
            validName = validateName(userNameInput);
            // The && makes the country code check run only after a valid name, so the user sees
            // one field error at a time.
            validCountryCode = validName && validateCountryCode(countryCodeInput);
            if (validName && validCountryCode) {
                validPhone = validatePhoneNumber(phoneInput);
                if (validPhone) {
                    // This uniqueness check compares the numbers stored in the list, and that
                    // includes the number validatePhoneNumber has just written for this page.
                    if (isSimNumberUnique()) {
                        // Short-circuit: an invalid employee code skips the company code check
                        // entirely.
                        validDcc = validateEmployeeCode() && validateDcc(dccInput);
                        if (validDcc) {
                            // On a page that is already connected the button reads "Next" (set in
                            // showSyncedState) and only moves the flow forward; in settings mode
                            // showSyncedState hides it.
                            if (GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).isConnect()) {
                                if (!fromSettings) {
                                    proceedAfterVerify();
                                }
                                return;
                            }
                            // From Android Q, SimVerificationActivity gets the number, the country
                            // code, the settings flag and the page index. callPlaced is reset
                            // before launch, so the resume check in onCreateView only reflects
                            // this launch; launcherSimVerify's callback continues the flow.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Intent intentVerify = new Intent(context, SimVerificationActivity.class);
                                intentVerify.putExtra("sim_number", phoneInput.getText().toString().trim());
                                intentVerify.putExtra("sim_country_code", countryCodeInput.getText().toString().trim());
                                intentVerify.putExtra("fromSetting", fromSettings);
                                intentVerify.putExtra("listPos", GetSimInfoActivity.currentPage);
                                SimVerificationActivity.callPlaced = false;
                                launcherSimVerify.launch(intentVerify);
                            } else {
                                // Before Android Q there is no verification screen, so connecting
                                // needs an ICC id already stored on the entry; without one the
                                // case is logged and a toast is shown.
                                if (!CallUtils.isBlankText(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId())) {
                                    connectSim();
                                } else {
                                    new ErrorLogger(context, "sim icc id is null on below android Q device,\t SIM details:=" + GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).toString());
                                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    } else {
                        phoneInput.setError(getString(R.string.same_number_error));
                    }

                }
            }
        } catch (Exception e) {
            // Exceptions from the whole validation chain are printed and not shown to the user.
            e.printStackTrace();
        }

    }


    private void onSkipClicked(View v) {
        skipNumber();
    }

    private void onHelpVideoClick(View v) {
        CallUtils.openWithChooser(requireActivity(), "https://video.example/setup-help");
    }

    private void onShareLogClicked(View v) {
        scheduleLogEmail();
    }

    private void scheduleLogEmail() {
        NetworkStatus status = new NetworkStatus(context);
        if (status.isConnected()) {
            // Uses job id 0, so JobScheduler replaces any pending job with the same id. The job
            // may start after 1 second, must run by 2 seconds, and accepts any network.
            JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, FileUploadService.class))
                    .setRequiresCharging(false)
                    .setMinimumLatency(1000)
                    .setOverrideDeadline(2000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.schedule(builder.build());
                // The toast appears as soon as the job is scheduled, not when the upload finishes.
                // If no JobScheduler service is returned, nothing is scheduled and no message is
                // shown.
                Toast.makeText(context, "Log file email has been sent", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "" + getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Checks the number with the country code first, then checks that it belongs to the region
     * libphonenumber maps to that code. Integer.parseInt is safe here because validateCountryCode
     * has already passed. For code "1", libphonenumber's main region is "US", so a Canadian number
     * fails the first check and is then accepted by the "CA" retry.
     */
    private boolean isValidForCountry(String phone, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String region = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

        if (CallUtils.isValidNumberWithCode(phone, countryCode)) {
            boolean isInCountry = CallUtils.isNumberInCountry(context, "+" + countryCode + phone, region);
            if (!isInCountry && countryCode.equalsIgnoreCase("1")) {
                isInCountry = CallUtils.isNumberInCountry(context, "+" + countryCode + phone, "US");
                if (!isInCountry) {
                    isInCountry = CallUtils.isNumberInCountry(context, "+" + countryCode + phone, "CA");
                }
            }
            return isInCountry;
        } else {
            return false;
        }
    }

    //region Validation
    private boolean validateName(EditText nameInput) {
        // The name is stored trimmed; a name made only of spaces counts as empty.
        if (nameInput.getText().toString().trim().length() > 0) {
            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setUserName(nameInput.getText().toString().trim());
            return true;
        } else {
            showFieldError(nameInput, getString(R.string.feedback_name));
            return false;
        }
    }

    private boolean validateDcc(MaskEditText companyCode) {
        try {
            if (companyCode.getText() != null && companyCode.getText().toString().trim().length() > 0) {
                // The stored code is unmasked and upper-cased with Locale.ENGLISH, so device
                // locales such as Turkish cannot change how letters map.
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCompanyCode(dccMaskWatcher.unformat(companyCode.getText()).toUpperCase(Locale.ENGLISH));
                return true;
            } else {
                showFieldError(companyCode, getString(R.string.company_code_error));
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            showFieldError(companyCode, getString(R.string.company_code_error));
            return false;
        }

    }

    private boolean validateCountryCode(EditText countryCodeInput) {
        // First the length must be 1 to 4 characters after trimming; "12345" gets the length
        // error. Then the pattern needs a leading digit 1-9 and up to three more digits, so "091"
        // and "+91" get the plus-sign error while "91" passes and is stored as an int.
        if (countryCodeInput.getText().toString().trim().length() <= 0 || countryCodeInput.getText().toString().trim().length() > 4) {
            showFieldError(countryCodeInput, getString(R.string.country_code_error));
            return false;
        } else if (!countryCodeInput.getText().toString().trim().matches("^([1-9](\\d{1,3})?)$")) {
            showFieldError(countryCodeInput, getString(R.string.country_code_plus_error));
            return false;
        } else {
            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCountryCode(Integer.parseInt(countryCodeInput.getText().toString().trim()));
            return true;
        }
    }

    private boolean validatePhoneNumber(EditText phoneInput) {
        String phone = phoneInput.getText().toString().trim();
        // The trimmed number must be 4 to 15 characters long; anything else gets the generic phone
        // error before the format checks.
        if (phone.length() <= 3 || phone.length() > 15) {
            showFieldError(phoneInput, getString(R.string.feedback_Phone));
            return false;
        }
        String countryCode = countryCodeInput.getText().toString().trim();
        // Normally the first digit must be 1-9. A leading 0 is accepted only when the typed
        // country code is listed in AppConstants.excludedNumbers, so "0123456" passes for a listed
        // code and fails otherwise.
        if (!phone.matches("^([1-9]\\d{3,15})$")) {
            if (!(AppConstants.excludedNumbers.contains(countryCode) && phone.matches("^([0-9]\\d{3,15})$"))) {
                showFieldError(phoneInput, getString(R.string.phone_no_format_validation_error));
                return false;
            }
        }
        if (isValidForCountry(phone, countryCode)) {
            // The number is stored with all whitespace removed.
            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setPhoneNumber(phoneInput.getText().toString().replaceAll("\\s+", "").trim());
            return true;
        } else {
            try {
                // A number that fails the region check is logged together with its country code
                // before the field error is shown.
                new ErrorLogger(context, "PhoneNumber parse false ,where number:=" + phoneInput.getText().toString().trim() + "\t" + countryCodeInput.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            showFieldError(phoneInput, getString(R.string.feedback_Phone));
            return false;
        }
    }

    // A number filled in on more than one SIM makes the setup invalid
    private boolean isSimNumberUnique() {
        // Compares every pair of stored numbers, i < j, with exact string equality and skips blank
        // entries so unfilled SIMs never collide. For example, stored numbers ["98765", "",
        // "98765"] match at pair (0, 2) and return false. The country code is not part of the
        // comparison.
        if (GetSimInfoActivity.simList.size() > 1) {
            for (int i = 0; i < GetSimInfoActivity.simList.size() - 1; i++) {
                for (int j = i + 1; j < GetSimInfoActivity.simList.size(); j++) {
                    if (GetSimInfoActivity.simList.get(i).getPhoneNumber().trim().length() > 0
                            && GetSimInfoActivity.simList.get(j).getPhoneNumber().trim().length() > 0
                            && GetSimInfoActivity.simList.get(i).getPhoneNumber().equals(GetSimInfoActivity.simList.get(j).getPhoneNumber())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    //endregion


    //region Setup / Verification UI

    public void updateSimFields() {
        // An unconnected entry that was not restored from saved state is blanked, and the field
        // errors are cleared, so opening the page starts from empty fields. Connected or restored
        // entries keep their values.
        if (GetSimInfoActivity.simList != null && GetSimInfoActivity.simList.size() > 0) {
            if (!GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).isConnect() && !GetSimInfoActivity.restoredFromState) {
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setUserName("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCountryCode(0);
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setPhoneNumber("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCompanyCode("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setEmployeeCode("");
                userNameInput.setError(null);
                countryCodeInput.setError(null);
                dccInput.setError(null);
                phoneInput.setError(null);
                employeeCodeInput.setError(null);
            }
            SimDetails item = GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage);
            // Flags are rebuilt before setSkipVisibility, which reads them.
            simSelectionFlags.clear();
            for (SimDetails sim : GetSimInfoActivity.simList) {
                simSelectionFlags.add(sim.isConnect() ? "true" : "false");
            }
            if (!fromSettings) {
                setSkipVisibility();
            }
            simSlotText.setText(String.valueOf(item.getSlot()));
            userNameInput.setText(item.getUserName().trim());
            simCompanyText.setText(item.getCarrierName());
            phoneInput.setText(item.getPhoneNumber().trim());
            employeeCodeInput.setText(item.getEmployeeCode());
            // A stored country code of 0 means none is set, so the field falls back to the calling
            // code libphonenumber gives for WelcomeActivity.countryIso; any exception there leaves
            // the field empty.
            if (item.getCountryCode() > 0) {
                countryCodeInput.setText(String.valueOf(item.getCountryCode()));
            } else {
                try {
                    countryCodeInput.setText(String.valueOf(WelcomeActivity.phoneUtil.getCountryCodeForRegion(WelcomeActivity.countryIso.toUpperCase())));
                } catch (Exception e) {
                    e.printStackTrace();
                    countryCodeInput.setText("");
                }

            }
            cloudCompanyNameText.setText(item.getWebCustomerName());
            dccInput.setText(item.getCompanyCode().trim());
            // A connected entry switches the page to its read-only state. The employee code row
            // stays visible only when that entry has a code, since showSyncedState does not touch
            // the row.
            if (item.isConnect()) {
                showSyncedState();
                if (!CallUtils.isBlankText(item.getEmployeeCode())) {
                    employeeCodeLayout.setVisibility(View.VISIBLE);
                } else {
                    employeeCodeLayout.setVisibility(View.GONE);
                }
            } else {
                showEditableState();
            }
        }

    }


    /**
     * With at least one SIM connected, skip is shown only when the device has more than one SIM,
     * and this method never hides it in that case. With none connected, skip is hidden on the last
     * page and shown elsewhere. For example, with two SIMs and none connected, page 0 shows skip
     * and page 1 hides it, so the last SIM cannot be skipped.
     */
    public void setSkipVisibility() {
        if (simSelectionFlags.contains("true")) {
            if (GetSimInfoActivity.simList.size() > 1) {
                skipButton.setVisibility(View.VISIBLE);
                skipInfoText.setVisibility(View.VISIBLE);
            }
        } else {
            if (GetSimInfoActivity.currentPage == GetSimInfoActivity.simList.size() - 1) {
                skipButton.setVisibility(View.GONE);
                skipInfoText.setVisibility(View.GONE);
            } else {
                skipButton.setVisibility(View.VISIBLE);
                skipInfoText.setVisibility(View.VISIBLE);
            }
        }
    }

    //endregion

    private void connectSim() {
        // Copies the current entry into the fields addDevice sends, so a later override retry
        // reuses exactly these values.
        deviceModel = android.os.Build.MANUFACTURER
                + " " + android.os.Build.MODEL;
        // A blank stored FCM token is replaced by a fixed literal, so the request always carries
        // some value.
        fcmToken = !CallUtils.isBlankText(preferences.getString("fcm_token")) ? preferences.getString("fcm_token") : "abcd";
        userName = GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getUserName().trim();
        mobile = GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getPhoneNumber().replaceAll("\\s+", "").trim();
        countryCode = String.valueOf(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getCountryCode());
        companyCode = GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getCompanyCode().trim();
        NetworkStatus status = new NetworkStatus(context);
        if (status.isConnected()) {
            // Clearing callPlaced here means a rebuilt view will not resume the verification flow
            // again.
            SimVerificationActivity.callPlaced = false;
            if (!CallUtils.isBlankText(fcmToken)) {
                // A fresh connect always starts without override; only a confirmed override dialog
                // sets it.
                isOverride = false;
                checkCompanyCode(companyCode);
            } else {
                Toast.makeText(context, "FCM Token is null or empty", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Offline, any loading dialog is hidden and the user sees the no-internet toast;
            // nothing is sent.
            hideLoadingDialog();
            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }


    }

    private void showFieldError(EditText v, String message) {
        // Focus is moved to the field before the error is set, so its error popup shows on the
        // field the user needs to fix.
        v.requestFocus();
        v.setFocusable(true);
        v.setError(message);
    }


    /**
     * Unlocks every input, shows the scanner and help links, and shows sign-up only outside
     * settings. Text colors set by showSyncedState are not reset.
     */
    private void showEditableState() {
        userNameInput.setEnabled(true);
        countryCodeInput.setEnabled(true);
        phoneInput.setEnabled(true);
        dccInput.setEnabled(true);
        employeeCodeInput.setEnabled(true);
        employeeCodeLayout.setVisibility(View.VISIBLE);
        scanButton.setEnabled(true);
        cloudSuccessLayout.setVisibility(View.GONE);
        connectButton.setText(getString(R.string.btn_connect));
        scannerLayout.setVisibility(View.VISIBLE);
        syncInfoLayout.setVisibility(View.GONE);
        setupDifficultyText.setVisibility(View.VISIBLE);
        signUpText.setVisibility(!fromSettings ? View.VISIBLE : View.GONE);
        // A remembered company code is written into the field and locked, so the user cannot enter
        // a different code for this SIM.
        if (!CallUtils.isBlankText(savedDcc)) {
            dccInput.setText(savedDcc);
            dccInput.setEnabled(false);
        }

    }

    /**
     * Locks every input and sets the text to black so disabled fields stay readable, then shows
     * the success row.
     */
    private void showSyncedState() {
        userNameInput.setEnabled(false);
        userNameInput.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        countryCodeInput.setEnabled(false);
        countryCodeInput.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        phoneInput.setEnabled(false);
        phoneInput.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        dccInput.setEnabled(false);
        dccInput.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        scanButton.setEnabled(false);
        employeeCodeInput.setEnabled(false);
        employeeCodeInput.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        cloudSuccessLayout.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.GONE);
        skipInfoText.setVisibility(View.GONE);
        // During setup the button turns into "Next", and this entry's company code becomes the one
        // later pages lock to. In settings the button is hidden, and removing the name field's key
        // listener makes it non-editable.
        if (!fromSettings) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(getString(R.string.next));
            savedDcc = GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getCompanyCode();
        } else {
            connectButton.setVisibility(View.GONE);
            userNameInput.setKeyListener(null);
        }
        scannerLayout.setVisibility(View.GONE);
        cloudCompanyNameText.setText("This number is successfully synced with " + GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getWebCustomerName());
        signUpText.setVisibility(View.GONE);
        setupDifficultyText.setVisibility(View.GONE);
    }


    //region API – Add Device
    private void addDevice() {
        // One loading dialog is created once and reused by checkCompanyCode and addDevice; it
        // keeps the screen on until dismissProgressDialog clears the flag.
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.showProgressDialog(requireActivity());
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (!loadingDialog.isShowing()) loadingDialog.show();
        }
        StringBuilder requestLog = new StringBuilder();
        PackageInfo pInfo = null;
        try {
            // Reads this app's package info by its fixed package name; if the lookup fails,
            // versionCode is sent as 0.
            pInfo = context.getPackageManager().getPackageInfo("com.rallevo.callyzerbiz", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = pInfo != null ? pInfo.versionCode : 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName.trim());
            jsonObject.put("mobile", mobile.trim());
            jsonObject.put("countryCode", countryCode.trim());
            jsonObject.put("deviceModel", deviceModel.trim());
            jsonObject.put("companyCode", companyCode.trim());
            jsonObject.put("appVersion", "1.17.11");
            jsonObject.put("fcmId", fcmToken.trim());
            jsonObject.put("isOverride", isOverride);
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("board", Build.BOARD);
            jsonObject.put("androidVersion", Build.VERSION.RELEASE);
            jsonObject.put("sdkVersion", Build.VERSION.SDK_INT);
            // uniqueSimId and employeeCode are added only when non-blank; every other key is
            // always present.
            if (!CallUtils.isBlankText(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId())) {
                jsonObject.put("uniqueSimId", GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId());
            }
            if (!CallUtils.isBlankText(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getEmployeeCode())) {
                jsonObject.put("employeeCode", GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getEmployeeCode().trim());
            }

            requestLog.append("add device API request ").append(jsonObject.toString()).append("\n");
        } catch (JSONException e) {
            // If building the JSON fails, the request still goes out with whatever keys were put
            // before the failure.
            e.printStackTrace();
        }
        // Stays true until a successful reply; onDestroy and the override dialog rely on it.
        deviceAddPending = true;
        // The fourth argument is true when any SIM is already connected or an override was
        // confirmed.
        ApiCallServices.addDevice(getActivity(), jsonObject, companyCode, simSelectionFlags.contains("true") || isOverride, response -> {
            onAddDeviceResponse(requestLog, response);
        }, error -> {
            hideLoadingDialog();
            if (error instanceof VolleyError) {
                NetworkResponse errorResponse = ((VolleyError) error).networkResponse;
                // A client error marks the entry as not connected and decodes the body using the
                // charset in the response headers, with UTF-8 as the default.
                if (error instanceof ClientError) {
                    GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setConnect(false);
                    try {
                        String responseBody = new String(errorResponse.data, HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                        JSONObject jsonObject1 = new JSONObject(responseBody);
                        requestLog.append(" api error ").append(jsonObject1.toString());
                        new ErrorLogger(context, requestLog.toString() + "\n");
                        // errorCode "0" with no data shows the message in a dialog, and with data
                        // toasts the first array element. "2" shows a dialog, "4" asks whether to
                        // override, and any other code toasts the message.
                        if (jsonObject1.optString("errorCode").equals("0")) {
                            if (jsonObject1.isNull("data") || CallUtils.isBlankText(jsonObject1.optString("data"))) {
                                showErrorDialog(jsonObject1.optString("message"));
                            } else {
                                JSONArray errorArray = jsonObject1.getJSONArray("data");
                                Toast.makeText(context, "" + errorArray.get(0), Toast.LENGTH_SHORT).show();
                            }
                        } else if (jsonObject1.optString("errorCode").equals("2")) {
                            showErrorDialog(jsonObject1.optString("message"));
                        } else if (jsonObject1.optString("errorCode").equals("4")) {
                            // Choosing yes in this dialog re-sends the same request with
                            // isOverride set to true.
                            showConfirmOverrideDialog("" + jsonObject1.optString("message"));
                        } else {
                            Toast.makeText(context, "" + jsonObject1.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        requestLog.append("ConnectCloudFragment").append(" Error ").append(e.getMessage());
                        new ErrorLogger(context, requestLog.toString() + "\n");
                        try {
                            throw new CustomException(jsonObject.toString(), e);
                        } catch (Exception m) {
                            m.printStackTrace();

                        }

                    }
                } else {
                    // Errors that are not client errors are only logged; the user sees no message,
                    // though the loading dialog has already been hidden.
                    new ErrorLogger(context, requestLog + "\n");
                    new ErrorLogger(context, error);
                }
            } else {
                new ErrorLogger(context, requestLog + "\n");
                new ErrorLogger(context, error);

            }
        });
    }

    private void onAddDeviceResponse(StringBuilder requestLog, JSONObject response) {
        // Only errorCode "-1" with a non-null data field is handled; any other reply does nothing
        // here.
        if (response != null && response.optString("errorCode").equals("-1")) {
            if (response.opt("data") != null) {
                try {
                    // Cleared first, so onDestroy no longer removes the auth token once the server
                    // has accepted the device.
                    deviceAddPending = false;
                    JSONObject dataObject = response.getJSONObject("data");
                    preferences.saveString("company_code", companyCode.trim());
                    preferences.saveBoolean("app_version_api", false);
                    preferences.saveString("NOTES_DIALOG_OPTION", "Always");
                    preferences.saveBoolean("FORMAT_TO_NUMBER", true);
                    // Each optional field is copied only when it is present, non-null and
                    // non-blank, so a missing field keeps the entry's earlier value.
                    if (dataObject.has("lastSyncCallTime") && !dataObject.isNull("lastSyncCallTime") && !CallUtils.isBlankText(dataObject.getString("lastSyncCallTime"))) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setLastSyncCall(dataObject.getString("lastSyncCallTime"));
                    }
                    String upTo = "", syncedFrom = "";
                    if (dataObject.has("endDateTime") && !dataObject.isNull("endDateTime") && !CallUtils.isBlankText(dataObject.getString("endDateTime"))) {
                        // Both subscription bounds are converted from UTC to local time and stored
                        // as "yyyy-MM-dd HH:mm:ss" strings; the start date is shown to the user
                        // reformatted to "dd MMM, yyyy".
                        upTo = CallUtils.convertUtcToLocal(dataObject.getString("endDateTime").trim());
                    }
                    if (dataObject.has("startDateTime") && !dataObject.isNull("startDateTime") && !CallUtils.isBlankText(dataObject.getString("startDateTime"))) {
                        syncedFrom = CallUtils.convertUtcToLocal(dataObject.getString("startDateTime").trim());
                        syncInfoText.setText("App will synchronise call logs from " + DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy", syncedFrom));
                        syncInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (dataObject.has("companyName") && !dataObject.isNull("companyName") && !CallUtils.isBlankText(dataObject.getString("companyName"))) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setWebCustomerName(dataObject.getString("companyName"));
                    }

                    if (dataObject.has("customerCountry") && !dataObject.isNull("customerCountry") && !CallUtils.isBlankText(dataObject.getString("customerCountry"))) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCustomerCountry(dataObject.getString("customerCountry"));
                    }
                    if (dataObject.has("customerCountryCode") && !dataObject.isNull("customerCountryCode") && !CallUtils.isBlankText(dataObject.getString("customerCountryCode"))) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCustomerCountryCode(Integer.parseInt(dataObject.getString("customerCountryCode")));
                    }
                    // True turns on the global lead-menu preference and the per-SIM flag; false
                    // clears only the per-SIM flag and leaves the preference as it was.
                    if (dataObject.has("isLeadEnabled") && !dataObject.isNull("isLeadEnabled")) {
                        if (dataObject.getBoolean("isLeadEnabled")) {
                            preferences.setLeadMenuAvailable(true);
                            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setLeadEnable(true);
                        } else {
                            GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setLeadEnable(false);
                        }
                    }
                    // When the field is absent, report export is enabled. When it is present, only
                    // a non-null true enables it, and false or null leaves the preference
                    // unchanged.
                    if (dataObject.has("isDownloadReport")) {
                        if (!dataObject.isNull("isDownloadReport") && dataObject.getBoolean("isDownloadReport")) {
                            preferences.saveBoolean("isExportReport", true);
                        }
                    } else {
                        preferences.saveBoolean("isExportReport", true);
                    }
                    if (dataObject.has("employeeCode") && !dataObject.isNull("employeeCode") && !CallUtils.isBlankText(dataObject.getString("employeeCode"))) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setEmployeeCode(dataObject.getString("employeeCode").trim());
                    }
                    // The per-SIM recording flag always follows the server. The recording window
                    // and the global availability preference are set only when the flag is true
                    // and both bounds are present and non-blank.
                    if (dataObject.has("isCallRecordingEnabled") && !dataObject.isNull("isCallRecordingEnabled")) {
                        boolean isCallRecordingEnable = dataObject.getBoolean("isCallRecordingEnabled");
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCallRecordingEnable(isCallRecordingEnable);
                        if (isCallRecordingEnable) {
                            if (dataObject.has("callRecordingStartDateTime") && dataObject.has("callRecordingEndDateTime") && !dataObject.isNull("callRecordingStartDateTime") && !dataObject.isNull("callRecordingEndDateTime")) {
                                if (!CallUtils.isBlankText(dataObject.getString("callRecordingStartDateTime")) && !CallUtils.isBlankText(dataObject.getString("callRecordingEndDateTime"))) {
                                    String startCallRecordDate = CallUtils.convertUtcToLocal(dataObject.getString("callRecordingStartDateTime"));
                                    String endCallRecordDate = CallUtils.convertUtcToLocal(dataObject.getString("callRecordingEndDateTime"));
                                    GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCallRecordingStartDateTime(startCallRecordDate);
                                    GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCallRecordingEndDateTime(endCallRecordDate);
                                    preferences.setCallRecordingAvailable(true);
                                }
                            }
                        }
                    }

                    // The employee id is copied when present and non-null, even if it is blank.
                    if (dataObject.has("employeeId") && !dataObject.isNull("employeeId")) {
                        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setEmployeeId(dataObject.getString("employeeId").trim());
                    }
                    requestLog.append(" addDevice onSuccess ").append(dataObject);
                    new ErrorLogger(context, requestLog + "\n");
                    // Without a start or end date, the subscription is treated as unusable. Setup stops
                    // with a dialog, and no record is written.
                    if (CallUtils.isBlankText(syncedFrom) || CallUtils.isBlankText(upTo)) {
                        hideLoadingDialog();
                        showErrorDialog("Device subscription date not found");
                    } else {
                        // completeDeviceSetup needs both converted bounds, and it persists the
                        // entry with them.
                        completeDeviceSetup(upTo, syncedFrom);
                    }
                    // Runs whether or not setup completed above. Under a lock on the shared log
                    // list, it removes logs whose phone account id equals this SIM's ICC id.
                    synchronized (GetSimInfoActivity.callLogs) {
                        try {
                            if (GetSimInfoActivity.callLogs.size() > 0) {
                                if (GetSimInfoActivity.simList != null && GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage) != null) {
                                    // Collection.removeIf exists only from Android N, so older
                                    // devices use a manual loop, and that loop removes just the
                                    // first matching log. With three matching logs, Android N and
                                    // later drop all three while older devices drop one.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                                        CallLogDetailsItem logItem = null;
                                        for (CallLogDetailsItem item : GetSimInfoActivity.callLogs) {
                                            if (item != null && item.getPhoneAccountId().equals(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId())) {
                                                logItem = item;
                                                break;
                                            }
                                        }
                                        if (logItem != null) {
                                            GetSimInfoActivity.callLogs.remove(logItem);
                                        }
                                    } else {
                                        GetSimInfoActivity.callLogs.removeIf(o -> o.getPhoneAccountId().equals(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                throw new CustomException(e);
                            } catch (Exception m) {
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    new ErrorLogger(context, "ConnectCloudFragment >> addDevice onSuccess >> " + e.getMessage());
                    try {
                        throw new CustomException(e);
                    } catch (Exception m) {
                        m.printStackTrace();

                    }
                }
            }

        }
    }

    /**
     * Always runs on the main thread through hideLoadingDialog. It clears the keep-screen-on flag
     * before dismissing, and a failure there still lets the dismiss go ahead.
     */
    private void dismissProgressDialog() {
        try {
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog.dismiss();
    }

    private void hideLoadingDialog() {
        // Acts only while the host activity is alive and the dialog is showing. Posting to
        // mainHandler lets the background thread in getRecordFromCloud call this too.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                mainHandler.post(this::dismissProgressDialog);
            }

        }
    }

    /**
     * Marks the entry connected with its subscription window, then writes it to the database keyed
     * by ICC id and subscription id: a matching row is updated by its id, otherwise a new row is
     * saved.
     */
    private void completeDeviceSetup(String upTo, String syncedFrom) {
        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setSubscriptionStartTime(syncedFrom);
        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setSubscriptionEndTime(upTo);
        GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setConnect(true);
        SimDetails item = database.getSimDetails(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId(), String.valueOf(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getSimSubscriptionId()));
        if (item == null) {
            database.saveSimDetails(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage));
        } else {
            database.updateSimDetails(String.valueOf(item.getId()), GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage));
        }
        // Remembering this company code makes later pages lock their code field to it.
        savedDcc = companyCode;
        // Re-renders the page, which now shows the synced state because the entry is connected.
        updateSimFields();
        // A server-reported last sync time leads to refreshing MainActivity.userList and pulling
        // cloud logs, which hides the dialog when done. Without one, the dialog is hidden now and,
        // in settings mode only, local history sync starts one second later.
        if (!CallUtils.isBlankText(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getLastSyncCall())) {
            MainActivity.userList = CallLogDbHelper.getInstance(context).getConnectedSims();
            getRecordFromCloud(syncedFrom, upTo);
        } else {
            hideLoadingDialog();
            if (fromSettings) {
                mainHandler.postDelayed(() -> retryCallHistorySyncAfterDelay(syncedFrom, upTo), 1000);
            }
        }
        // Device settings are synced after every completed setup, whichever branch ran above.
        CallUtils.syncDeviceSettings(context);
    }

    private void retryCallHistorySyncAfterDelay(String syncedFrom, String upTo) {
        // Runs from mainHandler one second after completeDeviceSetup and syncs the current entry's
        // number over the given window.
        syncCallHistory(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getPhoneNumber(), syncedFrom, upTo);

    }
    //endregion


    //region API – Validate Company Code


    private void checkCompanyCode(String companyCode) {

        // The dialog stays up across this call and the following addDevice, so the user sees one
        // continuous wait.
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.showProgressDialog(requireActivity());
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (!loadingDialog.isShowing()) loadingDialog.show();
        }
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode);
        ApiCallServices.validateCompanyCode(context, params, response -> {
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The response's data must be a boolean: true goes on to addDevice, false
                    // hides the dialog and reports an invalid code. A reply with no data or null
                    // data does nothing.
                    if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                        boolean isCompanyCodeVerified = jsonObject.getBoolean("data");
                        if (isCompanyCodeVerified) {
                            addDevice();
                        } else {
                            hideLoadingDialog();
                            showErrorDialog(getString(R.string.invalid_company_code));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoadingDialog();
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_LONG).show();
                }
            } else {
                hideLoadingDialog();
                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_LONG).show();
            }


        }, error -> {
            error.printStackTrace();
            // Network errors are logged together with the company code that was checked.
            ErrorLogger.logException(context, "checkDCCIsValid >>> Dcc:= " + companyCode, error);
            hideLoadingDialog();
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_LONG).show();
        });
    }


    private void getRecordFromCloud(String fromDate, String endDate) {
        logsForUpdate = new ArrayList<>();
        stringBuilder = new StringBuilder();
//  Fetch the call logs of the last 180 days
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -180);
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getCompanyCode().trim());
        params.put("mobile", GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getPhoneNumber().trim());
        params.put("startDate", DateUtils.formatMillis(cal.getTimeInMillis(), "yyyy-MM-dd"));
        params.put("endDate", DateUtils.formatNow("yyyy-MM-dd"));
        stringBuilder.append(" get/callLogs API >> ").append(params);
        // The reply is parsed and stored on a new background thread so the bulk database insert
        // stays off the main thread; hideLoadingDialog posts back to the main thread.
        ApiCallServices.getCallLogs(context, params, response -> new Thread(() -> {
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when "message" is missing, and that sends the whole reply
                    // to the JSONException handler, so nothing is stored.
                    stringBuilder.append(" ").append(jsonObject.getString("message"));
                    new ErrorLogger(context, stringBuilder.toString());
                    if (jsonObject.has("errorCode") && jsonObject.getString("errorCode").equals("-1")) {
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                appDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                appTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                                dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    CallLogDetailsItem detailsItem = new CallLogDetailsItem();
                                    detailsItem.setName(object.getString("toName"));
                                    // Hyphens are removed, and the first part from
                                    // getValidPhoneNumberParts replaces the number when it is
                                    // non-blank; otherwise the stripped number is kept.
                                    String phone = object.getString("toNumberApp").replace("-", "");
                                    List<String> parts = CallUtils.getValidPhoneNumberParts(context, phone.trim(), null, null);
                                    if (parts != null && !CallUtils.isBlankText(parts.get(0))) {
                                        phone = parts.get(0);
                                    }
                                    detailsItem.setPhoneNumber(phone.trim());
                                    detailsItem.setSimPhoneNumber(object.getString("fromNumberApp"));
                                    detailsItem.setCallType(object.getString("callType"));
                                    detailsItem.setDuration(object.getString("durationApp"));
                                    if (!object.isNull("leadNotes")) {
                                        detailsItem.setNotes(object.getString("leadNotes"));
                                    } else {
                                        detailsItem.setNotes("");
                                    }
                                    detailsItem.setDateTime(object.getString("callTimeApp"));
                                    // A missing, null or false leadActive all store 0; only true
                                    // stores 1.
                                    if (object.has("leadActive") && !object.isNull("leadActive")) {
                                        boolean isLead = object.getBoolean("leadActive");
                                        if (isLead) {
                                            detailsItem.setLead(1);
                                        } else {
                                            detailsItem.setLead(0);
                                        }
                                    } else {
                                        detailsItem.setLead(0);
                                    }
                                    // A blank or non-numeric country code leaves the item's
                                    // default; the parse error is only printed.
                                    try {
                                        if (!CallUtils.isBlankText(object.getString("countryCode"))) {
                                            detailsItem.setCountryCode(Integer.parseInt(object.getString("countryCode")));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The server time "yyyy-MM-dd HH:mm:ss" is split into a
                                        // date and a 12-hour time, so "… 14:05:00" becomes "02:05
                                        // PM". If parsing fails, date and time stay unset and the
                                        // item is dropped below.
                                        Date d = dbDateFormat.parse(object.getString("callTimeApp"));
                                        detailsItem.setDate(appDateFormat.format(d));
                                        detailsItem.setTime(appTimeFormat.format(d));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Status names are compared case-insensitively with the enum
                                    // names. SUCCESS is kept only with a non-blank bucket URL,
                                    // which becomes the web path. NOT_FOUND, DELETED and
                                    // LARGE_SIZE are stored without a path, and any other status
                                    // is ignored.
                                    if (object.has("syncStatus") && !object.isNull("syncStatus") && !CallUtils.isBlankText(object.optString("syncStatus"))) {
                                        String crSyncStatus = object.getString("syncStatus");
                                        if (crSyncStatus.equalsIgnoreCase(AppConstants.CloudStatus.SUCCESS.name())) {
                                            if (object.has("bucketUrl") && !object.isNull("bucketUrl") && !CallUtils.isBlankText(object.optString("bucketUrl"))) {
                                                detailsItem.setCrSyncStatus(crSyncStatus);
                                                detailsItem.setCrWebPath(object.getString("bucketUrl"));
                                            } else {
                                                new ErrorLogger(context, "Connect >>> getRecordFromCloud >>> call log sync status successes but no downloadUrl found,callLog:=" + object);
                                            }
                                        } else if (crSyncStatus.equalsIgnoreCase(AppConstants.CloudStatus.NOT_FOUND.name()) || crSyncStatus.equalsIgnoreCase(AppConstants.CloudStatus.DELETED.name()) || crSyncStatus.equalsIgnoreCase(AppConstants.CloudStatus.LARGE_SIZE.name())) {
                                            detailsItem.setCrSyncStatus(crSyncStatus);
                                        }
                                    }
                                    // Only items with a date, a time and a raw date-time reach the
                                    // batch insert.
                                    if (detailsItem.getTime() != null && detailsItem.getDateTime() != null && detailsItem.getDate() != null) {
                                        logsForUpdate.add(detailsItem);
                                    }

                                }
                                if (logsForUpdate.size() > 0) {
                                    CallLogDbHelper.getInstance(context).insertCloudCallLogs(logsForUpdate);
                                }
                                // In settings mode, local history sync is queued one second later,
                                // but only when the reply held a non-empty log array.
                                if (fromSettings) {
                                    mainHandler.postDelayed(() -> retryCallHistorySyncAfterResponse(fromDate, endDate), 1000);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new ErrorLogger(context, e);
                }
            }
            // Runs after every reply, including null replies and parse failures, so the dialog
            // never stays up after this request ends.
            hideLoadingDialog();

        }).start(), error -> {
            hideLoadingDialog();
            NetworkResponse errorResponse = error.networkResponse;
            if (error instanceof ClientError) {
                try {
                    String responseBody = new String(errorResponse.data, HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                    JSONObject errorJson = new JSONObject(responseBody);
                    stringBuilder.append(" api error ").append(errorJson);
                    new ErrorLogger(context, stringBuilder.toString());
                    if (errorJson.optString("errorCode").equals("0")) {
                        // Data counts as present when it is non-null, not the string "null" and
                        // not blank; then the first array element is toasted, otherwise the
                        // message is.
                        if (errorJson.opt("data") != null && !errorJson.optString("data").equals("null") && errorJson.optString("data").trim().length() > 0) {
                            JSONArray jsonArray = errorJson.getJSONArray("data");
                            Toast.makeText(context, "" + jsonArray.get(0), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "" + errorJson.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "" + errorJson.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }

            // In settings mode, local history sync is still attempted after a failed cloud fetch.
            if (fromSettings) {
                mainHandler.postDelayed(() -> retryCallHistorySyncAfterFailure(fromDate, endDate), 1000);
            }

        });
    }

    private void retryCallHistorySyncAfterFailure(String fromDate, String endDate) {
        // Runs one second after a failed cloud fetch and syncs the current entry's number over the
        // subscription window.
        syncCallHistory(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getPhoneNumber(), fromDate, endDate);
    }

    private void retryCallHistorySyncAfterResponse(String fromDate, String endDate) {
        // Runs one second after a cloud fetch that stored logs, using the same window.
        syncCallHistory(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getPhoneNumber(), fromDate, endDate);
    }
    //endregion


    //region Permissions and Activity Results
    private void openBarcodeScanner() {
        // With the camera already granted, it opens ScanBarcode under request code 205; otherwise
        // it asks for the camera under 204, which onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(getActivity(), ScanBarcode.class);
            startActivityForResult(intent, 205);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 204);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A scan result replaces the company code field only when barcode_content is
            // non-blank; the attached mask watcher then reformats it. Any other request code is
            // ignored.
            case 205:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        try {
                            if (data.getExtras() != null && data.getExtras().getString("barcode_content") != null && data.getExtras().getString("barcode_content").trim().length() > 0) {
                                dccInput.setText(data.getExtras().getString("barcode_content").trim());
                                dccInput.setError(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    //endregion


    //region Sync Call History
    private void syncCallHistory(String simMobile, String fromDate, String endDate) {
        // Builds a non-cancelable progress dialog and shows it only while the activity is not
        // destroyed. A failure here is logged, and the sync goes ahead without the dialog views.
        TextView tv = null;
        try {
            progressDialog = new Dialog(getActivity());
            progressDialog.setContentView(R.layout.custom_progressbar_dialog);
            progressText = progressDialog.findViewById(R.id.tvProgress);
            tv = progressDialog.findViewById(R.id.tVMessage);
            tv.setText(R.string.sync_call_history);
            progressDialog.setCancelable(false);
            if (progressDialog != null && getActivity() != null && !getActivity().isDestroyed()) {
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
        }
        // Both bounds must be in "yyyy-MM-dd HH:mm:ss" form, as completeDeviceSetup stores them,
        // to become the millisecond range for the call-log read.
        long from = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", fromDate);
        long to = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", endDate);
        // The anonymous listener can only capture an effectively final copy of the message view.
        TextView finalTv = tv;
        new CallLogReader(getActivity(), from, to, "ConnectCloudFragment >>> syncCallHistory").fetchCallLogs(new OperationListener() {
            @Override
            public void onError(Exception e) {
                // Each dismissal checks that the activity is not finishing and the dialog is
                // showing, so a callback that arrives late does nothing.
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onProgress(int cnt) {
                if (progressText != null) {
                    // The counter is shown as a percentage, so 42 appears as "42 %".
                    progressText.setText(cnt + " %");
                }


            }

            @Override
            public void onComplete() {
                // Once the local read completes, the global sync flag is set and the upload to the
                // server starts.
                AppConstants.syncEnabled = true;
                SyncCallHistory syncCallHistory = new SyncCallHistory(context, simMobile.trim(), fromDate.trim(), endDate.trim());
                syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing() && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing() && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (error instanceof VolleyError) {
                            VolleyError volleyError = (VolleyError) error;
                            NetworkResponse errorResponse = volleyError.networkResponse;
                            if (volleyError instanceof ClientError) {
                                try {
                                    String responseBody = new String(errorResponse.data, HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                                    JSONObject errorJson = new JSONObject(responseBody);
                                    new ErrorLogger(context, "ConnectCloudFragment >> syncCallLog Api Error >> " + errorJson.toString());
                                    // errorCode "2" with a non-blank data value marks that value's
                                    // connect status as "0" in the database and posts a
                                    // notification carrying the server message.
                                    if (errorJson.optString("errorCode").equals("2")) {
                                        if (errorJson.has("data")) {
                                            if (errorJson.optString("data").trim().length() > 0) {
                                                CallLogDbHelper.getInstance(context).updateConnectStatus(errorJson.optString("data").trim(), "0");
                                                new NotificationHelper(getActivity()).showTextNotification("Call History not sync", errorJson.getString("message"));

                                            }
                                        }
                                    }


                                } catch (UnsupportedEncodingException | JSONException je) {
                                    je.printStackTrace();
                                    try {
                                        throw new CustomException(je);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        new ErrorLogger(context, "ConnectCloudFragment >> syncCallLog onError >> " + je.getMessage());
                                    }

                                }

                            }
                        } else {
                            // Errors that are not Volley errors are logged with the upload's total
                            // count and pagination details.
                            new ErrorLogger(context, "Connect Sim >>> syncCallLog error >>> TotalCallLogCount:=" + syncCallHistory.getTotalCount() + " isPagination:=" + syncCallHistory.isSyncWithPagination() + " totalPaginationCount:=" + syncCallHistory.getPaginationCount() + " error:=" + Log.getStackTraceString(error));
                        }
                    }
                });
                if (finalTv != null) {
                    // While the upload runs, the dialog text warns the user not to leave the
                    // screen, and the percentage text is cleared.
                    finalTv.setText("Call history sync on web \n do not move back on screen");
                }
                progressText.setText("");
            }
        });
        try {
            // The lead event stream is told to refresh user info, but only while hasObservers() is
            // true.
            if (MainActivity.leadEvents != null && MainActivity.leadEvents.hasObservers()) {
                MainActivity.leadEvents.onNext("updateUserInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //endregion


    //region Helper Widgets / Navigation
    private void dismissDialog(DialogInterface dialogInterface, int i) {
        // Dismisses only while the host activity is alive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Yes re-sends the add-device request as an override, and No gives up. The calling thread
     * sleeps 600 ms before the dialog is shown, and only while the activity is still usable.
     */
    private void showConfirmOverrideDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        String positiveText = context.getString(R.string.btn_yes);
        String negativeText = context.getString(R.string.btn_no);
        builder.setPositiveButton(positiveText, (dialog, which) -> onOverrideConfirmed(dialog, which));
        builder.setNegativeButton(negativeText, (dialog, which) -> onOverrideCancelled(dialog, which));
        AlertDialog dlg = builder.create();
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            SystemClock.sleep(600);
            dlg.show();
        }
    }

    private void onOverrideConfirmed(DialogInterface dialog, int which) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.dismiss();
        }
        // Goes straight to addDevice, skipping the company code check and the field copy in
        // connectSim, so the earlier values are re-sent with the override flag.
        isOverride = true;
        addDevice();
    }

    private void onOverrideCancelled(DialogInterface dialog, int which) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.dismiss();
        }
        // Declining when no SIM is connected removes the auth token, the same cleanup onDestroy
        // does.
        if (!simSelectionFlags.contains("true")) {
            preferences.removeKey("Auth_token");
        }
    }

    /**
     * The dialog can only be closed with OK; back and outside taps do not close it.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dlg = builder.create();
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            SystemClock.sleep(600);
            dlg.show();

        }

    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Settings mode comes only from the FROM_SETTING argument, and only in that mode does
            // a non-blank DCC argument replace the remembered company code.
            fromSettings = args.getBoolean("FROM_SETTING");
            if (fromSettings) {
                if (!CallUtils.isBlankText(args.getString("DCC"))) {
                    savedDcc = args.getString("DCC");
                }
            }
        }
    }

    private void proceedAfterVerify() {

        // Re-renders the current entry before leaving the page, so a skipped entry is shown
        // cleared and a connected one as synced.
        updateSimFields();
        if (!fromSettings) {
            // During setup the flow moves on one second later; in settings mode listeners on the
            // lead event stream are asked to refresh user info instead.
            mainHandler.postDelayed(this::proceedToNextSim, 1000);
        } else {
            if (MainActivity.leadEvents != null && MainActivity.leadEvents.hasObservers()) {
                MainActivity.leadEvents.onNext("updateUserInfo");
            }
        }
    }

    private void proceedToNextSim() {
        // On the last page setup finishes only if some SIM is connected; otherwise the user stays
        // here. Earlier pages ask the host, which must be a GetSimInfoActivity, to go to the next
        // page.
        if (GetSimInfoActivity.currentPage == GetSimInfoActivity.simList.size() - 1) {
            if (simSelectionFlags.contains("true")) {
                finishSetupAndSync();
            }
        } else {
            ((GetSimInfoActivity) getActivity()).goToNextPage();
        }
    }

    private void finishSetupAndSync() {
        if (getActivity() != null) {
            NetworkStatus status = new NetworkStatus(getContext());
            // When offline nothing happens, and the user stays on this page.
            if (status.isConnected()) {
                preferences.saveInt("App_Version", 104);
                preferences.saveBoolean("app_version_api", false);
                // A stored "sim_state_change" of "1" opens the date selection screen; any other
                // value opens the call sync screen.
                if (preferences.getString("sim_state_change").equals("1")) {
                    Intent callHistory = new Intent(getContext(), DateSelectionActivity.class);
                    startActivity(callHistory);
                } else {
                    Intent callHistory = new Intent(getContext(), SyncCallActivity.class);
                    startActivity(callHistory);
                }

                // Both background work requests use REPLACE, so any pending work of the same kind
                // is replaced. The host activity finishes after both are scheduled.
                WorkScheduler.CompressWorkChecker.scheduleWork(context, CallUtils.getNotSyncNotificationPeriod(context), false, AppConstants.SyncMode.SCHEDULE_HOUR_SYNC, ExistingWorkPolicy.REPLACE);
                WorkScheduler.CompressWorkChecker.scheduleWork(context, 0L, false, AppConstants.SyncMode.IDEAL_SYNC, ExistingWorkPolicy.REPLACE);
                getActivity().finish();
            }

        }
    }

    // Clears the current SIM's details after confirmation and moves on
    private void skipNumber() {
        // In onEnd, the entry's name, numbers, company data and last sync are blanked and it is
        // marked not connected; the employee code and ICC id are kept. It is then saved by the
        // same ICC id and subscription id lookup completeDeviceSetup uses, and proceedAfterVerify
        // moves the flow on.
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.skip_number), new CallbackAdapter() {
            @Override
            public void onEnd() {
                super.onEnd();
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setUserName("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCountryCode(0);
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setPhoneNumber("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCompanyCode("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setWebCustomerName("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setLastSyncCall("");
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setConnect(false);
                GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).setCustomerCountry("");
                SimDetails item = database.getSimDetails(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getIccId(), String.valueOf(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage).getSimSubscriptionId()));
                if (item == null) {
                    database.saveSimDetails(GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage));
                } else {
                    database.updateSimDetails(String.valueOf(item.getId()), GetSimInfoActivity.simList.get(GetSimInfoActivity.currentPage));
                }
                proceedAfterVerify();
            }
        });
    }
    //endregion
}
