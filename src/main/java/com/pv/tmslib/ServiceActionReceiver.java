package com.pv.tmslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the system broadcasts of its filter on to TwonkyMobileService as one of the service's
 * actions, while registered.
 */
abstract class ServiceActionReceiver extends BroadcastReceiver
{
	/**
	 * Tracked because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private boolean registered = false;

	abstract IntentFilter getFilter();

	abstract String getServiceAction(Context context);

	final void register(Context context)
	{
		if (!registered)
		{
			context.registerReceiver(this, getFilter());
			registered = true;
		}
	}

	/**
	 * The service releases its receivers whether or not it got as far as registering them.
	 */
	final void unregister(Context context)
	{
		if (registered)
		{
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Intent change = new Intent(context, TwonkyMobileService.class);
		change.setAction(getServiceAction(context));
		// startService delivers the action to the running service, or creates the service first.
		context.startService(change);
	}
}
