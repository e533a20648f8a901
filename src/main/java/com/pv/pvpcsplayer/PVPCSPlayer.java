/*
 * Drives a set of native playback libraries through the MediaPlayerControl interface. The
 * libraries are loaded once when the class loads, and construction is refused if that load failed.
 * A caller stores a settings Bundle with setMetadata, then calls prepare(), which fills in bitrate
 * defaults and passes the bundle and a weak self-reference to nativeinit. start, pause, seekTo and
 * release call into the native side and move a State enum along. Events arrive as Message codes on
 * an EventHandler, which updates duration, position, size and bitrate fields, notifies listeners,
 * runs a once-per-second freeze check, and reconnects through release and prepare up to maxRetries
 * times.
 */
package com.pv.pvpcsplayer;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidException;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Fields are shared between the public methods and EventHandler without locking, so both are
 * expected to run on the handler's looper thread.
 */
public class PVPCSPlayer implements MediaPlayerControl {
    /**
     * Only setDisplay writes this field in the shown code. It is public, so other code may read
     * it.
     */
    public Surface surface;
    public int mode = 0;
    /**
     * Bound in the constructor to the calling thread's looper, or else the main looper. The
     * debounced seek, the one-second tick and every internal retry request pass through it.
     */
    private PVPCSPlayer.EventHandler eventHandler = null;
    /**
     * Milliseconds from event 7. It stays 0 until that event arrives, and seekTo checks targets
     * against it.
     */
    private int duration = 0;
    /**
     * Milliseconds from event 8, returned unchanged by getCurrentPosition.
     */
    private int position = 0;
    private int videoHeight = 0;
    private int videoWidth = 0;
    /**
     * Sample aspect width and height, set together by event 30 and zeroed by release.
     */
    private int sarWidth = 0;
    private int sarHeight = 0;
    /**
     * Counts reconnect attempts. release does not clear it. Event 12 and giving up after
     * maxRetries are the only things that reset it to 0.
     */
    private int retryCount = 0;
    /**
     * Stays -1 until event 15 supplies a value. prepare copies it into the bundle when no
     * Bitrate_Int is given, and retryAfterError always copies it in.
     */
    private int bitrate = -1;
    /**
     * Used as PeakBitrate_Int when the bundle has none. Event 13 can lower it to bitrate - 1, and
     * release keeps that lowered value.
     */
    private int peakBitrate = 1900000;
    /**
     * Set from event 11 arg1, and cleared to -1 by event 15 and by release.
     */
    private int pendingBitrate = -1;
    /**
     * -1 means no event 12 has arrived since the last reset or bitrate switch. In that case the
     * tick requests event 13 instead of 21 when video stalls.
     */
    private int currentBitrate = -1;
    /**
     * The most recent seekTo target. Event 32 compares against it so that only the latest queued
     * seek reaches nativeseek.
     */
    private int seekTarget = -1;
    /**
     * Measured in one-second ticks. With 15, the sixteenth tick without a counter reset triggers a
     * retry, about 16 seconds of stall.
     */
    private int freezeThreshold = 15;
    /**
     * Upper bound on consecutive reconnects before retryAfterError gives up. setMetadata resets it
     * to 5 unless NumAutoRetry_Int is given.
     */
    private int maxRetries = 5;
    private boolean autoRetryWhenAudioFroze = true;
    private boolean autoRetryWhenVideoFroze = true;
    private boolean limitBitrateWhenStartFailed = true;
    private boolean autoRetryWhenFail = true;
    /**
     * Set between events 19 and 20. While true, the tick stops counting freeze ticks, so buffering
     * is not taken for a stall.
     */
    private boolean rebuffering = false;
    /**
     * When true, event 4 starts playback directly and the prepared listener is not called.
     * Reconnects and loop restarts set it.
     */
    private boolean startOnPrepared = false;
    /**
     * When true, event 10 reinitialises and replays the same URI instead of reporting completion.
     */
    private boolean loopMode = false;
    /**
     * Incremented by each tick and reset by event 11 for audio and event 12 for video. Only
     * exceeding freezeThreshold triggers action.
     */
    private int audioFrozenCount = 0;
    private int videoFrozenCount = 0;
    private boolean seekFallback = false;
    /**
     * Set by event 25. seekTo then rejects every non-negative target with
     * UnsupportedOperationException. release clears it.
     */
    private boolean seekDisabled = false;
    private PVPCSPlayer.State state;
    private String uri;
    private Bundle settings;
    private MediaPlayerControl.PreparedListener onPreparedListener;
    private MediaPlayerControl.CompletionListener onCompletionListener;
    private MediaPlayerControl.SeekCompleteListener onSeekCompleteListener;
    private MediaPlayerControl.VideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayerControl.InfoListener onInfoListener;
    private MediaPlayerControl.ErrorListener onErrorListener;
    private MediaPlayerControl.WarningListener onWarningListener;
    /**
     * Remembers that the session was paused when a reconnect began, so event 4 can pause again
     * after the automatic start.
     */
    private boolean pauseAfterPrepare;
    /**
     * Passed to nativeinit so the native side holds the player only weakly.
     */
    private WeakReference<PVPCSPlayer> weakSelf;
    /**
     * Written once by the static initializer before any constructor can run.
     */
    private static boolean nativeLibrariesLoaded;

    /**
     * Returns null instead of throwing when the native libraries did not load, so callers must
     * check for null.
     */
    public static MediaPlayerControl create() {
        PVPCSPlayer mPlayer;
        try {
            mPlayer = new PVPCSPlayer();
        } catch (InstantiationException e) {
            log(e.toString());
            mPlayer = null;
        }

        return mPlayer;
    }

    /**
     * Posts a message with no arguments. This class uses it for the tick (64), a reconnect request
     * (21) and a bitrate-limited reconnect (13).
     */
    public final void sendMessage(int what) {
        log("SendMessage: msg=" + what);
        this.eventHandler.sendEmptyMessage(what);
    }

    /**
     * Chooses the adaptor library by SDK_INT: 7 loads adaptor7 and ui, 8 loads adaptor8, 9 and 10
     * load adaptor10, 11 to 13 load adaptor12, and 14 and above load adaptor15 with gui. For
     * example, SDK 16 passes every inequality test, is above 15, and loads adaptor15.
     */
    private static boolean loadNativeLibraries() {
        log("SDK_VERSION = 7");
        log("BUILD_VERSION = FSP_1.317.0.0_RC.2784140.BOM3");
        log("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

        try {
            // Each branch tries the codec libraries in an inner try first. Their failure is only
            // logged, while a failure in the core or adaptor libraries reaches the outer catch.
            if (Build.VERSION.SDK_INT == 7) {
                try {
                    log("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    log("loaded libavcodec_v7.so");
                    log("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }

                log("try to load libpvpcsplayer.so for v2.1");
                System.loadLibrary("pvpcsplayer");
                log("loaded libpvpcsplayer.so");
                log("try to load libpvpcsplayer_adaptor7.so for v2.1");
                System.loadLibrary("pvpcsplayer_adaptor7");
                log("loaded libpvpcsplayer_adaptor7.so");
                System.loadLibrary("ui");
                log("loaded libui.so");
            } else if (Build.VERSION.SDK_INT == 8) {
                try {
                    log("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    log("loaded libavcodec_v7.so");
                    log("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }

                log("try to load libpvpcsplayer.so for v2.2");
                System.loadLibrary("pvpcsplayer");
                log("loaded libpvpcsplayer.so");
                log("try to load libpvpcsplayer_adaptor8.so for v2.2");
                System.loadLibrary("pvpcsplayer_adaptor8");
                log("loaded libpvpcsplayer_adaptor8.so");
                System.loadLibrary("surfaceflinger_client");
                log("loaded libsurfaceflinger_client.so");
            } else if (Build.VERSION.SDK_INT != 9 && Build.VERSION.SDK_INT != 10) {
                if (Build.VERSION.SDK_INT != 11 && Build.VERSION.SDK_INT != 12 && Build.VERSION.SDK_INT != 13) {
                    if (Build.VERSION.SDK_INT != 14 && Build.VERSION.SDK_INT != 15) {
                        // Reached only for SDK values outside 7 to 15. Values of 6 or below throw,
                        // and anything above 15 falls through to the adaptor15 loads.
                        if (Build.VERSION.SDK_INT <= 15) {
                            throw new AndroidException("exception: SDK VERSION NOT MATCH");
                        }

                        try {
                            log("try to load libavutil_v7.so");
                            System.loadLibrary("avutil_v7");
                            log("loaded libavutil_v7.so");
                            log("try to load libavcodec_v7.so");
                            System.loadLibrary("avcodec_v7");
                            log("loaded libavcodec_v7.so");
                            log("try to load libavutil_v6.so");
                            System.loadLibrary("avutil_v6");
                            log("loaded libavutil_v6.so");
                            log("try to load libavcodec_v6.so");
                            System.loadLibrary("avcodec_v6");
                            log("loaded libavcodec_v6.so");
                        } catch (UnsatisfiedLinkError e) {
                            log("WARNING: " + e.getMessage());
                        }

                        log("try to load libpvpcsplayer.so for v3.0");
                        System.loadLibrary("pvpcsplayer");
                        log("loaded libpvpcsplayer.so");
                        log("try to load libpvpcsplayer_adaptor15.so for over v4.0");
                        System.loadLibrary("pvpcsplayer_adaptor15");
                        log("loaded libpvpcsplayer_adaptor15.so");
                        System.loadLibrary("gui");
                        log("loaded libgui.so");
                    } else {
                        try {
                            log("try to load libavutil_v7.so");
                            System.loadLibrary("avutil_v7");
                            log("loaded libavutil_v7.so");
                            log("try to load libavcodec_v7.so");
                            System.loadLibrary("avcodec_v7");
                            log("loaded libavcodec_v7.so");
                            log("try to load libavutil_v6.so");
                            System.loadLibrary("avutil_v6");
                            log("loaded libavutil_v6.so");
                            log("try to load libavcodec_v6.so");
                            System.loadLibrary("avcodec_v6");
                            log("loaded libavcodec_v6.so");
                        } catch (UnsatisfiedLinkError e) {
                            log("WARNING: " + e.getMessage());
                        }

                        log("try to load libpvpcsplayer.so for v4.0");
                        System.loadLibrary("pvpcsplayer");
                        log("loaded libpvpcsplayer.so");
                        log("try to load libpvpcsplayer_adaptor15.so for v4.0");
                        System.loadLibrary("pvpcsplayer_adaptor15");
                        log("loaded libpvpcsplayer_adaptor15.so");
                        System.loadLibrary("gui");
                        log("loaded libgui.so");
                    }
                } else {
                    try {
                        log("try to load libavutil_v7.so");
                        System.loadLibrary("avutil_v7");
                        log("loaded libavutil_v7.so");
                        log("try to load libavcodec_v7.so");
                        System.loadLibrary("avcodec_v7");
                        log("loaded libavcodec_v7.so");
                        log("try to load libavutil_v6.so");
                        System.loadLibrary("avutil_v6");
                        log("loaded libavutil_v6.so");
                        log("try to load libavcodec_v6.so");
                        System.loadLibrary("avcodec_v6");
                        log("loaded libavcodec_v6.so");
                    } catch (UnsatisfiedLinkError e) {
                        log("WARNING: " + e.getMessage());
                    }

                    log("try to load libpvpcsplayer.so for v3.x");
                    System.loadLibrary("pvpcsplayer");
                    log("loaded libpvpcsplayer.so");
                    log("try to load libpvpcsplayer_adaptor12.so for v3.x");
                    System.loadLibrary("pvpcsplayer_adaptor12");
                    log("loaded libpvpcsplayer_adaptor12.so");
                    System.loadLibrary("surfaceflinger_client");
                    log("loaded libsurfaceflinger_client.so");
                }
            } else {
                try {
                    log("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    log("loaded libavcodec_v7.so");
                    log("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }

                log("try to load libpvpcsplayer.so for v2.3");
                System.loadLibrary("pvpcsplayer");
                log("loaded libpvpcsplayer.so");
                log("try to load libpvpcsplayer_adaptor10.so for v2.3");
                System.loadLibrary("pvpcsplayer_adaptor10");
                log("loaded libpvpcsplayer_adaptor10.so");
                System.loadLibrary("surfaceflinger_client");
                log("loaded libsurfaceflinger_client.so");
            }

            return true;
        } catch (UnsatisfiedLinkError e) {
            log("WARNING: Could not load the required native library:" + e);
            return false;
        } catch (AndroidException e) {
            log("WARNING: " + e);
            return false;
        }
    }

    /**
     * The weak reference, not this object, is handed to native code, together with the same Bundle
     * object prepare filled in.
     */
    private native void nativeinit(Object weakThis, Bundle settings);

    private native void nativestart();

    private native void nativereset();

    private native void nativepauseresume(boolean pause);

    private native void nativeseek(int msec);

    @Override
    public final void release() {
        log("reset " + this.state);
        this.state = PVPCSPlayer.State.STATE_IDLE;
        this.duration = 0;
        this.position = 0;
        this.videoHeight = 0;
        this.videoWidth = 0;
        this.sarWidth = 0;
        this.sarHeight = 0;
        this.seekTarget = -1;
        this.uri = null;
        this.pendingBitrate = -1;
        this.currentBitrate = -1;
        this.seekTarget = -1;
        this.audioFrozenCount = 0;
        this.videoFrozenCount = 0;
        this.startOnPrepared = false;
        this.seekDisabled = false;
        this.nativereset();
    }

    @Override
    public final void setDisplay(SurfaceHolder sh) {
        if (sh != null) {
            this.surface = sh.getSurface();
        }

    }

    @Override
    public final void setMetadata(Bundle settings) throws IllegalArgumentException, IllegalStateException {
        String uriString = settings.getString("PlayerSettingKey.URI_String");
        if (uriString == null) {
            throw new IllegalArgumentException("URI_String is not set in bundle.");
        } else if (uriString.length() > 1000) {
            throw new IllegalArgumentException("URI_String is too long to handle.");
        } else {
            Iterator<String> keys = settings.keySet().iterator();

            while(keys.hasNext()) {
                String key = keys.next();
                Object val = settings.get(key);
                // String is tested first, and anything else must be an Integer or the method
                // throws. Earlier keys have already been logged when it does.
                if (String.class.isInstance(val)) {
                    log(key + ":" + (String)val);
                } else {
                    if (!Integer.class.isInstance(val)) {
                        throw new IllegalArgumentException("The input bundle should contain only String/String or String/Int pairs");
                    }

                    log(key + ":" + (Integer)val);
                }
            }

            // Keeps a reference to the caller's Bundle, not a copy, so later prepare and retry
            // writes show up in that same object.
            this.settings = settings;
            // freezeThreshold falls back to its current value, but maxRetries falls back to the
            // literal 5 on every call.
            this.freezeThreshold = this.settings.getInt("PlayerSettingKey.FreezeThreshold_Int", this.freezeThreshold);
            this.maxRetries = this.settings.getInt("PlayerSettingKey.NumAutoRetry_Int", 5);
            this.autoRetryWhenAudioFroze = this.settings.getBoolean("PlayerSettingKey.AutoRetryWhenAudioFroze_Boolean", true);
            this.autoRetryWhenVideoFroze = this.settings.getBoolean("PlayerSettingKey.AutoRetryWhenVideoFroze_Boolean", true);
            this.limitBitrateWhenStartFailed = this.settings.getBoolean("PlayerSettingKey.AudiLimitBitrateWhenStartFailed_Boolean", true);
            this.autoRetryWhenFail = this.settings.getBoolean("PlayerSettingKey.AutoRetryWhenFail_Boolean", true);
        }
    }

    @Override
    public final void prepare() throws IllegalStateException {
        log("prepareAsync " + this.state);
        if (this.state == PVPCSPlayer.State.STATE_IDLE) {
            this.state = PVPCSPlayer.State.STATE_PREPARING;
            String url = this.settings.getString("PlayerSettingKey.URI_String");
            // release nulls uri, so a reconnect after release reads the URI back from the bundle.
            // The bundle still holds it because release leaves settings alone.
            if (url != null) {
                this.uri = url;
            } else {
                if (this.uri == null) {
                    throw new IllegalArgumentException("URL is not set");
                }
                this.settings.putString("PlayerSettingKey.URI_String", this.uri);
            }

            // Each -1 means the key is absent. For example, an empty bundle gets Bitrate_Int =
            // this.bitrate (-1 at first), PeakBitrate_Int = 1900000 and IsPDL_Int = 0.
            int bitrate1 = this.settings.getInt("PlayerSettingKey.Bitrate_Int", -1);
            if (bitrate1 == -1) {
                this.settings.putInt("PlayerSettingKey.Bitrate_Int", this.bitrate);
            }

            int peakBitrate = this.settings.getInt("PlayerSettingKey.PeakBitrate_Int", -1);
            if (peakBitrate == -1) {
                this.settings.putInt("PlayerSettingKey.PeakBitrate_Int", this.peakBitrate);
            }

            // bitrate1 is reused here for the IsPDL_Int lookup.
            bitrate1 = this.settings.getInt("PlayerSettingKey.IsPDL_Int", -1);
            if (bitrate1 == -1) {
                this.settings.putInt("PlayerSettingKey.IsPDL_Int", 0);
            }

            log(this.settings.toString());
            this.nativeinit(this.weakSelf, this.settings);
        }
    }

    @Override
    public final void start() throws IllegalStateException {
        log("start " + this.state);

        try {
            if (this.state == PVPCSPlayer.State.STATE_PREPARED) {
                this.nativestart();
                this.state = PVPCSPlayer.State.STATE_STARTED;
                // Starts the one-second tick chain. Resuming from PAUSED does not send it again,
                // because the chain keeps running while the state is not IDLE.
                this.sendMessage(64);
            } else {
                if (this.state != PVPCSPlayer.State.STATE_PAUSED) {
                    throw new IllegalStateException("state =" + this.state);
                }

                this.nativepauseresume(false);
                this.state = PVPCSPlayer.State.STATE_STARTED;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (this.state == PVPCSPlayer.State.STATE_PREPARED) {
                log("Error starting player");
            } else {
                log("Error resuming player");
            }

            throw new IllegalStateException("state =" + this.state);
        }
    }

    @Override
    public final void pause() throws IllegalStateException {
        log("pause " + this.state);
        // Only STARTED can pause, so a call during SEEKING or SEEKING_PAUSED throws.
        if (this.state != PVPCSPlayer.State.STATE_STARTED) {
            throw new IllegalStateException("state =" + this.state);
        } else {
            try {
                this.nativepauseresume(true);
                this.state = PVPCSPlayer.State.STATE_PAUSED;
            } catch (Exception e) {
                e.printStackTrace();
                log("Error pausing player");
                throw new IllegalStateException("state =" + this.state);
            }
        }
    }

    @Override
    public final void seekTo(int msec) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
        log("seekto " + this.state);
        if (this.seekDisabled && msec >= 0) {
            throw new UnsupportedOperationException("seek is disabled");
        } else if (msec >= 0 || this.duration == 0) {
            if (msec > this.duration) {
                throw new IllegalArgumentException("SeekPos(" + msec + ") is not in the range of [0, " + this.duration + "]");
            } else if (this.state != PVPCSPlayer.State.STATE_PAUSED && this.state != PVPCSPlayer.State.STATE_STARTED) {
                throw new IllegalStateException("state =" + this.state);
            } else {
                this.seekTarget = msec;
                // Debounces: each call drops the queued seek and posts a new one 200 ms later.
                // Rapid calls therefore seek only to the last target.
                this.eventHandler.removeMessages(32);
                Message emsg = this.eventHandler.obtainMessage(32, msec, 0);
                this.eventHandler.sendMessageDelayed(emsg, 200L);
            }
        } else {
            throw new IllegalArgumentException("SeekPos(" + msec + ") is not in the range of [0, " + this.duration + "]");
        }
    }

    @Override
    public final int getDuration() {
        return this.duration;
    }

    @Override
    public final int getCurrentPosition() {
        return this.position;
    }

    @Override
    public final boolean isPlaying() {
        return this.state == PVPCSPlayer.State.STATE_STARTED;
    }

    @Override
    public final int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public final int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public final void setOnPreparedListener(MediaPlayerControl.PreparedListener listener) {
        this.onPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(MediaPlayerControl.CompletionListener listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public final void setOnInfoListener(MediaPlayerControl.InfoListener listener) {
        this.onInfoListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(MediaPlayerControl.SeekCompleteListener listener) {
        this.onSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(MediaPlayerControl.VideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
    }

    @Override
    public final void setOnErrorListener(MediaPlayerControl.ErrorListener listener) {
        this.onErrorListener = listener;
    }

    @Override
    public final void setOnWarningListener(MediaPlayerControl.WarningListener listener) {
        this.onWarningListener = listener;
    }

    /**
     * The state and the bundle are set before the library check, but an exception thrown here
     * means create returns null.
     */
    private PVPCSPlayer() throws InstantiationException {
        this.state = PVPCSPlayer.State.STATE_IDLE;
        this.settings = new Bundle();
        this.pauseAfterPrepare = false;
        if (!nativeLibrariesLoaded) {
            throw new InstantiationException("Your device is not supported.");
        } else {
            this.weakSelf = new WeakReference<>(this);
            Looper looper;
            // Prefers the calling thread's looper, so events are delivered on the thread that
            // created the player.
            if ((looper = Looper.myLooper()) != null) {
                this.eventHandler = new PVPCSPlayer.EventHandler(this, looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                this.eventHandler = new PVPCSPlayer.EventHandler(this, looper);
            } else {
                this.eventHandler = null;
            }

        }
    }

    private static void log(String logStr) {
        Log.i("PVPCSPlayer", logStr);
    }

    static {
        nativeLibrariesLoaded = loadNativeLibraries();
    }

    /**
     * Both player and the enclosing instance refer to the same object. player is the value handed
     * to listener callbacks.
     */
    private final class EventHandler extends Handler {
        private PVPCSPlayer player;

        public EventHandler(PVPCSPlayer player, Looper looper) {
            super(looper);
            this.player = player;
            PVPCSPlayer.log("EventHandler ctor");
        }

        /**
         * Returns true only when a reconnect was started. It returns false when auto retry is off,
         * when the retry budget is used up, or when prepare() threw. Callers then report onError.
         */
        private boolean retryAfterError() {
            if (PVPCSPlayer.this.autoRetryWhenFail) {
                try {
                    if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_PAUSED) {
                        PVPCSPlayer.this.pauseAfterPrepare = true;
                    }

                    // release() resets state to IDLE. prepare() only re-initialises from IDLE, so
                    // this order is required.
                    PVPCSPlayer.this.release();
                    // The count increases after release, which does not reset it. With maxRetries
                    // 5, attempts 1 to 5 call prepare, the sixth error sees 6 > 5, and the state
                    // is left IDLE.
                    ++PVPCSPlayer.this.retryCount;
                    if (PVPCSPlayer.this.retryCount > PVPCSPlayer.this.maxRetries) {
                        // Drops queued error and retry codes so that a backlog does not start a
                        // new round right after the player gives up.
                        PVPCSPlayer.this.eventHandler.removeMessages(13);
                        PVPCSPlayer.this.eventHandler.removeMessages(17);
                        PVPCSPlayer.this.eventHandler.removeMessages(21);
                        PVPCSPlayer.this.retryCount = 0;
                        PVPCSPlayer.log("Reset " + PVPCSPlayer.this.maxRetries + " times, gave up");
                    } else {
                        // Writes the current bitrate and peak, which may have been lowered by
                        // events 13 or 15, so the new session starts with them.
                        PVPCSPlayer.this.settings.putInt("PlayerSettingKey.Bitrate_Int", PVPCSPlayer.this.bitrate);
                        PVPCSPlayer.this.settings.putInt("PlayerSettingKey.PeakBitrate_Int", PVPCSPlayer.this.peakBitrate);
                        PVPCSPlayer.this.startOnPrepared = true;
                        PVPCSPlayer.this.prepare();
                        return true;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                // 参数为0时关闭对应的卡顿自动重试
                case 2:
                    // A zero argument turns auto retry off, and a nonzero one leaves the flag as
                    // it is, so this event can never turn it back on.
                    if (msg.arg1 == 0) {
                        PVPCSPlayer.this.autoRetryWhenAudioFroze = false;
                    }

                    if (msg.arg2 == 0) {
                        PVPCSPlayer.this.autoRetryWhenVideoFroze = false;
                    }
                    break;
                // 视频播放准备完成
                case 4:
                    // Event 4 is ignored outside PREPARING, for example after release ran while
                    // preparation was still pending.
                    if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_PREPARING) {
                        PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_PREPARED;
                        if (PVPCSPlayer.this.startOnPrepared) {
                            PVPCSPlayer.this.startOnPrepared = false;

                            try {
                                PVPCSPlayer.this.start();
                                // The session restarted by retryAfterError first plays and is then
                                // paused again, because pause() here switches STARTED to PAUSED.
                                if (PVPCSPlayer.this.pauseAfterPrepare) {
                                    PVPCSPlayer.this.pause();
                                    PVPCSPlayer.this.pauseAfterPrepare = false;
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                // A failed automatic start is routed into the reconnect path.
                                PVPCSPlayer.this.sendMessage(21);
                            }
                        } else if (PVPCSPlayer.this.onPreparedListener != null) {
                            PVPCSPlayer.this.onPreparedListener.onPrepared(this.player);
                        }
                    }
                    break;
                // seek完成
                case 16:
                    // Returns a seek state to a playing or paused state. Any other state keeps its
                    // value, but the listener is still notified.
                    if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_SEEKING) {
                        PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_STARTED;
                    } else if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_SEEKING_PAUSED) {
                        // An arg1 of -1 goes straight to STARTED. Otherwise the state is set to
                        // PAUSED only so that start() takes its resume branch, which means a seek
                        // made while paused ends up playing.
                        if (msg.arg1 == -1) {
                            PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_STARTED;
                        } else {
                            try {
                                PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_PAUSED;
                                PVPCSPlayer.this.start();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                PVPCSPlayer.this.sendMessage(21);
                                // The break skips onSeekComplete when the resume fails.
                                break;
                            }
                        }
                    }

                    if (PVPCSPlayer.this.onSeekCompleteListener != null) {
                        PVPCSPlayer.this.onSeekCompleteListener.onSeekComplete();
                    }
                    break;
                // Each of these three codes reconnects first and reports onError only when
                // retryAfterError returns false.
                case 5:
                case 17:
                case 21:
                    if (!this.retryAfterError() && PVPCSPlayer.this.onErrorListener != null) {
                        PVPCSPlayer.this.onErrorListener.onError(this.player);
                    }
                    break;
                // 播放结束
                case 10:
                    PVPCSPlayer.log("PLAYBACK_COMPLETE_EVENT, mLoopMode=" + PVPCSPlayer.this.loopMode + " mSeekDisabled=" + PVPCSPlayer.this.seekDisabled);
                    if (PVPCSPlayer.this.loopMode) {
                        if (PVPCSPlayer.this.onWarningListener != null) {
                            PVPCSPlayer.this.onWarningListener.onWarning();
                        }

                        // Loop mode restarts the same URI through a full release and
                        // re-initialisation, not a seek to 0. State is IDLE before prepare() runs.
                        PVPCSPlayer.this.release();
                        PVPCSPlayer.this.startOnPrepared = true;
                        PVPCSPlayer.this.prepare();
                    } else if (PVPCSPlayer.this.onCompletionListener != null) {
                        // pause() throws IllegalStateException unless state is STARTED, and that
                        // is not caught here. The listener is then not called.
                        PVPCSPlayer.this.pause();
                        PVPCSPlayer.this.onCompletionListener.onCompletion(this.player);
                    } else {
                        // With no completion listener and no loop mode, the session is released
                        // and left IDLE.
                        PVPCSPlayer.this.release();
                    }
                    break;
                // 播放时长
                case 7:
                    PVPCSPlayer.log("DURATION_EVENT");
                    // arg1 is stored as the millisecond bound that seekTo checks targets against.
                    PVPCSPlayer.this.duration = msg.arg1;
                    break;
                // 播放进度
                case 8:
                    PVPCSPlayer.log("PROGRESS_EVENT " + msg.arg1);
                    PVPCSPlayer.this.position = msg.arg1;
                    break;
                // 视频尺寸改变
                case 9:
                    PVPCSPlayer.log("VideoSize: width=" + msg.arg1 + ", height=" + msg.arg2);
                    PVPCSPlayer.this.videoWidth = msg.arg1;
                    PVPCSPlayer.this.videoHeight = msg.arg2;
                    break;
                // Resetting the audio counter means the tick counts only seconds since the last
                // event 11.
                case 11:
                    PVPCSPlayer.this.audioFrozenCount = 0;
                    PVPCSPlayer.this.pendingBitrate = msg.arg1;
                    break;
                // Resets the video counter and the retry budget, so maxRetries limits only
                // consecutive reconnects with no event 12 between them.
                case 12:
                    PVPCSPlayer.this.videoFrozenCount = 0;
                    PVPCSPlayer.this.currentBitrate = msg.arg1;
                    PVPCSPlayer.this.retryCount = 0;
                    break;
                // Stores the new bitrate for the next reconnect. Clearing currentBitrate makes the
                // tick use event 13 on a video stall until event 12 arrives again.
                case 15:
                    PVPCSPlayer.log("bss to bitrate " + msg.arg1);
                    PVPCSPlayer.this.bitrate = msg.arg1;
                    if (PVPCSPlayer.this.onWarningListener != null) {
                        PVPCSPlayer.this.onWarningListener.onWarning();
                    }

                    PVPCSPlayer.this.currentBitrate = -1;
                    PVPCSPlayer.this.pendingBitrate = -1;
                    break;
                // 尝试重新连接视频流
                case 13:
                    if (PVPCSPlayer.this.limitBitrateWhenStartFailed) {
                        PVPCSPlayer.this.peakBitrate = PVPCSPlayer.this.bitrate - 1;
                        if (PVPCSPlayer.this.onWarningListener != null) {
                            PVPCSPlayer.this.onWarningListener.onWarning();
                        }
                    }

                    if (!this.retryAfterError() && PVPCSPlayer.this.onErrorListener != null) {
                        PVPCSPlayer.this.onErrorListener.onError(this.player);
                    }
                    break;
                // 开始缓冲
                case 19:
                    PVPCSPlayer.this.rebuffering = true;
                    break;
                // 结束缓冲
                case 20:
                    PVPCSPlayer.this.rebuffering = false;
                    break;
                case 22:
                    PVPCSPlayer.this.seekFallback = true;
                    break;
                // 定时状态检查
                case 64:
                    // Counts only while STARTED and not rebuffering. For example, with threshold
                    // 15, the sixteenth consecutive tick without event 11 posts 21.
                    if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_STARTED && !PVPCSPlayer.this.rebuffering) {
                        ++PVPCSPlayer.this.audioFrozenCount;
                        if (PVPCSPlayer.this.audioFrozenCount > PVPCSPlayer.this.freezeThreshold && PVPCSPlayer.this.autoRetryWhenAudioFroze) {
                            PVPCSPlayer.this.sendMessage(21);
                        }

                        ++PVPCSPlayer.this.videoFrozenCount;
                        if (PVPCSPlayer.this.videoFrozenCount > PVPCSPlayer.this.freezeThreshold && PVPCSPlayer.this.autoRetryWhenVideoFroze) {
                            // Without an event 12 since the last reset, the stall goes through
                            // event 13, which first lowers peakBitrate, instead of through 21.
                            if (PVPCSPlayer.this.currentBitrate == -1) {
                                PVPCSPlayer.this.sendMessage(13);
                            } else {
                                PVPCSPlayer.this.sendMessage(21);
                            }
                        }
                    }

                    // 定时通知
                    if (PVPCSPlayer.this.state != PVPCSPlayer.State.STATE_IDLE) {
                        // Removing any queued tick first keeps a single chain running even when
                        // start sends 64 again after a reconnect.
                        PVPCSPlayer.this.eventHandler.removeMessages(64);
                        PVPCSPlayer.this.eventHandler.sendMessageDelayed(PVPCSPlayer.this.eventHandler.obtainMessage(64), 1000L);
                    }
                    break;
                case 23:
                    if (PVPCSPlayer.this.onWarningListener != null) {
                        PVPCSPlayer.this.onWarningListener.onWarning();
                    }
                    break;
                case 24:
                    PVPCSPlayer.log("Content Poorly Interleaved");
                    if (PVPCSPlayer.this.onWarningListener != null) {
                        PVPCSPlayer.this.onWarningListener.onWarning();
                    }
                    break;
                case 25:
                    PVPCSPlayer.log("JAVA SEEK DISABLED");
                    PVPCSPlayer.this.seekDisabled = true;
                    if (PVPCSPlayer.this.onWarningListener != null) {
                        PVPCSPlayer.this.onWarningListener.onWarning();
                    }
                    break;
                case 26:
                    // Only byte[] payloads are parsed, and the parsed values are logged and not
                    // used further.
                    if (msg.obj != null && msg.obj instanceof byte[]) {
                        PVPCSPlayer.log("Received text media");
                        ParcelTextReader data = new ParcelTextReader((byte[])msg.obj);
                        PVPCSPlayer.log("TextMediaData: mStartTime:" + data.getMajorVersion() + " mEndTime:" + data.getMinorVersion() + " mTextString: " + data.getText());
                    }
                    break;
                // The listener receives the width and height stored by event 9, not the aspect
                // values that arrive with this event.
                case 30:
                    PVPCSPlayer.log("VideoSize: mClipSarWidth=" + msg.arg1 + ", mClipSarHeight=" + msg.arg2);
                    PVPCSPlayer.this.sarWidth = msg.arg1;
                    PVPCSPlayer.this.sarHeight = msg.arg2;
                    if (PVPCSPlayer.this.onVideoSizeChangedListener != null) {
                        PVPCSPlayer.this.onVideoSizeChangedListener.onVideoSizeChanged(this.player, PVPCSPlayer.this.videoWidth, PVPCSPlayer.this.videoHeight);
                    }
                    break;
                case 32:
                    // Queued seeks whose target has been replaced are dropped. The state changes
                    // only from STARTED or PAUSED, and in any other state nativeseek runs with the
                    // state left unchanged.
                    if (PVPCSPlayer.this.seekTarget == msg.arg1) {
                        if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_STARTED) {
                            PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_SEEKING;
                        } else if (PVPCSPlayer.this.state == PVPCSPlayer.State.STATE_PAUSED) {
                            PVPCSPlayer.this.state = PVPCSPlayer.State.STATE_SEEKING_PAUSED;
                            PVPCSPlayer.log("DO_SEEK STATE_SEEKING_PAUSED");
                        }

                        PVPCSPlayer.this.nativeseek(msg.arg1);
                    }
                    break;
                // Unlike codes 5, 17 and 21, this error releases at once and never tries to
                // reconnect.
                case 99:
                    PVPCSPlayer.this.release();
                    if (PVPCSPlayer.this.onErrorListener != null) {
                        PVPCSPlayer.this.onErrorListener.onError(this.player);
                    }
                    break;
                default:
                    PVPCSPlayer.log("Unknown Event!");
                    break;
            }

        }
    }

    /**
     * Only event 32 moves into the two seeking states, and only event 16 moves out of them.
     */
    private static enum State {
        STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_SEEKING, STATE_SEEKING_PAUSED;

        private State() {
        }
    }
}
