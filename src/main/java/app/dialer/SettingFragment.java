/*
 * Drives a settings screen whose rows, routed through onClick, open dialogs, other screens,
 * permission requests or system pickers, with results returning through activity-result callbacks.
 * A CSV import reads the picked file on a worker thread, validates and de-duplicates rows, stores
 * them through CallLogDbHelper, uploads them when online, and posts the outcome to the main thread
 * for a summary dialog. A date-range sync reads device call logs, pushes them with SyncCallHistory
 * and reports through mainHandler and a shared progressDialog. The recording-folder row saves a
 * granted tree URI, redraws its label and height, and may show a one-time showcase that follows
 * the row.
 */
package app.dialer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.PermissonAlertActivity;
import com.rallevo.callyzerbiz.activity.SetDefaultScreenActivity;
import com.rallevo.callyzerbiz.activity.VersionDescActivity;
import com.rallevo.callyzerbiz.services.FileUploadService;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BuildVersion;
import app.call.util.CallLogReader;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.EventHub;
import app.call.util.NetworkStatus;
import app.call.util.PermissionHelper;
import app.call.util.PhoneValidator;
import app.call.util.SyncCallHistory;
import app.callback.CallbackAdapter;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references bound in bindViews, the date-filter state shared by the sync dialog
 * and its pickers, and the progress and handler objects used by background sync callbacks. The
 * context comes from onAttach and is replaced by the activity in onCreateView, so methods that use
 * it assume the fragment has been attached at least once.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Prefix used in error-logger messages built by the sync and upload callbacks.
     */
    String logTag = SettingFragment.class.getSimpleName();
    View rootView;

    private RelativeLayout regLayout, shareLogLayout,
            enableOverDialogLayout, defaultScreenLayout,
            importLayout,syncLogsLayout,
            versionDescLayout,recordingFolderLayout,syncNotificationLayout;

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch shareLogSwitch;

    private TextView selectNotesText, defaultScreenValue, syncNotificationValue;

    private TextView recordingFolderTitle, recordingFolderPath;

    /**
     * Records which date field the shared dateSetListener should update: 1 for the from date, 2
     * for the to date. It is -1 before any picker has been opened, and in that state onDateSet
     * matches no case and changes nothing.
     */
    private int pickerTarget = -1;

    Context context;
    private AppPreferences prefs;
    /**
     * The showcase currently on screen. Keeping it lets a later layout pass move it instead of
     * building a new one, and lets onResume hide it when recording is unavailable.
     */
    private FancyShowCaseView showcaseView = null;
    /**
     * Reused buffer for getLocationInWindow, where index 0 is the x and index 1 the y of the
     * recording-folder row. It starts at zero, so the first layout pass that places the row at any
     * y other than 0 counts as a change and triggers the showcase.
     */
    private int[] showcaseLocation = new int[2];
    /**
     * A single listener shared by both pickers; which field it writes depends on pickerTarget at
     * the moment the user confirms a date.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> onDateSet(view, year, monthOfYear, dayOfMonth);

    /**
     * Dates kept as yyyy-MM-dd strings. fromDate and toDate survive between openings of the sync
     * dialog and are cleared only by resetDateFilter or a failed apply. minDate is reloaded from
     * the database each time the dialog opens and sets the lower bound of the from picker.
     */
    private String fromDate, toDate, minDate;
    private TextView fromDateView, toDateView;

    /**
     * Created once by startSyncLogs and reused by later syncs; showProgress and dismissProgress
     * both skip a null dialog or a finishing activity.
     */
    private ProgressDialog progressDialog;
    /**
     * Main-looper handler created in startSyncLogs before the worker thread starts. Every sync
     * result path posts its UI work through it, so those callbacks rely on startSyncLogs having
     * run first.
     */
    private Handler mainHandler;

    /**
     * Count of CSV rows rejected during the current import. It is static and so shared by every
     * instance: importCsvFile resets it to 0, parseCallLogRow increments it on the worker thread,
     * and onImportFinished reads it on the main thread.
     */
    private static int skippedCount = -1;

    /**
     * Both launchers are registered in field initializers, so registration happens while the
     * fragment is being constructed. The Activity Result API requires registration before the
     * fragment is created, and registering later, for example in a click handler, throws.
     */
    private final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(),
            this::onFolderSelected
    );

    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::handlePermissionResult
            );

    /**
     * Receives the map of each requested permission to its grant state. Only when every entry is
     * granted does it open the folder picker at the suggested initial location. Any denial opens
     * the permission alert screen instead, and a null or empty map shows a generic error toast.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        if (result != null && result.size() > 0) {
            if (PermissionHelper.INSTANCE.isAllGranted(result)) {
                folderPicker.launch(getInitialRecordingUri());
            } else {
                String msg = "no permission granted" + Arrays.toString(result.entrySet().toArray());
                startActivity(new Intent(requireActivity(), PermissonAlertActivity.class));
            }
        } else
            Toast.makeText(requireActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the date chosen in either picker, with pickerTarget deciding the field. The from
     * field may be red after a failed apply, and a new from date keeps it red only when toDate is
     * set, differs, and falls before the chosen day. For example, with toDate one day earlier,
     * start_date is less than the chosen time and the field stays red; with toDate later, the
     * field turns gray.
     */
    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // update selected filter date
        Calendar calendar = Calendar.getInstance();
        // Only the date parts are set, so the current hour, minute and second remain in the
        // calendar; formatting to yyyy-MM-dd drops them from the stored string.
        calendar.set(year, monthOfYear, dayOfMonth);
        switch (pickerTarget) {
            case 1:
                fromDate = DateUtils.formatMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");
                fromDateView.setText(fromDate);
                try {
                    // The color check against missed_call_red is how the method detects that the
                    // last apply flagged this field; any other color is simply reset to gray.
                    if (fromDateView.getCurrentTextColor() == context.getColor(R.color.missed_call_red)) {
                        if (toDate != null && !fromDate.equals(toDate)) {
                            long start_date = DateUtils.parseMillis("yyyy-MM-dd", toDate);
                            if (start_date < calendar.getTimeInMillis())
                                fromDateView.setTextColor(context.getColor(R.color.missed_call_red));
                            else
                                fromDateView.setTextColor(context.getColor(R.color.gray));
                        } else {
                            fromDateView.setTextColor(context.getColor(R.color.gray));
                        }
                    } else
                        fromDateView.setTextColor(context.getColor(R.color.gray));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Choosing a to date always clears its own red flag. It also clears the from field's
            // red flag when the stored from date now lies before the chosen time.
            case 2:
                toDate = DateUtils.formatMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");
                toDateView.setText(toDate);
                toDateView.setTextColor(context.getColor(R.color.gray));
                try {
                    if (fromDate != null) {
                        long start_date = DateUtils.parseMillis("yyyy-MM-dd", fromDate);
                        if (start_date < calendar.getTimeInMillis())
                            fromDateView.setTextColor(context.getColor(R.color.gray));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Runs on the main thread after readCsvImport ends. An empty status means the parse completed,
     * and the summary dialog shows the number of distinct stored rows and the skipped count. The
     * exact "Invalid File Data Format" status, set for a wrong header row, gives a format toast,
     * and any other status, such as an exception message, gives a retry toast.
     */
    private void onImportFinished(ProgressDialog progressDialog, String status, ArrayList<CallLogDetailsItem> list) {
        if (progressDialog.isShowing()) {
            if (getActivity() != null && !getActivity().isFinishing())
                progressDialog.dismiss();
        }
        if (status.isEmpty()) {
            // skippedCount starts at -1 before any import and is static, so a negative value is
            // clamped to 0 before it is shown.
            if (skippedCount < 0)
                skippedCount = 0;
            showImportResult(list.size()/*processedCount*/, skippedCount, false, null);
        } else if (status.equals("Invalid File Data Format"))
            Toast.makeText(getActivity(), getString(R.string.file_format_error), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getActivity(), getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
        // Clears the keep-screen-on flag that importCsvFile added, on every outcome, so the screen
        // may sleep again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hands off to CallUtils with the application context rather than the fragment's own context.
     * onFolderSelected runs it on a single-thread executor.
     */
    private void refreshRecordingState() {
        CallUtils.syncCallRecordings(context.getApplicationContext());
    }

    /**
     * Sizes the recording-folder row from the number of lines the path text wraps to. 3 lines pick
     * the _80dp dimension and 2 lines pick _70dp; any other count, including 1 or more than 3,
     * picks _60dp. It is reached only through the post in waitAndAdjustLayout, after the text has
     * been laid out.
     */
    private void adjustFolderRowHeight() {
        int lines = recordingFolderPath.getLineCount();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) recordingFolderLayout.getLayoutParams();
        lp.height = getResources().getDimensionPixelOffset(
                lines == 3 ? R.dimen._80dp :
                        lines == 2 ? R.dimen._70dp :
                                R.dimen._60dp);
        recordingFolderLayout.setLayoutParams(lp);
    }

    /**
     * Persists the share-log choice, shows the share row only while the switch is on, and pushes
     * the changed device settings. Turning it on also writes an initial empty entry through
     * ErrorLogger.
     */
    private void onShareLogToggled(CompoundButton buttonView, boolean isChecked) {
        String TAG = "onCheckedChanged: " + isChecked;
        prefs.saveBoolean("SHARE_LOG_FILE", isChecked);
        if (isChecked) {
            new ErrorLogger(getContext(), "");
            shareLogLayout.setVisibility(View.VISIBLE);
        } else
            shareLogLayout.setVisibility(View.GONE);

        CallUtils.syncDeviceSettings(context);
    }

    /**
     * Opens the from-date picker preset to fromDate when it parses as yyyy-MM-dd, and to today
     * otherwise. The selectable range runs from minDate up to the current moment, so future days
     * cannot be chosen. pickerTarget is set after show, but that still comes before any user
     * choice because the listener fires only on confirmation.
     */
    private void showFromDatePicker(View view) {
        Calendar c = Calendar.getInstance();
        try {
            if (fromDate != null && DateUtils.isValidDate("yyyy-MM-dd", fromDate))
                c.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", fromDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        try {
            if (minDate != null && DateUtils.isValidDate("yyyy-MM-dd", minDate))
                datePickerDialog.getDatePicker().setMinDate(DateUtils.parseMillis("yyyy-MM-dd", minDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
        pickerTarget = 1;

    }

    /**
     * Unlike the from picker, this picker reads its preset and its lower bound from the visible
     * text of the two fields rather than from the stored strings. While a field still shows its
     * placeholder label, that text fails isValidDate, so the preset falls back to today and no
     * lower bound is set.
     */
    private void showToDatePicker(View view) {
        Calendar c = Calendar.getInstance();
        try {
            if (toDateView != null && DateUtils.isValidDate("yyyy-MM-dd", toDateView.getText().toString()))
                c.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", toDateView.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        try {
            if (fromDateView != null && DateUtils.isValidDate("yyyy-MM-dd", fromDateView.getText().toString()))
                datePickerDialog.getDatePicker().setMinDate(DateUtils.parseMillis("yyyy-MM-dd", fromDateView.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
        pickerTarget = 2;
    }

    /**
     * Clears both stored dates and restores the placeholder labels and gray colors before closing
     * the dialog, so the next opening starts empty.
     */
    private void resetDateFilter(Dialog dialog, View view) {
        fromDate = null;
        toDate = null;
        fromDateView.setText(R.string.from_date);
        toDateView.setText(R.string.to_date);
        fromDateView.setTextColor(context.getColor(R.color.gray));
        toDateView.setTextColor(context.getColor(R.color.gray));
        dialog.dismiss();
    }

    /**
     * Checks the chosen range before a sync. A missing from or to date marks that field red and
     * keeps the dialog open. Otherwise the range is widened to whole days, from 00:00:00 on the
     * from date to 23:59:59 on the to date, so a single chosen day spans 86,399 seconds. A
     * reversed range marks the from field red and keeps the dialog open. A range that daysBetween
     * counts as under 2 starts the sync, a longer one only shows a limit toast, and both close the
     * dialog.
     */
    private void applyDateFilter(Dialog dialog, View view) {
        if (CallUtils.isBlankText(fromDate)) {
            Toast.makeText(context, "From date is required", Toast.LENGTH_SHORT).show();
            fromDateView.setText(R.string.from_date);
            fromDateView.setTextColor(context.getColor(R.color.missed_call_red));
        } else if (CallUtils.isBlankText(toDate)) {
            Toast.makeText(context, "To date is required", Toast.LENGTH_SHORT).show();
            toDateView.setText(R.string.to_date);
            toDateView.setTextColor(context.getColor(R.color.missed_call_red));
        } else {
            Calendar dateStart = Calendar.getInstance();
            dateStart.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", fromDate));
            dateStart.set(Calendar.HOUR_OF_DAY, 0);
            dateStart.set(Calendar.MINUTE, 0);
            dateStart.set(Calendar.SECOND, 0);
            long startTime = dateStart.getTimeInMillis();
            dateStart.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", toDate));
            dateStart.set(Calendar.HOUR_OF_DAY, 23);
            dateStart.set(Calendar.MINUTE, 59);
            dateStart.set(Calendar.SECOND, 59);
            long endTime = dateStart.getTimeInMillis();
            // Non-positive values from parseMillis for both ends are treated as a failed parse:
            // the stored dates are dropped and the dialog closes with an error toast.
            if (startTime <= 0 && endTime <= 0) {
                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_LONG).show();
                fromDate = null;
                toDate = null;
                dialog.dismiss();
            } else if (startTime > endTime) {
                fromDateView.setTextColor(context.getColor(R.color.missed_call_red));
                Toast.makeText(context, "Please Select From date less than To date", Toast.LENGTH_SHORT).show();
            } else {
                if (DateUtils.daysBetween(startTime, endTime) < 2)
                    startSyncLogs(startTime, endTime);
                else
                    Toast.makeText(context, "You can sync maximum 2 days callLogs", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }

    }

    /**
     * Runs on the separate thread started by updateRecordingFolderUi. The short sleep gives the
     * path text time to be laid out after setText, and the post moves back to the UI thread, where
     * the row's height may be changed.
     */
    private void waitAndAdjustLayout() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordingFolderLayout.post(() -> adjustFolderRowHeight());
    }

    /**
     * Sends imported logs to the server with SyncCallHistory and records the outcome only through
     * ErrorLogger; nothing is shown to the user. The shared StringBuilder starts with a banner
     * line and collects details from whichever callback fires before it is logged.
     */
    private void uploadImportedCallLogs() {
        StringBuilder sb = new StringBuilder(">>>>>>>>>>>>>>>>>>>>>uploading imports callLog<<<<<<<<<<<<<<<<<<<<<<<<<<<\n");
        try {
            final SyncCallHistory syncCallHistory = new SyncCallHistory(context);
            syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // An errorCode of "-1" marks success. Any other code, or a null response, is
                    // logged with a note that tells an empty local log set apart from an
                    // unexpected reply.
                    if (response != null && response.optString("errorCode").equals("-1")) {
                        try {
                            new ErrorLogger(context, "Import callLog>>>Upload callLog Successfully");
                        } catch (Exception e) {
                            e.printStackTrace();
                            sb.append(">>>>>").append("  >>> ")
                                    .append(logTag).append(" >> syncCallLog onSuccess >> ")
                                    .append(e.getMessage());
                            new ErrorLogger(context, sb.toString());
                        }
                    } else {
                        if (syncCallHistory.getTotalCount() == 0)
                            sb.append(" >>> syncCalLog count is zero");
                        else
                            sb.append(" syncCall >>> onSuccess >>> json is").append(response == null ? "is null" : " error code is different");
                        new ErrorLogger(context, logTag + " " + sb);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    if (exception instanceof VolleyError) {
                        VolleyError error = (VolleyError) exception;
                        NetworkResponse response = error.networkResponse;
                        // For a client error, the response body is decoded with the charset from
                        // its headers, falling back to UTF-8, and parsed as JSON. An errorCode of
                        // "2" with non-blank data passes that data to updateConnectStatus with
                        // "0"; other codes are only logged. The return below keeps client errors
                        // out of the generic log line.
                        if (error instanceof ClientError) {
                            String json;
                            try {
                                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                org.json.JSONObject obj = new org.json.JSONObject(json);
                                sb.append(" >>> SyncCallLog Api Error >>> ").append(obj);
                                new ErrorLogger(context, logTag + " " + sb);
                                if (obj.optString("errorCode").equals("2")) {
                                    if (obj.has("data") && obj.optString("data").trim().length() > 0)
                                        CallLogDbHelper.getInstance(context).updateConnectStatus(obj.optString("data").trim(), "0");

                                } else if (obj.optString("errorCode").equals("3")) {
                                    String TAG = "onError: " + obj.getString("message");
                                }
                            } catch (UnsupportedEncodingException | JSONException e) {
                                e.printStackTrace();
                                try {
                                    // CustomException is thrown and caught at once, so the catch
                                    // block always runs and writes the decoding or parsing failure
                                    // to the error log.
                                    throw new CustomException(e);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    new ErrorLogger(context, logTag + " >> syncCallLog onError on Import Data>> " + e.getMessage());
                                }
                            }
                            return;
                        }
                    }
                    // Non-client Volley errors and all other exceptions fall through to a single
                    // log line that carries the exception's string form.
                    sb.append(">>>").append("  SyncCallLog error >>> ").append(exception);
                    // The stored context is used since the fragment may have detached by the
                    // time this background callback runs.
                    new ErrorLogger(context, logTag + "\t" + sb);
                }
            });
        } catch (Exception exception) {
            // A failure while starting the sync takes the same throw-and-catch route, which logs
            // the banner followed by the full stack trace.
            exception.printStackTrace();
            try {
                throw new CustomException(exception);
            } catch (Exception ex) {
                ex.printStackTrace();
                sb.append("\n").append(">>>>>>>> ").append(Arrays.toString(exception.getStackTrace())).append("  <<<<<<");
                new ErrorLogger(context, sb.toString());
            }
        }
    }

    /**
     * Starts an import of the picked CSV. MainActivity.userList must hold at least one connected
     * SIM; otherwise the summary dialog reports a possibly expired subscription. The stream is
     * opened here on the main thread but read on a new worker thread, which receives the empty
     * list and key map to fill and the progress dialog to close. A null stream from the content
     * resolver gives a format-error toast.
     */
    private void importCsvFile(Uri uri) {
        try {
            ArrayList<CallLogDetailsItem> list = new ArrayList<CallLogDetailsItem>();
            HashMap<String, CallLogDetailsItem> uniqueKeyMap = new HashMap<String, CallLogDetailsItem>();
            if (getActivity() != null) {
                // Reset before any row is parsed, so the summary counts only this import's
                // rejected rows.
                skippedCount = 0;
                if (MainActivity.userList != null && !MainActivity.userList.isEmpty() && MainActivity.userList.size() != 0) {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(getString(R.string.import_call_logs));
                        progressDialog.setMessage(getString(R.string.import_process));
                        progressDialog.setCancelable(false);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.show();
                            // Keeps the screen on while the import runs; onImportFinished clears
                            // the flag.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        new Thread(() -> readCsvImport(inputStream, uniqueKeyMap, list, progressDialog)).start();
                    } else Toast.makeText(getActivity(), getString(R.string.file_format_error), Toast.LENGTH_LONG).show();
                } else {
                    showImportResult(0, 0, true, "Your subscription might be expired");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                throw new CustomException(ex);
            } catch (CustomException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one CSV row into a log item, or returns null and counts a skip. Column 1 holds the
     * name, 2 the SIM number, 3 the other number, 4 a date that is only validated, 6 the
     * date-time, 7 the duration and 8 the type. A row is accepted only when the dates parse, both
     * numbers pass PhoneValidator, duration and type are non-blank, and isDuplicateCall returns
     * true. A row with fewer than nine columns throws, and the catch counts it as a skip.
     */
    private CallLogDetailsItem parseCallLogRow(String[] nextLine, List<SimDetails> userList) {
        try {
            if (DateUtils.isValidDate("yyyy-MM-dd", nextLine[4])
                    && DateUtils.isValidDate("yyyy-MM-dd HH:mm:ss", nextLine[6])
                    && nextLine[2] != null && nextLine[2].trim().length() > 0 && PhoneValidator.isValid(nextLine[2].trim())
                    && nextLine[3] != null && nextLine[3].trim().length() > 0 && PhoneValidator.isValid(nextLine[3].trim())
                    && nextLine[8] != null && nextLine[8].trim().length() > 0
                    && nextLine[7] != null && nextLine[7].trim().length() > 0
                    && nextLine[2] != null && nextLine[2].trim().length() > 0
                    && isDuplicateCall(nextLine[2], nextLine[6])
            ) {
                CallLogDetailsItem logItem = new CallLogDetailsItem();
                if (nextLine[1] != null && nextLine[1].trim().length() > 0)
                    logItem.setName(nextLine[1]);
                else logItem.setName("Unknown");
                // Brackets, pipes and hyphens are removed first and whitespace second; for example
                // "(12) 34-56" becomes "12 3456" and then "123456".
                logItem.setSimPhoneNumber(nextLine[2].replaceAll("[()|-]+", "").replaceAll("\\s+", ""));
                String mPhNumber = nextLine[3].replaceAll("[()|-]+", "").replaceAll("\\s+", "");
                // Date, time and combined date-time all come from column 6. With the 12-hour
                // pattern "hh:mm aa", a time of 14:05:00 becomes "02:05 PM" in an English locale.
                logItem.setDate(DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", nextLine[6]));
                logItem.setTime(DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", nextLine[6]));
                logItem.setDateTime(DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", nextLine[6]));
                logItem.setDuration(nextLine[7]);
                // Normalizes the type to a capital first letter followed by lower case, so
                // "OUTGOING" is stored as "Outgoing".
                logItem.setCallType(capitalize(nextLine[8]));
                logItem.setLead(0);
                logItem.setCallLogId(0);

                // CallUtils splits the number with help from the connected SIMs. Index 0 is used
                // as the phone number and index 1 as the country code, and when either is blank
                // the number is formatted directly or the country code is looked up separately.
                List<String> pairList = CallUtils.getValidPhoneNumberParts(context, mPhNumber.trim(), null,userList);
                if (pairList != null && !CallUtils.isBlankText(pairList.get(0)))
                    logItem.setPhoneNumber(pairList.get(0));
                else
                    logItem.setPhoneNumber(CallUtils.formatPhoneNumber(context, mPhNumber.trim(), true, null));

                if (pairList != null && !CallUtils.isBlankText(pairList.get(1)))
                    logItem.setCountryCode(Integer.parseInt(pairList.get(1)));
                else {
                    // The country code comes first from the number itself, then from the region of
                    // the SIM's country ISO code through libphonenumber. It becomes -1 when there
                    // is no telephony service or ISO code, or when the result does not parse as an
                    // integer.
                    String countryCode = CallUtils.getCountryCode(mPhNumber.trim());
                    if (CallUtils.isBlankText(countryCode)) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            String code = tm.getSimCountryIso();
                            if (code != null) {
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                // The ISO code is upper-cased with an English locale because
                                // libphonenumber region codes are upper case; "in" becomes "IN",
                                // for example.
                                countryCode = String.valueOf(phoneUtil.getCountryCodeForRegion(code.toUpperCase(Locale.ENGLISH)));
                            } else countryCode = "-1";
                        } else
                            countryCode = "-1";
                    }
                    try {
                        logItem.setCountryCode(Integer.parseInt(countryCode));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logItem.setCountryCode(-1);
                    }
                }
                return logItem;
            }
            skippedCount++;
        } catch (Exception e) {
            e.printStackTrace();
            skippedCount++;
        }
        return null;
    }

    /**
     * Builds the import summary text. For a normal result it states the stored count and, when any
     * rows were skipped, the skipped count; zero stored and zero skipped replaces the text with a
     * note that the file held no records. When status is true, the message is msg, or a generic
     * error if msg is blank. The dialog can be cancelled, and its single button just closes it.
     */
    private void showImportResult(int noOfRecords, int noOfSkippedRecords, boolean status, @Nullable String msg) {
        StringBuilder sBuilder = new StringBuilder();
        if (!status) {
            sBuilder.append(noOfRecords).append(" ").append(getString(R.string.retore_success_msg)).append("\n\n");

            if (noOfSkippedRecords > 0)
                sBuilder.append(noOfSkippedRecords).append(" ").append(getString(R.string.restore_success_ignore_msg));
            else if (noOfRecords == 0 && noOfSkippedRecords == 0) {
                sBuilder.delete(0, sBuilder.length());
                sBuilder.append("This file has no callLog records");
            }
        } else {
            if (!CallUtils.isBlankText(msg)) sBuilder.append(msg);
            else sBuilder.append(getString(R.string.something_wrong));
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setMessage(sBuilder.toString())
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btn_ok), (dialog, id) -> dialog.cancel());
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens a system chooser for text files, narrowed to the two CSV MIME types, and expects the
     * result on request code 225 in onActivityResult. When no app can handle the intent, nothing
     * happens.
     */
    private void openCsvPicker() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/comma-separated-values", "text/csv"});
            if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null)
                startActivityForResult(Intent.createChooser(intent, "Select File"), 225);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules FileUploadService as job ID 0 to run between one and two seconds from now on any
     * network. JobScheduler replaces a pending job that has the same ID, so repeated taps leave
     * one job. The success toast appears as soon as the job is scheduled, before the service has
     * run. Without a connection, only the offline toast is shown.
     */
    private void scheduleLogEmail() {
        boolean isConnected = new NetworkStatus(context).isConnected();
        if (isConnected) {
            JobInfo myJob = new JobInfo.Builder(0,
                    new ComponentName(context, FileUploadService.class))
                    .setRequiresCharging(false)
                    .setMinimumLatency(1000)
                    .setOverrideDeadline(2000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(myJob);
                Toast.makeText(context, "Log file email has been sent", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "" + getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every clickable row shares onClick, which dispatches on the view ID; only the switch gets
     * its own change listener.
     */
    private void setClickListeners() {
        regLayout.setOnClickListener(this);
        shareLogLayout.setOnClickListener(this);
        enableOverDialogLayout.setOnClickListener(this);
        shareLogSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onShareLogToggled(buttonView, isChecked));
        defaultScreenLayout.setOnClickListener(this);
        importLayout.setOnClickListener(this);
        syncLogsLayout.setOnClickListener(this);
        syncNotificationLayout.setOnClickListener(this);
        versionDescLayout.setOnClickListener(this);
        //call recording
        recordingFolderLayout.setOnClickListener(this);
    }

    /**
     * Shows the recording-folder showcase once, gated by a preference flag that showShowcase
     * clears. A global layout listener waits for the row to get a position, then posts the build
     * so it runs after the current layout pass. On later passes it moves an existing showcase by
     * the row's vertical shift. The listener stays attached until the showcase is skipped.
     */
    private void showRecordingShowcase() {
        if (prefs.getFlag("show_call_recording_setting_showcase")) {
            recordingFolderLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Builds the showcase over the row's last measured bounds and clears the
                        // preference so later visits skip it. Passing this listener lets the
                        // showcase's skip callback detach it.
                        private void showShowcase() {
                            if (getActivity() == null) return;
                            if (showcaseView != null) showcaseView.hide();
                            showcaseView = buildShowcase(
                                    showcaseLocation[0], showcaseLocation[1],
                                    recordingFolderLayout.getMeasuredWidth(),
                                    recordingFolderLayout.getMeasuredHeight(),
                                    this
                            );
                            showcaseView.show();
                            prefs.saveBoolean("show_call_recording_setting_showcase", false);
                        }
                        @Override
                        public void onGlobalLayout() {
                            // Compares the row's new y position in the window with the previous
                            // one. With a showcase already shown, a move from y 300 to 350 slides
                            // it down by 50 pixels with zero duration. With none shown yet, any
                            // change schedules the first showing.
                            int oldY = showcaseLocation[1];
                            recordingFolderLayout.getLocationInWindow(showcaseLocation);
                            if (showcaseView != null) {
                                if (oldY != showcaseLocation[1]) {
                                    float offset = (float) (showcaseLocation[1] - oldY);
                                    showcaseView.animate()
                                            .translationYBy(offset)
                                            .setDuration(0)
                                            .start();
                                }
                            } else {
                                if (oldY != showcaseLocation[1]) {
                                    recordingFolderLayout.post(() -> showShowcase());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Re-shows the reused progress dialog for a later sync; any exception is only printed.
     */
    private void showProgress() {
        try {
            if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null)
                progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uploads the call logs that CallLogReader has just read. All UI outcomes are posted through
     * mainHandler: a success toast, a "no call logs" toast when the response is null and nothing
     * was counted, or the generic failure toast through onSyncFailed. Each of these outcomes also
     * dismisses the progress dialog.
     */
    private void syncCallLogsToCloud() {
        final SyncCallHistory syncCallHistory = new SyncCallHistory(context);
        syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null) {
                    if (response.optString("errorCode").equals("-1"))
                        mainHandler.post(() -> showSyncSuccess());
                    else {
                        new ErrorLogger(context, "Sync api call response status is not success");
                        onSyncFailed();
                    }
                } else if (syncCallHistory.getTotalCount() == 0) {
                    new ErrorLogger(context, "Sync listener array is null or empty");
                    mainHandler.post(() -> showNoCallLogs());
                } else {
                    new ErrorLogger(context, "Sync api call response is null");
                    onSyncFailed();
                }
            }

            // These helpers are called only from runnables posted to mainHandler, so they touch
            // the dialog and show toasts on the main thread.
            private void showSyncSuccess() {
                dismissProgress();
                Toast.makeText(context, "Cloud Synchronization Successfully", Toast.LENGTH_LONG).show();
            }

            private void showNoCallLogs() {
                dismissProgress();
                Toast.makeText(context, "No CallLogs found", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception exception) {
                if (exception instanceof VolleyError) {
                    new ErrorLogger(context, "Sync api call error >>> totalCount:=" + syncCallHistory.getTotalCount() +
                            " >>> isSyncWithPagination:=" + syncCallHistory.isSyncWithPagination() +
                            " >>> paginationCount:=" + syncCallHistory.getPaginationCount());
                    new ErrorLogger(context, exception);
                } else
                    new ErrorLogger(context, "Sync listener error >>> totalCount:=" + syncCallHistory.getTotalCount() +
                            " >>> isSyncWithPagination:=" + syncCallHistory.isSyncWithPagination() +
                            " >>> paginationCount:=" + syncCallHistory.getPaginationCount());
                String TAG = "onError: " + exception;
                onSyncFailed();
            }
        });
    }

    /**
     * Builds a fresh date dialog each time and rebinds fromDateView and toDateView to it, so the
     * pickers and onDateSet write into the dialog that is open. Dates stored from an earlier
     * opening are shown again after DateUtils' locale and ISO conversions. An
     * IllegalStateException, such as one from requireActivity on a detached fragment, is only
     * printed. Other failures are logged and end in an error toast through the immediate throw and
     * catch.
     */
    private void showSyncDateDialog() {
        try {
            minDate = CallLogDbHelper.getInstance(getActivity()).getMinLastCallSync();
            Dialog dialog = new Dialog(requireActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.menu_filter);
            dialog.setTitle("Select Date");
            ImageView fromDateBtn = dialog.findViewById(R.id.btnFrom);
            fromDateView = dialog.findViewById(R.id.edtFrom);
            ImageView toDateBtn = dialog.findViewById(R.id.btnTo);
            toDateView = dialog.findViewById(R.id.edtTo);
            Button resetBtn = dialog.findViewById(R.id.btnReset);
            Button applyBtn = dialog.findViewById(R.id.btnOK);

            if (fromDate == null || CallUtils.isBlankText(fromDate))
                fromDateView.setText(R.string.from_date);
            else
                fromDateView.setText(DateUtils.convertLocalToIsoDate(context, DateUtils.formatDateLocale(context, fromDate)));

            if (toDate == null || CallUtils.isBlankText(toDate))
                toDateView.setText(R.string.to_date);
            else
                toDateView.setText(DateUtils.convertLocalToIsoDate(context, DateUtils.formatDateLocale(context, toDate)));

            fromDateBtn.setOnClickListener(v -> showFromDatePicker(v));
            toDateBtn.setOnClickListener(v -> showToDatePicker(v));
            resetBtn.setOnClickListener(v -> resetDateFilter(dialog, v));
            applyBtn.setOnClickListener(v -> applyDateFilter(dialog, v));
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!dialog.isShowing()) dialog.show();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                new ErrorLogger(context, ex);
                throw new CustomException(ex);
            } catch (Exception ex1) {
                ex1.printStackTrace();
                Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Redraws the recording-folder row from the stored tree URI. With permission, the title says
     * "Change" and the path shows the second colon-separated piece of the URI path; for
     * "/tree/primary:Recordings/Call" that is "Recordings/Call". A path with no colon shows the
     * main_folder_select_for_call_recording_error_msg string, and an empty result shows "No path
     * found". Without permission, the path is hidden, the title is centered and the row drops to
     * the _50dp height.
     */
    private void updateRecordingFolderUi() {
        boolean status = CallUtils.hasCallRecordFolderPermission(context);
        recordingFolderTitle.setText(getString(R.string.call_recording_folder_title, status ? "Change" : "Set"));
        if (status) {
            String msg = "No path found";
            String[] pathComponent = Uri.parse(prefs.getString("call_record_folder"))
                    .getPath()
                    .split(":");

            if (pathComponent.length > 1)
                msg = pathComponent[1];
            else if (!CallUtils.isBlankText(Uri.parse(prefs.getString("call_record_folder")).getPath()))
                msg = context.getString(R.string.main_folder_select_for_call_recording_error_msg);

            if (CallUtils.isBlankText(msg))
                msg = "No path found";

            recordingFolderPath.setText(msg);
            recordingFolderPath.setVisibility(View.VISIBLE);

            // The title leaves the vertical center for the top, with a top margin, so the path
            // text can sit below it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recordingFolderTitle.getLayoutParams();
            lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(CallUtils.dpToPx(context, 20), context.getResources().getDimensionPixelOffset(R.dimen._10dp), 0, 0);
            recordingFolderTitle.setLayoutParams(lp);

            // The row height depends on how many lines the path wraps to, which is known only
            // after layout, so the adjustment is deferred through a worker thread and a post back
            // to the row.
            new Thread(() -> waitAndAdjustLayout()).start();
        } else {
            recordingFolderPath.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recordingFolderTitle.getLayoutParams();
            // RelativeLayout uses -1, its TRUE value, to switch a verb rule such as
            // CENTER_IN_PARENT on.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            lp.setMargins(CallUtils.dpToPx(context, 20), 0, 0, 0);
            recordingFolderTitle.setLayoutParams(lp);

            LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) recordingFolderLayout.getLayoutParams();
            prms.height = getResources().getDimensionPixelOffset(R.dimen._50dp);
            recordingFolderLayout.setLayoutParams(prms);
        }
    }

    /**
     * Each call creates its own single-thread executor. execute returns at once, so readCsvImport
     * posts its result without waiting for the upload.
     */
    private void uploadInBackground() {
        Executors.newSingleThreadExecutor().execute(() -> uploadImportedCallLogs());
    }

    /**
     * Shared failure path for both the local log read and the cloud upload; it relies on
     * mainHandler, which startSyncLogs sets.
     */
    private void onSyncFailed() {
        mainHandler.post(() -> showSyncError());
    }

    /**
     * Upper-cases the first character and lower-cases the rest with an English locale, so the
     * result does not vary with the device language; "missed" becomes "Missed".
     */
    private String capitalize(String type) {
        return String.valueOf(type.charAt(0)).toUpperCase(Locale.ENGLISH) + type.substring(1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Needs a connection; without one it only shows a toast. The handler is created before the
     * worker thread starts because every result path posts through it. The progress dialog is
     * created on first use and re-shown on later syncs. The log read runs on a new thread, and an
     * IllegalStateException from requireContext or requireActivity ends in an error toast.
     */
    private void startSyncLogs(long startTime, long endTime) {
        try {
            boolean isConnected = new NetworkStatus(requireContext()).isConnected();
            if (isConnected) {
                mainHandler = new Handler(Looper.getMainLooper());
                if (progressDialog == null)
                    progressDialog = DialogHelper.showProgressDialog(requireActivity());
                else showProgress();
                new Thread(() -> fetchCallLogs(startTime, endTime)).start();
            } else
                Toast.makeText(context, "Internet Connection required to sync callLogs", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Frames the showcase on the row. The focus rectangle is centered at the row's window position
     * plus half its size, so a row at x 0, y 400 that is 1080 by 160 gets a center of 540, 480.
     * Touches on the focused row pass through to it.
     */
    private FancyShowCaseView buildShowcase(int showCaseX, int showcaseY, int measuredWidth, int measuredHeight, ViewTreeObserver.OnGlobalLayoutListener listener) {
        FancyShowCaseView.Builder showcaseBuilder = new FancyShowCaseView.Builder(requireActivity());
        showcaseBuilder.focusRectAtPosition(showCaseX + (measuredWidth / 2), showcaseY + (measuredHeight / 2), measuredWidth, measuredHeight);
        showcaseBuilder.title(context.getString(R.string.call_recording_setting_showcase_message));
        showcaseBuilder.enableAutoTextPosition();
        showcaseBuilder.enableTouchOnFocusedView(true);
        showcaseBuilder.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        showcaseBuilder.dismissListener(new DismissListener() {
            @Override
            public void onDismiss(String showcaseId) {
            }

            @Override
            public void onSkipped(String showcaseId) {
                // stop following the row's position once the showcase is gone
                recordingFolderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        });
        return showcaseBuilder.build();
    }

    /**
     * Suggests a starting folder for the tree picker. A saved value is used as the path; with none
     * saved, the device brand picks a known recording path, and brands without one return null so
     * the picker opens at its default. From Android 10 the path is appended to the primary
     * volume's initial URI, with "/root/" turned into "/document/", "%3A" as the separator and
     * each slash encoded, so "/Record/Call" becomes "%2FRecord%2FCall". Any exception yields null.
     */
    @Nullable
    private Uri getInitialRecordingUri() {
        String path = prefs.getString("call_record_folder");

        try {
            if (CallUtils.isBlankText(path)) {
                // Brand strings are lower-cased with an English locale before matching; one case
                // picks its path by whether the SDK level is at least S.
                switch (Build.BRAND.toLowerCase(Locale.ENGLISH)) {
                    case "xiaomi":
                        //noinspection SpellCheckingInspection
                        path = "/MIUI/sound_recorder/call_rec";
                        break;
                    case "oppo":
                    case "realme":
                        path = "/Music/Recordings/Call Recordings";
                        break;
                    case "vivo":
                        path = "/Record/Call";
                        break;
                    case "samsung":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            path = "Recordings/Call";
                        else path = "/Call";
                        break;
                    case "oneplus":
                    case "iqqq":
                        path = "";
                        break;
                    case "honor":
                        path = "Sounds/CallRecord";
                        break;
                    case "tecno":
                        path = "Music/PhoneRecord";
                        break;
                    default:
                        path = "";
                }
            }
            // Brands mapped to an empty path, and the default case, stop here with null.
            if (CallUtils.isBlankText(path))
                return null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume primaryVolume = storageManager.getPrimaryStorageVolume();
                // createOpenDocumentTreeIntent is used only to read the volume's
                // EXTRA_INITIAL_URI; the intent itself is never launched.
                @SuppressWarnings("deprecation") Intent intent = primaryVolume.createOpenDocumentTreeIntent();
                Uri scheme = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                String uriString = scheme.toString();
                String replacedUri = uriString.replace("/root/", "/document/");
                String encodedPath = path.replaceAll("/", "%2F");
                Uri uri = Uri.parse(replacedUri + "%3A" + encodedPath);
                String TAG = "getInitialCallRecordingPath: " + uri;
                return uri;
            }

            // Below Android 10, the path string itself is parsed as a tree URI to build the
            // document URI.
            Uri uri = null;
            if (!CallUtils.isBlankText(path)) {
                uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(path), DocumentsContract.getTreeDocumentId(Uri.parse(path)));
                String TAG = "getInitialCallRecordingPath: " + uri;
            }
            return uri;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Dismisses only when the dialog exists, is showing and its activity is still alive; any
     * exception is only printed.
     */
    private void dismissProgress() {
        try {
            if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the first argument matches a connected SIM's number under
     * PhoneNumberUtils.compare, and the date-time falls inside that SIM's subscription start and
     * end, inclusive, and is not in the future. The SIM list is loaded into MainActivity.userList
     * on first use, and later rows reuse it. parseCallLogRow accepts a row only when this returns
     * true.
     */
    private boolean isDuplicateCall(String endTime, String dateTime) {
        if (MainActivity.userList == null) {
            MainActivity.userList = CallLogDbHelper.getInstance(getActivity()).getConnectedSims();
        }
        List<SimDetails> userList = MainActivity.userList;
        if (userList != null && userList.size() > 0) {
            for (SimDetails details : MainActivity.userList) {
                if (PhoneNumberUtils.compare(details.getPhoneNumber(), endTime)) {
                    Date startDate = DateUtils.parseDate(details.getSubscriptionStartTime(), "yyyy-MM-dd HH:mm:ss");
                    Date endDate = DateUtils.parseDate(details.getSubscriptionEndTime(), "yyyy-MM-dd HH:mm:ss");
                    Date logDate = DateUtils.parseDate(dateTime, "yyyy-MM-dd HH:mm:ss");
                    if ((startDate.getTime() <= logDate.getTime() && logDate.getTime() <= endDate.getTime()) && (logDate.getTime() <= System.currentTimeMillis()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run right after inflation and before any method that touches these views; later calls
     * assume the layout supplies each of these IDs.
     */
    private void bindViews() {
        regLayout = rootView.findViewById(R.id.layout_reg);
        shareLogSwitch = rootView.findViewById(R.id.sw_log);
        shareLogLayout = rootView.findViewById(R.id.layout_share_log);
        enableOverDialogLayout = rootView.findViewById(R.id.layout_enable_over_dialog);
        selectNotesText = rootView.findViewById(R.id.tv_select_notes_dialog);
        defaultScreenLayout = rootView.findViewById(R.id.layout_default_screen);
        defaultScreenValue = rootView.findViewById(R.id.tV_default_screen_val);
        importLayout = rootView.findViewById(R.id.layout_import);
        syncLogsLayout = rootView.findViewById(R.id.layout_sync_logs);
        syncNotificationLayout = rootView.findViewById(R.id.layout_sync_notification_hour);
        syncNotificationValue = rootView.findViewById(R.id.tV_sync_notification_val);
        versionDescLayout = rootView.findViewById(R.id.layout_version_desc);
        recordingFolderLayout = rootView.findViewById(R.id.layout_call_recording_folder);
        recordingFolderTitle = rootView.findViewById(R.id.tv_call_recording);
        recordingFolderPath = rootView.findViewById(R.id.tv_call_recording_path);
    }

    // cloud sync
    private boolean checkSubscription() {
        // Returns true when at least one connected SIM has both a phone number and an ICC ID, and
        // a stored subscription end time later than now. A null SIM list shows a device-deleted
        // toast. An empty list, or one in which no SIM qualifies, shows the expired toast. The
        // flag starts true and is cleared by the first qualifying SIM, which also ends the loop.
        boolean expiryDate = true;
        CallLogDbHelper dbHelper = CallLogDbHelper.getInstance(getActivity());
        List<SimDetails> userList = dbHelper.getConnectedSims();
        if (userList == null) {
            Toast.makeText(context, "Your device is deleted", Toast.LENGTH_SHORT).show();
            return false;
        }
        for (int i = 0; i < userList.size(); i++) {
            SimDetails simDetails = userList.get(i);
            if (!CallUtils.isBlankText(simDetails.getPhoneNumber()) && !CallUtils.isBlankText(simDetails.getIccId())) {
                String date = dbHelper.getSubscriptionEndTime(simDetails.getPhoneNumber().trim());
                if (!CallUtils.isBlankText(date)) {
                    Date date_ = DateUtils.parseDate(date, "yyyy-MM-dd HH:mm:ss");
                    if (date_.getTime() > DateUtils.currentMillis()) {
                        expiryDate = false;
                        break;
                    }

                }
            }
        }
        if (expiryDate) {
            Toast.makeText(context, "Your subscription is expired", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Worker-thread body of the import. The first row must carry the nine expected column titles
     * in order; it is then dropped, and each remaining row goes through parseCallLogRow. Valid
     * items are keyed by getUniqueKey, so a later row with the same key replaces an earlier one,
     * and only the distinct values are stored and, when online, uploaded. The status is "" on
     * success, the format message for a wrong header, or an exception's message, and it is posted
     * with the list to onImportFinished.
     */
    private void readCsvImport(InputStream inputStream, HashMap<String, CallLogDetailsItem> uniqueKeyMap, ArrayList<CallLogDetailsItem> list, ProgressDialog progressDialog) {
        String error = "";
//Build reader instance
//Read csv file
        try {
            au.com.bytecode.opencsv.CSVReader reader = new au.com.bytecode.opencsv.CSVReader(new InputStreamReader(inputStream));
            List<String[]> myEntries = reader.readAll();
            // readAll loads the whole file into memory. For an empty file, get(0) throws, and the
            // outer catch sets the exception message as the status.
            if (myEntries.get(0)[0].equals("Sr.No") && myEntries.get(0)[1].equals("Name") && myEntries.get(0)[2].equals("From Number") && myEntries.get(0)[3].equals("To Number")
                    && myEntries.get(0)[4].equals("Date") && myEntries.get(0)[5].equals("Time") && myEntries.get(0)[6].equals("Date Time") && myEntries.get(0)[7].equals("Duration")
                    && myEntries.get(0)[8].equals("Type")) {
                myEntries.remove(0);
                try {
                    // The SIM list is read once for the whole file and passed to each row's
                    // phone-number parsing.
                    List<SimDetails> userList = CallLogDbHelper.getInstance(context).getConnectedSims();
                    for (String[] nextLine1 : myEntries) {
                        CallLogDetailsItem logItem = parseCallLogRow(nextLine1, userList);
                        if (logItem != null) {
                            uniqueKeyMap.put(logItem.getUniqueKey(), logItem);
                        }
                    }
                } catch (Exception ex) {
                    // A failure partway through keeps the items already collected, and they are
                    // still stored below.
                    ex.printStackTrace();
                }

                try {
                    reader.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The list is cleared before it is filled, so it holds exactly the distinct items;
                // its size is the stored count shown in the summary.
                list.clear();
                list.addAll(uniqueKeyMap.values());
                // Rows are stored locally before any upload is tried, so an offline import still
                // keeps them.
                CallLogDbHelper.getInstance(getActivity()).insertCallLogs(list);
                //import server
                try {
                    // requireContext throws on a detached fragment; the catch keeps that from
                    // skipping the result post below.
                    boolean isConnected = new NetworkStatus(requireContext()).isConnected();
                    if (isConnected) {
                        uploadInBackground();
                    } else new ErrorLogger(getContext(), "ImportCallLog>> Internet is off >>CallLog upload is not processed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For a wrong header, both streams are closed and the format status is set;
                // onImportFinished maps that status to its own toast.
                inputStream.close();
                reader.close();
                error = "Invalid File Data Format";
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        final String errorStatus = error;
        // A fresh main-looper Handler is used here, so the import does not depend on mainHandler,
        // which only startSyncLogs sets.
        new Handler(Looper.getMainLooper()).post(() -> onImportFinished(progressDialog, errorStatus, list));
    }

    /**
     * Main-thread end of any failed sync: it closes the progress dialog and shows the generic
     * error toast.
     */
    private void showSyncError() {
        dismissProgress();
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the thread started by startSyncLogs. CallLogReader reads device logs between the two
     * bounds. On completion the cloud upload starts; on error the bounds and the exception are
     * logged and the failure toast is posted. Progress counts are ignored.
     */
    private void fetchCallLogs(long startTime, long endTime) {
        CallLogReader logReader = new CallLogReader(context, startTime, endTime, logTag + " >>> fetchLog");
        logReader.fetchCallLogs(new OperationListener() {
            @Override
            public void onError(Exception ex) {
                try {
                    new ErrorLogger(context, ">>>>>>>>>>>>>>>Call Sync from Setting<<<<<<<<<<<<<<<<<\n" +
                            " startTime:=" + startTime + "\t endTime=" + endTime);
                    new ErrorLogger(context, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSyncFailed();
            }

            @Override
            public void onComplete() {
                new ErrorLogger(context, "Data successfully fetch for sync in Setting.for startTime:=" + startTime + "\t endTime:=" + endTime);
                // The cloud upload starts only after the local read has completed, on whatever
                // thread delivers onComplete.
                syncCallLogsToCloud();
            }

            @Override
            public void onProgress(int recordCount) {

            }
        });
    }

    /**
     * Handles the tree picker's result; null means the user backed out and is only logged. Without
     * read access to the returned URI, the user is asked to retry. Otherwise read access is made
     * persistable across restarts and the URI string is saved under call_record_folder. The row is
     * then redrawn, a CR_FOLDER_ACCESS state is published on EventHub, recordings are refreshed on
     * a one-off executor, and device settings are synced.
     */
    private void onFolderSelected(Uri uri) {
        if (uri != null) {
            boolean isUriReadPermission = CallUtils.hasReadUriPermission(requireActivity(), uri);
            String TAG = "has approved folder permission:" + isUriReadPermission + "\t uri:=" + uri;
            if (!isUriReadPermission) {
                Toast.makeText(requireActivity(), R.string.please_retry, Toast.LENGTH_LONG).show();
                new ErrorLogger(getActivity(), "folder uri read permission denied,uri:=" + uri);
            } else {
                try {
                    // A path such as "/tree/primary:Recordings" splits into two parts and passes,
                    // while a path with no colon gives one part and is rejected as the whole
                    // device.
                    if (uri.getPath().split(":").length == 1) {
                        new ErrorLogger(context, "Setting >>> folderLauncher >>> may be whole device is selected >>> uri:=" + uri);
                        Toast.makeText(requireActivity(), R.string.main_folder_select_for_call_recording_error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    ErrorLogger.logException(context, "Setting >>> folderLauncher >>> caught exception while checking for selected path >>> uri:=" + uri, e);
                    Toast.makeText(requireActivity(), R.string.please_retry, Toast.LENGTH_LONG).show();
                    return;
                }

                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                prefs.saveString("call_record_folder", uri.toString());
                Toast.makeText(context, R.string.call_recording_folder_set_success_message, Toast.LENGTH_LONG).show();
                new ErrorLogger(context, "SettingFragment >>> Call Recording Location >>> Uri is updated, uri:=" + uri);
                updateRecordingFolderUi();
                EventHub.getStateSubject().onNext(AppConstants.PendingPrompt.CR_FOLDER_ACCESS);

                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(() -> refreshRecordingState());
                // shutdown lets the single queued task finish and then releases the executor's
                // thread.
                executorService.shutdown();
                CallUtils.syncDeviceSettings(context);
            }
        } else
            new ErrorLogger(context, "Setting >>> folderLauncher >>> result is null");
    }

    /**
     * Handles the storage request that the import row makes with code 226. Only index 0 of the
     * results is checked, and in that request index 0 is WRITE_EXTERNAL_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 226:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openCsvPicker();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Inflates the layout and binds the views first, then takes the activity as context when
     * attached and builds AppPreferences from it, since the switch and label setup below read
     * preferences. The recording row is hidden when recording is unavailable, and
     * updateRecordingFolderUi draws its initial state.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        bindViews();
        if (getActivity() != null)
            context = getActivity();
        prefs = new AppPreferences(context);
        shareLogSwitch.setChecked(prefs.getFlag("SHARE_LOG_FILE"));
        // The switch is set from the saved flag before setClickListeners adds its change listener,
        // so setting the initial state does not trigger onShareLogToggled.
        if (!shareLogSwitch.isChecked())
            shareLogLayout.setVisibility(View.GONE);
        else
            shareLogLayout.setVisibility(View.VISIBLE);

        selectNotesText.setText(prefs.getNotesDialogOption().trim());
        setClickListeners();
        if (!prefs.isCallRecordingAvailable())
            recordingFolderLayout.setVisibility(View.GONE);
        updateRecordingFolderUi();
        return rootView;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_import:
                // From Android 13 the picker opens without a storage check. Older versions need
                // READ_EXTERNAL_STORAGE: the alert screen opens when a rationale is due, and
                // otherwise write and read storage are requested with code 226.
                if (BuildVersion.INSTANCE.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)
                        || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    openCsvPicker();
                else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        startActivity(new Intent(getActivity(), PermissonAlertActivity.class));
                    } else
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 226);
                }
                break;
            case R.id.layout_share_log:
                DialogHelper.showCustomDialog(getActivity(), getString(R.string.log_file_send_info), "YES", "CLOSE",
                        new CallbackAdapter() {
                            @Override
                            public void onEnd() {
                                super.onEnd();
                                scheduleLogEmail();
                            }
                        });
                break;
            case R.id.layout_default_screen:
                startActivity(new Intent(requireActivity(), SetDefaultScreenActivity.class));
                break;
            case R.id.layout_reg:
                ((MainActivity) requireActivity()).showFragment(new ConnectSimListFragment(), false, getString(R.string.connect_cloud), true);
                break;
            case R.id.layout_enable_over_dialog:
                ((MainActivity) requireActivity()).showFragment(new NotesDialogOptionFragment(), false, getString(R.string.enable_over_dialog), true);
                break;
            case R.id.layout_sync_logs:
                // The date dialog opens only while a subscription is active, and each opening logs
                // an analytics event with the OS version and the device model.
                if (checkSubscription()) {
                    showSyncDateDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("app_version", "");
                    bundle.putString("os_version", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                    bundle.putString("Device_Model", Build.BRAND + " (" + Build.MODEL + ")");
                    FirebaseAnalytics.getInstance(requireActivity().getApplicationContext())
                            .logEvent("sync_features", bundle);
                }
                break;
            case R.id.layout_version_desc:
                startActivity(new Intent(getActivity(), VersionDescActivity.class));
                break;
            case R.id.layout_sync_notification_hour:
                ((MainActivity) requireActivity()).showFragment(new SyncNotificationFragment(), false, getString(R.string.sync_notification_text), true);
                break;
            case R.id.layout_call_recording_folder: {
                try {
                    // From Android 13, media-audio and media-video read permissions are both
                    // needed; earlier versions need storage read, plus write below Android 11.
                    // When the permissions are already granted the tree picker opens at once;
                    // otherwise permissionLauncher requests them and handlePermissionResult
                    // continues.
                    if (BuildVersion.INSTANCE.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                            folderPicker.launch(getInitialRecordingUri());
                        } else {
                            permissionLauncher.launch(new String[]{
                                    Manifest.permission.READ_MEDIA_AUDIO,
                                    Manifest.permission.READ_MEDIA_VIDEO});
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            folderPicker.launch(getInitialRecordingUri());
                        else {
                            String[] permissions;
                            if (BuildVersion.INSTANCE.isBelowSdk(Build.VERSION_CODES.R)) {
                                permissions = new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            } else
                                permissions = new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE};
                            permissionLauncher.launch(permissions);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    new ErrorLogger(context, ex);
                    Toast.makeText(requireActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int defaultVal = prefs.getInt("default_screen");
        switch (defaultVal) {
            default:
                defaultScreenValue.setText(R.string.home);
                break;
            case 112:
                defaultScreenValue.setText(R.string.dashboard_menu);
                break;
            case 113:
                defaultScreenValue.setText(R.string.my_lead);
                break;
        }
        if (prefs.isCallRecordingAvailable()) {
            if (recordingFolderLayout.getVisibility() == View.GONE)
                recordingFolderLayout.setVisibility(View.VISIBLE);
            showRecordingShowcase();
        } else {
            if (showcaseView != null)
                showcaseView.hide();
            if (recordingFolderLayout.getVisibility() == View.VISIBLE)
                recordingFolderLayout.setVisibility(View.GONE);
        }
        syncNotificationValue.setText(AppConstants.SyncInterval.fromMinutes(prefs.getLong("not_sync_notification_hour_period")).getLabel());
        CallUtils.isDefaultDialer(context, context.getPackageName());
    }

    /**
     * Handles the CSV picker's result on code 225. A cancelled pick fails the result-code check
     * and is ignored. Only content whose resolver type is "text/comma-separated-values" or
     * "text/csv" is imported; any other type shows a selection-error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 225) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                try {
                    String mimeType = requireActivity().getContentResolver().getType(data.getData());
                    if ((mimeType != null && mimeType.equals("text/comma-separated-values")) || (mimeType != null && mimeType.equals("text/csv")))
                        importCsvFile(data.getData());
                    else
                        Toast.makeText(getActivity(), getString(R.string.csv_file_selection_error), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
