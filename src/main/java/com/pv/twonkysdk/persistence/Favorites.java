package com.pv.twonkysdk.persistence;

import android.graphics.drawable.Drawable;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.UserItem;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

/**
 * An interface for storing and managing a list of favorites, persisted locally 
 * to your device. 
 */
@ServiceInterface(defaultSessionDataType=Favorites.StartupData.class, sessionDataType=Favorites.StartupData.class)
public interface Favorites {
    
    public static class StartupData
    {
    	private String dbFileName = "pelmelix_favorites.db";
    	/**
    	 * The default of 5 applies whenever the constructor argument falls outside the accepted
    	 * range.
    	 */
    	private long maxFavoritesDBSize = 5;

        public StartupData()
        {
        }

        public StartupData(String dbName, int maxFavorites)
        {
        	if(dbName != null)
        	{
        		// The ".db" suffix is always appended, so pass the name without an extension or it
        		// will end in ".db.db". A null name keeps the default file.
        		this.dbFileName = dbName+".db";
        	}
        	
        	// Only 2 to 100 inclusive is accepted. 0, 1, negatives and values over 100 silently
        	// keep the default of 5.
        	if(maxFavorites > 1 && maxFavorites <= 100)
        	{
        		this.maxFavoritesDBSize = maxFavorites;
        	}
        }
        
    	public String getDBFileName()
    	{
    		return this.dbFileName;
    	}
    	
    	public long getMaxFavoritesDBSize()
    	{
    		return this.maxFavoritesDBSize;
    	}
    }
	    
    /**
     * Set the new maximum number of entries that are allowed in the permanent storage area
     * @param maxEntries an int that contains the new maximum.
     * @return True if the new value can be used, false otherwise.
     */
	public boolean setMaxFavoritesDBSize(int maxEntries);

	/**
     * Add the item to the user's Favorites
     * @param item The new favorite
     * @return long result of adding the favorite
     */
	public long addFavorite(ListItem item);

	/**
	 * Delete the given ListItem from Favorites database
	 * @param item the ListItem to delete
	 * @return boolean true if successfully deleted, false if not
	 */
	boolean deleteFavorite(ListItem item);	

    /**
     * Return all favorites for the given bookmark.
     * @param bookmark the favorites bookmark
     * @param relatedPlaylistBookmark the related playlist bookmark
     * @return a ListCursor instance to access results
     */
    public ListCursor getFavorites(Enums.WellKnownBookmark bookmark, Enums.Bookmark relatedPlaylistBookmark);
    
    /**
     * Return the favorites item listitem instance for the given bookmark
     * @return UserItem for the given bookmark
     */    
    public UserItem getFavoritesListItem(Enums.WellKnownBookmark bookmark, Enums.Bookmark relatedPlaylistBookmark);	

	/**
	 * Set the Icon to be displayed on the favorites item
	 * @param objalId
	 * @param icon  the icon to display for the favorites item
	 */
	public void setFavoritesIcon(Enums.WellKnownBookmark objalId, Drawable icon);
	
	/**
	 * Set the title of the favorites item displayed on the browse screen
	 * @param objalId
	 * @param title  the favorites item title
	 */
	public void setFavoritesTitle(Enums.WellKnownBookmark objalId, String title);
	
	/**
	 * Reset all Favorite storage	
	 */
	public void reset();

	/**
	 * Checks if the given ListItem is a Favorite
	 * @param favoriteListItem
	 * @return true if the item is in the Favorites database, false if not
	 */
    public boolean isFavorite(ListItem favoriteListItem);
}
