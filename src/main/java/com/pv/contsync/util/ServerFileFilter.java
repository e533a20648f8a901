/*
 * Filename filter that rejects names ending in the server-copy suffix that SyncManager uses for
 * conflict downloads, and accepts every other name.
 */
package com.pv.contsync.util;

import java.io.File;
import java.io.FilenameFilter;

final class ServerFileFilter implements FilenameFilter
{
	final SyncManager owner;

	ServerFileFilter(SyncManager manager) {
		owner = manager;
	}
	
	@Override
	public final boolean accept(File file, String name)
	{
		boolean serverFile=true;
		if (name.endsWith("_tw_twonkyserver"))
			serverFile=false;
		
		return serverFile;
		
	}

}
