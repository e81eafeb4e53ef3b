package com.brivono.fs.trframework;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database Schema
 */
interface DatabaseSchema {

    /**
     * Get the database file name
     *
     * @return a string with database file name
     */
    String getDatabaseName();

    /**
     * Get database version
     *
     * @return the database version number
     */
    int getVersion();

    /**
     * Get table list for this schema
     *
     * @return return a vector with tables
     */
    Vector<DbRecord> getTables();

    // ----------------------------------------------------------------- Callback

    /**
     * Called when the database is opened
     *
     * @param db the database object
     */
    void onOpen(SQLiteDatabase db);

    /**
     * Called to upgrade the database
     *
     * @param db         the database object
     * @param oldVersion the database old version number
     * @param newVersion the database new version number
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called to create current database tables
     *
     * @param db the database object
     */
    void onCreate(SQLiteDatabase db);
}
