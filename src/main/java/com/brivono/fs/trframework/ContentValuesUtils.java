/*
 * Stores possibly-null values of several types into ContentValues under a key, choosing the typed
 * overload that matches each value's runtime class. The typed helpers all forward to the same put.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;

/**
 * Puts possibly-null values into ContentValues; a null value is stored as SQL NULL.
 */
final class ContentValuesUtils
{
	/**
	 * Checks run in order. A type that is not listed, such as a Short or Float, is stored as its
	 * toString text, so Float 1.5f becomes the string "1.5".
	 */
	static void put(ContentValues values, String key, Object value)
	{
		if (value == null) { values.putNull(key); }
		else if (value instanceof Long) { values.put(key, (Long) value); }
		else if (value instanceof Integer) { values.put(key, (Integer) value); }
		else if (value instanceof Byte) { values.put(key, (Byte) value); }
		else if (value instanceof Double) { values.put(key, (Double) value); }
		else if (value instanceof Boolean) { values.put(key, (Boolean) value); }
		else if (value instanceof byte[]) { values.put(key, (byte[]) value); }
		else { values.put(key, value.toString()); }
	}

	/**
	 * The declared parameter type only limits what callers pass; putInt and putInteger, like
	 * putBlob and putBytes, behave the same.
	 */
	static void putLong(ContentValues values, String key, Long value) { put(values, key, value); }

	static void putInt(ContentValues values, String key, Integer value) { put(values, key, value); }

	static void putInteger(ContentValues values, String key, Integer value) { put(values, key, value); }

	static void putString(ContentValues values, String key, String value) { put(values, key, value); }

	static void putDouble(ContentValues values, String key, Double value) { put(values, key, value); }

	static void putBoolean(ContentValues values, String key, Boolean value) { put(values, key, value); }

	static void putByte(ContentValues values, String key, Byte value) { put(values, key, value); }

	static void putBlob(ContentValues values, String key, byte[] value) { put(values, key, value); }

	static void putBytes(ContentValues values, String key, byte[] value) { put(values, key, value); }
}
