package com.pv.tmslib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.tmsutil.ServiceActions;

/**
 * Turns the system's storage mount and unmount broadcasts into the service's MEDIA_CHANGE action,
 * so the server stops when the shared storage goes away.
 */
final class MediaMountReceiver extends ServiceActionReceiver
{
	@Override
	final IntentFilter getFilter()
	{
		// Without a data scheme this filter would match none of the storage broadcasts, since they
		// all carry data.
		IntentFilter filter = new IntentFilter();
		// Mounting is heard as well as the removal events, so the service also learns when the
		// storage comes back.
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// the storage broadcasts carry the mount point as a file: URI
		filter.addDataScheme("file");
		return filter;
	}

	@Override
	final String getServiceAction(Context context)
	{
		return ServiceActions.getMediaChangeAction(context);
	}
}
