/*
 * Finds renderers from native DMR control point status events and keeps the uid of each as a
 * bookmark. A renderer counts only if it is not flagged remote, is flagged local, and has a model
 * name equal to the local or the remote name given to the constructor. The constructor creates a
 * native context and registers this object, so statusCallback is then invoked with events. On a
 * match the uid is stored and the matching LocalDmrCallback method is called, after which the
 * owner can read the bookmark through the getters.
 */
package com.pv.localdmr;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import pelmelix.dmr.DmrRenderer;
import pelmelix.dmr.ImageLdmr;

/* Receives DMR control point status callbacks from native code */
public final class LocalDmrListener implements tm_dmr_cp_statusListenerInterface, ImageLdmr.ImageListener {

	protected int context;
	private String localDmrName;
	private String remoteDmrName;
	private String localBookmark;
	private String remoteBookmark;
	private LocalDmrCallback listener;
	/**
	 * listener is assigned before the null check, so a null listener throws NullPointerException
	 * before any native context is created.
	 */
	public LocalDmrListener(String localDmrName, String remoteDmrName, LocalDmrCallback listener) {

		this.localDmrName = localDmrName;
		this.remoteDmrName = remoteDmrName;
		this.listener = listener;
		if (listener == null) {
			throw new NullPointerException("Listener can not be null!");
		}
		context = tm_dmr_cp_j.createContext();
		tm_dmr_cp_j.tm_dmrcp_register_callback_j(context, this);
	}


	public interface LocalDmrCallback {
		public void onRemoteFound();
		public void onLocalFound();
	}

	@Override
	public void statusCallback(int ctx, int eventType, String uid) {
		switch (eventType) {
		default:
			Log.v("FakeImageLdmrListener", "Unhandled DMR event:"+Integer.toString(eventType, 16));
			break;
		case 1:
		case 2:
		case 4:
			Log.d("FakeImageLdmrListener", "Server event received. This should not happen");
			break;

		// Only event 16386 is acted on. The event is dropped if the bookmark call fails, if
		// isRemoteDevice is "true" in any case, if isLocalDevice is not exactly "true", or if
		// modelName cannot be read.
		case 16386:
		{
			// check that's pointing to a live DMR
			if (!tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(ctx, uid))) {
				Log.e("FakeImageLdmrListener", "error going to bookmark");
				return;
			}

			//check for remote device - we want to ignore devices reported as remote!
			tm_string_class_j mdValue = new tm_string_class_j("");
			tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(ctx,
					"isRemoteDevice",
					0,0,mdValue);
			if (mdValue.Value.equalsIgnoreCase("true")) {
				//ignore remote devices
				break;
			}
			mdValue = new tm_string_class_j("");
			tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(ctx,
					"isLocalDevice",
					0,0,mdValue);
			if (!mdValue.Value.equals("true")) {
				Log.d("FakeImageLdmrListener", "isLocalDevice: "+mdValue.Value);
				break;
			}

			// Get DMR name
			mdValue = new tm_string_class_j("");
			if (!tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(ctx,
					"modelName", 0, 0, mdValue))) {
				Log.d("FakeImageLdmrListener", "error getting DMR MODELNAME");
				return;
			}
			// The local name is tested first, so when both names are the same string a match only
			// sets localBookmark. A later event with the same model overwrites the stored uid and
			// fires the callback again.
			if (mdValue.Value.equals(this.localDmrName)) {
				localBookmark = uid;
				listener.onLocalFound();
			} else {
				Log.v("FakeImageLdmrListener", "LDMR found, but it's not our local DMR");
				if (mdValue.Value.equals(this.remoteDmrName)) {
					remoteBookmark = uid;
					listener.onRemoteFound();
				}
			}
			break;
					}
		}
	}

	public String getRemoteBookmark() {
		return remoteBookmark;
	}
	public String getLocalBookmark() {
		return localBookmark;
	}


	/**
	 * These ImageListener methods do nothing; the int ones return 0.
	 */
	@Override
	public void start() {

	}
	@Override
	public int pause() {
		return 0;
	}
	@Override
	public int open(DmrRenderer.DidlMetadata metadata) {
		return 0;
	}

	@Override
	public int resume() {
		return 0;
	}
	@Override
	public int stop2() {
		return 0;
	}
}
