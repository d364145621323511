/*
 * Holds app-wide constants, display labels and mutable static settings shared by every caller in
 * the process, plus enums for sync intervals, prompts, sync modes and cloud upload results. Most
 * fields are public static and not final, so any class can change them at runtime and every reader
 * sees the change.
 */
package app.call.util;

import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppConstants {

    /**
     * Unmodifiable: calling add or remove on this list throws UnsupportedOperationException.
     */
    public static final List<String> excludedNumbers = Collections.unmodifiableList(Arrays.asList(
            "225"
    ));
    public static long ignoreWindowMillis = 20 * 1000; // 20 sec
    public static String allLabel = "All";
    public static String durationDescLabel = "Duration(DESC)";
    public static String durationAscLabel = "Duration(ASC)";
    public static String dateLabel = "Date";
    public static String countLabel = "Count";
    /**
     * Built once at class initialisation as "Count(DESC)" and "Count(ASC)"; assigning countLabel
     * later does not change these two.
     */
    public static String countDescLabel = countLabel + "(DESC)";
    public static String countAscLabel = countLabel + "(ASC)";
    public static int selectedIndex = 0;
    public static long syncIntervalMillis = 15 * 60 * 1000; // 15 minutes
    public static int selectedPosition = 0;
    public static boolean tabAnimationEnabled = true;
    public static boolean syncEnabled = true;
    /**
     * A refresh of the exclude list is pending: the dashboard fetches the list from the server
     * before it loads, then clears this (once per app start).
     */
    public static boolean isSwipe = true;
    /**
     * Cursor columns come back in this order: name at index 0, number at 1, photo URI at 2.
     */
    public static final String[] contactProjection = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI

    };


    public enum SyncInterval {
        _2_HOUR("2 Hours", 120L),
        _4_HOUR("4 Hours", 240L),
        _6_HOUR("6 Hours", 360L),
        _8_HOUR("8 Hours", 480L),
        _10_HOUR("10 Hours", 600L),
        _12_HOUR("12 Hours", 720L);
        private final String label;
        private final long minutes;

        SyncInterval(String label, long minutes) {
            this.label = label;
            this.minutes = minutes;
        }

        /**
         * Autoboxes the primitive minutes into a Long on each call.
         */
        public Long getMinutes() {
            return minutes;
        }

        /**
         * Returns the constant whose minute count matches exactly; zero, negative or unmatched
         * values fall back to _2_HOUR, so 240 gives _4_HOUR while 90 gives _2_HOUR.
         */
        public static SyncInterval fromMinutes(long minutes) {
            if (minutes > 0) {
                for (SyncInterval syncInterval : values()) {
                    if (syncInterval.minutes == minutes) {
                        return syncInterval;
                    }
                }
            }

            return _2_HOUR;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum PendingPrompt {
        AUTO_START,
        TAB_ANIMATION,
        CR_FOLDER_ACCESS,
        NEW_VERSION,
        NONE
    }

    public enum SyncMode {
        SCHEDULE_HOUR_SYNC,
        IDEAL_SYNC,
        JUST_SYNC;
    }

    public enum CloudStatus {
        NOT_FOUND,
        CON_COM_FAILED,
        DEVICE_OUT_OF_SPACE,
        LARGE_SIZE,
        SPACE_GET_FAILED,
        UPLOAD_FAILED,
        SPACE_UPDATE_FAILED,
        SUCCESS,
        OUT_OF_SPACE,
        DELETED
    }

    /**
     * One map instance shared by all callers in the process; entries stay until something removes
     * them.
     */
    public static final HashMap<String, String> nameCache = new HashMap<String, String>();
}
