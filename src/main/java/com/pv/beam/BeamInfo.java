package com.pv.beam;

import com.pv.task.Task;

import java.util.List;

/**
 * The result of a ContentBeamIntent.
 */
public interface BeamInfo extends Task {
	/**
	 * Set as the MIME type when a YouTube link is found, so callers can tell it apart from real
	 * media types.
	 */
	public static final String YOUTUBE_MIMETYPE = "video/YouTube";

	/**
	 * The MIME type of the data to be streamed.
	 * 
	 * @return The MIME type.
	 */
	public String getMimeType();

	/**
	 * Returns the URI(s).
	 * 
	 * @return The list of URIs.
	 */
	public List<String> getUris();
}
