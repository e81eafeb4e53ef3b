package com.brivono.fs.trframework;

public final class SafeCallbacks
{
	public static void invokeSafely(InventoryCallback callback, HostCommand command, byte[] hostData)
	{
		try
		{
			callback.onInventoryResult(command, hostData);
		}
		catch (Exception ex)
		{
			ErrorLog.logException(InventoryCallback.class, "safeInvoke", ex);
		}
	}
}
