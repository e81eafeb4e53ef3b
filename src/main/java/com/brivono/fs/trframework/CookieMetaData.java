/*
 * Maps one meta-data entry of a cookie to and from a row of the tr_cookie_meta_data table.
 * DataWriter uses the table name, column lists and key clause to query, delete and insert rows. A
 * row is identified by the pair of cookie number and key.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One key/value pair of a cookie's meta-data in tr_cookie_meta_data; a cookie has one row per key,
 * linked by its number.
 */
class CookieMetaData implements DbRecord
{
	private Integer cookieNumber;
	private String key;
	private String value;

	void setCookieNumber(Integer cookieNumber) { this.cookieNumber = cookieNumber; }
	void setKey(String key) { this.key = key; }
	void setValue(String value) { this.value = value; }
	String getKey() { return this.key; }
	String getValue() { return this.value; }

	@Override
	public String getTableName() { return "tr_cookie_meta_data"; }

	@Override
	public String[] getColumns() { return new String[] { "cookie_number", "key", "val" }; }

	@Override
	public String[] getColumnTypes() { return new String[] { "INTEGER(8)", "TEXT", "TEXT" }; }

	@Override
	public String getKeyWhereClause() { return "cookie_number = ? AND key = ?"; }

	/**
	 * The values fill the two placeholders of getKeyWhereClause in order; a null cookie number
	 * becomes the text "null".
	 */
	@Override
	public String[] getKeys() { return new String[] { String.valueOf(this.cookieNumber), this.key }; }

	/**
	 * Without a primary key, one row per (cookie_number, key) holds only while rows are written
	 * through the key clause, as insertOrReplace does by deleting before it inserts.
	 */
	@Override
	public String getPrimaryKeyColumns() { return null; }

	@Override
	public void readFrom(Cursor cursor)
	{
		this.cookieNumber = CursorReader.getInteger(cursor, "cookie_number");
		this.key = CursorReader.getString(cursor, "key");
		// The value is stored in the column "val", not "value".
		this.value = CursorReader.getString(cursor, "val");
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		ContentValuesUtils.putInteger(values, "cookie_number", this.cookieNumber);
		ContentValuesUtils.putString(values, "key", this.key);
		ContentValuesUtils.putString(values, "val", this.value);
		return values;
	}
}
