/*
 * Holds one contact's id, name, phone number, photo, count and country code as plain fields.
 */
package app.model;

public class ContactDetailsItem {
    /**
     * id has no getter or setter in this class; toString is the only place here that reads it.
     */
    String id;
    String name;
    String phoneNumber;
    String photo;
    /**
     * count is kept as text, while countryCode is an int that stays 0 until set.
     */
    String count;
    int countryCode;

    public String getCount() {
        return count;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoto() {
        return photo;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Prints all six fields; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "ContactDetailsItem{" +
                "name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", count='" + count + '\'' +
                ", photo='" + photo + '\'' +
                ", id='" + id + '\'' +
                ", countryCode=" + countryCode +
                '}';
    }
}
