/*
 * Carries one call-log row with its contact, SIM, timing, lead and call-recording fields. Times
 * are stored as text: getDateMillis and getEndTimeMillis turn dateTime and duration into
 * milliseconds. The class is Parcelable, so writeToParcel and the Parcel constructor must write
 * and read fields in the same order. equals, hashCode and getUniqueKey each match calls on a
 * different set of fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.call.util.CallUtils;
import app.call.util.DateUtils;

import java.util.Objects;

public class CallLogDetailsItem implements Parcelable {
    /**
     * Selection state. It is not written to the parcel, so a rebuilt copy starts unchecked.
     */
    boolean checked;
    int recordId;
    String name;
    String phoneNumber;
    String simPhoneNumber;
    /**
     * Not written to the parcel, so an unparcelled copy has a null phoneAccountId.
     */
    String phoneAccountId;
    String callType;
    String date;
    /**
     * Call length in seconds, kept as text; getEndTimeMillis parses it with Long.parseLong.
     */
    String duration;
    String durationList;
    String count;
    String dateTime;
    String time;
    String simId;
    String incompleteReason;
    String notes;
    int lead;
    int features;
    int callLogId;
    int countryCode;
    String companyCode;
    /**
     * -1 until set. It is not written to the parcel either, so a rebuilt copy is back at -1.
     */
    int crViewActionState = -1;
    String crSourcePath;
    String crCompressPath;
    String crWebPath;
    String crSyncStatus;
    // "1" when the call falls in its SIM's call-recording window (is_call_recording of the call
    // queries); the id of the uploaded recording in the storage bucket (cr_bucket_file_id).
    String isCallRecording;
    String crBucketFileId;

    /**
     * Leaves every field at its default, except crViewActionState, which starts at -1; callers
     * fill in the rest through the setters.
     */
    public CallLogDetailsItem() {

    }

    public void setPhoneAccountId(String phoneAccountId) {
        this.phoneAccountId = phoneAccountId;
    }

    public void setSimPhoneNumber(String simPhoneNumber) {
        this.simPhoneNumber = simPhoneNumber;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Start time plus duration: a start of 1,000,000 ms with duration "90" gives 1,090,000 ms. A
     * blank dateTime returns 0 before duration is read. Otherwise duration must be a whole number
     * of seconds, because Long.parseLong throws NumberFormatException on anything else, including
     * null.
     */
    public long getEndTimeMillis() {
        if (CallUtils.isBlankText(dateTime)) {
            return 0;
        }

        long res = getDateMillis();
        return res + Long.parseLong(duration) * 1000;
    }

    /**
     * A blank dateTime gives 0 without calling DateUtils; any other value is parsed with the fixed
     * pattern yyyy-MM-dd HH:mm:ss.
     */
    public long getDateMillis() {
        if (CallUtils.isBlankText(dateTime)) {
            return 0;
        }
        String format = "yyyy-MM-dd HH:mm:ss";
        return DateUtils.parseMillis(format, dateTime);
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Goes through getDateMillis, so a blank dateTime formats the millisecond value 0 instead of
     * failing.
     */
    public String formatDateTime(String format) {
        return DateUtils.formatMillis(getDateMillis(), format);
    }

    public int getRecordId() {
        return recordId;
    }

    public int getCallLogId() {
        return callLogId;
    }

    public int getFeatures() {
        return features;
    }

    public int getLead() {
        return lead;
    }

    public String getPhoneAccountId() {
        return phoneAccountId;
    }

    public String getCrSyncStatus() {
        return crSyncStatus;
    }

    public String getCrSourcePath() {
        return crSourcePath;
    }

    public String getCrCompressPath() {
        return crCompressPath;
    }

    public String getCrWebPath() {
        return crWebPath;
    }

    public String getIncompleteReason() {
        return incompleteReason;
    }

    public String getTime() {
        return time;
    }

    public int getCrViewActionState() {
        return crViewActionState;
    }

    public String getCallType() {
        return callType;
    }

    public String getSimId() {
        return simId;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getCount() {
        return count;
    }

    /** Identifies one call for de-duplication: SIM, number, date-time and type. */
    public String getUniqueKey() {
        // Plain concatenation writes a null part as the text null, so two items missing the same
        // fields still produce equal keys.
        return simPhoneNumber + "|" + phoneNumber + "|" + dateTime + "|" + callType;
    }

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }

    public String getDurationList() {
        return durationList;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setCallLogId(int callLogId) {
        this.callLogId = callLogId;
    }

    public void setFeatures(int features) {
        this.features = features;
    }


    public void setCrCompressPath(String crCompressPath) {
        this.crCompressPath = crCompressPath;
    }

    public void setCrSourcePath(String crSourcePath) {
        this.crSourcePath = crSourcePath;
    }

    public void setCrSyncStatus(String crSyncStatus) {
        this.crSyncStatus = crSyncStatus;
    }

    public void setCrViewActionState(int crViewActionState) {
        this.crViewActionState = crViewActionState;
    }

    public void setCrWebPath(String crWebPath) {
        this.crWebPath = crWebPath;
    }

    public void setIncompleteReason(String incompleteReason) {
        this.incompleteReason = incompleteReason;
    }

    public void setLead(int lead) {
        this.lead = lead;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationList(String durationList) {
        this.durationList = durationList;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getIsCallRecording() {
        return isCallRecording;
    }

    public void setIsCallRecording(String isCallRecording) {
        this.isCallRecording = isCallRecording;
    }

    public String getCrBucketFileId() {
        return crBucketFileId;
    }

    public void setCrBucketFileId(String crBucketFileId) {
        this.crBucketFileId = crBucketFileId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * alone shifts every later value. checked, phoneAccountId and crViewActionState are not in the
     * parcel.
     */
    protected CallLogDetailsItem(Parcel in) {
        recordId = in.readInt();
        name = in.readString();
        phoneNumber = in.readString();
        simPhoneNumber = in.readString();
        callType = in.readString();
        date = in.readString();
        duration = in.readString();
        durationList = in.readString();
        count = in.readString();
        time = in.readString();
        simId = in.readString();
        dateTime = in.readString();
        incompleteReason = in.readString();
        notes = in.readString();
        lead = in.readInt();
        features = in.readInt();
        callLogId = in.readInt();
        countryCode = in.readInt();
        companyCode = in.readString();
        crSourcePath = in.readString();
        crCompressPath = in.readString();
        crWebPath = in.readString();
        crSyncStatus = in.readString();
        isCallRecording = in.readString();
        crBucketFileId = in.readString();
    }

    /**
     * Lets Android rebuild items, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<CallLogDetailsItem> CREATOR = new Creator<CallLogDetailsItem>() {
        @Override
        public CallLogDetailsItem createFromParcel(Parcel in) {
            return new CallLogDetailsItem(in);
        }

        @Override
        public CallLogDetailsItem[] newArray(int size) {
            return new CallLogDetailsItem[size];
        }
    };

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the Parcel constructor field for field.
        parcel.writeInt(recordId);
        parcel.writeString(name);
        parcel.writeString(phoneNumber);
        parcel.writeString(simPhoneNumber);
        parcel.writeString(callType);
        parcel.writeString(date);
        parcel.writeString(duration);
        parcel.writeString(durationList);
        parcel.writeString(count);
        parcel.writeString(time);
        parcel.writeString(simId);
        parcel.writeString(dateTime);
        parcel.writeString(incompleteReason);
        parcel.writeString(notes);
        parcel.writeInt(lead);
        parcel.writeInt(features);
        parcel.writeInt(callLogId);
        parcel.writeInt(countryCode);
        parcel.writeString(companyCode);
        parcel.writeString(crSourcePath);
        parcel.writeString(crCompressPath);
        parcel.writeString(crWebPath);
        parcel.writeString(crSyncStatus);
        parcel.writeString(isCallRecording);
        parcel.writeString(crBucketFileId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallLogDetailsItem)) return false;

        CallLogDetailsItem that = (CallLogDetailsItem) o;

        // Two items are equal only when record id, lead, call-log id, compress path, name, phone
        // number and date-time all match. phoneNumber and dateTime are dereferenced directly, so
        // both must be set on this item.
        if (recordId != that.recordId) return false;
        if (lead != that.lead) return false;
        if (callLogId != that.callLogId) return false;
        if (crSyncStatus != null && !crSyncStatus.equals(that.crSyncStatus)) return false;
        if (!Objects.equals(crCompressPath, that.crCompressPath)) return false;
        if (!Objects.equals(name, that.name)) return false;
        if (!phoneNumber.equals(that.phoneNumber)) return false;
        return dateTime.equals(that.dateTime);
    }

    @Override
    public int hashCode() {
        // Uses only recordId, phoneNumber and callLogId, which equals also checks, so equal items
        // get equal hashes. With recordId 1, a phone-number hash h and callLogId 2, the result is
        // (31 + h) * 31 + 2.
        int result = recordId;
        result = 31 * result + phoneNumber.hashCode();
        result = 31 * result + callLogId;
        return result;
    }

    @Override
    public String toString() {
        // Prints most fields; checked, isCallRecording and crBucketFileId are left out.
        return "CallLogDetailsItem{" +
                "_id=" + recordId +
                ", name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", simPhoneNumber='" + simPhoneNumber + '\'' +
                ", callType='" + callType + '\'' +
                ", date='" + date + '\'' +
                ", duration='" + duration + '\'' +
                ", DurationList='" + durationList + '\'' +
                ", count='" + count + '\'' +
                ", time='" + time + '\'' +
                ", sim_id='" + simId + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", incomplete_reason='" + incompleteReason + '\'' +
                ", notes='" + notes + '\'' +
                ", isLead=" + lead +
                ", features=" + features +
                ", callLogId=" + callLogId +
                ", country_code=" + countryCode +
                ", phone_account_id='" + phoneAccountId + '\'' +
                ", cr_source_path='" + crSourcePath + '\'' +
                ", cr_compress_path='" + crCompressPath + '\'' +
                ", cr_sync_status='" + crSyncStatus + '\'' +
                ", cr_web_path='" + crWebPath + '\'' +
                ", companyCode='" + companyCode + '\'' +
                ", CR_view_action_state=" + crViewActionState +
                '}';
    }
}
