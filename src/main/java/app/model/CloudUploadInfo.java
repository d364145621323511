package app.model;

/**
 * Read-only key and value; both stay null unless the fields are assigned directly.
 */
public class CloudUploadInfo {
    String key;
    String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
    // The call-recording window (dd-MM-yyyy HH:mm:ss) stored with Gson in the preferences.
    String startTime;
    String endTime;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

}
