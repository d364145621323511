/*
 * Asks the server, for each connected SIM, whether the lead feature is enabled, and records the
 * answers. onStartCommand sends one request per usable SIM. Each reply is handled on a new thread
 * that stores the flag in the database and on the SIM object. When the reply for the last list
 * position arrives, the list is scanned to set the lead-menu preference, MainActivity.userList is
 * reloaded and an event goes to MainActivity.leadEvents.
 */
package com.rallevo.callyzerbiz.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.CallUtils;
import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.api.ApiCallServices;
import app.model.SimDetails;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LeadEnableService extends Service {
    /**
     * Loaded in onStartCommand and read by the response threads. They use its size to recognise
     * the last position and scan it for any SIM with lead enabled.
     */
    private List<SimDetails> leads;
    /**
     * Replaced for each SIM in the loop. Callbacks append to whichever builder is current when
     * they run.
     */
    StringBuilder log;
    CallLogDbHelper db;

    public LeadEnableService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            db = CallLogDbHelper.getInstance(getApplicationContext());
            leads = db.getConnectedSims();
            if (leads != null && leads.size() > 0) {
                for (int i = 0; i < leads.size(); i++) {
                    log = new StringBuilder("appLeadIsAvailable Api ");
                    SimDetails simCloud = leads.get(i);
                    // Null or unconnected SIMs, and SIMs without a phone number or company code,
                    // are skipped. Their positions still count in the last-index check in
                    // handleLeadResponse.
                    if (simCloud == null || CallUtils.isBlankText(simCloud.getPhoneNumber()) || CallUtils.isBlankText(simCloud.getCompanyCode()) || !simCloud.isConnect()) continue;
                    Map<String, String> params = new HashMap<>();
                    params.put("companyCode", simCloud.getCompanyCode().trim());
                    params.put("mobile", simCloud.getPhoneNumber().trim());
                    log.append(" params ").append(params).append("\n");
                    int finalI = i;
                    // The SIM and its index are captured so the reply can update that SIM and be
                    // recognised as coming from the last position.
                    ApiCallServices.isLeadAvailableOnDevice(getApplicationContext(), params, response -> startResponseThread(simCloud,finalI,response), error -> handleLeadError(error));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startResponseThread(SimDetails sim, int index, String response) {
        // Reply handling, which writes to the database, runs on its own named thread rather than
        // in the callback.
        Thread responseThread = new Thread(() -> handleLeadResponse(response, sim, index), "LeadEnableService_LeadResponseThread");
        responseThread.start();
    }


    private void handleLeadResponse(String response, SimDetails sim, int index) {
        try {
            if (response != null) {
                log.append(" response ").append(response);
                JSONObject jsonObject = new JSONObject(response);
                String responseDetails = "onStartCommand: " + jsonObject.toString();
                // getBoolean throws if "data" is missing or not a boolean, and the catch below
                // then drops this reply.
                boolean status = jsonObject.getBoolean("data");
                if (status) {
                    db.updateLeadStatus(sim.getPhoneNumber(), 1);
                    sim.setLeadEnable(true);
                } else {
                    db.updateLeadStatus(sim.getPhoneNumber(), 0);
                    sim.setLeadEnable(false);
                }

                // The finishing step runs when the reply for the last list position arrives, not
                // after every reply. Example: with three SIMs, the reply for index 2 triggers it
                // even if index 0 has not answered yet.
                if (index == (leads.size() - 1)) {
                    boolean finalIsAvailable = false;
                    for (int i = 0; i < leads.size(); i++) {
                        SimDetails simCloud = leads.get(i);
                        // The lead menu is enabled if at least one connected SIM with a phone
                        // number has lead enabled.
                        if (simCloud != null && !CallUtils.isBlankText(simCloud.getPhoneNumber()) && simCloud.isConnect() && simCloud.isLeadEnable()) {
                            finalIsAvailable = true;
                            break;
                        }
                    }
                    AppPreferences.getInstance(getApplicationContext()).setLeadMenuAvailable(finalIsAvailable);
                    //send data change event only if last item is executed for leads calling.
                    try {
                        MainActivity.userList = db.getConnectedSims();
                        BehaviorSubject<String> mainActivitySubject = MainActivity.leadEvents;
                        // Events are sent only to an existing subject that has observers.
                        if (mainActivitySubject != null && mainActivitySubject.hasObservers()) {
                            mainActivitySubject.onNext("com.biz.lead.enable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                new ErrorLogger(getApplicationContext(), log.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleLeadError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (error instanceof ClientError) {
            try {
                // The error body is decoded with the charset named in the response headers, or
                // UTF-8 if none is given.
                String res = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                JSONObject obj = new JSONObject(res);
                log.append(" onError ").append(obj.toString());

                new ErrorLogger(getApplicationContext(), log.toString());
                // A toast with the server message appears only for errorCode "3"; other client
                // errors are only logged. Errors that are not ClientError are ignored.
                if (obj.optString("errorCode").equals("3")) {
                    Toast.makeText(getApplicationContext(), "" + obj.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }
}
