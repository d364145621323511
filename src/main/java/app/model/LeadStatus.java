package app.model;

/**
 * One lead status the company defines: its name, a description, and whether choosing it requires
 * a reminder (callback) date.
 */
public class LeadStatus {
    private final String name;
    private final String description;
    private final boolean reminderMandatory;

    public LeadStatus(String name, String description, boolean reminderMandatory) {
        this.name = name;
        this.description = description;
        this.reminderMandatory = reminderMandatory;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isReminderMandatory() {
        return reminderMandatory;
    }
}
