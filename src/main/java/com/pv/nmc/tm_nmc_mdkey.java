package com.pv.nmc;

/** Defines a number of key strings for looking up metadata for an object. **/
public class tm_nmc_mdkey {
    /** Key for type string, see tm_nmc_objecttype **/
    public static final String OBJECTTYPE = "ObjectType";
    /** Key for UPnP object class, such as a mediaContainer or videoItem. */
    public static final String OBJECTCLASS = "ObjectClass";
    /** Key for object id. **/
    public static final String OBJECTID = "Object@id";
    /** Key for the parent's object id. **/
    public static final String PARENTID = "Object@parentID";
    /** Key for the number of direct children of this object. */
    public static final String CHILDCOUNT ="Object@childCount";
    /** Indicates whether this object can be searched. */
    public static final String ISSEARCHABLE = "Object@searchable";
    /** Server bookmark property. */
    public static final String ORIGIN_SERVER_BOOKMARK = "OriginServerBookmark";

    /** Key for Title property such as a song or album name.**/
    public static final String TITLE = "Title";
    /** Key for the media type. **/
    public static final String MEDIATYPE = "MediaType";
    /** Indicates whether this object may be supported by the device */
    public static final String SUPPORTED = "Supported";
    /** Key for artist name, such as applied to a song played. **/
    public static final String ARTIST = "Artist";
    /** Key for genre names, such as applied to a song. **/
    public static final String GENRE = "Genre";
    /** Count of genre names. **/
    public static final String GENRE_COUNT ="Genre.Count";
    /** Key for album name. **/
    public static final String ALBUM = "Album";
    /** Count of album names. **/
    public static final String ALBUM_COUNT ="Album.Count";
    /** Key for creation or release date of the Media object, such as a song played. **/
    public static final String DATE = "Date";
    /** Key for creator or production company, such as a song played. **/
    public static final String CREATOR = "Creator";
    /** Key for user ratings of content. **/
    public static final String USERRATING = "UserRating";
    /** Key for the album art URI. **/
    public static final String ALBUMARTURI ="AlbumArtURI";
    /** Count of AlbumArtUri tags. **/
    public static final String ALBUMARTURI_COUNT = "AlbumArtURI.Count";
    /** Key designating the media file's track number. **/
    public static final String TRACK_NUMBER = "TrackNumber";

    /** Key pointing to the media file's uri.**/
    public static final String TRACK_URI = "TrackURI";


    /** Count of resources. **/
    public static final String RESOURCE_COUNT ="Resource.Count";
    /** Key pointing to the resource's uri.**/
    public static final String RESOURCE_URI = "Resource@URI";
    /** Key pointing to the resource's protocol info. **/
    public static final String RESOURCE_PROTOCOLINFO = "Resource@ProtocolInfo";
    /** Key pointing to a resource's file size. **/
    public static final String RESOURCE_SIZE = "Resource@Size";
    /** Key pointing to the resource's resolution. **/
    public static final String RESOURCE_RESOLUTION = "Resource@Resolution";
    /** Key pointing to the resource's media type. **/
    public static final String RESOURCE_MEDIATYPE = "Resource@MediaType";
    /** Key pointing to the resource's duration. **/
    public static final String RESOURCE_DURATION = "Resource@Duration";
    /** Key pointing to whether the resource allows seeks via time **/
    public static final String RESOURCE_CANTIMESEEK = "Resource@CanTimeSeek";
    /** Key pointing to whether the resource allows seeks via byte **/
    public static final String RESOURCE_CANBYTESEEK = "Resource@CanByteSeek";
    /** Key pointing to whether the resource has been transcoded by the media server **/
    public static final String RESOURCE_ISTRANSCODED = "Resource@IsTranscoded";

    /** Flag indicates whether object can be copied. **/
    public static final String RESOURCE_DTCP_CANCOPY ="DtcpCanCopy";
    /** Flag indicates whether object can be moved. **/
    public static final String RESOURCE_DTCP_CANMOVE = "DtcpCanMove";
}
