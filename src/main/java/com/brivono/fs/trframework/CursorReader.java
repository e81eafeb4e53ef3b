/*
 * Reads typed values from the current row of an Android Cursor without throwing on missing data.
 * safeGet works by column index and picks the getter from the column's storage type. The
 * name-based getters look the column up with key.toString(), so any object whose string form is
 * the column name can serve as the key. They return the fallback when the cursor or key is null,
 * the column is absent, or the value is SQL NULL. The no-fallback wrappers pass null, or 0 and 0.0
 * for primitive results, down to these lookups.
 */
package com.brivono.fs.trframework;

import android.database.Cursor;

/**
 * Database cursor utility functions
 */
final class CursorReader {

    /**
     * A FIELD_TYPE_NULL column returns null, not the fallback. The fallback is returned only for
     * an unlisted type code, or after a logged exception such as an out-of-range column index.
     */
    public static Object safeGet(Cursor cursor, int column, Object fallback) {
        try {
            switch (cursor.getType(column)) {
                case Cursor.FIELD_TYPE_NULL:
                    return null;
                case Cursor.FIELD_TYPE_STRING:
                    return cursor.getString(column);
                case Cursor.FIELD_TYPE_INTEGER:
                    return cursor.getLong(column);
                case Cursor.FIELD_TYPE_FLOAT:
                    return cursor.getDouble(column);
                case Cursor.FIELD_TYPE_BLOB:
                    return cursor.getBlob(column);
            }
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(CursorReader.class, "safeGet", e);
        }
        return fallback;
    }

    /**
     * The chain runs getInt to getIntOr with 0 to getIntegerOr with null, and the null is then
     * replaced by 0.
     */
    public static int getInt(Cursor cursor, Object key) {
        return getIntOr(cursor, key, 0);
    }

    public static double getDouble(Cursor cursor, Object key) {
        return getDoubleOr(cursor, key, 0.0);
    }

    /**
     * The Double lookup runs with a null fallback, and the caller's fallback is applied only
     * afterwards, when that lookup finds no value.
     */
    public static double getDoubleOr(Cursor cursor, Object key, Double fallback) {
        Double value = getDoubleObjOr(cursor, key, null);
        return value != null ? value : fallback;
    }

    public static Integer getInteger(Cursor cursor, Object key) {
        return getIntegerOr(cursor, key, null);
    }

    public static long getLong(Cursor cursor, Object key) {
        return getLongOr(cursor, key, 0);
    }

    public static int getIntOr(Cursor cursor, Object key, int fallback) {
        Integer value = getIntegerOr(cursor, key, null);
        return value != null ? value : fallback;
    }

	public static Long getLongObj(Cursor cursor, Object key) {
		return getLongObjOr(cursor, key, null);
	}

    public static Byte getByte(Cursor cursor, Object key) {
        return getByteOr(cursor, key, null);
    }

    public static Boolean getBoolean(Cursor cursor, Object key) {
        return getBooleanOr(cursor, key, null);
    }

    public static long getLongOr(Cursor cursor, Object key, long fallback) {
        Long value = getLongObjOr(cursor, key, null);
        return value != null ? value : fallback;
    }

    public static byte[] getBlob(Cursor cursor, Object key) {
        return getBlobOr(cursor, key, null);
    }

    public static String getString(Cursor cursor, Object key) {
        return getStringOr(cursor, key, null);
    }

    /**
     * getColumnIndex returns -1 for an unknown name, so the index check skips the read. A SQL NULL
     * is also skipped, and in both cases the caller's fallback passes through unchanged.
     */
    public static Long getLongObjOr(Cursor cursor, Object key, Long fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getLong(index);
                }
            }
        }
        return fallback;
    }

    public static Boolean getBooleanOr(Cursor cursor, Object key, Boolean fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    int value = cursor.getInt(index);
                    // Only the stored value 1 maps to true. Values 0, 2 and -1 all give false.
                    fallback = value == 1;
                }
            }
        }
        return fallback;
    }

    public static Integer getIntegerOr(Cursor cursor, Object key, Integer fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getInt(index);
                }
            }
        }
        return fallback;
    }

    public static Byte getByteOr(Cursor cursor, Object key, Byte fallback) {
        Short s = getShortOr(cursor, key, null);
        // The value is read as a short and narrowed to its low eight bits, so a stored 300 becomes
        // 44 and 200 becomes -56.
        return s == null ? fallback : Byte.valueOf((byte) s.shortValue());
    }

    public static String getStringOr(Cursor cursor, Object key, String fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getString(index);
                }
            }
        }
        return fallback;
    }

    public static byte[] getBlobOr(Cursor cursor, Object key, byte[] fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getBlob(index);
                }
            }
        }
        return fallback;
    }

    public static Short getShortOr(Cursor cursor, Object key, Short fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getShort(index);
                }
            }
        }
        return fallback;
    }

    public static Double getDoubleObjOr(Cursor cursor, Object key, Double fallback) {
        if (cursor != null && key != null) {
            int index = cursor.getColumnIndex(key.toString());
            if (index >= 0) {
                if (!cursor.isNull(index)) {
                    fallback = cursor.getDouble(index);
                }
            }
        }
        return fallback;
    }

}
