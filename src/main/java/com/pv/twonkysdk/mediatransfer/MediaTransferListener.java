package com.pv.twonkysdk.mediatransfer;

/**
 * This listener will receive information regarding any transfers which are scheduled
 * associated with the MediaTransferService. When they start, when they progress, 
 * when they complete, and any errors which occur.
 *
 */
public interface MediaTransferListener {

	
	/**
	 * The item has successfully been scheduled to download
	 * 
	 * @param item - The transfer item object which has been scheduled to download
	 */
	public void onStart(final MediaItem item);
	
	/**
	 * The item has reported the percentage of the download which has been accomplished
	 * 
	 * @param item - The transfer item object which has been scheduled to download
	 * @param percentage - The percentage of the download which has been accomplished
	 */
	public void onProgress(final MediaItem item, final int percentage);
	
	/**
	 * The item has reported the successful completion of the download
	 * 
	 * @param item - The transfer item object which has been scheduled to download
	 */
	public void onComplete(final MediaItem item);
	
	/**
	 * An error has occured for the item
	 * 
	 * @param item - The transfer item object which has been scheduled to download
	 * @param result - A reason for the failure
	 */
	public void onError(final MediaItem item, final MediaTransfer.Result result);
	
	/**
	 * When a download is cancelled, this method is
	 * invoked with the cancelled item as parameter.
	 * 
	 * @param item - The item representing the download request which has been cancelled.
	 */
	public void onCancel(final MediaItem item);

	/**
	 * Invoked when the Queue is empty.
	 * 
	 */
	public void onQueueEmpty();	
}
