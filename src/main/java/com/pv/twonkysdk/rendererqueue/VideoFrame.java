package com.pv.twonkysdk.rendererqueue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.pv.utils.Log;

import java.util.ArrayList;

/**
 * Wraps the Android MediaMetadataRetriever to simplify video frame capture
 * for the purposes of media browsing
 *
 * 
 */
public class VideoFrame {
	
	/** Tag associated with this class for logging messages to the Android console */
	protected static final String TAG = "VideoFrameRetriever";

	/**
	 * Get the first resolvable video frame
	 * @param url
	 * @return Bitmap of the frame capture
	 */
	public static Bitmap getVideoFrame(final String url) {		
		Bitmap proposedThumbnail = null;
		MediaMetadataRetriever retriever = null;

		// Build.VERSION.SDK is a string, hence the parse. Below level 10 no retriever is created
		// and null is returned.
		if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
			retriever = new MediaMetadataRetriever();
		
			// Any exception from an unreadable source is logged and turned into a null result
			// instead of propagating.
			try {
				retriever.setDataSource(url);
				// With no time given, the retriever chooses the frame itself, which need not be
				// the first one.
				proposedThumbnail = retriever.getFrameAtTime();
			} catch (Exception e) {
				Log.e(TAG, "unable to retrieve video thumbnail.");
			} finally {
				try {
					if (retriever != null) {
						retriever.release();
					} // end if
				} catch (Exception ex) {
				} // end try
			} // end try
		} // end if -- levels below 10 will be returning null.
		
		// Only this variant logs whether a frame was produced.
		Log.i(TAG, "getVideoFrame " + (proposedThumbnail!=null?"returned video frame.":"did not return video frame."));

		return proposedThumbnail;
	} // end method getVideoFrame(String url)

	/**
	 * Get the video frame at the given time
	 * @param url
	 * @param timestamp
	 * @return Bitmap of the frame capture
	 */
	public static Bitmap getVideoFrame(final String url, final long timestamp) {		
		Bitmap proposedThumbnail = null;
		MediaMetadataRetriever retriever = null;

		if (Integer.parseInt(Build.VERSION.SDK) >= 10 ) {
			retriever = new MediaMetadataRetriever();
		
			try {
				retriever.setDataSource(url);
				// The timestamp is passed straight through, so it is in microseconds as the
				// retriever expects.
				proposedThumbnail = retriever.getFrameAtTime(timestamp);
			} catch (Exception e) {
				Log.e(TAG, "unable to retrieve video thumbnail.");
			} finally {
				try {
					if (retriever != null) {
						retriever.release();
					} // end if
				} catch (Exception ex) {
				} // end try
			} // end try
		} // end if -- levels below 10 will be returning null.
		
		return proposedThumbnail;
	} // end method getVideoFrame(String url, long timestamp)
	
	/**
	 * Get the first resolvable video frame
	 * @param context
	 * @param uri
	 * @return Bitmap of the frame capture
	 */
	public static Bitmap getVideoFrame(final Context context, final Uri uri) {		
		Bitmap proposedThumbnail = null;
		MediaMetadataRetriever retriever = null;

		if (Integer.parseInt(Build.VERSION.SDK) >= 10 ) {
			retriever = new MediaMetadataRetriever();
		
			try {
				// The Context overload lets content and file URIs be resolved through the
				// platform's content resolver.
				retriever.setDataSource(context, uri);
				proposedThumbnail = retriever.getFrameAtTime();
			} catch (Exception e) {
				Log.e(TAG, "unable to retrieve video thumbnail.");
			} finally {
				try {
					if (retriever != null) {
						retriever.release();
					} // end if
				} catch (Exception ex) {
				} // end try
			} // end try
		} // end if -- levels below 10 will be returning null.
		
		return proposedThumbnail;
	} // end method getVideoFrame(Context context, Uri uri)
	
	/**
	 * Get the video frame at the given time
	 * @param context
	 * @param uri
	 * @param timestamp
	 * @return Bitmap of the frame capture
	 */
	public static Bitmap getVideoFrame(final Context context, final Uri uri, final long timestamp) {		
		Bitmap proposedThumbnail = null;
		MediaMetadataRetriever retriever = null;

		if (Integer.parseInt(Build.VERSION.SDK) >= 10 ) {
			retriever = new MediaMetadataRetriever();
		
			try {
				retriever.setDataSource(context, uri);
				// As with the URL variant, the timestamp is in microseconds.
				proposedThumbnail = retriever.getFrameAtTime(timestamp);
			} catch (Exception e) {
				Log.e(TAG, "unable to retrieve video thumbnail.");
			} finally {
				try {
					if (retriever != null) {
						retriever.release();
					} // end if
				} catch (Exception ex) {
				} // end try
			} // end try
		} // end if -- levels below 10 will be returning null.
		
		return proposedThumbnail;
	} // end method getVideoFrame(Context context, Uri uri, long timestamp)
	
	/**
	 * Get a number of video frames spread over the video
	 * @param url
	 * @param numberFrames
	 * @return list of Bitmaps of the frame captures
	 */
	public static ArrayList<Bitmap> getVideoFrames(final String url, int numberFrames) {		
		ArrayList<Bitmap> proposedThumbnails = new ArrayList<Bitmap>();
		MediaMetadataRetriever retriever = null;
		Bitmap currentBitmap = null;
		long step;
		long currentTimestamp;
		String duration;

		// Zero or negative frame counts are rejected here, which also keeps the division below
		// from dividing by zero.
		if (Integer.parseInt(Build.VERSION.SDK) >= 10 && numberFrames > 0) {
			retriever = new MediaMetadataRetriever();
		
			try {
				retriever.setDataSource(url);
				duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// Without duration metadata no step can be derived, so the list comes back empty
				// rather than holding guessed frames.
				if (duration != null) {
					// Duration metadata is in milliseconds, while getFrameAtTime takes
					// microseconds. Multiplying by 500 rather than 1000 spreads the samples over
					// the first half of the video. For example, 60000 ms and 4 frames give a step
					// of 7,500,000 µs, so frames are taken at 0, 7.5 s, 15 s and 22.5 s.
					step = (Long.parseLong(duration) * 500l) / numberFrames;
					for (int i = 0; i < numberFrames; i++) {
						// The first sample is always at time 0. The product stays within long
						// range because step is at most duration times 500.
						currentTimestamp = i * step;
						currentBitmap = retriever.getFrameAtTime(currentTimestamp);
						// A frame the retriever cannot decode is skipped, so the list may hold
						// fewer than numberFrames bitmaps.
						if (currentBitmap != null) {
							Log.i(TAG, "getVideoFrames() " + i + " found for ts = " + currentTimestamp);
							proposedThumbnails.add(currentBitmap);
						} else {
							Log.e(TAG, "getVideoFrames() " + i + " not found for ts = " + currentTimestamp);
						} // end if
					} // end for
				} // end if
			} catch (Exception e) {
				// Any failure, including a non-numeric duration string, ends sampling early;
				// frames gathered before it are still returned.
				Log.e(TAG, "unable to retrieve video thumbnail. " + e.getLocalizedMessage());
			} finally {
				// release() runs on every path so the native retriever is freed even after an
				// exception. Its own errors are swallowed so they cannot replace the result.
				try {
					if (retriever != null) {
						retriever.release();
					} // end if
				} catch (Exception ex) {
				} // end try
			} // end try
		} // end if -- levels below 10 will be returning an empty list.
		
		return proposedThumbnails;
	} // end method getVideoFrames(String url, int numberFrames)
} // end class VideoFrame
