package app.call.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /** Which numbers the app normalizes and stores (CallUtils, the lead flags, the CSV import) and which it keeps as they are. */
    @Test
    public void phoneValidatorSortsNumbers() {
        // service codes and the call log's private-caller markers are special: kept as they are, never validated
        assertTrue(PhoneValidator.isSpecialNumber("*121#"));
        assertTrue(PhoneValidator.isSpecialNumber("-2"));
        assertTrue(PhoneValidator.isSpecialNumber("VM-AIRTEL"));
        assertFalse(PhoneValidator.isSpecialNumber("(098) 765-43210"));
        assertFalse(PhoneValidator.isValid("*121#"));

        // with or without the country code, 3 to 15 digits
        assertTrue(PhoneValidator.isValid("98765 43210"));
        assertTrue(PhoneValidator.isValid("+91 98765 43210"));
        assertTrue(PhoneValidator.isValid("121"));
        assertFalse(PhoneValidator.isValid("12"));
        assertFalse(PhoneValidator.isValid("1234567890123456"));

        // a number written with '+' is checked by libphonenumber against its country's numbering plan
        assertTrue(PhoneValidator.isValidNumber("+919876543210"));
        assertFalse(PhoneValidator.isValidNumber("+91123"));
        assertTrue(PhoneValidator.isValidMobileNumber("+919876543210"));
        assertFalse(PhoneValidator.isValidMobileNumber("+911123456789"));
        assertTrue(PhoneValidator.isValidMobileNumber("9876543210"));

        assertTrue(PhoneValidator.isValidEmail("sales@example.com"));
        assertFalse(PhoneValidator.isValidEmail("sales@"));
    }

    /** The recording folder picked in the settings, as the device settings send it (CallUtils.syncDeviceSettings). */
    @Test
    public void aPickedRecordingFolderIsSentAsItsPath() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).saveString("call_record_folder",
                "content://com.android.externalstorage.documents/tree/primary%3ARecordings%2FCall");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/Call",
                CallUtils.getCallRecordFolderName(context));
    }
}
