/*
 * Reads typed values out of org.json objects without throwing, writes values under keys, and
 * converts between JSON text, maps and lists of JsonParcelable entities. Every typed reader first
 * goes through value, which folds a null object, a null key, an absent key and a JSON null into
 * null before any conversion. The many same-body aliases (putValue, getObject, parse and the like)
 * forward to one shared implementation each.
 */
package com.brivono.fs.trframework;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON helpers. Readers give null for a missing key, a JSON null or a value of the wrong kind;
 * getInt gives 0 then. Writers take any key and use its toString(); a null value leaves the key out.
 */
final class JsonUtils
{
	private static Object value(JSONObject json, String key)
	{
		if (json == null || key == null) { return null; }
		Object v = json.opt(key);
		// opt gives JSONObject.NULL for an explicit null in the text, so this comparison is what
		// makes {"a":null} read the same as a missing key.
		return v == JSONObject.NULL ? null : v;
	}

	static void put(JSONObject json, Object key, Object value)
	{
		try
		{
			// A null json or key, or a non-finite double, throws here; the exception is logged and
			// the object keeps its earlier contents.
			json.put(key.toString(), value);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(JsonUtils.class, "put", e);
		}
	}

	static void putValue(JSONObject json, Object key, Object value) { put(json, key, value); }

	static void putField(JSONObject json, Object key, Object value) { put(json, key, value); }

	static void putList(JSONObject json, Object key, ArrayList<JSONObject> list)
	{
		// A null list puts null, which leaves the key out.
		put(json, key, list != null ? new JSONArray(list) : null);
	}

	static String getString(JSONObject json, String key)
	{
		Object v = value(json, key);
		// Any kind becomes text: a number 5 gives "5", and a nested object gives its JSON text.
		return v != null ? v.toString() : null;
	}

	static Long getLong(JSONObject json, String key)
	{
		if (value(json, key) == null) { return null; }
		// org.json coerces here, so a string "42" also gives 42; text that is no number throws, is
		// caught and gives null.
		try { return json.getLong(key); }
		catch (Exception e) { return null; }
	}

	static long getLong(JSONObject json, String key, long defaultValue)
	{
		Long v = getLong(json, key);
		return v != null ? v : defaultValue;
	}

	static int getInt(JSONObject json, String key)
	{
		Integer v = getInteger(json, key);
		return v != null ? v : 0;
	}

	static Integer getInteger(JSONObject json, String key)
	{
		if (value(json, key) == null) { return null; }
		try { return json.getInt(key); }
		catch (Exception e) { return null; }
	}

	static Double getDouble(JSONObject json, String key)
	{
		if (value(json, key) == null) { return null; }
		try { return json.getDouble(key); }
		catch (Exception e) { return null; }
	}

	static Double getDouble(JSONObject json, String key, Double defaultValue)
	{
		Double v = getDouble(json, key);
		return v != null ? v : defaultValue;
	}

	static Boolean getBoolean(JSONObject json, String key)
	{
		if (value(json, key) == null) { return null; }
		try { return json.getBoolean(key); }
		catch (Exception e) { return null; }
	}

	static boolean getBoolean(JSONObject json, String key, boolean defaultValue)
	{
		Boolean v = getBoolean(json, key);
		return v != null ? v : defaultValue;
	}

	/**
	 * The value is Base64 text, as the server sends binary data.
	 */
	static byte[] getBytes(JSONObject json, String key)
	{
		String v = getString(json, key);
		if (v == null) { return null; }
		try { return Base64.decode(v, Base64.DEFAULT); }
		catch (Exception e) { return null; }
	}

	static byte[] getByteArray(JSONObject json, String key) { return getBytes(json, key); }

	/**
	 * An ISO-8601 UTC date ("2014-02-28T17:02:37.778Z"; longer fractions are cut to milliseconds)
	 * as epoch milliseconds.
	 */
	static Long getDate(JSONObject json, String key)
	{
		String v = getString(json, key);
		if (v == null) { return null; }
		// A date that UtcDates cannot parse gives null, the same as a missing key.
		java.util.Date date = UtcDates.parseIsoUtc(UtcDates.sanitizeServerDate(v));
		return date != null ? date.getTime() : null;
	}

	static long getDateMillis(JSONObject json, String key)
	{
		Long v = getDate(json, key);
		// A missing or unparsable date gives 0, the epoch.
		return v != null ? v : 0;
	}

	static <T> T getValue(Class<T> type, JSONObject json, String key)
	{
		Object v = value(json, key);
		// isInstance is false for null, so a missing key and a value of another class both give
		// null, e.g. a number read as a JSONArray.
		return type.isInstance(v) ? type.cast(v) : null;
	}

	static <T> T getObject(Class<T> type, JSONObject json, String key) { return getValue(type, json, key); }

	static <T> T getJsonObject(Class<T> type, JSONObject json, String key) { return getValue(type, json, key); }

	static JSONObject getJsonObject(JSONObject json, String key) { return getValue(JSONObject.class, json, key); }

	static JSONArray getJsonArray(JSONObject json, String key) { return getValue(JSONArray.class, json, key); }

	/**
	 * Builds one T per array element with fromJson. A null array gives null; elements that are
	 * not objects are skipped.
	 */
	static <T extends JsonParcelable> ArrayList<T> parseList(Class<T> type, JSONArray array)
	{
		if (array == null) { return null; }
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject element = array.optJSONObject(i);
				if (element == null) { continue; }
				// T needs a no-argument constructor; setAccessible lets it be private.
				java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				T item = constructor.newInstance();
				item.fromJson(element);
				list.add(item);
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop, so the returned list holds only the items built before
			// it; it is still returned, not null.
			FrameworkLogger.logErrorThrowable(JsonUtils.class, "parseList", e);
		}
		return list;
	}

	static JSONObject parseObject(String text)
	{
		if (text == null) { return null; }
		try { return new JSONObject(text); }
		catch (Exception e) { return null; }
	}

	static JSONObject parse(String text) { return parseObject(text); }

	static JSONObject parseJsonObject(String text) { return parseObject(text); }

	static JSONObject toJsonObject(String text) { return parseObject(text); }

	/**
	 * A number, string, boolean or array as JSON text; null when the text is no JSON value.
	 */
	static Object parseRawValue(String text)
	{
		if (text == null) { return null; }
		// Gives the parsed value as an object, e.g. "true" gives Boolean.TRUE and "[1]" a
		// JSONArray.
		try { return new JSONTokener(text).nextValue(); }
		catch (Exception e) { return null; }
	}

	static JSONObject toJsonObject(Map<String, String> map)
	{
		JSONObject json = new JSONObject();
		// Each value goes through put, so a null value leaves its key out.
		for (Map.Entry<String, String> entry : map.entrySet()) { put(json, entry.getKey(), entry.getValue()); }
		return json;
	}

	static String toJsonString(Map<String, Object> map)
	{
		return new JSONObject(map).toString();
	}

	static HashMap<String, String> toStringMap(JSONObject json)
	{
		if (json == null) { return null; }
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Values go through getString, so a JSON null becomes a null entry and a nested object
			// becomes its text.
			map.put(key, getString(json, key));
		}
		return map;
	}
}
