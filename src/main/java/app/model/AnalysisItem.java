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

    // Dashboard analysis card: title, the big line (a caller's name or a count), the small
    // description line, the key that picks the screen a tap opens, the display type ("0" name
    // and description, "1" description only, "3" the count alone) and the caller's number.
    String title;
    String count;
    String description;
    String key;
    String type;
    String number;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
