/*
 * Background task behind clearAllData. It empties every database table, refreshes the scanner's
 * nearby devices and returns no error.
 */
package com.brivono.fs.trframework;

class ResetTask extends FrameworkController.FrameworkAsyncTask {
    @Override
    protected FrameworkError runOperation() {
        final FrameworkController c = controller;
        TrFrameworkDatabase.getSharedInstance().clearAllTables();
        c.scanner.refreshNearbyDevices();
        return null;
    }

    final FrameworkController controller;

    ResetTask(FrameworkController c) {
        // The inner base class needs an enclosing controller, so it is supplied explicitly here.
        c.super();
        this.controller = c;
    }
}
