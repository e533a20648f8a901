/*
 * Adapts registered ILocalPlayer instances to the DmrRenderer control interface. Control calls
 * such as setPlayinfo, play, setPause, seekTime and stop drive the selected player, and the
 * player's listener callbacks report state, properties, status and duration through eventState,
 * putExtra and eventStatus, each mirrored to an optional downstream renderer. setPlayinfo picks
 * the player from the metadata and stores the media that prepareAndPlay later resolves with
 * pickUrl, so it has to run before play. Preparation is asynchronous: onPrepared clears the idle
 * flag, and a PlaybackStartWatcher thread polls for a nonzero position to announce that playback
 * started. The flags paused, idle, resumePending and awaitingStart are shared between control
 * calls, player callbacks and these helper threads.
 */
package pelmelix.dmr;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pv.localplayer.ILocalPlayer;
import com.pv.localplayer.LocalMediaPlayer;
import com.pv.twonkysdk.rendererqueue.VideoFrame;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class LocalMediaRenderer extends DmrRenderer implements
		ILocalPlayer.PlayerListener {
	/**
	 * Registry searched by player type; addPlayer keeps at most one entry per type, and findPlayer
	 * returns the first match.
	 */
	protected ArrayList<ILocalPlayer> players = new ArrayList<ILocalPlayer>();
	protected ILocalPlayer player = null; // prepare(), setDataSource() have
											// been called on this object
	protected DmrRenderer downstream = null;// For chaining
	protected boolean paused = false; // If paused through DMC
	/**
	 * Set by prepareAndPlay, onCompletion and onError, and cleared by onPrepared; while it is
	 * true, queryState reports position and duration as 0 instead of asking the player.
	 */
	protected boolean idle = false; // To check if Player is idle
	protected SurfaceHolder surfaceHolder = null;
	protected SurfaceView surfaceView = null;
	protected ILocalPlayer.PlayerType playerType = ILocalPlayer.PlayerType.PLAYER_DEFAULT;
	private int videoHeight = 0;
	private int videoWidth = 0;

	/**
	 * Written by the worker thread in setPlayinfo, read on the main thread by FrameUpdater, and
	 * cleared by getState when playback stops.
	 */
	Bitmap currentFrame = null;

	/**
	 * May be null; each use checks it, except FrameUpdater, which setPlayinfo only posts when the
	 * listener was set.
	 */
	PlaybackListener playbackListener = null;

	/**
	 * Set when setPlayinfo receives new media while paused, so the next resume calls
	 * prepareAndPlay on the new media instead of player.start(); cleared by startPlayback and
	 * getState.
	 */
	private boolean resumePending;

	/*
	 * If playback had not started after this many milliseconds, don't try to
	 * start it any more.
	 */
	final static long PLAYBACK_START_TIMEOUT = 60000;

	/*
	 * We cannot be sure that a STOPPED->PLAYING transition actually results in
	 * the audio starting. We use {@link PlaybackStartWatcher} to periodically
	 * make sure that our playback location is making progress. While that flag
	 * is set, a PlaybackStartWatcher thread is running to see if progress is
	 * being made.
	 */
	boolean awaitingStart = false;

	/**
	 * Hooks called on the listener: onFrame from FrameUpdater, onProgress from buffering updates,
	 * onStarted2 from StartNotifier once the position moves, and onResumed from onCompletion.
	 */
	public interface PlaybackListener {
		/**
		 * Called with an extracted video frame.
		 */
		void onFrame(Bitmap bitmap);

		/**
		 * Percentage of data buffered.
		 */
		void onProgress(int percent);

		/**
		 * Playback started.
		 */
		void onStarted2();

		/**
		 * Playback was completed.
		 */
		void onResumed();
	}

	public LocalMediaRenderer(Context context, String name, String desc,
			CharSequence uuid) {
		super(name, desc);
		// A null context is rejected before any player is created, because LocalMediaPlayer is
		// built from it.
		if (context == null) {
			Log.e("Video-LDMR", "Missing parent parameter !");
			throw new NullPointerException();
		}
		this.context = context;

		// A non-empty uuid argument is stored as given; otherwise the field holds the http-get
		// protocol list, which getProtocolInfo later returns through getUuid.
		if (!TextUtils.isEmpty(uuid)) {
			this.uuid = uuid.toString();
		} else {
			this.uuid = "http-get:*:audio/L16:*,http-get:*:audio/mp3:*,http-get:*:audio/mp4:*,http-get:*:audio/mpeg:*,http-get:*:audio/x-aiff:*,http-get:*:audio/x-flac:*,http-get:*:audio/x-mpegurl:*,http-get:*:audio/x-ms-wma:*,http-get:*:audio/x-quicktime:*,http-get:*:audio/x-wav:*,http-get:*:audio/wav:*,http-get:*:applications/x-ogg:*,http-get:*:application/ogg:*,http-get:*:video/avi:*,http-get:*:video/dvd:*,http-get:*:video/mpeg:*,http-get:*:video/mpeg2:*,http-get:*:video/mpeg4:*,http-get:*:video/mp4:*,http-get:*:video/3gpp:*,http-get:*:video/x-ms-asf:*,http-get:*:video/x-msvideo:*,http-get:*:video/x-ms-wmv:*,http-get:*:video/x-ms-wvx:*,http-get:*:video/x-motion-jpeg:*,http-get:*:video/vnd.dlna.mpeg-tts:*,http-get:*:video/quicktime:*";
		}

		this.modelName = (name == null) ? "Video-LDMR" : name;

		// After this, player is null if no registered player reports PLAYER_DEFAULT as its type.
		addPlayer(new LocalMediaPlayer(this.context));
		selectPlayer(ILocalPlayer.PlayerType.PLAYER_DEFAULT);
	}

	public final void setDownstream(DmrRenderer nb) {
		downstream = nb;
	}

	public final void setPlaybackListener(PlaybackListener p) {
		playbackListener = p;
	}

	@Override
	protected final void finalize() throws Throwable {
		Log.d("Video-LDMR", "mPlayer.release()");
		// An exception from one release skips the remaining players, but the list is still cleared
		// and player dropped.
		try {
			for (ILocalPlayer aplayer : players) {
				aplayer.release();
			}
		} catch (Exception rex) {
			Log.e("Video-LDMR", "Could not release player.");
		}
		players.clear();
		player = null;
	}

	/**
	 * Enables the renderer.
	 * 
	 * @see #onStart
	 */
	@Override
	protected final void onInit() {
		enable();
	}

	/**
	 * Disables the renderer.
	 * 
	 * @see #onInit
	 */
	@Override
	protected final void onStart() {
		disable();
	}

	public final void setSurfaceHolder(SurfaceHolder _surfaceHolder) {
		surfaceHolder = _surfaceHolder;
		// Requires a selected player; the holder is also kept so selectPlayer can attach it to
		// whichever player is chosen later.
		player.setDisplay(surfaceHolder);
	}

	public final void attachSurface(SurfaceHolder holder, SurfaceView sv) {
		// The view is stored before the holder so FrameUpdater and StartNotifier can set its
		// background.
		surfaceView = sv;
		setSurfaceHolder(holder);
	}

	@Override
	public final void onRenderStarted() {
		if (player != null) {
			Log.d("Video-LDMR", "mPlayer.reset()");
			player.reset();
		}
	}

	/*
	 * LDMR's abstract method implementation
	 */

	@Override
	public final int getPlayState() {
		Log.d("Video-LDMR", "getPlayState()");

		// Checks run in order, so a paused player reports 3 even if isPlaying still returns true;
		// a player neither paused nor playing reports 0.
		if (player == null) {
			return 6; // "EMPTY"
		}
		if (paused) {
			return 3; // "PAUSED"
		} else {
			if (player.isPlaying()) {
				return 1; // "PLAYING"
			}
		}
		return 0; // "STOPPED"
	}

	/**
	 * Fills caller-supplied holders; on 412 none are written, and with an empty URI only state is
	 * set to 6. Example: right after prepareAndPlay idle is true, so pos and trackDur come back 0
	 * until onPrepared runs.
	 */
	private int queryState(tm_int32_class_j state, tm_int64_class_j pos,
			tm_int64_class_j relt, tm_int64_class_j trackDur, tm_int64_class_j abst) {

		int status = 0;
		Log.d("Video-LDMR", "tm_ldmr_get_state");
		if (player == null) {
			status = 412;
			Log.d("Video-LDMR", "LDMR was not properly initialized!");
		} else {
			if (("").equals(currentMedia.getUri())) {
				Log.d("Video-LDMR", "tm_ldmr_get_state No URL for current track");
				state.Value = 6;
				return status;
			} else {
				state.Value = getPlayState();

				Log.d("Video-LDMR", "tm_ldmr_get_state Play state = "
						+ state.Value);
				// check if RenderPlay was sent
				if (idle) {
					Log.d("Video-LDMR", "tm_ldmr_get_state Idle State");
					pos.Value = 0;
					trackDur.Value = 0;
				} else {
					Log.d("Video-LDMR", "tm_ldmr_get_state Normal State");
					pos.Value = player.getCurrentPosition();
					trackDur.Value = player.getDuration();
				}

				// relt and abst are written as 0 on every path that reaches here, so
				// getPositionBytes and getContentLength return 0 in that case.
				relt.Value = 0;
				abst.Value = 0;
			}
		}
		return status;
	}

	private int applyPlayPause(boolean play) {
		// Returns 0 on success, or 412 when there is no player or it throws IllegalStateException.
		int e = 412;

		if (player == null) {
			e = 412;
			Log.e("Video-LDMR", "LDMR was not properly initialized!");
		} else {
			if (!play) {
				try {
					Log.d("Video-LDMR", "mPlayer.pause()");
					player.pause();
					paused = true;
					notifyState(3);

					notifyProperty("DmrPropStatus", "OK");
					notifyStatus(getPlayState(), "OK");
					e = 0;
				} catch (IllegalStateException ise) {
					e = 412;
					Log.e("Video-LDMR", "LDMR was not prepared!");
				}
			} else {
				// resumePending comes from setPlayinfo while paused, so the new media has to be
				// prepared before it can play.
				if (resumePending) { // Start playing from previous position
					resumePending = false;
					paused = false;
					prepareAndPlay();
					e = 0;
				} else { // Playing after pause
					try {
						Log.d("Video-LDMR", "mPlayer.start()");
						player.start();
						// The notifications run on a separate thread, so paused stays true until
						// it runs and a getPlayState straight after this call can still return 3.
						new Thread() {
							@Override
							public final void run() {
								try {
									paused = false;
									notifyState(1);
									notifyProperty("DmrPropStatus", "OK");
									notifyStatus(getPlayState(), "OK");
								} catch (Exception e) {
									Log.e("Video-LDMR", "Exception = "
											+ e.getLocalizedMessage());
								}
							}
						}.start();
						e = 0;
					} catch (IllegalStateException ise) {
						e = 412;
						Log.e("Video-LDMR", "LDMR was not prepared!");
					}
				}
			}
		}
		return e;
	}

	private int startPlayback() {
		// A fresh play discards any pending resume so applyPlayPause does not prepare the media a
		// second time.
		resumePending = false;
		return prepareAndPlay();
	}

	@Override
	public final int seek(long reltm) {
		int e = 412;

		if (player == null) {
			e = 412;
			Log.e("Video-LDMR", "LDMR was not properly initialized!");
		} else {
			try {
				// State 2 is reported before seeking; onSeekComplete later reports the real play
				// state. reltm is narrowed to int, so values above Integer.MAX_VALUE wrap.
				notifyState(2);
				notifyProperty("DmrPropStatus", "OK");
				notifyStatus(getPlayState(), "OK");

				player.seekTo((int) reltm);
				e = 0;
			} catch (IllegalStateException ise) {
				e = 412;
				Log.e("Video-LDMR", "LDMR was not prepared!");
			}
		}
		return e;
	}

	@Override
	public final int getPosition() {
		int e = 0;

		// Advances to the next media: nextMedia becomes currentMedia, and only a playing player is
		// stopped and restarted on it; otherwise state 2 is reported and the new media waits for
		// play.
		currentMedia = nextMedia;
		notifyProperty("DmrPropStatus", "OK");
		notifyStatus(getPlayState(), "OK");

		if (player != null && player.isPlaying()) {
			// Move to next song
			player.stop();
			paused = false;
			notifyState(0);
			notifyState(2);

			e = startPlayback();
		} else {
			notifyState(2);
		}
		return e;
	}

	@Override
	public final int getState() {
		int e = 0;

		if (player == null) {
			e = 412;
			Log.e("Video-LDMR", "LDMR was not properly initialized!");
		} else {
			// Clearing awaitingStart ends any running PlaybackStartWatcher loop. The stop steps
			// below run only when playing or paused; otherwise 0 is returned with no
			// notifications.
			awaitingStart = false;
			if (player.isPlaying() || paused) {
				Log.d("Video-LDMR", "mPlayer.stop()");

				if (currentFrame != null) {
					synchronized (currentFrame) {
						currentFrame = null;
					}
				}
				player.stop();
				paused = false;
				// update states;
				notifyState(0);
				notifyProperty("DmrPropStatus", "OK");
				notifyStatus(0, "OK");
				resumePending = false;
			}
		}
		return e;
	}

	public final int getVideoHeight() {
		return videoHeight;
	}

	public final int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public final long getContentLength() {
		// Each getter of this kind builds throwaway holders, runs queryState and returns one
		// field.
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j trackDur = new tm_int64_class_j(0);
		tm_int64_class_j pos = new tm_int64_class_j(0);
		tm_int64_class_j relt = new tm_int64_class_j(0);
		tm_int64_class_j abst = new tm_int64_class_j(0);

		queryState(state, pos, relt, trackDur, abst);
		return abst.Value;
	}

	@Override
	public final String getDeviceInfo() {
		tm_string_class_j _e = new tm_string_class_j("");
		getDeviceDescription(_e);
		return _e.Value;
	}

	@Override
	public final byte[] getIcon(int index, int size) {
		return null;
	}

	@Override
	public final int getIconCount() {
		return 0;
	}

	@Override
	public final int getIconHeight(int index) {
		return 0;
	}

	@Override
	public final String getIconMimeType(int index) {
		return null;
	}

	@Override
	public final String getIconUrl(int index) {
		return null;
	}

	@Override
	public final int getIconWidth(int index) {
		return 0;
	}

	@Override
	public final int getMaxVolumeDb() {
		// getMinVolume fills both bounds; only max is kept here.
		tm_int32_class_j max = new tm_int32_class_j(0);
		tm_int32_class_j min = new tm_int32_class_j(0);
		getMinVolume(min, max);
		return max.Value;
	}

	@Override
	public final int getMinVolumeDb() {
		tm_int32_class_j max = new tm_int32_class_j(0);
		tm_int32_class_j min = new tm_int32_class_j(0);
		getMinVolume(min, max);
		return min.Value;
	}

	@Override
	public final int getVolumeDb() {
		tm_int32_class_j Value = new tm_int32_class_j(0);
		getVolumeDb2(Value);
		return Value.Value;
	}

	@Override
	public final int getVolumePercent() {
		tm_int32_class_j Value = new tm_int32_class_j(0);
		getVolume(Value);
		return Value.Value;
	}

	@Override
	public final int setVolumeDb(int val) {
		return setVolumeDb2(val);
	}

	@Override
	public final int setVolumePercent(int val) {
		return setVolume(val);
	}

	@Override
	public final boolean getMute() {
		tm_boolean_class_j Mute = new tm_boolean_class_j(false);
		getMute2(Mute);
		return Mute.Value;
	}

	@Override
	public final String[] getNextPlayinfo() {
		// Returns a two-element array of URL then metadata; either may stay null if getNextMedia
		// does not set it.
		tm_string_class_j Url = new tm_string_class_j(null);
		tm_string_class_j szMetaData = new tm_string_class_j(null);
		getNextMedia(Url, szMetaData);
		return new String[] { Url.Value, szMetaData.Value };
	}

	@Override
	public final String[] getPlayinfo() {
		tm_string_class_j Url = new tm_string_class_j(null);
		tm_string_class_j szMetaData = new tm_string_class_j(null);
		getCurrentMedia(Url, szMetaData);
		return new String[] { Url.Value, szMetaData.Value };
	}

	@Override
	public final long getDurationMs() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j trackDur = new tm_int64_class_j(0);
		tm_int64_class_j pos = new tm_int64_class_j(0);
		tm_int64_class_j relt = new tm_int64_class_j(0);
		tm_int64_class_j abst = new tm_int64_class_j(0);

		queryState(state, pos, relt, trackDur, abst);
		return trackDur.Value;
	}

	@Override
	public final long getPositionBytes() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j trackDur = new tm_int64_class_j(0);
		tm_int64_class_j pos = new tm_int64_class_j(0);
		tm_int64_class_j relt = new tm_int64_class_j(0);
		tm_int64_class_j abst = new tm_int64_class_j(0);

		queryState(state, pos, relt, trackDur, abst);
		return relt.Value;
	}

	@Override
	public final long getPositionMs() {
		tm_int32_class_j state = new tm_int32_class_j(0);
		tm_int64_class_j trackDur = new tm_int64_class_j(0);
		tm_int64_class_j pos = new tm_int64_class_j(0);
		tm_int64_class_j relt = new tm_int64_class_j(0);
		tm_int64_class_j abst = new tm_int64_class_j(0);

		queryState(state, pos, relt, trackDur, abst);
		return pos.Value;
	}

	@Override
	public final String getProperty(String szPropName, int nRendererIndex) {
		// The renderer index is ignored; properties come from the same extras that notifyProperty
		// writes.
		return getExtra(szPropName);
	}

	@Override
	public final String getProtocolInfo() {
		// Returns the uuid field, which the constructor sets to the protocol list when no uuid is
		// given.
		tm_string_class_j E = new tm_string_class_j(null);
		getUuid(E);
		return E.Value;
	}

	@Override
	public final String ioctl(String szParams) {
		// The parameters are ignored and the holder's null value is returned.
		tm_string_class_j szContent = new tm_string_class_j(null);
		return szContent.Value;
	}

	@Override
	public final int play() {
		int ret;

		ret = startPlayback();
		return ret;
	}

	@Override
	public final int seekBytes(long reltm) {
		// Byte seeking returns 2 without touching the player.
		return 2;
	}

	@Override
	public final int seekTime(long reltm) {
		return seek(reltm);
	}

	@Override
	public final int setMute(boolean bMute) {
		return setMute2(bMute);
	}

	@Override
	public final int setNextPlayinfo(String szNextURL, String szMetaData) {
		return setNextMedia(szNextURL, szMetaData);
	}

	@Override
	public final int setPause(boolean bPause) {
		// Inverts the flag: setPause(true) pauses, setPause(false) resumes.
		return applyPlayPause(!bPause);
	}

	@Override
	public final int setPlayinfo(String szURL, String szMetaData) {

		// Check protocol requested vs. local media player
		if (szMetaData.contains("mpeg-tts") || szMetaData.contains("MPEG_TS")
				|| szMetaData.contains("MPTS")) {
			// setup for TS MediaPlayer
			if (!selectPlayer(ILocalPlayer.PlayerType.PVPLAYER_SF)) {
				// Falls back to the default player when no PVPLAYER_SF player is registered.
				selectPlayer(ILocalPlayer.PlayerType.PLAYER_DEFAULT);
			}
		} else {
			// setup for default MediaPlayer
			selectPlayer(ILocalPlayer.PlayerType.PLAYER_DEFAULT);
		}

		int ret = 0;
		// 705 is returned while playing, but the media below is still replaced.
		if (player.isPlaying() == true) {
			Log.d("Video-LDMR",
					"SetPlayInfo called during playing state. Return READ_ONLY_TAG_RESPONSE");
			ret = 705;
		}
		setCurrentMedia(szURL, szMetaData);
		if (paused) {
			// Set up maybe resume when playback is started
			resumePending = true;
		}
		
		// Only items whose class attribute contains "video" get a preview frame, extracted off the
		// calling thread.
		HashMap<String, String> metaD = currentMedia.getAttributes();
		if (metaD != null && metaD.containsKey("class")) {
			String clazz = metaD.get("class");
			if (clazz.contains("video")) {
				new Thread() {
					@Override
					public final void run() {
						// Cleared first so that, if extraction fails, the frame of the previous
						// item is not posted again.
						currentFrame = null;
						if (playbackListener != null) {
							try {
								currentFrame = VideoFrame
										.getVideoFrame(pickUrl());
							} catch (Exception e) {
								Log.e("Video-LDMR", "unable to extract video frame.");
							}
							if (currentFrame != null) {
								runOnUiThread(new FrameUpdater(
										LocalMediaRenderer.this));
							}
						}
					}
				}.start();
			}
		}

		return ret;
	}
	
	@Override
	public final int setProperty(String szPropName, int nRendererIndex,
			String szPropValue) {
		return putExtra(szPropName, szPropValue);
	}

	@Override
	public final int shutdown() {
		// Calls restart and returns 0 whatever restart does.
		restart();
		return 0;
	}

	@Override
	public final int skipToNext() {
		// Uses getPosition's advance-to-next logic.
		return getPosition();
	}

	@Override
	public final int skipToPrev() {
		/* This action is not supported */
		return 2;
	}

	@Override
	public final int stop() {
		// Uses getState, which stops playback and clears resume and start tracking.
		return getState();
	}

	/*
	 * Utility method to write to the variable state and update the downstream,
	 * if necessary
	 */
	private void notifyState(int state) {
		// Updates this renderer first, then the downstream renderer if one is chained.
		eventState(state);
		if (downstream != null) {
			downstream.eventState(state);
		}
	}

	/*
	 * Ensures that the downstream, if it exists, also gets the variable update.
	 * Otherwise this function only notifies us, not the downstream.
	 */
	private void notifyProperty(String propName, String value) {
		putExtra(propName, value);
		if (downstream != null) {
			downstream.putExtra(propName, value);
		}
	}

	/*
	 * Ensures that the downstream, if it exists, also gets the status update.
	 * Otherwise this function only notifies us, not the downstream.
	 */
	private void notifyStatus(int state, String statusMsg) {
		eventStatus(state, statusMsg);
		if (downstream != null) {
			downstream.eventStatus(state, statusMsg);
		}
	}

	/**
	 * Helper to load the player up and call setDataSource() and prepare().
	 * 
	 * @return The Result of the setDataSource attempt
	 */
	private int prepareAndPlay() {
		// e starts at 412, so an empty URL also returns 412 without touching the player.
		int e = 412;
		// Width and height read 0 until onPrepared or onVideoSizeChanged report the new item.
		videoHeight = videoWidth = 0;
		String url = pickUrl();
		if (TextUtils.isEmpty(url)) {
			Log.e("Video-LDMR", "Received play command without valid URL");
		} else if (player == null) {
			e = 412;
			Log.e("Video-LDMR", "LDMR was not properly initialized!");
		} else {
			try {
				Log.d("Video-LDMR", "Play URL:" + url);
				// Set the idle flag to true
				idle = true;
				Log.d("Video-LDMR", "mPlayer.reset()");
				player.reset();
				Log.d("Video-LDMR", "mPlayer.setDataSource");
				Uri uriData = Uri.parse(Uri.encode(url));
				String scheme = uriData.getScheme();
				// URIs with no scheme or the file scheme are handed over as a path; others as the
				// full string.
				if (scheme == null || scheme.equals("file"))
					url = uriData.getPath();
				else
					url = uriData.toString();

				player.setUpnpProtocol(currentMedia.getProtocolInfo(currentMedia
						.getUri()));
				player.setUpnpRes(currentMedia.getResAttributes(currentMedia
						.getUri()));
				player.setDataSource(url);
				Log.d("Video-LDMR", "mPlayer.prepareAsync()");
				// Set before the watcher starts, because its loop exits as soon as awaitingStart
				// is false.
				awaitingStart = true;
				long time = System.currentTimeMillis();
				new PlaybackStartWatcher(this, time).start();
				// Called last; the result arrives later through onPrepared or onError.
				player.prepareAsync();
				e = 0;
			} catch (IOException ioe) {
				// An IOException from setDataSource maps to 2, an IllegalStateException to 412.
				e = 2;
				Log.getStackTrace(ioe);
			} catch (IllegalStateException ise) {
				e = 412;
				Log.e("Video-LDMR", "LDMR setDataSource failed!");
			}
		}
		return e;
	}

	public final boolean addPlayer(ILocalPlayer p) {
		// A null player is refused with an exception rather than a false result.
		if (p == null) {
			Log.e("Video-LDMR", "ILocalPlayer not set");
			throw new IllegalStateException("ILocalPlayer not set");
		}
		boolean ret = false;
		try {
			// A second player of an existing type is not added but still reported as success.
			if (findPlayer(p.getPlayerType()) == null) {
				ret = players.add(p);
			} else {
				// a player of this type is already registered
				ret = true;
			}
		} catch (Exception rex) {
			Log.e("Video-LDMR", "Could not add player.");
			ret = false;
		}
		return ret;
	}

	private boolean selectPlayer(ILocalPlayer.PlayerType t) {
		// When the type changes, the old player is detached (listener, display, reset) so its
		// callbacks no longer reach this renderer.
		if (player != null && t != playerType) {
			player.removeListener(this);
			player.setDisplay((SurfaceHolder) null);
			player.reset();
		}

		// player becomes null if no player of type t is registered; playerType then keeps its old
		// value.
		player = findPlayer(t);
		if (player != null) {
			player.addListener(this);
			player.setDisplay(surfaceHolder);
			playerType = t;
		}
		return player != null;
	}

	private ILocalPlayer findPlayer(ILocalPlayer.PlayerType t) {
		ILocalPlayer ret = null;
		try {
			for (ILocalPlayer aplayer : players) {
				if (aplayer.getPlayerType() == t) {
					ret = aplayer;
					break;
				}
			}
		} catch (Exception rex) {
			Log.e("Video-LDMR", "Could not find player.");
		}
		return ret;
	}

	/*
	 * ILocalPlayer listener: the player has been prepared
	 */
	@Override
	public final void onPrepared() {
		int newState = 0;

		// Fixed size is set only when both dimensions are nonzero and a holder is attached.
		videoWidth = player.getVideoWidth();
		videoHeight = player.getVideoHeight();
		if (videoWidth != 0 && videoHeight != 0) {
			if (surfaceHolder != null)
				surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}

		// Cleared before getPlayState and before queryState can run, so position and duration come
		// from the player from now on.
		idle = false;
		newState = getPlayState();
		String url = currentMedia.getUri();
		String meta = currentMedia.xml;
		// Playinfo goes out before state and duration, each to this renderer and then the
		// downstream one.
		eventPlayinfo(newState, url, meta);
		if (downstream != null) {
			downstream.eventPlayinfo(newState, url, meta);
		}
		notifyState(newState);
		long duration = player.getDuration();
		eventDuration(newState, duration);
		if (downstream != null) {
			downstream.eventDuration(newState, duration);
		}

		notifyProperty("DmrPropStatus", "OK");
		notifyStatus(getPlayState(), "OK");
	}

	/*
	 * ILocalPlayer listener: playback has completed
	 */
	@Override
	public final void onCompletion() {
		// Setting idle makes queryState report position 0 after the track ends.
		idle = true;
		if (playbackListener != null) {
			playbackListener.onResumed();
		}
		notifyState(getPlayState());
	}

	@Override
	public final void onSeekComplete() {
		notifyState(getPlayState());
	}

	@Override
	public final void onBufferingUpdate(int percent) {
		if (playbackListener != null) {
			playbackListener.onProgress(percent);
		}
	}

	@Override
	public final void onVideoSizeChanged(int w, int h) {
		videoWidth = w;
		videoHeight = h;
		if (videoWidth != 0 && videoHeight != 0) {
			if (surfaceHolder != null)
				surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}
	}

	@Override
	public final void onError() {
		int newState = 0;

		// Reports state 0 and clears paused, so a later play goes through prepareAndPlay rather
		// than resuming.
		notifyState(newState);

		paused = false;
		idle = true;

		String value = "ERROR_OCCURRED";
		notifyProperty("DmrPropStatus", value);
		String msg = "ERROR_OCCURRED";
		notifyStatus(1, msg);
	}

	public final Bitmap getCurrentFrame() {
		return currentFrame;
	}

	protected final void runOnUiThread(Runnable runnable) {
		// Runs inline when there is no main looper or the caller is already on the main thread;
		// otherwise posts to a handler on the main looper.
		if (Looper.getMainLooper() == null
				|| Looper.getMainLooper() == Looper.myLooper()) {
			Log.i("Video-LDMR", "Executing Runnable " + runnable.hashCode()
					+ " directly on UI thread.");
			runnable.run();
		} else {
			final Runnable finalRunnable = runnable;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public final void run() {
					finalRunnable.run();
				}
			});
		}
	}
}
