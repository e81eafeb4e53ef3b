/*
 * Static helpers that convert between strings, numbers, hex text and byte arrays. Most methods
 * handle null input themselves, by returning null, an empty string or a fallback the caller
 * supplies. The charset-based methods return null for an unsupported charset instead of throwing.
 * toHexLong and padNumber are built on padLeft and lastChars.
 */
package com.brivono.fs.trframework;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

final class CodecUtil {
    /**
     * Parses in base 10, and null, empty or unparsable text, including values beyond the long
     * range, all return the fallback.
     */
    public static long parseLongOr(String value, long none) {
        if (value != null && !value.equals("")) {
            try {
                return Long.parseLong(value, 10);
            } catch (NumberFormatException exception) {
                return none;
            }
        } else {
            return none;
        }
    }

    /**
     * Zero-fills on the left to at least length digits, so (7, 3) gives "007", and a longer number
     * is kept whole.
     */
    public static String padNumber(int value, int length) {
        String text = String.valueOf(value);
        return padLeft(text, '0', length);
    }

    /**
     * Upper-case hex of the value, zero-filled to at least 4 digits and then cut to its last 8: 26
     * gives "001A", while -1, whose hex has 16 digits, gives "FFFFFFFF".
     */
    static String toHexLong(Long value) {
        if (value != null) {
            String code = Long.toHexString(value).toUpperCase();
            code = padLeft(code, '0', 4);
            code = lastChars(code, 8);
            return code;
        } else {
            return null;
        }
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        } else {
            return value.length() <= 0;
        }
    }

    /**
     * Keeps the trailing length characters, or the whole string when it is not longer; null input
     * throws.
     */
    static String lastChars(String value, int length) {
        if (value.length() > length) {
            return value.substring(value.length() - length, value.length());
        } else {
            return value;
        }
    }

    public static String decodeUtf8(byte[] data) {
        return decodeString(data, "UTF-8");
    }

    public static String decodeString(byte[] data, String charsetName) {
        String result = null;
        if (data != null && charsetName != null) {
            try {
                result = new String(data, charsetName);
            } catch (Exception exception) {
                // unsupported charset yields null
            }
        }
        return result;
    }

    /**
     * Reads single bytes as characters 0 to 255 from offset until it meets a zero byte, maxLength
     * bytes or the end of the array, whichever comes first; {0x41, 0x42, 0, 0x43} read from offset
     * 0 gives "AB".
     */
    public static String readCString(byte[] data, int offset, int maxLength) {
        if (data == null || offset < 0) return "";

        int endOffset = offset + maxLength;
        int dataLength = data.length;
        StringBuilder builder = new StringBuilder();
        while (offset < dataLength && offset < endOffset && (data[offset] != 0)) {
            int dataByte = data[offset] & 0xFF;
            builder.append((char)dataByte);
            ++offset;
        }
        return builder.toString();
    }

    public static String join(String[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            if (separator == null) separator = "";
            for (String value : values) {
                builder.append(value);
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Same as parseLongOr, except that the fallback is a Long and may be null.
     */
    public static Long parseLongOrNull(String value, Long none) {
        if (value != null && !value.equals("")) {
            try {
                return Long.parseLong(value, 10);
            } catch (NumberFormatException exception) {
                return none;
            }
        } else {
            return none;
        }
    }

    public static String toHex(byte[] data) {
        return data == null ? "" : toHexRange(data, 0, data.length);
    }

    /**
     * Each byte becomes two upper-case hex digits, so {0x0A, 0xFF} gives "0AFF"; the range is not
     * clamped, so a start plus length past the end of the array throws.
     */
    public static String toHexRange(byte[] value, int start, int length) {
        StringBuilder builder = new StringBuilder();
        if (value != null) {
            for (int index = start; index < start + length; ++index) {
                String hex = Integer.toHexString(value[index] & 255);
                if (hex.length() < 2) hex = "0" + hex;
                builder.append(hex);
            }
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Builds 32 characters, bit 31 first, with "1" wherever ByteReader.hasFlag reports the
     * single-bit mask as present.
     */
    public static String toBinaryString(int value) {
        StringBuilder result = new StringBuilder();
        for (int bitIndex = 31; bitIndex >= 0; --bitIndex) {
            int mask = 1 << bitIndex;
            boolean present = ByteReader.hasFlag(value, mask);
            result.append(present ? "1" : "0");
        }
        return result.toString();
    }

    public static byte[] fromHex(String value) {
        byte[] result = null;
        try {
            if (value != null) {
                // An odd length gets a leading zero, so "ABC" is read as "0ABC" and decodes to
                // {0x0A, 0xBC}; any pair that is not hex makes the whole result null.
                if (value.length() % 2 != 0) value = "0" + value;
                byte[] decoded = new byte[value.length() / 2];
                for (int i = 0; i < decoded.length; i++) {
                    int index = i * 2;
                    int j = Integer.parseInt(value.substring(index, index + 2), 16);
                    decoded[i] = (byte) j;
                }
                result = decoded;
            }
        } catch (NumberFormatException exception) {
            // invalid hex yields null
        }
        return result;
    }

    public static byte[] getBytes(String value, String charsetName) {
        byte[] bytes = null;
        if (value != null && charsetName != null) {
            try {
                bytes = value.getBytes(charsetName);
            } catch (Exception exception) {
                // unsupported charset yields null
            }
        }
        return bytes;
    }

    /**
     * Never truncates: a value already at length or longer is returned as it is.
     */
    public static String padLeft(String value, char character, int length) {
        StringBuilder padded = new StringBuilder();
        padded.append(value);
        while (padded.length() < length) padded.insert(0, character);
        return padded.toString();
    }

    /**
     * items must not be null, and the array is sized to the list so that toArray fills it in
     * place.
     */
    static String[] toArray(ArrayList<String> items) {
        String[] temp = new String[items.size()];
        items.toArray(temp);
        return temp;
    }

    public static byte[] toLatin1Bytes(String value) {
        byte[] result = null;
        if (value != null) {
            try {
                result = value.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException ex) {
                // unsupported charset yields null
            }
        }
        return result;
    }

    public static byte[] toUtf8Bytes(String value) {
        return CodecUtil.getBytes(value, "UTF-8");
    }
}
