/*
 * Public session with an AccessDevice. startSession obtains a DeviceSession for the device's
 * peripheral and registers this object in a static map keyed by peripheral name. It then installs
 * three callbacks: on start it authenticates with the auth code and the device's auth cookie; on
 * authentication it starts the host session and notifies the listener; on end it unregisters and
 * reports the error. Listener and response callbacks always reach the main thread. connection is
 * set only inside startSession, so disconnect and sendHostCommand depend on that call having run.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class HostSession {

	private AccessDevice host;
	private DeviceSession connection;
	private SessionListener listener;

	public interface SessionListener {
		void onSessionStarted(HostSession session);
		void onSessionEnded(HostSession session, FrameworkError error);
	}

	public interface HostResponseListener {
		void onResponse(FrameworkError error, byte[] responseData);
	}

	/**
	 * Off the main thread this method reposts itself through a main-looper Handler, where the
	 * thread check then passes. The session is therefore removed from the map twice, and the
	 * second removal finds nothing. Listener exceptions are logged, not rethrown.
	 */
	private void notifySessionEnded(final FrameworkError error) {
		removeSession(this);
		try {
			if (listener != null) {
				boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
				if (isMainThread) {
					listener.onSessionEnded(HostSession.this, error);
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							notifySessionEnded(error);
						}
					});
				}
			}
		} catch (Exception e) {
			FrameworkLogger.logWarningThrowable(HostSession.class, "notifySessionEnded", e);
		}
	}

	private void notifyHostCommandResponse(final HostResponseListener listener,
										   final FrameworkError error,
										   final byte[] responseData) {
		try {
			if (listener != null) {
				boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
				if (isMainThread) {
					listener.onResponse(error, responseData);
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							notifyHostCommandResponse(listener, error, responseData);
						}
					});
				}
			}
		} catch (Exception e) {
			FrameworkLogger.logWarningThrowable(HostSession.class, "notifyHostCommandResponse", e);
		}
	}

	private void notifySessionStarted() {
		try {
			if (listener != null) {
				boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
				if (isMainThread) {
					listener.onSessionStarted(HostSession.this);
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							notifySessionStarted();
						}
					});
				}
			}
		} catch (Exception e) {
			FrameworkLogger.logWarningThrowable(HostSession.class, "notifySessionStarted", e);
		}
	}

	/**
	 * Keyed by peripheral name, so a later session for a peripheral with the same name replaces
	 * the earlier entry. All access locks on the map itself.
	 */
	private static final HashMap<String, HostSession> sessions = new HashMap<>();

	private static void addSession(HostSession hostSession) {
		try {
			synchronized (sessions) {
				sessions.put(hostSession.connection.peripheral.getName(), hostSession);
			}
		} catch (Exception e) {
			FrameworkLogger.logErrorThrowable(DeviceSession.class, "addSession", e);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate without holding it.
	 */
	static ArrayList<HostSession> getSessions() {
		synchronized (sessions) {
			return new ArrayList<>(sessions.values());
		}
	}

	private static void removeSession(HostSession hostSession) {
		try {
			synchronized (sessions) {
				sessions.remove(hostSession.connection.peripheral.getName());
			}
		} catch (Exception e) {
			FrameworkLogger.logErrorThrowable(DeviceSession.class, "removeSession", e);
		}
	}

	/**
	 * {@code HostSession} constructor
	 * @param host The {@link AccessDevice} that the hostSession will communicate with
	 */
	public HostSession(AccessDevice host) {
		this.host = host;
	}

	/**
	 * Disconnects an active {@code HostSession}.
	 */
	public void disconnect() {
		// Ending is reported back through sessionEndDelegate, which unregisters the session and
		// notifies the listener.
		connection.endSession();
	}

	/**
	 * Gets the {@code AccessDevice} of the {@code HostSession}
	 * @return The {@code AccessDevice} of the {@code HostSession}
	 */
	public AccessDevice getHost() {
		return host;
	}

	/**
	 * Sends a custom host command
	 * @param hostCommandData The host command data
	 * @param listener The listener for the response. It is called on the main thread.
	 */
	public void sendHostCommand(byte[] hostCommandData, final HostResponseListener listener) {
		connection.sendHostCommand(hostCommandData, new DeviceSession.BrokerResponseCallback() {
			@Override
			public void onBrokerResponse(final FrameworkError error, final byte[] responseData) {
				notifyHostCommandResponse(listener, error, responseData);
			}
		});
	}

	/**
	 * Sets a listener to receive host session events
	 * @param listener The listener
	 */
	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the host session
	 * @param authCode The authCode
	 */
	public void startSession(final String authCode) {

		TrackerBeaconPacket deviceBeacon = host.getPeripheral();
		// Without a peripheral, the method logs and returns: connection stays unset, nothing is
		// registered, and no listener is notified.
		if (deviceBeacon == null) {
			Class cls = HostSession.class;
			String method = "startSession";
			String msg = "This should never happen, but if it does, return null to prevent a crash";
			FrameworkLogger.logDebug(cls, method, msg);
			return;
		}

		connection = DeviceSession.sessionWithPeripheral(deviceBeacon);

		addSession(this);

		// The delegates are installed before the state check below, so whichever path starts the
		// session ends up running them.
		connection.sessionStartDelegate = new DeviceSession.SessionStartedCallback() {
		@Override
		public void onStarted(DeviceSession session) {
			session.authenticate(authCode, host.getAuthCookie().getData());
		}};

		connection.sessionAuthDelegate = new DeviceSession.SessionAuthenticatedCallback() {
		@Override
		public void onAuthenticated(DeviceSession session) {
			session.startHostSession();
			notifySessionStarted();
		}};

		connection.sessionEndDelegate = new DeviceSession.SessionEndedCallback() {
		@Override
		public void onSessionEnded(DeviceSession session, SessionData sessionData) {
			notifySessionEnded(FrameworkError.fromSessionData(sessionData));
		}};

		connection.resetSessionSummary();

		// The path depends on the connection state. Authenticated notifies the listener at once,
		// without authenticating or calling startHostSession. Connected invokes the start delegate
		// directly to authenticate. Any other state opens the connection with settings carrying
		// the session type, the current state code, the device and the auth code as PIN.
		if (connection.state == ConnectionState.Authenticated) {
			notifySessionStarted();
		} else if (connection.state != ConnectionState.Connected) {
			ConnectionSettings context = FrameworkController.getInstance().buildRequestContext();
			context.sessionType = SessionType.HostSession;
			context.stateCode = connection.state.code;
			context.device = host;
			context.pinCode = authCode;
			connection.startSession(context);
		} else {
			connection.sessionStartDelegate.onStarted(connection);
		}
	}
}
