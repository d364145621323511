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

}
