package app.parser;

import app.call.util.CallUtils;
import app.model.LeadStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadStatusParser {
    /**
     * Returns null for a null or empty array and also on any parse error, but never returns a
     * partial list. Entries with a blank leadStatus are skipped. isReminderMandatory defaults to
     * false, while description must be present.
     */
    public static ArrayList<LeadStatus> parseLeadStatuses(JSONArray jsonResult){
        try {
            if(jsonResult != null && jsonResult.length() > 0){
                ArrayList<LeadStatus> leadStatuses = new ArrayList<>();

                for(int index = 0; index < jsonResult.length(); index++){
                    JSONObject statusItem =  jsonResult.getJSONObject(index);

                    if(statusItem != null && !statusItem.isNull("leadStatus") && !CallUtils.isBlankText(statusItem.getString("leadStatus"))) {
                        leadStatuses.add(new LeadStatus(
                                statusItem.getString("leadStatus").trim(),
                                statusItem.getString("description").trim(),
                                (!statusItem.isNull("isReminderMandatory") && statusItem.getBoolean("isReminderMandatory"))
                        ));
                    }
                }
                return leadStatuses;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
