/*
 * Static text helpers: a null-or-empty check, hex conversion of bytes, the current time, a
 * professor's full name, a clock-style duration, space tidying and an email check. None of them
 * keeps state.
 */
package draratec.com.framework.utils;

import android.util.Patterns;

import java.util.Locale;

import draratec.com.framework.models.database.Professor;

/**
 * Text helpers.
 */
public class StringUtil {

    public static boolean stringIsNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, so -1 becomes "ff"
     * and 10 becomes "0a".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return hex.toString();
    }

    public static byte[] fromHexString(String hex) {
        // Two characters per byte; with an odd length the last character is ignored, so "abc"
        // yields one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** now, in milliseconds since the epoch **/
    public static long getDateTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String produceProfessorFullName(Professor professor) {
        // A null name part counts as empty and trim removes the leftover space, so a null first
        // name with last name "X" gives "X", and both null give "".
        String firstName = professor.getFirstName() == null ? "" : professor.getFirstName();
        String lastName = professor.getLastName() == null ? "" : professor.getLastName();
        return (firstName + " " + lastName).trim();
    }

    /** seconds as h:mm:ss, or mm:ss under an hour **/
    public static String timerDurationSetter(int seconds) {
        // Example: 3725 seconds gives hours 1, minutes 2, secs 5, so "1:02:05"; 125 seconds gives
        // "02:05".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, secs);
    }

    /** trims the text and turns each run of white space inside it into one space **/
    public static String trimExtraSpaces(String value) {
        // Throws NullPointerException on null input.
        return value.trim().replaceAll("\\s+", " ");
    }

    public static boolean validateEmailString(String email) {
        // Null or empty returns false before the matcher runs.
        return !stringIsNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
