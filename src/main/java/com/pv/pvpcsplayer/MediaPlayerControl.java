package com.pv.pvpcsplayer;

import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * Player operations plus listener registration; start, pause, seekTo, prepare and setMetadata may
 * throw IllegalStateException when called in the wrong player state.
 */
public interface MediaPlayerControl 
{
	void        		start()   throws IllegalStateException;
    void        		pause()   throws IllegalStateException;
    void        		release();
    int         		getDuration();
    int         		getCurrentPosition();
    void        		seekTo(int msec) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException;
    boolean     		isPlaying();
   
    void 				prepare() throws IllegalStateException;
    void        		setOnEventListener(EventListener onlistener); 
        
    void        		setOnPreparedListener(PreparedListener listener);
    void				setOnFilterListener(FilterListener listener);
    void				setOnCheckListener(CheckListener listener);
    void  				setOnSeekListener(SeekListener listener);
    void        		setOnCompletionListener(CompletionListener listener);
    void        		setOnProgressListener(ProgressListener listener);
    
	int 				getVideoWidth();
	int 				getVideoHeight();
	void        		setDisplay(SurfaceHolder sh);
	void				setMetadata(Bundle data) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Marker type with no methods, passed to setOnEventListener.
	 */
	public interface 	EventListener
	{
	};
	
	public interface PreparedListener
	{
	    void onCompletion(MediaPlayerControl mp);
	};
	   
	public interface FilterListener
	{
	    /**
	     * Reports an error of the player it is given; returns whether it was handled.
	     */
	    boolean onError(MediaPlayerControl mp);
	};
	
	public interface CheckListener
	{
	    boolean onWarning();
	};
	
	public interface SeekListener
	{
		void onPrepared(MediaPlayerControl mp);
	};
	
	public interface CompletionListener
	{
	    void onSeekComplete();
	};
	   
	public interface ProgressListener
	{
	    /**
	     * Reports the video size.
	     */
	    void onVideoSizeChanged(MediaPlayerControl mp, int width, int height);
	};
}
