package com.pv.twonkysdk.persistence;

import android.graphics.Bitmap;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;

/**
 * An interface for caching and recalling thumbnails and images (bitmap).
 */
@ServiceInterface(defaultSessionDataType=ImageCache.StartupData.class, sessionDataType=ImageCache.StartupData.class)
public interface ImageCache 
{

    public static class StartupData
    {
    	private String dbFileName = "pelmelix_thumbs.db";
    	private long maxImageCacheSize = 20;
    	private int preferredThumbWidth = 200;
    	private int preferredThumbHeight = 200;
    	private int shrinkPercentageWhenFull = 50;

        public StartupData()
        {
        }

        public StartupData(String dbName, int maxImageSize,int thumbWidth, int thumbHeight, int shrinkPercentage)
        {
        	if(dbName != null)
        	{
        		// ".db" is appended to any non-null name, so callers pass the bare name.
        		this.dbFileName = dbName+".db";
        	}
        	
        	// The cache size is accepted only within 2 to 100 inclusive; otherwise the default of
        	// 20 stays.
        	if(maxImageSize > 1 && maxImageSize <= 100)
        	{
        		this.maxImageCacheSize = maxImageSize;
        	}
        	
        	// Non-positive thumbnail dimensions are ignored and the 200 pixel defaults are kept.
        	if(thumbWidth > 0)
        	{
        		this.preferredThumbWidth = thumbWidth;
        	}
        	
        	if(thumbHeight > 0)
        	{
        		this.preferredThumbHeight = thumbHeight;
        	}
        	
        	// Shrinking is accepted only within 1 to 99 percent. 0 would free nothing and 100
        	// would empty the cache, so both keep the default of 50.
        	if(shrinkPercentage > 0 && shrinkPercentage < 100)
        	{
        		this.shrinkPercentageWhenFull = shrinkPercentage;
        	}
        }
        
    	public String getDBFileName()
    	{
    		return this.dbFileName;
    	}
    	
    	public long getMaxImageCacheSize()
    	{
    		return this.maxImageCacheSize;
    	}
    	
    	public int getPreferredThumbWidth()
    	{
    		return this.preferredThumbWidth;
    	}
    	
    	public int getPreferredThumbHeight()
    	{
    		return this.preferredThumbHeight;
    	}
    	
    	public int getShrinkPercentageWhenFull()
    	{
    		return this.shrinkPercentageWhenFull;
    	}

    }
    
    /**
     * Set the ideal preferred size (in pixels) for the thumbnails
     * @param width an int containing the ideal width (in pixels) for thumbnails
     * @param height an int containing the ideal height (in pixels) for thumbnails
     */
    public void setPreferredSize(int width, int height);

    public int getPreferredHeight();
    public int getPreferredWidth();
    
    /**
     * Indicates the percentage to shrink the cache when it is full.
     * @param percent
     */
    public void setShrinkPercentageWhenFull(int percent);
    
    /**
     * Set the new maximum number of entries that are allowed in the Cache
     * @param maxEntries an int that contains the new maximum.
     * @return True if the new value can be used, false otherwise.
     */
	public boolean setImageCacheSize(int maxEntries);
    
    /**
     * Search the cache by an id to see if the item is found
     * @return true if the item is found, false if it is not
     */
    public boolean isCached(String id) throws Throwable;

    /**
     * Store the item associated with the id into the cache
     * @param id String id used to key the cache entry
     * @param constant the type of Image (@see Enums.ImageType)
     * @param bitmap Bitmap representing the compressed object to store
     * @return true if cached, false if not
     */
	public boolean cacheBitmap(String id, Enums.ImageType constant, Bitmap bitmap) throws Throwable;

    /**
     * Retrieve an item from the cache 
     * @return Bitmap of cached item if found, or null if not found
     */
	public Bitmap getBitmap(String id) throws Throwable;
	
    /**
     * Reset all Image storage	
     */
	public void reset();   	
	
    /**
     * Return the number of records being managed
     */
    public int getRecordCount(); 
    
    /**
     * Return the total size of number of bytes being managed by cache
     */
    public long getTotalByteCount();
    
    /**
     * Free up space on the cache by shrinking by x percent
     */
	void shrinkBy(int percent);
   	
}
