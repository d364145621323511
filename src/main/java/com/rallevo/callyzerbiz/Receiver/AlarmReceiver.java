package com.rallevo.callyzerbiz.Receiver;

import android.content.Context;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.NotificationHelper;
import app.call.util.SyncCallHistory;
import app.calllog.db.CallLogDbHelper;

import org.json.JSONObject;

/**
 * On-demand upload of the call logs not yet synced, for every connected SIM. The sync itself
 * (body, calls/sync, SyncCallLogRunnable) is SyncCallHistory's; this class only starts it and
 * handles a failed reply the way the screens do.
 */
public class AlarmReceiver {

    public static void syncCallLogs(Context context) {
        final Context appContext = context.getApplicationContext();
        new SyncCallHistory(appContext).startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(Exception error) {
                handleSyncError(appContext, "AlarmReceiver", error);
            }
        });
    }

    /**
     * errorCode 2 with a SIM number in "data" means the server no longer knows that SIM: it is
     * marked disconnected and the user is told, as the screens do on the same reply. Other
     * failures are only logged.
     */
    public static void handleSyncError(Context context, String from, Exception error) {
        try {
            if (error instanceof ClientError && ((VolleyError) error).networkResponse != null) {
                VolleyError volleyError = (VolleyError) error;
                String body = new String(volleyError.networkResponse.data,
                        HttpHeaderParser.parseCharset(volleyError.networkResponse.headers, "utf-8"));
                JSONObject jsonObject = new JSONObject(body);
                new ErrorLogger(context, from + " >> syncCallLog Api Error >> " + jsonObject);
                if (jsonObject.optString("errorCode").equals("2") && jsonObject.optString("data").trim().length() > 0) {
                    CallLogDbHelper.getInstance(context).updateConnectStatus(jsonObject.optString("data").trim(), "0");
                    new NotificationHelper(context).showTextNotification("Call History not sync", jsonObject.optString("message"));
                }
            } else {
                new ErrorLogger(context, from + " >> syncCallLog error >> " + (error != null ? error.getMessage() : "null"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
        }
    }
}
