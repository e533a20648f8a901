package com.pv.contsync.playlist;

import java.util.List;

public interface PlaylistParser {

	/**
	 * This method parses the playlist on the local disk
	 * @param filename
	 * @throws PlaylistParserException 
	 */
	void parse(String filename) throws PlaylistParserException;
	
	/**
	 * This method returns the parsed list of entries in playlist
	 * @return the parsed entries
	 */
	List<PlaylistEntry> getEntries();
	
	/**
	 * This method writes the playlist to the disk
	 * @param entries
	 * @param file
	 * @throws PlaylistParserException if the playlist could not be written
	 */
	void write(List<PlaylistEntry> entries, String file) throws PlaylistParserException;
	
	/**
	 * This method writes the playlist to disk
	 * @param lines
	 * @param file
	 * @throws PlaylistParserException if the playlist could not be written
	 */
	void write(String[] lines, String file) throws PlaylistParserException;
}
