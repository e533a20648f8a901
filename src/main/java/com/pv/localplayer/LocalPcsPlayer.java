/*
 * Adapts a PCS player obtained from PVPCSPlayer.create() to ILocalPlayer. The constructor
 * registers the Pcs* callback objects, which reach back into this instance's listeners,
 * surfaceHolder and video size fields. Setup needs an order: setUpnpProtocol and setUpnpRes, then
 * setDataSource, which packs those values with the URI into a Bundle, then setDisplay with a
 * holder whose surface exists, and only then prepareAsync. After release the player reference is
 * null and calls that control the player throw IllegalStateException.
 */
package com.pv.localplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.pv.pvpcsplayer.MediaPlayerControl;
import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Local media player implementation backed by the PCS player. See {@link ILocalPlayer}
 * 
 */
public class LocalPcsPlayer implements ILocalPlayer {
	// ///////////////////////////////////////////////////////////////////
	// . Constants
	// ///////////////////////////////////////////////////////////////////
	private static final String TAG = "LocalPCSPlayer";

	// ///////////////////////////////////////////////////////////////////
	// . MediaPlayer event listeners
	// ///////////////////////////////////////////////////////////////////
	private final MediaPlayerControl.VideoSizeChangedListener videoSizeListener = new PcsVideoSizeListener(this);
	/**
	 * PcsInfoListener is registered as the warning listener and PcsNoopListener as the info
	 * listener, matching the field types rather than the class names.
	 */
	private final MediaPlayerControl.PreparedListener preparedListener = new PcsPreparedListener(this);
	private final MediaPlayerControl.CompletionListener completionListener = new PcsCompletionListener(this);
	private final MediaPlayerControl.ErrorListener errorListener = new PcsErrorListener(this);
	private final MediaPlayerControl.InfoListener noopListener = new PcsNoopListener(this);
	private final MediaPlayerControl.SeekCompleteListener seekCompleteListener = new PcsSeekCompleteListener(this);
	private final MediaPlayerControl.WarningListener infoListener = new PcsInfoListener(this);

	// ///////////////////////////////////////////////////////////////////
	// . Fields
	// ///////////////////////////////////////////////////////////////////
	MediaPlayerControl pcsPlayer = null;
	protected SurfaceHolder surfaceHolder = null;
	/**
	 * Locked and iterated by the Pcs* callbacks; entries are weak, so listeners the caller stops
	 * referencing are pruned during dispatch or registration.
	 */
	protected LinkedList<WeakReference<PlayerListener>> listeners = new LinkedList<WeakReference<PlayerListener>>();

	protected int videoHeight = 0;
	protected int videoWidth = 0;

	/**
	 * Private and never reassigned here, so the IsPDL entry is always sent as 0.
	 */
	private int pdl = 0;
	/**
	 * Empty by default and never null, since the setters map null to an empty string.
	 */
	private String upnpProtocol = "";
	private String upnpRes = "";

	protected Context context;

	public LocalPcsPlayer(Context context) {
		this.context = context;
		pcsPlayer = PVPCSPlayer.create();
		// Turns a null result from PVPCSPlayer.create() into an IllegalStateException, so
		// construction fails instead of returning an instance without a player.
		ensurePlayerSet();
		pcsPlayer.setOnPreparedListener(preparedListener);
		pcsPlayer.setOnVideoSizeChangedListener(videoSizeListener);
		pcsPlayer.setOnCompletionListener(completionListener);
		pcsPlayer.setOnErrorListener(errorListener);
		pcsPlayer.setOnInfoListener(noopListener);
		pcsPlayer.setOnWarningListener(infoListener);
		pcsPlayer.setOnSeekCompleteListener(seekCompleteListener);
	}

	/**
	 * Releases the player and drops the reference; afterwards every method that calls ensurePlayerSet throws
	 * IllegalStateException.
	 */
	@Override
	public final void release() {
		// A second call finds null and does nothing beyond assigning null again.
		if (pcsPlayer != null) {
			pcsPlayer.release();
		}
		pcsPlayer = null;
	}

	@Override
	public final PlayerType getPlayerType() {
		return PlayerType.PVPLAYER_SF;
	}

	@Override
	public final void setDisplay(SurfaceHolder sh) {
		ensurePlayerSet();
		surfaceHolder = sh;
		pcsPlayer.setDisplay(surfaceHolder);
	}

	@Override
	public final void start() {
		ensurePlayerSet();
		pcsPlayer.start();
	}

	@Override
	public final void stop() {
		ensurePlayerSet();
		pcsPlayer.release();
	}

	@Override
	public final void pause() {
		ensurePlayerSet();
		pcsPlayer.pause();
	}

	@Override
	public final void reset() {
		ensurePlayerSet();
		pcsPlayer.release();
	}

	@Override
	public final void setDataSource(String resource) throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		ensurePlayerSet();
		Bundle data = new Bundle();
		// Values are read when this runs, so UPnP settings changed afterwards apply only to the
		// next setDataSource call.
		data.putString("PlayerSettingKey.URI_String", resource);
		data.putInt("PlayerSettingKey.IsPDL_Int", pdl);
		data.putString("PlayerSettingKey.UpnpProtocol_String", upnpProtocol);
		data.putString("PlayerSettingKey.UpnpRes_String", upnpRes);
		pcsPlayer.setMetadata(data);
	}

	@Override
	public final void prepareAsync() {
		ensurePlayerSet();
		// Without a holder whose surface exists, nothing is prepared and no callback fires; the
		// call returns silently, so setDisplay must come first.
		if (null == surfaceHolder || null == surfaceHolder.getSurface()) {
			return;
		}
		pcsPlayer.prepare();
	}

	@Override
	public final void seekTo(long pos) {
		ensurePlayerSet();
		// Narrowed to int, so positions beyond Integer.MAX_VALUE wrap, e.g. 4294967396 becomes
		// 100.
		pcsPlayer.seekTo((int) pos);
	}

	@Override
	public final boolean isPlaying() {
		ensurePlayerSet();
		return pcsPlayer.isPlaying();
	}

	@Override
	public final int getCurrentPosition() {
		ensurePlayerSet();
		return pcsPlayer.getCurrentPosition();
	}

	@Override
	public final int getDuration() {
		ensurePlayerSet();
		return pcsPlayer.getDuration();
	}

	@Override
	public final int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public final int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public final void setUpnpProtocol(String protocol) {
		upnpProtocol = null == protocol ? "" : protocol;
	}

	@Override
	public final void setUpnpRes(String resource) {
		upnpRes = null == resource ? "" : resource;
	}

	@Override
	public final boolean addListener(PlayerListener playerListener) {
		// Re-registering removes the old entry first, so each listener appears once; cleared
		// references are purged too.
		removeListener(playerListener);
		synchronized (listeners) {
			listeners.add(new WeakReference<PlayerListener>(playerListener));
		}
		return true;
	}

	@Override
	public final boolean removeListener(PlayerListener playerListener) {
		synchronized (listeners) {
			Iterator<WeakReference<PlayerListener>> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				WeakReference<PlayerListener> ref = iterator.next();
				// Identity comparison; a null argument matches only cleared references.
				if (playerListener == ref.get() || null == ref.get()) {
					iterator.remove();
				}
			}
		}
		return true;
	}

	private void ensurePlayerSet() {
		if (pcsPlayer == null) {
			Log.e(TAG, "PCS Player is not set");
			throw new IllegalStateException("PlayerInterface is not set");
		}
	}
}
