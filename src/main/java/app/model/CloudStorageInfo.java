/*
 * Read-only holder for a SIM's cloud-storage settings and, in the second group, its stored
 * connection details. With no setters and no declared constructor, fields get values only from
 * their initializers or from reflection-based readers such as Gson. Fields missing from the data
 * stay null, zero or false.
 */
package app.model;

import java.util.ArrayList;

public class CloudStorageInfo {
    private String title;
    private String description;
    private String version;
    private String endpoint;
    private String region;
    private String language;
    private String bucketName;
    private String sourceTag;
    /**
     * getTags hands out this list itself, so a caller that edits the returned list changes the
     * stored settings.
     */
    private ArrayList<String> tags;
    private String apiKey;
    private String serverUrl;
    private int retryCount;
    private boolean autoUpload;
    /**
     * Set explicitly to false, the same value the field would have anyway, so a read that omits
     * active leaves it false.
     */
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

    // The SIM's cloud connection as an older version stored it in the preferences (Gson, keyed by
    // ICC id); read once when the SIM table is rebuilt.
    private String carrierName;
    private String simNumber;
    /**
     * Kept alongside the single iccId; the two are separate fields, and nothing here keeps them
     * consistent.
     */
    private ArrayList<String> iccIdList;
    private String iccId;
    private String lastCallSync;
    private String customerName;
    private String subscriptionStartTime;
    /**
     * A String here, unlike the int country codes in SimDetails, so values read through it need
     * parsing before any numeric use.
     */
    private String countryCode;
    private boolean connected;
    private String dcc;
    private String name;
    private String customerCountryName;
    private String customerCountryCode;
    private boolean callRecording;

    public String getCarrierName() {
        return carrierName;
    }

    public String getSimNumber() {
        return simNumber;
    }

    public ArrayList<String> getIccIdList() {
        return iccIdList;
    }

    public String getIccId() {
        return iccId;
    }

    public String getLastCallSync() {
        return lastCallSync;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getSubscriptionStartTime() {
        return subscriptionStartTime;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDcc() {
        return dcc;
    }

    public String getName() {
        return name;
    }

    public String getCustomerCountryName() {
        return customerCountryName;
    }

    public String getCustomerCountryCode() {
        return customerCountryCode;
    }

    public boolean isCallRecording() {
        return callRecording;
    }

}
