package com.pv.twonkysdk;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A class for holding enumeration definitions used by the <a
 * href="package-summary.html#package_description">twonkysdk</a> API.
 */
public class Enums
{
	public static final String LOCAL_PHOTO_MODELNAME = "Local Photo";
	public static final String LOCAL_AUDIOVIDEO_MODELNAME = "My Phone";
	public static final String LOCAL_PROXY_MODELNAME = "Local Player";
	
	
	/**
	 * UpnpClass lists the UPnP object classes and the ObjectType each one maps to.
	 */
	public static enum UpnpClass implements StringUID {
	    ITEM("object.item", ObjectType.ITEM),
	    AUDIO_ITEM("object.item.audioItem", ObjectType.AUDIO),
	    AUDIO("object.item.audioItem.musicTrack", ObjectType.AUDIO),
	    VIDEO_ITEM("object.item.videoItem", ObjectType.VIDEO),
	    VIDEO("object.item.videoItem.movie", ObjectType.VIDEO),
	    VIDEO_BROADCAST("object.item.videoItem.videoBroadcast", ObjectType.VIDEO),
	    IMAGE_ITEM("object.item.imageItem", ObjectType.IMAGE),
	    IMAGE("object.item.imageItem.photo", ObjectType.IMAGE), 
	    
	    CONTAINER("object.container", ObjectType.DIRECTORY),
	    FOLDER("object.container.storageFolder", ObjectType.DIRECTORY),
	    PLAYLIST("object.container.playlistContainer", ObjectType.PLAYLIST),
	    ALBUM("object.container.album", ObjectType.DIRECTORY), 
	    MUSIC_ALBUM("object.container.album.musicAlbum", ObjectType.DIRECTORY),
	    VIDEO_ALBUM("object.container.album.videoAlbum", ObjectType.DIRECTORY),
	    PHOTO_ALBUM("object.container.album.photoAlbum", ObjectType.DIRECTORY),
	    PHOTO_DATETAKEN("object.container.album.photoAlbum.dateTaken", ObjectType.DIRECTORY),
	    GENRE("object.container.genre", ObjectType.DIRECTORY),
	    MUSIC_GENRE("object.container.genre.musicGenre", ObjectType.DIRECTORY),
	    MOVIE_GENRE("object.container.genre.movieGenre", ObjectType.DIRECTORY),
	    MUSIC_ARTIST("object.container.person.musicArtist", ObjectType.DIRECTORY),
	    MOVIE_ACTOR("object.container.person.movieActor", ObjectType.DIRECTORY);

	    private final String mValue;
	    private final ObjectType mType;
	 
	    UpnpClass(String value, ObjectType type) {
	        mValue = value;
	        mType = type;
	    }

	    /**
	     * Returns the String representation of this UpnpClass type
	     */
	    public final String toString()
	    {
	    	return mValue;
	    }
	    
	    public final boolean matches(String value)
	    {
	        return mValue.equals(value);
	    }
	    
	    /**
	     * Returns <b>true</b> if this UpnpClass represents an object type which can contain other objects.
	     */
	    public final boolean isContainer()
	    {
	    	// Every UpnpClass constant has a type, so the null branch is only a guard; containers
	    	// are DIRECTORY and PLAYLIST.
	    	return (mType != null) ? mType.isContainer() : false;
	    }
	    
	    /**
	     * Returns the ObjectType associated with this UpnpClass.
	     */
	    public final ObjectType getType()
	    {
	    	return mType;
	    }
	    
	    /**
	     * Returns true if this UpnpClass is derived from another, i.e. its class string starts with the other's:
	     * <pre class="plain">
	     * boolean myValue = UpnpClass.ITEM.derivedFrom(UpnpClass.CONTAINER); // myValue == false
	     * boolean anotherValue = UpnpClass.ITEM.derivedFrom(UpnpClass.ITEM); // anotherValue == true
	     * boolean anotherValue2 = UpnpClass.VIDEO_ITEM.derivedFrom(UpnpClass.ITEM); // anotherValue2 == true
	     * </pre>
	     */
	    public final boolean derivedFrom( UpnpClass upnpClass )
	    {
	    	// This is a plain string prefix test. Any class whose string begins with the other's
	    	// counts as derived, including the class itself. A null argument gives false.
	    	return (upnpClass != null) ? mValue.startsWith( upnpClass.mValue ) : false;
	    }
	    
	    /**
	     * Conversion utility: returns the UpnpClass associated with the value, if there is one.
	     * If there isn't one, an IllegalArgumentException is thrown.</br></br>
	     * 
	     * <b>Note:</b> Conversion may fail, so be careful, and use in a try/catch statement.
	     */
	    public static UpnpClass fromString( String value )
	    {
	    	// A null or empty value skips the search and always throws, as does a value that is
	    	// not prefixed by any listed class name.
	    	if ( value != null && value.length() > 0 )
	    	{
	    		// An exact match wins; otherwise the longest class name the value starts with is used.
		    	UpnpClass bestFit = null;
		        for (UpnpClass type : UpnpClass.values()) {
		            if (type.matches(value)) return type;
		            // Among the non-exact candidates the longest class name the value starts with
		            // is kept. For example, "object.item.videoItem.movie.extra" is claimed by ITEM
		            // (11 chars), then VIDEO_ITEM (21), and finally VIDEO (27), so VIDEO is
		            // returned. Ties keep the earlier constant because the comparison is strict.
		            if ( value.startsWith( type.toString() ) && ( bestFit == null || bestFit.toString().length() < type.toString().length() ) )
		            	bestFit = type;
		        }
		        
		        if ( bestFit != null )
		        	return bestFit;
	    	}
	    	
	        throw new IllegalArgumentException(value + " could not be converted to a UpnpClass enum.");
	    }
	}
	
	
	/**
	 * ObjectType specifies the twonkySDK type of objects from browse/search results.
	 */
	public static enum ObjectType implements StringUID {
	    AUDIO("Audio"),
	    DIRECTORY("Directory", true),
	    IMAGE("Image"),
	    ITEM("Item"),
	    PLAYLIST("PlaylistDirectory", true),
	    RENDERER("Renderer", true),
	    SERVER("Server", true),
	    UNKNOWN("Unknown"),
	    VIDEO("Video"),
	    WEBDAV_SHARE("WebDAVShare"),
	    ALL("All");

	    private final String mValue;
	    private final boolean mIsContainer;
	 
	    ObjectType(String value) {
	        mValue = value;
	        mIsContainer = false;
	    }
	 
	    ObjectType(String value, boolean isContainer)
	    {
	    	mValue = value;
	    	mIsContainer = isContainer;
	    }
	    
	    /**
	     * Returns the String representation of this ObjectType
	     */
	    public final String toString()
	    {
	    	return mValue;
	    }
	    
	    public final boolean matches(String value)
	    {
	        // The argument is used as a regular expression against this type's name. A null
	        // argument gives false, so fromString(null) returns null instead of throwing.
	        return mValue == null || value == null ? false : mValue.matches(value);
	    }
	    
	    /**
	     * Returns <b>true</b> if this ObjectType represents an object type which can contain other objects.
	     */
	    public final boolean isContainer()
	    {
	    	return mIsContainer;
	    }
	    
	    /**
	     * Conversion utility: returns the ObjectType associated with the enumConstant argument if there is one,
	     * Otherwise, returns null.
	     */
	    public static ObjectType fromString( String enumConstant )
	    {
	    	for (ObjectType type : values())
	    		if (type.matches(enumConstant)) return type;
	    	
	    	return null;
	    }
	};
	
	
	/**
	 * Error specifies a list of return error types, along with an optional
	 * error message for convenience.
	 */
	public static enum Error implements IntegerUID
	{
		ACCESS_DENIED(0x321),
		ACTION_FAILED_RESPONSE(0x1f5),
		BAD_METADATA_RESPONSE(0x2c8),
		BAD_RESPONSE(0x7),
		BUFFER_TOO_SMALL(0xa),
		DEVICE_GONE(0x3),
		DEVICE_NOT_ACTIVATED(0x4),
		DUPLICATE(0xc),
		FAILED(0xe),
		HTTP_OK(0xc8),
		ILLEGAL_MIME_TYPE(0x2ca),
		INTERNAL_ERROR(0x1f4),
		INVALID_ARGS_RESPONSE(0x192),
		INVALID_CURRENT_TAG_VALUE_RESPONSE(0x2be),
		INVALID_INDEX(0x1),
		INVALID_NEW_TAG_VALUE_RESPONSE(0x2bf),
		INVALID_PARAM(0x2),
		INVALID_UPNP_DEVICE(0x5),
		NO_ERROR(0x0),
		NO_RESPONSE(0x6),
		NOT_FOUND(0x9),
		NOT_IMPLEMENTED(0xd),
		OUT_OF_MEMORY(0x8),
		PARAMETER_MISMATCH_RESPONSE(0x2c2),
		POWER_DOWN(0xb),
		PRECONDITION_FAILED(0x19c),
		READ_ONLY_TAG_RESPONSE(0x2c1),
		REQUIRED_TAG_RESPONSE(0x2c0),
		RESTRICTED_OBJECT_RESPONSE(0x2c7),
		RESTRICTED_PARENT_RESPONSE(0x2c9),
		SEEK_MODE_NOT_SUPPORTED(0x2c6),
		TRANSITION_NOT_AVAILABLE(0x2bd),
		USER_ABORTED(0x14);

		private String mMessage;
		private final int mValue;

		Error(int value) {
			this.mValue = value;
		}

		/**
		 * @return The integer representation of this error type
		 */
		public final int toInt()
		{
			return mValue;
		}
		
		/**
		 * @return <b>true</b> if rhs matches this object's integer representation
		 */
		public final boolean matches( int rhs )
		{
			return mValue == rhs;
		}

		/**
		 * @return The message associated with this error type, or its integer value if no message is set
		 */
		public final String toString()
		{
			// With no message set, the value is printed in decimal, for example ACCESS_DENIED
			// gives "801".
			return mMessage != null ? mMessage : Integer.toString( mValue );
		}

		/**
		 * Sets the error message associated with this error type.
		 */
		public final void setMessage( String message )
		{
			// The message is stored on the shared enum constant, so it is seen by every later user
			// of this error until it is set again; passing null makes toString return the number
			// again.
			mMessage = message;
		}
	};
	
	/**
	 * QueueType maps a queue's kind of media to its integer value and ObjectType.
	 */
	public static enum QueueType implements IntegerUID
	{
		UNKNOWN(0, "Unknown", ObjectType.UNKNOWN),
		MUSIC(1, "Audio", ObjectType.AUDIO),
		VIDEOS(2, "Video", ObjectType.VIDEO),
		PHOTOS(3, "Image", ObjectType.IMAGE);

		private int mIntValue;
		private String mStringValue;
		private ObjectType mObjectType;

		QueueType(int intValue, String stringValue, ObjectType objectType) {
			this.mIntValue = intValue;
			this.mStringValue = stringValue;
			this.mObjectType = objectType;
		}

		@Override
		public final int toInt()
		{
			return mIntValue;
		}

		@Override
		public final String toString()
		{
			return mStringValue;
		}

		/**
		 * Returns the QueueType with the given integer value, or throws an IllegalArgumentException.
		 */
		public static QueueType lookup( int type )
		{
			// QueueType numbers 0 to 3 are unique, so the first match is the only one.
			for (QueueType queueType : values())
				if ( queueType.mIntValue == type )
					return queueType;

			throw new IllegalArgumentException("Integer " + type + " could not be converted to a QueueType.");
		}

		/**
		 * Returns the QueueType for the given ObjectType, or throws an IllegalArgumentException.
		 */
		public static QueueType lookup( ObjectType type )
		{
			// Only UNKNOWN, AUDIO, VIDEO and IMAGE map to a queue; DIRECTORY, PLAYLIST and every
			// other ObjectType throw here.
			for (QueueType queueType : values())
				if ( queueType.mObjectType == type )
					return queueType;

			throw new IllegalArgumentException("ObjectType " + type + " could not be converted to a QueueType.");
		}
	}
	
	/**
	 * WellKnownBookmark defines a set of names to identify data categories located
	 * in a twonky server.
	 */
	public static enum WellKnownBookmark implements Bookmark {

		MUSIC(			".,music", 					ObjectType.AUDIO,  	false),
		MUSIC_ALL(		".,music/all", 				ObjectType.AUDIO, 	false),
		MUSIC_PLAYLISTS(".,music/playlists", 		ObjectType.AUDIO, 	false),
		MUSIC_GENRE(	".,music/genre", 			ObjectType.AUDIO, 	false),
		MUSIC_ARTISTS(	".,music/artists", 			ObjectType.AUDIO, 	false),
		MUSIC_ALBUMS(	".,music/albums", 			ObjectType.AUDIO, 	false),
		MUSIC_FOLDERS(	".,music/folders", 			ObjectType.AUDIO, 	false),
		MUSIC_RATING(	".,music/rating", 			ObjectType.AUDIO, 	false),
		
		MUSIC_ARTISTINDEX(  ".,music/artistindex", 		ObjectType.AUDIO, false),
		MUSIC_ARTISTALBUM(  ".,music/artistalbum", 		ObjectType.AUDIO, false),
		MUSIC_GENREARTISTALBUM(	".,music/genreartistalbum", ObjectType.AUDIO, false),

		PICTURES(		".,picture", 				ObjectType.IMAGE , 	false),
		PICTURES_ALL(	".,picture/all", 			ObjectType.IMAGE , 	false),
		PICTURES_PLAYLISTS(".,picture/playlists", 	ObjectType.IMAGE , 	false),
		PICTURES_FOLDERS( ".,picture/folders", 		ObjectType.IMAGE , 	false),
		PICTURES_DATE(	".,picture/date", 			ObjectType.IMAGE , 	false),
		PICTURES_ALBUMS(".,picture/albums", 		ObjectType.IMAGE , 	false),
		PICTURES_KEYWORDS(".,picture/keywords", 	ObjectType.IMAGE , 	false),
		PICTURES_RATING(".,picture/rating", 		ObjectType.IMAGE , 	false),

		VIDEO(			".,video", 					ObjectType.VIDEO , 	false),
		VIDEO_ALL(		".,video/all", 				ObjectType.VIDEO , 	false),
		VIDEO_PLAYLISTS(".,video/playlists", 		ObjectType.VIDEO , 	false),
		VIDEO_GENRE(	".,video/genre", 			ObjectType.VIDEO , 	false),
		VIDEO_ACTORS(	".,video/actors", 			ObjectType.VIDEO , 	false),
		VIDEO_ALBUMS(	".,video/albums", 			ObjectType.VIDEO , 	false),
		VIDEO_SERIES(	".,video/series", 			ObjectType.VIDEO , 	false),
		VIDEO_FOLDERS(	".,video/folders", 			ObjectType.VIDEO , 	false),
		VIDEO_RATING(	".,video/rating", 			ObjectType.VIDEO , 	false),

		PLAYLISTS(		".,playlists", 				ObjectType.PLAYLIST , 	false),
		
		/**
		 * Favorites lists are named without the ".," prefix used by the server category bookmarks,
		 * and isFavorite is true only for these four.
		 */
		ALL_FAVORITES(	"AllFavorites", 	ObjectType.ITEM , 	true),
		MUSIC_FAVORITES("MusicFavorites", 	ObjectType.AUDIO , 	true),
		VIDEO_FAVORITES("VideoFavorites", 	ObjectType.VIDEO , 	true),
		PHOTO_FAVORITES("PhotoFavorites", 	ObjectType.IMAGE , 	true);
		
		/**
		 * The constructor always overwrites these initial values.
		 */
		private ObjectType mType = ObjectType.UNKNOWN;
		private boolean mIsFavorite = false;
		private final String mValue;

		WellKnownBookmark(String value, ObjectType type, boolean isFavorite) 
		{
			mValue = value;
			mType = type;
			mIsFavorite = isFavorite;
		}

		/**
		 * @return The string representation of this bookmark.
		 */
		public final String toString()
		{
			return mValue;
		}
		
		/**
		 * @return true if this bookmark matches the passed in string.
		 */
		public final boolean matches( String value )
		{
			return mValue.equals( value );
		}
		
		public final boolean matches( Bookmark value )
		{
			return value != null ? matches( value.toString() ) : false;
		}

		/**
		 * Conversion utility: returns the WellKnownBookmark with the given string representation,
		 * or null otherwise.
		 */
		public static WellKnownBookmark fromString( String string )
		{
			// A null string returns null, since matches uses equals on the stored value.
			for ( WellKnownBookmark bookmark : values() )
	        	if ( bookmark.matches( string ) )
	        		return bookmark;

			return null;
		}
		
		/**
		 * @return The ObjectType associated with this bookmark, if it exists.
		 * Otherwise, returns ObjectType.UNKNOWN.
		 */
		public final ObjectType getObjectType() {
			return mType;
		}
		
		/**
		 * @return <b>true</b> if this bookmark represents a favorites list.
		 */
		public final boolean isFavorite() {
			return mIsFavorite;
		}
	};


	/**
	 * Bookmark is a string identifier that can be matched against strings and other bookmarks.
	 */
	public static interface Bookmark extends StringUID {
		public String toString();
		public boolean matches( Bookmark value );
	}


	/**
	 * MetadataKey is the interface that must be implemented by all enums which wrap twonkymedia and upnp metadata
	 * strings. See {@link Metadata} for more details of how it works.
	 * 
	 */
	public static interface MetadataKey extends StringUID {
		public String toString();
		public String getTwonkyValue();
		public String getUpnpValue();
	}
	
	
	/**
	 * Metadata is a collection of appended tags which define a data object. For example, media
	 * items will contain attributes such as:
	 * <ul>
	 * <li>Object Type
	 * <li>Object ID
	 * <li>Icon
	 * <li>Bookmark
	 * <li>etc.
	 * </uL></br><b>Note:</b>These correspond to item attributes listed within each XML structure.
	 * A ":" in a tag separates the namespace the tag belongs to. Currently these are:</br>
	 * 
	 * <ul>
	 * <li><b>dc</b> - DublinCoreElements</li>
	 * <li><b>upnp</b> - UpnpMetadataNamespaceV1</li>
	 * <li><b>nmc</b> - NetworkMediaControlNamespace</li>
	 * </ul>
	 */
	public static enum Metadata implements MetadataKey {
		
		 BOOKMARK(  									"nmc:bookmark", 					null),
		 ISDIRECTORY(									"nmc:isDirectory",					null),
		 ICON(											"nmc:icon",							null),
		 HASHCODE( 										"nmc:hashCode", 					null),
		 SERVERHASHCODE(								"nmc:serverHashCode", 				null),
		 PARENTDEVICE(									"nmc:parentDevice", 				null),
		 EXTRA_INFO(  									"ExtraInfo", 						null),
		 XML(  											"XML",								null),
		 ALBUM(   										"Album", 							"upnp:album" ),
		 ALBUM_COUNT(							 		"Album.Count",						null ),
		 ALBUMARTURI( 									"AlbumArtURI", 						"upnp:albumArtURI"),
		 ALBUMARTURI_COUNT(								"AlbumArtURI.Count",				null),
		 ARTIST(  										"Artist", 							"upnp:artist" ),
		 ARTIST_COUNT(									"Artist.Count",						null),
		 CHILDCOUNT(									"Object@childCount",				null),
		 CREATOR(										"Creator",							"dc:creator"),
		 DATE(											"Date",								"dc:date"),
		 GENRE( 											"Genre", 							"upnp:genre"),
		 GENRE_COUNT(									"Genre.Count",						null),
		 ISSEARCHABLE(									"Object@searchable",				null),
		 MEDIATYPE(  									"MediaType",						null),
		 OBJECTCLASS( 									"ObjectClass", 						"upnp:class"),
		 OBJECTID(  									"Object@id", 						"@id"),
		 OBJECTTYPE(  									"ObjectType",						null),
		 ORIGIN_SERVER_BOOKMARK(  						"OriginServerBookmark",				null),
		 PARENTID(										"Object@parentID",					null),
		 RESOURCE_CANBYTESEEK(							"Resource@CanByteSeek",				null),
		 RESOURCE_CANTIMESEEK(							"Resource@CanTimeSeek",				null),
		 RESOURCE_COUNT(								"Resource.Count",					null),
		 RESOURCE_DTCP_CANCOPY(							"DtcpCanCopy",						null),
		 RESOURCE_DTCP_CANMOVE(							"DtcpCanMove",						null),
		 RESOURCE_DURATION(								"Resource@Duration",				"res@duration"),
		 RESOURCE_ISTRANSCODED(							"Resource@IsTranscoded",			null),
		 RESOURCE_MEDIATYPE(							"Resource@MediaType",				null),
		 RESOURCE_PROTOCOLINFO(							"Resource@ProtocolInfo", 			"@protocolInfo"),
		 RESOURCE_RESOLUTION( 							"Resource@Resolution", 				"res@resolution"),
		 RESOURCE_SIZE(  								"Resource@Size", 					"res@size"),
		 RESOURCE_URI(									"Resource@URI",						null),
		 SUPPORTED(  									"Supported",						null),
		 TITLE(   										"Title", 							"dc:title"),
		 TRACK_NUMBER(  								"TrackNumber",						null),
		 TRACK_URI(  									"TrackURI",							null),
		 USERRATING( 									"UserRating", 						"pv:rating"),
	 
		 // Attributes known only by their UPnP name; the UPnP name also serves as the twonky name.
		 DESCRIPTION(									null, "dc:description"),
		 ACTOR( 										null, "upnp:actor"),
		 AUTHOR(   										null, "upnp:author"),
		 ALBUM_ARTIST(   								null, "upnp:albumArtist"),
		 ORIGINAL_TRACK_NUMBER(   						null, "upnp:originalTrackNumber"),
		 EPISODE_COUNT(    								null, "upnp:episodeCount"),
		 EPISODE_NUMBER(   								null, "upnp:episodeNumber"),
		 SERIES_TITLE(    								null, "upnp:seriesTitle"),
		 DIRECTOR(   									null, "upnp:director"),
		 RATING(   										null, "upnp:rating"),
		 CHANNEL_NUMBER( 								null, "upnp:channelNr"),
		 CHANNEL_NAME( 									null, "upnp:channelName"),
		 LONG_DESCRIPTION( 								null, "upnp:longDescription"),
		 RECORDABLE(  									null, "upnp:recordable"),
		 LAST_PLAYED(  									null, "pv:lastPlayedTime"),
		 PLAY_COUNT(   									null, "pv:playcount"),
		 SMART_PLAYLIST( 								null, "pv:smartplaylist"),
		 ONLINE_ITEM( 									null, "pv:online_item"),
		 ONLINE_SOURCE( 								null, "pv:online_source"),
		 ONLINE_SERVICE_TITLE(							null, "pv:onlineServiceTitle"),
		 ONLINE_SERVICE_NAME(							null, "pv:onlineServiceName"),
		 ONLINE_SERVICE_ACCESS_COUNT(					null, "pv:onlineServiceAccessCount"),
		 MODIFICATION_TIME(								null, "pv:modificationTime"),
		 ADDED_TIME(  									null, "pv:addedTime"),
		 LAST_UPDATED(  								null, "pv:lastUpdated"),
		 AV_KEYWORDS(  									null, "pv:avKeywords"),
		 CAPTURE_DATE(  								null, "pv:capturedate"),
		 REFID(   										null,	"@refID"),
		
		 ISLOCAL( 										"isLocalDevice", 					null),
		 ISREMOTEDEVICE( 								"isRemoteDevice", 						null),
		 SEARCH_CAPABILITIES( 							"twonkysdk:searchCababilities", 	null),
		 SORT_CAPABILITIES( 							"twonkysdk:sortCapabilities", 		null),
		 TWONKY_SUPPORTED_MEDIA(						"TwonkySupportedMedia", 			null),
		 
		 UDN( 											"UDN",								null),
		 AGGREGATING( 									"aggregating",								null),
		 BASEURL( 										"baseURL",								null),
		 DEVICEID( 										"UDN",								null),
		 DEVICENAME( 									"friendlyName",						null),
		 DLNAVERSION( 									"dlnaVersion",						null),
		 DTCPMOVESUPPORT( 								"dtcpMoveSupport",					null),
		 ISINTERNALDEVICE( 								"isInternalDevice",					null),
		 ISLOCALDEVICE( 								"isLocalDevice", 					null),
		 ISPROXYSERVER( 								"isProxyServer",					null),
		 MANUFACTURER( 									"manufacturer",						null),
		 MODELDESCRIPTION( 								"modelDescription",					null),
		 MODELNAME( 									"modelName", 						null),
		 MODELNUMBER( 									"modelNumber",						null),
		 PLAYLISTSUPPORT( 								"playlistSupport", 					null),
		 UPNPVERSION( 									"upnpVersion",  					null),
		
		 ISBEAMCONTENT( 								"IsBeamContent",  					null),
		 
		 UPLOAD_CAPABILITIES(             null, "dlna:X_DLNACAP"),
		 WELL_KNOWN_BOOKMARKS(             null, "wellKnownBookmark"),
		 ;
	  
		private final String mTwonkyValue;
		private final String mUpnpValue;
		
		Metadata(String twonkyValue, String upnpValue) {
			// An entry given only a UPnP name uses that name as its twonky name too, so toString
			// and getTwonkyValue return "dc:description" for DESCRIPTION. Every constant has at
			// least one non-null name, so mTwonkyValue is never null.
			this.mTwonkyValue = (twonkyValue != null ? twonkyValue : upnpValue);
			this.mUpnpValue = upnpValue;
		}
	 
		public final String toString()
		{
			return mTwonkyValue;
		}
		
		public final boolean matches( String value )
		{
			// Unlike fromString, this compares literally with equals, so a value can match here
			// and still be read differently by fromString if it holds regex characters.
			return ( mTwonkyValue != null && mTwonkyValue.equals( value ) ) || ( mUpnpValue != null && mUpnpValue.equals( value ) );
		}
		
		public final String getTwonkyValue()
		{
			return mTwonkyValue;
		}
		
		public final String getUpnpValue()
		{
			return mUpnpValue;
		}
		 
		// Conversion utility: returns the Metadata associated with the value if there is one.
		// throws an IllegalArgumentException otherwise, so be careful if you plan to
		// retrieve an undocumented Metadata string.
		public static Metadata fromString( String value )
		{
			for (Metadata metadata : Metadata.values())
	                if ( ( metadata.mTwonkyValue != null && metadata.mTwonkyValue.matches( value ) )
	                		|| ( metadata.mUpnpValue != null && metadata.mUpnpValue.matches( value ) ) )
	                    return metadata;

			throw new IllegalArgumentException(value + " could not be converted to a Metadata enum.");
		}
	};
	
	/**
	 * Returns the WellKnownBookmark matching the string, or a new Bookmark wrapping it.
	 * Returns null if the string is null.
	 */
	public static Bookmark createBookmark( final String value )
	{
		if ( value == null )
			return null;

		// A well-known bookmark string returns the shared enum constant, so callers can compare
		// such bookmarks by identity; any other string gets a fresh wrapper each call.
		Bookmark bookmark = WellKnownBookmark.fromString( value );
		if ( bookmark == null )
		{
			bookmark = new Bookmark() {
				private final String mValue = value;

				@Override
				public final String toString()
				{
					// Each call hands out a new String with the same text, so callers must compare
					// with equals or matches and not with ==.
					return new String( mValue );
				}

				@Override
				public final boolean matches( String rhs )
				{
					return mValue.equals( rhs );
				}

				@Override
				public final boolean matches( Bookmark rhs )
				{
					// Two bookmarks match when their strings are equal, so a wrapper matches a
					// WellKnownBookmark with the same text. A null bookmark never matches.
					return rhs != null ? matches( rhs.toString() ) : false;
				}
			};
		}
		return bookmark;
	}
	
	private static Collection<MetadataKey> customMetadataKeys = new LinkedList<MetadataKey>(); 
	public static MetadataKey createMetadataKey( String value )
	{
		// Try to match the given string with one of the well known metadata strings first.
		if ( value != null )
		{
			for (Metadata metadata : Metadata.values())
                if ( ( metadata.getTwonkyValue() != null && metadata.getTwonkyValue().matches( value ) )
                		|| ( metadata.getUpnpValue() != null && metadata.getUpnpValue().matches( value ) ) )
                    return metadata;
		} else
			throw new IllegalArgumentException("Metadata key string can't be null.");
		
		// If we find a custom that matches, use it.
        for ( MetadataKey key : customMetadataKeys )
        {
        	// Custom keys are searched in creation order. Because the key list is static and
        	// shared, keys created anywhere in the process are reused for the same string rather
        	// than duplicated.
        	if ( ( key.getTwonkyValue() != null && key.getTwonkyValue().matches( value ) ) || ( key.getUpnpValue() != null && key.getUpnpValue().matches( value ) ) )
        		return key;
        }
        
		// If one isn't found, create one that wraps the given value and remember it.
		MetadataKey key = new MetadataKey() {
			// A custom key reports the same string as both its twonky and its UPnP name.
			private String mValue = value;

			@Override
			public final String toString()
			{
				return mValue;
			}
			
			@Override
			public final boolean matches( String rhs )
			{
				// The argument is read as a regular expression against the stored string, as for
				// the built-in keys.
				return mValue.matches( rhs );
			}

			@Override
			public final String getTwonkyValue()
			{
				return mValue;
			}

			@Override
			public final String getUpnpValue()
			{
				return mValue;
			}
		};
		
		// Every new key stays in the static list for the life of the process, and the list has no
		// synchronization, so concurrent first calls for new strings share it unguarded.
		customMetadataKeys.add( key );
		return key;
	}
	
	/**
	 * Creates a HashCode that wraps the given string.
	 */
    public static HashCode createHashCode( final String value ) 
    {
          return new HashCode() {
                private final String mValue = value;
                
                @Override
                public String toString()
                {
                      return mValue;
                }
                
                public boolean matches( String rhs )
                {
                	// The argument is read as a regular expression against the wrapped string; a
                	// null wrapped value throws on the first call.
                	return mValue.matches( rhs );
                }
              
          };
    }
    
    public static interface HashCode 
    {
    	public String toString();
    	public boolean matches( String value );
    }
    
    
    /**
	 * Returns an enum associated with the string, using a simple strcmp, or StringUID.matches
	 * if the enum implements StringUID. Otherwise, returns null.
	 */
	public static <T extends Enum<T>> T getEnum( String enumConstant, Class<T> enumType)
	{
		// getEnumConstants returns null when the class is not an enum, which is reported here as
		// ClassCastException.
		T[] values = enumType.getEnumConstants();
        if ( values == null )
        	throw new ClassCastException();

        // Enums implementing StringUID are compared with their own matches, so the rules differ by
        // type: ObjectType treats the argument as a regex, while UpnpClass and WellKnownBookmark
        // compare exactly. Other enums compare toString exactly.
        if ( StringUID.class.isAssignableFrom(enumType) )
        {
        	for (T value : values)
            	if ( ((StringUID)value).matches( enumConstant ) )
            		return value;
        } else
        {
        	for (T value : values)
        		if ( value.toString().equals( enumConstant ) )
        			return value;
        }
        
        return null;
	}
	
	
    /**
	 * Returns an enum associated with the string, using a case insensitive comparison. 
	 * Otherwise, returns null.
	 */
	public static <T extends Enum<T>> T getEnumIgnoreCase( String enumConstant, Class<T> enumType)
	{
		T[] values = enumType.getEnumConstants();
        if ( values == null )
        	throw new ClassCastException();
        
        // This uses toString, not the constant name, so ObjectType.PLAYLIST is found by
        // "playlistdirectory" and not by "playlist".
        for (T value : values)
        	if ( value.toString().equalsIgnoreCase( enumConstant ) )
        		return value;

        return null;
	}
	
	
	/**
	 * Returns an enum associated with the integer-value, if found.
	 */
	public static <T extends Enum<T> & IntegerUID> T getEnum( int value, Class<T> enumType)
	{
		T[] values = enumType.getEnumConstants();
        if ( values == null )
        	throw new ClassCastException();
        
        // The first constant in declaration order with that number is returned, and null if none
        // has it.
        for (T enumConstant : values)
        	if ( value == enumConstant.toInt() )
        		return enumConstant;
        
        return null;
	}
	
	public static interface IntegerUID 
	{
		public int toInt();
	}
	
	public static interface StringUID 
	{
		public boolean matches( String value );
	}

	/**
	 * Protocol information for supported AudioVideo Formats
	 * 
	 */
	public static enum SupportedAudioVideoProtocols
	{
		/**
		 * Every value but the last ends with a comma, so the strings can be joined in declaration
		 * order into one comma-separated list.
		 */
		AUDIO_L16("http-get:*:audio/L16:*,"),
		AUDIO_MP3("http-get:*:audio/mp3:*,"),
		AUDIO_MP4("http-get:*:audio/mp4:*,"),
		AUDIO_MPEG("http-get:*:audio/mpeg:*,"),
		AUDIO_X_AIFF("http-get:*:audio/x-aiff:*,"),
		AUDIO_X_FLAC("http-get:*:audio/x-flac:*,"),
		AUDIO_X_MPEGURL("http-get:*:audio/x-mpegurl:*,"),
		AUDIO_X_MS_WMA("http-get:*:audio/x-ms-wma:*,"),
		AUDIO_X_QUICKTIME("http-get:*:audio/x-quicktime:*,"),
		AUDIO_X_WAV("http-get:*:audio/x-wav:*,"),
		AUDIO_WAV("http-get:*:audio/wav:*,"),
		APPLICATION_X_OGG("http-get:*:applications/x-ogg:*,"),
		APPLICATION_OGG("http-get:*:application/ogg:*,"),
		VIDEO_AVI("http-get:*:video/avi:*,"),
		VIDEO_DVD("http-get:*:video/dvd:*,"),
		VIDEO_MPEG("http-get:*:video/mpeg:*,"),
		VIDEO_MPEG2("http-get:*:video/mpeg2:*,"),
		VIDEO_MPEG4("http-get:*:video/mpeg4:*,"),
		VIDEO_MP4("http-get:*:video/mp4:*,"),
		VIDEO_3GPP("http-get:*:video/3gpp:*,"),
		VIDEO_X_MS_ASF("http-get:*:video/x-ms-asf:*,"),
		VIDEO_X_MSVIDEO("http-get:*:video/x-msvideo:*,"),
		VIDEO_X_MS_WMV("http-get:*:video/x-ms-wmv:*,"),
		VIDEO_X_MS_WVX("http-get:*:video/x-ms-wvx:*,"),
		VIDEO_X_MOTION_JPEG("http-get:*:video/x-motion-jpeg:*,"),
		VIDEO_DLNA_MPEG_TTS("http-get:*:video/vnd.dlna.mpeg-tts:*,"),
		VIDEO_QUICKTIME("http-get:*:video/quicktime:*,"),
		/**
		 * The last entry has no trailing comma, so appending further values after it needs a
		 * separator.
		 */
		VIDEO_DTCP("http-get:*:application/x-dtcp1");
		
		private final String mValue;
		
		
		SupportedAudioVideoProtocols(String value) {
			
			this.mValue = value;
		}
		
		/**
		 * Returns the String representation of this SupportedAudioVideoProtocols Type
		 */
	    @Override
		public final String toString()
	    {
	    	return mValue;
	    }
	    
	   
	    
	    /**
	     * Conversion utility: returns the SupportedAudioVideoProtocols associated with the value, if there is one.
	     * If there isn't one, an IllegalArgumentException is thrown.
	     */
	    public static SupportedAudioVideoProtocols fromString( String value )
	    {
	    	for (SupportedAudioVideoProtocols type : SupportedAudioVideoProtocols.values()) {
	            // The lookup is exact, so the input must include the trailing comma where the
	            // stored value has one.
	            if (type.mValue.equals(value)) return type;
	        }
	    	
	        throw new IllegalArgumentException(value + " could not be converted to an SupportedAudioVideoProtocols enum.");
	    }
	}
	
	/**
	 * Protocol information for supported Image Formats
	 * 
	 */
	public static enum SupportedImageProtocols
	{
		
		IMAGE_BMP("http-get:*:image/bmp:*,"),
		IMAGE_PNG("http-get:*:image/png:*,"),
		IMAGE_JPEG("http-get:*:image/jpeg:*,"),
		/**
		 * As with the last audio/video entry, only the final value lacks the trailing comma.
		 */
		IMAGE_GIF("http-get:*:image/gif:*");
		
		
		private final String mValue;
		
		SupportedImageProtocols(String value) {
			this.mValue = value;
		}
		
	    /**
	     * Returns the String representation of this SupportedImageProtocols Type
	     */
	    @Override
		public final String toString()
	    {
	    	return mValue;
	    }
	    
	    /**
	     * Conversion utility: returns the SupportedImageProtocols associated with the value, if there is one.
	     * If there isn't one, an IllegalArgumentException is thrown.
	     */
	    public static SupportedImageProtocols fromString( String value )
	    {
	    	for (SupportedImageProtocols type : SupportedImageProtocols.values()) {
	            if (type.mValue.equals(value)) return type;
	        }
	    	
	        throw new IllegalArgumentException(value + " could not be converted to an SupportedImageProtocols enum.");
	    }
	}
	
	/**
	 * ImageType defines the supported Image formats. 
	 * 
	 */
	public static enum ImageType implements StringUID
	{
		TYPE_JPG("jpg"),
		TYPE_PNG("png");
		
		private final String mValue;
		
		ImageType(String value) {
			this.mValue = value;
		}
		
		/**
		 * Returns the String representation of this ImageType
		 */
	    @Override
		public final String toString()
	    {
	    	return mValue;
	    }

	    /**
	     * This overloads equals for a String argument and does not override Object.equals, so it
	     * is used only where the static type is String.
	     */
	    public final boolean equals( String value )
	    {
	        return mValue.equals( value );
	    }

		@Override
		public final boolean matches( String value )
		{
			return mValue.equals( value );
		}	
	    
	    /**
	     * Conversion utility: returns the ImageType associated with the value, if there is one.
	     * If there isn't one, an IllegalArgumentException is thrown.
	     */
	    public static ImageType fromString( String value )
	    {
	    	for (ImageType type : ImageType.values()) {
	            // The call resolves to the String overload above, an exact comparison, so "JPG" or
	            // "jpeg" throws.
	            if (type.equals(value)) return type;
	        }
	    	
	        throw new IllegalArgumentException(value + " could not be converted to an ImageType enum.");
	    }
	}
	
	/**
	 * These keys are listed in the order callers are expected to request device properties.
	 */
	public static final Metadata[] DEVICE_KEYS = {
		Metadata.OBJECTTYPE,
		Metadata.HASHCODE,
		Metadata.OBJECTCLASS,
		
		Metadata.DEVICENAME,
		Metadata.BOOKMARK,
		Metadata.ICON,
		
		Metadata.MANUFACTURER,
		Metadata.MODELNAME,
		Metadata.MODELNUMBER,
		Metadata.MODELDESCRIPTION,
		
		Metadata.ISLOCAL,
		Metadata.ISPROXYSERVER,
		Metadata.ISREMOTEDEVICE,
		
		Metadata.TWONKY_SUPPORTED_MEDIA,
		
		Metadata.EXTRA_INFO,
		Metadata.UPLOAD_CAPABILITIES
	};
	
	/**
	 * These keys are listed in the order callers are expected to request properties for browse
	 * results.
	 */
	public static final Metadata[] BROWSE_KEYS = {
		Metadata.OBJECTID,
		Metadata.OBJECTTYPE,
		Metadata.HASHCODE,
		Metadata.OBJECTCLASS,
		Metadata.TITLE,
		Metadata.BOOKMARK,
		Metadata.ICON,
		Metadata.ISDIRECTORY,
		Metadata.ARTIST,
		Metadata.RESOURCE_DURATION,
		Metadata.RESOURCE_SIZE,
		Metadata.DATE,
		Metadata.ALBUM,
		Metadata.EXTRA_INFO,
		Metadata.PARENTDEVICE,
	};
	
	
	

}
