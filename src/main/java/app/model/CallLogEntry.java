package app.model;

import java.util.ArrayList;

/**
 * count is stored separately and is not kept in step with the size of callLogs.
 */
public class CallLogEntry {
    private String title;
    private String subtitle;
    private String label;
    private int count;
    private boolean enabled;
    private ArrayList<CallLogDetailsItem> callLogs;

    public int getCount() {
        return count;
    }

    public ArrayList<CallLogDetailsItem> getCallLogs() {
        return callLogs;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Stores the given list reference, so later changes to that list are visible here.
     */
    public void setCallLogs(ArrayList<CallLogDetailsItem> callLogs) {
        this.callLogs = callLogs;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
