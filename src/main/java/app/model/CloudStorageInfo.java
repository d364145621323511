package app.model;

import java.util.ArrayList;

/**
 * No setters, so every field keeps its default (null, 0, false) unless assigned by field access or
 * reflection.
 */
public class CloudStorageInfo {
    private String title;
    private String description;
    private String version;
    private String endpoint;
    private String region;
    private String language;
    private String bucketName;
    private String sourceTag;
    private ArrayList<String> tags;
    private String apiKey;
    private String serverUrl;
    private int retryCount;
    private boolean autoUpload;
    private boolean active = false;

    public String getTitle() {
        return title;
    }

    public String getRegion() {
        return region;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object; may be
     * null.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAutoUpload() {
        return autoUpload;
    }

    public boolean isActive() {
        return active;
    }

}
