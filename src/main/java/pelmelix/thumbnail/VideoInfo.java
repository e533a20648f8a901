/*
 * Holds one media store row's id, path, title and MIME type.
 */
package pelmelix.thumbnail;

public final class VideoInfo {

  String   mimeType;
  String   path;
  String   title;
  Integer  id;

  public VideoInfo() {

  }
}
