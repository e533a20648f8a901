package com.pv.twonkysdk.rendererqueue;

import java.util.Observable;

/**
 * This class indicates whether there is an error condition related
 * to file IO when managing playlists within the context of the renderer queue.
 *
 */
public class TransferQueueStatus extends Observable {
	/**
	 * TRANSFER_SUCCESS is normally paired with errorOccurred false, but the constructor does not
	 * enforce that pairing.
	 */
	public enum TransferStatusCode {
		TRANSFER_SUCCESS,
		FILE_IO_FAILED,
		SERVER_COM_TIMEOUT,
		PLAYLIST_SAVE_FAILED,
		PLAYLIST_UPLOAD_FAILED
	};
	
	/**
	 * All fields are final and public; a status is immutable once built and is read directly by
	 * observers.
	 */
	public final TransferStatusCode mStatusCode;
	public final boolean mErrorOccured;
	public final String mMessage;
	public final String mPath;
	
	public TransferQueueStatus(final boolean errorOccurred, final TransferStatusCode statusCode, final String message, final String path) {
		mErrorOccured = errorOccurred;
		mStatusCode = statusCode;
		// Null message and path are normalised to "" so observers can read these fields without
		// null checks.
		mMessage = message == null ? "" : message;
		mPath = path == null ? "" : path;
	}
}
