/*
 * Synchronizes a playlist and the media files it lists between a local path and a WebDAV location,
 * in either direction, by queuing transfers on a CSQueue rather than copying the files itself.
 * sync stores the passed client for the helper methods, which all go through it, and clears it at
 * the end, so those helpers only work during a sync call. A pull downloads and parses the remote
 * playlist and maps each entry to a path relative to the playlist. It then deletes local files for
 * entries dropped since the last pull, queues the new ones and writes the local playlist. A push
 * rewrites local absolute entries as relative ones, queues the playlist and its files, and deletes
 * remote files the local playlist no longer lists.
 */
package com.pv.contsync.playlist;

import net.LoggerProvider;

import org.slf4j.Logger;

import com.pv.contsync.util.AppConstants;
import com.pv.contsync.util.CSQueue;
import com.pv.contsync.util.NetworkUtils;
import com.pv.contsync.webdav.DavUtils;
import com.pv.contsync.webdav.WebdavClient;
import com.pv.contsync.webdav.WebdavClientFactory;
import com.pv.contsync.webdav.WebdavException;
import com.pv.contsync.webdav.WebdavResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PlaylistSynchronizer {

	private static final Logger logger = new LoggerProvider(PlaylistSynchronizer.class.getPackage().toString(), PlaylistSynchronizer.class.getSimpleName()).createLogger(AppConstants.LOG_CONFIG);

	/**
	 * Set at the start of sync and reset to null at its end. Every remote existence check,
	 * listing, delete and directory creation in the helpers uses it.
	 */
	private WebdavClient client;
	
	//Constants
	private final boolean flag = true;
	/**
	 * HTTP 409 Conflict, which WebDAV returns when creating a collection whose parent is missing.
	 * ensureRemoteDirectory then creates every level.
	 */
	private final int conflictStatus = 409;
	private final String rtspScheme = "rtsp";

	//objects used for mappings the playlist entries b/w remote and local
	private Map<String, String> mappings = null;
	/**
	 * Together with the mappings field above, this is a cache owned by findRemoteFile. mappings
	 * goes from a local directory to the remote directory found for it, and this holds the remote
	 * prefix under which local paths are searched. sync resets neither, so both carry over to
	 * later calls on this instance.
	 */
	private String remoteBaseUrl = null;
	
	/**
	 * syncType 0 pulls remoteUrl into localUrl and 1 pushes localUrl to remoteUrl; any other value
	 * does nothing. Errors are logged and end that branch early instead of being thrown.
	 */
	public final void sync(int syncType, WebdavClient cli , String remoteUrl, String localUrl, CSQueue queue) {
		
		logger.debug("parsePlaylist(), syncType: {}, remoteURL: {}, localURL: {}", syncType, remoteUrl, localUrl);

		client = cli;
		
		switch(syncType)
		{
			case 0 : // pull
				// The remote playlist must be listable through the client; otherwise nothing is
				// pulled.
				WebdavResource remoteFile = resolveResource(remoteUrl);
				if( remoteFile == null )
					break;
				
				File playlistFile = null;
				PlaylistParser parser;
				WebdavClient c = null;
				try {
					playlistFile = File.createTempFile("temp", ".pl");
					// Downloads use a separate client from the factory, which is shut down in
					// finally, while cli serves the existence checks and listings.
					c = WebdavClientFactory.createFrom(null);
					c.downloadFile(DavUtils.normalizeUrl(remoteUrl), playlistFile.getPath());

					// The parser is chosen from the remote file's extension. The temp copy can be
					// deleted in finally because the parsed entries are held in memory.
					parser = createParser(remoteFile.getPath());
					parser.parse(playlistFile.getPath());
				}catch(Exception e)
				{
					logger.error("exception @ parsePlaylist()", e);
					// break leaves the switch only after the finally block has cleaned up, so
					// client is still cleared at the end.
					break;
				}finally {
					if( playlistFile != null )
						playlistFile.delete();
					if( c != null )
						c.shutdown();
				}
				
				List<PlaylistEntry> entries = parser.getEntries();
				// This local map shadows the mappings field. It maps each original entry text to
				// the text written to the local playlist and keeps playlist order. Remote URLs and
				// relative paths map to themselves.
				Map<String, String> mappings = new LinkedHashMap<String, String>(entries.size());

				for( PlaylistEntry entry : entries )
				{
					String text = entry.getText();
					if( isRemoteUrl(text) || ! isAbsolutePath(text) ) {
						mappings.put(text ,  text);
						continue;
					}
					
					String path = findRemoteFile(remoteUrl, text);
					if( path == null){
						mappings.put(text , text);
					}
					else
						mappings.put(text, relativize(remoteUrl, path));
				}

				String dir = localUrl.substring(0, localUrl.lastIndexOf('/') + 1);
				// The previous pull's mapping is stored beside the local playlist in a
				// dot-prefixed file named from the remote path through
				// NetworkUtils.encryptString2. loadMapping returns null when that file is absent
				// or unreadable, as on a first pull.
				String mappingsFile = "." + NetworkUtils.encryptString2(remoteFile.getPath());
				Map<String, String> maps = loadMapping(dir + mappingsFile);
				if( maps != null )
				{
					Iterator<String> keys = maps.keySet().iterator();
					while(keys.hasNext())
					{
						String key = keys.next();
						PlaylistEntry entry = new PlaylistEntry(key);
						// An old key still in the playlist is removed from entries (by
						// PlaylistEntry equality), so it is not queued again. An old key gone from
						// the playlist has its mapped local file deleted. Afterwards entries holds
						// only the entries that are new since the last pull.
						if( ! entries.remove(entry) )
						{
							String localFile = maps.get(key);
							File file = new File(dir + localFile);
							if( file.exists() )
								file.delete();
						}
					}
				}
				
				String baseUrl = DavUtils.normalizeUrl(remoteUrl);
				String key;
				for( PlaylistEntry e : entries )
				{
					// Every entry text was put into mappings above, so this yields the path used
					// locally. Remote URLs stay as playlist references and are not downloaded.
					key = mappings.get(e.getText());
					if( isRemoteUrl(key) )
						continue;
					else
					{
						String remoteFilePath = resolveRemotePath(baseUrl, key);
						remoteFile = resolveResource(remoteFilePath);
						if( remoteFile == null )
							continue;
						
						String localFile = dir + key;
						// The local target keeps the same relative layout under the playlist's
						// directory. Its folders are created first, and the download is queued
						// only if the folder is writable.
						File parent = new File(localFile.substring(0, localFile.lastIndexOf('/') + 1));
						parent.mkdirs();
						if(parent.exists() && parent.canWrite())
						{
							logger.debug("adding to queue, Remote Path : {}, Local path : {}", remoteFilePath, parent.getPath());
							queue.enqueue(localFile, DavUtils.normalizeUrl(remoteFilePath), syncType, remoteFile.getContentLength(), remoteFile.getLastModified() );
						}
					}
				}
				
				// Saved even when some downloads were skipped, so the next pull compares against
				// the full current playlist.
				saveMapping(dir + mappingsFile,  mappings);
				
				//Write the local playlist with the mapped entries
				String[] vals = mappings.values().toArray(new String[0]);
				// Values come out in playlist order from the LinkedHashMap. Duplicate entry texts
				// share one key, so each appears only once in the local playlist.
				try {
					parser.write(vals, localUrl);
				} catch (PlaylistParserException e) {
					logger.error("parsePlaylist() error", e);
				}
				
				break;
				
			case 1: // push
				
				//Parse the local playlist
				parser = createParser(localUrl);
				// The parser is picked by localUrl's extension and reads the local playlist.
				try {
					parser.parse(localUrl);
				} catch (PlaylistParserException e) {
					logger.error("parsePlaylist() error", e);
					break;
				}
				
				//Make absolute local entries relative to the playlist
				entries = parser.getEntries();
				// Absolute local entries become relative to the local playlist, e.g.
				// "/home/u/music/a.mp3" against "/home/u/lists/p.m3u" becomes "../music/a.mp3".
				// Remote URLs and relative paths are left as they are.
				for(int i = 0, count = entries.size(); i < count; i++)
				{
					PlaylistEntry e = entries.get(i);
					String path = e.getText();
					if( ! isRemoteUrl(path) ) {
						if( isAbsolutePath(path) ) {
							path = relativize(localUrl, path);
							e.setText(path);
							entries.set(i, e);
						}
					}
				}

				//rewrite these entries; a playlist that could not be written is not pushed
				try {
					parser.write(entries, localUrl);
				} catch (PlaylistParserException e) {
					logger.error("parsePlaylist() error", e);
					break;
				}
				
				File playlist = new File(localUrl);
				// The rewritten playlist itself is queued, with its size and modification time
				// read after the rewrite.
				queue.enqueue(localUrl, remoteUrl, syncType, Long.valueOf(playlist.length()), new Date(playlist.lastModified()));
				
				playlistFile = null;
				// The remote playlist is fetched so that files it lists but the local one does not
				// can be deleted from the server.
				remoteFile = resolveResource(remoteUrl);
				c = null;
				//If there then fetch and if something not there then delete
				if( remoteFile != null ) {
					try {
						playlistFile = File.createTempFile("temp", ".pl");
						c = WebdavClientFactory.createFrom(null); 
						c.downloadFile(remoteUrl, playlistFile.getPath());
						
						// parse builds a new list inside the parser, so the local variable entries
						// still holds the local playlist's entries while getEntries now returns
						// the remote ones.
						parser.parse(playlistFile.getPath());
					}catch(Exception e) {
						logger.error("can not get the remote playlist", e);
						break;
					}finally {
						if( playlistFile != null )
							playlistFile.delete();
						if( c != null )
							c.shutdown();
					}
					
					for( PlaylistEntry e : parser.getEntries()) {
						// A remote entry also in the local list is removed from it, so it is not
						// pushed again. One missing locally is deleted on the server, and a failed
						// delete is only logged. If no remote playlist exists, entries keeps all
						// local items.
						if( ! entries.remove(e) ) {
							try {
								client.deleteResource(resolveRemotePath(DavUtils.normalizeUrl(remoteUrl), e.getText()));
							} catch (WebdavException ex) {
								logger.warn("can not delete remote resource", ex);
							}
						}
					}
				}
				
				//push the entries on the queue
				String parentDir = localUrl.substring(0, localUrl.lastIndexOf('/') + 1);
				for( PlaylistEntry e : entries) {
					String text = e.getText();
					
					if( isRemoteUrl(text) )
						continue;
					
					String remotePath = resolveRemotePath(DavUtils.normalizeUrl(remoteUrl), text);
					// The remote folder must exist or be created before the upload is queued.
					// Entries whose folder cannot be made are skipped.
					if( ! ensureRemoteDirectory(remotePath) )
						continue;
					
					String file = parentDir + text;
					File f = new File(file);
					// Missing or unreadable local files are skipped. The canonical path resolves
					// the "../" segments of relative entries.
					if( ! f.exists() || ! f.canRead() )
						continue;
					
					try {
						file = f.getCanonicalPath();
						logger.debug("adding to queue, Local Path : {}, Remote Path : {}", file, remotePath);
						queue.enqueue(file, remotePath, syncType, Long.valueOf(f.length()), new Date(f.lastModified()));
					} catch (IOException ex) {
						logger.warn("can not add resource to queue", ex);
					}
				}
				
		}
		this.client = null;
	}
	
	// this method returns the parser for the playlist file
	private static PlaylistParser createParser(String path) {
		// The type is the text after the last '.', compared case-insensitively, so "list.M3U" gets
		// M3uParser. A path without '.' uses the whole path as the type and, like any other
		// unsupported type, yields null.
		String type = path.substring(path.lastIndexOf('.') + 1);
		PlaylistParser parser = null;
		if (type.equalsIgnoreCase("m3u8")
				|| type.equalsIgnoreCase("m3u")) {
			parser = new M3uParser();
		} else if (type.equalsIgnoreCase("pls")) {
			parser = new PlsParser();
		} else {
			logger.info("The Playlist with ext {} is not supported", type);
			return null;
		}
		return parser;
	}

	// this methods checks if this path points to the playlist file
	public static boolean isPlaylistFile(String path) {
		// Same extension rule as createParser, so this is true exactly when createParser returns a
		// parser.
		String type = path.substring(path.lastIndexOf('.') + 1);
		if (type.equalsIgnoreCase("m3u8")
				|| type.equalsIgnoreCase("m3u")
				|| type.equalsIgnoreCase("pls")) {
			return true;
		}
		return false;
	}

	// This method returns the remote resource
	private final WebdavResource resolveResource(String url) {

		WebdavResource resource = null;

		try {
			// The resource is the first element of the listing of url. A WebdavException gives
			// null, which callers treat as not found.
			@SuppressWarnings("unchecked")
			List<WebdavResource> resources = (List<WebdavResource>) client
					.listDirectory(url);
			resource = resources.get(0);
		} catch (WebdavException e) {
			logger.warn("getWebdavResource() failled", e);
			resource = null;
		}
		return resource;
	}
	
	private boolean ensureRemoteDirectory(String url)
	{
		int end = url.lastIndexOf('/') + 1;
		url = url.substring(0, end);
		
		boolean success = false;
		try {
			if( ! remoteExists(url) )
				client.createDirectory(url);
			success = true;
		}catch(WebdavException e)
		{
			// A 409 means a parent is missing, so the whole path is created level by level; any
			// other status returns false.
			if( e.getStatusCode() == conflictStatus )
			{
				success = createRemoteDirectories(url);
			}
			else
				logger.error("can not create remote directory", e);
		}
		
		return success;
	}
	
	private static String resolveRemotePath(String base, String path) {
		String result = null;
		try {
			URI uri = new URI(base);

			// Only the file name is URL-encoded, so names with spaces become valid URI text; the
			// directory part is used as it is. After resolve and normalize, which removes "." and
			// ".." segments, the whole result is decoded again.
			int l = path.lastIndexOf('/') + 1;
			String file = path.substring(l);
			String dir = path.substring(0, l);

			result = uri.resolve(dir + URLEncoder.encode(file)).normalize()
					.toString();

			result = URLDecoder.decode(result);
		} catch (Exception ex) {
			// On any failure, such as a directory part that is not valid URI text, the path is
			// returned unchanged.
			result = path;
			logger.error("can not normalize the path {} w.r.t base url {}",
					path, base);
		}
		return result;
	}
	
	//This method creates directories recursively
	private boolean createRemoteDirectories(String url)
	{
		boolean success = false;
		int pos = url.indexOf('/', url.indexOf('/') + 2);
		pos++;
		
		String baseUrl = url.substring(0, pos);
		String suffix = url.substring(pos);
		
		String[] paths = suffix.split("/");
		// Each level is created only if absent, parents first. The first failure stops the loop
		// and returns false.
		for( String seg : paths ) 
		{
			baseUrl += seg + "/";
			try {
				if( ! remoteExists(baseUrl) )
					client.createDirectory(baseUrl);
			} catch (WebdavException e) {
				logger.error("can not create remote directory" , e);
				return success;
			}
		}
		success = true;
		return success;
	}
	
	//This method checks if the path is absolute
	private static boolean isAbsolutePath(String path)
	{
		return path.startsWith("/") || path.contains(":");
	}
	
	//This method returns if the url is remote or local
	private static boolean isRemoteUrl(String url)
	{
		// A plain prefix test: https matches through "http", and any local name starting with
		// "http" is treated as remote too.
		return url.startsWith("http") || url.startsWith("rtsp");
	}
	
	//This method resolves the url w.r.t remote url
	private String findRemoteFile(String remoteUrl, String url)
	{
		String file = null;

		//strip out the file prefix and also removes the drive if present
		if( url.indexOf(':') == 1 )
			//Windows paths are d:/<blah> or d:\<blah>; drop the drive and use forward slashes
			url = url.substring(2).replace('\\', '/');
		else if( url.toLowerCase().startsWith("file:///") )
			url = url.substring(7);
		
		if( mappings == null )
			mappings = new HashMap<String, String>();
		
		//Strategy: Scann the remote pathn one by one and as soon as the resource exits , break it down
		//Optimization : Scann the folders of remote file and then see if any of the folder exists
		int pos = url.lastIndexOf('/') + 1;
		String local = url.substring(0, pos);
		String mapping = mappings.get(local);
		
		if( mapping == null )
		{
			if( remoteBaseUrl == null )
			{
				pos = remoteUrl.indexOf('/', remoteUrl.indexOf('/') + 2);
				pos++;
				
				remoteBaseUrl = remoteUrl.substring(0, pos);
				String suffix = remoteUrl.substring(pos);
				String[] paths = suffix.split("/");
				
				for( String seg : paths)
				{
					if( remoteExists( remoteBaseUrl += seg + '/' ) )
						break;
				}
			}
			
			int p = url.lastIndexOf('/');
			// Drops leading local directories one at a time and tries the rest under
			// remoteBaseUrl. "/home/u/music/a.mp3" tries "home/u/music/a.mp3", then
			// "u/music/a.mp3", "music/a.mp3" and "a.mp3". The first match is returned and its
			// directory cached; if nothing exists, the result is null.
			for(int i = 0; i < p ; )
			{
				i = url.indexOf('/', i);
				i++;
				String path = remoteBaseUrl + url.substring(i);
				if( remoteExists(path) )
				{
					mapping = path;
					mappings.put(local, mapping.substring(0, mapping.lastIndexOf('/') + 1));
					return mapping;
				}
			}
			return file;
		}
		else
		{
			// A cached directory just gets the file name appended; the server is not asked whether
			// this file exists.
			mapping += url.substring(pos);
			file = mapping;
			return file;
		}
	}
	
	//This resource checks for the existence of the resource
	private boolean remoteExists(String url)
	{
		boolean exists = false;
		try {
			// A WebdavException counts as not existing.
			exists = client.exists(url);
		} catch (WebdavException e) {
			logger.warn("remote resourece doesn't exists" , e);
		}
		return exists;
	}
	
	//This method returns the map from file
	private static Map<String, String> loadMapping(String file) {
		// Returns null on any error, including a missing file; otherwise it returns the map read
		// in the format saveMapping writes.
		InflaterInputStream is = null;
		try {
			is = new InflaterInputStream(new FileInputStream(file));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int size = 0;
			while ((size = is.read(buff)) >= 0)
				os.write(buff, 0, size);
			os.flush();
			is.close(); is = null;

			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(os.toByteArray()));

			// After inflating, the format is an int count followed by that many key and value
			// pairs, each written with writeUTF.
			size = dis.readInt();
			Map<String, String> mappings = new HashMap<String, String>(size);
			String key;
			for (int i = 0; i < size; i++) {
				key = dis.readUTF();
				mappings.put(key, dis.readUTF());
			}
			dis.close();
			return mappings;
		} catch (Exception ex) {
			logger.error("maped data doesn't exists", ex);
			return null;
		}finally {
			if( is != null )
			{
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
	}
	
	//This method dumps the maps to file
	private static void saveMapping(String file, Map<String, String> mappings) {
		DeflaterOutputStream os = null;
		try {
			// The map is serialized into memory first, so an error here throws before the file is
			// opened and leaves an existing mapping file intact. For example, writeUTF throws for
			// a string whose encoded form exceeds 65535 bytes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(mappings.size());
			String key;
			for (Iterator<String> keys = mappings.keySet().iterator(); keys
					.hasNext();) {
				key = keys.next();
				dos.writeUTF(key);
				dos.writeUTF(mappings.get(key));
			}
			dos.flush();
			byte[] data = bos.toByteArray();
			dos.close();

			os = new DeflaterOutputStream(new FileOutputStream(file));
			os.write(data);
			// finish writes the remaining compressed data, which loadMapping's InflaterInputStream
			// needs in order to read to the end.
			os.finish();

			os.flush();
		} catch (Exception ex) {
			logger.error("can not dump the maped data", ex);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				logger.warn("can not close stream", e);
			}
		}
	}
	
	//This method resolves the remote url w.r.t to the local file
	private static String relativize(String absolute, String absolute1)
	{
		// base is absolute up to and including its last '/'. Without any '/', absolute1 is
		// returned unchanged.
		String base = absolute.substring(0, absolute.lastIndexOf('/') + 1);
		if( "".equals(base) || base == null )
		{
			return absolute1;
		}
		
		//find if there is any / at the end of the base
		boolean endSeg = false;
		int length = base.length();
		if( base.charAt(length - 1) == '/' )
			endSeg = true;

		//if the absolute path starts with base, then just strip the base off and that is the relative url
		if( absolute1.startsWith(base) )
		{
			absolute1 = absolute1.substring(length - 1 + (endSeg ? 1 : 2));
			return absolute1;
		}
		
		//if not then find the relative path of these 2 entires on this system
		if( ! endSeg )
			base += '/';
		int pos = commonPrefixLength(base, absolute1);
		if( pos > 0 )
		{
			// A match that ends inside a name is cut back to the last '/' within it, so
			// "/a/lists/" and "/a/list2/x" share only "/a/", giving "../list2/x".
			if( base.charAt( pos - 1) != '/' )
				//find the last position of / in the sublength of string from base
				pos = base.substring(0, pos).lastIndexOf('/') + 1;
		}
		
		String base_left = base.substring(pos);
		String another_left = absolute1.substring(pos);

		// Each '/' left in base is one directory to climb, so each one adds a "../".
		int slashes = countSlashes(base_left);
		
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < slashes; i++)
			buff.append("../");
		buff.append(another_left);
		
		absolute1 = buff.toString();
		return absolute1;
	}
	
	/**
	 * Index of the first differing character, or the shorter length when one string is a prefix of
	 * the other.
	 */
	private static int commonPrefixLength(final String s, final String t) {
		  final char[] sc = s.toCharArray();
		  final char[] tc = t.toCharArray();
		  final int max = (sc.length < tc.length) ? sc.length : tc.length;
		  for (int i = 0; i < max; ++i) 
		    if (sc[i] != tc[i])
		    	return i;
		  	return max;
	}
	
	private static int countSlashes(final String s) {
		int count = 0;
		final char[] sc = s.toCharArray();

		for (int i = 0; i < sc.length; ++i) {
			if (sc[i] == '/')
				++count;
		}
		return count;
	}
}
