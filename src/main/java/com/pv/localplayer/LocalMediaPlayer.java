/*
 * Wraps an android.media.MediaPlayer behind ILocalPlayer. The constructor creates the player and
 * registers seven package-level callback objects, each holding this instance and reaching back
 * into its listeners list, surfaceHolder and video size fields. Control calls go straight to the
 * MediaPlayer after ensurePlayerSet checks it exists; the callbacks update cached state, start
 * playback on prepare, reset on completion or error, and fan events out to weakly held
 * PlayerListeners.
 */
package com.pv.localplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.pv.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Default local media player implementation based on the Android framework. Derived from {@link ILocalPlayer}
 * 
 */
public class LocalMediaPlayer implements ILocalPlayer {
	// ///////////////////////////////////////////////////////////////////
	// . Constants
	// ///////////////////////////////////////////////////////////////////
	private static final String TAG = "LocalMP";

	// ///////////////////////////////////////////////////////////////////
	// . MediaPlayer event listeners
	// ///////////////////////////////////////////////////////////////////
	private final MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);
	/**
	 * Field initializers run before the constructor body, so all these callback objects exist by
	 * the time they are registered.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);
	private final MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);
	private final MediaPlayer.OnErrorListener errorListener = new ErrorListener(this);
	private final MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new BufferingUpdateListener(this);
	private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new SeekCompleteListener(this);
	private final MediaPlayer.OnInfoListener infoListener = new InfoListener(this);

	// ///////////////////////////////////////////////////////////////////
	// . Fields
	// ///////////////////////////////////////////////////////////////////
	MediaPlayer mediaPlayer = null;
	/**
	 * Saved by setDisplay so CompletionListener can hand the same holder back after resetting the
	 * player.
	 */
	protected SurfaceHolder surfaceHolder;
	/**
	 * Shared with the callback classes, which lock and iterate it; entries are weak, so a listener
	 * that is no longer strongly reachable is dropped on the next dispatch or registration.
	 */
	protected LinkedList<WeakReference<PlayerListener>> listeners = new LinkedList<WeakReference<PlayerListener>>();

	/**
	 * Cached by PreparedListener and VideoSizeListener; both stay 0 until one of them runs.
	 */
	protected int videoHeight = 0;
	protected int videoWidth = 0;

	protected Context context;

	public LocalMediaPlayer(Context context) {
		this.context = context;

		mediaPlayer = new MediaPlayer();
		ensurePlayerSet();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
		mediaPlayer.setOnInfoListener(infoListener);
		mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
	}

	@Override
	public final void release() {
		ensurePlayerSet();
		mediaPlayer.release();
	}

	@Override
	public final PlayerType getPlayerType() {
		return PlayerType.PLAYER_DEFAULT;
	}

	@Override
	public final void setDisplay(SurfaceHolder sh) {
		ensurePlayerSet();
		surfaceHolder = sh;
		mediaPlayer.setDisplay(surfaceHolder);
	}

	@Override
	public final void start() {
		ensurePlayerSet();
		mediaPlayer.start();
	}

	@Override
	public final void stop() {
		ensurePlayerSet();
		mediaPlayer.stop();
	}

	@Override
	public final void pause() {
		ensurePlayerSet();
		mediaPlayer.pause();
	}

	@Override
	public final void reset() {
		ensurePlayerSet();
		mediaPlayer.reset();
	}

	@Override
	public final void setDataSource(String resource) throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		ensurePlayerSet();
		// The string is parsed as a Uri and passed with the context, which lets the framework
		// resolve content URIs as well as file and network ones.
		mediaPlayer.setDataSource(context, Uri.parse(resource));
	}

	@Override
	public final void prepareAsync() {
		ensurePlayerSet();
		// Completion arrives asynchronously at PreparedListener, which starts playback itself, so
		// callers need not call start afterwards.
		mediaPlayer.prepareAsync();
	}

	@Override
	public final void seekTo(long pos) {
		ensurePlayerSet();
		// The long is narrowed to int: a position above Integer.MAX_VALUE wraps, e.g. 4294967396
		// ms becomes 100 ms.
		mediaPlayer.seekTo((int) pos);
	}

	@Override
	public final boolean isPlaying() {
		ensurePlayerSet();
		return mediaPlayer.isPlaying();
	}

	@Override
	public final int getCurrentPosition() {
		ensurePlayerSet();
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public final int getDuration() {
		ensurePlayerSet();
		return mediaPlayer.getDuration();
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
		// ignored by this player
	}

	@Override
	public final void setUpnpRes(String resource) {
		// ignored by this player
	}

	@Override
	public final boolean addListener(PlayerListener playerListener) {
		// Removing first keeps one entry per listener and purges cleared ones; e.g. [A, cleared,
		// B] plus A becomes [B, A].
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
				// Matches by identity, not equals; passing null matches only cleared references,
				// so it just prunes the list.
				if (playerListener == ref.get() || null == ref.get()) {
					iterator.remove();
				}
			}
		}
		return true;
	}

	private void ensurePlayerSet() {
		// Every delegating method calls this first, turning a missing native player into an
		// IllegalStateException instead of a NullPointerException.
		if (mediaPlayer == null) {
			Log.e(TAG, "Native Player is not set");
			throw new IllegalStateException("MediaPlayer is not set");
		}
	}
}
