/*
 * Describes one SIM on the device together with the account and subscription data tied to it:
 * carrier, number and country code, the slot and subscription id, customer and employee fields,
 * the connection and lead flags, and the call-recording switch with its start and end times. Every
 * field is package-private with a plain getter and setter and no validation, so code in the same
 * package can also read or write the fields directly. Dates and times are kept as strings, and
 * toString prints each field under a log label of its own.
 */
package app.model;

public class SimDetails {
    /**
     * Zero until setId is called, so an id of zero cannot be told apart from an unset one.
     */
    int id;
    String carrierName;
    String phoneNumber;
    /**
     * An int, whereas CloudStorageInfo keeps countryCode as a String, so copying a value between
     * the two needs a conversion.
     */
    int countryCode;
    /**
     * The slot and simSubscriptionId are separate ints that both default to zero, so an unset slot
     * reads as zero.
     */
    int slot;
    String iccId;
    int simSubscriptionId;
    String userName;
    String companyCode;
    String webCustomerName;
    /**
     * connect, leadEnable and callRecordingEnable all start false, so a SIM built without their
     * setters reads as disconnected, with leads and recording off.
     */
    boolean connect;
    int customerCountryCode;
    String customerCountry;
    /**
     * Sync and subscription times are plain strings with no parsing here, so their format is
     * whatever the caller stored.
     */
    String lastSyncCall;
    String subscriptionStartTime;
    String subscriptionEndTime;
    boolean leadEnable;
    String employeeCode;
    boolean callRecordingEnable;
    /**
     * The recording window's bounds are independent strings; nothing here checks that the start
     * precedes the end, or that either is set when callRecordingEnable is true.
     */
    String callRecordingStartDateTime;
    String callRecordingEndDateTime;
    String employeeId;

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setCustomerCountry(String customerCountry) {
        this.customerCountry = customerCountry;
    }

    public void setCustomerCountryCode(int customerCountryCode) {
        this.customerCountryCode = customerCountryCode;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public void setLastSyncCall(String lastSyncCall) {
        this.lastSyncCall = lastSyncCall;
    }

    public void setLeadEnable(boolean leadEnable) {
        this.leadEnable = leadEnable;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSimSubscriptionId(int simSubscriptionId) {
        this.simSubscriptionId = simSubscriptionId;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setSubscriptionEndTime(String subscriptionEndTime) {
        this.subscriptionEndTime = subscriptionEndTime;
    }

    public void setSubscriptionStartTime(String subscriptionStartTime) {
        this.subscriptionStartTime = subscriptionStartTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWebCustomerName(String webCustomerName) {
        this.webCustomerName = webCustomerName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCallRecordingEndDateTime() {
        return callRecordingEndDateTime;
    }

    public String getCallRecordingStartDateTime() {
        return callRecordingStartDateTime;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getCustomerCountry() {
        return customerCountry;
    }

    public int getCustomerCountryCode() {
        return customerCountryCode;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getIccId() {
        return iccId;
    }

    public String getLastSyncCall() {
        return lastSyncCall;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getSimSubscriptionId() {
        return simSubscriptionId;
    }

    public int getSlot() {
        return slot;
    }

    public String getSubscriptionEndTime() {
        return subscriptionEndTime;
    }

    public String getSubscriptionStartTime() {
        return subscriptionStartTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getWebCustomerName() {
        return webCustomerName;
    }

    public int getId() {
        return id;
    }

    public boolean isCallRecordingEnable() {
        return callRecordingEnable;
    }

    public boolean isConnect() {
        return connect;
    }

    public boolean isLeadEnable() {
        return leadEnable;
    }

    public void setCallRecordingEnable(boolean callRecordingEnable) {
        this.callRecordingEnable = callRecordingEnable;
    }

    public void setCallRecordingEndDateTime(String callRecordingEndDateTime) {
        this.callRecordingEndDateTime = callRecordingEndDateTime;
    }

    public void setCallRecordingStartDateTime(String callRecordingStartDateTime) {
        this.callRecordingStartDateTime = callRecordingStartDateTime;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    @Override
    public String toString() {
        // Labels follow a different naming from the fields (_id, phone_number, icc_id,
        // sim_subscription_id, employee_code, isConnect), and the class prints as UserSIMDetails,
        // so log searches must use these labels; for example, a SIM with id 3 prints as
        // UserSIMDetails{_id=3, followed by the remaining fields.
        return "UserSIMDetails{" +
                "_id=" + id +
                ", carrierName='" + carrierName + '\'' +
                ", phone_number='" + phoneNumber + '\'' +
                ", countryCode=" + countryCode +
                ", slot=" + slot +
                ", icc_id='" + iccId + '\'' +
                ", sim_subscription_id=" + simSubscriptionId +
                ", userName='" + userName + '\'' +
                ", companyCode='" + companyCode + '\'' +
                ", webCustomerName='" + webCustomerName + '\'' +
                ", isConnect=" + connect +
                ", customerCountryCode=" + customerCountryCode +
                ", customerCountry='" + customerCountry + '\'' +
                ", lastSyncCall='" + lastSyncCall + '\'' +
                ", subscriptionStartTime='" + subscriptionStartTime + '\'' +
                ", subscriptionEndTime='" + subscriptionEndTime + '\'' +
                ", isLeadEnable=" + leadEnable +
                ", employee_code='" + employeeCode + '\'' +
                ", isCallRecordingEnable=" + callRecordingEnable +
                ", callRecordingStartDateTime='" + callRecordingStartDateTime + '\'' +
                ", callRecordingEndDateTime='" + callRecordingEndDateTime + '\'' +
                ", employeeId='" + employeeId + '\'' +
                '}';
    }
}
