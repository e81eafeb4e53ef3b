package com.brivono.fs.trframework;

/**
 * Specifies the type of sync that was done.
 */
public enum SyncType {
    /**
     * Constant order fixes the ordinals; inserting or reordering constants shifts the later
     * values.
     */
    TRSyncTypeActivity,    /**< Indicates a sync to transmit or receive some user activity data. */
    TRSyncTypeCredentials, /**< Indicates a sync to transmit or receive some credential information. */
    TRSyncTypeFull         /**< Indicates a sync to transmit or receive all data. */
}
