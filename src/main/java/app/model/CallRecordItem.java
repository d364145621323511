/*
 * Holds one call recording's details: timing, contact, call type, file and upload data. All fields
 * are package-private and set through plain setters with no checks, so an unset string reads back
 * as null and an unset number as 0.
 */
package app.model;

public class CallRecordItem {
    /**
     * time and date are kept as text next to the numeric startTime and endTime; nothing in this
     * class keeps the two forms in step.
     */
    String time;
    String filePath;
    String date;
    long startTime;
    long endTime;
    String contactName;
    String callType;
    String status;
    long fileSize;
    String uploadId;
    /**
     * duration is text here, unlike the numeric start and end times.
     */
    String duration;
    /**
     * recordingUrl and uploadId are separate fields; setting one never fills in the other.
     */
    String recordingUrl;
    String fileName;

    public String getDuration() {
        return duration;
    }
    public String getRecordingUrl() {
        return recordingUrl ;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUploadId() {
        return uploadId ;
    }

    public String getTime() {
        return time;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getContactName() {
        return contactName;
    }

    public String getCallType() {
        return callType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void onError(String fileName) {
    }
}
