package com.pv.twonkysdk.library;

import com.pv.twonkysdk.Enums;

/**
 * Describes what a library list or cursor should show: a location name, a bookmark, a view level,
 * an optional query and an object type. Instances are immutable after construction since no
 * setters exist.
 */
public class NavigationInfo {

	private String locationName;
	private Enums.Bookmark bookmark;
	private Enums.WellKnownBookmark wellKnownBookmark;
	/**
	 * Stays -1 only if no constructor sets it; every shown constructor assigns a level.
	 */
	private int level = -1;
	private LibraryQuery query;
	/**
	 * Constructors that take no object type leave this as UNKNOWN rather than null.
	 */
	private Enums.ObjectType objectType = Enums.ObjectType.UNKNOWN;

	/**
	 * Creates a new NavigationInfo using the parameters:
	 * @param locationName
	 * 		The name of the location.
	 * @param bookmark
	 * 		The bookmark of the location.
	 * @param level
	 * 		The view level in which this object will be displayed.
	 */
	public NavigationInfo(String locationName, Enums.Bookmark bookmark, int level) {
		this.locationName = locationName;
		this.bookmark = bookmark;
		this.level = level;
	}
	
	/**
	 * Creates a new NavigationInfo using the parameters:
	 * @param locationName
	 * 		The name of the location.
	 * @param bookmark
	 * 		The bookmark of the location.
	 * @param level
	 * 		The view level in which this object will be displayed.
	 * @param objectType
	 * 		The object types this object will represent.
	 */
	public NavigationInfo(String locationName, Enums.Bookmark bookmark, int level,
			Enums.ObjectType objectType) {
		this.locationName = locationName;
		this.bookmark = bookmark;
		this.level = level;
		this.objectType = objectType;
	}

	/**
	 * Creates a new NavigationInfo using the parameters:
	 * @param locationName
	 * 		The name of the location.
	 * @param bookmark
	 * 		The bookmark of the location.
	 * @param level
	 * 		The view level in which this object will be displayed.
	 * @param query
	 * 		The library query for the objects this object will represent.
	 */
	public NavigationInfo(String locationName, Enums.Bookmark bookmark, int level,
			LibraryQuery query) {
		// Delegates so the query variant shares the plain constructor's field setup; objectType
		// therefore stays UNKNOWN here.
		this(locationName, bookmark, level);
		this.query = query;
	}

	/**
	 * Creates a new NavigationInfo from a WellKnownBookmark.
	 */
	public NavigationInfo(String locationName, Enums.Bookmark bookmark,
			Enums.WellKnownBookmark wellKnownBookmark) {
		this.locationName = locationName;
		this.bookmark = bookmark;
		this.wellKnownBookmark = wellKnownBookmark;
		// wellKnownBookmark must not be null, since its object type and favorite flag are read
		// here.
		this.objectType = wellKnownBookmark.getObjectType();
		// Favorites are shown on level 2, everything else on level 1
		if (wellKnownBookmark.isFavorite()) {
			this.level = 2;
		} else {
			this.level = 1;
		}
	}
	
	/**
	 * Creates a new NavigationInfo using the parameters:
	 * @param locationName
	 * 		The name of the location.
	 * @param bookmark
	 * 		The bookmark of the location.
	 * @param wellKnownBookmark
	 * 		The well known bookmark for which a new navigation info should be created.
	 * @param query
	 * 		The library query for the objects this object will represent.
	 */
	public NavigationInfo(String locationName, Enums.Bookmark bookmark,
			Enums.WellKnownBookmark wellKnownBookmark, LibraryQuery query) {
		// Level and object type are derived from the well known bookmark by the delegated
		// constructor; only the query is added.
		this(locationName, bookmark, wellKnownBookmark);
		this.query = query;
	}

	public String getLocationName() {
		return locationName;
	}

	public Enums.Bookmark getBookmark() {
		return bookmark;
	}

	public Enums.WellKnownBookmark getWellKnownBookmark() {
		return wellKnownBookmark;
	}

	public Enums.ObjectType getObjectType() {
		return objectType;
	}

	public int getLevel() {
		return level;
	}

	public LibraryQuery getQuery() {
		return query;
	}

}
