/*
 * Loads the photo named by a URI into a screen-sized Bitmap on a background task, shows it in an
 * optional ImageView, and reports the result through a PhotoCallback. open schedules a
 * BitmapLoadTask on the main thread. The task downloads http URIs into one shared temp file and
 * opens other URIs as file paths, then subsamples the image to the display and applies the EXIF
 * rotation. The volatile cancelled flag stops work at several checkpoints and suppresses results.
 * downloadLock lets one load at a time use the temp file and the decode buffers, and lets cleanup
 * wait for a running load.
 */
package com.pv.localdmr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pv.utils.Log;
import com.pv.utils.Twonky;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pelmelix.dmr.DmrRenderer;
import pelmelix.dmr.ImageLdmr;

public final class LocalPhoto implements ImageLdmr.ImageListener {

	/**
	 * Called on the main thread from onPostExecute, with failure reported when the load produced
	 * null. Neither method is called once the load is cancelled.
	 */
	public interface PhotoCallback {
		public void onBitmapLoaded(Bitmap bitmap);
		public void onBitmapFailed();
	}

	private final int transitionDuration = 500;
	/**
	 * Single download target reused by every http load.
	 */
	private final String tempImagePath = Twonky.getTmsCacheFolder() + File.separator + "tempimage";
	private Context context;
	private ImageView imageView;
	private Object playLock = new Object();

	private PhotoCallback callback;


	/**
	 * A 16384-byte scratch buffer handed to the decoder as inTempStorage. It and decodeOptions are
	 * shared by all loads and nulled by cleanup.
	 */
	byte[] tempStorage;
	BitmapFactory.Options decodeOptions;

	private ReentrantLock downloadLock = new ReentrantLock();


	private final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		private Bitmap loadBitmap(String... file) {
			Log.d( LogTag, "doInBackground");

			Bitmap bm = null;


			// Retries tryLock in one-second slices so a waiting task notices cancellation instead
			// of blocking behind a running load. An interrupt returns null without the lock.
			while (true) {
				try {
					if (downloadLock.tryLock(1, TimeUnit.SECONDS)) {
						break;
					}
					if (cancelled) {
						return null;
					}
				} catch (InterruptedException e1) {
					return bm;
				}
			}

			try {
				if (file.length!=1) {
					Log.e( LogTag, "Invalid argument passed to DownloadBitmapTask");
					return null;
				}

				String url = file[0];

				if (TextUtils.isEmpty(url)) {
					Log.e( LogTag,  "URL is empty");
					return null;
				}

				InputStream inputStream = null;


				try {
					String newUrl =  url;

					if (url.startsWith("http:"))  {
						OutputStream os = null;

						HttpGet request = new HttpGet(url);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response;
						response = httpClient.execute(request);
						HttpEntity entity = response.getEntity();
						InputStream is = (InputStream) entity.getContent();

						try {
							int read = 0;
							byte[] bytes = new byte[4096];

							os = new FileOutputStream(tempImagePath);

							// Copies in 4096-byte chunks and checks cancellation after each one.
							// Any IOException, including the cancellation one, closes the file and
							// is rethrown to the handlers below.
							while ((read = is.read(bytes)) > 0) {
								os.write(bytes, 0, read);
								if (cancelled) {
									throw new IOException("cancelled");
								}
							}
							os.close();
						} catch (IOException e) {
							try {
								os.close();
							} catch (Exception e2) {
								;
							}
							throw e;
						}
						newUrl = tempImagePath;

					}

					inputStream = new FileInputStream(newUrl);
					System.gc();
					if (cancelled) {
						return null;
					}
					decodeOptions.inTempStorage = tempStorage;

					decodeOptions.inSampleSize=(int)1;

					// Clearing the outputs first makes a failed bounds decode fail the outWidth
					// check instead of passing with sizes left from an earlier image.
					decodeOptions.outHeight = 0;
					decodeOptions.outWidth = 0;
					decodeOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputStream, null, decodeOptions);

					if (decodeOptions.outWidth <= 0) {
						throw new IOException("Could not decode image dimensions for " + url);
					}

					if (cancelled) {
						return null;
					}

					WindowManager wm = (WindowManager) LocalPhoto.this.context .getSystemService(Context.WINDOW_SERVICE);
					Display p = wm.getDefaultDisplay();

					// Each axis uses ceiling division and the larger factor wins, so the whole
					// image fits the display. For example, 3000x2000 on 1280x720 gives 2+1=3 and
					// 2+1=3, so inSampleSize is 3.
					int scaleWidth = (int)((float)decodeOptions.outWidth / (float)p.getWidth()) +
							(((float) decodeOptions.outWidth % (float)p.getWidth()) > 0 ? 1 : 0);
					int scaleHeight = (int)((float)decodeOptions.outHeight / (float)p.getHeight()) +
							(((float) decodeOptions.outHeight % (float)p.getHeight()) > 0 ? 1 : 0);
					decodeOptions.inSampleSize = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
					decodeOptions.inJustDecodeBounds = false;

					// The bounds pass consumed the stream, so the file is reopened for the real
					// decode.
					inputStream.close();
					inputStream = new FileInputStream(newUrl);
					bm = BitmapFactory.decodeStream(inputStream, null, decodeOptions);


					int rotateBy = 0;
					// Rotation is applied only when the SDK level in Build.VERSION.SDK is at least
					// 5, and the rotated copy replaces bm.
					if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
						ExifInterface exif = new ExifInterface(newUrl);
						ExifOrientationReader ed = new ExifOrientationReader(newUrl);
						rotateBy = ed.getOrientation();

						if (rotateBy > 0) {
							
	                        Matrix matrix = new Matrix();
	                        matrix.postScale(1, 1);
							matrix.postRotate(rotateBy);
							Log.d("LocalPhoto", "Rotated image by " + rotateBy + " degrees");

							bm = Bitmap.createBitmap(bm, 0, 0,
									bm.getWidth(), bm.getHeight(), matrix, true);
						}
					}
				} catch (MalformedURLException e) {			
					// Any exception or OutOfMemoryError during download, decode or rotation is
					// logged and becomes a null bitmap, which is then reported as failure.
					Log.e( LogTag, e.toString());
					bm = null;
				} catch (IOException e) {
					Log.e( LogTag, e.toString());
					bm = null;
				} catch (OutOfMemoryError e) {
					Log.e( LogTag, e.toString());
					bm = null;
				}
				catch (Exception e) {
					Log.e( LogTag, e.toString());
					bm = null;
				}
				finally
				{
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.e( LogTag, e.toString());
						}
					}
				}
			}
			finally
			{
				downloadLock.unlock();
			}

			return bm;
		}

		@Override
		protected Bitmap doInBackground(String... file) {
			return loadBitmap(file);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
            Log.d( LogTag, "onPostExecute");
            // A cancelled load reports nothing. Without an ImageView, the result goes straight to
            // the callback.
            if (cancelled) {
                Log.d( LogTag, "Image download cancelled");
            } else if (imageView == null) {
                Log.d( LogTag, "No imageview found");
                if (bitmap==null) {
                    Log.d( LogTag, "Bitmap could not be downloaded");
                    callback.onBitmapFailed();
                } else {
                    callback.onBitmapLoaded(bitmap);
                }
            } else {
                if (bitmap == null) {
                    imageView.setImageDrawable(null);
                    callback.onBitmapFailed();
                    return;
                }

                BitmapDrawable drawable = new BitmapDrawable(bitmap);

                Drawable previousDrawable  = imageView.getDrawable();

                boolean previousOrientationLandscape = false;
                boolean currentOrientationLandscape = false;

                // Cross-fades only when the old and new images are both strictly landscape or both
                // strictly portrait. For example, 800x600 then 1024x768 fades over 500 ms, while
                // 800x600 then 600x800, or any square image, is set directly.
                if (previousDrawable != null) {
                    previousOrientationLandscape = previousDrawable.getIntrinsicHeight() < previousDrawable.getIntrinsicWidth();
                    currentOrientationLandscape = drawable.getIntrinsicHeight() < drawable.getIntrinsicWidth();
                    boolean previousOrientationPortrait = previousDrawable.getIntrinsicWidth() < previousDrawable.getIntrinsicHeight();
                    boolean currentOrientationPortrait = drawable.getIntrinsicWidth() < drawable.getIntrinsicHeight();

                    //transition only if there are no orientation changes
                    if ((previousOrientationLandscape && currentOrientationLandscape)
                            || (previousOrientationPortrait && currentOrientationPortrait)) {
                        Log.d( LogTag, "StartTransition");
                        Drawable[] layers = new Drawable[2];
                        layers[0] = previousDrawable;
                        layers[1] = drawable;

                        TransitionDrawable transitionDrawable;
                        transitionDrawable = new TransitionDrawable(layers);
                        transitionDrawable.setId(0, 0);
                        transitionDrawable.setId(1, 1);
                        transitionDrawable.setDrawableByLayerId(0, layers[0]);
                        transitionDrawable.setDrawableByLayerId(1, layers[1]);
                        if (imageView != null) {
                            imageView.setImageDrawable(null);
                            imageView.setImageDrawable(transitionDrawable);
                        }
                        transitionDrawable.startTransition(transitionDuration);
                    } else {
                        Log.d( LogTag, "onPostExecute - adding the Image to ImageView");
                        imageView.setImageBitmap(null);
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    Log.d( LogTag, "onPostExecute - adding the Image to ImageView");
                    imageView.setImageBitmap(null);
                    imageView.setImageBitmap(bitmap);
                }
                callback.onBitmapLoaded(bitmap);
            }
		}		
	}

	/**
	 * Written by setDownloadStopped and cleanup and read on the task's background thread, hence
	 * volatile. It stays true until setDownloadStopped(false).
	 */
	private volatile boolean cancelled = false;
	
	
	public LocalPhoto(Context context, PhotoCallback callback) {
		this.context = context;
		tempStorage = new byte[16384];
		decodeOptions = new BitmapFactory.Options(); 
		this.callback = callback;
		Log.d(LogTag, "LocalPhoto");
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
		Log.d(LogTag, "LocalPhoto setImageView");
	}
	
	public void setDownloadStopped(boolean stopped) {
		this.cancelled = stopped;
		Log.d(LogTag, "LocalPhoto stopDownload");
	}
	public void cleanup() {
		Log.d(LogTag, "cleanup");

		// Setting cancelled first lets a running load reach a check and release the lock. cleanup
		// then waits up to 3 seconds, releases the lock at once, and carries on even after a
		// timeout or interrupt.
		cancelled = true;
		try {
			if (downloadLock.tryLock(3, TimeUnit.SECONDS)) {
				downloadLock.unlock();
			}
		} catch (InterruptedException e1) {
			;
		}


		File tempFile = new File(tempImagePath);
		try {
			tempFile.delete();
		} catch (Exception e) {
			;
		}
		// A load that starts while cancelled is still true returns at its cancelled check before
		// it touches these buffers.
		tempStorage = null;
		decodeOptions = null;
		System.gc();
	}
	private static final String LogTag = "LocalPhoto";
	
	private void runOnUiThread(final Runnable action) {
		// Execute directly on main thread or use the handler of the main thread?
		// If this object is not loaded on the UI thread we need a handler.
		if ((Looper.getMainLooper() == null || Looper.getMainLooper() == Looper.myLooper())) {
			Log.i(LogTag, "Executing Runnable " + action.hashCode() + " directly on UI thread.");
			action.run();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					action.run();					
				}

			});
		}
	}
	
	/**
	 * Returns false on timeout or interrupt, though the callers here ignore the result.
	 */
	private static boolean waitForLatch(CountDownLatch latch) {
		Log.d(LogTag, "waitForLatch");
		
		boolean ret = true;
		try {
			if (!latch.await(3, TimeUnit.SECONDS)) {
				Log.d(LogTag, "waitForlatch timed out!");
				ret = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = false;
		}		
		return ret;
	}

	@Override
	public int open(DmrRenderer.DidlMetadata metadata) {
		Log.d(LogTag, "onImagePlay");
		// Lock the play method to prevent overlapping calls!
        int result = 0;
		// Returns 0 as soon as the task is scheduled, without waiting for the image. Overlapping
		// opens each create a task, and downloadLock then runs their loads one at a time.
		synchronized (playLock) {
			final String uri=metadata.getUri();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {										    
					new BitmapLoadTask().execute(uri);
				}
			});
		}
		return result;
	}

	@Override
	public int resume() {
		Log.d(LogTag, "onImageResume");
		// The posted runnable only counts down the latch. The wait therefore ends once the main
		// thread reaches it, after any work posted there earlier, or after 3 seconds.
		synchronized (playLock) {
			final CountDownLatch latch = new CountDownLatch(1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {										    
					latch.countDown();
				}
			});
			waitForLatch(latch);
		}
		return 0;
	}

	@Override
	public int pause() {
		Log.d(LogTag, "onImagePause");
		synchronized (playLock) {
			final CountDownLatch latch = new CountDownLatch(1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {										    
					latch.countDown();
				}
			});
			waitForLatch(latch);
		}
		return 0;
	}

	@Override
	public int stop2() {
		Log.d(LogTag, "onImageStop");

		return 0;
	}

	@Override
	public void start() {
		Log.d(LogTag, "onImageDisablePlayback");
		// Hides the ImageView, if one is set, on the main thread and blocks up to 3 seconds for
		// that. Unlike pause and resume, it does not take playLock.
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (imageView != null) {
					imageView.setVisibility(View.INVISIBLE);
				}
				latch.countDown();
			}
		});
		waitForLatch(latch);
		
	}
}
