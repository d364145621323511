/*
 * Describes a lead along with its call details: contact and address data, status and notes, call
 * timing, tags, price and assignment. All fields are public and mutable. Each of the four
 * constructors fills a different subset and leaves the other fields at null, 0 or false. The class
 * is Parcelable, so writeToParcel and the Parcel constructor move all 40 fields in one shared
 * order, with assignToAll sent as a byte and price as text.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.call.util.CallUtils;

import java.util.ArrayList;

public class LeadModel implements Parcelable {

    /**
     * Every field is public and written directly by callers; there are no accessors or checks.
     */
    public String leadId, firstName, lastName, number, email, address1, address2, city, state, country, zip;
    public String source, status, note, lastCallTime, callType, callerName, callerNumber, description, createdDate;
    /**
     * duration is text while durationInSecond is a long; the constructors take both separately and
     * never derive one from the other.
     */
    public String modifiedDate, duration, callLogId, callBackTime, simNumber, toNumber, noteModifiedDate, callStatus;
    public String companyName;
    public ArrayList<String> leadTags;
    public String devices;
    public String customerCountry;
    public int noOfAttempts;
    public String alterNumber;
    public String serialNumber;
    public long durationInSecond;
    /**
     * countryCode and alterCountryCode are strings here, while the other models use int country
     * codes.
     */
    public String countryCode, alterCountryCode;
    public boolean assignToAll;
    /**
     * Boxed so a lead can have no price; a null price goes through the parcel as an empty string.
     */
    public Double price;


    // Constructor with lead id, number and SIM number
    public LeadModel(String leadId, String number, String simNumber) {
        // All other fields stay null, 0 or false, and leadTags stays null rather than an empty
        // list.
        this.leadId = leadId;
        this.number = number;
        this.simNumber = simNumber;
    }

    @Override
    public String toString() {
        // Covers all 40 fields. price is quoted like the strings, so a missing price prints as
        // 'null'.
        return "LeadModel{" +
                "leadId='" + leadId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", number='" + number + '\'' +
                ", durationInSecond=" + durationInSecond +
                ", email='" + email + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", zip='" + zip + '\'' +
                ", source='" + source + '\'' +
                ", status='" + status + '\'' +
                ", note='" + note + '\'' +
                ", assignToAll=" + assignToAll +
                ", lastCallTime='" + lastCallTime + '\'' +
                ", callType='" + callType + '\'' +
                ", callerName='" + callerName + '\'' +
                ", callerNumber='" + callerNumber + '\'' +
                ", description='" + description + '\'' +
                ", createdDate='" + createdDate + '\'' +
                ", modifiedDate='" + modifiedDate + '\'' +
                ", duration='" + duration + '\'' +
                ", callLogId='" + callLogId + '\'' +
                ", callBackTime='" + callBackTime + '\'' +
                ", simNumber='" + simNumber + '\'' +
                ", toNumber='" + toNumber + '\'' +
                ", noteModifiedDate='" + noteModifiedDate + '\'' +
                ", callStatus='" + callStatus + '\'' +
                ", companyName='" + companyName + '\'' +
                ", leadTags=" + leadTags +
                ", devices='" + devices + '\'' +
                ", customerCountry='" + customerCountry + '\'' +
                ", noOfAttempts=" + noOfAttempts +
                ", alterNumber='" + alterNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", alterCountryCode='" + alterCountryCode + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

    /**
     * Takes every field except alterNumber and serialNumber, which stay null. Each argument goes
     * to the field of the same name, so swapping two arguments of the same type causes no error.
     */
    public LeadModel(String leadId, String firstName, String lastName, String number, String email, String address1,
                     String address2, String city, String state, String country, String zip, String source, String status,
                     String note, boolean assignToAll, String lastCallTime, String callType, String callerName,
                     String callerNumber, String description, String createdDate, String modifiedDate, String duration,
                     String callLogId, long durationInSecond, String callBackTime, String simNumber, String toNumber,
                     String noteModifiedDate, String callStatus, String companyName, ArrayList<String> leadTags,
                     String devices, String customerCountry, int noOfAttempts, String countryCode, String alterCountryCode,
                     Double price) {
        this.leadId = leadId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.email = email;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zip = zip;
        this.source = source;
        this.status = status;
        this.note = note;
        this.assignToAll = assignToAll;
        this.lastCallTime = lastCallTime;
        this.callType = callType;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.description = description;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.duration = duration;
        this.callLogId = callLogId;
        this.durationInSecond = durationInSecond;
        this.callBackTime = callBackTime;
        this.simNumber = simNumber;
        this.toNumber = toNumber;
        this.noteModifiedDate = noteModifiedDate;
        this.callStatus = callStatus;
        this.companyName = companyName;
        this.leadTags = leadTags;
        this.devices = devices;
        this.customerCountry = customerCountry;
        this.noOfAttempts = noOfAttempts;
        this.countryCode = countryCode;
        this.alterCountryCode = alterCountryCode;
        this.price = price;
    }

    /**
     * Same as the constructor above, plus alterNumber and serialNumber, which come between
     * noOfAttempts and countryCode in the parameter list.
     */
    public LeadModel(String leadId, String firstName, String lastName, String number, String email, String address1,
                     String address2, String city, String state, String country, String zip, String source, String status,
                     String note, boolean assignToAll, String lastCallTime, String callType, String callerName,
                     String callerNumber, String description, String createdDate, String modifiedDate, String duration,
                     String callLogId, long durationInSecond, String callBackTime, String simNumber, String toNumber,
                     String noteModifiedDate, String callStatus, String companyName, ArrayList<String> leadTags,
                     String devices, String customerCountry, int noOfAttempts, String alterNumber, String serialNumber,
                     String countryCode, String alterCountryCode, Double price) {
        this.leadId = leadId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.email = email;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zip = zip;
        this.source = source;
        this.status = status;
        this.note = note;
        this.assignToAll = assignToAll;
        this.lastCallTime = lastCallTime;
        this.callType = callType;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.description = description;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.duration = duration;
        this.callLogId = callLogId;
        this.durationInSecond = durationInSecond;
        this.callBackTime = callBackTime;
        this.simNumber = simNumber;
        this.toNumber = toNumber;
        this.noteModifiedDate = noteModifiedDate;
        this.callStatus = callStatus;
        this.companyName = companyName;
        this.leadTags = leadTags;
        this.devices = devices;
        this.customerCountry = customerCountry;
        this.noOfAttempts = noOfAttempts;
        this.alterNumber = alterNumber;
        this.serialNumber = serialNumber;
        this.countryCode = countryCode;
        this.alterCountryCode = alterCountryCode;
        this.price = price;
    }

    // Constructor for call-related data
    public LeadModel(String lastCallTime, String callType, String callerName, String callerNumber, String duration,
                     String callLogId, long durationInSecond, String toNumber, String note, String callBackTime,
                     String noteModifiedDate, String callStatus) {
        // Fills only the call fields. leadId and the name, address and contact fields stay null,
        // noOfAttempts stays 0, assignToAll stays false and price stays null.
        this.lastCallTime = lastCallTime;
        this.callType = callType;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.duration = duration;
        this.callLogId = callLogId;
        this.durationInSecond = durationInSecond;
        this.note = note;
        this.callBackTime = callBackTime;
        this.toNumber = toNumber;
        this.noteModifiedDate = noteModifiedDate;
        this.callStatus = callStatus;
    }

    // Parcelable Constructor
    protected LeadModel(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing the order on one
        // side alone shifts every later field.
        leadId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        number = in.readString();
        email = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        zip = in.readString();
        source = in.readString();
        status = in.readString();
        note = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        assignToAll = in.readByte() != 0;
        lastCallTime = in.readString();
        callType = in.readString();
        callerName = in.readString();
        callerNumber = in.readString();
        description = in.readString();
        createdDate = in.readString();
        modifiedDate = in.readString();
        duration = in.readString();
        callLogId = in.readString();
        durationInSecond = in.readLong();
        callBackTime = in.readString();
        simNumber = in.readString();
        toNumber = in.readString();
        noteModifiedDate = in.readString();
        callStatus = in.readString();
        companyName = in.readString();
        // A list written as null comes back as null, so a lead without tags keeps leadTags null.
        leadTags = in.createStringArrayList();
        devices = in.readString();
        customerCountry = in.readString();
        noOfAttempts = in.readInt();
        alterNumber = in.readString();
        serialNumber = in.readString();
        countryCode = in.readString();
        alterCountryCode = in.readString();
        // Price is rebuilt from text: a value written as "12.5" parses to 12.5, and blank text is
        // skipped, leaving price null. Non-blank text that is not a number would make
        // Double.parseDouble throw NumberFormatException.
        String tempPrice = in.readString();
        if (!CallUtils.isBlankText(tempPrice)){
            price = Double.parseDouble(tempPrice);
        }
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor, so a new field has to be added at the
        // same position on both sides.
        dest.writeString(leadId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(number);
        dest.writeString(email);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(zip);
        dest.writeString(source);
        dest.writeString(status);
        dest.writeString(note);
        dest.writeByte((byte) (assignToAll ? 1 : 0));
        dest.writeString(lastCallTime);
        dest.writeString(callType);
        dest.writeString(callerName);
        dest.writeString(callerNumber);
        dest.writeString(description);
        dest.writeString(createdDate);
        dest.writeString(modifiedDate);
        dest.writeString(duration);
        dest.writeString(callLogId);
        dest.writeLong(durationInSecond);
        dest.writeString(callBackTime);
        dest.writeString(simNumber);
        dest.writeString(toNumber);
        dest.writeString(noteModifiedDate);
        dest.writeString(callStatus);
        dest.writeString(companyName);
        dest.writeStringList(leadTags);
        dest.writeString(devices);
        dest.writeString(customerCountry);
        dest.writeInt(noOfAttempts);
        dest.writeString(alterNumber);
        dest.writeString(serialNumber);
        dest.writeString(countryCode);
        dest.writeString(alterCountryCode);
        // Double.toString produces text that Double.parseDouble reads back exactly, and a null
        // price is written as an empty string.
        dest.writeString(price != null? price.toString() : "");
    }

    // CREATOR for Parcelable
    public static final Creator<LeadModel> CREATOR = new Creator<LeadModel>() {
        @Override
        public LeadModel createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads fields in writeToParcel's
            // order.
            return new LeadModel(in);
        }

        @Override
        public LeadModel[] newArray(int size) {
            return new LeadModel[size];
        }
    };
}
