package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the schema SQL: table and index creation, column additions and table rebuilds.
 */
final class SqlTableBuilder
{
	/**
	 * One column per getColumns entry with the type at the same index of getColumnTypes, plus
	 * PRIMARY KEY(getPrimaryKeyColumns()) when the record names key columns that way.
	 */
	static String buildCreateStatement(DbRecord record)
	{
		String[] columns = record.getColumns();
		String[] types = record.getColumnTypes();
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(record.getTableName()).append(" (");
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) { sql.append(", "); }
			sql.append(columns[i]).append(' ').append(types[i]);
		}
		if (record.getPrimaryKeyColumns() != null) { sql.append(", PRIMARY KEY (").append(record.getPrimaryKeyColumns()).append(')'); }
		return sql.append(");").toString();
	}

	static String createTable(String table, Map<String, String> columns, String primaryKey)
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		boolean first = true;
		for (Map.Entry<String, String> column : columns.entrySet())
		{
			if (!first) { sql.append(", "); }
			sql.append(column.getKey()).append(' ').append(column.getValue());
			first = false;
		}
		if (primaryKey != null) { sql.append(", PRIMARY KEY (").append(primaryKey).append(')'); }
		return sql.append(");").toString();
	}

	static String addColumn(String table, String column, String type)
	{
		return "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + ";";
	}

	static String renameTable(String from, String to)
	{
		return "ALTER TABLE " + from + " RENAME TO " + to + ";";
	}

	static String copyRows(String from, String to, String[] columns)
	{
		String list = String.join(", ", columns);
		return "INSERT INTO " + to + " (" + list + ") SELECT " + list + " FROM " + from + ";";
	}

	static String dropTable(String table)
	{
		return "DROP TABLE IF EXISTS " + table + ";";
	}

	static String createIndexSql(String table, String index, String column)
	{
		return "CREATE INDEX " + index + " ON " + table + " (" + column + ");";
	}

	static String dropIndexSql(String index)
	{
		return "DROP INDEX IF EXISTS " + index + ";";
	}

	/**
	 * Rebuilds the record's table to the record's schema: rename, create, copy the record's
	 * columns, drop the old table.
	 */
	static void addRebuildTableSql(ArrayList<String> sqlLines, DbRecord record)
	{
		String table = record.getTableName();
		String oldTable = table + "_old";
		sqlLines.add(renameTable(table, oldTable));
		sqlLines.add(buildCreateStatement(record));
		sqlLines.add(copyRows(oldTable, table, record.getColumns()));
		sqlLines.add(dropTable(oldTable));
	}
}
