/*
 * Turns loosely formatted text into numbers, booleans, integer lists and epoch milliseconds,
 * formats milliseconds back into text, and wraps AES/CBC/PKCS5 encryption. The parsers return a
 * fallback instead of throwing. Missing input prints a stack trace when logErrors is set, or else
 * logs a warning when DebugMode.debugMode is set. parseDateTime and formatDateCode share one set
 * of integer format codes, and all date work uses the default time zone.
 */
package app.diagnostics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Converter {

    public static boolean logErrors;

    /**
     * The IV must be 16 bytes and the key a valid AES length. Any failure prints the stack trace
     * and returns null, including a wrong key, which usually shows up as a padding error, so
     * callers must check for null.
     */
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] encrypted) {
        IvParameterSpec iv2 = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv2);
            return cipher.doFinal(encrypted);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Padding rounds the output up to the next 16-byte multiple, so 5 input bytes give 16 and 16
     * give 32. Returns null on any failure.
     */
    public static byte[] encryptAes(byte[] iv, byte[] key, byte[] src) {
        IvParameterSpec iv2 = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv2);
            return cipher.doFinal(src);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Failure yields -1, so to the caller a parsed "-1" looks the same as bad input.
     */
    public static int toInt(String value) {
        return Converter.parseIntOrDefault(value, -1);
    }

    public static long toLong(String value) {
        return Converter.parseLongOrDefault(value, -1);
    }

    /**
     * Removes every character except digits and '-' before parsing, so "  42 px" gives 42. Input
     * that strips to nothing returns the default silently. A leftover that is still not a number,
     * such as "1-2", or one outside the int range, such as "3000000000", prints the exception and
     * returns the default. Only null or empty input reaches the logging below.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (value != null && !value.isEmpty()) {
            String cleaned = value.trim().replaceAll("[^0-9-]", "");
            if (cleaned.length() < 1) { return defaultValue; }
            try {
                return Integer.valueOf(cleaned);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        if (Converter.logErrors) {
            new Exception("Failed to convert integer. No value.").printStackTrace();
        } else if (DebugMode.debugMode) {
            Log.w("DS_Convert", "Failed to convert integer. No value.");
        }
        return defaultValue;
    }

    public static boolean parseBoolean(String value) {
        return Converter.parseBooleanOrDefault(value, false);
    }

    /**
     * Accepts "true" and "false" in any case. Anything else is read as an integer and counts as
     * true only when nonzero, so " 2 " gives true. defaultValue applies only to null, empty or
     * blank input: "yes" strips to no digits, yields 0 and gives false whatever the default.
     */
    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        if (value != null && !value.isEmpty()) {
            String trimmed = value.trim();
            // A string of only spaces passes the isEmpty check above but trims to nothing, so this
            // catches it.
            if (trimmed.length() < 1) { return defaultValue; }
            if (trimmed.equalsIgnoreCase("true")) { return true; }
            if (trimmed.equalsIgnoreCase("false")) { return false; }
            return (0 != Converter.parseIntOrDefault(trimmed, 0));
        }
        if (Converter.logErrors) {
            new Exception("Failed to convert boolean. No value.").printStackTrace();
        } else if (DebugMode.debugMode) {
            Log.w("DS_Convert", "Failed to convert boolean. No value.");
        }
        return defaultValue;
    }

    /**
     * Same rules as parseIntOrDefault with the long range, so "3000000000" parses here.
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        if (value != null && !value.isEmpty()) {
            String cleaned = value.trim().replaceAll("[^0-9-]", "");
            if (cleaned.length() < 1) { return defaultValue; }
            try {
                return Long.valueOf(cleaned);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        if (Converter.logErrors) {
            new Exception("Failed to convert long. No value.").printStackTrace();
        } else if (DebugMode.debugMode) {
            Log.w("DS_Convert", "Failed to convert long. No value.");
        }
        return defaultValue;
    }

    public static List<Integer> parseIntList(String value) {
        return splitToIntList(value, ",");
    }

    /**
     * regex is a regular expression, so separators such as "." or "|" must be escaped. Blank
     * pieces are dropped and the others parse with a default of 0, so "1, ,x,3" gives [1, 0, 3]. A
     * null or empty value or regex returns an empty list, never null.
     */
    public static List<Integer> splitToIntList(String value, String regex) {
        List<Integer> intList = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            if (Converter.logErrors) {
                new Exception("Failed to convert string to integer array. No value.").printStackTrace();
            } else if (DebugMode.debugMode) {
                Log.w("DS_Convert", "Failed to convert string to integer array. No value.");
            }
            return intList;
        }
        if (regex == null || regex.isEmpty()) {
            if (Converter.logErrors) {
                new Exception("Failed to convert string to integer array. No value.").printStackTrace();
            } else if (DebugMode.debugMode) {
                Log.w("DS_Convert", "Failed to convert string to integer array. No regex.");
            }
            return intList;
        }
        for (String str : value.trim().split(regex)) {
            if (str != null && str.trim().length() > 0) {
                intList.add(parseIntOrDefault(str, 0));
            }
        }
        return intList;
    }

    /**
     * Converts the 1-based month to Calendar's 0-based one. Resetting to 0 first keeps the current
     * time's milliseconds out of the result, and the last step truncates to whole seconds.
     * Calendar is lenient by default, so month 13 rolls into January of the next year and day 0
     * becomes the previous month's last day.
     */
    public static long toTimeMillis(int year, int mon, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(0);
        calendar.set(year, mon - 1, day, hour, min, sec);
        long timeMillis = calendar.getTimeInMillis();
        return (timeMillis - (timeMillis % 1000));
    }

    /**
     * Fields are read by fixed character positions and separators are never checked, so "09x05"
     * parses like "09:05" under the hh:mm code. Fields that a format lacks stay 0 and reach
     * toTimeMillis, which rolls them over leniently. Null input, an unlisted code and a short or
     * non-numeric field all give 0.
     */
    public static long parseDateTime(String dateTime, int format) {
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (dateTime == null) {
            // Printed whatever logErrors or debugMode say.
            new Exception("Failed to convert date-time to ms. No dateTime.").printStackTrace();
            return 0;
        }
        // A malformed or short value fails as a whole and gives 0, like a missing one
        try {
            switch (format) {
                case 33536512: // hh:mm
                    hour = Integer.parseInt(dateTime.substring(0, 2));
                    minute = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                case 33536513: // hh:mm:ss
                    second = Integer.parseInt(dateTime.substring(6, 8));
                    hour = Integer.parseInt(dateTime.substring(0, 2));
                    minute = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                case 33536544: // yyyy-MM-dd
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                case 33536545: // yyyy-MM-dd hh:mm
                    hour = Integer.parseInt(dateTime.substring(11, 13));
                    minute = Integer.parseInt(dateTime.substring(14, 16));
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                case 33536546: // yyyy-MM-dd hh:mm:ss
                    second = Integer.parseInt(dateTime.substring(17, 19));
                    hour = Integer.parseInt(dateTime.substring(11, 13));
                    minute = Integer.parseInt(dateTime.substring(14, 16));
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                case 33536547: // yyyyMMddhhmmss
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(4, 6));
                    day = Integer.parseInt(dateTime.substring(6, 8));
                    hour = Integer.parseInt(dateTime.substring(8, 10));
                    minute = Integer.parseInt(dateTime.substring(10, 12));
                    second = Integer.parseInt(dateTime.substring(12, 14));
                    break;
                case 33536528: // MM-dd
                    month = Integer.parseInt(dateTime.substring(0, 2));
                    day = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                default:
                    return 0;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            if (Converter.logErrors) {
                e.printStackTrace();
            } else if (DebugMode.debugMode) {
                Log.e("DS_Convert", "Invalid data: " + dateTime + " (" + format + ")");
            }
            return 0;
        }
        return Converter.toTimeMillis(year, month, day, hour, minute, second);
    }

    /**
     * An unlisted code, including 33536546, falls back to the full date-time pattern. Formatting
     * therefore always produces text, whereas parseDateTime returns 0 for an unlisted code.
     */
    public static String formatDateCode(long millis, int dateCode) {
        String dateFormat;
        switch (dateCode) {
            case 33536544: dateFormat = "yyyy-MM-dd"; break;
            case 33536513: dateFormat = "hh:mm:ss"; break;
            case 33536512: dateFormat = "hh:mm"; break;
            case 33536545: dateFormat = "yyyy-MM-dd hh:mm"; break;
            case 33536528: dateFormat = "MM-dd"; break;
            case 33536547: dateFormat = "yyyyMMddhhmmss"; break;
            default: dateFormat = "yyyy-MM-dd hh:mm:ss"; break;
        }
        return Converter.formatMillis(millis, dateFormat);
    }

    /**
     * Only yyyy, MM, dd, hh, mm and ss are replaced, and any other text is kept. Matching is
     * case-sensitive, which keeps MM (month) apart from mm (minute). hh receives the 24-hour
     * field, so 2 pm prints as "14". A null or empty format returns "".
     */
    public static String formatMillis(long millis, String format) {
        if (format == null || format.isEmpty()) {
            new Exception("Failed to convert ms to date-time. No format.").printStackTrace();
            return "";
        }
        int[] dateTime = Converter.toDateFields(millis);
        String y = String.format(Locale.KOREA, "%04d", dateTime[0]);
        String M = String.format(Locale.KOREA, "%02d", dateTime[1]);
        String d = String.format(Locale.KOREA, "%02d", dateTime[2]);
        String h = String.format(Locale.KOREA, "%02d", dateTime[3]);
        String m = String.format(Locale.KOREA, "%02d", dateTime[4]);
        String s = String.format(Locale.KOREA, "%02d", dateTime[5]);
        return format.replace("yyyy", y)
                .replace("MM", M)
                .replace("dd", d)
                .replace("hh", h)
                .replace("mm", m)
                .replace("ss", s);
    }

    /**
     * Returns seven local-time fields in this order: year, month (Calendar's 0-based value plus
     * one), day of month, hour 0–23, minute, second, millisecond.
     */
    public static int[] toDateFields(long millis) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(millis);
        return new int[] {
                calendar.get(Calendar.YEAR),        // Y
                calendar.get(Calendar.MONTH) + 1,   // M
                calendar.get(Calendar.DATE),        // D
                calendar.get(Calendar.HOUR_OF_DAY), // H
                calendar.get(Calendar.MINUTE),      // M
                calendar.get(Calendar.SECOND),      // S
                calendar.get(Calendar.MILLISECOND), // ms
        };
    }
}
