package app.model;

/**
 * One entry of the "what's new" list (res/raw/version_desc): a version name and the texts of its
 * features, bug fixes and announcements; a section a version lacks stays null.
 */
public class VersionDescription {
    private String version;
    private String featureDesc;
    private String bugDesc;
    private String announceDesc;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFeatureDesc() {
        return featureDesc;
    }

    public void setFeatureDesc(String featureDesc) {
        this.featureDesc = featureDesc;
    }

    public String getBugDesc() {
        return bugDesc;
    }

    public void setBugDesc(String bugDesc) {
        this.bugDesc = bugDesc;
    }

    public String getAnnounceDesc() {
        return announceDesc;
    }

    public void setAnnounceDesc(String announceDesc) {
        this.announceDesc = announceDesc;
    }
}
