/*
 * Converts sync settings between the SDK's SyncTarget and the SyncRequest record, in both
 * directions. Each setting travels in a SyncRequest slot chosen by this mapping rather than by the
 * slot's name: local path in ssid, remote IP in remotePath, remote path in bssid, password in
 * fileType and user name in fileName. Both methods must keep the same slot assignments, or
 * settings come back in the wrong fields.
 */
package pelmelix.contentsync;

import com.pv.contsync.util.SyncRequest;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.sync.SyncTarget;
import com.pv.utils.Log;

public final class SyncTargetFactory {	
	/**
	 * Null settings yield a SyncRequest holding only its default field values. Sync mode and depth
	 * are reduced to booleans: any mode other than SYNC_ALL stores overwrite as false, and any
	 * depth other than RECURSIVE stores recursive as false.
	 */
	static SyncRequest toSyncTargetData(SyncTarget syncTargetSettings){
		SyncRequest syncTargetData = new SyncRequest();
		if(syncTargetSettings != null){
			//bookmark
			syncTargetData.setDescription(syncTargetSettings.getSyncTarget().toString());
			//local path
			syncTargetData.setSsid(syncTargetSettings.getLocalPath());
			//remote ip
			syncTargetData.setRemotePath(syncTargetSettings.getRemoteIP());
			//remote path
			syncTargetData.setBssid(syncTargetSettings.getRemotePath());
			//priority
			syncTargetData.setPriority(syncTargetSettings.getSyncDirection().toInt());
			//wifi
			syncTargetData.setWifiOnly(syncTargetSettings.isSecureConn());
			//delete after sync
			syncTargetData.setDeleteAfter(syncTargetSettings.isEnableAutoSync());
			//password
			syncTargetData.setFileType(syncTargetSettings.getPassword());
			//user name
			syncTargetData.setFileName(syncTargetSettings.getUserName());
			
			//overwrite
			if(syncTargetSettings.getSyncMode() == SyncTarget.SyncMode.SYNC_ALL)
				syncTargetData.setOverwrite(true);
			else
				syncTargetData.setOverwrite(false);
			//recursive
			if(syncTargetSettings.getSyncDepth() == SyncTarget.SyncDepth.RECURSIVE)
				syncTargetData.setRecursive(true);
			else
				syncTargetData.setRecursive(false);
		}
		
		return syncTargetData;
	}
	
	/**
	 * Priority is read back as a direction code: 0 gives PULL, 1 PUSH, 2 BI_DIRECTIONAL, and any
	 * other value, such as 3 or -1, gives NONE. A false overwrite flag becomes SYNC_AFTER_LAST and
	 * a false recursive flag becomes TOP_LEVEL.
	 */
	static SyncTargetEntry toSyncTarget(SyncRequest syncTargetData, ContentSyncService service){
		SyncTargetEntry syncTarget = null;

		try{
			syncTarget = new SyncTargetEntry(Enums.createBookmark(syncTargetData.getDescription()), service);
		
			if(syncTargetData != null){
				//bookmark
				syncTarget.setSyncTarget(Enums.createBookmark(syncTargetData.getDescription()));
				//local path
				syncTarget.setLocalPath(syncTargetData.getSsid());
				//remote ip
				syncTarget.setRemoteIP(syncTargetData.getRemotePath());
				//remote path
				syncTarget.setRemotePath(syncTargetData.getBssid());
				//wifi
				syncTarget.setSecureConnection(syncTargetData.isWifiOnly());
				//priority
				if(syncTargetData.getPriority() == 0)
					syncTarget.setSyncDirection(SyncTarget.SyncDirection.PULL);
				else if(syncTargetData.getPriority() == 1)
					syncTarget.setSyncDirection(SyncTarget.SyncDirection.PUSH);
				else if(syncTargetData.getPriority() == 2)
					syncTarget.setSyncDirection(SyncTarget.SyncDirection.BI_DIRECTIONAL);
				else
					syncTarget.setSyncDirection(SyncTarget.SyncDirection.NONE);
				//delete after sync
				syncTarget.setEnableAutoSync(syncTargetData.isDeleteAfter());
				//password
				syncTarget.setPassword(syncTargetData.getFileType());
				//user name
				syncTarget.setUserName(syncTargetData.getFileName());
				//overwrite
				if(syncTargetData.isOverwrite())
					syncTarget.setSyncMode(SyncTarget.SyncMode.SYNC_ALL);
				else
					syncTarget.setSyncMode(SyncTarget.SyncMode.SYNC_AFTER_LAST);
				//recursive
				if(syncTargetData.isRecursive())
					syncTarget.setSyncDepth(SyncTarget.SyncDepth.RECURSIVE);
				else
					syncTarget.setSyncDepth(SyncTarget.SyncDepth.TOP_LEVEL);
				
				//lastSyncTime
				syncTarget.setLastSyncTime(syncTargetData.getServerAddress());
			}		
		}catch(Exception e){			
			// Any exception is only logged, so the caller gets null if construction failed, or a
			// partly filled entry if a later setter threw.
			Log.e("ContentSyncService","Exception = "+e.getLocalizedMessage());
		}
		
		return syncTarget;
	}
}
