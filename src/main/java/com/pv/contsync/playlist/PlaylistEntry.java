/*
 * Wraps one playlist line as text that can be replaced after construction.
 */
package com.pv.contsync.playlist;

public final class PlaylistEntry {
	private String text;

	public PlaylistEntry(String text) {
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final boolean equals(Object paramObject) {
		// Two entries are equal when their texts match ignoring letter case, so "Song.mp3" equals
		// "song.MP3".
		return ((PlaylistEntry) paramObject).getText()
				.equalsIgnoreCase(this.text);
	}
}
