package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A host session with a stand-in lock box (LockBoxes + LockBoxProtocol), as TRModule runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSessionTest {
	private final List<Object> events = new ArrayList<>();
	private LockBoxes.Box box;
	private AccessDevice device;
	private HostSession session;
	private FrameworkError replyError;
	private byte[] reply;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FrameworkController.resetFramework(app);
		assertNull(FrameworkController.initFramework(app, "test"));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		box = LockBoxes.start(app, LockBoxes.DEFAULT_DATA_FILE).get(0);
		// The DB as a sync leaves it: the server's cookies and the KPIN token
		TrServer server = TrServer.start(LockBoxes.DEFAULT_DATA_FILE);
		TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
		db.bulkInsertCookies(new JsonReader(new StringReader(server.cookies().toString())));
		db.storeKpinToken(LockBoxes.kpinToken());
		server.stop();
		// The device as discovery reports it: the box's advertisement and its access cookie
		BluetoothDevice bt = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(box.address);
		shadowOf(bt).setGattConnectionInterceptor(LockBoxProtocol::onNewGattConnection);
		TrackerBeaconPacket beacon = new TrackerBeaconPacket(bt, box.rssi, LockBoxes.advertisement(box));
		device = new AccessDevice();
		device.updateFromRecord(beacon, db.getSerialCookie(box.serial), ScanConfig.create());
		session = new HostSession(device);
		session.setListener(new HostSession.SessionListener() {
			@Override
			public void onSessionStarted(HostSession s) {
				events.add("started");
			}

			@Override
			public void onSessionEnded(HostSession s, FrameworkError error) {
				events.add(error == null ? "ended" : error.getErrorCode());
			}
		});
	}

	@After
	public void tearDown() {
		// Sessions are static: end them, so the next test connects afresh
		for (HostSession s : HostSession.getSessions()) {
			s.disconnect();
		}
		run(2000);
		LockBoxes.stop();
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void start() {
		session.startSession("1234");
		run(2000);
		assertEquals(Arrays.asList("started"), events);
	}

	private void send(byte[] command) {
		session.sendHostCommand(command, (error, data) -> {
			replyError = error;
			reply = data;
		});
	}

	private LockBoxProtocol box() {
		return LockBoxProtocol.forAddress(box.address);
	}

	@Test
	public void hostCommandOverASessionThenDisconnect() {
		start();
		send(new byte[] {0x10, 0x20, 0x30});
		run(2000);
		assertNull(replyError);
		assertArrayEquals(new byte[] {0x10, 0x20, 0x30}, reply);
		session.disconnect();
		run(2000);
		assertEquals(Arrays.asList("started", "ended"), events);
		assertTrue(HostSession.getSessions().isEmpty());
		// The box saw the whole exchange in the clear, ending with close connection
		List<byte[]> frames = box().received;
		assertEquals(BrokerOpcode.CloseConnection.code, frames.get(frames.size() - 1)[0] & 0xFF);
	}

	@Test
	public void framesAreSplitAndLostPacketsResent() {
		start();
		byte[] command = new byte[40];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) i;
		}
		// Three packets each way; the box misses the phone's second, the phone the box's first
		box().losePhonePacket = 1;
		box().loseBoxPacket = 0;
		send(command);
		run(15000);
		assertNull(replyError);
		assertArrayEquals(command, reply);
		// One packet resent on the box's request, one asked for again by the phone
		SessionMetrics metrics = DeviceSession.getAllSessions().get(0).sessionSummary.metrics;
		assertEquals(1, metrics.packetsResent);
		assertEquals(1, metrics.missedPacketRequests);
	}

	@Test
	public void brokerStatusAndWrongReplyCodeBecomeErrors() {
		start();
		// An empty host command: the box answers 4F 2C
		send(new byte[0]);
		run(2000);
		assertEquals(ErrorCode.TRFrameworkErrorHostCommandNotSupported, replyError.getErrorCode());
		assertNull(reply);
		box().replyCode = BrokerOpcode.GetVersion.code;
		send(new byte[] {1});
		run(2000);
		assertEquals(ErrorCode.TRFrameworkErrorDeviceCommunicationFailure, replyError.getErrorCode());
	}

	@Test
	public void oneCommandAtATime() {
		start();
		List<Object> second = new ArrayList<>();
		send(new byte[] {1});
		session.sendHostCommand(new byte[] {2}, (error, data) -> second.add(error.getErrorCode()));
		run(2000);
		assertEquals(Arrays.asList(ErrorCode.TRFrameworkErrorDeviceCommandPending), second);
		assertArrayEquals(new byte[] {1}, reply);
	}

	/** A quick connect's listener: the session state at each ready, then "ended". */
	private final List<Object> quick = new ArrayList<>();
	private final ConnectionRequestListener quickListener = new ConnectionRequestListener() {
		@Override
		public void onSessionReady(DeviceSession s) {
			quick.add(s.state);
		}

		@Override
		public void onSessionEnded(DeviceSession s, SessionData response) {
			quick.add("ended");
		}
	};

	@Test
	public void quickConnectOnAConnectedSessionAuthenticatesBeforeItIsReady() {
		DeviceSession.requestConnection(quickListener, device, FrameworkController.getInstance().buildRequestContext());
		run(2000);
		DeviceSession.requestAuthenticate(quickListener, device, "1234", FrameworkController.getInstance().buildRequestContext());
		run(2000);
		DeviceSession.getAllSessions().get(0).endSession();
		run(2000);
		assertEquals(Arrays.asList(ConnectionState.Connected, ConnectionState.Authenticated, "ended"), quick);
	}

	@Test
	public void aSessionEndedWhileACommandAwaitsItsReplyLeavesTheNextSessionAlone() {
		start();
		send(new byte[] {1});
		// The link drops before the box answers; a connection follows
		DeviceSession.getAllSessions().get(0).interruptSession(null);
		run(2000);
		DeviceSession.requestConnection(quickListener, device, FrameworkController.getInstance().buildRequestContext());
		run(FrameworkController.getInstance().getCommandTimeout() + 1000);
		assertEquals(Arrays.asList(ConnectionState.Connected), quick);
		DeviceSession.getAllSessions().get(0).endSession();
		run(2000);
	}

	// Instrumented, the framework and the box read the clock set here.
	@Test
	@Config(instrumentedPackages = "com.brivono.fs.trframework")
	public void withTrustedKeyTimeABoxInThePhonesClockTickNeedsNoAdjustment() {
		// Just past a step of epoch milliseconds held as float; the box's RTC stays in the same tick.
		SystemClock.setCurrentTimeMillis(1797448597505L);
		TrFrameworkDatabase.getSharedInstance().setTrustKeyTime(true);
		start();
		assertEquals(0.0, DeviceSession.getAllSessions().get(0).sessionSummary.adjustedTicks, 0.0);
	}

	@Test
	public void eachStepOfTheSessionWritesATrackingRow() {
		start();
		send(new byte[] {1});
		run(2000);
		session.disconnect();
		run(2000);
		List<String> actions = new ArrayList<>();
		for (TrackingRecord row : TrFrameworkDatabase.getSharedInstance().findAll(TrackingRecord.class, null, null, null, null)) {
			actions.add(row.getKbActionDescription());
		}
		assertEquals(Arrays.asList("Start Host Session", "Host Command", "End Host Session"), actions);
	}
}
