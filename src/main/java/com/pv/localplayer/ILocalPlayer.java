/*
 * Declares the contract shared by LocalMediaPlayer and LocalPcsPlayer: playback control calls,
 * cached video size, UPnP hints and weak listener registration, plus the callback interface and
 * the enum that tells which backend is in use.
 */
package com.pv.localplayer;

import android.view.SurfaceHolder;

import com.pv.twonkysdk.Enums;

import java.io.IOException;

/**
 * Base interface for different local media player implementations.
 * 
 */
public interface ILocalPlayer {

	public abstract void release();

	public abstract PlayerType getPlayerType();

	public abstract void setDisplay(SurfaceHolder sh);

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract void reset();

	public abstract void setDataSource(String path) throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException;

	public abstract void prepareAsync();

	public abstract void seekTo(long pos);

	public abstract boolean isPlaying();

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract int getVideoHeight();

	public abstract int getVideoWidth();

	/**
	 * LocalMediaPlayer ignores the UPnP protocol and res values, while LocalPcsPlayer stores them
	 * for its next setDataSource.
	 */
	public abstract void setUpnpProtocol(String protocol);

	public abstract void setUpnpRes(String res);

	/**
	 * Both implementations hold listeners weakly, so the caller must keep its own strong reference
	 * or callbacks stop once it is collected.
	 */
	public abstract boolean addListener(PlayerListener playerListener);

	public abstract boolean removeListener(PlayerListener playerListener);

	// ///////////////////////////////////////////////////////////////////
	// . Inner classes
	// ///////////////////////////////////////////////////////////////////
	interface PlayerListener {

		void onPrepared();

		void onBufferingUpdate(int percent);

		void onVideoSizeChanged(int width, int height);

		void onCompletion();

		void onError();

		void onSeekComplete();
	}

	public static enum PlayerType implements Enums.IntegerUID {

		PLAYER_DEFAULT,

		PVPLAYER_SF;

		@Override
		public final int toInt() {
			// Maps PLAYER_DEFAULT to 0 and PVPLAYER_SF to 1; the default branch yields -1 only for
			// a constant that lacks a case here.
			int ret;
			switch (this) {
			case PLAYER_DEFAULT:
				ret = 0;
				break;
			case PVPLAYER_SF:
				ret = 1;
				break;

			default:
				ret = -1;
				break;
			}
			return ret;
		}
	}
}
