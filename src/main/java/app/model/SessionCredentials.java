/*
 * Mutable holder for one login session's auth token, user email, session id and device id. Each
 * field is set and read on its own with no checks, so any of them may be null until a caller sets
 * it.
 */
package app.model;

public class SessionCredentials {
    private String authToken;
    private String userEmail;
    private String sessionId;
    private String deviceId;

    public String getAuthToken() {
        return authToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
