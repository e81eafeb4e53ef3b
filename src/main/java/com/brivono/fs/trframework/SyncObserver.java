package com.brivono.fs.trframework;

/**
 * Observer a sync job carries (FrameworkController.setSyncObserver). It declares no methods: no
 * caller notifies it.
 */
public interface SyncObserver {
}
