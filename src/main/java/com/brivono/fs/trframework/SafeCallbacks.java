/*
 * Delivers a host response to a listener, logging rather than propagating any Exception it throws;
 * a null callback fails with a NullPointerException that is caught and logged the same way.
 */
package com.brivono.fs.trframework;

public final class SafeCallbacks
{
	public static void invokeSafely(HostSession.HostResponseListener callback, FrameworkError error, byte[] hostData)
	{
		try
		{
			callback.onResponse(error, hostData);
		}
		catch (Exception ex)
		{
			FrameworkLogger.logErrorThrowable(HostSession.HostResponseListener.class, "safeInvoke", ex);
		}
	}
}
