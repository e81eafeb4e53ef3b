/*
 * Contract for a record that maps itself to a table: table, columns, keys and types, write values,
 * and reading back from a cursor.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

interface DbRecord {
    String getTableName();
    ContentValues toContentValues();
    String getKeyWhereClause();
    String[] getColumns();
    String[] getKeys();
    String[] getColumnTypes();
    void readFrom(Cursor cursor);
    String getPrimaryKeyColumns();
}
