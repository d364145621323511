/*
 * Wraps backend endpoints in static methods. Each one starts a new thread that builds a Volley
 * POST request and adds it to the shared VolleyQueueManager queue. Most target the call-service
 * base with a session token, through TokenStringRequest for form fields or TokenJsonObjectRequest
 * for a JSON body, prepared by wrapRequest. checkForcedUpdate, updateAppVersion and
 * validateCompanyCode instead send a plain StringRequest to the no-auth base, prepared by
 * applyDefaultRetryPolicy. Failures, except in validateCompanyCode, pass through handleError
 * before onError runs; handleError can update CallLogDbHelper rows or start LeadEnableService.
 */
package app.api;

import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.services.LeadEnableService;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallUtils;
import app.model.LeadStatus;
import app.parser.LeadStatusParser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member shown is static and no instance state is kept. The unqualified wrapRequest and
 * applyDefaultRetryPolicy calls resolve through RequestHelper or its supertypes, since nothing is
 * statically imported here.
 */
public class ApiCallServices extends RequestHelper {

    /**
     * Queue tag for every request in this class except those from getWorkingHours and
     * getBatteryInfo, which are queued without a tag.
     */
    private static final String TAG = "ApiCallServices";

    /**
     * Base for endpoints that carry an auth token. Every request built on it goes through
     * TokenStringRequest or TokenJsonObjectRequest with a token from AuthUtils.
     */
    private static String callServiceUrl() {
        // The backend.url system property is read on each call, so a value set at runtime applies
        // to every request built after it. With backend.url set to B the result is
        // B/api/call-service/.
        return System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/";
    }

    /**
     * Uses the same host lookup as callServiceUrl but a different prefix. With backend.url set to
     * B it returns B/api/noauth-service/, so checkForcedUpdate posts to
     * B/api/noauth-service/noAuth/app/update/isForcefully. None of the three methods built on this
     * base attaches a token.
     */
    private static String noAuthServiceUrl() {
        return System.getProperty("backend.url", "https://sync.backend.example") + "/api/noauth-service/";
    }

    /**
     * Returns at once. The token lookup, the request build and the enqueue all run on a new
     * thread. params become the form fields of the POST, and onSuccess receives the raw reply text
     * without any parsing here.
     */
    public static void getNotContactedLeads(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        // A new thread is made on every call and nothing here joins or bounds them. Each thread
        // ends as soon as its request is queued, well before the reply arrives.
        new Thread(() -> {

            // With backend.url set to B this resolves to
            // B/api/call-service/mobile/lead/notContacted. The url is also passed to handleError,
            // so its log lines name the full address rather than a short endpoint name.
            String url = callServiceUrl() + "mobile/lead/notContacted";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST, url, params,
                            response -> {
                                try {
                                    String logMessage =
                                            " notContactedLeadsAPI onResponse: "
                                                    + response;

                                    // An exception thrown by the caller's callback is caught and
                                    // printed right here. It does not turn into a call to onError.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },
                            error -> {
                                String logMessage =
                                        " notContactedLeadsAPI onResponse: error "
                                                + error.getMessage();
                                // handleError runs first, so any subscription or lead-management
                                // effect carried in the error body is applied before the caller's
                                // onError sees the failure.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },
                            AuthUtils.getAuthToken(context));

            // wrapRequest is applied before the request is queued. Once a request is added, Volley
            // may dispatch it at any moment, so settings changed after enqueueing could race the
            // dispatcher.
            wrapRequest(context, jsonObjectRequest);

            // Tagged with TAG, which groups this request with the other tagged requests of this
            // class in the queue.
            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(jsonObjectRequest, TAG);

        }).start();
    }


    /**
     * Fetches subscription detail with the session token. If the server replies with errorCode 3,
     * handleError stores the subscription window from the error body before onError runs, so local
     * subscription rows can change even though this call failed.
     */
    public static void getSubscriptionDetail(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the final address is
            // B/api/call-service/mobile/customer/subscriptionDetail.
            String url = callServiceUrl() +
                    "mobile/customer/subscriptionDetail";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " subscrDetailAPI onResponse: "
                                                    + response;

                                    // The reply is handed over unparsed. Parsing, and any failure
                                    // from it, is the caller's concern, and exceptions thrown from
                                    // it are contained by this try block.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {
                                // On a ServerError with a JSON body, handleError inspects
                                // errorCode before the caller is told. Timeouts and connection
                                // losses are only logged there.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            // The request is prepared by wrapRequest, as for the other token requests, and only
            // then queued.
            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Here the success listener is the caller's own callback, not a try-wrapped lambda. An
     * exception thrown from onSuccess therefore passes out of this class instead of being printed
     * here.
     */
    public static void getWorkingHours(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B this is B/api/call-service/mobile/getWorkingHours.
            String url = callServiceUrl() +
                    "mobile/getWorkingHours";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            onSuccess::onSuccess,

                            error -> {
                                // Errors still pass through handleError before reaching the
                                // caller, unlike success replies, which skip any local handling.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            // Queued without TAG, one of the two requests in this class that are.
            VolleyQueueManager.getInstance(context)
                    .addToQueue(jsonObjectRequest);

        }).start();
    }


    /**
     * Asks the no-auth endpoint whether an app update must be forced. No token header is built, so
     * the request carries only params as form fields plus whatever StringRequest sends by default.
     */
    public static void checkForcedUpdate(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/noauth-service/noAuth/app/update/isForcefully.
            String url = noAuthServiceUrl()
                    + "noAuth/app/update/isForcefully";

            // The anonymous subclass exists only to override getParams. For a POST, Volley encodes
            // the returned map as a URL-encoded form body.
            StringRequest stringRequest =
                    new StringRequest(
                            Request.Method.POST,
                            url,

                            response -> {
                                try {
                                    String logMessage =
                                            " isForceFullyUpdate onResponse: "
                                                    + response;

                                    // The reply text goes to the caller unchanged, and exceptions
                                    // thrown by the callback are printed here.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {
                                String logMessage =
                                        "isForceFullyUpdate onErrorResponse: "
                                                + error;

                                // Even this unauthenticated call runs handleError, so an errorCode
                                // 3 or 6 body here has the same local effects as on token
                                // endpoints.
                                handleError(context, error, url);
                                onError.onResult(error);
                            }) {

                        @Override
                        protected Map<String, String> getParams() {
                            // Returns the caller's map itself rather than a copy, and Volley reads
                            // it when the body is built. Entries the caller changes before
                            // dispatch therefore show up in the request.
                            return params;
                        }
                    };

            // Plain StringRequests get applyDefaultRetryPolicy instead of wrapRequest, which this
            // class applies only to the token request types.
            applyDefaultRetryPolicy(stringRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            stringRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Posts jsonParam as a JSON body through TokenJsonObjectRequest, and onSuccess receives the
     * parsed JSONObject reply rather than text. jsonParam is handed to the request on the new
     * thread, after this method has already returned.
     */
    public static void restoreLead(
            Context context,
            JSONObject jsonParam,
            SuccessCallback<JSONObject> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/restore.
            String url =
                    callServiceUrl() + "mobile/lead/restore";

            TokenJsonObjectRequest jsonObjectRequest =
                    new TokenJsonObjectRequest(
                            Request.Method.POST,
                            url,
                            jsonParam,

                            response -> {
                                try {
                                    String logMessage =
                                            "restoreLead response >> " + response;

                                    // Exceptions from the caller's handling of the JSONObject are
                                    // printed here and do not reach onError.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {
                                // handleError gets the full url, which ends up in the
                                // expired-subscription log message when errorCode 3 is handled.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            // Same preparation as the form-based token requests. The JSON body type does not
            // change which helper is used.
            wrapRequest(context, jsonObjectRequest);

            // Tagged with TAG like the other lead requests.
            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(jsonObjectRequest, TAG);

        }).start();
    }


    /**
     * Sends lead data as a JSON body with the session token and passes the parsed JSONObject reply
     * to onSuccess. Like restoreLead, it uses TokenJsonObjectRequest rather than form fields.
     */
    public static void saveLeadData(
            Context context,
            JSONObject jsonParam,
            SuccessCallback<JSONObject> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/save/leadData.
            String url =
                    callServiceUrl() +
                            "mobile/save/leadData";

            TokenJsonObjectRequest jsonObjectRequest =
                    new TokenJsonObjectRequest(
                            Request.Method.POST,

                            url,

                            jsonParam,

                            response -> {

                                try {

                                    String logMessage =
                                            "saveLeadData response >> "
                                                    + response;

                                    // Callback exceptions are contained by the surrounding try, so
                                    // a failure in the caller's handling of a saved lead is only
                                    // printed.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                // If a ServerError body carries errorCode 6, this call can start
                                // LeadEnableService before the caller learns the save failed.
                                handleError(context, error, url);

                                onError.onResult(error);

                            },

                            AuthUtils.getAuthToken(context));

            // Prepared by wrapRequest before queueing, in the same order as every other token
            // request here.
            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Like getWorkingHours, this passes onSuccess directly as the listener and queues without a
     * tag. Exceptions from the callback are not caught in this class.
     */
    public static void getBatteryInfo(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/device/battery/info.
            String url = callServiceUrl() +
                    "mobile/device/battery/info";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            onSuccess::onSuccess,

                            error -> {

                                // Error handling still runs before the caller's onError, even
                                // though the success path has no wrapper.
                                handleError(context, error, url);

                                onError.onResult(error);

                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            // Untagged, so it sits outside the TAG group used by most requests in this class.
            VolleyQueueManager.getInstance(context)
                    .addToQueue(jsonObjectRequest);

        }).start();
    }


    /**
     * Reacts to a failed request by its Volley error type. ServerError bodies are parsed for
     * errorCode, timeouts and lost connections are only logged, and every other error clears the
     * Volley cache and logs the status. Each branch sits in a try block, so exceptions from these
     * steps are printed instead of thrown back into the listener, and the caller's onError still
     * runs afterwards.
     */
    public static void handleError(Context context, VolleyError error, String endPoint) {
        // Read before the type checks. For a ServerError it holds the reply body and headers
        // decoded below, and in the last branch its statusCode is logged.
        NetworkResponse networkResponse = error.networkResponse;
        // instanceof also matches subclasses of ServerError, so those take this branch too.
        if (error instanceof ServerError) {
            try {
                // Decodes the raw bytes with the charset named in the Content-Type header, falling
                // back to utf-8. A header of text/plain; charset=ISO-8859-1, for example, decodes
                // the body as Latin-1.
                String jsonString = new String(networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                // A body that is not a JSON object throws here. The outer catch prints it and
                // nothing local is changed.
                JSONObject obj = new JSONObject(jsonString);
                String errorLog = endPoint + " onError: " + obj;
                String messageLog = endPoint + " onError: " + obj.optString("message");

                // errorCode 3 reports an expired subscription, 6 enables lead management
                if(obj.optString("errorCode").equals("3")) {
                    // optString turns a numeric errorCode into text, so both 3 and "3" reach this
                    // branch, while a missing code gives an empty string and matches neither case.
                    // data must exist, be non-null and be non-blank as a string before it is used.
                    if (obj.has("data") && !obj.isNull("data") && !CallUtils.isBlankText(obj.getString("data"))) {
                        try {
                            // The cast needs data to be a JSON object. A string or array value
                            // throws ClassCastException, which the inner catch prints, leaving the
                            // database untouched.
                            JSONObject dataObject = (JSONObject) obj.get("data");
                            // mobile, endDateTime and startDateTime must each be present, non-null
                            // and non-blank. If any one fails, nothing is stored and no expiry is
                            // logged.
                            if (dataObject.has("mobile") &&
                                    !dataObject.isNull("mobile") &&
                                    !CallUtils.isBlankText(dataObject.getString("mobile")) &&
                                    dataObject.has("endDateTime") &&
                                    !dataObject.isNull("endDateTime") &&
                                    !CallUtils.isBlankText(dataObject.getString("endDateTime")) &&
                                    dataObject.has("startDateTime") &&
                                    !dataObject.isNull("startDateTime") &&
                                    !CallUtils.isBlankText(dataObject.getString("startDateTime"))) {

                                // Both times are trimmed and passed through
                                // CallUtils.convertUtcToLocal before storage. The end time is
                                // computed first, but updateSubscription takes start before end.
                                String endDate = CallUtils.convertUtcToLocal(dataObject.getString("endDateTime").trim());
                                String startDate = CallUtils.convertUtcToLocal(dataObject.getString("startDateTime").trim());

                                // All three values are trimmed first, so surrounding spaces in the
                                // reply never reach the database.
                                CallLogDbHelper.getInstance(context).updateSubscription(
                                        dataObject.getString("mobile").trim(),
                                        startDate,
                                        endDate
                                );

                                // lastSyncCallTime is optional. When present and non-null it is
                                // logged and stored for the same trimmed mobile value; a blank
                                // string still passes this check.
                                if (dataObject.has("lastSyncCallTime") && !dataObject.isNull("lastSyncCallTime")) {
                                    new ErrorLogger(context, " last call log time number is " + dataObject.getString("mobile").trim() + " and dateTime is " + dataObject.getString("lastSyncCallTime").trim());
                                    CallLogDbHelper.getInstance(context).updateLastCallSync(
                                            dataObject.getString("mobile").trim(),
                                            dataObject.getString("lastSyncCallTime").trim());
                                }

                                // Logged only after the subscription update returned normally. An
                                // exception at any earlier step jumps to the catch and skips this
                                // entry.
                                new ErrorLogger(context, " expired subscription on " + endPoint + " request");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if(obj.optString("errorCode").equals("6")) {
                    try {
                        // startService can throw, for example IllegalStateException when Android
                        // refuses to start a service while the app is in the background. The catch
                        // keeps that from escaping handleError.
                        context.startService(new Intent(context, LeadEnableService.class));
                    } catch (Exception e) {
                        try {
                            // The failure is wrapped in CustomException only so it prints with a
                            // label. Nothing is thrown, and the caller's onError still runs.
                            CustomException ibe = new CustomException("Api error handler lead management", e);
                            ibe.printStackTrace();
                            e.printStackTrace();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches decoding, JSON and database failures of the ServerError branch as a
                // whole, so no partial failure escapes handleError.
                e.printStackTrace();
            }
        } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            try {
                // A timeout or a missing connection has no body to inspect, so the error is only
                // printed and handed to ErrorLogger.
                error.printStackTrace();
                new ErrorLogger(context, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                error.printStackTrace();
                // Clears every cached response in the shared queue, not just entries for endPoint,
                // before the failure is logged.
                VolleyQueueManager.getInstance(context).getRequestQueue().getCache().clear();
                // Records the HTTP status, the error object and its message as three separate
                // ErrorLogger entries. A failure in any of them is printed by the catch below.
                new ErrorLogger(context, "API STATUS CODE " + networkResponse.statusCode);
                new ErrorLogger(context, error);
                new ErrorLogger(context, error.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same errorCode 3 and 6 handling as handleError's ServerError branch to a body
     * already held as a string, so no NetworkResponse or charset lookup is involved. It also
     * records failures through ErrorLogger.logException, together with the raw body, which
     * handleError does not do.
     */
    public static void handleErrorBody(Context context, String jsonString, String endPoint) {
        try {
            // A string that is not a JSON object throws here, and the outer catch records it
            // together with the original text.
            JSONObject obj = new JSONObject(jsonString);
            String errorLog = endPoint + " onError: " + obj;
            String messageLog = endPoint + " onError: " + obj.optString("message");

            // Same string comparison as in handleError: a numeric 3 and the text "3" both match,
            // and a missing errorCode matches neither branch.
            if(obj.optString("errorCode").equals("3")) {
                if (obj.has("data") && !obj.isNull("data") && !CallUtils.isBlankText(obj.getString("data"))) {
                    try {
                        // data must be a JSON object. Any other type fails the cast, and the inner
                        // catch prints it without logging it through ErrorLogger.
                        JSONObject dataObject = (JSONObject) obj.get("data");
                        // Nothing is stored unless mobile, endDateTime and startDateTime are all
                        // present, non-null and non-blank.
                        if (dataObject.has("mobile") &&
                                !dataObject.isNull("mobile") &&
                                !CallUtils.isBlankText(dataObject.getString("mobile")) &&
                                dataObject.has("endDateTime") &&
                                !dataObject.isNull("endDateTime") &&
                                !CallUtils.isBlankText(dataObject.getString("endDateTime")) &&
                                dataObject.has("startDateTime") &&
                                !dataObject.isNull("startDateTime") &&
                                !CallUtils.isBlankText(dataObject.getString("startDateTime"))) {

                            // Times are trimmed and passed through CallUtils.convertUtcToLocal.
                            // The end time is computed first, but it is passed after start below.
                            String endDate = CallUtils.convertUtcToLocal(dataObject.getString("endDateTime").trim());
                            String startDate = CallUtils.convertUtcToLocal(dataObject.getString("startDateTime").trim());

                            // Receives the trimmed mobile, then the converted start and end times,
                            // in that order.
                            CallLogDbHelper.getInstance(context).updateSubscription(
                                    dataObject.getString("mobile").trim(),
                                    startDate,
                                    endDate
                            );

                            // Optional field: when present and non-null it is logged and stored
                            // against the same trimmed mobile value.
                            if (dataObject.has("lastSyncCallTime") && !dataObject.isNull("lastSyncCallTime")) {
                                new ErrorLogger(context, " last call log time number is " + dataObject.getString("mobile").trim() + " and dateTime is " + dataObject.getString("lastSyncCallTime").trim());
                                CallLogDbHelper.getInstance(context).updateLastCallSync(
                                        dataObject.getString("mobile").trim(),
                                        dataObject.getString("lastSyncCallTime").trim());
                            }

                            // Reached only if the subscription update returned normally.
                            new ErrorLogger(context, " expired subscription on " + endPoint + " request");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if(obj.optString("errorCode").equals("6")) {
                try {
                    // May throw if the platform refuses a background service start. The catch
                    // below keeps this method from failing.
                    context.startService(new Intent(context, LeadEnableService.class));
                } catch (Exception e) {
                    try {
                        // Wrapped and printed only; nothing is rethrown.
                        CustomException ibe = new CustomException("Api error handler lead management", e);
                        ibe.printStackTrace();
                        e.printStackTrace();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                        // Reached only if building or printing the wrapper itself fails, and then
                        // the raw body is logged with that exception.
                        ErrorLogger.logException(context, jsonString, ignored);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures outside the inner blocks, such as an unparsable body, are logged with the
            // raw text so the reply that caused them can be inspected.
            ErrorLogger.logException(context, jsonString, e);
        }
    }

    /**
     * Registers the device. When isAuth is true, the session token from AuthUtils is used.
     * When it is false, a token is derived from the supplied company token. onError is typed as
     * Exception but always receives the VolleyError.
     */
    public static void addDevice(
            Context context,
            JSONObject jsonParam,
            String token,
            boolean isAuth,
            SuccessCallback<JSONObject> onSuccess,
            ResultCallback<Exception> onError) {

        // The token is looked up on this new thread at the moment the request is built. A later
        // change to the session or company token affects only requests built after that change.
        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/device/add.
            String url =
                    callServiceUrl() +
                            "mobile/device/add";

            TokenJsonObjectRequest jsonObjectRequest =
                    new TokenJsonObjectRequest(
                            Request.Method.POST,

                            url,

                            jsonParam,

                            response -> {

                                try {

                                    String logMessage =
                                            "addDevice response >> " + response;

                                    // The parsed JSONObject reply goes to the caller, and any
                                    // exception thrown by the callback is printed here.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            (VolleyError error) -> {

                                // handleError runs whichever token source was chosen, so a
                                // registration rejected with errorCode 3 can still update local
                                // subscription rows.
                                handleError(context, error, url);

                                onError.onResult(error);
                            },

                            isAuth
                                    ? AuthUtils.getAuthToken(context)
                                    : AuthUtils.getAuthTokenForCompany(
                                    context, token));

            // Prepared by wrapRequest before it is queued, like every token request in this class.
            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Asks whether call recording is available, sending params as form fields with the session
     * token. The reply text is passed on unparsed.
     */
    public static void isCallRecordingAvailable(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/callRecording/isAvailable.
            String url = callServiceUrl() +
                    "mobile/callRecording/isAvailable";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appCallRecordingIsAvailable onResponse: "
                                                    + response;

                                    // Exceptions thrown by the caller's callback are caught and
                                    // printed here.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                String logMessage =
                                        " appCallRecordingIsAvailable onResponse: error "
                                                + error.getMessage();

                                // Error bodies are inspected for errorCode before onError runs.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG);

        }).start();
    }


    /**
     * Requests the employee list as form fields with the session token. onSuccess receives the
     * reply text and does its own parsing.
     */
    public static void getEmployees(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/get/employees.
            String url = callServiceUrl() +
                    "mobile/get/employees";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetAllEmployee onResponse: " + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                String logMessage =
                                        " appGetAllEmployee onResponse: error "
                                                + error.getMessage();

                                // handleError may start LeadEnableService or update subscription
                                // rows before the caller sees this failure.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Looks up a lead with the posted params and the session token. Matching is left to the
     * server, and the raw reply goes to onSuccess.
     */
    public static void getLeadByNumber(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/getByNumber.
            String url = callServiceUrl() +
                    "mobile/lead/getByNumber";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetByNumber onResponse: " + response;

                                    // Callback exceptions stay inside this listener and are only
                                    // printed.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                String logMessage =
                                        " appGetByNumber onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG);

        }).start();
    }


    /**
     * Same flow as getLeadByNumber but posts to the WithCallTime endpoint. Which fields it needs
     * in params is not checked here; the map is sent as given.
     */
    public static void getLeadByNumberWithCallTime(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/lead/getByNumberWithCallTime.
            String url = callServiceUrl() +
                    "mobile/lead/getByNumberWithCallTime";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetByNumberWithCallTime onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                String logMessage =
                                        " appGetByNumberWithCallTime onResponse: error "
                                                + error.getMessage();

                                // Error side effects are applied before the caller is notified, in
                                // the same order as every token request here.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Fetches lead data as form fields with the session token. The reply is passed on as text,
     * with no local storage.
     */
    public static void getLeadData(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/getData.
            String url = callServiceUrl() +
                    "mobile/lead/getData";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetLeadData onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG);

        }).start();
    }


    /**
     * Despite the method name, this posts to the lead calls endpoint. The raw reply goes to
     * onSuccess.
     */
    public static void getLeadDetail(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/calls.
            String url = callServiceUrl() +
                    "mobile/lead/calls";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetLeadDetail onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * The one request here whose success path touches local storage. It replaces the stored lead
     * statuses with the reply's data array, then hands the raw reply to onSuccess.
     */
    public static void getLeadStatus(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/status.
            String url = callServiceUrl() +
                    "mobile/lead/status";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetLeadStatus onResponse: "
                                                    + response;

                                    try {

                                        // A reply that is not a JSON object, or one without a data
                                        // array, throws inside this inner try. The stored statuses
                                        // are then left unchanged, but onSuccess still runs.
                                        JSONObject jsonObject =
                                                new JSONObject(response);

                                        JSONArray jsonArray =
                                                jsonObject.getJSONArray("data");

                                        // An empty array skips the update entirely. A reply with
                                        // "data": [] therefore keeps the previous statuses instead
                                        // of wiping them.
                                        if (jsonArray.length() > 0) {

                                            CallLogDbHelper db =
                                                    CallLogDbHelper.getInstance(context);

                                            ArrayList<LeadStatus> leadStatusList =
                                                    LeadStatusParser.parseLeadStatuses(jsonArray);

                                            // The table is cleared only when the parser produced
                                            // at least one status, so a null or empty result
                                            // leaves the stored rows alone.
                                            if (leadStatusList != null &&
                                                    leadStatusList.size() > 0) {

                                                // Clear runs before insert so the table ends up
                                                // holding only this reply's statuses. If
                                                // insertLeadStatuses throws after the clear, the
                                                // table is left empty and the exception is printed
                                                // below.
                                                db.clearLeadStatus();
                                                db.insertLeadStatuses(leadStatusList);
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Storage failures are printed and do not stop the raw
                                        // reply from reaching the caller.
                                        e.printStackTrace();
                                    }

                                    // Runs after the table update, so a caller reading
                                    // CallLogDbHelper inside onSuccess already sees the new
                                    // statuses.
                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                String logMessage =
                                        " appGetLeadStatus onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG);

        }).start();
    }


    /**
     * Fetches lead tags as form fields with the session token. Nothing is stored locally; the raw
     * reply goes to onSuccess.
     */
    public static void getLeadTags(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/tags.
            String url = callServiceUrl() +
                    "mobile/lead/tags";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetLeadTags onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {

                                String logMessage =
                                        " appGetLeadTags onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },
                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Same flow as getLeadTags but posts to the allTags endpoint.
     */
    public static void getAllLeadTags(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/lead/allTags.
            String url = callServiceUrl() +
                    "mobile/lead/allTags";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appGetLeadTagsAll onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {

                                String logMessage =
                                        " appGetLeadTags onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },
                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG);

        }).start();
    }


    /**
     * Requests the call-back total due with the session token and passes the reply text to
     * onSuccess unchanged.
     */
    public static void getLeadCallBackTotalDue(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/lead/callBack/totalDue.
            String url = callServiceUrl() +
                    "mobile/lead/callBack/totalDue";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appLeadCallBackTotalDue onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },



                            error -> {

                                String logMessage =
                                        " appLeadCallBackTotalDue onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Asks whether a lead is available on the device. The answer comes back as raw text for the
     * caller to interpret.
     */
    public static void isLeadAvailableOnDevice(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/lead/isAvailable/device.
            String url = callServiceUrl() +
                    "mobile/lead/isAvailable/device";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST, url, params,
                            response -> {
                                try {
                                    String logMessage = " appLeadIsAvailable onResponse: " + response;
                                    onSuccess.onSuccess(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> {
                                String logMessage = " appLeadIsAvailable onResponse: error "+ error.getMessage();
                                handleError(context, error, url);
                                onError.onResult(error);
                            }, AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(jsonObjectRequest, TAG);

        }).start();
    }


    /**
     * Fetches recent lead notes with the session token, passing the raw reply to onSuccess.
     */
    public static void getRecentLeadNotes(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/lead/recent/notes.
            String url = callServiceUrl() +
                    "mobile/lead/recent/notes";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " appLeadRecentNotes onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {

                                String logMessage =
                                        " appLeadRecentNotes onResponse: error "
                                                + error.getMessage();

                                handleError(context, error, url);
                                onError.onResult(error);
                            },
                            AuthUtils.getAuthToken(context));

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Reports the app version to the no-auth endpoint as form fields, with no token. Errors still
     * pass through handleError first.
     */
    public static void updateAppVersion(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/noauth-service/noAuth/appVersion/update.
            String url = noAuthServiceUrl()
                    + "noAuth/appVersion/update";

            StringRequest stringRequest =
                    new StringRequest(
                            Request.Method.POST,
                            url,

                            response -> {
                                try {
                                    String logMessage = " appVersionUpdate onResponse: " + response;
                                    onSuccess.onSuccess(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },

                            error -> {
                                handleError(context, error, url);
                                onError.onResult(error);
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            // Returns the caller's own map. Volley reads it when the request body
                            // is built.
                            return params;
                        }
                    };

            // Prepared by applyDefaultRetryPolicy, as for every plain StringRequest in this class.
            applyDefaultRetryPolicy(stringRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            stringRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Both listeners are the caller's callbacks directly. Errors skip handleError entirely, so an
     * errorCode 3 or 6 body from this endpoint has no local effect, and exceptions thrown from
     * either callback are not caught here.
     */
    public static void validateCompanyCode(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/noauth-service/noAuth/isValidCompanyCode.
            String url = noAuthServiceUrl()
                    + "noAuth/isValidCompanyCode";

            StringRequest stringRequest =
                    new StringRequest(
                            Request.Method.POST,

                            url,

                            onSuccess::onSuccess,

                            onError::onResult) {

                        @Override
                        protected Map<String, String> getParams() {
                            // The params map is sent as the form body, and no token header is
                            // added.
                            return params;
                        }
                    };

            // Same preparation as the other no-auth requests, applied before enqueueing.
            applyDefaultRetryPolicy(stringRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            stringRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Sends the FCM token in params with the session token. The reply text goes to onSuccess, and
     * callback exceptions are printed here.
     */
    public static void updateFcmToken(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is B/api/call-service/mobile/update/fcm.
            String url = callServiceUrl() +
                    "mobile/update/fcm";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " fcmTokenUpdate onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Passes onSuccess straight to the request, so exceptions thrown by the callback are not
     * caught in this class. Errors still go through handleError.
     */
    public static void getEmployeeDetails(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/lead/assign/employeesDetails.
            String url = callServiceUrl() +
                    "mobile/lead/assign/employeesDetails";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,

                            url,

                            params,

                            onSuccess::onSuccess,

                            error -> {

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Fetches call logs for the device with the session token. The raw reply goes to onSuccess,
     * and nothing is written to CallLogDbHelper here.
     */
    public static void getCallLogs(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/device/get/callLogs.
            String url = callServiceUrl() +
                    "mobile/device/get/callLogs";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage = " getCallLogs onResponse: " + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }


    /**
     * Fetches the customer exclude list with the session token and passes the text on unparsed.
     * Any local use of the list happens in the caller.
     */
    public static void getExcludeList(
            Context context,
            Map<String, String> params,
            SuccessCallback<String> onSuccess,
            ResultCallback<VolleyError> onError) {

        new Thread(() -> {

            // With backend.url set to B the address is
            // B/api/call-service/mobile/customer/excludeList.
            String url = callServiceUrl() +
                    "mobile/customer/excludeList";

            TokenStringRequest jsonObjectRequest =
                    new TokenStringRequest(
                            Request.Method.POST,
                            url,
                            params,

                            response -> {

                                try {

                                    String logMessage =
                                            " excludeListAPI onResponse: "
                                                    + response;

                                    onSuccess.onSuccess(response);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            },

                            error -> {

                                // As with every token request here, error side effects from
                                // handleError come before the caller's onError.
                                handleError(context, error, url);
                                onError.onResult(error);
                            },

                            AuthUtils.getAuthToken(context)
                    );

            wrapRequest(context, jsonObjectRequest);

            VolleyQueueManager.getInstance(context)
                    .addToQueueWithTag(
                            jsonObjectRequest,
                            TAG
                    );

        }).start();
    }

}
