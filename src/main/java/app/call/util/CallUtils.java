/*
 * Static helpers for a call-logging Android app. They cover phone number parsing and normalisation
 * with libphonenumber, call-recording path and file-name building, media metadata reads, intents
 * for calling, playback and sharing, and the sync status bar. Most number methods go through
 * parseNumber, which turns parse failures into null unless asked to rethrow;
 * getValidPhoneNumberParts and formatPhoneNumber are built on it. Several methods read shared
 * state: AppPreferences keys, the static AppConstants.nameCache and excludedNumbers, and
 * MainActivity.userList, which fetchSimCountryCode locks while scanning it. isBlankText is the
 * common emptiness test and also treats the literal text "null" as blank, which matches the "null"
 * string that getCountryCode returns on failure.
 */
package app.call.util;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.PermissonAlertActivity;
import com.rallevo.callyzerbiz.services.CallRecordingFinder;
import com.rallevo.callyzerbiz.services.SyncHistoryService;

import app.api.AuthUtils;
import app.api.CallSyncApi;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

public class CallUtils {

    /**
     * Registers a receiver for the app's own broadcasts, not exported (Android 14 requires the flag,
     * which exists from Android 13; androidx core 1.6 has no ContextCompat.registerReceiver with flags).
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The constant and the three-argument overload exist only from API 33, so older releases
        // take the two-argument overload, which registers the receiver without any export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * True for null, for whitespace-only text, and for the exact text "null". For example " "
     * gives true, "null" gives true, and "NULL" gives false, because equals is case-sensitive.
     */
    public static boolean isBlankText(String text) {
        return text == null || text.trim().length() == 0 || text.equals("null");
    }

    /**
     * The parse uses an empty default region, so only input with a leading '+' can succeed;
     * "+44..." yields "44". Any other input makes libphonenumber throw INVALID_COUNTRY_CODE, and
     * the catch returns the text "null", which isBlankText reports as blank.
     */
    public static String getCountryCode(String phoneNumber) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, "");
            if (numberProto == null) {
                return "null";
            }
            return String.valueOf(numberProto.getCountryCode());
        } catch (Exception e) {
            e.printStackTrace();
            String m = "getCountryCode: phoneNumber:=" + phoneNumber;
            return "null";
        }
    }

    /**
     * The match ignores case. If no default dialer is set, getDefaultDialerPackage returns null,
     * and isBlankText turns that into false before equalsIgnoreCase could be reached.
     */
    public static boolean isDefaultDialer(Context context, String dialerPackage) {
        String defaultDialer = getDefaultDialerPackage(context);
        return !isBlankText(defaultDialer) && defaultDialer.equalsIgnoreCase(dialerPackage);
    }

    public static String getDefaultDialerPackage(Context context) {
        return ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage();
    }

    /**
     * Checks at most 250 running services and needs an exact match on the fully qualified class
     * name. From Android 8.0 the platform lists only the caller's own services here. Any failure
     * is caught, and the throw inside the catch is caught again at once, so the method falls
     * through and returns false.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isServiceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(250);
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                if (service.service.getClassName().equals(className)) {
                    isServiceRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            try {
                throw new CustomException(e);
            } catch (Exception exc) {
            }
        }
        return isServiceRunning;
    }

    public static Long getNotSyncNotificationPeriod(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        long period = preferences.getLong("not_sync_notification_hour_period");
        // A stored value of zero or less falls back to the minutes value of the two-hour sync
        // interval, so a positive result is always returned.
        return period <= 0 ? AppConstants.SyncInterval._2_HOUR.getMinutes().longValue() : period;
    }

    /**
     * Has four outcomes. A filesystem path is returned when UriPathResolver can map the stored
     * folder URI. A localized error text is returned when it cannot but the URI has a path. "Not
     * Available" is returned when no folder is stored and the fixed dialer checked by
     * isGoogleDialerDefault is the default. Everything else gives null, including a stored URI
     * with a blank path.
     */
    public static String getCallRecordFolderName(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        String callRecFolderUri = preferences.getString("call_record_folder");
        if (!isBlankText(callRecFolderUri)) {
            Uri uri = Uri.parse(callRecFolderUri);
            String uriPath = UriPathResolver.getPathFromUri(uri);
            if (!isBlankText(uriPath)) {
                return uriPath;
            }
            if (!isBlankText(uri.getPath())) {
                return context.getString(R.string.main_folder_select_for_call_recording_error_msg);
            }
        } else if (isGoogleDialerDefault(context)) {
            return "Not Available";
        }
        return null;
    }

    /**
     * Despite the name, the result is the company code of the SIM whose number matches. The lookup
     * has three tiers and stops at the first hit: the process-wide nameCache keyed by the exact
     * input string, then MainActivity.userList, then the database. Hits from the last two tiers
     * are written into the cache, so later calls with the same string skip the scans. Misses are
     * not cached and repeat the whole search.
     */
    public static String fetchSimCountryCode(Context context, String number) {
        if (isBlankText(number)) {
            return null;
        }
        HashMap<String, String> numberNameCache = AppConstants.nameCache;
        if (numberNameCache.size() > 0 && numberNameCache.containsKey(number)) {
            return numberNameCache.get(number);
        }
        if (MainActivity.userList != null && MainActivity.userList.size() > 0) {
            // Locks the shared list so that code synchronizing on the same object cannot change it
            // during the scan. The null and size checks above run before the lock is taken.
            synchronized (MainActivity.userList) {
                for (SimDetails userDetails : MainActivity.userList) {
                    if (userDetails != null && !isBlankText(userDetails.getCompanyCode()) && !isBlankText(userDetails.getPhoneNumber())) {
                        // PhoneNumberUtils.compare tolerates formatting differences, so "+91 98765
                        // 43210" and "9876543210" can match the same SIM. The cache key stays the
                        // caller's exact string.
                        if (PhoneNumberUtils.compare(userDetails.getPhoneNumber(), number)) {
                            AppConstants.nameCache.put(number, userDetails.getCompanyCode());
                            return userDetails.getCompanyCode();
                        }
                    }
                }
            }
        }
        // A null context skips only the database tier. The cache and list tiers still work without
        // one.
        if (context != null) {
            try {
                SimDetails simDetails = CallLogDbHelper.getInstance(context).getSimByNumber(number);
                if (simDetails != null && !isBlankText(simDetails.getCompanyCode())) {
                    AppConstants.nameCache.put(number, simDetails.getCompanyCode());
                    return simDetails.getCompanyCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorLogger(context, e);
            }
        }
        return null;
    }

    /**
     * Checks whether this process, identified by its own pid and uid, holds the given grant on the
     * URI. checkFlag is one of the Intent.FLAG_GRANT_*_URI_PERMISSION values.
     */
    public static boolean hasUriPermission(Context context, Uri uri, int checkFlag) {
        int hasUriPermEnabled = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), checkFlag);
        return hasUriPermEnabled == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadUriPermission(Context context, Uri uri) {
        return hasUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Needs both a read grant and a DocumentFile that reports canRead. fromSingleUri is called
     * twice, once for the null test and once for canRead. A null uri, or a NullPointerException
     * from either call, gives false.
     */
    public static boolean isUriReadable(Context context, Uri uri) {
        boolean isReadable = false;
        if (uri != null) {
            try {
                if (hasReadUriPermission(context, uri) && DocumentFile.fromSingleUri(context, uri) != null && DocumentFile.fromSingleUri(context, uri).canRead()) {
                    isReadable = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return isReadable;
    }

    /**
     * Both parts must be digits only, so a number that already carries '+' or separators is
     * rejected before any parsing. For example, number "2025550123" with code "1" is joined to
     * "+12025550123", parsed, and judged by libphonenumber's isValidNumber.
     */
    public static boolean isValidNumberWithCode(String number, String countryCode) {
        if (!isBlankText(number) && TextUtils.isDigitsOnly(number)) {
            if (!isBlankText(countryCode) && TextUtils.isDigitsOnly(countryCode)) {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // A code too long for an int throws NumberFormatException, which the catch
                    // turns into false. Because the string starts with '+', the parse is led by
                    // that prefix and not by this region.
                    String countryCodeRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
                    String numWithCode = "+" + countryCode + number;
                    // Neither rethrow nor reporting is requested, so a parse failure reaches this
                    // line as null and produces false.
                    Phonenumber.PhoneNumber numberProto = parseNumber(numWithCode, countryCodeRegion, false, false);
                    return numberProto != null && phoneUtil.isValidNumber(numberProto);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Decides by the container MIME type the retriever reports: "video/mp4" gives true and
     * "audio/mpeg" gives false. Exceptions from setDataSource are not caught here and reach the
     * caller. The release call is wrapped because newer SDKs declare IOException on it.
     */
    public static boolean isVideoFile(Context context, Uri videoUri) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(context, videoUri);
        String hasVideoString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !isBlankText(hasVideoString) && hasVideoString.contains("video");
    }

    /**
     * Reads the has-audio key, which the retriever sets to "yes" when the media has an audio
     * track. The comparison ignores case, and a missing key gives false.
     */
    public static Boolean isMetadataFlagYes(Context context, Uri videoUri) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(context, videoUri);
        String callRecordMetadata = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !isBlankText(callRecordMetadata) && callRecordMetadata.equalsIgnoreCase("yes");
    }

    /**
     * True only when the code string is in AppConstants.excludedNumbers. Callers use this
     * membership to keep the national significant number, which includes leading zeros that the
     * numeric national number drops.
     */
    public static boolean isKnownCountryCode(String cCode) {
        if (isBlankText(cCode)) {
            return false;
        }
        return AppConstants.excludedNumbers.contains(cCode);
    }

    /**
     * Prefixes "+<code>" only when a positive country code is stored and the number contains no
     * '+' anywhere. Code 91 with "9876543210" gives "+919876543210", and a number that already has
     * '+' comes back unchanged.
     */
    public static String getFullPhoneNumber(CallLogDetailsItem callLog) {
        if (callLog.getCountryCode() > 0 && !callLog.getPhoneNumber().contains("+")) {
            return "+" + callLog.getCountryCode() + callLog.getPhoneNumber();
        }
        return callLog.getPhoneNumber();
    }

    public static void openPermissionAlert(Context context) {
        context.startActivity(new Intent(context, PermissonAlertActivity.class));
    }

    /**
     * Places the call straight away with ACTION_CALL, and only when CALL_PHONE is granted.
     * Otherwise it shows a toast and does nothing more, leaving the permission request to the
     * caller. A null number fails at trim and ends in the catch, which shows the generic error
     * toast and logs the number.
     */
    public static void callNumber(Context context, String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber.trim()));
            if (!(ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(context, "Please allow phone call permission from setting", Toast.LENGTH_LONG).show();
            } else {
                // NEW_TASK allows the call to start from a context that is not an Activity, such
                // as the application context or a service.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
            try {
                String m = "Number:=" + phoneNumber + "\t" + e.getMessage();
                new ErrorLogger(context, m);
                throw new CustomException(e);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the first element returned by getValidPhoneNumberParts, the national part, and
     * drops the country code. A null, empty or blank first element returns the input unchanged; a
     * special number, for example, comes back as given.
     */
    public static String getValidNumber(Context context, String number, String countryCode, List<SimDetails> appUserList) {
        List<String> validNum = getValidPhoneNumberParts(context, number, countryCode, appUserList);
        if (validNum != null && !validNum.isEmpty() && !isBlankText(validNum.get(0))) {
            number = validNum.get(0);
        }
        return number;
    }

    /**
     * Hands a content URI to an external player and passes on this app's read grant through the
     * intent flag. Without this app's own read grant nothing is launched and a short error toast
     * is shown. When no app resolves the intent, the method returns with no feedback.
     */
    public static void playAudioUri(Context context, Uri uri) {
        if (uri != null && hasReadUriPermission(context, uri)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.intent_action_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A plain java.io check on a filesystem path, not a content URI. A blank path, or the text
     * "null", gives false without touching the disk.
     */
    public static boolean fileExists(Context context, String callRecordPath) {
        boolean fileExists = false;
        try {
            if (!isBlankText(callRecordPath)) {
                fileExists = new File(callRecordPath).exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(context, e, true);
        }
        return fileExists;
    }

    /**
     * Wraps the path in a FileProvider URI under the authority "<package>.provider". The file must
     * lie in a directory that provider's path configuration covers; otherwise getUriForFile throws
     * IllegalArgumentException and the catch shows the error toast.
     */
    public static void playAudioFile(Context context, String audioPath) {
        if (isBlankText(audioPath)) {
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            String authority = context.getApplicationContext().getPackageName() + ".provider";
            File newFile = new File(audioPath);
            intent.setDataAndType(FileProvider.getUriForFile(context, authority, newFile), "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {

                new ErrorLogger(context, "playAudio >>> no app found");
                Toast.makeText(context, R.string.intent_action_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.intent_action_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forces an international parse by adding '+' when the number has none, so the input must
     * already begin with its country code; "447700900123" is read as +44. The region the library
     * derives from the number is compared, ignoring case, with countryCodeRegion, an ISO region
     * code. A blank region, a parse failure and a null number all give false.
     */
    public static boolean isNumberInCountry(Context context, String phoneNumber, String countryCodeRegion) {
        try {
            Phonenumber.PhoneNumber phoneNumberObj;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            if (isBlankText(countryCodeRegion)) {
                return false;
            }
            phoneNumberObj = phoneUtil.parse(phoneNumber.contains("+") ? phoneNumber : "+" + phoneNumber, "");
            if (phoneNumberObj == null) {
                new ErrorLogger(context, "Number parse fail for number:=" + phoneNumber + "\t countryCodeRegion:=" + countryCodeRegion);
                return false;
            }
            String region = phoneUtil.getRegionCodeForNumber(phoneNumberObj);
            return !isBlankText(region) && region.equalsIgnoreCase(countryCodeRegion);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream in 1 KB chunks and decodes the bytes with the platform default charset
     * through ByteArrayOutputStream.toString. The input stream is closed here after a full read,
     * so callers must not reuse it. An IOException gives null.
     */
    public static String readStreamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            result.close();
            inputStream.close();
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The system chooser is always shown, even when only one app can handle the URI. The path is
     * parsed as a URI, so a bare filesystem path produces a URI with no scheme.
     */
    public static void openWithChooser(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            context.startActivity(Intent.createChooser(intent, "Open with"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a chat through a custom-scheme send URI after stripping separators from the number;
     * "+1 (202) 555-0123" becomes "+12025550123". If no installed app resolves the URI, or
     * anything else fails, the error is rethrown wrapped in a new Exception, so callers must catch
     * it.
     */
    public static void openWhatsAppChat(Context context, String phoneNumber) throws Exception {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("whatsapp://send?phone=" + PhoneNumberUtils.stripSeparators(phoneNumber)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                throw new Exception(" app not found to handle action");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Shares a plain-text message built from string resources plus a store link, through a
     * chooser. Failures are only printed and the user sees nothing.
     */
    public static void shareApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            String shareText = "\n" + context.getString(R.string.share_msg) + "\n\n";
            intent.putExtra(Intent.EXTRA_TEXT,
                    shareText + "https://play.google.com/store/apps/details?id=com.rallevo.callyzerbiz\n\n");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_one)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalises a number in one of three ways. With toNumber set, it reduces the number to its
     * bare national digits. Without a cCode, it gives a local form with a leading '0' when the
     * country matches a connected SIM. With a cCode, it builds the international
     * "+<code><national>" form. Blank and special numbers pass through trimmed, and a null number
     * throws at the final trim.
     */
    public static String formatPhoneNumber(Context context, String phoneNumber, boolean toNumber, String cCode) {
        Phonenumber.PhoneNumber phoneNumberObj;
        if (!isBlankText(phoneNumber) && !PhoneValidator.isSpecialNumber(phoneNumber)) {
            // This branch handles every toNumber call and the non-toNumber calls without a country
            // code. The else-if below runs only when a country code is given and toNumber is
            // false.
            if (isBlankText(cCode) || toNumber) {
                if (phoneNumber.trim().startsWith("+")) {
                    if (toNumber) {
                        try {
                            // Parsed with an empty region, so only the '+' form can succeed.
                            // "+919876543210" becomes "9876543210", and a failure keeps the input
                            // as it is.
                            phoneNumberObj = parseNumber(phoneNumber, "", false, false);
                            if (phoneNumberObj != null) {
                                phoneNumber = String.valueOf(phoneNumberObj.getNationalNumber());
                            } else {
                                new ErrorLogger(context, "phoneNumber object is null for toNumber:=" + phoneNumber);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorLogger(context, e);
                        }
                    } else if (MainActivity.userList != null && MainActivity.userList.size() > 0) {
                        try {
                            phoneNumberObj = parseNumber(phoneNumber.trim(), "", false, false);
                            if (phoneNumberObj != null) {
                                for (SimDetails userDetails : MainActivity.userList) {
                                    if (userDetails != null && userDetails.getCountryCode() > 0 && userDetails.getCountryCode() == phoneNumberObj.getCountryCode()) {
                                        phoneNumber = "0" + phoneNumberObj.getNationalNumber();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorLogger(context, e.getMessage());
                        }
                    }
                } else {
                    // A '+' found past the first character is only logged. The number then goes
                    // through the national handling below with the '+' still inside it.
                    if (phoneNumber.trim().indexOf("+") > 0) {
                        try {
                            new ErrorLogger(context, "phone number not start with plus >> " + phoneNumber);
                            throw new CustomException("phone number not start with plus >> " + phoneNumber);
                        } catch (CustomException e) {
                            e.printStackTrace();
                        }
                    }
                    if (toNumber) {
                        try {
                            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // The SIM's ISO country, upper-cased, serves as the default region.
                            // Without a SIM the ISO code can be empty; parseNumber then returns
                            // null and the input is kept.
                            phoneNumberObj = parseNumber(phoneNumber, manager.getSimCountryIso().toUpperCase(Locale.ENGLISH), false, false);
                            if (phoneNumberObj != null) {
                                phoneNumber = String.valueOf(phoneNumberObj.getNationalNumber());
                            } else {
                                String m = "ToNumberFormat: phoneNumber is nul for toNumber:=" + phoneNumber + "\t simCountryISO:=" + manager.getSimCountryIso();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A national number that is not a toNumber gets a leading '0' unless it
                        // already starts with one.
                        phoneNumber = phoneNumber.trim().startsWith("0") ? phoneNumber.trim() : "0" + phoneNumber.trim();
                    }
                }
            } else if (phoneNumber.trim().startsWith("+")) {
                // With a country code and a '+' number, each fallback region is tried only if the
                // previous parse returned null: no region, then the region for cCode, then the
                // SIM's region.
                try {
                    phoneNumberObj = parseNumber(phoneNumber, "", false, false);
                    if (phoneNumberObj == null) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // A cCode that is not numeric throws NumberFormatException, which the
                        // catch below absorbs, leaving the number unchanged.
                        phoneNumberObj = parseNumber(phoneNumber, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(cCode)), false, false);
                        if (phoneNumberObj == null) {
                            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            phoneNumberObj = parseNumber(phoneNumber, manager.getSimCountryIso().toUpperCase(Locale.ENGLISH), false, false);
                        }
                    }
                    if (phoneNumberObj != null) {
                        // getNationalNumber is a long, so neither separators nor leading zeros
                        // survive the rebuild: "+44 7700 900123" becomes "+447700900123".
                        phoneNumber = "+" + phoneNumberObj.getCountryCode() + phoneNumberObj.getNationalNumber();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without '+', the region for cCode is tried first and the SIM's region second.
                // With cCode "91", "09876543210" parses to "+919876543210", because the library
                // removes that region's national prefix 0.
                try {
                    phoneNumberObj = null;
                    if (!isBlankText(cCode)) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        String countryCodeRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(cCode));
                        phoneNumberObj = parseNumber(phoneNumber, countryCodeRegion, false, false);
                    }
                    if (phoneNumberObj == null) {
                        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        phoneNumberObj = parseNumber(phoneNumber, manager.getSimCountryIso().toUpperCase(Locale.ENGLISH), false, false);
                    }
                    if (phoneNumberObj != null) {
                        phoneNumber = "+" + phoneNumberObj.getCountryCode() + phoneNumberObj.getNationalNumber();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(context, e);
                }
            }
        }
        return phoneNumber.trim();
    }

    /**
     * Builds an indefinite snackbar whose stock text view is hidden and whose content is the
     * custom_snack_bar layout, added at index 0. The cast requires the snackbar to sit under a
     * CoordinatorLayout; any other parent's layout params cause a ClassCastException.
     */
    public static Snackbar makeCustomSnackbar(Context context, View sbHolder, String msg) {
        Snackbar customSnackbarBar = Snackbar.make(sbHolder, msg, Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) customSnackbarBar.getView();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();
        // Sets the height in raw pixels, not dp, so the bar's physical size differs between screen
        // densities.
        params.height = 80;
        snackbarLayout.setLayoutParams(params);
        TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);
        // Inflating with a null root drops the layout root's own layout params, so addView applies
        // default ones.
        View snackView = LayoutInflater.from(context).inflate(R.layout.custom_snack_bar, null);
        TextView tvSnackBarText = snackView.findViewById(R.id.tvSnackBarText);
        tvSnackBarText.setText(msg);
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.addView(snackView, 0);
        return customSnackbarBar;
    }

    /**
     * Builds "<companyCode>/<simNumber>/<yyyyMMdd>/<fileName>", for example
     * "ABC/9876543210/<yyyyMMdd>/rec.mp3". A blank SIM number already fails at the first check,
     * because fetchSimCountryCode returns null for it. A blank fileName gives a path ending in
     * '/'.
     */
    public static String buildCallRecordPath(Context context, CallLogDetailsItem log, String fileName) {
        String dcc = fetchSimCountryCode(context, log.getSimPhoneNumber());
        if (isBlankText(dcc)) {
            throw new NullPointerException("DCC is null,simNumber:=" + log.getSimPhoneNumber());
        }
        String callDate = log.formatDateTime("yyyyMMdd");
        if (isBlankText(callDate) || isBlankText(log.getSimPhoneNumber())) {
            throw new NullPointerException("callDate or simNumber is null,callLog:=" + log);
        }
        if (isBlankText(fileName)) {
            fileName = "";
        }
        return dcc + "/" + log.getSimPhoneNumber() + "/" + callDate + "/" + fileName;
    }

    /**
     * The base comes from the backend.url system property, with a fallback. The fileName argument
     * is a path segment placed before the SIM number. The audio file name itself comes from
     * buildAudioFileName.
     */
    public static String buildAudioUrl(CallLogDetailsItem log, String fileName) {
        return System.getProperty("backend.url", "https://media.example") + "/file/audios/" + fileName + "/" + log.getSimPhoneNumber() + "/" + log.formatDateTime("yyyyMMdd") + "/" + buildAudioFileName(log);
    }

    /**
     * Follows the pattern "<sim>_<other party>_<yyyyMMdd>_<HHmmss>.mp3", whatever the recording's
     * real format. buildAudioFileNameFromJson builds the same pattern from JSON, so the two must
     * change together.
     */
    public static String buildAudioFileName(CallLogDetailsItem log) {
        String extension = ".mp3";
        return log.getSimPhoneNumber() + "_" + log.getPhoneNumber() + "_" + log.formatDateTime("yyyyMMdd") + "_" + log.formatDateTime("HHmmss") + extension;
    }

    /**
     * Reads callDateTime in "yyyy-MM-dd HH:mm:ss" form and builds the date and time part first,
     * then prefixes fromNumber and toNumber. A missing key throws JSONException, and the method
     * returns null.
     */
    public static String buildAudioFileNameFromJson(JSONObject jsonObject) {
        String fileName = null;
        String extension = ".mp3";
        try {
            fileName = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyyMMdd", jsonObject.getString("callDateTime")) + "_" + DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "HHmmss", jsonObject.getString("callDateTime")) + extension;
            fileName = jsonObject.getString("fromNumber") + "_" + jsonObject.getString("toNumber") + "_" + fileName;
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception exc) {
                return null;
            }
        }
        return fileName;
    }

    /**
     * Returns whole seconds as DateUtils.millisToSeconds converts the reported duration in
     * milliseconds, or -1 when the key is absent. A value that is not numeric throws
     * NumberFormatException to the caller.
     */
    public static int getFileDuration(File file) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(file.getAbsolutePath());
        String durationInMs = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (isBlankText(durationInMs)) {
            return -1;
        }
        return DateUtils.millisToSeconds(Long.parseLong(durationInMs));
    }

    /**
     * Applies the same result rules as getFileDuration, but reads a content URI and releases the
     * retriever before converting.
     */
    public static int getUriDuration(Context context, Uri videoUri) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(context, videoUri);
        String durationInMs = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isBlankText(durationInMs)) {
            return -1;
        }
        return DateUtils.millisToSeconds(Long.parseLong(durationInMs));
    }

    /**
     * Removes the country code and the trunk zero. '+' numbers are parsed without a region and
     * other numbers under the region for cCode. Codes in excludedNumbers keep the national
     * significant number; other codes use the numeric national number. An empty or null input
     * throws at charAt and is returned unchanged by the outer catch.
     */
    public static String getPhoneNumberWithoutZero(String toNumber, String cCode) {
        try {
            Phonenumber.PhoneNumber phoneNumberObj = null;
            if (toNumber.charAt(0) == '+') {
                phoneNumberObj = parseNumber(toNumber, "", false, false);
            } else {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String countryCodeRegion = "";
                    // A null cCode keeps the empty region, so the parse throws for a number
                    // without '+'. A cCode that is not numeric throws NumberFormatException.
                    // Either way phoneNumberObj stays null and the manual zero strip below
                    // applies.
                    if (cCode != null) {
                        countryCodeRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(cCode));
                    }
                    phoneNumberObj = phoneUtil.parse(toNumber, countryCodeRegion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (phoneNumberObj != null) {
                if (AppConstants.excludedNumbers.contains(String.valueOf(phoneNumberObj.getCountryCode()))) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    toNumber = phoneUtil.getNationalSignificantNumber(phoneNumberObj);
                } else {
                    toNumber = String.valueOf(phoneNumberObj.getNationalNumber());
                }
            } else if (toNumber.charAt(0) == '0') {
                toNumber = toNumber.substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String m = "getPhoneNumberWithOutZero: " + e.getMessage();
        }
        return toNumber;
    }

    /**
     * Scales by the screen's physical horizontal dpi over 160, not by the density bucket. With
     * xdpi 320, 10 dp gives Math.round(10 * 2.0) = 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" timestamp as UTC and rewrites it in the device's current
     * default zone, with the same pattern.
     */
    public static String convertUtcToLocal(String dateTime) {
        return DateUtils.convertTimeZone("yyyy-MM-dd HH:mm:ss", dateTime, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }

    /**
     * Splits a number into [national part, country code] by trying, in order: an international
     * parse of a '+' number, a parse under simCountryCode, the calling code of that region forced
     * onto the digits, and then the first connected SIM's country code. simCountryCode is used as
     * a region code throughout. Codes in excludedNumbers keep the national significant number.
     * Null means blank, special, or an unexpected failure; the last branch can return the raw
     * number with an empty country code.
     */
    public static List<String> getValidPhoneNumberParts(Context context, String number, String simCountryCode, List<SimDetails> appUserList) {
        if (isBlankText(number) || PhoneValidator.isSpecialNumber(number)) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber phoneNumberObj = null;
            List<String> validNum = new ArrayList<>();
            if (number.trim().startsWith("+")) {
                try {
                    // throwError is true here, so a NumberParseException lands in the catch below.
                    // Control then moves on to the region-based attempts rather than returning.
                    phoneNumberObj = parseNumber(number, "", true, false);
                    if (phoneNumberObj != null && phoneNumberObj.getNationalNumber() != 0L && phoneNumberObj.getCountryCode() != 0) {
                        if (CallUtils.isKnownCountryCode(String.valueOf(phoneNumberObj.getCountryCode()))) {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            validNum.add(phoneUtil.getNationalSignificantNumber(phoneNumberObj));
                        } else {
                            validNum.add(String.valueOf(phoneNumberObj.getNationalNumber()));
                        }
                        validNum.add(String.valueOf(phoneNumberObj.getCountryCode()));
                        return validNum;
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
            // With region "IN", "09876543210" parses to national 9876543210 and code 91, so the
            // result is ["9876543210", "91"].
            if (simCountryCode != null) {
                phoneNumberObj = parseNumber(number, simCountryCode, false, true);
                if (phoneNumberObj != null && phoneNumberObj.getNationalNumber() != 0L && phoneNumberObj.getCountryCode() != 0) {
                    if (CallUtils.isKnownCountryCode(String.valueOf(phoneNumberObj.getCountryCode()))) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        validNum.add(phoneUtil.getNationalSignificantNumber(phoneNumberObj));
                    } else {
                        validNum.add(String.valueOf(phoneNumberObj.getNationalNumber()));
                    }
                    validNum.add(String.valueOf(phoneNumberObj.getCountryCode()));
                    return validNum;
                }
                // Fallback when the region parse fails or gives zeros. The region's calling code,
                // which is 0 for an unknown region, is paired with the digits after any '+' is
                // removed, and the E.164 string is parsed again.
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                int countryCode = phoneUtil.getCountryCodeForRegion(simCountryCode);
                if (countryCode != 0) {
                    if (number.contains("+")) {
                        number = number.replace("+", "");
                    }
                    phoneNumberObj = new Phonenumber.PhoneNumber();
                    phoneNumberObj.setCountryCode(countryCode);
                    // Long.parseLong throws on separators or letters, and the outer catch then
                    // makes the method return null.
                    phoneNumberObj.setNationalNumber(Long.parseLong(number));
                    String e164Number = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);
                    if (!isBlankText(e164Number)) {
                        String m = "getValidToNumber: E164 format:=" + e164Number + "\t number:=" + number;
                        Phonenumber.PhoneNumber phoneNumber = null;
                        try {
                            // The second parse rethrows so that the catch can log the error type.
                            // After the catch, control falls through to the connected-SIM branch.
                            phoneNumber = parseNumber(e164Number, simCountryCode, true, false);
                            if (phoneNumber != null && phoneNumber.getNationalNumber() != 0L && phoneNumber.getCountryCode() != 0) {
                                String m1 = "getValidToNumber: " + phoneNumber.getNationalNumber();
                                if (CallUtils.isKnownCountryCode(String.valueOf(phoneNumber.getCountryCode()))) {
                                    validNum.add(phoneUtil.getNationalSignificantNumber(phoneNumber));
                                } else {
                                    validNum.add(String.valueOf(phoneNumber.getNationalNumber()));
                                }
                                validNum.add(String.valueOf(phoneNumber.getCountryCode()));
                            }
                            // Returns even when the reparse fails validation, which can hand back
                            // an empty list. getValidNumber then keeps the original number.
                            return validNum;
                        } catch (NumberParseException e) {
                            StringBuilder errLog = new StringBuilder("" +
                                    ">>>>>>>>>>>>>>>Valid number exception<<<<<<<<<<<<<<\n");
                            errLog.append("\n number to validate:=").append(number);
                            errLog.append("\n countryCode=").append(countryCode);
                            if (!e.getErrorType().equals(NumberParseException.ErrorType.INVALID_COUNTRY_CODE)) {
                                errLog.append("ErrorType:=" +
                                        (e.getErrorType().equals(NumberParseException.ErrorType.NOT_A_NUMBER) ? "not valid number" :
                                                ((e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_AFTER_IDD) || e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_NSN)) ?
                                                        "number is too short" : (e.getErrorType().equals(NumberParseException.ErrorType.TOO_LONG) ? "number is too long" :
                                                                "undefined error or other type"))));
                                new ErrorLogger(context, errLog.toString());
                            } else {
                                new ErrorLogger(context, e);
                            }
                            try {
                                throw new CustomException(errLog.toString(), e);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            // Only the first connected SIM is used. "ZZ" (unknown) or "001" (non-geographic) as
            // its region ends parsing, and the input is returned with that SIM's code.
            if (appUserList != null && appUserList.size() > 0 && appUserList.get(0) != null && appUserList.get(0).getCountryCode() > 0) {
                String countryCodeRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(appUserList.get(0).getCountryCode());
                if (countryCodeRegion == null || countryCodeRegion.equalsIgnoreCase("ZZ")
                        || countryCodeRegion.equalsIgnoreCase("001")) {
                    String m = "can't get valid countryCode region from connected Sim countryCode\t number:=" + number +
                            "\t connected sim countryCode:=" + appUserList.get(0).getCountryCode() +
                            "\t countryCodeRegion:=" + countryCodeRegion;
                    new ErrorLogger(context, m);
                    validNum.add(number);
                    validNum.add(String.valueOf(appUserList.get(0).getCountryCode()));
                } else {
                    // Parsed under the first SIM's region. On success the pair is added and the
                    // method reaches the final return below, since this branch has no return of
                    // its own.
                    phoneNumberObj = parseNumber(number, countryCodeRegion, false, true);
                    if (phoneNumberObj != null && phoneNumberObj.getNationalNumber() != 0L && phoneNumberObj.getCountryCode() != 0) {
                        String m = "getValidToNumber: " + phoneNumberObj.getNationalNumber();
                        if (CallUtils.isKnownCountryCode(String.valueOf(phoneNumberObj.getCountryCode()))) {
                            PhoneNumberUtil phoneUtil1 = PhoneNumberUtil.getInstance();
                            validNum.add(phoneUtil1.getNationalSignificantNumber(phoneNumberObj));
                        } else {
                            validNum.add(String.valueOf(phoneNumberObj.getNationalNumber()));
                        }
                        validNum.add(String.valueOf(phoneNumberObj.getCountryCode()));
                    } else {
                        // The construct-and-parse-again fallback, with the first SIM's code. The
                        // values added come from the constructed object, so the national part is
                        // the input digits. It returns after a successful second parse; after a
                        // parse exception, the raw number and the SIM code are added below.
                        PhoneNumberUtil phoneUtil1 = PhoneNumberUtil.getInstance();
                        phoneNumberObj = new Phonenumber.PhoneNumber();
                        phoneNumberObj.setCountryCode(appUserList.get(0).getCountryCode());
                        phoneNumberObj.setNationalNumber(Long.parseLong(number));
                        String e164Number = phoneUtil1.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);
                        if (!isBlankText(e164Number)) {
                            String m1 = "getValidToNumber: E164 format:=" + e164Number + "\t number" + number;
                            try {
                                Phonenumber.PhoneNumber phoneNumber = parseNumber(e164Number, countryCodeRegion, true, false);
                                if (phoneNumber != null && phoneNumberObj.getNationalNumber() != 0L && phoneNumberObj.getCountryCode() != 0) {
                                    m1 = "getValidToNumber: " + phoneNumberObj.getNationalNumber();
                                    if (CallUtils.isKnownCountryCode(String.valueOf(phoneNumberObj.getCountryCode()))) {
                                        validNum.add(phoneUtil1.getNationalSignificantNumber(phoneNumberObj));
                                    } else {
                                        validNum.add(String.valueOf(phoneNumberObj.getNationalNumber()));
                                    }
                                    validNum.add(String.valueOf(phoneNumberObj.getCountryCode()));
                                }
                                return validNum;
                            } catch (NumberParseException e) {
                                StringBuilder errLog = new StringBuilder("" +
                                        ">>>>>>>>>>>>>>>Valid number exception<<<<<<<<<<<<<<\n");
                                errLog.append("\n number to validate:=").append(number);
                                errLog.append("\n countryCode=").append(appUserList.get(0).getCountryCode());
                                if (!e.getErrorType().equals(NumberParseException.ErrorType.INVALID_COUNTRY_CODE)) {
                                    errLog.append("ErrorType:=" +
                                            (e.getErrorType().equals(NumberParseException.ErrorType.NOT_A_NUMBER) ? "not valid number" :
                                                    ((e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_AFTER_IDD) || e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_NSN)) ?
                                                            "number is too short" : (e.getErrorType().equals(NumberParseException.ErrorType.TOO_LONG) ? "number is too long" :
                                                                    "undefined error or other type"))));
                                    new ErrorLogger(context, errLog.toString());
                                }
                                else {
                                    new ErrorLogger(context, e);
                                }
                                try {
                                    throw new CustomException(errLog.toString(), e);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        validNum.add(number);
                        validNum.add(String.valueOf(appUserList.get(0).getCountryCode()));
                    }
                }
            } else {
                // No usable SIM. The method logs what it saw and returns the input with an empty
                // country code, which getValidNumber still accepts, since only the first element
                // is checked.
                StringBuilder errLog = new StringBuilder("" +
                        ">>>>>>>>>>>>>>>Can't get valid Number<<<<<<<<<<<<\n");
                if (appUserList != null && appUserList.size() > 0) {
                    errLog.append("user has connected sim,size:=");
                    errLog.append(appUserList.size());
                    if (appUserList.get(0) != null) {
                        errLog.append("\t\t first sim has countryCode").append(appUserList.get(0).getCountryCode());
                    } else {
                        errLog.append("\t\t first sim value is null");
                    }
                }
                errLog.append("\n the Number is").append(number);
                new ErrorLogger(context, errLog.toString());
                validNum.add(number);
                validNum.add("");
            }
            return validNum;
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(context, e);
            try {
                throw new CustomException(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Wraps libphonenumber's parse. A NumberParseException is rethrown when throwError is set.
     * Otherwise, if sendErrorData is set, three groups of error types get a CustomException built
     * and caught here, and the method returns null. Any other exception also gives null. Callers
     * that pass an empty region must supply the '+' form, or they get null.
     */
    public static Phonenumber.PhoneNumber parseNumber(String rawPhoneNumber, String regionCode, boolean throwError, boolean sendErrorData) throws NumberParseException {
        Phonenumber.PhoneNumber phoneNumberObj;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneNumberObj = phoneUtil.parse(rawPhoneNumber, regionCode);
        } catch (NumberParseException e) {
            e.printStackTrace();
            if (throwError) {
                throw e;
            }
            if (sendErrorData) {
                // INVALID_COUNTRY_CODE is reported only when a region was given, because an empty
                // region produces that error for every number without '+'.
                if (e.getErrorType().equals(NumberParseException.ErrorType.INVALID_COUNTRY_CODE) && !isBlankText(regionCode)) {
                    try {
                        throw new CustomException("ErrorType is invalid countryCode Phone Number " + rawPhoneNumber + " region " + regionCode, e);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else if (e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_NSN) || e.getErrorType().equals(NumberParseException.ErrorType.NOT_A_NUMBER) ||
                        e.getErrorType().equals(NumberParseException.ErrorType.TOO_SHORT_AFTER_IDD)) {
                    try {
                        throw new CustomException("ErrorType is invalid numberFormatException Phone Number " + rawPhoneNumber + " region " + regionCode +
                                "\t locale country" + Locale.getDefault().getCountry(), e);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else if (e.getErrorType().equals(NumberParseException.ErrorType.TOO_LONG)) {
                    try {
                        throw new CustomException("ErrorType is too long number, Phone Number " + rawPhoneNumber + " region " + regionCode +
                                "\t locale country" + Locale.getDefault().getCountry(), e);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
            phoneNumberObj = null;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException("Phone Number " + rawPhoneNumber + " country " + Locale.getDefault().getCountry(), e);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return null;
        }
        return phoneNumberObj;
    }

    /**
     * Reads the stored API base URL. If it is absent, it calls AuthUtils.getStorageCloudAuthToken
     * and then reads the same preference again. A blank token or the "EMPTY_TOKEN" marker throws
     * NullPointerException.
     */
    public static String getCloudStorageBaseUrl(Context context) {
        String bUrl = AppPreferences.getInstance(context).getString("b2_api_url");
        if (isBlankText(bUrl)) {
            String authToken = AuthUtils.getStorageCloudAuthToken(context, false);
            if (!isBlankText(authToken) && !authToken.equals("EMPTY_TOKEN")) {
                bUrl = AppPreferences.getInstance(context).getString("b2_api_url");
            } else {
                throw new NullPointerException("Unexpected value get from cloud storage authorization");
            }
        }
        // The version path is always appended, so a stored "<base>" becomes "<base>/b2api/v2/".
        bUrl = bUrl + "/b2api/v2/";
        return bUrl;
    }

    /**
     * Applies the same rule as getPhoneNumberWithoutZero to an already parsed number. Codes in
     * excludedNumbers keep leading zeros through getNationalSignificantNumber. Null input gives
     * null.
     */
    public static String formatPhoneForDisplay(Phonenumber.PhoneNumber phoneNumberObj) {
        String formattedNumber = null;
        if (phoneNumberObj != null) {
            if (AppConstants.excludedNumbers.contains(String.valueOf(phoneNumberObj.getCountryCode()))) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                formattedNumber = phoneUtil.getNationalSignificantNumber(phoneNumberObj);
            } else {
                formattedNumber = String.valueOf(phoneNumberObj.getNationalNumber());
            }
        }
        return formattedNumber;
    }

    /**
     * Switches the bar to its in-progress look: the spinner and "Syncing now..." are shown and the
     * warning icon is removed. A cancel icon fades the whole bar out over 500 ms.
     */
    private static void showSyncingState(View sbHolder, ProgressBar syncPb, TextView tvLastSyncError) {
        syncPb.setVisibility(View.VISIBLE);
        tvLastSyncError.setVisibility(View.VISIBLE);
        tvLastSyncError.setText("Syncing now...");
        tvLastSyncError.setCompoundDrawablesRelative(null, null, null, null);
        ImageView cancelSyncView = sbHolder.findViewById(R.id.cancel_sync_iv);
        cancelSyncView.setOnClickListener(v -> fadeOutView(sbHolder, 500));
        cancelSyncView.setVisibility(View.VISIBLE);
        sbHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Animates alpha to 0 and resets any vertical offset, then sets GONE when the animation ends.
     * Alpha stays at 0, so code that shows the view again must set alpha back to 1.
     */
    public static void fadeOutView(View view, long millis) {
        view.animate()
                .translationY(0)
                .alpha(0.0f)
                .setDuration(millis)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Shows the bar only when a sync has succeeded before and the last success is more than 30
     * minutes old. With a last sync 45 minutes ago it shows the warning text with the formatted
     * gap, or the syncing look when showSyncingState is set. Never synced (time 0) or a recent
     * sync hides every part of the bar.
     */
    @SuppressLint("SetTextI18n")
    public static void showSyncMsgError(View sbHolder, Context context, boolean showSyncingState, boolean doSync) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        long lastSyncTime = preferences.getLong("sync_success_time");
        TextView tvLastSyncError = sbHolder.findViewById(R.id.tv_last_sync_error);
        ProgressBar syncPb = sbHolder.findViewById(R.id.sync_pb);
        if (lastSyncTime > 0) {
            int timeDiff = DateUtils.minutesBetween(lastSyncTime, DateUtils.currentMillis());
            String m = "showSyncMsgError: " + timeDiff + "\t showProgress:=" + showSyncingState + "\t needToSync:=" + doSync;
            if (timeDiff > 30) {
                if (showSyncingState) {
                    showSyncingState(sbHolder, syncPb, tvLastSyncError);
                    return;
                }
                tvLastSyncError.setVisibility(View.VISIBLE);
                tvLastSyncError.setText(context.getString(R.string.last_sync_error_msg, DateUtils.formatDurationMinutes(timeDiff)));
                tvLastSyncError.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_warning), null, null, null);
                syncPb.setVisibility(View.GONE);
                sbHolder.findViewById(R.id.cancel_sync_iv).setVisibility(View.GONE);
                sbHolder.setVisibility(View.VISIBLE);
                // The background job is scheduled only in the warning case, not when the syncing
                // look was shown instead.
                if (doSync) {
                    scheduleSyncJob(context);
                }
                return;
            }
        }
        tvLastSyncError.setVisibility(View.GONE);
        syncPb.setVisibility(View.GONE);
        sbHolder.findViewById(R.id.cancel_sync_iv).setVisibility(View.GONE);
        sbHolder.setVisibility(View.GONE);
    }

    /**
     * Two lowercase hex digits per byte, so a 20-byte SHA-1 gives 40 characters. %02x prints a
     * negative byte as unsigned, so -1 becomes "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time. A recording search
     * starts only when recording is available, a folder URI with a read grant is stored, no finder
     * is already running, and the database has pending logs.
     */
    public static synchronized void syncCallRecordings(Context context) {
        try {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            if (appPreferences.isCallRecordingAvailable()) {
                String uriPath = appPreferences.getString("call_record_folder");
                if (!isBlankText(uriPath) && hasReadUriPermission(context, Uri.parse(uriPath)) && !CallRecordingFinder.Companion.isRunning()) {
                    NullChecksKt.ifListNotEmpty(CallLogDbHelper.getInstance(context).getPendingRecordingLogs(), (callLogs) -> {
                        Uri uri = Uri.parse(uriPath);
                        // The finder receives a new mutable list built from the pending logs, not
                        // the list the database helper returned.
                        new CallRecordingFinder(context, uri, CollectionsKt.toMutableList(callLogs)).findRecordings();
                        return null;
                    }, () -> null, (excludeList -> null));
                }
            }
        } catch (Exception e) {
            new ErrorLogger(context, e);
        }
    }

    /**
     * Compares the default dialer with one fixed dialer package, ignoring case.
     */
    public static boolean isGoogleDialerDefault(Context context) {
        return isDefaultDialer(context, "com.google.android.dialer");
    }

    /**
     * A linear scan of all installed packages, ignoring case. On Android 11 and later the list
     * holds only the packages this app is allowed to see.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (isBlankText(packageName)) {
            return false;
        }
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            String installedPackage = info.packageName;
            if (installedPackage != null && installedPackage.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when no folder is stored or when the read grant on the stored URI is missing. Only the
     * missing grant is logged.
     */
    public static boolean hasCallRecordFolderPermission(Context context) {
        String callRecFolderUri = AppPreferences.getInstance(context).getString("call_record_folder");
        if (!isBlankText(callRecFolderUri)) {
            if (hasReadUriPermission(context, Uri.parse(callRecFolderUri))) {
                return true;
            }
            new ErrorLogger(context, " CALL RECORD FOLDER URI >>> doesn't have read permission >>> uri := " + callRecFolderUri);
        }
        return false;
    }

    /**
     * Uses the same path layout as buildCallRecordPath, but from the JSON form. fromNumber is the
     * SIM number, and callDateTime is reformatted from "yyyy-MM-dd HH:mm:ss" to yyyyMMdd.
     * optString gives "" for a missing key, so each absent piece throws NullPointerException
     * naming it. A blank fileName is rejected here instead of being left empty.
     */
    public static String buildCloudFilePathWithName(Context context, JSONObject jsonObject, String fileName) {
        String callDateTime;
        String simNumber;
        if (isBlankText(fileName)) {
            throw new NullPointerException("buildCRUploadPathWithName >>> fileName is null or blank,callLogJson:=" + jsonObject);
        } else {
            simNumber = jsonObject.optString("fromNumber");
            callDateTime = jsonObject.optString("callDateTime");
            if (isBlankText(simNumber)) {
                throw new NullPointerException("buildCRUploadPathWithName >>> Sim number is null or blank,callLogJson:=" + jsonObject);
            } else if (isBlankText(callDateTime)) {
                throw new NullPointerException("buildCRUploadPathWithName >>> date time is null or blank,callLogJson:=" + jsonObject);
            } else {
                String dcc = fetchSimCountryCode(context, simNumber);
                if (isBlankText(dcc)) {
                    throw new NullPointerException("buildCRUploadPathWithName >>> DCC is null,simNumber:=" + simNumber);
                } else {
                    String callDate = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyyMMdd", callDateTime);
                    if (isBlankText(callDate)) {
                        throw new NullPointerException("buildCRUploadPathWithName >>> date time conversion is null,callLogJson:=" + jsonObject);
                    } else {
                        return dcc + "/" + simNumber + "/" + callDate + "/" + fileName;
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file through a DigestInputStream one byte per call; the digest updates as a
     * side effect of each read. Returns the 40-character lowercase hex string.
     */
    public static String sha1Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Impossible to get SHA-1 digester", e);
        }
        digest.reset();

        try (InputStream input = new FileInputStream(file); DigestInputStream sha1in = new DigestInputStream(input, digest)) {
            while (sha1in.read() != -1) {
                // loop to read the entire stream to compute the hash
            }
        }
        byte[] hash = digest.digest();
        return bytesToHex(hash);
    }

    /**
     * Runs only when NetworkStatus reports a connection. It schedules SyncHistoryService under job
     * id 202 for between 1 and 2 seconds from now, on any network, with FROM_SCREEN false.
     * Scheduling again with the same id replaces a pending job.
     */
    private static void scheduleSyncJob(Context context) {
        try {
            if (context != null && new NetworkStatus(context).isConnected()) {
                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putBoolean("FROM_SCREEN", false);
                JobScheduler jobScheduler;
                JobInfo jobInfo = new JobInfo.Builder(202, new ComponentName(context.getApplicationContext(), SyncHistoryService.class))
                        .setRequiresCharging(false)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(1000)
                        .setOverrideDeadline(2000)
                        .setExtras(persistableBundle)
                        .build();
                jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.schedule(jobInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * The "" + concatenation turns a null number into the text "null" instead of failing. No toast
     * appears when the clipboard service is missing.
     */
    public static void copyToClipboard(Context context, String number) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("label", "" + number);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(context, "Number is copied to clipboard.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a new background thread and reads the connected SIMs from the database. When online,
     * it sends the same settings map once for each SIM with a company code and phone number; the
     * recording folder is added only for SIMs with recording enabled. When offline,
     * need_to_update_device_settings is set to true. With no SIMs nothing is written.
     */
    public static void syncDeviceSettings(Context context) {
        new Thread(() -> {
            String defaultHomeScreen, enableNoteDialog, isLogEnabled, callRecordingLocation;
            List<SimDetails> initialUserList = CallLogDbHelper.getInstance(context).getConnectedSims();
            if (initialUserList != null && !initialUserList.isEmpty()) {
                AppPreferences preferences = AppPreferences.getInstance(context);
                if (new NetworkStatus(context).isConnected()) {

                    int openScreen = preferences.getInt("default_screen");
                    // Maps the stored screen id to a label: 113 and 112 pick specific string
                    // resources, and any other value gets the home label.
                    switch (openScreen) {
                        case 113:
                            defaultHomeScreen = context.getString(R.string.my_lead);
                            break;
                        case 112:
                            defaultHomeScreen = context.getString(R.string.dashboard_menu);
                            break;
                        default:
                            defaultHomeScreen = context.getString(R.string.home);
                            break;
                    }

                    enableNoteDialog = preferences.getString("NOTES_DIALOG_OPTION");
                    isLogEnabled = preferences.getFlag("SHARE_LOG_FILE") ? "Yes" : "No";
                    callRecordingLocation = null;
                    if (preferences.isCallRecordingAvailable()) {
                        callRecordingLocation = getCallRecordFolderName(context);
                    }

                    // Shared by all per-SIM callbacks: any failure clears it. Only the callback
                    // for the last list index clears the pending flag, and only if no failure had
                    // been seen by then. Callbacks are not ordered, so a failure reported after
                    // the last index's success still sets the flag back to true.
                    AtomicBoolean isSyncSuccessful = new AtomicBoolean(true);
                    for (int i = 0; i < initialUserList.size(); i++) {
                        int index = i;
                        SimDetails details = initialUserList.get(i);
                        if (details != null && !CallUtils.isBlankText(details.getCompanyCode()) && !CallUtils.isBlankText(details.getPhoneNumber())) {
                            Map<String, String> params = new HashMap<>();
                            params.put("companyCode", details.getCompanyCode());
                            params.put("mobile", details.getPhoneNumber());
                            params.put("defaultHomeScreen", defaultHomeScreen);
                            params.put("enableNoteDialog", enableNoteDialog);
                            params.put("isLogEnabled", isLogEnabled);

                            if (!CallUtils.isBlankText(callRecordingLocation) && details.isCallRecordingEnable()) {
                                params.put("callRecordingLocation", callRecordingLocation);
                            }
                            CallSyncApi.INSTANCE.saveDeviceSettings(context, params, new Continuation<Boolean>() {
                                @Override
                                public void resumeWith(Object result) {
                                    if (result instanceof Boolean) {

                                        if ((Boolean) result) {
                                            // The last index is counted in the full list, which
                                            // includes SIMs skipped for missing details. If the
                                            // last SIM is skipped, a success never clears the
                                            // flag.
                                            if (initialUserList != null && index == initialUserList.size() - 1) {
                                                if (isSyncSuccessful.get()) {
                                                    preferences.saveBoolean("need_to_update_device_settings", false);
                                                }
                                            } else {
                                                // A success other than the last SIM's leaves the
                                                // shared flag as it is, so an earlier failure is
                                                // kept.
                                            }
                                        } else {
                                            isSyncSuccessful.set(false);
                                            preferences.saveBoolean("need_to_update_device_settings", true);
                                        }

                                    } else if (result instanceof Exception) {
                                        isSyncSuccessful.set(false);
                                        preferences.saveBoolean("need_to_update_device_settings", true);
                                        ((Exception) result).printStackTrace();
                                    }
                                }

                                @Override
                                public CoroutineContext getContext() {
                                    return kotlinx.coroutines.Dispatchers.getMain().getImmediate();
                                }
                            });

                        } else {
                            String m = "syncDeviceSettings: some details is missing sim := " + ((details == null) ? "is null" : details);
                        }
                    }

                } else {
                    // Offline runs send nothing and mark the settings as still needing an update.
                    preferences.saveBoolean("need_to_update_device_settings", true);
                }
            }
        }).start();
    }
}
