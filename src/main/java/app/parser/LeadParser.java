package app.parser;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallUtils;
import app.model.Employee;
import app.model.LeadModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rallevo.callyzerbiz.Exception.ErrorLogger;

public class LeadParser {

    /**
     * Blank entries are dropped and the rest are trimmed. On any error the tags gathered so far
     * are returned, never null.
     */
    private static ArrayList<String> parseLeadTags(JSONObject jsonLead){
        ArrayList<String> leadTags = new ArrayList<>();
        try {
            if (jsonLead != null && jsonLead.has("leadTags") && !jsonLead.isNull("leadTags")) {
                JSONArray jsonArrayLeadTags = jsonLead.getJSONArray("leadTags");

                if (jsonArrayLeadTags.length() > 0) {
                    for (int i = 0; i < jsonArrayLeadTags.length(); i++) {
                        if (!CallUtils.isBlankText(jsonArrayLeadTags.getString(i))) {
                            leadTags.add(jsonArrayLeadTags.getString(i).trim());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return leadTags;
    }

    /**
     * Most fields go through getString, so each key must be present or the whole lead becomes
     * null. Optional keys fall back to "", 0 or null, as shown. A non-numeric durationSeconds also
     * makes the result null.
     */
    public static LeadModel parseLead(JSONObject leadItem){
        if(leadItem != null) {
            LeadModel leadModel;
            try {
                leadModel = new LeadModel(
                        leadItem.getString("id"),
                        leadItem.getString("firstName"),
                        leadItem.getString("lastName"),
                        leadItem.getString("number"),
                        leadItem.getString("email"),
                        leadItem.getString("address1"),
                        leadItem.getString("address2"),
                        leadItem.getString("city"),
                        leadItem.getString("state"),
                        leadItem.getString("country"),
                        leadItem.getString("zip"),
                        leadItem.getString("source"),
                        leadItem.getString("status"),
                        leadItem.getString("note"),
                        leadItem.getBoolean("assignToAll"),
                        leadItem.getString("lastCallTime"),
                        leadItem.getString("callType"),
                        leadItem.getString("callerName"),
                        leadItem.getString("callerNumber"),
                        leadItem.getString("description"),
                        leadItem.getString("createdDate"),
                        leadItem.getString("modifiedDate"),
                        leadItem.getString("duration"),
                        leadItem.getString("callLogId"),
                        (!leadItem.isNull("durationSeconds") && !CallUtils.isBlankText(leadItem.getString("durationSeconds"))) ? Long.parseLong(leadItem.getString("durationSeconds")) : 0,
                        leadItem.getString("reminderDate"),
                        leadItem.getString("simNumber"),
                        leadItem.getString("toNumber"),
                        leadItem.getString("noteModifiedDate"),
                        leadItem.getString("callStatus"),
                        leadItem.getString("companyName"),
                        parseLeadTags(leadItem),
                        "",
                        (leadItem.has("customerCountry") && !leadItem.isNull("customerCountry")) ? leadItem.getString("customerCountry") : "",
                        (leadItem.has("leadOutgoingCount") && !leadItem.isNull("leadOutgoingCount")) ? leadItem.getInt("leadOutgoingCount") : 0,
                        (leadItem.has("secondaryNumber") && !leadItem.isNull("secondaryNumber")) ? leadItem.getString("secondaryNumber") : "",
                        (leadItem.has("serialNumber") && !leadItem.isNull("serialNumber")) ? leadItem.getString("serialNumber") : "",
                        (leadItem.has("countryCode") && !leadItem.isNull("countryCode")) ? leadItem.getString("countryCode") : "",
                        (leadItem.has("secondaryCountryCode") && !leadItem.isNull("secondaryCountryCode")) ? leadItem.getString("secondaryCountryCode") : ""
                        , (leadItem.has("price") && !leadItem.isNull("price")) ? Double.valueOf(leadItem.getDouble("price")) : null);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return leadModel;
        }
        return null;
    }

    /**
     * Short form used when only the latest call details are needed. Every key listed is required,
     * including callBackTime.
     */
    public static LeadModel parseLeadShort(JSONObject leadItem){
        if(leadItem != null) {
            LeadModel leadModel;
            try {
                leadModel = new LeadModel(
                        leadItem.getString("lastCallTime"),
                        leadItem.getString("callType"),
                        leadItem.getString("callerName"),
                        leadItem.getString("callerNumber"),
                        leadItem.getString("duration"),
                        leadItem.getString("callLogId"),
                        (!leadItem.isNull("durationSeconds") && !CallUtils.isBlankText(leadItem.getString("durationSeconds"))) ? Long.parseLong(leadItem.getString("durationSeconds")) : 0,
                        leadItem.getString("toNumber"),
                        leadItem.getString("note"),
                        leadItem.getString("callBackTime"),
                        leadItem.getString("noteModifiedDate"),
                        leadItem.getString("callStatus")
                );

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return leadModel;
        }
        return null;
    }

    /**
     * id, userName and mobile must all be non-null, otherwise the result is null. A missing key
     * also counts as null for isNull.
     */
    public static Employee parseUser(JSONObject userObject) {
        if (!userObject.isNull("id") && !userObject.isNull("userName") && !userObject.isNull("mobile")) {
            try {
                Employee employee = new Employee();
                employee.setId(userObject.getString("id"));
                employee.setUserName(userObject.getString("userName"));
                employee.setMobile(userObject.getString("mobile"));
                return employee;
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.logException(e);
            }
        }
        return null;
    }

    /**
     * Returns true if at least one call log has a callDateTime not already present in calllogIds.
     * Each log is handled in its own try, so one bad entry does not stop the rest.
     */
    public static boolean processLeadOnSyncResponse(Context context, JSONObject jsonResponseLead, JSONObject jsonResponseCallLogs, JSONObject calllogIds, JSONArray simArray, JSONObject simObject) {
        boolean isSaved = false;
        try {

            // Only the presence of leadName is checked, not its value.
            if (jsonResponseLead.has("leadName") && jsonResponseCallLogs.has("callLogs") && !jsonResponseCallLogs.isNull("callLogs")) {
                JSONArray jsonArrayCallLogs = jsonResponseCallLogs.getJSONArray("callLogs");

                if (jsonArrayCallLogs.length() > 0) {
                    for (int index = 0; index < jsonArrayCallLogs.length(); index++) {
                        try {
                            JSONObject jsonObjectCallLog = (JSONObject) jsonArrayCallLogs.get(index);

                            // calllogIds is used as a set of known callDateTime keys, compared
                            // after trimming. isSaved is set before any database write, so it
                            // stays true even if that write then fails.
                            if (jsonObjectCallLog != null && !calllogIds.has(jsonObjectCallLog.getString("callDateTime").trim())) {
                                isSaved = true;
                                if (simArray != null && simArray.length() > 0) {
                                    boolean isNumberOwnedBySim = false;
                                    String simName = "";
                                    String simNumber = "";

                                    // The first SIM whose number matches toNumber by
                                    // PhoneNumberUtils.compare wins. Its display name is looked up
                                    // in simObject by the raw array value.
                                    for(int i = 0; i < simArray.length(); i++){

                                        if(simArray.get(i) != null && !simArray.getString(i).equals("")){
                                            simName = simObject.optString(simArray.get(i).toString()).trim();
                                            simNumber = simArray.getString(i).trim();
                                            if(PhoneNumberUtils.compare(simNumber , jsonObjectCallLog.getString("toNumber"))){
                                                isNumberOwnedBySim = true;
                                                break;
                                            }
                                        }

                                    }

                                    // A match marks the SIM's own number as a lead. With no match,
                                    // or no SIMs at all, the lead flag is cleared for toNumber
                                    // instead.
                                    if(isNumberOwnedBySim) {
                                        CallLogDbHelper.getInstance(context).markAsLead(simNumber.trim(), simName);
                                    } else {
                                        CallLogDbHelper.getInstance(context).clearLeadFlag(jsonObjectCallLog.getString("toNumber").trim());
                                    }

                                } else {
                                    CallLogDbHelper.getInstance(context).clearLeadFlag(jsonObjectCallLog.getString("toNumber").trim());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.reportException(context, ">>>>>>>>>>>>>>>>Exception caught on ProcessLeadOnSyncResponse <<<<<<<<<<<<<<<<<", e, true);
        }
        return isSaved;
    }
}
