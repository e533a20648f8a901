/*
 * Declares a player-control contract: playback commands, position and duration queries, video
 * size, display surface and metadata, plus one setter per nested callback type. Callbacks that
 * take a MediaPlayerControl hand the listener a player, so one listener can serve several players.
 * WarningListener and SeekCompleteListener get no player argument.
 */
package com.pv.pvpcsplayer;

import android.os.Bundle;
import android.view.SurfaceHolder;

public interface MediaPlayerControl 
{
	void        		start()   throws IllegalStateException;
    void        		pause()   throws IllegalStateException;
    void        		release();
    int         		getDuration();
    int         		getCurrentPosition();
    /**
     * The three declared exceptions are all unchecked, so callers are not forced by the compiler
     * to catch them.
     */
    void        		seekTo(int msec) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException;
    boolean     		isPlaying();
   
    void 				prepare() throws IllegalStateException;
    /**
     * InfoListener declares no methods, so a listener passed here has no callback through which it
     * can be called.
     */
    void        		setOnInfoListener(InfoListener onlistener); 
        
    void        		setOnCompletionListener(CompletionListener listener);
    void				setOnErrorListener(ErrorListener listener);
    void				setOnWarningListener(WarningListener listener);
    void  				setOnPreparedListener(PreparedListener listener);
    void        		setOnSeekCompleteListener(SeekCompleteListener listener);
    void        		setOnVideoSizeChangedListener(VideoSizeChangedListener listener);
    
	int 				getVideoWidth();
	int 				getVideoHeight();
	void        		setDisplay(SurfaceHolder sh);
	void				setMetadata(Bundle data) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Marker type with no methods, passed to setOnInfoListener.
	 */
	public interface 	InfoListener
	{
	};
	
	public interface CompletionListener
	{
	    void onCompletion(MediaPlayerControl mp);
	};
	   
	public interface ErrorListener
	{
	    /**
	     * Reports an error of the player it is given; returns whether it was handled.
	     */
	    boolean onError(MediaPlayerControl mp);
	};
	
	public interface WarningListener
	{
	    /**
	     * Unlike onError, this gets no player argument, so a listener shared by several players
	     * cannot tell which one warned.
	     */
	    boolean onWarning();
	};
	
	public interface PreparedListener
	{
		void onPrepared(MediaPlayerControl mp);
	};
	
	public interface SeekCompleteListener
	{
	    /**
	     * No player argument is passed, so a listener set on several players cannot tell which
	     * seek finished.
	     */
	    void onSeekComplete();
	};
	   
	public interface VideoSizeChangedListener
	{
	    /**
	     * Reports the video size.
	     */
	    void onVideoSizeChanged(MediaPlayerControl mp, int width, int height);
	};
}
