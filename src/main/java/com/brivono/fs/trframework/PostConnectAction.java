/*
 * Runs after the teardown step: if the session was interrupted meanwhile it ends the session,
 * otherwise it starts service discovery with the start callback's timeout.
 */
package com.brivono.fs.trframework;

class PostConnectAction implements DeviceSession.VoidCallback
{
	PostConnectAction(StartSessionCallback callback)
	{
		startCallback = callback;
	}
	
	@Override
	public void onDone()
	{
		if (startCallback.connection.interrupted)
		{
			DeviceSession.logDebug("onConnected", "Session has been interrupted after setting up connection, aborting connection");
			startCallback.connection.endSession();
			
			return;
		}
		
		startCallback.connection.discoverServices(startCallback.serviceDiscoveryTimeout);
	}
	
	private final StartSessionCallback startCallback;
}
