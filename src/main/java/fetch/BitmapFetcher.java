package fetch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.utils.HttpUtils;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;
import com.pv.utils.Twonky;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

import pelmelix.bitmapcache.BitmapData;
import pelmelix.bitmapcache.BitmapStore;

/**
 * Bitmap Fetcher, downloads and creates Bitmap from URI. Implements a number of
 * optimizations, like checking the file cache and resampling images.
 */
public final class BitmapFetcher extends Fetcher {
	
	/**
	 * Process-wide store shared by every fetcher; when null, fetch() sizes decoding from the
	 * requested width and height and skips cache save and lookup.
	 */
	private static BitmapStore sharedCache = null;
	
	/**
	 * Temp files land here, named by this fetcher's hash code, so each instance gets its own path
	 * and fetch() deletes it at the end.
	 */
	private String cacheDir = Twonky.getTmsCacheFolder() + File.separator;
	private String url = null;
	private int index = -1;
	private Bitmap bitmap = null;
	
	private int requestedWidth = 0;
	private int requestedHeight = 0;
	private int originalWidth = 0;
	private int originalHeight = 0;
	
	/**
	 * Width and height are in density-independent units; each use multiplies them by
	 * BitmapData.getDensity(). Zero or negative values turn off post-load resizing.
	 */
	public BitmapFetcher(String uri, int index, int width, int height) {
		url = uri;
		this.index = index;
		requestedWidth = width;
		requestedHeight = height;
	}
	
    @Override
    public final void fetch() {
    	try {
    		
        	// if no cached version, load from uri
        	if (!loadFromCache()) {
        		
        		if (isPlaceholder())
        			throw new Exception("Bitmap fetching cancelled, image is a placeholder.");
				
    			// Runs a full collection before allocating a new decode buffer.
    			Runtime.getRuntime().gc();
    			
    			// bail out
    			if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
                
                // open a stream to the URI and wrap in buffered stream to get mark/reset functionality
        		URL imgUrl = new URL(url);
                URLConnection connection = imgUrl.openConnection();
                connection.connect();
                InputStream source = connection.getInputStream();
                // The buffer has to be wrapped around the source so the bounds-only decode can be
                // reset and the stream reused. With a 1024-byte buffer, reset can fail once the
                // header read goes past it; the catch below handles that by reconnecting.
                InputStream stream = new BufferedInputStream(source, 1024);
                try {
                
				// The store's limits take priority over the requested size, so the decoded image
				// is large enough to cache. For example, a limit of 200 at density 1.5 gives 300
				// pixels.
				int width = (int)(((getSharedCache() != null)? getSharedCache().getWidthLimit() : requestedWidth) * BitmapData.getDensity());
				int height = (int)(((getSharedCache() != null)? getSharedCache().getHeightLimit() : requestedHeight) * BitmapData.getDensity());
				BitmapFactory.Options options = new BitmapFactory.Options();
				
                // if we have a valid target size
                if (width > 0 && height > 0) {
                	
                    // set up BitmapFactory options so we decode image dimensions only
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // With this flag only outWidth and outHeight get filled in, and no pixel
                    // memory is allocated.
                    bounds.inJustDecodeBounds = true;
                    
                    // bail out
                    if (isCanceled())
                    	throw new CancellationException("Bitmap fetching canceled.");
                    
                    // preload the image
                    BitmapFactory.decodeStream(stream, null, bounds);
                    
                    // if we got valid dimensions
                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    	
                        // store original image size
                        setOriginalSize(bounds.outWidth, bounds.outHeight);

                        // reset the input stream so we can load the actual image as well
                        try {
        					// If this fails, the mark is invalid because the header decode read
        					// past the buffer. The data then has to be fetched again, since the
        					// stream cannot go back.
        					stream.reset();
        				} catch (IOException e) {
        					
        					// bail out
        					if (isCanceled())
        						throw new CancellationException("Bitmap fetching canceled.");
        					
        					Log.w("BitmapFetcher", "Input stream for " + url + " couldn't be reset, reconnecting instead.");
        					
        					// re-open streams
        					source.close();
        					stream.close();
        					connection = imgUrl.openConnection();
        					connection.connect();
        					source = connection.getInputStream();
        					stream = new BufferedInputStream(source, 1024);
        				}
                        
                    // if failed to preload on network stream
                    } else {
                    	
                    	// handle a TIFF
                    	if(url.toLowerCase().contains(".tif")) {
                    		// The exception type only serves to route this into the generic
                    		// Throwable handler, which reports it as an error.
                    		throw new NullPointerException("Could not load image " + url + ": TIFF format not supported.");
                    	}
                    	
                    	// bail out
        				if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");

        				// Some streams cannot be decoded while arriving from the network, so the
        				// whole body is saved to disk and decoded from there.
        				Log.w("BitmapFetcher", "Image " + url + " couldn't be preloaded from network stream, switching to file stream.");
        				
        				// re-open stream
        				source.close();
        				stream.close();
        				connection = imgUrl.openConnection();
        				connection.connect();
        				source = connection.getInputStream();
        				
        				// write to temp file
        				writeToTempFile(source);
        				
        				// load into file stream instead
        				InputStream cacheStream = stream = new FileInputStream(getCachePath());

        				// bail out
        				if (isCanceled())
        					throw new CancellationException("Bitmap fetching canceled.");
        				
        				// preload image
                        BitmapFactory.decodeStream(cacheStream, null, bounds);
                        
        				// re-open streams
        				cacheStream.close();
        				// A fresh file stream is needed because the bounds decode used up the
        				// previous one. stream now points at the file, which also prevents the
        				// file-stream retry below from running again.
        				cacheStream = new FileInputStream(getCachePath());
        				stream = cacheStream;
                    }

                    // check for valid original dimensions
                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    	
                        // store original image size
                        setOriginalSize(bounds.outWidth, bounds.outHeight);

                        // calculate ratio to determine necessary scaling
                    	int                     resampleRatioX = bounds.outWidth / width;
                    	// Each ratio is rounded down. For example, 1000/300 gives 3, not 4.
                    	int                     resampleRatioY = bounds.outHeight / height;
                    	// Taking the smaller ratio keeps at least one dimension at or above the
                    	// target. For example, 1000x500 into 300x300 gives ratios 3 and 1, so the
                    	// sample size is 1 and the image is decoded at full size.
                    	int                     resampleRatio = Math.min(resampleRatioX, resampleRatioY);

                        // if we really need to scale (ratio > 1)
                        if (resampleRatio > 1) {

                            // set up BitmapFactory options to instruct bitmap rendering with this sample size
                            options.inSampleSize = resampleRatio;
                            // This log is an estimate only; the decoder may round inSampleSize
                            // down to a power of two.
                            float percentage = 1.0f / (float)resampleRatio; 
                            Log.v("BitmapFetcher", "Resample " + url + " at 1:" + resampleRatio + " " +
                            		bounds.outWidth + "x" + bounds.outHeight + "->" +
                            		(int)(bounds.outWidth*percentage) + "x" + (int)(bounds.outHeight*percentage) +
                            		" to fit " + width + "x" + height + ".");
                        // we don't need to scale (ratio <= 1)
                        } else {
                            Log.v("BitmapFetcher", "No resampling needed for " + url + ": size = " +
                            		bounds.outWidth + "x" + bounds.outHeight + ", preferred = " + width + "x" + height + ".");
                        }
                    // unknown image size, can't scale
                    } else {
                        Log.w("BitmapFetcher", "Image " + url + " dimensions couldn't be preloaded.");
                    }
                // no valid target size, can't scale
                } else {
                    Log.w("BitmapFetcher", "Couldn't calculate resampling for " + url + ": destination size " + width + "x" + height + ".");
                }

                // bail out
				if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
				
				// create bitmap
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				
				// close streams
				stream.close();
				// Both streams are closed here even when stream wraps source. When stream is the
				// file stream, source is the network stream that was already fully read.
				source.close();
				
				// if decoding failed, try with a FileInputStream
				if (bitmap == null && !(stream instanceof FileInputStream)) {
					
					// bail out
					if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
					
					// The stream was already consumed by the failed decode, so the URL has to be
					// fetched again into the temp file.
					Log.w("BitmapFetcher", "Retrying image " + url + " using file stream.");
					
					// re-open streams
					connection = imgUrl.openConnection();
					connection.connect();
					source = connection.getInputStream();
					
					// write to temp file
					writeToTempFile(source);
					
					// load into file stream instead
					InputStream cacheStream = stream = new FileInputStream(getCachePath());
					
					// create bitmap
					bitmap = BitmapFactory.decodeStream(cacheStream, null, options);
					
					// close streams
					cacheStream.close();
					source.close();
				}
				} finally {
					closeQuietly(stream);
					closeQuietly(source);
				}
                	
                // if no bitmap was allocated, something is terribly wrong
    			if (bitmap == null) throw new NullPointerException("Could not load image " + url + ".");
                
                // The block below runs only when the shared store is set.
                Log.i("BitmapFetcher", "Bitmap " + url + " loaded from URI.");
                
                    // get bitmap store
            		BitmapStore cache = getSharedCache();
                    
                    // if we have valid cache and bitmap
                    if (cache != null && bitmap != null) {
                		
                    	// if original size wasn't set during loading
                    	if (originalWidth == 0 || originalHeight == 0) {

                    		// use final bitmap as original size
                    		setOriginalSize(bitmap.getWidth(), bitmap.getHeight());
                    	}

                    	// set resample width and height limits to store limits
                    	int resampleWidth = (int)(getSharedCache().getWidthLimit()*BitmapData.getDensity());
                    	// This uses the same density-scaled store limits that drove the sampling
                    	// decision above.
                    	int resampleHeight = (int)(getSharedCache().getHeightLimit()*BitmapData.getDensity());
                    	
                    	// if we need to scale
                        Bitmap cacheBitmap = bitmap;
                    	// Both dimensions must go over the limit. Math.max then picks the smaller
                    	// shrink, so the result still covers the limit box. For example, 800x600
                    	// with a 400x400 limit gives ratio 0.667 and a size of 533x400.
                    	if (bitmap.getWidth() > resampleWidth && bitmap.getHeight() > resampleHeight) {
                    		
                    		// determine percentage
                    		float ratio = Math.max((float)resampleWidth / (float)bitmap.getWidth(),
                    				(float)resampleHeight / (float)bitmap.getHeight());
                    		
                    		// determine resize dimensions
                    		int newWidth = (int)(bitmap.getWidth()*ratio);
                    		int newHeight = (int)(bitmap.getHeight()*ratio);
                    		
                    		Log.w("BitmapFetcher", "Resample " + url + " " + Math.round(ratio*100) + "% for cache, " +
                    				bitmap.getWidth() + "x" + bitmap.getHeight() + "->" + newWidth + "x" + newHeight +
                    				" to fit " + resampleWidth + "x" + resampleHeight + ".");
                    		
                    		// scale bitmap
                    		cacheBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                            // if the cache bitmap is good enough, use instead of original bitmap
                            if (newWidth >= (int)(requestedWidth*BitmapData.getDensity()) &&
                            		newHeight >= (int)(requestedHeight*BitmapData.getDensity())) {
                            	
                        		Log.w("BitmapFetcher", "Replacing bitmap " + url + " with resampled version.");
                    			// The smaller copy is shown only if it still meets the
                    			// density-scaled requested size in both dimensions. Otherwise the
                    			// full decode is kept for display.
                    			bitmap = cacheBitmap;
                            }
                    	}
                    	
                		// determine file type
                        String extension = (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg"))? "jpg" : "png";
                        
                		// cache bitmap
                		if (cache.saveBitmap(url, extension, cacheBitmap))
                            Log.i("BitmapFetcher", "Bitmap " + url + " cached. Size = " + cacheBitmap.getWidth() + "x" + cacheBitmap.getHeight() + ".");
                    }                                            
                                    
        	}
        	
        	// resize before displaying
        	if (requestedWidth > 0 && requestedHeight > 0) {
            	
		    	// This also runs on the cache hit path, where bitmap came from loadBitmap.
		    	int resampleWidth = (int) (requestedWidth*BitmapData.getDensity());
                int resampleHeight = (int) (requestedHeight*BitmapData.getDensity());
                // Math.max picks the smaller shrink, so the result still covers the requested box
                // in both dimensions.
                float ratio = Math.max((float)resampleWidth / bitmap.getWidth(), (float)resampleHeight / bitmap.getHeight());
                
                // if less than 60%, resize
                if (ratio <= 0.6) {

                	// Only images at least about 1.67 times too large get scaled down here.
                	// Smaller overshoots are kept to avoid another allocation.
                	int newWidth = (int)(bitmap.getWidth()*ratio);
            		int newHeight = (int)(bitmap.getHeight()*ratio);
            		
            		Log.w("BitmapFetcher", "Resample " + url + " " + Math.round(ratio*100) + "% after loading, " +
            				bitmap.getWidth() + "x" + bitmap.getHeight() + "->" + newWidth + "x" + newHeight +
            				" to fit " + resampleWidth + "x" + resampleHeight + ".");
                                    		
            		// scale bitmap
            		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }
        	
        	}

        // handle cancelation
        } catch (CancellationException e) {               	
        	// Cancellation is reported to observers, not as an error. Fetcher.run then also calls
        	// notifyCanceled because the canceled flag is set.
        	notifyCanceled();
        	
        // handle errors
        } catch (Throwable e) {
            // Reported here rather than rethrown, so the temp cleanup below always runs.
            reportError(e);
            Log.e("BitmapFetcher", "Exception fetching Bitmap: " + e.toString());
        }
		
		// clean up temp cache file
		try {
			// Runs on every path, including a cache hit, to delete the temp file if one was
			// written.
			File temp = new File(getCachePath());
			if (temp.exists())
				temp.delete();
		} catch (Throwable e) {
			Log.e("BitmapFetcher", "Error deleting temp file " + getCachePath() + ": " + e);
		}
    }
                
    /**
     * Returns true, and marks the fetcher finished, only when the cached copy is large enough.
     */
    public final boolean loadFromCache() throws Throwable {
    	
    	BitmapStore cache = getSharedCache();
    	if(cache != null) {
    	
	        // check if we have a cached version
	        bitmap = cache.loadBitmap(url);	
	        
	        // if we have a valid bitmap
	        if (bitmap != null) {
	        	
	        	Log.d("BitmapFetcher", "mBitmap width is " + bitmap.getWidth());
	        	Log.d("BitmapFetcher", "mBitmap height is " + bitmap.getHeight());
	        	
	        	// if the cached version is less than 2/3 of the requested size
	        	// in both dimensions, ignore it
	        	if((bitmap.getWidth() * 1.5 < requestedWidth) && (bitmap.getHeight() * 1.5 < requestedHeight)){
	        		Log.w("BitmapFetcher","Bitmap " + url + " cached size is smaller than requested size, ignoring cached version.");
	        	} else {		        	
		        	Log.i("BitmapFetcher", "Bitmap " + url + " loaded from cache. Size = " + bitmap.getWidth() + "x" + bitmap.getHeight() + ".");
		        	finish();
		        	return true;
	        	}
	        }
    	}
    	
    	return false;
    }
    
    private boolean isPlaceholder() {
    	
    	// start stopwatch
		Instrumentation.getInstance();
		// The stopwatch is stopped only on success. A header check that throws leaves it running.
		Instrumentation.Stopwatch stopwatch = Instrumentation.createStopwatch("Bitmap placeholder detection").start();

    	// check header
    	boolean result = false;
    	try {
			// A network request for headers only, made before the body is downloaded. Any failure
			// counts as not a placeholder.
			result = HttpUtils.hasHeaderValue(url, "X-PV-DEFAULTALBUMART", "1");
			stopwatch.stop();
		} catch (Exception e) {
			Log.e("BitmapFetcher", "Exception checking " + url + " header for placeholder: " + e + ".");
		}
		
		return result;
    }
    
    public final String getUrl() {
    	return url;
    }
    
    public final Bitmap getBitmap() {
    	return bitmap;
    }
    
    public final int getOriginalWidth() {
    	return originalWidth;
    }
    
    public final int getOriginalHeight() {
    	return originalHeight;
    }
    
    public final int getIndex() {
    	return index;
    }
    
    /**
     * A null cache is accepted on purpose and switches all fetchers to uncached mode.
     */
    public static void setSharedCache(BitmapStore cache) {
    	if (cache != null) {
            Log.i("BitmapFetcher", "Bitmap cache " + cache.hashCode() + " set.");
    		sharedCache = cache;
    	} else {
            Log.w("BitmapFetcher", "Bitmap cache set to null!");
    		sharedCache = null;
    	}
    }
    
    public static BitmapStore getSharedCache() {
    	if (sharedCache == null)
            Log.w("BitmapFetcher", "Bitmap cache is null!");
    	return sharedCache;
    }
    
    private static void closeQuietly(InputStream in) {
    	try {
    		if (in != null) in.close();
    	} catch (IOException e) {
    	}
    }
    
    private String getCachePath() {
    	return cacheDir + hashCode();
    }
    
    private void writeToTempFile(InputStream source) throws IOException {
    	
    	String fileName = getCachePath();
    	
		// download and write to file
		OutputStream output = null;
		try {
			
			// write to file
			byte data[] = new byte[4096];
		    int count;
		    output = new FileOutputStream(fileName);
		    // A read of 0 ends the loop as well as end-of-stream (-1).
		    while ((count = source.read(data)) > 0) {
		    	output.write(data, 0, count);
				// Cancellation is checked after each chunk; the catch below closes the output
				// stream on cancellation too.
				if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
		    }
		    
			// close output stream
    		output.close();
    		
		} catch (IOException | CancellationException e) {
			
			// close output stream and bubble the exception
    		try { output.close(); } catch (Exception exception) {}
    		throw e;
		}
    }
    
    /**
     * Records the source dimensions before any sampling; getOriginalWidth and getOriginalHeight
     * expose them.
     */
    private void setOriginalSize(int width, int height) {
    	Log.v("BitmapFetcher", "Image " + url + " original version size set to " + width + "x" + height + ".");
    	originalWidth = width;
    	originalHeight = height;
    }
    
}
