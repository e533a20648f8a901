package com.pv.twonkysdk.rendererqueue;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;

/**
 * The RendererQueueMgr enables clients to run commands against, and get status on, 
 * any one or more renderer queues.
 */
@ServiceInterface
public interface RendererQueueMgr {

    /**
     * @param renderBookmark Bookmark instance containing subject alias
     * @return the corresponding renderer, may return null if no renderer exists or bookmark doesn't support renderer operations
     */
    IRenderer findRenderer(Enums.Bookmark renderBookmark);

	/**
     * Get a renderer by index.
     * @param index the index of a renderer
     * @return an IRenderer, or null if no renderer exists with that index.
     */
    IRenderer getRenderer(int index);
    
    /**
     * Returns the number of renderer queues available 
     * @return int for the number of queues
     */
    public int getCount();
    
	/**
     * Returns the current setting for how many items will be paged (queued).
     * @return int for the number of items
     */
    public int getQueueAllLimit();    

	/**
     * Sets how many items will be paged (queued).
     * @param queueAllLimit the number of items
     */
    public void setQueueAllLimit(int queueAllLimit);	
	
	/**
	 * Stop all renderers in the queue, if idle
	 * @return boolean true if successful
	 */
	public boolean stopAllRenderers(boolean block);;

    /**
     * Unlike findRenderer, this lookup also takes the queue type, so one bookmark can map to
     * different queues for music, photo or video.
     */
    public IRenderer getRenderer(Enums.Bookmark theBookmark, Enums.QueueType queueType);
	
}
