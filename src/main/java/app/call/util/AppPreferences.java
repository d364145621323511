/*
 * Wraps one private SharedPreferences file with typed getters and setters, storing lists, maps and
 * objects as Gson JSON strings. Failed database writes of call records are tracked in two linked
 * entries, a JSON map from record id to CallRecord and a string set of those ids, and the put and
 * remove methods let the set decide whether the map is rewritten. A download queue maps each call
 * log id to a single-entry map of record id to source path, and cloud credentials carry a save
 * time so they lapse after a day. Every write uses apply(), so memory changes at once and disk
 * later.
 */
package app.call.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.model.CallLogDetailsItem;
import app.model.CallRecord;
import app.model.CloudStorageInfo;
import app.model.CloudUploadInfo;
import app.model.FilterItem;
import app.model.LeadModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    /**
     * Created by the first getInstance call and kept for the process; the public constructor still
     * allows other instances, and all of them read the same SharedPreferences object because
     * Android returns one instance per file name.
     */
    private static AppPreferences instance;
    private SharedPreferences prefs;
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("callyzerSharePreference", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads racing on the first call build one instance; the context of that
     * first call is kept and later contexts are ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Returns null for a blank id, when no failed records are stored, or when the id has no entry.
     */
    public CallRecord getFailedCallRecord(String callLogId) {
        if (CallUtils.isBlankText(callLogId))
            return null;

        HashMap<String, CallRecord> callRecordDataMp = getFailedCallRecords();
        if (callRecordDataMp != null) {
            return callRecordDataMp.get(callLogId);
        }
        return null;
    }

    /**
     * Deserializes the whole stored map on every call, so callers get a fresh copy whose changes
     * persist only when written back; returns null when nothing is stored.
     */
    public HashMap<String, CallRecord> getFailedCallRecords() {
        String json = prefs.getString("cr_db_write_failed_calllog_data", null);
        if (CallUtils.isBlankText(json))
            return null;

        Type type = new TypeToken<HashMap<String, CallRecord>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Puts the record in the in-memory map under its record id, then adds that id to the failed id
     * set, which is applied at once; the map is saved only when the id was new. A repeated id
     * leaves the stored map as it was, logs the state and throws CustomException, so a second put
     * for the same record fails even with changed data. A null record throws NullPointerException
     * before anything is written.
     */
    public synchronized void putDbWriteFailedCallRecord(CallRecord callRecord) throws CustomException {
        HashMap<String, CallRecord> callRecordDataMp = getFailedCallRecords();
        if (callRecordDataMp == null) {
            callRecordDataMp = new HashMap<>();
        }
        callRecordDataMp.put(String.valueOf(callRecord.getCallLog().getRecordId()), callRecord);
        String json = new Gson().toJson(callRecordDataMp);
        boolean isAdded = addFailedCallId(String.valueOf(callRecord.getCallLog().getRecordId()));
        if (isAdded) {
            saveString("cr_db_write_failed_calllog_data", json);
        } else {
            new ErrorLogger(context, "Preferences >>> putDbWriteFailedCallRecord >>> isAdded returns false >>> callLog ID:= " + callRecord.getCallLog().getRecordId() + " >>> callRecord:=" + callRecord + " >>> callRecordDataMp Size:=" + callRecordDataMp.size() + " >>> ids:=" + Arrays.toString(getFailedCallIds().toArray()));
            throw new CustomException("putDbWriteFailedCallRecord >>> Write operation failed >>> callRecord :=" + callRecord);
        }
    }

    /**
     * Removes every key in this file, including the failed id set, the download queue and the
     * cloud credentials.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public void removeKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /***
     * Removes the failed call record and its callLog id; the stored records are only rewritten when the id was in the failed id set.
     * @return isRemoved
     */
    public synchronized boolean removeFailedCallRecord(String callLogId) {
        // Returns false without touching the id set when no map is stored. The entry leaves the
        // in-memory map before the id check, and removeFailedCallId rewrites the set even when the
        // id was absent.
        HashMap<String, CallRecord> callRecordDataMp = getFailedCallRecords();
        if (callRecordDataMp == null) {
            return false;
        }
        callRecordDataMp.remove(callLogId);
        String json = new Gson().toJson(callRecordDataMp);

        boolean isRemoved = removeFailedCallId(callLogId);
        if (isRemoved) {
            saveString("cr_db_write_failed_calllog_data", json);
            new ErrorLogger(context, " removeDbWriteFailedCallRecord successfully >>> callLog id:= " + callLogId);
        } else {
            new ErrorLogger(context, "Preferences >>> removeDbWriteFailedCallRecord >>> isRemoved returns false >>> callLog ID:= " + callLogId + " >>> callRecordDataMp Size:=" + callRecordDataMp.size());
        }
        return isRemoved;
    }

    /**
     * This method contains the callLogID at which DB Write failed.
     *
     * @return Set<String>
     */
    public Set<String> getFailedCallIds() {
        // Copies the stored set because the set returned by getStringSet must not be modified;
        // callers can change the copy freely and must write it back to persist it.
        return new HashSet<>(prefs.getStringSet("cr_db_write_failed_calllog_id", new HashSet<>()));
    }

    /**
     * Blank ids return false with no write. Otherwise the set is rewritten even for a duplicate,
     * and the result is false in that case, which putDbWriteFailedCallRecord treats as failure.
     */
    public synchronized boolean addFailedCallId(String callLogId) {
        if (CallUtils.isBlankText(callLogId))
            return false;

        Set<String> set = getFailedCallIds();
        boolean isAdded = set.add(callLogId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("cr_db_write_failed_calllog_id", set);
        editor.apply();

        return isAdded;
    }

    /**
     * Returns false with no write for a blank id; otherwise the set is rewritten and the result
     * tells whether the id was present.
     */
    public synchronized boolean removeFailedCallId(String callLogId) {
        if (CallUtils.isBlankText(callLogId))
            return false;
        Set<String> set = getFailedCallIds();
        boolean isRemoved = set.remove(callLogId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("cr_db_write_failed_calllog_id", set);
        editor.apply();

        return isRemoved;
    }

    /**
     * Returns null when no queue is stored; otherwise a new map copied from the JSON, keyed by
     * call log id, each value mapping a record id to a source path.
     */
    public HashMap<String, HashMap<String, String>> getDownloadQueue() {
        Gson gson = new Gson();
        String json = prefs.getString("cr_download_request", null);
        if (json == null)
            return null;

        Type type = new TypeToken<HashMap<String, HashMap<String, String>>>() {
        }.getType();
        HashMap<String, HashMap<String, String>> downloadQueue = new HashMap<>(gson.fromJson(json, type));

        return downloadQueue;
    }

    /**
     * Matches the item's record id against the inner keys of every queued request, so it is found
     * whatever call log id it was queued under.
     */
    public boolean isQueuedForDownload(CallLogDetailsItem callLogDetailsItem) {
        if (callLogDetailsItem == null)
            return false;

        HashMap<String, HashMap<String, String>> downloadQueue = getDownloadQueue();
        if (downloadQueue == null)
            return false;

        for (HashMap<String, String> request : downloadQueue.values()) {
            if (request.containsKey(String.valueOf(callLogDetailsItem.getRecordId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With putDownloadRequest each inner map holds one entry, so the first key in HashMap order is
     * that entry. Example: a queue of {"42": {"7": "p"}} gives Pair(7, "p") for 42L. Returns null
     * when no queue or no request for the id exists, and also when the record id does not parse as
     * an int, such as a value above Integer.MAX_VALUE.
     */
    public Pair<Integer, String> getFirstDownloadEntry(Long callLogId) {
        Pair<Integer, String> entry = null;
        HashMap<String, HashMap<String, String>> downloadQueue = getDownloadQueue();
        if (downloadQueue == null)
            return null;

        if (downloadQueue.containsKey(String.valueOf(callLogId))) {
            HashMap<String, String> temp = downloadQueue.get(String.valueOf(callLogId));
            if (temp != null && !temp.keySet().isEmpty()) {
                String key = ((String[]) temp.keySet().toArray(new String[0]))[0];

                int id = 0;
                try {
                    id = Integer.parseInt(key);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return null;
                }

                String value = temp.get(key);
                entry = new Pair<>(id, value);
            }
        }
        return entry;
    }

    public void putDownloadRequest(long callLogId, CallLogDetailsItem callLogDetailsItem) {
        Objects.requireNonNull(callLogDetailsItem, "CallLog detail is null");

        HashMap<String, HashMap<String, String>> downloadQueue = getDownloadQueue();
        if (downloadQueue == null) {
            downloadQueue = new HashMap<>();
        }

        // Each call log id holds one request: this fresh single-entry map replaces any earlier
        // request for that id.
        HashMap<String, String> lcr = new HashMap<>();
        lcr.put(String.valueOf(callLogDetailsItem.getRecordId()), callLogDetailsItem.getCrSourcePath());

        if (downloadQueue.containsKey(String.valueOf(callLogId))) {
            // Both branches leave the same map state; replace is only called on API 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                downloadQueue.replace(String.valueOf(callLogId), lcr);
            } else {
                downloadQueue.remove(String.valueOf(callLogId));
                downloadQueue.put(String.valueOf(callLogId), lcr);
            }
        } else {
            downloadQueue.put(String.valueOf(callLogId), lcr);
        }

        saveDownloadQueue(downloadQueue);
    }

    /**
     * Serializes the whole queue and overwrites the stored one.
     */
    public void saveDownloadQueue(HashMap<String, HashMap<String, String>> downloadQueue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cr_download_request", new Gson().toJson(downloadQueue));
        editor.apply();
    }

    /**
     * Returns the removed inner map, or null when no queue exists or the id was not queued; the
     * queue is saved back even when nothing was removed.
     */
    public HashMap<String, String> removeDownloadRequest(Long callLogId) {
        HashMap<String, String> hashMapURLwRecord = null;
        HashMap<String, HashMap<String, String>> downloadQueue = getDownloadQueue();
        if (downloadQueue != null) {
            hashMapURLwRecord = downloadQueue.remove(String.valueOf(callLogId));
            saveDownloadQueue(downloadQueue);
        }

        return hashMapURLwRecord;
    }

    public void setAppStatus(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AppStatus", key);
        editor.apply();
    }

    /**
     * Returns the string "0" when no status has been set.
     */
    public String getAppStatus() {
        return prefs.getString("AppStatus", "0");
    }

    /**
     * Returns a new ArrayList copied from the list Gson builds from the JSON stored under the key.
     */
    public ArrayList<LeadModel> getLeadList(String key) {
        List<LeadModel> list = new Gson().fromJson(prefs.getString(key, null), new TypeToken<List<LeadModel>>() {
        }.getType());
        return new ArrayList<LeadModel>(list);
    }

    public void saveLeadList(String key, ArrayList<LeadModel> list) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, new Gson().toJson(list));
        editor.apply();
    }

    /**
     * Returns null when the key is absent, since Gson gives null for a null JSON string.
     */
    public ArrayList<FilterItem> getItemList(String key) {
        return new Gson().fromJson(prefs.getString(key, null), new TypeToken<ArrayList<FilterItem>>() {
        }.getType());
    }

    public void saveItemList(String key, ArrayList<FilterItem> list) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, new Gson().toJson(list));
        editor.apply();
    }

    public String getNotesDialogOption() {
        return prefs.getString("NOTES_DIALOG_OPTION", "Never");
    }

    /***
     * getting leads sorting values
     * @return string value
     */
    public String getLeadSortingValue() {
        return prefs.getString("leadSortingValue", "createdDate");
    }

    /**
     * getting leads sort order key
     *
     * @return string key
     */
    public String getLeadSortingKey() {
        return prefs.getString("leadSortingKey", "desc");
    }

    public void setLeadSortingKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("leadSortingKey", key);
        editor.apply();
    }

    /**
     * setting leads sorting values
     *
     * @param value sorting value to store
     */
    public void setLeadSortingValue(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("leadSortingValue", value);
        editor.apply();
    }

    /***
     * Determining whether is lead menu available to show feature
     */
    public boolean isLeadMenuAvailable() {
        return prefs.getBoolean("lead_menu_is_available", false);
    }

    public void setLeadMenuAvailable(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lead_menu_is_available", value);
        editor.apply();
    }

    /**
     * The default is the four-letter string "null", not a null reference.
     */
    public String getLastUpdate() {
        return prefs.getString("Lastupdate", "null");
    }

    public void setLastUpdate(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Lastupdate", value);
        editor.apply();
    }

    /**
     * Determining whether is call recording available to show feature
     */
    public boolean isCallRecordingAvailable() {
        return prefs.getBoolean("is_call_recording_available", false);
    }

    public void setCallRecordingAvailable(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_call_recording_available", value);
        editor.apply();
    }

    /**
     * get Overlay Dialog Visibility
     */
    public boolean isOverlayDialogVisible() {
        return prefs.getBoolean("overlay_dialog_visibility", false);
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Blank ids are never failed ids; otherwise checks a copy of the stored set.
     */
    public boolean isFailedCallId(String callLogId) {
        if (!CallUtils.isBlankText(callLogId)) {
            Set<String> set = getFailedCallIds();
            if (!set.isEmpty()) {
                return set.contains(callLogId);
            }
        }
        return false;
    }

    public void saveString(String keyName, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyName, value);
        editor.apply();
    }

    /**
     * Missing keys come back as the literal string "null", which getCloudUploadInfo and
     * getCloudStorageInfo test for; a stored value of "null" reads the same as a missing one.
     */
    public String getString(String keyName) {
        return prefs.getString(keyName, "null");
    }

    /**
     * Changes the caller's object: putting null under bucketId removes that key in org.json, so it
     * is never stored, and saveTime is set to the current millis that getCloudCredentials later
     * checks. A JSONException on either put is printed and the object is saved as it stands.
     */
    public void saveCloudCredentials(JSONObject json) {
        if (json.has("bucketId")) {
            try {
                json.put("bucketId", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            json.put("saveTime", DateUtils.currentMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveString("storage_cloud_file_upload_auth_credentials", json.toString());
    }

    /**
     * Credentials without a non-null saveTime, or whose stored text fails to parse as JSON, give
     * null; a parse error is also passed to ErrorLogger.logException.
     */
    public JSONObject getCloudCredentials() {
        JSONObject json = null;
        String prefString = getString("storage_cloud_file_upload_auth_credentials");
        if (!CallUtils.isBlankText(prefString)) {
            try {
                json = new JSONObject(prefString);
                if (json.has("saveTime") && !json.isNull("saveTime")) {
                    long savedTime = json.getLong("saveTime");
                    long diff = DateUtils.diffInUnit(savedTime, DateUtils.currentMillis(), TimeUnit.HOURS);
                    //stored credentials are only valid for less than 24 hours
                    return diff < 24 ? json : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.logException(e);
            }
        }
        return null;
    }

    /**
     * Returns null when the key is missing; otherwise Gson maps the stored JSON onto
     * CloudUploadInfo.
     */
    public CloudUploadInfo getCloudUploadInfo(String keyName) {
        String prefString = getString(keyName);
        if (!prefString.equalsIgnoreCase("null")) {
            return new Gson().fromJson(prefString, CloudUploadInfo.class);
        }
        return null;
    }

    /**
     * Same lookup as getCloudUploadInfo, mapped onto CloudStorageInfo.
     */
    public CloudStorageInfo getCloudStorageInfo(String keyName) {
        String prefString = getString(keyName);
        if (!prefString.equalsIgnoreCase("null")) {
            return new Gson().fromJson(prefString, CloudStorageInfo.class);
        }
        return null;
    }

    public void saveBoolean(String keyName, boolean keyValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyName, keyValue);
        editor.apply();
    }

    public boolean getFlag(String keyName) {
        return prefs.getBoolean(keyName, false);
    }

    /**
     * Unlike getFlag, a missing key reads as true.
     */
    public boolean getFlagOrTrue(String keyName) {
        return prefs.getBoolean(keyName, true);
    }

}
