package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A tr_debug_log row from version 4 on: TrDebugLog's columns plus upload_state. A saved entry
 * starts not pending (0); markAllDebugLogsPending sets 1 on every row present before an upload.
 */
class DebugLogEntry extends TrDebugLog
{
	private Integer uploadState;

	Long getRecordId() { return getId(); }

	void prepareForSave() { this.uploadState = 0; }

	@Override
	public String[] getColumns()
	{
		return append(super.getColumns(), "upload_state");
	}

	@Override
	public String[] getColumnTypes()
	{
		return append(super.getColumnTypes(), "INTEGER(4)");
	}

	@Override
	public void readFrom(Cursor cursor)
	{
		super.readFrom(cursor);
		this.uploadState = CursorReader.getInteger(cursor, "upload_state");
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = super.toContentValues();
		ContentValuesUtils.putInteger(values, "upload_state", this.uploadState);
		return values;
	}

	private static String[] append(String[] values, String value)
	{
		String[] result = new String[values.length + 1];
		System.arraycopy(values, 0, result, 0, values.length);
		result[values.length] = value;
		return result;
	}
}
