/*
 * Reads and writes PLS playlists as lists of PlaylistEntry. parse requires the first line to start
 * with [playlist], then keeps the value of each line beginning with File and stores the list for
 * getEntries. getEntries returns null before the first successful parse. Writing emits the header
 * followed by numbered FileN= lines, and the String[] form wraps each string in an entry first.
 */
package com.pv.contsync.playlist;

import net.LoggerProvider;

import org.slf4j.Logger;

import com.pv.contsync.util.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class PlsParser implements PlaylistParser {

	private static final Logger logger = new LoggerProvider(PlsParser.class.getPackage().toString(), PlsParser.class.getSimpleName()).createLogger(AppConstants.LOG_CONFIG);

	/**
	 * Lines without this prefix, such as TitleN, LengthN or NumberOfEntries, are skipped by parse
	 * and are not written back.
	 */
	private final String entryPrefix = "File";
	private final String header = "[playlist]";
	
	private List<PlaylistEntry> entries;
	 
	
	@Override
	public final List<PlaylistEntry> getEntries() {
		return this.entries;
	}

	/**
	 * This method parses the pls playlist file
	 * @param filename
	 * @throws PlaylistParserException 
	 */
	@Override
	public final void parse(String filename) throws PlaylistParserException {
		logger.debug("Parsing playlist {} of type {} ", filename ,  "pls");
		File file = new File(filename);
		Scanner scanner;
		try {
			// Read with the platform default charset, unlike the UTF-8 used for M3U files.
			scanner = new Scanner(file);
		} catch (FileNotFoundException e) {
			throw new PlaylistParserException("File " + filename + " you are trying to parse doesn't exists");
		}
		
		if( ! scanner.hasNextLine() ) {
			scanner.close();
			throw new PlaylistParserException("Playlist type pls must start with " + header);
		}
		String line = scanner.nextLine().trim();
		// The trimmed first line must begin with the header. An empty file is rejected above.
		if( ! line.startsWith(header) ) {
			scanner.close();
			throw new PlaylistParserException("Playlist type pls must start with " + header);
		}

		// A fresh list replaces the entries from any earlier parse.
		entries = new ArrayList<PlaylistEntry>(10);
		while( scanner.hasNextLine() ) {
			line = scanner.nextLine().trim();
			
			if( ! line.startsWith(entryPrefix) )
				continue;
			
			// Takes everything after the first '=', so "File2=C:\a=b.mp3" gives "C:\a=b.mp3". A
			// line without '=' keeps the whole trimmed line, because indexOf returns -1.
			// Backslashes are kept as they are here.
			String text = line.substring(line.indexOf('=') + 1).trim();
			PlaylistEntry entry = new PlaylistEntry(text);

			entries.add(entry);
		}
		scanner.close();
	}
	
	/**
	 * This method writes a pls file
	 * @param entries
	 * @param file
	 */
	@Override
	public final void write(List<PlaylistEntry> entries, String file) throws PlaylistParserException {
		File playlistFile  ;
		 FileOutputStream os = null;
		 try {
			 playlistFile = new File(file);
			 os = new FileOutputStream(playlistFile);
			 
			 os.write(header.getBytes());
			 
			 byte newLine[] = "\r\n".getBytes();
			 PlaylistEntry entry;
			 String line;
			 int count = entries.size();
			 for(int i =  0; i < count ; i++ ) {
				 entry = entries.get(i);
				 os.write(newLine);
				 // Numbering starts at 1 in list order, so the third entry becomes "File3=<text>".
				 // The header and lines use the platform default charset, with CRLF before each
				 // line and none at the end.
				 line = entryPrefix + (i+1) + '=' + entry.getText();
				 os.write(line.getBytes());
			 }
			 os.flush();
		 }catch(Exception e) {
			 logger.error("can not dump elements to file" , e);
			 throw new PlaylistParserException("Playlist " + file + " could not be written");
		 }finally {
			 if( os != null ) {
				 try {
					os.close();
				} catch (IOException e) {}
			 }
		 }
	}
	
	/**
	 * This method writes a array of string to file
	 * @param lines
	 * @param file
	 */
	@Override
	public final void write(String[] lines, String file) throws PlaylistParserException {
		// Each string becomes one entry in array order before the List writer is called.
		List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>(lines.length);
		for( String line : lines )
			entries.add(new PlaylistEntry(line));
			
		write(entries, file);
	}
}
