/*
 * Holds a titled call-log group with a count, an enabled flag and the detail items it groups, and
 * also the per-number fields described further down. All state is set through setters, so a fresh
 * instance has null strings and list, zero count and country code, and false flags until a caller
 * fills it.
 */
package app.model;

import java.util.ArrayList;

public class CallLogEntry {
    private String title;
    private String subtitle;
    private String label;
    /**
     * Kept as its own int rather than derived from callLogs, so it can differ from callLogs.size()
     * unless the caller keeps the two in step.
     */
    private int count;
    private boolean enabled;
    /**
     * Stored and returned by reference, so edits made through getCallLogs() change this entry's
     * list; it stays null until setCallLogs is called.
     */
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

    // One number in the never-attended / not-picked-up lists: the number, its contact name,
    // country code and the SIM number the calls were on, with its calls in callLogs; incoming
    // tells the unanswered incoming list from the outgoing one.
    private String phoneNumber;
    private String name;
    /**
     * Held as an int, so a leading zero or plus sign in a textual code is not kept.
     */
    private int countryCode;
    private String simNumber;
    private boolean incoming;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getSimNumber() {
        return simNumber;
    }

    public void setSimNumber(String simNumber) {
        this.simNumber = simNumber;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

}
