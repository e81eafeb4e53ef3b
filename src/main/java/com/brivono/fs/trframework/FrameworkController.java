/*
 * Holds the process-wide framework singleton, which initFrameworkWithHandler creates after the
 * encrypted database opens and resetFramework clears. The controller ties device scanning, server
 * sync and device sessions together. startSync lets only one SyncJob run at a time through the
 * syncRequest field, and triggerAutosync asks shouldAutosync before it starts an automatic job.
 * installDevice builds an ordered list of asynchronous steps that runNextStep takes one by one.
 * Each step moves InstallSession.state forward and completes at once when the session is already
 * past that state, so a session passed in again skips the steps it finished. Results reach callers
 * through dispatcher helpers or through notifyError, which moves callbacks onto the main looper.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.codec.binary.Base32;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Primary class for interacting with the access control framework.
 */
public final class FrameworkController {
    /**
     * The singleton. Only initFrameworkWithHandler sets it and only resetFramework clears it, so
     * getInstance returns null before init and after a reset. The static helpers below check for
     * that null.
     */
    private static FrameworkController instance;

    /**
     * Taken from getApplicationContext, so an activity passed to the constructor is not held for
     * the life of the singleton.
     */
    final Context appContext;
    final DeviceScanner scanner;
    private final FileStore fileStore;
    /**
     * When non-null, shouldAutosync skips autosync because a flash is active.
     */
    private FirmwareUpdateStatus flashContext;
    /**
     * When non-null, shouldAutosync skips autosync because a payload request is active.
     */
    private PayloadRequest payloadContext;

    private LocationSource locationSource;
    private SyncObserver syncObserver;
    /**
     * Read and written only through the synchronized accessors below. It is true from the start of
     * setAuthorizationCode's server call until its callback, and while it is true a second
     * authorization and resetFramework are refused.
     */
    private boolean authorizing;
    /**
     * The sync job in flight. While it is non-null, startSync, installDevice and resetFramework
     * all refuse to start. The completion callback in startSync clears it.
     */
    private SyncJob syncRequest;
    /**
     * Set by installDevice just before the first step runs. While it is non-null, shouldAutosync
     * refuses automatic syncs.
     */
    private InstallSession installSession;

    /**
     * Private: instances are made only by initFrameworkWithHandler, after the database has been
     * opened with the derived key.
     */
    private FrameworkController(Context context) {
        appContext = context.getApplicationContext();
        TRAppLifecycleObserver.register(context);
        scanner = new DeviceScanner(context);

        new BluetoothStateReceiver(context);
        fileStore = new FileStore(context);
    }

    /**
     * Returns false rather than failing when the framework has not been initialized.
     */
    static boolean isFeatureEnabled(Feature feature) {
        FrameworkController c = getInstance();
        return (c != null) && c.isFeatureSupported(feature);
    }

    /**
     * Exceptions thrown by the app's callback are logged and swallowed, so a faulty listener
     * cannot break the background work that calls it.
     */
    private static void notifyDeviceNameList(ArrayList<BeaconDevice> result, DeviceNameListCallback deviceNameListCallback) {
        if (deviceNameListCallback != null) {
            try {
                deviceNameListCallback.onDeviceNames(result);
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(FrameworkController.class, "notifyDeviceNameListDelegate", ex);
            }
        }
    }

    /**
     * True only when the error carries a TRFrameworkUnderlyingError value equal to one of the two
     * listed codes. A null error, or an error without that value, gives false. OpenRequestCallback
     * uses the result to decide whether to try an RTC update and open again.
     */
    final boolean isRetryableError(FrameworkError error) {
        if (error != null) {
            Long transferError = error.getLong("TRFrameworkUnderlyingError");
            if (transferError != null) {
                int intError = transferError.intValue();
                return intError == 36903
                        || intError == 36982;
            }
        }
        return false;
    }

    /**
     * Derives key bytes from the password, Base64-encodes them and opens the named database with
     * that text. The return value is the database call's error (null on success), or an undefined
     * error when derivation yields null.
     */
    private static FrameworkError createDatabaseKey(Context context, String userPassword) {
        byte[] databaseKey = CipherUtil.deriveKey(context, userPassword);
        if (databaseKey == null) {
            return FrameworkError.undefinedWithMessage("Unable to create database encryption key");
        } else {
            String keyText = Base64.encodeToString(databaseKey, Base64.DEFAULT);
            return TrFrameworkDatabase.getNamedDatabase(context, keyText);
        }
    }

    /**
     * Only autoSync is applied, and only when it is set. A null options object or a null autoSync
     * leaves the stored autosync setting as it was.
     */
    private void applyInitOptions(InitOptions options) {
        if (options != null) {
            if (options.autoSync != null) {
                setAutosyncEnabled(options.autoSync.booleanValue());
            }
        }
    }

    /**
     * Last install step. It marks the session FinalizeInstall, reports progress, and lets the
     * result of a manual activity sync complete the step.
     */
    private void finalizeInstall(InstallSession installSession, StepListener progress, ErrorCallback complete) {
        if (installSession.state.ordinal() > InstallSession.InstallState.FinalizeInstall.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.state = InstallSession.InstallState.FinalizeInstall;
        CallbackRunner.invokeAsync(progress, installSession);

        runActivitySync(complete);
    }

    /**
     * Stores the device sighting with the broker time as the last assignment, zeroes the attempt
     * counter, and then chains an activity sync, a geolocation sync and recordAttemptCount. The
     * first error in that chain completes the step.
     */
    private void confirmAssignment(final InstallSession installSession,
                                   StepListener progress,
                                   final ErrorCallback complete) {
        if (installSession.state.ordinal() > InstallSession.InstallState.ConfirmAssignmentOnServer.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        // Reads installSession.transport, which runProgramBroker filled in earlier in the step
        // list.
        TrFrameworkDatabase.getSharedInstance().setLastDeviceAssignment(installSession.device.sighting, installSession.transport.brokerTime);
        installSession.attempts = 0;
        installSession.state = InstallSession.InstallState.ConfirmAssignmentOnServer;
        CallbackRunner.invokeAsync(progress, installSession);

        runActivitySync(new ErrorCallback() {
            @Override
            public void onComplete(FrameworkError error) {
                syncGeoAfterConfirm(complete, installSession, error);
            }
        });
    }

    /**
     * Runs after every step. An error ends the install with that error. Cancellation is checked
     * only here, between steps, so a step already running finishes before a cancel takes effect
     * and is then reported as TRFrameworkErrorUserCancelled.
     */
    private void onInstallStepDone(ResultCallback completion, InstallSession session, ArrayList<OperationStep> steps, StepListener progress, FrameworkError errorInfo) {

        if (errorInfo != null) {
            ResultDispatcher.dispatch(completion, session, errorInfo);
            return;
        }

        if (session.isCancelled()) {
            errorInfo = new FrameworkError(ErrorCode.TRFrameworkErrorUserCancelled);
            ResultDispatcher.dispatch(completion, session, errorInfo);
            return;
        }

        runNextStep(steps, session, progress, completion);
    }

    /**
     * First install step. Discovery is paused while the broker is programmed over a device
     * session. The callback hands the device back to the scanner, stores the returned record and
     * completes the step.
     */
    private void runProgramBroker(final InstallSession installSession,
                                  StepListener progress,
                                  final ErrorCallback complete) {
        if (installSession.state.ordinal() > InstallSession.InstallState.ProgramBroker.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.state = InstallSession.InstallState.ProgramBroker;
        CallbackRunner.invokeAsync(progress, installSession);
        scanner.pauseDiscovery();
        DeviceSession.programBroker(installSession.device, buildRequestContext(), installSession.pinCode, installSession.createTransport(),
                (brokerInfo, error) -> onProgramBrokerDone(installSession, complete, brokerInfo, error));
    }

    /**
     * The device entity is persisted only when programming succeeded and returned a record.
     */
    private void onProgramBrokerDone(InstallSession installSession, ErrorCallback complete, DeviceRecord brokerInfo, FrameworkError error) {
        scanner.resetDevice(installSession.device);
        if (error == null && brokerInfo != null) {
            DeviceEntity entity = DeviceEntity.fromDeviceRecord(brokerInfo);
            TrFrameworkDatabase.getSharedInstance().putEntity(DeviceEntity.class, entity);
        }

        // Assigned whatever the outcome. On an error the step list stops before any later step
        // reads transport.
        installSession.transport = brokerInfo;
        CallbackDispatcher.dispatch(complete, error);
    }

    /**
     * Starts an inventory transfer to the server with the broker's transport. The started flag is
     * cleared first, so it is true only after a transfer that succeeded.
     */
    private void transferInventory(final InstallSession installSession,
                                   StepListener progress,
                                   final ErrorCallback complete) {
        if (installSession.state.ordinal() > InstallSession.InstallState.TransferInventory.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.started = false;
        installSession.state = InstallSession.InstallState.TransferInventory;
        CallbackRunner.invokeAsync(progress, installSession);
        ServerSync.getInstance().transferInventory(installSession.getTransport(),
                error -> onTransferInventoryDone(installSession, complete, error));
    }

    /**
     * On success it fetches remote programming for the session's owner. The next step,
     * remoteProgram, reads a remote programming cookie from the database.
     */
    private static void syncAfterAssignment(ErrorCallback complete, InstallSession installSession, FrameworkError error) {
        if (error != null) {
            CallbackDispatcher.dispatch(complete, error);
        } else {
            ServerSync.getInstance().fetchRemoteProgramming(installSession.owner.getOwnerId(), complete);
        }
    }

    /**
     * On success it syncs geolocation with a null first argument and then records the attempt
     * count. On failure it passes the activity sync error straight to the step.
     */
    private static void syncGeoAfterConfirm(final ErrorCallback complete, final InstallSession installSession, FrameworkError error) {
        if (error != null) {
            CallbackDispatcher.dispatch(complete, error);
        } else {
            ServerSync.getInstance().syncGeoLocation(null, new ErrorCallback() {
                @Override
                public void onComplete(FrameworkError error) {
                    recordAttemptCount(installSession, complete, error);
                }
            });
        }
    }

    /**
     * Drives the step list as a chain of callbacks rather than a loop. Each call removes the head
     * step and runs it, and that step's completion returns here through onInstallStepDone. With
     * the seven steps that installDevice builds, seven calls run steps and the eighth finds the
     * list empty and reports success with a null error.
     */
    private void runNextStep(final ArrayList<OperationStep> steps, InstallSession session, final StepListener progress, final ResultCallback completion) {

        if (steps.size() == 0) {
            ResultDispatcher.dispatch(completion, session, null);
            return;
        }

        // Removing from the list mutates it. installDevice builds a new list for each install, so
        // no two installs share it.
        OperationStep step = steps.remove(0);
        ErrorCallback stepDone = new ErrorCallback() {
            @Override
            public void onComplete(FrameworkError errorInfo) {
                onInstallStepDone(completion, session, steps, progress, errorInfo);
            }
        };

        SafeCallInvoker.safeInvoke(step, session, progress, stepDone);
    }


    interface OperationStep {
        void execute(InstallSession session, StepListener progress, ErrorCallback complete);
    }

    /**
     * Runs on the background thread that getDeviceNames starts, and the callback is invoked on
     * that thread. The name-to-serial map keeps the last cookie for a repeated device name. A
     * device whose name has no cookie gets a null assigned serial, because HashMap.get returns
     * null.
     */
    private static void collectDeviceNames(final Owner owner, final DeviceNameListCallback deviceNameListCallback) {
        ArrayList<AccessCookie> cookies = TrFrameworkDatabase.getSharedInstance().getCookiesWithDeviceName();
        HashMap<String, Long> serialMap = new HashMap<>();

        for (AccessCookie c : cookies) {
            serialMap.put(c.getDeviceName(), c.getSerialNumber());
        }

        ArrayList<BeaconDevice> result = TrFrameworkDatabase.getSharedInstance().getOwnerDeviceNames(owner);
        for (BeaconDevice device : result) {
            device.setOwner(owner);
            Long serialNumber = serialMap.get(device.getDeviceName());
            device.setAssignedDeviceSerial(serialNumber);
        }

        notifyDeviceNameList(result, deviceNameListCallback);
    }

    /**
     * Wraps the step's completion in a manual activity sync. If another sync is active, startSync
     * reports TRFrameworkErrorSyncActive to that completion instead.
     */
    private void runActivitySync(ErrorCallback complete) {
        SyncJob job = SyncJob.createManual(SyncType.TRSyncTypeActivity);
        job.setListener(complete);
        startSync(job);
    }

    /**
     * Refuses to reset while authorization, a sync or any device session with a handle is active.
     * With no instance, those checks are skipped. The singleton is cleared whatever error the
     * database call returns, so initFramework can create a new one afterwards.
     */
    public static FrameworkError resetFramework(Context context) {
        FrameworkController c = getInstance();
        if (c != null) {
            if (c.isAuthorizing()) {
                return FrameworkError.invalidApiCall("resetSharedFramework", "Authorization in progress");
            }

            if (c.getSyncRequest() != null) {
                return new FrameworkError(ErrorCode.TRFrameworkErrorSyncActive);
            }

            ArrayList<AccessDevice> active = c.getActiveDevices();
            if (active != null && active.size() > 0) {
                return new FrameworkError(ErrorCode.TRFrameworkErrorDeviceActive);
            }
        }

        FrameworkError error = TrFrameworkDatabase.getDatabase(context);
        instance = null;
        return error;
    }

    /**
     * Example: an error for which isDeviceExists is true completes the step with no error but
     * leaves started false. No error sets started true, and any other error is passed on with
     * started false.
     */
    private static void onTransferInventoryDone(final InstallSession installSession, final ErrorCallback complete, FrameworkError error) {
        boolean started;
        if (error != null) {
            // An already existing device is not reported as an error, but the install is not marked as started
            if (error.isDeviceExists()) {
                error = null;
            }
            started = false;
        } else {
            started = true;
        }

        installSession.started = started;
        CallbackDispatcher.dispatch(complete, error);
    }

    /**
     * On success, attempts becomes the number of stored cookies of the same type number that
     * shouldAutosync counts.
     */
    private static void recordAttemptCount(InstallSession installSession, ErrorCallback complete, FrameworkError error) {
        if (error == null) {
            installSession.attempts = TrFrameworkDatabase.getSharedInstance().countCookiesOfType(52);
            CallbackDispatcher.dispatch(complete, error);
        } else {
            CallbackDispatcher.dispatch(complete, error);
        }
    }

    /**
     * Puts back the auth cookie the device had before the verification open. The step's outcome
     * depends only on the open's error.
     */
    private static void finishVerifyInstall(InstallSession installSession, AccessCookie cookie, ErrorCallback complete, AccessDevice device, boolean success, FrameworkError error) {
        installSession.device.setAuthCookie(cookie);

        CallbackDispatcher.dispatch(complete, error);
    }

    /**
     * Checks are made in a fixed order, and the first that applies decides the result. Autosync
     * must be enabled, the framework authorized, and no install, flash or payload request active.
     * After that, any one of these starts a sync: a key that is not updated, pending tr_tracking
     * rows, zero auth cookies, or a credential sync older than the interval.
     */
    private boolean shouldAutosync() {

        String skipMessage;
        if (!isAutosyncEnabled()) {
            skipMessage = "Autosync is disabled, skipping autosync";
        } else if (!isAuthorized()) {
            skipMessage = "Framework is not authorized, skipping autosync";
        } else if (installSession != null) {
            skipMessage = "There is an active install, skipping autosync";
        } else if (flashContext != null) {
            skipMessage = "There is an active flash, skipping autosync";
        } else if (payloadContext != null) {
            skipMessage = "There is an active payload request, skipping autosync";
        } else {
            if (!isKeyUpdated()) {
                skipMessage = "Key is not updated, shouldAutosync = YES";
                FrameworkLogger.logDebug(FrameworkController.class, "shouldAutosync", skipMessage);
                return true;
            }
            int pending = TrFrameworkDatabase.getSharedInstance().countRows("tr_tracking", null);
            if (pending > 0) {
                skipMessage = "There are " + pending + " pending tracking records, shouldAutosync = YES";
                FrameworkLogger.logDebug(FrameworkController.class, "shouldAutosync", skipMessage);
                return true;
            }

            int activeAuthCookies = TrFrameworkDatabase.getSharedInstance().countCookiesOfType(52);
            if (activeAuthCookies == 0) {
                skipMessage = "There are zero auth cookies, shouldAutosync = YES";
                FrameworkLogger.logDebug(FrameworkController.class, "shouldAutosync", skipMessage);
                return true;
            } else {
                // Example: with a 15-minute interval the limit is 900000 ms. A last credential
                // sync 20 minutes ago gives 1200000 ms, so a sync starts. onNoDevicesFound sets
                // the last sync time to 0, which makes the difference larger than any normal
                // interval.
                long timeNow = System.currentTimeMillis();
                long lastSyncTime = TrFrameworkDatabase.getSharedInstance().getLastCredentialSyncTime();

                long timeDifference = timeNow - lastSyncTime;
                long intervalMilliseconds = getAutosyncIntervalMinutes() * 60 * 1000;
                if (timeDifference > intervalMilliseconds) {
                    skipMessage = "Time since last credential sync: " + timeDifference + " , shouldAutosync = YES";
                    FrameworkLogger.logDebug(FrameworkController.class, "shouldAutosync", skipMessage);
                    return true;
                }

                skipMessage = "Nothing to trigger an autosync, skipping.";
            }
        }
        FrameworkLogger.logDebug(FrameworkController.class, "shouldAutosync", skipMessage);
        return false;
    }

    /**
     * Returns null until initFramework succeeds and after resetFramework.
     */
    public static FrameworkController getInstance() {
        return instance;
    }

    /**
     * Returns null when the framework is not initialized.
     */
    static FileStore getFileStore() {
        FrameworkController c = getInstance();
        return (c != null) ? c.fileStore : null;
    }


    /**
     * Authorization is the presence of a valid token in the database, not the authorizing flag.
     */
    public boolean isAuthorized() {
        return TrFrameworkDatabase.getSharedInstance().hasValidKpinToken();
    }

    /**
     * Synchronized, so the flag written in setAuthorizationCode and in its server callback is seen
     * by callers on other threads.
     */
    private synchronized boolean isAuthorizing() {
        return authorizing;
    }

    private synchronized void beginAuthorization() {
        authorizing = true;
    }

    private synchronized void endAuthorization() {
        authorizing = false;
    }

    /**
     * Internal operation to open the lock with the expected cookie to verify the install.
     */
    private void open(final InstallSession installSession, StepListener progress, final ErrorCallback complete) {
        // Completes without an open when the session is already past OpenLock.
        if (installSession.state.ordinal() > InstallSession.InstallState.OpenLock.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.failed = false;
        installSession.state = InstallSession.InstallState.OpenLock;
        CallbackRunner.invokeAsync(progress, installSession);

        // The expected cookie is looked up by the serial number that broker programming returned
        // in transport.
        AccessCookie cookie = TrFrameworkDatabase.getSharedInstance().getSerialCookie(installSession.transport.serialNumber);
        String expCookieStr = ByteStrings.toStringOrEmpty(cookie);
        FrameworkLogger.logInfo(FrameworkController.class, "verifyInstall", "Expected KDP: " + expCookieStr);

        // With no stored cookie, or one without data, the step succeeds without opening the lock.
        if (cookie == null || cookie.getData() == null) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.failed = true;
        // The device's current cookie is saved and the expected one swapped in for the open.
        // finishVerifyInstall restores the saved cookie whatever the result.
        final AccessCookie savedCookie = installSession.device.getAuthCookie();
        installSession.device.setAuthCookie(cookie);

        // checkRtc is false, so a failed verification open is not retried through an RTC update.
        requestOpen(installSession.device, installSession.pinCode, false,
                (device, success, error) -> finishVerifyInstall(installSession, savedCookie, complete, device, success, error));
    }

    /**
     * Internal operation to remote program.
     */
    private void remoteProgram(final InstallSession installSession,
                               StepListener progress,
                               final ErrorCallback complete) {
        // Completes without programming when the session is already past AssignModuleToProperty.
        if (installSession.state.ordinal() > InstallSession.InstallState.AssignModuleToProperty.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        // finished is cleared here and set true only by finishRemoteProgram after programming and
        // verification both succeed.
        installSession.finished = false;
        installSession.state = InstallSession.InstallState.AssignModuleToProperty;
        CallbackRunner.invokeAsync(progress, installSession);

        RemoteProgrammingCookie programming = TrFrameworkDatabase.getSharedInstance().getRemoteProgrammingCookie(installSession.device.getSerialNumberAsLong());
        // A missing programming cookie, empty program data or a missing updated system code all
        // let the step succeed without programming the device.
        if (programming == null) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        byte[] programData = programming.getData();
        final Long newSystemCode = programming.getUpdatedSystemCode();
        if (programData == null || programData.length == 0 || newSystemCode == null) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        DeviceSession.ErrorCallback programCallback = new DeviceSession.ErrorCallback() {
            @Override
            public void onError(FrameworkError errorInfo) {
                finishAssignModule(complete, newSystemCode, installSession, errorInfo);
            }
        };

        DeviceSession.remoteProgram(installSession.device, buildRequestContext(), installSession.pinCode, programData, programCallback);
    }

    /**
     * After programming succeeds, the device is verified against the cookie for the new system
     * code. The cookie and system code are swapped onto the device for the check. A missing cookie
     * or cookie data fails the step with "Remote Programming Failed".
     */
    private void finishAssignModule(ErrorCallback completion, Long newSystemCode, InstallSession session, FrameworkError errorInfo) {
        if (errorInfo != null) {
            CallbackDispatcher.dispatch(completion, errorInfo);
            return;
        }

        AccessCookie assignCookie = TrFrameworkDatabase.getSharedInstance().getSystemCookie(newSystemCode);
        String expCookieStr = ByteStrings.toStringOrEmpty(assignCookie);
        FrameworkLogger.logInfo(FrameworkController.class, "assignModuleToProperty", "Expected KOP: " + expCookieStr);

        if (assignCookie == null) {
            CallbackDispatcher.dispatch(completion, FrameworkError.undefinedWithMessage("Remote Programming Failed"));
            return;
        }

        byte[] expCookieData = assignCookie.getData();
        if (expCookieData == null) {
            CallbackDispatcher.dispatch(completion, FrameworkError.undefinedWithMessage("Remote Programming Failed"));
            return;
        }

        // Only the auth cookie is restored afterwards, in finishRemoteProgram. The new peripheral
        // system code stays on the device object.
        AccessCookie kopCookie = session.device.getAuthCookie();
        session.device.setAuthCookie(assignCookie);
        session.device.setPeripheralSystemCode(newSystemCode);

        DeviceSession.ErrorCallback verifyErrorCallback = new DeviceSession.ErrorCallback() {
            @Override
            public void onError(FrameworkError errorInfo) {
                finishRemoteProgram(session, kopCookie, completion, errorInfo);
            }
        };

        DeviceSession.verifyAuthPermission(session.device, buildRequestContext(), session.pinCode, verifyErrorCallback);
    }

    /**
     * Stores a device entity built from the session, records an event for tr_device_entity, and
     * then runs an activity sync followed by the remote programming fetch in syncAfterAssignment.
     */
    private void assignRoomOnServer(final InstallSession installSession, StepListener progress, final ErrorCallback complete) {
        if (installSession.state.ordinal() > InstallSession.InstallState.AssignRoomOnServer.ordinal()) {
            CallbackDispatcher.dispatch(complete, null);
            return;
        }

        installSession.state = InstallSession.InstallState.AssignRoomOnServer;
        CallbackRunner.invokeAsync(progress, installSession);

        DeviceEntity entity = DeviceEntity.fromInstallSession(installSession);
        TrFrameworkDatabase.getSharedInstance().putEntity(DeviceEntity.class, entity);

        TrFrameworkDatabase.getSharedInstance().recordEvent("tr_device_entity", "After Assignment");

        ErrorCallback errorCallback = new ErrorCallback() {
            @Override
            public void onComplete(FrameworkError errorInfo) {
                syncAfterAssignment(complete, installSession, errorInfo);
            }
        };
        runActivitySync(errorCallback);
    }

    /**
     * The saved cookie is restored before the error check, so the device gets its cookie back on
     * both paths.
     */
    private void finishRemoteProgram(InstallSession installSession, AccessCookie kopCookie, ErrorCallback completion, FrameworkError errorInfo) {
        installSession.device.setAuthCookie(kopCookie);
        if (errorInfo != null) {
            CallbackDispatcher.dispatch(completion, errorInfo);
        } else {
            SessionData brokerSystem = installSession.device.sighting;
            // The %08X format pads the system code to eight uppercase hex digits, for example
            // 0x1A2B is logged as 00001A2B.
            FrameworkLogger.logInfo(FrameworkController.class,
                    "assignModuleToProperty",
                    String.format(Locale.US, "Broker System Code after Remote Program: %08X", Long.valueOf(brokerSystem.systemCode)));
            // On success it records the programming with the sighting and broker time, adds a
            // completion for the owner, and logs an event before the step completes.
            TrFrameworkDatabase.getSharedInstance().recordRemoteProgramming(installSession.device.sighting, installSession.transport.brokerTime);
            TrFrameworkDatabase.getSharedInstance().addRemoteProgrammingCompletion(brokerSystem, installSession.owner.getOwnerId());

            TrFrameworkDatabase.getSharedInstance().recordEvent("tr_remote_programming_completion", "After remote program");

            installSession.finished = true;
            CallbackDispatcher.dispatch(completion, null);
        }
    }

    /**
     * Final completion of installDevice. It logs the time elapsed since installDevice started and
     * reports the outcome on the main thread.
     */
    private void onInstallDeviceFinished(TimeSpan timeSpan, ResultCallback completion, InstallSession session, InstallSession reportedSession, FrameworkError error) {
        timeSpan.restartEnd();
        long deviceInstallTimeSpan = timeSpan.getDuration();
        FrameworkLogger.logInfo(FrameworkController.class, "installDevice", "Install took " + deviceInstallTimeSpan + " Millis");
        installSession = null;
        ResultDispatcher.dispatchOnMainThread(completion, session, error);
    }

    private void notifyOwnerList(ArrayList<Owner> owners, FrameworkError e, OwnerListCallback ownerListCallback) {

        if (ownerListCallback != null) {
            try {
                ownerListCallback.onOwners(owners, e);
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(FrameworkController.class, "notifyOwnerListDelegate", ex);
            }
        }
    }

    /**
     * A null callback is ignored. On the main thread the callback runs directly. On any other
     * thread this method posts itself to the main looper, and the posted call then takes the
     * direct path. Exceptions from the callback are logged rather than thrown.
     */
    private void notifyError(FrameworkError error, ErrorCallback callback) {

        if (callback != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onComplete(error);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyError(error, callback);
                        }
                    });
                }
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(FrameworkController.class, "notifyErrorDelegate", ex);
            }
        }
    }

    /**
     * success is derived only from the error being null.
     */
    final void notifyOpen(final OpenCallback callback, final AccessDevice device, final FrameworkError error) {
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                callback.onOpened(device, error == null, error);
            }
        });
    }

    /**
     * Initializes framework.
     *
     * @param context      Application context used to retrieve needed resources.
     * @param userPassword Password: should be a user token or application set password. Used to encrypt the database.
     * @return null if success, otherwise an error
     */
    public static synchronized FrameworkError initFramework(Context context, String userPassword) {
        return initFrameworkWithHandler(context, userPassword, null);
    }

    /**
     * Initializes framework.
     *
     * @param context      Application context used to retrieve needed resources.
     * @param userPassword Password: should be a user token or application set password. Used to encrypt the database.
     * @param initOptions  Options to apply during init.
     * @return null if success, otherwise an error
     */
    public static synchronized FrameworkError initFrameworkWithHandler(Context context, String userPassword, InitOptions initOptions) {
        if (instance != null) {
            return FrameworkError.invalidApiCall("initFramework", "Framework already initialized.");
        }

        if (userPassword == null) {
            return FrameworkError.invalidParam("userPassword", "User password must not be nil");
        }

        FrameworkError databaseError = createDatabaseKey(context, userPassword);
        if (databaseError != null) {
            return databaseError;
        }

        ServerSync.initialize(context);
        //sets singleton instance
        instance = new FrameworkController(context);

        instance.applyInitOptions(initOptions);
        instance.triggerAutosync("TRSyncTriggerAfterFrameworkInit");

        // Logged through logFramework, so once the instance exists the Bluetooth state also
        // becomes a database log record.
        String stateString = BluetoothStateReceiver.stateToString(instance.getBluetoothState());
        FrameworkController.logFramework(FrameworkController.class, "initFramework", "Bluetooth state: " + stateString);
        return null;
    }

    /**
     * Always logs the message formatted with Locale.US. When the framework is initialized, it also
     * stores the message as a database log record with event type 0 and no details.
     */
    static void logFramework(Class sourceClass, String sourceMethod, String formatString, Object... formatArgs) {
        String message = String.format(Locale.US, formatString, formatArgs);
        FrameworkLogger.logDebug(sourceClass, sourceMethod, message);
        FrameworkController c = FrameworkController.getInstance();
        if (c != null) {
            message = formatString;
            if (formatArgs != null) {
                message = String.format(Locale.US, formatString, formatArgs);
            }
            final long frameworkLogEvent = 0;
            c.logEvent(sourceClass.getName(), sourceMethod, frameworkLogEvent, message, null);
        }
    }

    /**
     * The last autosync time is stored before startSync runs. An automatic job rejected because
     * another sync is active still updates it, and its error reaches logAutosyncResult.
     */
    final void triggerAutosync(String syncTrigger) {
        FrameworkLogger.logDebug(FrameworkController.class, "autosync", "Checking autosync: " + syncTrigger);
        if (shouldAutosync()) {
            SyncJob job = SyncJob.createAutomatic(syncTrigger);

            ErrorCallback complete = new ErrorCallback() {
                @Override
                public void onComplete(FrameworkError errorInfo) {
                    logAutosyncResult(errorInfo);
                }
            };

            job.setListener(complete);
            TrFrameworkDatabase.getSharedInstance().setLastAutoSyncTime(System.currentTimeMillis());
            startSync(job);
        }
    }

    /**
     * Zeroing the last credential sync time makes the time test in shouldAutosync pass, provided
     * the earlier checks allow a sync and auth cookies exist.
     */
    private void onNoDevicesFound() {
        TrFrameworkDatabase.getSharedInstance().setLastCredentialSyncTime(0L);
        triggerAutosync("TRSyncTriggerAfterNoDevicesFound");
    }

    private void onDiscoveryStarted() {
        triggerAutosync("TRSyncTriggerAfterDiscoveryStarted");
    }

    /**
     * Broadcasts the result locally under trframework.AutoSyncStatus. On success the AutoSyncError
     * extra is null.
     */
    private void logAutosyncResult(FrameworkError result) {
        String errorInfoStr = ByteStrings.toStringOrEmpty(result);
        String logMessage = "Autosync complete: " + errorInfoStr;
        FrameworkLogger.logDebug(FrameworkController.class, "autosync", logMessage);

        Intent intent = new Intent("trframework.AutoSyncStatus");
        intent.putExtra("AutoSyncError", result);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Builds new settings from the stored values on each call, so a changed timeout or retry count
     * applies to the next device operation.
     */
    ConnectionSettings buildRequestContext() {
        ConnectionSettings settings = new ConnectionSettings(appContext);
        settings.connectTimeout = getConnectTimeout();
        settings.receiveTimeout = getCommandTimeout();
        settings.maxConnectionAttempts = getConnectRetries();
        settings.locationSource = getLocationSource();
        settings.maxRetries = getCommandRetries();
        return settings;
    }

    public final ArrayList<Feature> getCapabilities() {
        return Feature.all();
    }

    public final void getDeviceNames(final Owner owner, final DeviceNameListCallback deviceNameListCallback) {
        // Without installer permission, the callback receives an empty list at once on the
        // caller's thread.
        if (!hasInstallerPermission()) {
            notifyDeviceNameList(new ArrayList<>(), deviceNameListCallback);
            return;
        }

        ThreadUtil.runInBackground(() -> collectDeviceNames(owner, deviceNameListCallback));
    }

    /**
     * Runs on the caller's thread. The reported error is always null.
     */
    public final void getOwners(OwnerListCallback ownerListCallback) {
        ArrayList<Owner> owners = new ArrayList<>();
        for (OwnerData o : TrFrameworkDatabase.getSharedInstance().getOwners()) {
            owners.add(new Owner(o));
        }
        notifyOwnerList(owners, null, ownerListCallback);
    }

    public void logEvent(String className, String methodName, long eventType, String message, String details) {
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        db.addLogRecord(className, methodName, eventType, db.getSessionId(), message, details);
    }

    /**
     * The callback goes in as the task's only parameter. FrameworkAsyncTask reports the reset
     * result through notifyError once the task finishes.
     */
    public final void clearAllData(ErrorCallback callback) {
        new ResetTask(this).execute(new ErrorCallback[]{callback});
    }

    public final void requestOpen(AccessDevice device, String pinCode, boolean checkRtc, OpenCallback callback) {
        // Discovery is paused for the open. OpenRequestCallback or RtcUpdateOpenCallback resumes
        // it when the open ends, but not on the path that retries through an RTC update.
        scanner.pauseDiscovery();
        DeviceSession.requestOpen(device, buildRequestContext(), pinCode, new OpenRequestCallback(this, checkRtc, pinCode, callback));
    }

    /**
     * The observer and start time are set before the checks, so a rejected job still has start and
     * end times. Rejections, for no initialized database or for an active sync, reach the job's
     * listener through notifyError.
     */
    public final void startSync(final SyncJob job) {
        job.setObserver(getSyncObserver());
        job.setStartTime(System.currentTimeMillis());

        if (!TrFrameworkDatabase.getSharedInstance().isInitialized()) {
            FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorApiNotInitialized);
            job.setEndTime(System.currentTimeMillis());
            notifyError(error, job.getListener());
            return;
        }

        if (syncRequest != null) {
            FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorSyncActive);
            job.setEndTime(System.currentTimeMillis());
            notifyError(error, job.getListener());
            return;
        }

        final long startTime = System.currentTimeMillis();
        syncRequest = job;
        ServerSync.getInstance().executeSync(job, new ErrorCallback() {
            @Override
            public void onComplete(FrameworkError errorInfo) {
                // Cleared before the listener runs, so a listener may start another sync straight
                // away.
                syncRequest = null;
                boolean credentialsChanged = job.includesCredentials();
                // An unauthorized or deactivated error clears the stored credentials. That counts
                // as a credential change, so the scanner reloads and the credential sync time
                // moves forward.
                if (errorInfo != null && (FrameworkError.isUnauthorized(errorInfo) || FrameworkError.isDeactivated(errorInfo))) {
                    credentialsChanged = true;
                    TrFrameworkDatabase.getSharedInstance().clearCredentials();
                }

                if (credentialsChanged) {
                    scanner.reloadCredentialsFromDb();
                    TrFrameworkDatabase.getSharedInstance().setLastCredentialSyncTime(System.currentTimeMillis());
                }

                FrameworkLogger.logLong(getClass(), startTime, "executeSync");
                job.setEndTime(System.currentTimeMillis());
                long duration = job.getDuration();
                FrameworkLogger.logDebug(getClass(), "requestSyncWithServer", "Sync took: " + duration);
                notifyError(errorInfo, job.getListener());
            }
        });
    }

    public int getFeatureLevel() {
        return TrFrameworkDatabase.getSharedInstance().getFeatureLevel();
    }

    /**
     * Only device sessions with a non-null device handle count as active. resetFramework refuses
     * to run while this list is non-empty.
     */
    public final ArrayList<AccessDevice> getActiveDevices() {
        ArrayList<DeviceSession> sessions = DeviceSession.getAllSessions();
        ArrayList<AccessDevice> devices = new ArrayList<>();
        for (DeviceSession session : sessions) {
            if (session.getDeviceHandle() != null) {
                devices.add(session.getDeviceHandle());
            }
        }
        return devices;
    }

    /**
     * Parameters are validated in order, and only the first failure is reported. After the checks,
     * authorizing is set before the database is touched. The sync URL and derived key material are
     * written before the server call, whatever that call returns. The authorizing flag is cleared
     * when the server responds, and a successful authorization triggers autosync.
     */
    public final void setAuthorizationCode(String authorizationCode, String syncUrl, String pinCode, final ErrorCallback callback) {
        FrameworkError error;
        if (ByteStrings.isEmpty(authorizationCode)) {
            error = FrameworkError.invalidParam("authorizationCode", "authorizationCode is nil");
        } else if (ByteStrings.isEmpty(syncUrl)) {
            error = FrameworkError.invalidParam("syncUrl", "syncUrl is nil");
        } else if (ByteStrings.isEmpty(pinCode)) {
            error = FrameworkError.invalidParam("pinCode", "pinCode is nil");
        } else if (isAuthorizing()) {
            error = FrameworkError.invalidApiCall("setAuthorizationCode", "Authorization in progress");
        } else if (isAuthorized()) {
            error = new FrameworkError(ErrorCode.TRFrameworkErrorAlreadyAuthorized);
        } else {
            error = null;
        }

        if (error != null) {
            notifyError(error, callback);
            return;
        }

        beginAuthorization();
        // Both the salt and the PIN are UTF-16LE encoded, so each character takes two bytes. The
        // 36-character salt gives 72 bytes.
        byte[] salt = CipherUtil.toUtf16LeBytes("ElectronicKeyWebApplicationInterface");
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        db.setSyncUrl(syncUrl);

        // The authentication key and hash are the first 16 bytes of a single and double hash
        // over authorization code, salt and PIN.
        byte[] codeBytes = new Base32().decode(authorizationCode);
        byte[] pinBytes = CipherUtil.toUtf16LeBytes(pinCode);
        // Example: a 16-character Base32 code decodes to 10 bytes, and a PIN of four characters
        // gives 8 bytes. The combined buffer is 10 + 72 + 8 = 90 bytes, in that order.
        byte[] combined = new byte[codeBytes.length + salt.length + pinBytes.length];
        ByteReader.copyBytes(codeBytes, 0, combined, 0, codeBytes.length);
        int offset = codeBytes.length;
        ByteReader.copyBytes(salt, 0, combined, offset, salt.length);
        ByteReader.copyBytes(pinBytes, 0, combined, offset + salt.length, pinBytes.length);
        byte[] firstHash = CipherUtil.sha256(combined);
        byte[] secondHash = CipherUtil.sha256(firstHash);
        byte[] authenticationKey = new byte[16];
        ByteReader.copyBytes(firstHash, 0, authenticationKey, 0, 16);
        byte[] authenticationHash = new byte[16];
        ByteReader.copyBytes(secondHash, 0, authenticationHash, 0, 16);
        db.setAuthenticationKey(authenticationKey);
        db.setAuthenticationHash(authenticationHash);

        ServerSync.getInstance().authorize(new ErrorCallback() {
            @Override
            public void onComplete(FrameworkError errorInfo) {
                endAuthorization();
                notifyError(errorInfo, callback);
                if (errorInfo == null) {
                    triggerAutosync("TRSyncTriggerAfterAuthentication");
                }
            }
        });
    }

    public final SyncJob getSyncRequest() {
        return syncRequest;
    }

    public final void setAutosyncEnabled(boolean enabled) {
        TrFrameworkDatabase.getSharedInstance().setAutosyncEnabled(enabled);
    }

    public final Integer getBluetoothState() {
        return BluetoothUtil.getState(appContext);
    }

    public final void setLogLevel(int level) {
        TrFrameworkDatabase.getSharedInstance().setLogLevel(level);
    }

    public final long getConnectTimeout() {
        return TrFrameworkDatabase.getSharedInstance().getConnectTimeout();
    }

    public final void setSyncObserver(SyncObserver observer) {
        syncObserver = observer;
    }

    public final int getConnectRetries() {
        return TrFrameworkDatabase.getSharedInstance().getConnectRetries();
    }

    public final long getCommandTimeout() {
        return TrFrameworkDatabase.getSharedInstance().getCommandTimeout();
    }

    /**
     * The caller's minimum RSSI is overwritten with the stored scan threshold. Discovery start
     * and no-devices events are routed to autosync.
     */
    public final void startScanning(ScanConfig settings) {
        // The caller's settings object is modified in place before discovery starts.
        settings.rssiMin = getScanRssiThreshold();
        settings.startCallback = () -> onDiscoveryStarted();
        settings.stopCallback = () -> onNoDevicesFound();
        scanner.startDiscovery(settings, buildRequestContext());
    }

    public final int getCommandRetries() {
        return TrFrameworkDatabase.getSharedInstance().getCommandRetries();
    }

    public final void stopScanning() {
        scanner.stopDiscovery();
    }

    public final int getAutosyncIntervalMinutes() {
        return TrFrameworkDatabase.getSharedInstance().getAutosyncInterval();
    }

    public final int getRssiThreshold() {
        return TrFrameworkDatabase.getSharedInstance().getRssiThreshold();
    }

    public final LocationSource getLocationSource() {
        return locationSource;
    }

    public final void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public final ArrayList<HostSession> getAvailableDevices() {
        return HostSession.getSessions();
    }

    public final int getScanRssiThreshold() {
        return TrFrameworkDatabase.getSharedInstance().getScanRssiThreshold();
    }

    public final SyncObserver getSyncObserver() {
        return syncObserver;
    }

    public final String getInstallationId() {
        return TrFrameworkDatabase.getSharedInstance().getInstallationId();
    }

    /**
     * Example: feature level 0 supports nothing. Level 1 or higher supports BeaconLogging and
     * GeolocationSync. Every other feature is unsupported at any level.
     */
    public boolean isFeatureSupported(Feature feature) {
        int level = getFeatureLevel();
        switch (feature) {
            case BeaconLogging:
            case GeolocationSync:
                return level >= 1;
            default:
                return false;
        }
    }

    public final void installDevice(final InstallSession session, String pinCode, StepListener progress, final ResultCallback completion) {
        // Without installer permission, the install fails before the PIN or the cancel flag is
        // touched.
        if (!hasInstallerPermission()) {
            ResultDispatcher.dispatchOnMainThread(completion, session, FrameworkError.notPermitted("installDevice"));
            return;
        }

        session.pinCode = pinCode;
        session.setCancelled(false);
        // The timer starts before the initialization and sync checks.
        final TimeSpan timeSpan = new TimeSpan();
        timeSpan.restartStart();

        if (!TrFrameworkDatabase.getSharedInstance().isInitialized()) {
            ResultDispatcher.dispatchOnMainThread(completion, session, new FrameworkError(ErrorCode.TRFrameworkErrorApiNotInitialized));
            return;
        }

        if (syncRequest != null) {
            ResultDispatcher.dispatchOnMainThread(completion, session, new FrameworkError(ErrorCode.TRFrameworkErrorSyncActive));
            return;
        }

        // Scanning is stopped for the whole install rather than paused.
        stopScanning();
        // The order matters. Broker programming fills transport, which confirmAssignment and open
        // read. assignRoomOnServer fetches the remote programming that remoteProgram reads.
        ArrayList<OperationStep> steps = new ArrayList<>();
        steps.add((r, stepProgress, stepComplete) -> runProgramBroker(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> transferInventory(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> assignRoomOnServer(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> remoteProgram(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> confirmAssignment(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> open(r, stepProgress, stepComplete));
        steps.add((r, stepProgress, stepComplete) -> finalizeInstall(r, stepProgress, stepComplete));
        installSession = session;
        runNextStep(steps, session, progress, (r, error) -> onInstallDeviceFinished(timeSpan, completion, session, r, error));
    }

    public final boolean isAutosyncEnabled() {
        return TrFrameworkDatabase.getSharedInstance().isAutosyncEnabled();
    }

    public final boolean hasInstallerPermission() {
        return TrFrameworkDatabase.getSharedInstance().hasInstallerPermission();
    }

    public final boolean isKeyUpdated() {
        return TrFrameworkDatabase.getSharedInstance().isKeyUpdated();
    }

    /**
     * Runs a framework operation in the background and reports its {@link FrameworkError}
     * to the callback when the task is complete.
     */
    abstract class FrameworkAsyncTask extends AsyncTask {
        private FrameworkController.ErrorCallback callback;

        protected abstract FrameworkError runOperation();

        /**
         * Generates a {@link FrameworkError} for the operation and returns the result when the task is complete.
         *
         * @param callback Callback to return the execution result
         * @return Generated result
         */
        protected FrameworkError executeOperation(FrameworkController.ErrorCallback... callback) {

            // Only the first callback in the array is used.
            this.callback = callback[0];
            FrameworkError result;
            try {
                result = runOperation();
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(getClass(), "doInBackground", ex);
                result = new FrameworkError(ErrorCode.TRFrameworkErrorUndefined, ex);
            }
            return result;
        }

        /**
         * Executes callback with given result.
         *
         * @param result Operation result
         */
        protected void notifyResult(FrameworkError result) {
            FrameworkController.this.notifyError(result, callback);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeOperation((ErrorCallback[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyResult((FrameworkError) result);
        }
    }

    public interface ResultCallback {
        /**
         * Notifies the application when operation completes.
         *
         * @param session   Contains the information from the request that has completed.
         * @param errorInfo Reports all errors. Returns <code>null</code> if there are none.
         */
        void onResult(InstallSession session, FrameworkError errorInfo);
    }

    /**
     * Called through CallbackRunner.invokeAsync each time an install step sets a new session
     * state.
     */
    public interface StepListener {
        void onStepDone(InstallSession session);
    }

    public interface ErrorCallback {
        /**
         * Notifies the application when operation completes
         *
         * @param errorInfo Reports all errors. Returns <code>null</code> if there are none.
         */
        void onComplete(FrameworkError errorInfo);
    }

    public interface OpenCallback {
        /**
         * Notifies the application when operation completes.
         *
         * @param device    Represents the device handle.
         * @param success   Indicates whether the operation was successful.
         * @param errorInfo Reports all errors. Returns <code>null</code> if there are none.
         */
        void onOpened(AccessDevice device, boolean success, FrameworkError errorInfo);
    }

    public interface OwnerListCallback {
        /**
         * Notifies the application when {@link FrameworkController#getOwners(OwnerListCallback)} completes
         *
         * @param owners    Contains a list of owners
         * @param errorInfo Reports all errors. Returns <code>null</code> if there are none.
         */
        void onOwners(ArrayList<Owner> owners, FrameworkError errorInfo);
    }

    public interface DeviceNameListCallback {
        /**
         * Notifies the application when {@link FrameworkController#getDeviceNames(Owner, DeviceNameListCallback)} completes
         *
         * @param devices A list of {@link BeaconDevice} for the owner.
         */
        void onDeviceNames(ArrayList<BeaconDevice> devices);
    }

    /**
     * A null autoSync leaves the stored autosync setting unchanged during init.
     */
    public static class InitOptions {
        /**
         * When <code>true</code> Framework will automatically perform a server sync
         * at appropriate times.
         */
        public Boolean autoSync;
    }
}
