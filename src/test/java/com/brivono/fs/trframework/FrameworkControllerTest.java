/*
 * Drives the framework controller against a local sync server under Robolectric. It checks that a
 * running sync turns away a second sync and an install, that without installer permission no
 * device names come back and an install is refused, and that an install resumed at a later step
 * runs only that step. Each test starts from a reset framework with autosync off and the server
 * URL in the trframework.server property. Callbacks append to shared lists, and runUntil pumps the
 * main looper until those lists reach the size a test expects.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The controller's rules that TRModule's jobs rest on (the 401 credential wipe is in ServerSyncTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkControllerTest {
	/**
	 * Holds "ok" or the error code from each callback in arrival order, and tests compare the
	 * whole list, so authorizeAndSync clears its own two entries.
	 */
	private final List<Object> results = new CopyOnWriteArrayList<>();
	/**
	 * Collects the state from each installDevice step callback; an empty list means the install
	 * never began a step.
	 */
	private final List<InstallSession.InstallState> steps = new CopyOnWriteArrayList<>();
	private TrServer server;
	private FrameworkController controller;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reset comes before init so each test starts from a fresh framework whatever the last
		// test left, and init must report no error (null).
		FrameworkController.resetFramework(app);
		assertNull(FrameworkController.initFramework(app, "test"));
		controller = FrameworkController.getInstance();
		// Autosync is off so only the syncs a test starts run, which keeps the result counts
		// exact.
		controller.setAutosyncEnabled(false);
		server = TrServer.start(LockBoxes.DEFAULT_DATA_FILE);
		// Points the framework at the local server through this property, which tearDown clears
		// again.
		System.setProperty("trframework.server", server.getUrl());
	}

	@After
	public void tearDown() {
		// Waits for any sync still in flight, so the server is not stopped and the framework not
		// reset while a job runs.
		runUntil(() -> controller.getSyncRequest() == null);
		server.stop();
		System.clearProperty("trframework.server");
		FrameworkController.resetFramework(RuntimeEnvironment.getApplication());
	}

	private static void runUntil(BooleanSupplier done) {
		// Polls for at most 20 seconds of wall time; on timeout it returns quietly and the
		// caller's assertions fail instead.
		for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			// Each round advances the main looper by 10 ms so posted callbacks and delayed tasks
			// run, then sleeps 10 ms of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Records the error (or "ok") a callback reports. */
	private FrameworkController.ErrorCallback record() {
		// A null error means success.
		return error -> results.add(error == null ? "ok" : error.getErrorCode());
	}

	private SyncJob fullSync() {
		SyncJob job = SyncJob.createManual(SyncType.TRSyncTypeFull);
		job.setListener(record());
		return job;
	}

	/** Authorized and synced: the user's cookies (installer permission) and device names are here. */
	private void authorizeAndSync() {
		// Authorization puts the first result in the list and the full sync the second; both must
		// be "ok" before a test goes on.
		controller.setAuthorizationCode("tech@example.com", "auth-host.example", "1234", record());
		runUntil(() -> results.size() == 1);
		controller.startSync(fullSync());
		runUntil(() -> results.size() == 2);
		assertEquals(Arrays.asList("ok", "ok"), results);
		results.clear();
	}

	/** An install session for the owner's first device name, as TRModule builds it. */
	private InstallSession session() {
		List<BeaconDevice> names = new ArrayList<>();
		// Names arrive through nested asynchronous callbacks, hence the runUntil, and names.get(0)
		// needs the owner to have at least one device name.
		controller.getOwners((owners, error) -> controller.getDeviceNames(owners.get(0), names::addAll));
		runUntil(() -> !names.isEmpty());
		return InstallSession.create(names.get(0), new AccessDevice());
	}

	private void install(InstallSession session) {
		controller.installDevice(session, "1234", s -> steps.add(s.getState()),
				(s, error) -> results.add(error == null ? "ok" : error.getErrorCode()));
	}

	@Test
	public void aSecondSyncOrAnInstallIsRejectedWhileASyncRuns() {
		authorizeAndSync();
		InstallSession session = session();
		// The first sync is accepted; the second and the install come while it runs and fail with
		// SyncActive at once, so the accepted sync's "ok" lands third.
		controller.startSync(fullSync());
		controller.startSync(fullSync());
		install(session);
		runUntil(() -> results.size() == 3);
		assertEquals(Arrays.asList(ErrorCode.TRFrameworkErrorSyncActive, ErrorCode.TRFrameworkErrorSyncActive, "ok"), results);
		// No step was reported, so the install was refused before it began.
		assertTrue(steps.isEmpty());
	}

	@Test
	public void withoutInstallerPermissionNoDeviceNamesAndNoInstall() {
		// Not yet synced: no configuration cookie, so no installer permission.
		List<List<BeaconDevice>> names = new ArrayList<>();
		// The callback is checked without running the looper, so it must be called before
		// getDeviceNames returns.
		controller.getDeviceNames(new Owner(), names::add);
		assertEquals(1, names.size());
		assertTrue(names.get(0).isEmpty());

		// With no configuration cookie, installDevice answers InvalidApiCall without reporting any
		// step.
		install(InstallSession.create(new BeaconDevice(new DeviceNameEntity(), null), new AccessDevice()));
		runUntil(() -> !results.isEmpty());
		assertEquals(Arrays.asList(ErrorCode.TRFrameworkErrorInvalidApiCall), results);
		assertTrue(steps.isEmpty());
	}

	@Test
	public void installStepsAlreadyPassedAreSkipped() {
		authorizeAndSync();
		InstallSession session = session();
		// Resumed at the last step: the six before it (the box's programming, the server's
		// inventory and assignment, the open) are not run again.
		session.state = InstallSession.InstallState.FinalizeInstall;
		install(session);
		runUntil(() -> !results.isEmpty());
		assertEquals(Arrays.asList("ok"), results);
		// Only the step the session was set to is reported.
		assertEquals(Arrays.asList(InstallSession.InstallState.FinalizeInstall), steps);
	}
}
