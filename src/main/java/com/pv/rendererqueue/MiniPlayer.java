/*
 * Follows a renderer queue's callbacks to keep a polling monitor running and to advance the queue
 * itself when the renderer does not. Queue callbacks in onCallbackEvent update currentIndex,
 * playPosition, paused, idleCount and playDirection, and ask the helper to schedule or cancel a
 * delayed play. Events from the helper arrive in onMiniPlayerEvent, which requests fresh play
 * state or plays the neighbouring index. setRendererQueue has to be called before any helper event
 * arrives, because onMiniPlayerEvent uses rendererQueue without a null check.
 */
package com.pv.rendererqueue;

import com.pv.twonkysdk.Enums;
import com.pv.utils.Log;
import com.pv.utils.TimeUtils;

/*
* Detects and manages track changes while a renderer queue is playing.
 */
@SuppressWarnings("rawtypes")
public final class MiniPlayer implements MiniPlayerHelper.MiniPlayerListener,
		RendererQueue.EventListener 
{
	//================================================================================
	//  MiniPlayer Constants  
	//================================================================================
	
	// This defines the number of extra idle reads of the timer to allow
	// before assuming there was a validation that failed.
	private static int	maxIdlePolls = 30;
	
	//================================================================================
	//  MiniPlayer Members  
	//================================================================================
		
	private enum PlayButtonState {
		ePlayStateUndefined,
		ePlayStateHidden,
		ePlayStatePlaying,
		ePlayStateStopped
	}
	
	/**
	 * ePlayReverse is set only on the error path, when the renderer's index sits one below
	 * currentIndex; every queue PLAYING callback resets it to forward.
	 */
	private enum PlayDir {
		ePlayForward,
		ePlayReverse
	}
	
	private RendererQueue 		rendererQueue = null;
	private boolean		  		paused = false;
	private MiniPlayerHelper 	helper = null;
	private PlayDir				playDirection = PlayDir.ePlayForward;
	/**
	 * Last index taken from a track change or a queue PLAYING callback; -1 before any.
	 */
	private int					currentIndex = -1;
	/**
	 * Seconds position from the last PLAYING poll; -1 means none since the last stop or queue
	 * start, which lets the STOPPED poll tell a real stop from a track that has not begun.
	 */
	private int					playPosition = -1;
	private int					lastDuration = -1;
	private int					remainingSeconds = -1;
	/**
	 * Counts STOPPED polls while a play is pending; starting from -1, the pre-increment gives 0 on
	 * the first poll, so with maxIdlePolls 30 the 31st such poll triggers.
	 */
	private int					idleCount = -1;
	
	PlayButtonState		playButtonState = PlayButtonState.ePlayStateUndefined;
		
	//================================================================================
	//  MiniPlayer Constructor/Destructor  
	//================================================================================
	
	public MiniPlayer() 
	{
		helper = new MiniPlayerHelper();
		// The helper holds this listener through a WeakReference, so registering does not keep
		// this object alive.
		helper.addListener(this);
	}

	@Override
    protected final void finalize() 
	{
		cancelValidation();
	    helper.removeListener(this);
	}
	
	private void cancelValidation()
	{
		if (helper != null) {
			helper.cancelDelayedPlay();
		}
	}

	//================================================================================
	//  MiniPlayer Public Methods  
	//================================================================================
	
	public final void setRendererQueue(RendererQueue rq)
	{
		rendererQueue = rq;
		Log.d("MiniPlayerController", "setRendererQueue: " + rendererQueue);
	}

	private void playNextTrack()
	{
		// Reads the queue's own current index; this local hides the field of the same name. In a
		// 5-item queue at index 4, next is 5, which fails the bound, so nothing plays.
		int currentIndex = rendererQueue.getCurrentIndex();
		int queueSize = rendererQueue.getQueueSize();
		int nextIndex = currentIndex + 1;
		if (nextIndex >= 0 && nextIndex < queueSize) {
			rendererQueue.playIndexAsync(nextIndex);
		}
	}
	
	@Override
	public final void onMiniPlayerEvent(MiniPlayerHelper.MiniPlayerEvent e)
	{	
		switch (e.type) {
		
		case eValidationTimeOut:
			
			// A timeout that arrives while paused is ignored.
			if (!paused) {
				Log.e("MiniPlayerController", "MiniPlayer - Play validation failed.  Starting next track.");
				if (PlayDir.ePlayForward == playDirection) {
					playNextTrack();
				}
				else 
				if( PlayDir.ePlayReverse == playDirection ) {
					int currentIndex = rendererQueue.getCurrentIndex();
					int queueSize = rendererQueue.getQueueSize();
					int nextIndex = currentIndex - 1;
					// At index 0 the previous index is -1, which fails the check, so reverse play
					// stops at the first item.
					if( nextIndex >= 0 && nextIndex < queueSize ) {
						rendererQueue.playIndexAsync( nextIndex );
					}
				}
				else 
				{
					playNextTrack();
				}
			}
		
			break;
			
		case ePlayBackProgress:
			
			rendererQueue.requestPlayState();

			break;
			
		case eTrackChange:
		
			// The monitor starts only for a non-empty queue, but play state is requested either
			// way.
			currentIndex = e.value;
			if (rendererQueue.getQueueItems().size() > 0)
			{
				startMonitor(); 
			}
			rendererQueue.requestPlayState();
			
			break;
		}
	}
			
	private void startMonitor()
	{
		// Photo queues and suspended queues get no monitor. The helper removes any pending check
		// before posting a new one, so repeated calls leave one pending check whose delay
		// restarts.
		if( rendererQueue.getQueueType() != Enums.QueueType.PHOTOS  && ( !rendererQueue.isSuspended() ))
		{	
			Log.d("MiniPlayerController", "StartMonitor");
			helper.startMonitor();
		}
	}
	
	@Override
	public final void onCallbackEvent(RendererQueue.CallbackEvent cb)
	{
		Log.d("MiniPlayerController", "rendererEventCallback");
	
		// A null callback, or a callback before a queue is set, is ignored.
		if (cb != null && rendererQueue != null) {
			
			if (cb.type == RendererQueue.RendererCallbackType.CALLBACK_RENDERER) {
							
				RendererQueue.RendererPlayState state = cb.rendererInfo.state;
				Log.d("MiniPlayerController", "CALLBACK_RENDERER RendererPlayState = " + state);					
	
				switch (state) {
				
				case RENDERER_STOPPED:
										
					handleStop();

					break;
					
				case RENDERER_PLAYING:
									
					// && binds tighter than ||, so this reads (queue set and resumeIndex > 0) or a
					// bookmark exists, and that result is ANDed with the metadata test. The
					// pattern has no special characters, so matches() is true only when the
					// metadata equals that exact string.
					if ((rendererQueue != null && rendererQueue.getResumeIndex() > 0 || 
							rendererQueue.getResumeBookmark() != null) && cb.rendererInfo.metadata.matches("DmrChangedState") )
					{
						rendererQueue.restoreResume();
					}
		
					startMonitor();
					
					break;
					
				case RENDERER_PAUSED_PLAYBACK:
	
					handlePause();
				
					break;
				}
			}
			else if (cb.type == RendererQueue.RendererCallbackType.CALLBACK_QUEUE) {
				
				RendererQueue.RendererPlayState state = cb.queueInfo.state;
				Log.d("MiniPlayerController", "CALLBACK_QUEUE RendererPlayState = " + state);
				
				switch (state) {
				
				case RENDERER_PLAYING:
					
					int index = cb.queueInfo.playIndex;
					Log.d("MiniPlayerController", "handlePlaying index = " + index);
					
					// A queue-level start clears the tracking state so that a stale position,
					// direction or idle count does not carry over to the new track.
					playPosition = -1;
					playDirection = PlayDir.ePlayForward;
					idleCount = -1;
					paused = false;
					helper.cancelDelayedPlay();
					helper.syncPlayState(true);
					
					currentIndex = index;
					MiniPlayerHelper.MiniPlayerEvent evt = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eTrackChange, currentIndex);
					// notifyListeners calls the listeners on this thread, and this object is one
					// of them, so onMiniPlayerEvent handles the eTrackChange before the next line
					// runs.
					helper.notifyListeners(evt);
					startMonitor();
	
					break;
					
				case RENDERER_PAUSED_PLAYBACK:
	
					handlePause();
				
					break;
				}
			}
			// Set next track play if needed
			else if (cb.type == RendererQueue.RendererCallbackType.CALLBACK_PLAYSTATE) {
				
				final RendererQueue.PlayStateInfo pi = cb.playStateInfo;
				if( pi != null ) {
					if( pi.state == RendererQueue.RendererPlayState.RENDERER_PLAYING ) {						
						idleCount = -1;
						if (rendererQueue != null && rendererQueue.getQueueType() != Enums.QueueType.PHOTOS) {					
							Log.d("MiniPlayerController", "CALLBACK_PLAYSTATE PLAYING Pos = " + playPosition);
							// The helper's check runs once per startMonitor, so each PLAYING poll
							// re-arms it here.
							startMonitor();
							if (!paused) {						
								final int queueSize = rendererQueue.getQueueItems().size();
								final String duration = pi.duration;							
								final int posSecs = TimeUtils.parseDuration(pi.time);
								final int durSecs = TimeUtils.parseDuration(duration);
								// If the parsed time is 190 s and the duration 240 s, remSecs is
								// 50 and the play below is posted 50*1000 + 30000 = 80000 ms
								// ahead.
								final int remSecs = durSecs - posSecs;
								lastDuration = durSecs;
								remainingSeconds = remSecs;							
								// While a resume is pending it is restored instead, and no
								// next-track play is scheduled on that poll.
								if ((rendererQueue.getResumeIndex() > 0) ||
										(rendererQueue.getResumeBookmark() != null)) {
									rendererQueue.restoreResume();
								}
								// If it appears the track has changed, then schedule the
								// new track to start.
								else {
									// Schedules only when the duration is known, the queue has
									// items, the field currentIndex is not the last item, and the
									// position moved since the last poll. A frozen position does
									// not reschedule, while a moving one keeps pushing the
									// deadline back because schedulePlay replaces the pending
									// play.
									if (durSecs > 0 && queueSize > 0 
											&& currentIndex < queueSize - 1 && posSecs != playPosition) {
										final int buffTime = helper.monitorDelay;
										final int delay = remSecs * 1000 + buffTime;
										// A position past the duration, for example remSecs -40,
										// gives -10000, so nothing is scheduled.
										if( delay > 0 ) {
											String msg = "Next track to start in " + remSecs + " seconds.";
											Log.d("MiniPlayerController", msg);
											helper.schedulePlay(remSecs * 1000 + buffTime);
										}
									}
								}								
								// Updated even when a resume was restored, so the next poll
								// compares against this position.
								playPosition = posSecs;		
							}
						}
					} // State == RENDERER_PLAYING
					else if( pi.state == RendererQueue.RendererPlayState.RENDERER_STOPPED ) {

						Log.d("MiniPlayerController", "CALLBACK_PLAYSTATE RENDERER_STOPPED");
							
						if( rendererQueue != null ) {
							if (rendererQueue.getQueueType() != Enums.QueueType.PHOTOS) {
								// A position of 0 or more means a PLAYING poll has been seen since
								// the last reset, so this is treated as a real stop.
								if (playPosition >= 0 ) {
									handleStop();
								}
								else 
									if( helper.playPending && 
										rendererQueue != null &&  
										rendererQueue.getQueueType() != Enums.QueueType.PHOTOS &&										
										++idleCount >= maxIdlePolls )
								{
									idleCount = -1;
									// No play is scheduled when the queue is on its last item.
									if (rendererQueue.getCurrentIndex() < rendererQueue.getQueueItems().size() - 1) {
										Log.e("MiniPlayerController", "PostVerifyPlayState start next clip " + "STOPPED STATE");
										helper.schedulePlay(3000);
									}
								}
							}
						}
					} // State == RENDERER_STOPPED
					else if( pi.state == RendererQueue.RendererPlayState.RENDERER_PAUSED_PLAYBACK ) {
						Log.d("MiniPlayerController", "CALLBACK_PLAYSTATE RENDERER_PAUSED_PLAYBACK");
						handlePause();
					}
				}
			}
			// Set next track play if needed
			else if (cb.type == RendererQueue.RendererCallbackType.CALLBACK_ERROR) {
				{
					Log.e("MiniPlayerController", "RendererCallback.ERROR " + rendererQueue.getLastError());
					idleCount = -1;
					cancelValidation();
					try {
						if (rendererQueue != null 
							&& rendererQueue.getLastError() != null
							&& !rendererQueue.isSuspended()
							&& rendererQueue.getLastError() != RendererQueue.RendererQueueError.ERROR_RENDERER_LOST) {

							int index = rendererQueue.getCurrentIndex();
							Log.d("MiniPlayerController",
									"current index is " + index + "  queue size is " + rendererQueue.getQueueItems().size()
											+ " mCurrentIndex = " + currentIndex);
	
							// In a 5-item queue with currentIndex 3 and renderer index 2, the
							// direction becomes reverse. With one item, or with currentIndex 0, it
							// is always forward.
							if (rendererQueue.getQueueItems().size() > 1 &&
									currentIndex > 0 &&
									index == currentIndex - 1) {
								playDirection = PlayDir.ePlayReverse;
							} else {
								playDirection = PlayDir.ePlayForward;
							}

							// At index 4 of 5 going forward nothing is scheduled; in reverse a
							// play is scheduled anyway, and the bounds are checked later when the
							// timeout plays the previous index.
							if (index < rendererQueue.getQueueItems().size() - 1 || playDirection == PlayDir.ePlayReverse) {
								Log.e("MiniPlayerController", "PostVerifyPlayState start next clip " + "ERROR STATE " + rendererQueue.getLastError());
								helper.schedulePlay(3000);
							}
						}
					}
					catch(Exception e) {
					}
				}
			}
		}
	}
	
	private void handleStop()
	{
		Log.d("MiniPlayerController", "handleStop");
		playPosition = -1;
		idleCount = -1;
		paused = false;
		helper.cancelDelayedPlay();
		helper.syncPlayState(false);
								
		final int queueSize = rendererQueue.getQueueItems().size();
		int currentIndex = rendererQueue.getCurrentIndex();
		
		// The monitor stops only on the last item of a non-empty queue; otherwise it keeps running
		// so the next track can still be detected.
		if (queueSize > 0 && currentIndex == queueSize - 1) {
			Log.d("MiniPlayerController", "StopMonitor");
			helper.stopMonitor();
		}
	}
	
	private void handlePause()
	{
		Log.d("MiniPlayerController", "handlePause");
		// paused blocks both timeout-driven advances and next-track scheduling in PLAYING polls.
		// syncPlayState(false) cancels a delayed play only when playPending is false.
		paused = true;
		helper.syncPlayState(false);
	}	
}
