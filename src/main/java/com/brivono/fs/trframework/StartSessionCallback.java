/*
 * Handles the device and result events of a session being started. In onDevice it checks the
 * session's interrupted flag before and after an optional post-connect sleep, ending the session
 * if the flag is set, then hands off to PostConnectAction. In onResult it records the error and
 * exit code in the session summary, resets its metrics, and then either restarts or ends the
 * session.
 */
package com.brivono.fs.trframework;

class StartSessionCallback implements DeviceCallbacks
{
	StartSessionCallback(DeviceSession connection, long postConnectSleepMs, long serviceDiscoveryTimeout)
	{
		this.connection = connection;
		this.postConnectSleepMs = postConnectSleepMs;
		this.serviceDiscoveryTimeout = serviceDiscoveryTimeout;
	}
	
	@Override
	public void onDevice(BasePacket deviceAdapter)
	{
		if (connection.interrupted)
		{
			DeviceSession.logDebug("onConnected", "Session has been interrupted, aborting connection");
			connection.endSession();
			
			return;
		}
		
		if (postConnectSleepMs > 0)
		{
			DeviceSession.logDebug("onConnected", "Sleeping for " + postConnectSleepMs + " after a successful connect.");
			// The flag is checked again because it may be set while this thread sleeps.
			ThreadUtil.sleep("onServicesDiscovered", postConnectSleepMs);
			
			if (connection.interrupted)
			{
				DeviceSession.logDebug("onConnected", "Session has been interrupted after post connect sleep, aborting connection");
				connection.endSession();
				
				return;
			}
		}
		
		connection.notifyAfterOptionalTeardown(true, new PostConnectAction(this));
	}
	
	@Override
	public void onResult(BasePacket device, GattResult result)
	{
		DeviceSession.logDebug("doStartSession.onDisconnected", "Peripheral %s was disconnected, error: %s, currentState: %s", device.getAddress(), ByteStrings.toStringOrEmpty(result), connection.state);
		
		// Store the error first, so the summary passed to computeDisconnectError already holds it.
		connection.sessionSummary.disconnectError = result;
		connection.sessionSummary.exitCode = connection.computeDisconnectError(connection.sessionSummary);
		connection.sessionSummary.metrics.reset();
		
		if (connection.shouldRestartSession("doStartSession.onDisconnected"))
		{
			connection.restartSession("doStartSession.onDisconnected");
		}
		else
		{
			connection.notifySessionEnded("doStartSession.onDisconnected");
		}
	}
	
	final DeviceSession connection;
	private final long postConnectSleepMs;
	final long serviceDiscoveryTimeout;
}
