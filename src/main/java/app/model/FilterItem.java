package app.model;

/**
 * One active lead filter shown as a chip: what is filtered (key, e.g. "Status") and the chosen
 * value. Lists of these are stored with Gson in the preferences, under these field names.
 */
public class FilterItem {
    private String key;
    private String value;

    public FilterItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
