/*
 * Shows the list of scheduled lead callbacks for every SIM that has leads enabled, pulled page by
 * page from the server and grouped under callback-date headers. The first load starts from the
 * connectivity listener registered in onCreate: it syncs call history and calls fetchUserLeads,
 * which runs fetchLeads once per enabled SIM, and every response is appended to the static leads
 * list that the adapter and header decoration share. Row buttons call, copy, message, email or
 * open other screens. A call records selectedIndex and selectedNumber, and onStop, onResume and
 * refreshLastCallStatus use them to copy the newest device call-log entry into that lead.
 * LeadUpdateReceiver replaces the selected lead from a broadcast and drops it from the list when
 * it is no longer due.
 */
package com.rallevo.callyzerbiz.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;
import com.rallevo.callyzerbiz.Widget.HeaderItemDecoration;

import app.adapter.LeadAdapter;
import app.api.ApiCallServices;
import app.api.RequestHelper;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NetworkStatus;
import app.call.util.NotificationHelper;
import app.call.util.SyncCallHistory;
import app.calllog.db.CallLogDbHelper;
import app.callback.CallStateListener;
import app.callback.CallbackAdapter;
import app.dialer.LeadCallbackFragment;
import app.dialer.MyLeadFragment;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import app.model.SimDetails;
import app.parser.LeadParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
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

import static app.call.util.CallFormatUtils.formatSeconds;
import static app.call.util.CallUtils.isBlankText;
import static app.call.util.CallUtils.makeCustomSnackbar;
import static app.call.util.DateUtils.convertLabelToIsoDate;
import static app.call.util.DateUtils.getDayLabel;
import static app.call.util.DateUtils.reformatDate;

public class MyLeadCallbackDuaActivity extends BaseActivity
{
    /**
     * Static so that the static nested LeadUpdateReceiver can refresh the list without holding an
     * activity instance.
     */
    public static LeadAdapter adapter;
    /**
     * Backs both the adapter and the header decoration, which keep this same list reference, so
     * the list is appended to in place and never reassigned after initState.
     */
    public static ArrayList<LeadModel> leads;
    /**
     * Gets one entry per enabled SIM on every fetchUserLeads run, so paging adds the same numbers
     * again.
     */
    public static ArrayList<String> requestedMobiles;
    /**
     * Index of the lead whose call was started from this screen, or -1 when none is pending.
     * LeadUpdateReceiver resets it to -1 after it applies an update.
     */
    public static int selectedIndex = -1;
    /**
     * startCall sets this to the due-calls title and clears the same-named fields on
     * MyLeadFragment and LeadCallbackFragment. onDestroy clears it again.
     */
    public static String screenTitle = "";
    /**
     * Holds today's date as yyyy-MM-dd. When it is non-blank it is sent as fromDate with
     * dateCondition "before"; when blank, no fromDate is sent and the condition is "after".
     */
    public String searchStartDate = "";
    ProgressDialog progressDialog;
    LeadUpdateReceiver leadUpdateReceiver;
    FcmTokenReceiver networkReceiver;
    /**
     * Keyed by SIM phone number, each value holding CompanyCode and Username.
     * updateLeadWithCallLog looks it up by the lead's simNumber to fill callerName.
     */
    Map<String, JSONObject> userDataByMobile = new HashMap<>();
    private String logTag = "MyLeadCallbackDuaActivity";
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set in onStop when a dialed number is pending and cleared once the call log has been
     * applied, so onResume only rereads the log after a call.
     */
    private boolean needUpdateLastRecord = false;
    /**
     * Overwritten for each SIM in fetchUserLeads. fetchLeads builds its params from them
     * synchronously before the request is queued, so each request carries the SIM being iterated
     * at that moment.
     */
    private String companyCode = "", mobile = "";
    /**
     * Advances by 50 per page, the same size fetchLeads requests, and is compared with the
     * adapter's item count to decide whether another page may exist.
     */
    private int loadedOffset = 0;
    private int pageNo = 0;
    /**
     * Set by fetchLeads before the request and cleared in both callbacks. The scroll listener will
     * not ask for a page while it is true.
     */
    private boolean isLoading = false;
    private CallLogDbHelper dataStore;
    private TextView noDataText;
    private Snackbar snackbar;
    /**
     * Normalized form of the dialed number, used to query the device call log after the call. A
     * blank value means no refresh is pending.
     */
    private String selectedNumber;

    /**
     * Builds the primary and alternate numbers, each prefixed with "+" and its country code when
     * one exists (countryCode "91" with number " 98765 " gives "+9198765"), and shows a chooser.
     * The chosen number comes back in onMessage, and the action string decides what is done with
     * it: "WP_SENT" opens the WhatsApp dialog from the lead's SIM, "COPY_NUMBER" copies it, and
     * "CALL" dials it through startCall. Any other action does nothing. An index that is out of
     * range throws and is caught before the popup shows.
     */
    private void showContactOptions(final String action, final int position)
    {
        try
        {
            new DialogHelper().showSecondaryNumberPopup(MyLeadCallbackDuaActivity.this,
                    getString(R.string.select_number_txt),
                    !isBlankText(leads.get(position).countryCode) ?
                            "+" + leads.get(position).countryCode + leads.get(position).number.trim() :
                            leads.get(position).number.trim(),
                    !isBlankText(leads.get(position).alterCountryCode) ?
                            "+" + leads.get(position).alterCountryCode + leads.get(position).alterNumber.trim() :
                            leads.get(position).alterNumber.trim(), new CallbackAdapter()
                    {
                        @Override
                        public void onMessage(String message)
                        {
                            super.onMessage(message);

                            switch (action)
                            {
                                case "WP_SENT":

                                    new DialogHelper().showWhatsappDialog(MyLeadCallbackDuaActivity.this, leads.get(position).simNumber, message);

                                    break;
                                case "COPY_NUMBER":

                                    CallUtils.copyToClipboard(MyLeadCallbackDuaActivity.this, message);

                                    break;
                                case "CALL":

                                    startCall(message.trim(), position);

                                    break;
                            }
                        }

                        @Override
                        public void onStart()
                        {
                            // Refreshes the rows only while the position still exists in the
                            // adapter.
                            if (adapter != null && adapter.getItemCount() > position)
                                adapter.notifyDataSetChanged();
                            super.onStart();
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends one lead request for the SIM currently held in companyCode and mobile, using the
     * current pageNo. Each lead parsed from the response is appended to leads. On a ClientError
     * the server's JSON error body decides which toast is shown; every failure is passed to
     * ErrorLogger.
     */
    private void fetchLeads()
    {
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode.trim());
        params.put("mobile", mobile.trim());
        params.put("pageNo", String.valueOf(pageNo));
        // Page size 50 matches the step the scroll listener adds to loadedOffset and the 50-lead
        // threshold it checks.
        params.put("length", String.valueOf(50));

        try
        {
            if (searchStartDate != null && searchStartDate.trim().length() > 0)
                params.put("fromDate", searchStartDate);

            // The same blank test as above chooses the date condition, so a request with fromDate
            // always pairs it with "before".
            if (searchStartDate != null && searchStartDate.trim().length() > 0) {
                params.put("dateCondition", "before");
            } else {
                params.put("dateCondition", "after");
            }

            // Empty search column and value send an unfiltered request.
            params.put("searchColName", "");
            params.put("searchColValue", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Log.d(logTag, "appGetLeadData params: " + params.toString());
        // Raised before the request so the scroll listener cannot start another page while this
        // one is in flight. The scroll listener also reads it to learn whether fetchUserLeads
        // actually sent a request.
        isLoading = true;
        showProgress();
        ApiCallServices.getLeadData(MyLeadCallbackDuaActivity.this, params, new RequestHelper.SuccessCallback<String>()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        Log.d(logTag, "onSuccess: apiresponse");
                        isLoading = false;

                        if (response != null)
                        {
                            try
                            {
                                // Expects the shape data.leadDataDtos. A missing key throws
                                // JSONException, which is caught; the progress dialog is still
                                // dismissed below.
                                JSONArray arr = new JSONObject(response).getJSONObject("data").getJSONArray("leadDataDtos");
                                if (arr.length() > 0)
                                {
                                    noDataText.setVisibility(View.GONE);
                                    for (int i = 0; i < arr.length(); i++)
                                    {
                                        // Entries the parser returns as null are skipped, so a
                                        // page can add fewer rows than it delivered.
                                        LeadModel lead = LeadParser.parseLead(arr.getJSONObject(i));
                                        if (lead != null)
                                            leads.add(lead);
                                    }

                                    // On page 0 this builds and attaches a new adapter; on later
                                    // pages it only notifies the existing one.
                                    if (leads != null && leads.size() > 0)
                                        setupAdapter();
                                }
                                else
                                {

                                    // An empty later page leaves the rows already shown in place.
                                    // Only an empty first page shows the no-data text.
                                    if (pageNo == 0)
                                    {
                                        noDataText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Runs for a null response as well as a parsed one, so the dialog never
                        // stays up after success.
                        dismissProgress();
                    }
                }, new RequestHelper.ErrorCallback<VolleyError>() {
                    @Override
                    public void onError(VolleyError error)
                    {
                        Log.d(logTag, "onError: new handle " + error.getMessage());
                        dismissProgress();
                        isLoading = false;
                        NetworkResponse networkResponse = error.networkResponse;

                        // Only ClientError bodies are parsed. errorCode "3" shows the server's own
                        // message and any other code shows a generic message. Other error types
                        // are only logged.
                        if (error instanceof ClientError)
                        {
                            try
                            {
                                // Decodes the body with the charset named in the response headers,
                                // falling back to utf-8 when none is given.
                                String resError = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                JSONObject object = new JSONObject(resError);
                                Log.d(logTag, "onError: " + object.toString());
                                String msg = logTag + " APi appGetLeadData  " + object.toString();
                                new ErrorLogger(MyLeadCallbackDuaActivity.this, msg);
                                if (object.optString("errorCode").equals("3"))
                                {
                                    Toast.makeText(MyLeadCallbackDuaActivity.this, "" + object.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                                else
                                    Toast.makeText(MyLeadCallbackDuaActivity.this, "There is some technical error, please try later", Toast.LENGTH_LONG).show();

                            }
                            catch (UnsupportedEncodingException | JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                new ErrorLogger(MyLeadCallbackDuaActivity.this, logTag + " >> appGetLeadData >> onError >> " + error.getMessage());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                });

    }

    /**
     * Walks the SIMs returned by getConnectedLeadSims and, for each one with a phone number, a
     * company code and leads enabled, stores its user data and requests the current page when the
     * device is online. With two enabled SIMs, two requests go out for the same pageNo and both
     * append to the same list. Offline, no request is made and isLoading is left untouched, which
     * the scroll listener checks afterwards.
     */
    private void fetchUserLeads()
    {
        List<SimDetails> mobileList = dataStore.getConnectedLeadSims();

        if (mobileList != null && mobileList.size() > 0)
        {
            for (SimDetails details : mobileList)
            {
                if (details != null && !isBlankText(details.getPhoneNumber()) && !isBlankText(details.getCompanyCode()))
                {
                    if (details.isLeadEnable())
                    {
                        // Overwritten on each enabled SIM, so after the loop these fields hold the
                        // last one.
                        companyCode = details.getCompanyCode();
                        mobile = details.getPhoneNumber();
                        String userName = details.getUserName();
                        // If put fails, the entry is skipped but the fetch below still runs.
                        JSONObject object = new JSONObject();

                        try
                        {
                            object.put("CompanyCode", companyCode);
                            object.put("Username", userName);
                            userDataByMobile.put(mobile, object);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if (!isBlankText(companyCode) && !isBlankText(mobile))
                        {
                            requestedMobiles.add(mobile);
                            // Connectivity is checked once per SIM, right before its request.
                            boolean isConnected = new NetworkStatus(MyLeadCallbackDuaActivity.this).isConnected();
                            if (isConnected)
                                fetchLeads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the newest device call-log entry for selectedNumber to the selected lead, but only
     * when that entry was made from the lead's own SIM and, if the server already has a last call
     * time, only when the device entry is later. Every other case just redraws the list. A failure
     * to parse either date is caught and nothing changes.
     */
    private void refreshLastCallStatus()
    {
        try
        {
            // The index must still point into the list, because the receiver may have removed or
            // replaced rows since the call began.
            if (leads != null && leads.size() > selectedIndex && selectedIndex >= 0)
            {
                List<CallLogDetailsItem> arrCallLogs = dataStore.getLatestCallLogByNumber(selectedNumber);
                if (arrCallLogs != null && arrCallLogs.size() > 0
                        && arrCallLogs.get(0).getSimPhoneNumber().equalsIgnoreCase(leads.get(selectedIndex).simNumber))
                {
                    try
                    {
                        String dateFromLeadApi = leads.get(selectedIndex).lastCallTime;
                        if (!isBlankText(dateFromLeadApi))
                        {
                            Log.d(logTag, "onCreateView: i " + arrCallLogs.get(0).getDateTime());
                            String dateTimeFromContact = arrCallLogs.get(0).getDateTime();
                            // Both times must match this pattern; a different format throws
                            // ParseException and skips the update.
                            SimpleDateFormat readDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                            Date d1 = readDate.parse(dateFromLeadApi);
                            Date d2 = readDate.parse(dateTimeFromContact);
                            // only take the device call log when it is newer than the server's last call
                            if (d1 != null && d2 != null && d2.after(d1))
                            {
                                Log.d(logTag, "last call detail Update : " + d2);
                                Log.d(logTag, "getLastCallDetail: date forate " + getDayLabel(arrCallLogs.get(0).getDateTime(),
                                        "yyyy-MM-dd HH:mm:ss",
                                        "dd MMMM yyyy"));
                                updateLeadWithCallLog(arrCallLogs);
                            }
                            else
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            // When the server has no last call time, any device entry with a
                            // non-blank time is applied.
                            if (!isBlankText(arrCallLogs.get(0).getDateTime()))
                                updateLeadWithCallLog(arrCallLogs);
                            else
                                adapter.notifyDataSetChanged();
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Supplies the header decoration with section breaks and titles, based on each lead's
     * callBackTime. A row starts a new section when its converted date string differs from the
     * previous row's. The list passed in is the live leads list, so new pages are covered without
     * rebuilding the decoration.
     */
    private HeaderItemDecoration.HeaderProvider createSectionCallback(final List<LeadModel> leadList)
    {
        return new HeaderItemDecoration.HeaderProvider()
        {
            @Override
            public boolean isHeaderPosition(int position)
            {
                // The first row always opens a section.
                if (position == 0)
                    return true;

                boolean isHeader = true;
                try
                {

                    // Blank values and the literal text "null" count as an empty date. Two
                    // neighbouring rows with no callback time therefore share one section, while
                    // an empty date next to a real one starts a new section.
                    String currentDate = leadList.get(position).callBackTime != null && !leadList.get(position).callBackTime
                            .equalsIgnoreCase("null") && leadList.get(position).callBackTime.length() > 0 ?
                            convertLabelToIsoDate(leadList.get(position).callBackTime) : "";
                    String prevDate = leadList.get(position - 1).callBackTime != null && !leadList.get(position - 1).callBackTime
                            .equalsIgnoreCase("null") && leadList.get(position - 1).callBackTime.length() > 0 ?
                            convertLabelToIsoDate(leadList.get(position - 1).callBackTime) : "";
                    isHeader = !currentDate.equals(prevDate);

                    return isHeader;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // If conversion throws, the row gets no header and stays in the section above it.
                return false;
            }

            @Override
            public CharSequence getHeaderText(int position)
            {
                String date = "";
                try
                {

                    // Any exception, including an index past the end, leaves the header text
                    // empty.
                    if (leadList != null && leadList.size() >= position)
                    {
                        // The header shows the day only: a value in "dd MMM yyyy, HH:mm" form is
                        // rewritten as "dd MMMM yyyy", dropping the time.
                        date = !isBlankText(leadList.get(position).callBackTime) ?
                                reformatDate("dd MMM yyyy, HH:mm", "dd MMMM yyyy", leadList.get(position).callBackTime) : "";
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


                return date;
            }
        };
    }

    /**
     * Must run before the header decoration is created in onCreate, because createSectionCallback
     * captures the leads list made here. The static lists are replaced with empty ones on every
     * creation of the activity.
     */
    private void initState()
    {
        leads = new ArrayList<>();
        requestedMobiles = new ArrayList<>();
        progressDialog = new ProgressDialog(MyLeadCallbackDuaActivity.this);
        networkReceiver = new FcmTokenReceiver();
        dataStore = CallLogDbHelper.getInstance(MyLeadCallbackDuaActivity.this);
        leadUpdateReceiver = new LeadUpdateReceiver();
    }

    /**
     * Records which lead is being called so that, after the call, onStop, onResume and
     * refreshLastCallStatus can find the lead and its number. A number starting with "+" is
     * normalized through CallUtils.getValidNumber against MainActivity.userList before it is
     * stored. The number actually dialed is the trimmed input.
     */
    private void startCall(String mobile, int position)
    {
        MyLeadFragment.selectedPosition = -1;
        LeadCallbackFragment.selectedIndex = -1;
        selectedIndex = position;
        MyLeadFragment.screenTitle = "";
        LeadCallbackFragment.screenTitle = "";
        screenTitle = getString(R.string.due_scheduled_calls_title);
        selectedNumber = mobile.startsWith("+") ? CallUtils.getValidNumber(MyLeadCallbackDuaActivity.this, mobile.trim(), null, MainActivity.userList) : mobile.trim();
        CallUtils.callNumber(MyLeadCallbackDuaActivity.this, mobile.trim());
    }

    /**
     * Skipped while the activity is finishing, so a late network callback does not dismiss a
     * dialog whose window is going away.
     */
    private void dismissProgress()
    {
        if (progressDialog.isShowing() && !isFinishing())
            progressDialog.dismiss();
    }

    /**
     * Not cancelable, so the user waits for the request to finish or fail.
     */
    private void showProgress()
    {
        if (progressDialog != null && !isFinishing())
        {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Copies the first call-log entry's duration, type, time and number into the selected lead,
     * along with the caller name stored for its SIM. It then clears the pending-refresh flags.
     * Note and call status are reset to empty.
     */
    private void updateLeadWithCallLog(List<CallLogDetailsItem> response)
    {
        String simNumber = leads.get(selectedIndex).simNumber;
        String userName = "";
        String companyCode = "";
        try
        {
            // No stored entry for the SIM makes getString throw. The exception is caught and the
            // name stays empty.
            JSONObject object = userDataByMobile.get(simNumber);
            userName = object.getString("Username");
            companyCode = object.getString("CompanyCode");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            LeadModel leadModel = leads.get(selectedIndex);
            // A non-numeric duration throws before any field is written. In that case the flags
            // below stay set, and the next onResume tries again.
            leadModel.duration = formatSeconds(Integer.parseInt(response.get(0).getDuration()));
            leadModel.durationInSecond = Long.parseLong(response.get(0).getDuration());
            leadModel.callerName = userName;
            leadModel.callType = response.get(0).getCallType();
            leadModel.callerNumber = simNumber;
            leadModel.lastCallTime = response.get(0).getDateTime();
            leadModel.toNumber = response.get(0).getPhoneNumber();
            leadModel.note = "";
            leadModel.callStatus = "";

            // Only outgoing calls count as attempts, so a lead at 2 attempts goes to 3 after an
            // outgoing call.
            if (leadModel.callType.equals("Outgoing"))
                leadModel.noOfAttempts = leads.get(selectedIndex).noOfAttempts + 1;

            leads.set(selectedIndex, leadModel);
            adapter.notifyDataSetChanged();
            // Clearing both values stops onStop and onResume from applying the same call again.
            needUpdateLastRecord = false;
            selectedNumber = "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Page 0 creates the adapter and wires the row actions; later pages only notify it, since rows
     * are already appended to the shared list. The listener's call-state method names map to row
     * buttons: ringing opens notes, answered dials, missed opens the edit form, rejected copies
     * the number, outgoing sends email, ended opens WhatsApp and recording opens the detail
     * screen.
     */
    private void setupAdapter()
    {
        if (pageNo == 0)
        {

            adapter = new LeadAdapter(MyLeadCallbackDuaActivity.this, leads, getString(R.string.due_scheduled_calls_title));
            adapter.setListener(new CallStateListener()
            {
                @Override
                public void onRinging(int pos)
                {

                    if (pos > -1 && leads.get(pos) != null)
                    {
                        Intent intent = new Intent(MyLeadCallbackDuaActivity.this, NotesActivity.class);
                        intent.putExtra("data1", leads.get(pos));
                        intent.putExtra("from", getString(R.string.due_scheduled_calls_title));
                        startActivity(intent);
                    }
                }

                @Override
                public void onAnswered(int pos)
                {
                    // With an alternate number the user picks one first; otherwise the primary
                    // number, with "+" and country code when present, is dialed directly.
                    if (pos > -1 && leads.get(pos) != null && !isBlankText(leads.get(pos).number))
                    {
                        if (!isBlankText(leads.get(pos).alterNumber))
                        {
                            showContactOptions("CALL", pos);
                        }
                        else
                            startCall(!isBlankText(leads.get(pos).countryCode) ?
                                    "+" + leads.get(pos).countryCode + leads.get(pos).number.trim() : leads.get(pos).number.trim(), pos);


                    }
                }

                @Override
                public void onMissed(int pos)
                {
                    if (pos > -1 && leads.get(pos) != null)
                    {
                        Intent intent = new Intent(MyLeadCallbackDuaActivity.this, MyLeadEditFormActivity.class);
                        intent.putExtra("data1", leads.get(pos));
                        intent.putExtra("from", getString(R.string.due_scheduled_calls_title));
                        startActivity(intent);
                    }
                }

                @Override
                public void onRejected(int pos)
                {
                    if (pos > -1 && leads.get(pos) != null && !isBlankText(leads.get(pos).number))
                    {

                        // Copies the lead's number, or asks which one to copy when an alternate
                        // number exists.
                        if (!isBlankText(leads.get(pos).alterNumber))
                        {
                            showContactOptions("COPY_NUMBER", pos);
                        }
                        else
                            CallUtils.copyToClipboard(MyLeadCallbackDuaActivity.this, !isBlankText(leads.get(pos).countryCode) ?
                                    "+" + leads.get(pos).countryCode + leads.get(pos).number.trim() : leads.get(pos).number.trim());


                    }
                }

                @Override
                public void onOutgoing(int pos)
                {
                    if (pos > -1 && leads.get(pos) != null)
                    {
                        if (!isBlankText(leads.get(pos).email))
                        {
                            // The recipient goes in EXTRA_EMAIL as a one-element array. When no
                            // installed app resolves the intent, a toast is shown instead of
                            // starting it.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{leads.get(pos).email.trim()});
                            if (intent.resolveActivity(getPackageManager()) != null)
                            {
                                startActivity(intent);
                            }
                            else
                            {
                                Toast.makeText(MyLeadCallbackDuaActivity.this, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(MyLeadCallbackDuaActivity.this, getString(R.string.lead_email_not_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onEnded(int pos)
                {
                    if (pos > -1 && leads.get(pos) != null && !isBlankText(leads.get(pos).number))
                    {

                        if (!isBlankText(leads.get(pos).alterNumber))
                        {
                            showContactOptions("WP_SENT", pos);
                        }
                        else
                            new DialogHelper().showWhatsappDialog(MyLeadCallbackDuaActivity.this,
                                    leads.get(pos).simNumber, !isBlankText(leads.get(pos).countryCode) ?
                                            "+" + leads.get(pos).countryCode + leads.get(pos).number.trim() : leads.get(pos).number.trim());


                    }
                }

                @Override
                public void onRecording(int position)
                {
                    if (position > -1 && leads.get(position) != null)
                    {
                        Intent intent = new Intent(MyLeadCallbackDuaActivity.this, MyLeadDetailActivity.class);
                        intent.putExtra("data1", leads.get(position));
                        intent.putExtra("selectedPosition", position);
                        intent.putExtra("screenName", getString(R.string.due_scheduled_calls_title));
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets searchStartDate to the current date on the device clock and time zone, formatted as
     * yyyy-MM-dd with English digits.
     */
    private void setTodayDate()
    {

        try
        {
            Date todaytime = Calendar.getInstance().getTime();
            Log.d(logTag, "setTodayDate: todaytime " + todaytime);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            searchStartDate = sdf.format(todaytime);
            Log.d(logTag, "setTodayDate: adSearchStartDate " + searchStartDate);
        }
        catch (Exception e)
        {
            // If formatting fails, the date falls back to blank, so the request goes out without
            // fromDate and with "after".
            searchStartDate = "";
            Log.d(logTag, "setTodayDate: adSearchStartDate " + searchStartDate);
            e.printStackTrace();
        }
    }

    /**
     * getSupportActionBar is non-null here because setSupportActionBar has just installed the
     * toolbar.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Enable back button functionality
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The navigation arrow closes this screen rather than navigating up.
                finish();
            }
        });

        setTitle(getString(R.string.due_scheduled_calls_title));

        toolbar.setTitleTextColor(ContextCompat.getColor(MyLeadCallbackDuaActivity.this, R.color.colorWhite));
    }

    /**
     * Starts a call-history upload through SyncCallHistory. A ClientError with errorCode "2" and a
     * non-blank data field marks the number in data as disconnected ("0"), reloads
     * MainActivity.userList and shows a notification with the server's message. All other failures
     * are passed to ErrorLogger.
     */
    public void syncCallLog(Context context)
    {
        SyncCallHistory history = new SyncCallHistory(context);
        history.startSync(new SyncCallHistory.SyncListener()
        {
            @Override
            public void onError(Exception error)
            {
                if (error instanceof VolleyError)
                {
                    VolleyError volleyError = (VolleyError) error;

                    NetworkResponse networkResponse = volleyError.networkResponse;

                    if (volleyError instanceof ClientError)
                    {

                        try
                        {
                            String resError = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject object = new JSONObject(resError);
                            if (object.optString("errorCode").equals("2") && object.has("data") && object.optString("data").trim().length() > 0)
                            {
                                CallLogDbHelper.getInstance(context).updateConnectStatus(object.optString("data").trim(), "0");
                                MainActivity.userList = CallLogDbHelper.getInstance(context).getConnectedSims();
                                new NotificationHelper(context).showTextNotification("Call History not sync", object.getString("message"));
                            }
                        }
                        catch (UnsupportedEncodingException | JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // Every ClientError ends here, whatever its code, so it is not passed to
                        // ErrorLogger below.
                        return;
                    }

                }

                try
                {
                    new ErrorLogger(MyLeadCallbackDuaActivity.this, logTag + " >> syncCallLog >> onError >> " + error.getMessage());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(JSONObject object)
            {
                try
                {
                    Log.d(logTag, "onSuccess: result");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * The first lead load is started only by the connectivity listener registered here; onCreate
     * never calls fetchUserLeads directly. Setup order matters: initState before the header
     * decoration, setTodayDate before any request, and the snackbar before the listener that shows
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_lead_callback_dua_fragment);
        initState();
        setupToolbar();
        noDataText = findViewById(R.id.tvNoDataFound);
        recyclerView = findViewById(R.id.lv_myLead);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Height of the section headers drawn by the decoration.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen._30dp);

        HeaderItemDecoration sectionItemDecoration =
                new HeaderItemDecoration(headerHeight, true, createSectionCallback(leads));
        recyclerView.addItemDecoration(sectionItemDecoration);

        setTodayDate();
        snackbar = makeCustomSnackbar(MyLeadCallbackDuaActivity.this, findViewById(R.id.show_snackbar),
                getString(R.string.no_internet));
        if (null != networkReceiver)
        {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            networkReceiver.setListener(new FcmTokenReceiver.OnConnectionChangeListener()
            {
                @Override
                public void onConnectionChanged(boolean isConnected)
                {
                    if (isConnected)
                    {
                        if (snackbar.isShown())
                            snackbar.dismiss();
                        try
                        {
                            // Loads only while the list is empty, so a reconnect after rows are
                            // shown does not fetch page 0 again.
                            if (leads != null && leads.size() == 0)
                            {
                                syncCallLog(MyLeadCallbackDuaActivity.this);
                                fetchUserLeads();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        snackbar.show();
                        Log.d(logTag, "onNetworkStateChange: off ooo" + isConnected);
                    }
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                    {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                    {
                        super.onScrolled(recyclerView, dx, dy);
                        // Counts used to detect that the last loaded row is on screen.
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        // load the next page once the end of the list is reached
                        if (!isLoading && (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            // With 50 rows and loadedOffset 0, the first bottom hit asks for page
                            // 1 and moves the offset to 50. If that page added rows, the next
                            // bottom hit continues. If it added none, 50 is below 100 and paging
                            // stops.
                            if (totalItemCount >= loadedOffset)
                            {
                                isLoading = true;
                                loadedOffset += 50;
                                pageNo += 1;

                                Log.d(logTag, "onScrolled: offset " + loadedOffset + " page NO " + pageNo);
                                // With fewer than 50 leads held, the counters stay advanced and
                                // isLoading stays true, so later scrolls request nothing.
                                if (leads != null && leads.size() >= 50)
                                {
                                    // Cleared first so that the check below can tell whether
                                    // fetchLeads ran, since fetchLeads sets it back to true.
                                    isLoading = false;
                                    fetchUserLeads();
                                    // No request went out (offline or no enabled SIM), so the page
                                    // can be asked for again on a later scroll.
                                    if (!isLoading)
                                    {
                                        loadedOffset -= 50;
                                        pageNo -= 1;
                                    }
                                }
                            }
                        }

                    }
                }

        );

        if (null != leadUpdateReceiver)
        {
            // Listens for lead-update broadcasts with the "com.biz.lead.update" action, handled by
            // LeadUpdateReceiver.
            CallUtils.registerAppReceiver(this, leadUpdateReceiver, new IntentFilter("com.biz.lead.update"));
        }
    }

    /**
     * Unregisters both receivers registered in onCreate. Any exception from unregistering is
     * caught so that screenTitle is still cleared only when none occurs before it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (null != leadUpdateReceiver)
            {
                unregisterReceiver(leadUpdateReceiver);
            }
            if (null != networkReceiver)
            {
                unregisterReceiver(networkReceiver);
            }
            screenTitle = "";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A call leaves the activity and onStop sets the flag; on return the device call log is read
     * 4000 ms later on the main thread through a Handler created here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(logTag, "onResume: Call needUpdateLastRecord : " + needUpdateLastRecord);
        if (needUpdateLastRecord && selectedIndex >= 0)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(logTag, "run: fetch call log..");
                    refreshLastCallStatus();
                }
            }, 4000);
        }
    }

    /**
     * A pending dialed number means a call was started from this screen, so the next onResume
     * rereads the call log.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (!isBlankText(selectedNumber))
            needUpdateLastRecord = true;
    }


    /**
     * Applies a LeadModel sent in the "lead_obj" extra to the row at selectedIndex. When the
     * callback time is blank or not before today, the row is removed and
     * LeadCallbackFragment.dueCount is decreased by one. selectedIndex is reset to -1 after any
     * broadcast that carries a lead while a row is selected, so one call is updated only once. An
     * index outside the list throws and is caught.
     */
    static class LeadUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (action != null && intent.getParcelableExtra("lead_obj") != null)
                {
                    LeadModel leadModel = intent.getParcelableExtra("lead_obj");
                    if (MyLeadCallbackDuaActivity.selectedIndex > -1 && leadModel != null)
                    {
                        if (MyLeadCallbackDuaActivity.leads != null && MyLeadCallbackDuaActivity.leads.size() > 0)
                        {
                            // Replacing happens even when no adapter exists yet; only the removal
                            // and redraw need one.
                            MyLeadCallbackDuaActivity.leads.set(MyLeadCallbackDuaActivity.selectedIndex, leadModel);
                            if (adapter != null)
                            {
                                // drop the lead when its callback is no longer due
                                if (isBlankText(leadModel.callBackTime) || !DateUtils.isBeforeToday(convertLabelToIsoDate(leadModel.callBackTime)))
                                {
                                    MyLeadCallbackDuaActivity.leads.remove(MyLeadCallbackDuaActivity.selectedIndex);
                                    LeadCallbackFragment.dueCount -= 1;
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        MyLeadCallbackDuaActivity.selectedIndex = -1;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }


}
