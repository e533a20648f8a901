/*
 * Turns a received share or view Intent into a list of URI strings and a MIME type, running as a
 * background task. performWork first calls extractFromIntent, which picks the URIs according to
 * the action. For content URIs it resolves each one to a MediaStore file path or copies the stream
 * into the cache folder. A first URI that points to YouTube is then rewritten to a watch URL with
 * its own MIME type. Otherwise the type comes from the Intent, the listed sites, the URL's
 * extension or the content resolver. When no type is found the task records an error, and
 * getMimeType and getUris hold values only after performWork has run.
 */
package com.pv.beam;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pv.task.BackgroundTask;
import com.pv.utils.Log;
import com.pv.utils.Twonky;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a ContentBeamIntent.
 */
public final class BeamIntentInfo extends BackgroundTask implements BeamInfo {
	
	/**
	 * A copied stream is written to this prefix, its index among the items shared together and its
	 * extension (MyFile.0.mp3), so each of them keeps its own file; a later share replaces them.
	 */
	private static final String cachePathPrefix = Twonky.getTmsCacheFolder() +
			File.separator + "MyFile."; 
	
	/**
	 * Starts empty; set during performWork, and may end null when neither the Intent nor the
	 * lookups give a type.
	 */
	private String mimeType = "";
	/**
	 * Created when the first URI is accepted, so it stays null when nothing is extracted.
	 */
	private List<String> uris = null;
	private Intent intent = null;
	private Context context = null;
	/**
	 * Construct Beam Information object from the given Intent.
	 * 
	 * @param intent Intent to use.
	 * @param context Caller's context.
	 */
	public BeamIntentInfo(Intent intent, Context context) {
		Log.d("BeamInfo", "Intent received");
		if (intent == null) {
			throw new IllegalArgumentException("Intent can't be null.");
		}
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null.");
		}
		this.intent = intent;
		this.context = context;
	}
	
	@Override
	public final String getMimeType() {
		return mimeType;
	}

	@Override
	public final List<String> getUris() {
		return uris;
	}
	
	@Override
	public final boolean canCancel() {
		return false;
	}
				
	@Override
	public final String toString() {
		// Lists the URIs quoted and comma-separated, e.g. [ BeamInfo mimeType="video",
		// URIs="a","b" ].
		String strResult = "[ BeamInfo mimeType=\"" + this.mimeType + "\", URIs=";
		int iCount = 0;
		for (String eachUri : this.uris) {
			iCount++;
			if (iCount > 1) {
				strResult += ",";
			}
			strResult += "\"" + eachUri + "\"";
		}
		return strResult + " ]";
	}
	
	/**
	 * Checks only the first URI for any listed site name as a substring and, on a hit, sets the
	 * MIME type to the bare "video" as a side effect.
	 */
	private boolean matchesSupportedSite(List<String> uris) {
		// check for supported websites
		boolean result = false;
		String supportedSites[] =  new String[] {
				  "vimeo"
				, "break"
				, "dailymotion"
				, "metacafe"
		};
		for(String site: supportedSites) {
			if(uris.get(0).contains(site)) {
				result = true;
				this.mimeType = "video"; 
				break;
			}
		}
		return result;
	}
	
	/**
	 * Placeholder for normalizing the URIs; currently leaves them unchanged.
	 * 
	 * @param uris Any {@link List} object that contains the URIs.
	 */
	private static void normalizeUris(List<String> uris) {
		String newUrl = null;
		
		for (int i = 0; i < uris.size(); i++) {
			newUrl = null;
			
			if (!TextUtils.isEmpty(newUrl)) {
				uris.remove(i);
				uris.add(i, newUrl);
			}
		}
	}	
	
	/**
	 * Picks URIs by action: VIEW uses the data URI, SEND uses the stream extra or else the text or
	 * subject, the custom beam action uses the data string, and SEND_MULTIPLE uses every stream.
	 * Content-scheme URIs are resolved to paths first. Returns whether at least one URI was added.
	 */
	private boolean extractFromIntent() {
	    boolean hasData = false;
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			if (intent.getScheme() != null && 
					intent.getScheme().equalsIgnoreCase("content")) {
				Uri uri = intent.getData();
				// content:// , local file uri ..
				try {
					// A single item always uses copy index 0; an IOException while resolving skips
					// it and leaves hasData false.
					String path = resolveContentPath(context, uri, 0);
					hasData |= addUri(path);
				} catch(IOException e) {
					// can't access content
				}
			}
			else if (intent.getData() != null) {
				hasData |= addUri(intent.getData().toString());
			}
		} else if (Intent.ACTION_SEND.equals(action) &&
				intent.hasExtra(Intent.EXTRA_STREAM)) {
			Uri uri = (Uri) intent
					.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {
				Log.i("BeamInfo", "Error: Invalid Stream Content");
			} else {
				String scheme = uri.getScheme();
				if (scheme != null
						&& scheme.equalsIgnoreCase("content")) {
					try {
						String path = resolveContentPath(context, uri, 0);
						hasData |= addUri(path);
					} catch(IOException e) {
						// can't access content
					}
				} else {
					hasData |= addUri(uri.toString());
				}
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			// Covers shared text such as a link; the subject is used when the text is empty.
			String str = intent.getStringExtra(Intent.EXTRA_TEXT); // maybe http://
			if (TextUtils.isEmpty(str)) {
				str = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			}
			
			hasData |= addUri(str);
		} else if ("com.pv.twrem.action.ACTION_BEAM_CONTENT".equals(action)) {

			String url = intent.getDataString();
			hasData |= addUri(url);
			
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) &&
				intent.hasExtra(Intent.EXTRA_STREAM)) {
			// Each stream gets its own index, so the copies land in separate cache files; the
			// first IOException ends the loop and returns false, even if earlier URIs were added.
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			int numUris = uris.size();
			if (numUris == 0) {
				Log.i("BeamInfo", "Error: Invalid Stream Array Content");
			}
			else {
				for (int i = 0; i < numUris; ++i) {
					try
					{
						String path = resolveContentPath(context, uris.get(i), i);
						// A null path from a failed copy is not added, yet the branch still
						// reports success below.
						addUri(path);
					} catch (IOException e) {
						// can't access all content
						return hasData;
					} 
				}
				hasData = true;
			}
		}
		return hasData;
	}
	
	/**
	 * Ignores null or empty strings and creates the list lazily, so uris stays null until
	 * something is accepted.
	 */
	private boolean addUri(String uriString) {
		boolean ret = false;
		if (!TextUtils.isEmpty(uriString)) {
			if (uris == null) {
				uris = new ArrayList<String>();
			}
			uris.add(uriString);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns null for a null URI.
	 */
	private static String resolveContentPath(Context contextIn, Uri uri, int index) throws IOException {
		// media store content is looked up by its file path, anything else is copied
		String path = null;
		
		if (uri == null) {
			return path;
		}

		String contentAccessAuthority = uri.getAuthority();
		Log.d("BeamInfo", "content from " + contentAccessAuthority);

		// MediaStore items are looked up through their DATA column; a stream from any other
		// provider is copied.
		if (contentAccessAuthority.equals(MediaStore.AUTHORITY)) {
			path = queryDataColumn(contextIn, uri);
		} else {
			path = copyContentToFile(contextIn, uri, index);
		}
		
		return path;
	}

	/**
	 * Returns null when the type has no known extension or when opening or copying fails; only an
	 * IOException from closing the streams reaches the caller.
	 */
	private static String copyContentToFile(Context contextIn, Uri uri, int index) throws IOException {
		InputStream instream = null;
		FileOutputStream outstream = null;
		String outpath = null;
		try {
			// get the appropriate file extension to use
			String type = contextIn.getContentResolver().getType(uri);
			Log.d("BeamInfo", "type of "+uri+" is "+type);
			String ext = "";

			if (!TextUtils.isEmpty(type)) {
				ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			}
			if (TextUtils.isEmpty(ext)) {
				// unknown mime type, definitely not supported
				Log.w("BeamInfo", "unknown extension");
				return outpath;
			} else {
				// A few extensions are mapped to other names, e.g. "mpga" becomes "mp3".
				if (ext.equals("mpga")) {
					ext = "mp3";
				} else if (ext.equals("qt")) {
					ext = "mov";
				} else if (ext.equals("3gpp")) {
					ext = "3gp";
				}
			}

			// copy the stream
			instream = contextIn.getContentResolver().openInputStream(uri);
			if (instream == null) {
				// Thrown so that the catch below logs it and null is returned.
				throw new FileNotFoundException();
			}
			// E.g. index 2 with extension mp3 gives the prefix followed by "2.mp3".
			File file = new File(cachePathPrefix + index + "." + ext);
			// An older copy with the same name is deleted before writing.
			if (file.exists()) {
				file.delete();
			}
			outstream = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			// read until the end of the stream
			int read;
			while ((read = instream.read(buf)) != -1) {
				outstream.write(buf, 0, read);
			}
			outstream.flush();
			// Set only after the whole stream has been written, so a failure part way through
			// leaves it null.
			outpath = file.getAbsolutePath();
			Log.d("BeamInfo", "content is at " + outpath);
		} catch (Exception e) {
			Log.e("BeamInfo", "error in extracting content from Provider");
			e.printStackTrace();
		} finally {
			if (instream != null) {
				instream.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
		return outpath;
	}

	/**
	 * Returns the file path only when the query yields exactly one row; otherwise, or on any
	 * exception, returns null.
	 */
	private static String queryDataColumn(Context contextIn, Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.MediaColumns.DATA };
			cursor = contextIn.getContentResolver().query(uri, projection, null, null, null);
			if ((cursor != null) && (cursor.getCount() == 1)) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				path = cursor.getString(columnIndex);
			}
		} catch (Exception e) {
			Log.e("BeamInfo", "Exception: " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Returns null when no extension or no mapping is found.
	 */
	private static String getMimeTypeFromUrl(String url) {
		MimeTypeMap mimes = MimeTypeMap.getSingleton();
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		// If the whole URL gives no extension, retries on the tail that starts one character
		// before the last dot, e.g. "a b/c.mp3" is retried as "c.mp3"; with no dot past index 1 it
		// retries the whole string.
		if (TextUtils.isEmpty(ext)) {
			int dot = url.lastIndexOf('.');
			if (dot > 1) {
				ext = MimeTypeMap.getFileExtensionFromUrl(url.substring(dot - 1));
			} else {
				ext = MimeTypeMap.getFileExtensionFromUrl(url.substring(0));
			}
		}
		// Lower-cased before the lookup, so "MP3" and "mp3" give the same result.
		return mimes.getMimeTypeFromExtension(ext.toLowerCase());
	}

	@Override
	protected final void performWork() {
		
		boolean gotAMimeType = false;
		
		// try to get the mime type
		if (extractFromIntent()) {
			
			if (uris != null && uris.size() != 0) {
				String uri = uris.get(0);
				
				// Check for YouTube URI's. 
		        Log.i("BeamInfo", "you tube check" + uri);
		        String youTubeVideoKey = null;
		    	String youtubeID = null;
		    	int paramDelimiter = -1;
		        String normalizedYouTubeUri = "";  
		        String host = ""; 
		    	if (TextUtils.isEmpty(uri) == false) {
		        	final String youTubeUriScheme = "vnd.youtube:";
		    		// A vnd.youtube: URI becomes a video key by dropping as many leading
		    		// characters as the scheme is long.
		    		int startOfKey = uri.indexOf(youTubeUriScheme);
		    		if (startOfKey != -1) {
		    			youTubeVideoKey = uri.substring(youTubeUriScheme.length());
		    		}
		    	}   
		    	if (TextUtils.isEmpty(youTubeVideoKey) == false) {
		    	   	paramDelimiter = youTubeVideoKey.indexOf("?");
			      	// A key with no "?" is the ID itself.
			      	if (paramDelimiter >= 0 && paramDelimiter <= youTubeVideoKey.length()) {
			    	   	// E.g. "vnd.youtube:abc123?x=1" gives the key "abc123?x=1", the ID
			    	   	// "abc123" and a watch URL ending in "v=abc123".
			    	   	youtubeID = youTubeVideoKey.substring(0, paramDelimiter);
			      	} else {
			      		youtubeID = youTubeVideoKey;
			      	}
		       	}
		        if (TextUtils.isEmpty(youtubeID) == false) {
		        	normalizedYouTubeUri = "http://www.youtube.com/watch?v=" + youtubeID; 
		        }
				// A URI whose host ends in youtube.com is kept as it is but still gets the YouTube
				// MIME type.
				host = Uri.parse(uri).getHost();
				if (TextUtils.isEmpty(host) == false && host.endsWith("youtube.com")) {
					normalizedYouTubeUri = uri;
				}

		       	if (TextUtils.isEmpty(normalizedYouTubeUri) == false) {
			    	Log.d("BeamInfo", "Formatted YouTube URI");
		       		// Only the first URI is replaced.
		       		uris.set(0, normalizedYouTubeUri); 
		       		mimeType = YOUTUBE_MIMETYPE;
		       		gotAMimeType = true;
		       	}
		       	// end of YouTube URI handling
				else  {

					normalizeUris(uris);
					// The Intent's declared type is accepted if it names an audio, ogg, video or
					// image type.
					mimeType = intent.getType();
					Log.i("BeamInfo", "Original Type: " + mimeType);
					if (mimeType != null && 
							(mimeType.contains("audio") || 
							 mimeType.contains("ogg"/*ogg mimetype would be audio/ogg */) ||
							 mimeType.contains("video") ||
							 mimeType.contains("image"))
							) {
						Log.d("BeamInfo", "we have a mime type from the Intent: " + mimeType);
						gotAMimeType = true;
					} else if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
						Log.d("BeamInfo", "checking for supported sites");
						gotAMimeType = matchesSupportedSite(uris);
					} else {
						// Otherwise the type is guessed from the first URI's extension, then once
						// more after decoding escapes such as %20.
						String uriStr = uris.get(0);
						mimeType = getMimeTypeFromUrl(uriStr);
						if (TextUtils.isEmpty(mimeType)) {
							mimeType = getMimeTypeFromUrl(Uri.decode(uriStr));
						}
						Log.d("BeamInfo", "Mime type is " + mimeType);
						if (!TextUtils.isEmpty(mimeType)) {
							Log.i("BeamInfo", "got MIME : " + mimeType);
							gotAMimeType = true;
						} else {
							// As a last step, asks the content resolver for the type of the
							// Intent's data URI; this applies only to content-scheme Intents.
							if (intent.getScheme() != null 
								&& intent.getScheme().equalsIgnoreCase("content")) {
								Context context = this.context;
								Uri uri2 = intent.getData();
								String mimetype = null;
								if (context != null && uri2 != null) {
									ContentResolver resByte = context.getContentResolver();
									if (resByte != null) {
										mimetype = resByte.getType(uri2);
										Log.i("BeamInfo", "type of "+uri2+" is "+mimetype);
									}
								}
								mimeType = mimetype;
								if (!TextUtils.isEmpty(mimeType)) {
									gotAMimeType = true;
								}
							}
						}
					}
				}
			}
		}		
		
		// Without a type the task reports failure through setError, though uris may still hold the
		// extracted values.
		if (!gotAMimeType) {   
			// Tell the parent that this didn't work out.
			setError(new Exception("Intent contents could not be extracted."));
		}
	}
}
