// Stand-in for the company's backend (and its cloud storage), used for runs and tests only.
// This file holds what the stand-in knows and keeps: the company data read from data.json and
// everything the app sent it (devices, call logs, leads, notes, settings, files, requests).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's state. Every public list accessor returns a snapshot copy; the objects in it are
 * the live records (tests only read them). All mutation happens under the store's monitor.
 */
public final class Store {

    // ---------------------------------------------------------------- company data (data.json)

    public static final class Company {
        @SerializedName("companyCode") public String code = "";
        @SerializedName("companyName") public String name = "";
        @SerializedName("customerCountry") public String country = "";
        @SerializedName("customerCountryCode") public String countryCode = "";
        public List<Employee> employees = new ArrayList<>();
        @SerializedName("leadStatuses") public List<LeadStatus> statuses = new ArrayList<>();
        /** The company's tags; tags sent on leads are listed too. */
        public Set<String> tags = new LinkedHashSet<>();
        public List<ExcludeNumber> excludeNumbers = new ArrayList<>();
        int nextSerial = 1;
    }

    public static final class Employee {
        public String id = "", userName = "", mobile = "", employeeCode = "";
    }

    public static final class LeadStatus {
        @SerializedName("leadStatus") public String name = "";
        public String description = "";
        @SerializedName("isReminderMandatory") public boolean reminderMandatory;
    }

    public static final class ExcludeNumber {
        @SerializedName("contactNumber") public String number = "";
        @SerializedName("contactName") public String name = "";
        public int countryCode;
    }

    /** The shape of data.json. */
    static final class DataFile {
        App app = new App();
        List<Company> companies = new ArrayList<>();
    }

    static final class App {
        String latestVersionName = "";
        int latestVersionCode = 1, minVersionCode = 1;
    }

    // ---------------------------------------------------------------- what the app sent

    /** One SIM registered through device/add (or a test's registerDevice). */
    public static final class Device {
        public String companyCode = "", mobile = "", userName = "", countryCode = "", deviceModel = "",
                board = "", androidVersion = "", appVersion = "", uniqueSimId = "", employeeCode = "",
                employeeId = "", fcmId = "", lastSyncCallTime = "";
        public int versionCode, sdkVersion, addCount;
        public boolean connected;
        public Instant firstAddedAt, lastAddedAt, settingsUpdatedAt;
        /** Last values sent to saveDeviceSettingsInfo (and appVersion/update), by parameter name. */
        public final Map<String, String> settings = new LinkedHashMap<>();
        public final List<BatteryReport> batteryReports = new ArrayList<>();
        public boolean lowBattery;
    }

    public static final class BatteryReport {
        public int percentage;
        public boolean low;
        public Instant at;
    }

    /** One call log item received through calls/sync. Times are device-local, kept as sent. */
    public static final class CallLog {
        public long id;
        public String companyCode = "", mobile = "", toName = "", fromNumber = "", toNumber = "",
                callType = "", callDateTime = "", leadNotes = "", syncStatus = "", filePath = "",
                bucketFileId = "", bucketUrl = "";
        public long duration, fileSize, audioDuration;
        public int countryCode;
        public Instant receivedAt;
    }

    public static final class Lead {
        public long id;
        public String companyCode = "", serialNumber = "", firstName = "", lastName = "", number = "",
                secondaryNumber = "", countryCode = "", secondaryCountryCode = "", email = "",
                address1 = "", address2 = "", city = "", state = "", country = "", zip = "",
                source = "", status = "", note = "", description = "", createdBy = "";
        public Double price;
        public final List<String> tags = new ArrayList<>();
        public boolean assignToAll, deleted;
        /** Device mobiles the lead is assigned to (ignored when assignToAll). */
        public final List<String> assignedMobiles = new ArrayList<>();
        public Instant createdDate, modifiedDate, noteModifiedDate;
        /** Callback (reminder) time, device-local as the app sent it. */
        public LocalDateTime reminder;
        /** The latest synced call to this lead's number. */
        public CallLog lastCall;
        public int outgoingCount;
    }

    /** One note saved through save/leadNote. */
    public static final class Note {
        public long id, leadId;
        public String companyCode = "", mobile = "", note = "", status = "", toNumber = "",
                callType = "", duration = "", callDateTime = "", fromNumber = "", toName = "",
                fromName = "", countryCode = "";
        public LocalDateTime callBack;
        public Instant createdAt;
    }

    /** A file uploaded to the B2-style storage. */
    public static final class StoredFile {
        public String fileId = "", bucketId = "", name = "", contentType = "", sha1 = "";
        public byte[] bytes;
        public Instant uploadedAt;
    }

    /** One HTTP request the stand-in received, with its answer's status. */
    public static final class Received {
        public String method = "", path = "", query = "", body = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        /** The parsed JSON body, or null for form/binary bodies. */
        public JsonElement json;
        public int status;
        public Instant at;

        @Override
        public String toString() {
            return method + " " + path + " -> " + status + " " + (json != null ? json : params);
        }
    }

    // ---------------------------------------------------------------- state

    final Map<String, Company> companies = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    final List<CallLog> calls = new ArrayList<>();
    final List<Lead> leads = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<Received> requests = new ArrayList<>();
    /** access token -> company code ("" when issued without one). */
    final Map<String, String> accessTokens = new LinkedHashMap<>();
    final Map<String, String> refreshTokens = new LinkedHashMap<>();
    final Set<String> storageAccountTokens = new LinkedHashSet<>();
    final Set<String> uploadTokens = new LinkedHashSet<>();
    long storageQuota = 2_000_000_000L;
    int minVersionCode = 1, latestVersionCode = 1;
    String latestVersionName = "";
    long nextId = 1;

    // ---------------------------------------------------------------- read access for tests

    public synchronized List<Company> companies() { return new ArrayList<>(companies.values()); }
    public synchronized List<Device> devices() { return new ArrayList<>(devices); }
    public synchronized List<CallLog> callLogs() { return new ArrayList<>(calls); }
    public synchronized List<Lead> leads() { return new ArrayList<>(leads); }
    public synchronized List<Note> notes() { return new ArrayList<>(notes); }
    public synchronized List<StoredFile> files() { return new ArrayList<>(files.values()); }
    public synchronized List<Received> requests() { return new ArrayList<>(requests); }
    public synchronized long storageQuota() { return storageQuota; }
    public synchronized Set<String> accessTokens() { return new LinkedHashSet<>(accessTokens.keySet()); }

    /** Device settings last saved for the SIM (empty map if unknown). */
    public synchronized Map<String, String> settings(String companyCode, String mobile) {
        Device d = device(company(companyCode), mobile);
        return d == null ? Collections.emptyMap() : new LinkedHashMap<>(d.settings);
    }

    public synchronized List<CallLog> callLogs(String mobile) {
        List<CallLog> out = new ArrayList<>();
        for (CallLog c : calls) if (digits(c.mobile).equals(digits(mobile))) out.add(c);
        return out;
    }

    public synchronized StoredFile file(String name) { return files.get(name); }

    public synchronized Lead lead(long id) {
        for (Lead l : leads) if (l.id == id) return l;
        return null;
    }

    // ---------------------------------------------------------------- lookups

    static String normCode(String code) {
        return code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ENGLISH);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Same phone number, loosely: equal digits, or the same last 7-10 digits. */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.equals(y)) return true;
        int n = Math.min(10, Math.min(x.length(), y.length()));
        return n >= 7 && x.endsWith(y.substring(y.length() - n)) && y.endsWith(x.substring(x.length() - n));
    }

    synchronized Company company(String code) {
        return code == null ? null : companies.get(normCode(code));
    }

    synchronized Device device(Company c, String mobile) {
        if (c == null) return null;
        for (Device d : devices)
            if (d.companyCode.equals(c.code) && digits(d.mobile).equals(digits(mobile))) return d;
        return null;
    }

    synchronized long newId() { return nextId++; }

    // ---------------------------------------------------------------- data file

    static Store load(Path file) {
        String text;
        try {
            if (file != null && Files.isRegularFile(file)) {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Store.class.getResourceAsStream("/server/data.json")) {
                    if (in == null) throw new IllegalStateException("stand-in data file not found: "
                            + (file == null ? "(none)" : file.toAbsolutePath())
                            + " (set -Dstandin.data=<path to stubs/server/data.json>)");
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read stand-in data file " + file, e);
        }
        DataFile df = new Gson().fromJson(text, DataFile.class);
        Store s = new Store();
        s.latestVersionName = df.app.latestVersionName;
        s.latestVersionCode = df.app.latestVersionCode;
        s.minVersionCode = df.app.minVersionCode;
        for (Company c : df.companies) s.companies.put(normCode(c.code), c);
        return s;
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
