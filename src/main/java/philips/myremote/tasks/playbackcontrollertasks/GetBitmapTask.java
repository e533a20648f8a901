package philips.myremote.tasks.playbackcontrollertasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pv.twonkysdk.list.ListItem;

import philips.myremote.callbacks.AsyncTaskCallback;

/**
 * Asynchronous task that gets the bitmap of a list item.
 */
public class GetBitmapTask extends AsyncTask<Integer, Void, Bitmap> {

	// -----------------------------------------------------
	// Member variables
	// -----------------------------------------------------

	/** The listitem */
	private final ListItem m_listItem;

	/** The user supplied max bitmap width to get */
	private int m_bitmapWidth;

	/** The user supplied max bitmap height to get */
	private int m_bitmapHeight;

	/** Receives the result of the task. */
	private final AsyncTaskCallback<Bitmap> callback;

	// -----------------------------------------------------
	// Constructor
	// -----------------------------------------------------

	/**
	 * <b>Constructor</b> of class GetBitmapTask.
	 * 
	 * @param listItem
	 *            The listitem
	 * @param bitmapCallback
	 *            The callback that receives the bitmap or an error
	 */
	public GetBitmapTask(final ListItem listItem, final AsyncTaskCallback<Bitmap> bitmapCallback) {
		this.m_listItem = listItem;
		this.m_bitmapHeight = 0;
		this.m_bitmapWidth = 0;
		this.callback = bitmapCallback;
	}

	@Override
	protected Bitmap doInBackground(final Integer... bounds) {
		// Callers pass the width first and the height second; fewer than two bounds throws
		// ArrayIndexOutOfBoundsException on the worker thread.
		this.m_bitmapWidth = bounds[0];
		this.m_bitmapHeight = bounds[1];

		Bitmap bitmap = null;
		// A null list item yields a null bitmap, which onPostExecute reports as an error.
		if (this.m_listItem != null) {
			bitmap = this.m_listItem.getBitmap(this.m_bitmapWidth, this.m_bitmapHeight, true);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		// Runs on the UI thread, so the callback may touch views; a null bitmap from any cause is
		// reported through onError with an empty message.
		if (bitmap != null) {
			this.callback.onSuccess(bitmap);
		}
		else {
			this.callback.onError(new Exception(""));
		}
	}
}
