/*
 * Parses integers and longs from text and returns the caller's default instead of throwing. Any
 * exception, such as null text or a bad radix, is logged first.
 */
package com.brivono.fs.trframework;

class ParseUtil
{
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(ParseUtil.class,"safeParse", e);
            return defaultValue;
        }
    }

    public static int parseIntRadixOrDefault(String str, int radix, int defaultVal) {
        try {
            return Integer.parseInt(str, radix);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(ParseUtil.class,"safeParse", e);
            return defaultVal;
        }
    }

    public static long parseLongRadixOrDefault(String str, int radix, long defaultVal) {
        try {
            return Long.parseLong(str, radix);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(ParseUtil.class,"safeParseLong", e);
            return defaultVal;
        }
    }

    /**
     * True only when all bits of flags are set: value 6 with flags 2 gives true, with flags 3
     * false, and flags 0 always gives true.
     */
    public static boolean hasFlags(int value, int flags) { return (value & flags) == flags; }
}
