/*
 * Carries one call's recording through its handling: the call-log item it came from and the audio
 * Uri given at construction, then the compressed file, size and name, the bucket file id, the
 * upload URL and token, and the download URL, each filled in later by its setter. Two records
 * count as equal when any one of the source file, compressed path or audio Uri matches, and
 * failing those, when their call logs are equal.
 */
package app.model;

import android.net.Uri;

import java.io.File;
import java.util.Objects;

public class CallRecord {
    private CallLogDetailsItem callLog;
    private File sourceAudioFile;
    private File compressAudioFile;
    private String localSourcePath;
    private String localCompressedPath;
    private String downloadUrl;
    /**
     * Marked transient, so Java serialization and serializers that honour the modifier leave it
     * out; a restored record then has a null Uri, and equals falls through to the other checks.
     */
    private transient Uri audioFileUri;
    private long compressedSize;
    private String compressedFileName;
    private int duration;
    private String BucketFileId;
    private String uploadUrl;
    private String uploadAuthToken;

    /**
     * Only the call log and Uri are set here, and every other field starts null or zero. The
     * parameter named callRecord is the call-log item.
     */
    public CallRecord(CallLogDetailsItem callRecord,Uri audioFileUri) {
        this.callLog = callRecord;
        this.audioFileUri=audioFileUri;
    }

    public Uri getAudioFileUri() {
        return audioFileUri;
    }

    public String getBucketFileId() {
        return BucketFileId;
    }

    public CallLogDetailsItem getCallLog() {
        return callLog;
    }

    public File getCompressAudioFile() {
        return compressAudioFile;
    }

    public String getCompressedFileName() {
        return compressedFileName;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalCompressedPath() {
        return localCompressedPath;
    }

    public String getUploadAuthToken() {
        return uploadAuthToken;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    @Override
    public boolean equals(Object o) {

        if (this==o)return true;
        if (!(o instanceof CallRecord))return false;
        CallRecord other=(CallRecord) o;

        // Each check tests only this record's field for null, so record A with path P equals
        // record B with path P even when their call logs differ. When all three fields are null on
        // this side, the result rests on callLog, which must then be non-null or the call throws
        // NullPointerException.
        if (this.sourceAudioFile!=null && Objects.equals(this.sourceAudioFile,other.sourceAudioFile))return true;
        if (this.localCompressedPath!=null && Objects.equals(this.localCompressedPath,other.localCompressedPath))return true;
        if (this.audioFileUri!=null && Objects.equals(this.audioFileUri,other.audioFileUri))return true;

        return this.callLog.equals(other.callLog);
    }

    /**
     * Returns a constant: equals can match two records on any one of sourceAudioFile,
     * localCompressedPath, audioFileUri or callLog, so no single field is shared by all equal records.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public void setBucketFileId(String bucketFileId) {
        BucketFileId = bucketFileId;
    }

    public void setCallLog(CallLogDetailsItem callLog) {
        this.callLog = callLog;
    }

    public void setCompressAudioFile(File compressAudioFile) {
        this.compressAudioFile = compressAudioFile;
    }

    public void setCompressedFileName(String compressedFileName) {
        this.compressedFileName = compressedFileName;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

                public void setLocalCompressedPath(String localCompressedPath) {
        this.localCompressedPath = localCompressedPath;
    }

    public void setUploadAuthToken(String uploadAuthToken) {
        this.uploadAuthToken = uploadAuthToken;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, the upload auth token included, under the label
        // ModelForCallRecord rather than the class name.
        return "ModelForCallRecord{" +
                "callLog=" + callLog +
                ", sourceAudioFile=" + sourceAudioFile +
                ", compressAudioFile=" + compressAudioFile +
                ", localSourcePath='" + localSourcePath + '\'' +
                ", localCompressedPath='" + localCompressedPath + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", audioFileUri=" + audioFileUri +
                ", compressedSize=" + compressedSize +
                ", compressedFileName='" + compressedFileName + '\'' +
                ", duration=" + duration +
                ", BucketFileId='" + BucketFileId + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", uploadAuthToken='" + uploadAuthToken + '\'' +
                '}';
    }
}
