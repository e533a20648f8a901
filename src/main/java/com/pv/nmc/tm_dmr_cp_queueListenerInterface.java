/*
 * Callback contract for queue notifications: tm_dmr_cp_j.tm_queue_callback_function_j forwards the
 * context, play state, play index and remaining count to the listener registered for that context.
 */
package com.pv.nmc;

public interface tm_dmr_cp_queueListenerInterface {
	
//	Process Data Types
	public static final int QUEUE_STOPPED      = 0;
	public static final int QUEUE_PLAYING      = 1;
	
	// Event Data Types
	public static final int QUEUE_CLEARED               = 1001;
	public static final int QUEUE_SHUFFLED              = 1002;
	public static final int QUEUE_ITEM_REMOVED          = 1003;
	public static final int QUEUE_ITEM_ADDED            = 1004;
	public static final int QUEUE_ITEM_MOVED            = 1005;

	public void queueCallback(int nContext, int nPlayState, int nPlayIndex, int nMediaRemaining);
}
