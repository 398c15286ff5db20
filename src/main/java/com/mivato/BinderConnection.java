/*
 * Keeps the SDK's serverBinder in step with the bound service: it is set from the connected binder
 * and set back to null on disconnect.
 */
package com.mivato;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BinderConnection
	implements ServiceConnection
{
	private LedoBleSDK sdk;
	BinderConnection(LedoBleSDK packages)
	{
		sdk = packages;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		Log.e("LedoBleSDK", "onServiceConnected");
		// The cast throws ClassCastException if the service hands back a binder of another type.
		sdk.serverBinder = (Net2BtServer.Net2BtServerBinder)ibinder;
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		Log.e("LedoBleSDK", "onServiceDisconnected");
		sdk.serverBinder = null;
	}


}
