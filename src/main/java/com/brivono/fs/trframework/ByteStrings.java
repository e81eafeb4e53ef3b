/*
 * Static helpers for byte/hex conversion and null-tolerant string handling. Hex output is
 * uppercase with two digits per byte, and hexToBytes turns such text back into bytes. Decoding,
 * joining and formatting helpers turn null or failing input into an empty string, a default or
 * null rather than throwing.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

class ByteStrings {

    /**
     * length is a byte count, not an end index, and it is not checked against the array length. Two
     * uppercase digits per byte: {0x0A, 0xFF} gives "0AFF". Null data gives "".
     */
    public static String toHexStringRange(byte[] data, int start, int length) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (int i = start; i < start+length; i++) {
                // Masking with 0xFF drops the sign that the byte keeps when widened to int, so a
                // byte of -1 gives "ff" instead of "ffffffff".
                String hex = Integer.toHexString(0xFF & data[i]);
                if (hex.length() < 2) {
                    // Add leading zero
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
        }
        return sb.toString().toUpperCase();
    }

    public static String bytesToString(byte[] data, String charset) {
        try {
            // Any exception, such as a null array or an unknown charset name, is logged and turns
            // into "" below.
            return new String(data, charset);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(ByteStrings.class, "byteToString", e);
        }
        return "";
    }

    public static byte[] hexToBytes(String data) {
        try {
            if (data != null) {
                // Odd-length input gets a leading zero so the pairs line up: "ABC" becomes "0ABC"
                // and decodes to {0x0A, 0xBC}.
                if (data.length() % 2 != 0) {
                    data = "0" + data;
                }

                int len = data.length();
                byte[] bytes = new byte[len / 2];
                for (int i = 0; i < len; i += 2) {
                    // A pair that is not hex raises NumberFormatException, which the catch below
                    // turns into a null result instead of a partly filled array.
                    byte b = (byte) Integer.parseInt(data.substring(i, i + 2), 16);
                    bytes[i / 2] = b;
                }
                return bytes;
            } else {
                return null;
            }
        } catch (NumberFormatException ignored) {}
        return null;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String join(ArrayList<String> elements, String delimiter) {
        StringBuilder joined = new StringBuilder();
        if (elements != null) {
            if (delimiter == null) delimiter = "";
            // The delimiter goes between elements: ["a","b"] with "," gives "a,b". A null element
            // appends "null".
            String separator = "";
            for (String s : elements) {
                joined.append(separator).append(s);
                separator = delimiter;
            }
        }
        return joined.toString();
    }

    public static String joinArray(String[] elements, String delimiter) {
        ArrayList<String> joined = new ArrayList<>();
        if (elements != null) Collections.addAll(joined, elements);
        return ByteStrings.join(joined, delimiter);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static String toHexString(byte[] data) {
        if (data == null) return "";

        return toHexStringRange(data, 0, data.length);
    }

    public static String nullToEmpty(String src) {
        return src == null ? "" : src;
    }

    /**
     * Two nulls count as equal; exactly one null counts as unequal.
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null && str2 == null) return true;
        if (str1 == null || str2 == null) return false;
        return str1.equals(str2);
    }

    public static String formatHexLong(Long value, int digitCount) {
        // "%%" yields a literal percent sign, so a digitCount of 4 builds "%04X" and 255 formats
        // as "00FF". The width is a minimum, so longer values are not cut. A null value formats as
        // zeros.
        String format = String.format(Locale.US, "%%0%dX", digitCount);
        long data = value != null ? value : 0L;
        return String.format(Locale.US, format, data);
    }

    public static String formatHexInt(Integer value, int digitCount) {
        String format = String.format(Locale.US, "%%0%dX", digitCount);
        int data = value != null ? value : 0;
        return String.format(Locale.US, format, data);
    }

    public static String toStringOrEmpty(Object obj) {
        // The second null check covers a toString() that itself returns null.
        String str = obj != null ? obj.toString() : null;
        return str == null ? "" : str;
    }

    public static String bytesToUtf8(byte[] data) {
        return bytesToString(data, "UTF-8");
    }
}
