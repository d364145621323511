package app.model;

/**
 * A company employee (user) a lead can be assigned to: id, user name and mobile number as the
 * server sends them, plus whether it is ticked in the employee picker.
 */
public class Employee {
    private String id;
    private String userName;
    private String mobile;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
