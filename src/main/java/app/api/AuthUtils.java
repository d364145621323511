package app.api;

import android.content.Context;

import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.AppPreferences;
import app.call.util.CallUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands out the backend's access token and the cloud storage's account token.
 *
 * The backend token comes from the plain token call (ApiUrls.tokenApi): a company code gives an
 * access and a refresh token, a refresh token gives a new access token. Both are kept in the app's
 * preferences ("Auth_token", "Refresh_token"). The storage token comes from the storage's account
 * authorisation, which also names the storage API host, stored as "b2_api_url".
 *
 * Every method may wait on the network, so callers run it off the main thread.
 */
public class AuthUtils {

    private static final String AUTH_TOKEN = "Auth_token";
    private static final String REFRESH_TOKEN = "Refresh_token";
    private static final String STORAGE_TOKEN = "storage_cloud_auth_token";
    private static final String EMPTY_TOKEN = "EMPTY_TOKEN";
    private static final int TIMEOUT_MS = 120_000;

    /**
     * The stored access token; without one, a new one for the stored company code ("company_code").
     * Blank when none can be had.
     */
    public static synchronized String getAuthToken(Context context) {
        String token = AppPreferences.getInstance(context).getString(AUTH_TOKEN);
        if (!CallUtils.isBlankText(token)) {
            return token;
        }
        String companyCode = AppPreferences.getInstance(context).getString("company_code");
        return getAuthTokenForCompany(context, CallUtils.isBlankText(companyCode) ? "" : companyCode);
    }

    /**
     * A new access token for the given company code, stored as the app's token. Blank when the
     * backend refuses the code or cannot be reached.
     */
    public static synchronized String getAuthTokenForCompany(Context context, String companyCode) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("companyCode", companyCode == null ? "" : companyCode);
        return requestToken(context, form);
    }

    /**
     * Gets a new access token with the stored refresh token (or, when that is refused, a new token
     * for the stored company code) and hands it to the consumer. Nothing is handed over when no
     * token can be had.
     */
    public static synchronized void retrieveTokenUsingRefresh(Context context, TokenConsumer consumer) {
        String token = "";
        String refreshToken = AppPreferences.getInstance(context).getString(REFRESH_TOKEN);
        if (!CallUtils.isBlankText(refreshToken)) {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("refreshToken", refreshToken);
            token = requestToken(context, form);
        }
        if (CallUtils.isBlankText(token)) {
            AppPreferences.getInstance(context).removeKey(AUTH_TOKEN);
            AppPreferences.getInstance(context).removeKey(REFRESH_TOKEN);
            token = getAuthToken(context);
        }
        if (!CallUtils.isBlankText(token)) {
            consumer.setToken(token);
        }
    }

    public static String getStorageCloudAuthToken(Context context) {
        return getStorageCloudAuthToken(context, true);
    }

    /**
     * The storage account token; useStored false asks the storage for a new one. The storage's API
     * host is stored as "b2_api_url". "EMPTY_TOKEN" when the storage refuses or cannot be reached.
     */
    public static synchronized String getStorageCloudAuthToken(Context context, boolean useStored) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        String token = preferences.getString(STORAGE_TOKEN);
        if (useStored && !CallUtils.isBlankText(token) && !CallUtils.isBlankText(preferences.getString("b2_api_url"))) {
            return token;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.getStorageAuthorizeApi()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            JSONObject json = new JSONObject(body);
            if (status != 200 || CallUtils.isBlankText(json.optString("authorizationToken"))
                    || CallUtils.isBlankText(json.optString("apiUrl"))) {
                new ErrorLogger(context, "storage authorize >>> refused >>> status := " + status + " >>> response := " + body);
                return EMPTY_TOKEN;
            }
            token = json.getString("authorizationToken");
            preferences.saveString("b2_api_url", json.getString("apiUrl"));
            preferences.saveString(STORAGE_TOKEN, token);
            return token;
        } catch (IOException | JSONException e) {
            ErrorLogger.logException(context, "storage authorize >>> request failed", e);
            return EMPTY_TOKEN;
        }
    }

    /**
     * Posts the form to the token call; on errorCode "-1" stores data.accessToken (and
     * data.refreshToken) and returns the access token, otherwise returns "".
     */
    private static String requestToken(Context context, Map<String, String> form) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.getTokenApi()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String response = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            JSONObject json = new JSONObject(response);
            if (!json.optString("errorCode").equals("-1") || json.isNull("data")) {
                new ErrorLogger(context, "token request >>> refused >>> status := " + status + " >>> message := " + json.optString("message"));
                return "";
            }
            JSONObject data = json.getJSONObject("data");
            String accessToken = data.optString("accessToken");
            if (CallUtils.isBlankText(accessToken)) {
                return "";
            }
            AppPreferences.getInstance(context).saveString(AUTH_TOKEN, accessToken);
            if (!CallUtils.isBlankText(data.optString("refreshToken"))) {
                AppPreferences.getInstance(context).saveString(REFRESH_TOKEN, data.optString("refreshToken"));
            }
            return accessToken;
        } catch (IOException | JSONException e) {
            ErrorLogger.logException(context, "token request >>> failed", e);
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
