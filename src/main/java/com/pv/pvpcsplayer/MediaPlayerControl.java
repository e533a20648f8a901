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
    void        		setOnEventListener(Listener onlistener); 
        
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
	public interface 	Listener
	{
	};
	
	public interface PreparedListener
	{
	    void onPrepared(MediaPlayerControl mp);
	};
	   
	public interface FilterListener
	{
	    /**
	     * Returns a boolean decision to the caller about the player it is given.
	     */
	    boolean onFilter(MediaPlayerControl mp);
	};
	
	public interface CheckListener
	{
	    boolean check();
	};
	
	public interface SeekListener
	{
		void onSeek(MediaPlayerControl mp);
	};
	
	public interface CompletionListener
	{
	    void onCompletion();
	};
	   
	public interface ProgressListener
	{
	    /**
	     * Reports the track position together with the total duration in one call.
	     */
	    void onProgress(MediaPlayerControl mp, int trackPos, int duration);
	};
}
