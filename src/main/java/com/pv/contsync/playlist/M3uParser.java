/*
 * Reads and writes M3U and M3U8 playlists as lists of PlaylistEntry. parse keeps only the path
 * lines of a file whose first line holds #EXTM3U and stores them in entries, which getEntries
 * returns afterwards, so parse must succeed first or getEntries returns null. Both write methods
 * emit the header and then one entry per line. The String[] form wraps each string in an entry and
 * delegates to the List form.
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

public class M3uParser implements PlaylistParser {

	private static final Logger logger = new LoggerProvider(M3uParser.class.getPackage().toString(), M3uParser.class.getSimpleName()).createLogger(AppConstants.LOG_CONFIG);
	
	private final String entryPrefix = "#EXT";
	private final String commentPrefix = "#";
	private final String header = "#EXTM3U";
	
	/**
	 * Replaced by a fresh list on each parse that passes the header check, and null until then.
	 */
	private List<PlaylistEntry> entries;
	
	public M3uParser() {
		
	}
	
	@Override
	public final List<PlaylistEntry> getEntries() {
		return entries;
	}

	/**
	 * This method parses a .m3u8 playlist file
	 * @param filename
	 * @throws PlaylistParserException 
	 */
	@Override
	public final void parse(String filename) throws PlaylistParserException {
		logger.debug("Parsing playlist {} of type {} ", filename ,  "m3u8");
		Scanner scanner;
		File file = new File(filename);
		String line;
		
		try {
			// The file is read as UTF-8 whatever the platform charset is.
			scanner = new Scanner(file, "UTF-8");
		} catch (FileNotFoundException e) {
			throw new PlaylistParserException("File " + filename + " you are trying to parse doesn't exists");
		}
		if( ! scanner.hasNextLine() ) {
			scanner.close();
			throw new PlaylistParserException("Playlist type m3u8 must start with " + header);
		}
		line = scanner.nextLine().trim();
		// Only requires the header somewhere in the trimmed first line (contains, not startsWith).
		// An empty file is already rejected above.
		if( ! line.contains(header) ) {
			scanner.close();
			throw new PlaylistParserException("Playlist type m3u8 must start with " + header);
		}
				
		entries = new ArrayList<PlaylistEntry>(10);
		while( scanner.hasNextLine() ) {
			line = scanner.nextLine().trim();
			if( line.length() == 0 )
				continue;
			
			// Extended directives such as track info lines are dropped here, so a playlist that is
			// parsed and then written back loses that metadata.
			if( line.startsWith(entryPrefix) )
				continue;
			
			if( line.startsWith(commentPrefix) )
				continue;
			
			// Windows separators become '/', so "music\a.mp3" is stored as "music/a.mp3".
			PlaylistEntry entry = new PlaylistEntry(line.replace('\\', '/'));
			entries.add(entry);
		}
		
		scanner.close();
	}

	/**
	 * This method writes an array of string to a file
	 * @param lines
	 * @param file
	 */
	@Override
	public final void write(String[] lines, String file) throws PlaylistParserException {
		List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>(lines.length);
		for( String line : lines )
			entries.add(new PlaylistEntry(line));
			
		write(entries, file);
	}

	/**
	 * This method writes a list of entries to a file
	 * @param entries
	 * @param file
	 */
	@Override
	public final void write(List<PlaylistEntry> entries, String file) throws PlaylistParserException {
		 File playlistFile  ;
		 FileOutputStream os = null;
		 try {
			 playlistFile = new File(file);
			 // Opening the stream truncates any existing file at this path.
			 os = new FileOutputStream(playlistFile);
			 // The header uses the platform default charset, while entries are written as UTF-8.
			 // CRLF comes before each entry, so the file has no trailing newline, and an empty
			 // list yields just the header.
			 os.write(header.getBytes());
			 
			 byte newLine[] = "\r\n".getBytes();
			
			 for( PlaylistEntry entry : entries ) {
				 os.write(newLine);
				 os.write(entry.getText().getBytes("UTF-8"));
			 }
			 os.flush();
		 }catch(Exception e) {
			 logger.error("can not dump elements to file" , e);
			 // Any failure, including a null entry, is logged and rethrown as
			 // PlaylistParserException, and whatever was written so far stays in the file.
			 throw new PlaylistParserException("Playlist " + file + " could not be written");
		 }finally {
			 if( os != null ) {
				 try {
					os.close();
				} catch (IOException e) {}
			 }
		 }
	}
}
