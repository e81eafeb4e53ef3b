/*
 * Describes one key/value pair stored as a row of the tr_client_meta_data table, which has two
 * TEXT columns. "key" is both the primary key and the lookup column, and the value is kept in a
 * column named "val". getColumns, getColumnTypes, toContentValues and readFrom must all use these
 * same names.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

class ClientMetaData implements DbRecord {

    /**
     * Custom key name
     */
    private String key;

    /**
     * Value for this Key
     */
    private String value;

    @Override
    public final String getTableName() {
        return "tr_client_meta_data";
    }

    @Override
    public final ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        ContentValuesUtils.putString(values, "key", getKey());
        ContentValuesUtils.putString(values, "val", getValue());
        return values;
    }

    @Override
    public final String getKeyWhereClause() {
        // The single placeholder lines up with the one entry returned by getKeys.
        return String.format("%s = ?", "key");
    }

    final void setKey(final String key) {
        this.key = key;
    }

    final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String[] getColumns() {
        return new String[] {
                "key",
                "val"
        };
    }

    final String getKey() {
        return key;
    }

    @Override
    public final String[] getKeys() {
        return new String[] {
                getKey()
        };
    }

    @Override
    public final String[] getColumnTypes() {
        // Order follows getColumns, so index 0 describes "key" and index 1 describes "val".
        return new String[] {
                "TEXT", // key
                "TEXT"  // value
        };
    }

    @Override
    public final void readFrom(Cursor cursor) {
        // Columns are found by name, so the order of columns in the query result does not matter.
        setKey(cursor.getString(cursor.getColumnIndex("key")));
        setValue(cursor.getString(cursor.getColumnIndex("val")));
    }

    final String getValue() {
        return value;
    }

    @Override
    public final String getPrimaryKeyColumns() {
        return "key";
    }

    @Override
    public String toString() {
        try {
            // String.format prints a null key or value as "null" instead of failing.
            return String.format("key=%s, value=%s", key, value);
        }
        catch (Exception ex) {
            return super.toString();
        }
    }
}
