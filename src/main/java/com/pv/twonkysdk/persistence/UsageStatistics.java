package com.pv.twonkysdk.persistence;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

/**
 * An interface for tracking and reporting item usage statistics.
 */
@ServiceInterface(defaultSessionDataType=UsageStatistics.StartupData.class, sessionDataType=UsageStatistics.StartupData.class)
public interface UsageStatistics 
{

    public static class StartupData
    {
    	private String dbFileName = "pelmelix_usage.db";
    	private long maxUsageStatisticsDBSize = 5;

        public StartupData()
        {
        }

        public StartupData(String dbName, int maxUsageStats)
        {
        	if(dbName != null)
        	{
        		// The file extension is added here, and a null name keeps the default file name.
        		this.dbFileName = dbName+".db";
        	}
        	
        	// Only 2 to 100 inclusive is accepted; anything else leaves the default of 5 entries.
        	if(maxUsageStats > 1 && maxUsageStats <= 100)
        	{
        		this.maxUsageStatisticsDBSize = maxUsageStats;
        	}
        }
        
    	public String getDBFileName()
    	{
    		return this.dbFileName;
    	}
    	
    	public long getMaxUsageStatisticsDBSize()
    	{
    		return this.maxUsageStatisticsDBSize;
    	}
    }
	    
    /**
     * Set the new maximum number of entries that are allowed in the permanent storage area
     * @param maxEntries an int that contains the new maximum.
     * @return True if the new value can be used, false otherwise.
     */
	public boolean setMaxUsageStatisticsDBSize(int maxEntries);

	/**
     * Increment the usage statistics for the given item to track the playCount and last played date
     * @param item The newly played item 
     * @return long result of tracking the item
     */
	public long trackPlayed(ListItem item);

    /**
     * Return the maximum number of items recently played.
     * @param maxCount The total number of records to return.
     * @return a ListCursor instance to access results
     */
    public ListCursor getRecentlyPlayed(int maxCount, Enums.Bookmark relatedPlaylistBookmark);

    /**
     * Return the maximum number of items recently played for a given ObjectType.
     * @param type Type of object that we want to return.
     * @param maxCount The total number of records to return.  
     * @return a ListCursor instance to access results
     */
    public ListCursor getRecentlyPlayed(Enums.ObjectType type, int maxCount, Enums.Bookmark relatedPlaylistBookmark);
    
    /**
     * Return the maximum number of top played items
     * @param maxCount The total number of records to return.
     * @return a ListCursor instance to access results
     */
    public ListCursor getTopPlayed(int maxCount, Enums.Bookmark relatedPlaylistBookmark);

    /**
     * Return the number of plays for this track.
     * @return the total play count
     */
	public long getUsageStatTotalPlayCount(Enums.HashCode trackHashCode, Enums.Bookmark bookmark);

    /**
     * Return the first played date for this track.
     * @return the first played time
     */
	public long getUsageStatFirstPlayed(Enums.HashCode trackHashCode, Enums.Bookmark bookmark);

    /**
     * Return the last play time of a track 
     * @return the last play time
     */
	public long getUsageStatLastPlayTime(Enums.HashCode trackHashCode, Enums.Bookmark bookmark);

    /**
     * Delete the record matching the hashcode of the object
     * @param trackHashCode hashcode of the track to delete
     * @return true if track is deleted, false if not
     */
    public boolean deleteStat(Enums.HashCode trackHashCode);	

    /**
     * Delete the usage statistics for the items in the trashBookmark folder that were added before the given time in milliseconds (x)
     * @param x the time in milliseconds - any item added before this date will be deleted
     * @param trashBookmark the folder bookmark that contains deleted objal items
     * @return true if stat is deleted, false if not
     */
    public boolean deleteStatOlderThan(long x, Enums.Bookmark trashBookmark);
        
	/**
	 * Reset all usage statistics storage	
	 */
	public void reset();
}
