/*
 * Queries the external video media store and collects each row's id, path, title and MIME type. It
 * then writes a JPEG micro thumbnail for each video into an albumarts folder under the cache
 * folder. run fills the video list that createThumbnails reads, then closes the cursor and drops
 * the list. cancel sets a flag that is checked before and between videos, so the work stops early
 * but the cursor is still released.
 */
package pelmelix.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.pv.utils.Log;
import com.pv.utils.Twonky;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ThumbnailGenerator implements Runnable {
  private static final Uri     VIDEO_URI        = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

  private Cursor               cursor;
  private Context              context;
  private ArrayList<VideoInfo> videos;
  /**
   * Computed once when the class loads and ends in a slash, so file names are appended directly.
   */
  private final static String  THUMBNAIL_FOLDER = Twonky.getTmsCacheFolder() + File.separator + "albumarts/";
  /**
   * Nothing resets this flag, so an instance stays cancelled.
   */
  private boolean              cancelled        = false;

  /**
   * Constructor
   *
   * @param context context used to query the media store
   */
  public ThumbnailGenerator(Context context) {
    super();

    this.context = context;
  }

  /**
   * Scan through the videos,
   * and create a thumbnail
   * for each video,
   * stored in the
   * albumarts folder
   * of the TMS cache
   */
  @Override
  public void run() {

    String[] proj = { MediaStore.Video.VideoColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE };

    cursor = context.getContentResolver().query(VIDEO_URI, proj, null, null, null);

    videos = new ArrayList<VideoInfo>();

    // A null cursor or an early cancel leaves the list empty, so createThumbnails writes nothing.
    if (cursor != null && !cancelled) {

      boolean found = cursor.moveToFirst();
      while (found && !cancelled) {

        VideoInfo video = new VideoInfo();

        video.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
        video.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        Log.v("ThumbExt", "File path " + video.path);
        video.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        Log.v("ThumbExt", "Title " + video.title);
        video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        Log.v("ThumbExt", "Mime " + video.mimeType);

        videos.add(video);

        found = cursor.moveToNext();
      }

      Log.i("ThumbExt", "found " + videos.size() + " videos");
    }

    createThumbnails();

    if (cursor != null) {
      cursor.close();
      cursor = null;
    }

    videos.clear();
    videos = null;
  }

  /**
   * Create a thumbnail for each collected video
   * that does not have one yet
   *
   * @return number of thumbnails created
   */
  private Integer createThumbnails() {

    Integer thumbnailCreated = 0;

    if (cancelled)
      return thumbnailCreated;

    FileOutputStream fos = null;
    for (VideoInfo video : videos) {

      if (cancelled)
        break;

      Bitmap b = getThumbnail(video.id.intValue());

      if (b != null)
        Log.v("ThumbExt", "Bitmap size: " + b.getWidth() + " x " + b.getHeight());

      if (b != null) {
        try {
          File file = new File(video.path);

          // Keeps the video file's name up to its last dot, so "/sdcard/clip.mp4" becomes the
          // folder plus "clip.jpg". A name without a dot makes substring throw, and the catch
          // below logs it.
          String pathto = THUMBNAIL_FOLDER + file.getName().substring(0, file.getName().lastIndexOf('.')) + ".jpg";

          // only write the thumbnail if it does not exist yet and its folder can be created
          boolean create = false;

          if (!new File(pathto).exists()) {
            // The file is written only if the path has a slash after its first character; the
            // parent folders are then created. If they still cannot be made, opening the stream
            // throws.
            int offset = pathto.indexOf('/', 1);
            if (0 < offset) {
              create = true;
              new File(pathto).getParentFile().mkdirs();
            }
          }

          if (create) {
            Log.v("ThumbExt", "creating " + pathto);

            // Opened without append, so an existing file would be overwritten; 100 is the highest
            // JPEG quality.
            fos = new FileOutputStream(new File(pathto), false);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            Log.v("ThumbExt", "created " + pathto);
            thumbnailCreated += 1;
          } else {
            Log.v("ThumbExt", pathto + " thumbnail already exist");
          }

        } catch (Exception e) {
          Log.e("ThumbExt", "Exception caught in creating thumbnail file");
          e.printStackTrace();
        } finally {
          if (fos != null)
            try {
              fos.close();
            } catch (IOException e) {
              Log.e("ThumbExt", "error");
            }
        }

      } else
        Log.e("ThumbExt", "failed to get bitmap for " + video.path);
    }
    return thumbnailCreated;
  }

  /**
   * @param id media store id of the video
   * @return the micro thumbnail of the video, or null if it is not available
   */
  private Bitmap getThumbnail(int id) {

    Bitmap thumb = null;

    // Build.VERSION.SDK holds the API level as text. Below level 7, null is returned and the
    // caller logs the video as failed.
    if (Integer.parseInt(Build.VERSION.SDK) >= 7)
      try {
        // MICRO_KIND asks for the smallest stored thumbnail; an exception is logged and leaves
        // thumb null.
        thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
      } catch (Exception e) {
        Log.e("ThumbExt", "Error retrieving thumbnail: " + e + ".");
      }
    else
      Log.w("ThumbExt", "SDK does not support Thumbnail");

    return thumb;
  }

  /**
   * Only sets the flag, so a video already being written is finished before the loop stops.
   */
  public void cancel() {
    Log.w("ThumbExt", "Canceling thumbnail creation.");
    cancelled = true;
  }
}
