package app.call.util;

import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Pattern;

/**
 * Checks on phone numbers (read with libphonenumber) and e-mail addresses before they are stored or used.
 */
public class PhoneValidator {

    /**
     * Digits with an optional leading '+' and the separators people type between them.
     */
    private static final Pattern DIALLABLE = Pattern.compile("\\+?[0-9 ()\\-./]+");

    /**
     * Short service numbers such as 100 or 121 have three digits; E.164 allows at most fifteen.
     */
    private static final int MIN_DIGITS = 3;
    private static final int MAX_DIGITS = 15;

    /**
     * Text that is not a diallable subscriber number: service codes such as *121# or #31#, sender names, and the
     * call log's markers for private or unknown callers such as -1 or -2. Such numbers are kept as they are.
     */
    public static boolean isSpecialNumber(String number) {
        if (number == null) {
            return false;
        }
        String trimmed = number.trim();
        return !trimmed.isEmpty() && (!DIALLABLE.matcher(trimmed).matches() || trimmed.startsWith("-")
                || PhoneNumberUtil.normalizeDigitsOnly(trimmed).isEmpty());
    }

    /**
     * A diallable number of 3 to 15 digits, with or without its country code.
     */
    public static boolean isValid(String number) {
        if (number == null || number.trim().isEmpty() || isSpecialNumber(number)) {
            return false;
        }
        int digits = PhoneNumberUtil.normalizeDigitsOnly(number).length();
        return digits >= MIN_DIGITS && digits <= MAX_DIGITS;
    }

    /**
     * Like isValid; a number written with '+' must also be a valid number of its country.
     */
    public static boolean isValidNumber(String number) {
        if (!isValid(number)) {
            return false;
        }
        if (!number.trim().startsWith("+")) {
            return true;
        }
        Phonenumber.PhoneNumber phoneNumber = parseInternational(number);
        return phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    /**
     * Like isValidNumber; a number written with '+' must also be a mobile number of its country.
     */
    public static boolean isValidMobileNumber(String number) {
        if (!isValidNumber(number)) {
            return false;
        }
        if (!number.trim().startsWith("+")) {
            return true;
        }
        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(parseInternational(number));
        return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A number written with '+' read by its own country code, or null when it does not parse.
     */
    private static Phonenumber.PhoneNumber parseInternational(String number) {
        try {
            return PhoneNumberUtil.getInstance().parse(number.trim(), "");
        } catch (NumberParseException e) {
            return null;
        }
    }
}
