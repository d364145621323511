package app.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.call.util.AppConstants;
import app.call.util.CallUtils;
import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.ContactDetailsItem;
import app.model.Employee;
import app.model.SimDetails;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn database cursors and server JSON into model objects. None of them moves
 * the cursor; each reads whatever row it is currently on.
 */
public class CallLogParser {
    @SuppressLint("Range")
    public static CallLogDetailsItem parseCallLog(Cursor c) {
        CallLogDetailsItem callLogDetailsItem = null;
        try {
            callLogDetailsItem = new CallLogDetailsItem();
            // The id is read as text and parsed, so a null or non-numeric value throws and the row
            // is dropped.
            if (c.getColumnIndex("id") > -1) {
                callLogDetailsItem.setRecordId(Integer.parseInt(c.getString(c.getColumnIndex("id"))));
            }

            if (c.getColumnIndex("name") > -1)
                callLogDetailsItem.setName(c.getString(c.getColumnIndex("name")));

            if (c.getColumnIndex("phone_number") > -1)
                callLogDetailsItem.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));

            if (c.getColumnIndex("sim_number") > -1)
                callLogDetailsItem.setSimPhoneNumber(c.getString(c.getColumnIndex("sim_number")));

            if (c.getColumnIndex("type") > -1)
                callLogDetailsItem.setCallType(c.getString(c.getColumnIndex("type")));

            if (c.getColumnIndex("date") > -1)
                callLogDetailsItem.setDate(c.getString(c.getColumnIndex("date")));

            if (c.getColumnIndex("duration") > -1)
                callLogDetailsItem.setDuration(c.getString(c.getColumnIndex("duration")));

            if (c.getColumnIndex("time") > -1)
                callLogDetailsItem.setTime(c.getString(c.getColumnIndex("time")));

            if (c.getColumnIndex("date_time") > -1)
                callLogDetailsItem.setDateTime(c.getString(c.getColumnIndex("date_time")));

            if (c.getColumnIndex("calllog_id") > -1)
                callLogDetailsItem.setCallLogId(c.getInt(c.getColumnIndex("calllog_id")));

            if (c.getColumnIndex("notes") > -1)
                callLogDetailsItem.setNotes(c.getString(c.getColumnIndex("notes")));

            if (c.getColumnIndex("is_lead") > -1)
                callLogDetailsItem.setLead(c.getInt(c.getColumnIndex("is_lead")));

            // When the projection has no country_code, the field is set to -1 rather than left at
            // its default.
            if (c.getColumnIndex("country_code") > -1)
                callLogDetailsItem.setCountryCode(c.getInt(c.getColumnIndex("country_code")));
            else
                callLogDetailsItem.setCountryCode(-1);

            if (c.getColumnIndex("cr_source_path") > -1) {
                callLogDetailsItem.setCrSourcePath(c.getString(c.getColumnIndex("cr_source_path")));
            }

            if (c.getColumnIndex("cr_compress_path") > -1) {
                callLogDetailsItem.setCrCompressPath(c.getString(c.getColumnIndex("cr_compress_path")));
            }

            if (c.getColumnIndex("cr_web_url") > -1) {
                callLogDetailsItem.setCrWebPath(c.getString(c.getColumnIndex("cr_web_url")));
            }

            if (c.getColumnIndex("cr_sync_status") > -1) {
                callLogDetailsItem.setCrSyncStatus(c.getString(c.getColumnIndex("cr_sync_status")));
            }

            if (c.getColumnIndex("is_call_recording") > -1) {
                callLogDetailsItem.setIsCallRecording(c.getString(c.getColumnIndex("is_call_recording")));
            }

            if (c.getColumnIndex("cr_bucket_file_id") > -1) {
                callLogDetailsItem.setCrBucketFileId(c.getString(c.getColumnIndex("cr_bucket_file_id")));
            }

            // caller_name is only a fallback. It is used when name was absent or blank, so it must
            // stay after the name read.
            if (c.getColumnIndex("caller_name") > -1 && CallUtils.isBlankText(callLogDetailsItem.getName())) {
                callLogDetailsItem.setName(c.getString(c.getColumnIndex("caller_name")));
            }

            if (c.getColumnIndex("dcc") > -1) {
                callLogDetailsItem.setCompanyCode(c.getString(c.getColumnIndex("dcc")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return callLogDetailsItem;
    }


    /**
     * Unlike parseCallLog, name and phone_number are required. If either column is missing the
     * lookup fails and the method returns null.
     */
    @SuppressLint("Range")
    public static ContactDetailsItem parseContact(Cursor c) {
        ContactDetailsItem contactDetailsItem = null;
        try {
            contactDetailsItem = new ContactDetailsItem();
            contactDetailsItem.setName(c.getString(c.getColumnIndex("name")));
            contactDetailsItem.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));

            if (c.getColumnIndex("photo_uri") > -1)
                contactDetailsItem.setPhoto(c.getString(c.getColumnIndex("photo_uri")));

            if (c.getColumnIndex("count") > -1)
                contactDetailsItem.setCount(c.getString(c.getColumnIndex("count")));

            if (c.getColumnIndex("country_code") > -1) {
                // country_code is stored as text and parsed. A null or non-numeric value makes the
                // method return null instead of keeping a default.
                contactDetailsItem.setCountryCode(Integer.parseInt(c.getString(c.getColumnIndex("country_code"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return contactDetailsItem;
    }

    /**
     * Returns null when contactNumber is missing or JSON null, and also when countryCode is
     * missing or not an int. A missing contactName becomes "".
     */
    public static ContactDetailsItem parseContactJson(JSONObject jsonObject) {
        ContactDetailsItem contactDetailsItem = null;
        try {
            if (jsonObject.has("contactNumber") && !jsonObject.isNull("contactNumber")) {
                contactDetailsItem = new ContactDetailsItem();
                if (jsonObject.has("contactName") && !jsonObject.isNull("contactName")) {
                    contactDetailsItem.setName(jsonObject.getString("contactName"));
                } else {
                    contactDetailsItem.setName("");
                }

                contactDetailsItem.setPhoneNumber(jsonObject.getString("contactNumber"));
                contactDetailsItem.setCountryCode(jsonObject.getInt("countryCode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return contactDetailsItem;
    }

    @SuppressLint("Range")
    public static CallLogDetailsItem parseCallLogDetail(Cursor c) {
        CallLogDetailsItem callLogDetailsItem = null;
        try {
            callLogDetailsItem = new CallLogDetailsItem();

            callLogDetailsItem.setRecordId(Integer.parseInt(c.getString(c.getColumnIndex("id"))));
            callLogDetailsItem.setName(c.getString(c.getColumnIndex("name")));
            callLogDetailsItem.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));
            callLogDetailsItem.setSimPhoneNumber(c.getString(c.getColumnIndex("sim_number")));
            callLogDetailsItem.setSimId(c.getString(c.getColumnIndex("sim_id")));
            callLogDetailsItem.setCallType(c.getString(c.getColumnIndex("type")));
            callLogDetailsItem.setDate(c.getString(c.getColumnIndex("date")));
            callLogDetailsItem.setDuration(c.getString(c.getColumnIndex("duration")));
            callLogDetailsItem.setTime(c.getString(c.getColumnIndex("time")));
            callLogDetailsItem.setDateTime(c.getString(c.getColumnIndex("date_time")));
            callLogDetailsItem.setIncompleteReason(c.getString(c.getColumnIndex("incomplete_call_reason")));
            callLogDetailsItem.setCountryCode(c.getInt(c.getColumnIndex("country_code")));
            callLogDetailsItem.setCallLogId(c.getInt(c.getColumnIndex("calllog_id")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return callLogDetailsItem;
    }

    @SuppressLint("Range")
    public static Employee parseEmployee(Cursor cursor) {
        Employee employee = new Employee();
        employee.setId(cursor.getString(cursor.getColumnIndex("employee_id")));
        employee.setUserName(cursor.getString(cursor.getColumnIndex("name")));
        employee.setMobile(cursor.getString(cursor.getColumnIndex("sim_number")));

        return employee;
    }

    @SuppressLint("Range")
    public static SimDetails parseSimCard(Cursor cursorSim) {
        try {
            SimDetails simDetailsItem = new SimDetails();
            simDetailsItem.setId(cursorSim.getInt(cursorSim.getColumnIndex("id")));
            simDetailsItem.setCarrierName(cursorSim.getString(cursorSim.getColumnIndex("sim_carrier_name")));
            simDetailsItem.setPhoneNumber(cursorSim.getString(cursorSim.getColumnIndex("sim_number")));
            simDetailsItem.setCountryCode(cursorSim.getInt(cursorSim.getColumnIndex("country_code")));
            simDetailsItem.setSlot(cursorSim.getInt(cursorSim.getColumnIndex("sim_slot")));
            simDetailsItem.setIccId(cursorSim.getString(cursorSim.getColumnIndex("icc_id")));
            simDetailsItem.setSimSubscriptionId(cursorSim.getInt(cursorSim.getColumnIndex("sub_id")));
            simDetailsItem.setUserName(cursorSim.getString(cursorSim.getColumnIndex("name")));
            simDetailsItem.setCompanyCode(cursorSim.getString(cursorSim.getColumnIndex("dcc")));
            // dcc is upper-cased with Locale.ENGLISH, so the result does not depend on the device
            // locale.
            if (!CallUtils.isBlankText(simDetailsItem.getCompanyCode())) {
                simDetailsItem.setCompanyCode(simDetailsItem.getCompanyCode().toUpperCase(Locale.ENGLISH));
            }
            simDetailsItem.setWebCustomerName(cursorSim.getString(cursorSim.getColumnIndex("customer_name")));
            simDetailsItem.setConnect(cursorSim.getString(cursorSim.getColumnIndex("is_connect")).equals("1"));
            simDetailsItem.setCustomerCountry(cursorSim.getString(cursorSim.getColumnIndex("customer_country_name")));
            simDetailsItem.setCustomerCountryCode(cursorSim.getInt(cursorSim.getColumnIndex("customer_country_code")));
            simDetailsItem.setLastSyncCall(cursorSim.getString(cursorSim.getColumnIndex("last_call_sync")));
            simDetailsItem.setSubscriptionStartTime(cursorSim.getString(cursorSim.getColumnIndex("subscription_start_time")));
            simDetailsItem.setSubscriptionEndTime(cursorSim.getString(cursorSim.getColumnIndex("subscription_end_time")));
            simDetailsItem.setLeadEnable(cursorSim.getString(cursorSim.getColumnIndex("is_lead")).equals("1"));
            simDetailsItem.setEmployeeCode(cursorSim.getString(cursorSim.getColumnIndex("employee_code")));
            simDetailsItem.setCallRecordingEnable(cursorSim.getString(cursorSim.getColumnIndex("is_call_recording")).equals("1"));
            simDetailsItem.setCallRecordingStartDateTime(cursorSim.getString(cursorSim.getColumnIndex("call_recording_start_time")));
            simDetailsItem.setCallRecordingEndDateTime(cursorSim.getString(cursorSim.getColumnIndex("call_recording_end_time")));
            simDetailsItem.setEmployeeId(cursorSim.getString(cursorSim.getColumnIndex("employee_id")));
            return simDetailsItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the upload payload in stages and returns as soon as a stage lacks data. Order: call
     * fields, syncStatus, filePath, bucket id and URL, then file size and duration. A
     * NullPointerException in the middle stage or a JSONException returns null; file-stat failures
     * still return the partial json.
     */
    public static JSONObject buildSyncJson(Context context, CallRecord callRecord) {
        JSONObject json;
        String filePath;
        try {
            json = new JSONObject();

            json.put("toName", callRecord.getCallLog().getName());
            json.put("fromNumber", callRecord.getCallLog().getSimPhoneNumber());
            json.put("toNumber", callRecord.getCallLog().getPhoneNumber());
            json.put("duration", callRecord.getCallLog().getDuration());
            json.put("callType", callRecord.getCallLog().getCallType());
            json.put("callDateTime", callRecord.getCallLog().getDateTime());
            json.put("leadNotes", callRecord.getCallLog().getNotes());
            json.put("countryCode", callRecord.getCallLog().getCountryCode());

            try {
                // With no recording sync status the payload carries only the basic call fields.
                if (CallUtils.isBlankText(callRecord.getCallLog().getCrSyncStatus())) {
                    return json;
                }

                String cloudStatus = callRecord.getCallLog().getCrSyncStatus();
                json.put("syncStatus", CallUtils.isBlankText(cloudStatus) ? null : cloudStatus);

                // Recording fields are only added once the recording has reached SUCCESS. Any
                // other status stops after syncStatus.
                if (!cloudStatus.equals(AppConstants.CloudStatus.SUCCESS.name())) {
                    return json;
                }

                // filePath is computed from the call details and is sent even when no bucket id
                // exists yet.
                json.put("filePath", CallUtils.buildCallRecordPath(context, callRecord.getCallLog(), CallUtils.buildAudioFileName(callRecord.getCallLog())));

                String fileId = callRecord.getBucketFileId();

                if (CallUtils.isBlankText(fileId)) {
                    return json;
                }

                json.put("bucketFileId", fileId);
                json.put("bucketUrl", callRecord.getCallLog().getCrWebPath());

                // An explicit file path on the record takes precedence over the stored compressed
                // path.
                filePath = CallUtils.isBlankText(callRecord.getLocalCompressedPath()) ? callRecord.getCallLog().getCrCompressPath() : callRecord.getLocalCompressedPath();

                if (CallUtils.isBlankText(filePath)) {
                    return json;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                try {
                    // Throwing CustomException and catching it straight away only logs it. The
                    // method still ends by returning null.
                    ErrorLogger.logException(context, "syncCursorParser caught exception >>> json:=" + json, e);
                    throw new CustomException(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        // Reaching here means every early return was skipped, so filePath has been assigned and is
        // not blank.
        try {
            // Stored size and duration are reused when both are positive. Otherwise they are
            // measured from the file, which may cost disk reads.
            if (callRecord.getCompressedSize() > 0 && callRecord.getDuration() > 0) {
                json.put("fileSize", callRecord.getCompressedSize());
                json.put("audioDuration", callRecord.getDuration());
                return json;
            }

            File file;
            // A File object on the record takes precedence over filePath.
            if (callRecord.getCompressAudioFile() != null) {
                file = callRecord.getCompressAudioFile();
            } else {
                file = new File(filePath);
            }

            // fileSize and audioDuration are left out when the path is not an existing regular
            // file.
            if (file.isFile() && file.exists()) {
                json.put("fileSize", file.length());
                json.put("audioDuration", CallUtils.getFileDuration(file));
            }
            return json;
        } catch (Exception e) {
            // file details are optional; the call data built so far is still returned
            e.printStackTrace();
            try {
                ErrorLogger.logException(context, "syncCursorParser caught exception >>> json:=" + json, e);
                throw new CustomException(e);
            } catch (Exception ex) {
                return json;
            }
        }
    }

    @SuppressLint("Range")
    public static JSONObject buildSyncJsonFromCursor(Context context, Cursor cursor) {
        JSONObject json;
        String filePath;
        try {
            json = new JSONObject();
            json.put("toName", cursor.getString(cursor.getColumnIndex("name")).trim());
            json.put("fromNumber", cursor.getString(cursor.getColumnIndex("sim_number")).trim());
            json.put("toNumber", cursor.getString(cursor.getColumnIndex("phone_number")).trim());
            json.put("duration", cursor.getString(cursor.getColumnIndex("duration")).trim());
            json.put("callType", cursor.getString(cursor.getColumnIndex("type")).trim());
            json.put("callDateTime", cursor.getString(cursor.getColumnIndex("date_time")).trim());
            json.put("leadNotes", cursor.getString(cursor.getColumnIndex("notes")).trim());
            json.put("countryCode", cursor.getInt(cursor.getColumnIndex("country_code")));

            try {
                // Checking for the column first avoids getColumnIndex returning -1 and isNull
                // being called with that index.
                if (cursor.getColumnIndex("cr_sync_status") == -1 || cursor.isNull(cursor.getColumnIndex("cr_sync_status"))) {
                    return json;
                }

                String cloudStatus = cursor.getString(cursor.getColumnIndex("cr_sync_status"));
                json.put("syncStatus", CallUtils.isBlankText(cloudStatus) ? null : cloudStatus);

                if (!cloudStatus.equals(AppConstants.CloudStatus.SUCCESS.name())) {
                    return json;
                }

                // Here the file name and path come from the json built so far, so the call fields
                // must be put before this line.
                json.put("filePath", CallUtils.buildCloudFilePathWithName(context, json, CallUtils.buildAudioFileNameFromJson(json)));

                // If there is no bucket file id column or value, the payload ends at filePath.
                if (cursor.getColumnIndex("cr_bucket_file_id") == -1 || cursor.isNull(cursor.getColumnIndex("cr_bucket_file_id"))) {
                    return json;
                }

                String fileId = cursor.getString(cursor.getColumnIndex("cr_bucket_file_id"));

                if (CallUtils.isBlankText(fileId)) {
                    return json;
                }

                json.put("bucketFileId", fileId);
                json.put("bucketUrl", cursor.getString(cursor.getColumnIndex("cr_web_url")));

                // Only the compressed path is used here. There is no separate record path to
                // prefer over it.
                filePath = cursor.getString(cursor.getColumnIndex("cr_compress_path"));

                if (CallUtils.isBlankText(filePath)) {
                    return json;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                try {
                    ErrorLogger.logException(context, "syncCursorParser caught exception >>> json:=" + json, e);
                    throw new CustomException(e);
                } catch (Exception ex) {
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        try {
            // filePath is definitely assigned and non-blank here, because every other path through
            // the blocks above has already returned.
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                json.put("fileSize", file.length());
                json.put("audioDuration", CallUtils.getFileDuration(file));
            }
            return json;
        } catch (Exception e) {
            // file details are optional; the call data built so far is still returned
            e.printStackTrace();
            try {
                ErrorLogger.logException(context, "syncCursorParser caught exception >>> json:=" + json, e);
                throw new CustomException(e);
            } catch (Exception ex) {
                return json;
            }
        }
    }
}
