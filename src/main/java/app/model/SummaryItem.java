/*
 * Holds one summary record in two parts: an uploaded file's local path, remote URL, name, and
 * total and compressed sizes; and a dashboard circle's title, count, duration, value, work hours
 * and category. All fields are package-private and set through setters without checks.
 */
package app.model;

public class SummaryItem {

    /**
     * Both byte counts are longs, so sizes above the 2 GB int limit fit; any ratio of
     * compressedBytes to totalBytes is left to callers.
     */
    long totalBytes;
    String remoteUrl;
    String localPath;
    String fileName;
    long compressedBytes;

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getCompressedBytes() {
        return compressedBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setCompressedBytes(long compressedBytes) {
        this.compressedBytes = compressedBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // Accepted but not stored.
    public void setIgnored(String value) {
    }

    // Dashboard summary circle: the row's title (which also identifies it, e.g. "Work hours"),
    // its count and summed duration, the call-type text under the circle, and the work-hours
    // text of the "Work hours" row.
    String title;
    /**
     * count and duration are longs that start at zero, so an item built without their setters
     * shows zero rather than null.
     */
    long count;
    long duration;
    String value;
    String workHours;
    String category;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getWorkHours() {
        return workHours;
    }

    public void setWorkHours(String workHours) {
        this.workHours = workHours;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
