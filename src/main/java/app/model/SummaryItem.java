package app.model;

/**
 * Plain holder with package-private fields; totalBytes and compressedBytes stay 0 until set, so 0
 * cannot be told apart from an unset size.
 */
public class SummaryItem {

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

}
