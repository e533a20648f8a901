/*
 * Runs a private looper thread and posts delayed tasks on it: a single validation check from
 * startMonitor and a replaceable delayed play from schedulePlay. Events go out to weakly held
 * listeners. The constructor blocks until that thread's Handler exists, so later methods use
 * workerThread.handler directly. schedulePlay sets playPending and syncPlayState compares against
 * it. playDelayActive is static and shared by every instance.
 */
package com.pv.rendererqueue;

import android.os.Handler;
import android.os.Looper;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public final class MiniPlayerHelper 
{	
	//================================================================================
	//  MiniPlayerHelper Types  
	//================================================================================
	
	public enum MiniPlayerCallbackType {
		ePlayBackProgress,
		eValidationTimeOut,
		eTrackChange,
		eValidationError,
		eDelayedPlay,
		eRefreshMetadata,
		eRendererLost
		
	}
	
	public final static class MiniPlayerEvent 
	{
		public MiniPlayerCallbackType 	type;
		/**
		 * Event-specific number; MiniPlayer sends a queue index with eTrackChange.
		 */
		public int 						value;
		
		public MiniPlayerEvent(MiniPlayerCallbackType type, int value) 
		{
			this.type = type;
			this.value = value;
		}
	}
	
	//================================================================================
	//  MiniPlayerHelper Public Interfaces  
	//================================================================================
	
	public interface MiniPlayerListener
	{
		public void onMiniPlayerEvent(MiniPlayerEvent e);
	}
	
	//================================================================================
	//  MiniPlayerHelper Private Types/Interfaces  
	//================================================================================
		
	@SuppressWarnings("rawtypes")
	protected LinkedList<WeakReference<MiniPlayerListener>> listeners = 
		new LinkedList<WeakReference<MiniPlayerListener>>();
	
	/**
	 * Thread that owns the looper all delayed tasks run on; handler stays null until run() has
	 * prepared it.
	 */
	private final static class PollThread extends Thread
	{
	    public Handler handler;

	    @Override
	    public final void run()
	    {
	        // The looper is prepared on this thread; the constructor waits until handler is set.
	        Looper.prepare();
	        // Setting handler and calling notifyAll under this thread's monitor pairs with the
	        // constructor's wait on the same object, so the constructor sees the new handler.
	        synchronized (this) {
	            handler = new Handler();
	            notifyAll();
	        }
	        // Blocks until the looper is quit, which finalize does.
	        Looper.loop();
	    }
	}

	PollThread workerThread = new PollThread();
	
	//================================================================================
	//  MiniPlayerHelper Members  
	//================================================================================
	
	// Delays used to synchronize the playback state.
	private final int 			initialDelay = 1000;
	/**
	 * Milliseconds between a startMonitor call and its check; it is public and can be changed, and
	 * the new value applies from the next call.
	 */
	public int 					validationDelay = 1000;
	
	private boolean				monitoring = false;
	/**
	 * Set by schedulePlay and never cleared in this class; syncPlayState compares against it.
	 */
	public boolean				playPending = false;
	// Extra delay added when the next track is scheduled.
	public final int 			monitorDelay = 30000;
	
	/**
	 * Static, so it is shared by all helpers. It is true from schedulePlay until cancelDelayedPlay
	 * or clearPlayDelay.
	 */
	static boolean 				playDelayActive = false;
	
	// These runnables handle the delayed validation of the play state
	// as well as a delayed play.
	private final Runnable 		validateRunnable = new PlaybackProgressTask(this);
	/**
	 * playRunnable holds a ValidationTimeoutTask and timeoutRunnable a DelayedPlayTask, so
	 * schedulePlay posts the ValidationTimeoutTask.
	 */
	private final Runnable 		playRunnable = new ValidationTimeoutTask(this);
	private final Runnable 		timeoutRunnable = new DelayedPlayTask(this);
	private final Runnable 		refreshRunnable = new RefreshMetadataTask(this);
	
	//================================================================================
	//  MiniPlayerHelper Constructor/Destructor  
	//================================================================================
	
	public MiniPlayerHelper() 
	{
		workerThread.start();
		synchronized (workerThread) {
			// The loop re-checks the handler after every wakeup, so spurious or early wakeups
			// cannot let the constructor return before the handler is set.
			while (workerThread.handler == null) {
				try {
					workerThread.wait();
				} catch (InterruptedException e) {
					// The poll thread sets the handler at once, so the wait goes on.
				}
			}
		}
	}

	@Override
    public final void finalize() 
	{
		Log.d("MiniPlayerHelper", "finalize");
		
		if( workerThread != null && workerThread.handler != null ) {
		    // Quitting the looper ends Looper.loop() in run(), so the thread exits.
		    workerThread.handler.getLooper().quit();
		    workerThread = null;
		}
	}

	//================================================================================
	//  MiniPlayerHelper Public Methods  
	//================================================================================
	
	public final void startMonitor()
	{	
		monitoring = true;
		
		if (monitoring) {
			// Removing before posting leaves at most one pending check; the task runs once and is
			// not reposted here.
			workerThread.handler.removeCallbacks(validateRunnable);
			workerThread.handler.postDelayed(validateRunnable, validationDelay);
		}
	}
	
	public final void stopMonitor()
	{
		// This only removes a pending check; a check that is already running is not stopped.
		workerThread.handler.removeCallbacks(validateRunnable);
		monitoring = false;
	}
	
	public final void schedulePlay(int msDelay)
	{ 	
		// Replaces any pending play: calling schedulePlay(80000) and then schedulePlay(3000)
		// leaves only the 3000 ms one.
		workerThread.handler.removeCallbacks(playRunnable);
		playDelayActive = true;
		playPending = true;
		workerThread.handler.postDelayed(playRunnable, msDelay);
	}
	
	public final void cancelDelayedPlay()
	{
		workerThread.handler.removeCallbacks(playRunnable);
		// playPending is left as it is.
		playDelayActive = false;
	}
	
	static void clearPlayDelay()
	{
		// Clears only the flag; a posted play stays queued.
		playDelayActive = false;
	}
	
	public final boolean syncPlayState(boolean playing)
	{
		boolean bSynced = false;
		
		// Cancels and returns true when the reported state matches playPending; for example,
		// playPending true and playing true cancels the pending play.
		if (playPending == playing) {
			cancelDelayedPlay();
			bSynced = true;
		}
		return bSynced;
	}
	
	//================================================================================
	//  MiniPlayerHelper Listener Management  
	//================================================================================
	
	@SuppressWarnings("unchecked")
	public final boolean addListener(MiniPlayerListener listener)
	{
		// Removing first means adding the same listener twice leaves one entry, and it also drops
		// cleared references. The method always returns true.
		removeListener(listener);
		
		synchronized (listeners) {
			listeners.add(new WeakReference(listener));
		}
		
		return true;
	}

	public final boolean removeListener(MiniPlayerListener listener)
	{
		synchronized(listeners) {
			
			Iterator<WeakReference<MiniPlayerListener>> it = listeners.iterator();
			
			while (it.hasNext()) {
				
				WeakReference<MiniPlayerListener> o = (WeakReference<MiniPlayerListener>)it.next();
				
				// Compares by identity and also prunes listeners that were already collected.
				if ((listener == o.get()) || (o.get() == null)) {
					it.remove();
				}
			}		
		}
		
		return true;
	}
	
	public final void notifyListeners(MiniPlayerEvent e) 
	{	
		// Listeners run under the list lock, so a listener that adds or removes listeners on
		// another thread waits until the notification ends; one that does so on this thread
		// changes the list, not the copy that is walked.
		synchronized (listeners) {
			
			Iterator<WeakReference<MiniPlayerListener>> it = new LinkedList<WeakReference<MiniPlayerListener>>(listeners).iterator();
			
			while (it.hasNext()) {
				
				WeakReference<MiniPlayerListener> o = it.next();
				MiniPlayerListener listener = (MiniPlayerListener)o.get();
				
				if (listener != null) {
					listener.onMiniPlayerEvent(e);
				}
				else {
					listeners.remove(o);
				}
			}
		}
	}		
}
