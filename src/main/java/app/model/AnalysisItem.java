package app.model;

/**
 * Plain holder with no constructor or validation; the fields are package-private, so code in
 * app.model can read and write them without the accessors.
 */
public class AnalysisItem {

    String status;
    String fileId;
    String bucketId;
    String name;
    String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getName() {
        return name;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getStatus() {
        return status;
    }

    public String getFileId() {
        return fileId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    // Accepted but not stored.
    public void setIgnored(String value) {
    }

}
