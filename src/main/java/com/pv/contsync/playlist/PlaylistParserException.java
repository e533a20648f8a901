/*
 * Checked exception with a message, thrown when a playlist cannot be parsed or written.
 */
package com.pv.contsync.playlist;

public class PlaylistParserException extends Exception {

	public PlaylistParserException(String msg)
	{
		super(msg);
	}
}
