package com.pv.twonkysdk.server;

/**
 * Shares are addressed both by index and by path, so removing one by index may shift the indexes
 * of the shares after it.
 */
public interface LocalShareSettings {
	/**
	 * Information about a local share.
	 */
	public interface LocalShare {
		
		/**
		 * Shares photos from the path contained
		 * in the share to client devices.
		 * 
		 * @param shared
		 */
		void sharePictures(boolean shared);
	
		/**
		 * Determines if a share is sharing pictures.
		 * 
		 * @return whether pictures from a share are sharable.
		 */
		boolean arePicturesShared();
		
		/**
		 * Shares videos from the path contained
		 * in the share to client devices.
		 * 
		 * @param shared
		 */
		void shareVideos(boolean shared);
		
		/**
		 * Determines if a share is sharing videos.
		 * 
		 * @return whether the videos in a share are sharable.
		 */
		boolean areVideosShared();
		
		/**
		 * Shares music from the path contained
		 * in the share to client devices.
		 * 
		 * @param shared
		 */
		void shareMusic(boolean shared);
		
		/**
		 * Determines whether music files in a share are sharable.
		 * 
		 * @return true if music is shared.
		 */
		boolean isMusicShared();

		/**
		 * Get the path that is being used as a share.
		 * 
		 * @return the share content path.
		 */
		String getSharePath();
		
		/**
		 * Sets the path for the share. Can be a subdirectory off of
		 * the root content directory. This is intended for backward 
		 * compatibility, allowing something other than the root path
		 * being shared without triggering a full server reindex.
		 * 
		 * @param relPath the server-specific relative path (or possibly
		 * a fully qualified URI).
		 * @return whether there were any exceptions thrown
		 */
		boolean setPath(String relPath);
		
	}
	
	/**
	 * Add a share to the share list.
	 * @param path not a path, but actually a subpath (would be relative to content directory)
	 * @return a share added to the settings
	 */
	LocalShare addShare(String path, boolean shareImages, boolean shareVideo, boolean shareMusic);
	
	/**
	 * Remove a share from the share list.
	 * @param index
	 */
	void removeShare(int index);
	
	/**
	 * Remove a share from the share list, identified by path.
	 * 
	 * @param path
	 * @return whether the share was removed.
	 */
	boolean removeShare(String path);
	
	/**
	 * Get a share at an index.
	 * @param index
	 * @return the share at the given index
	 */
	LocalShare getShare(int index);
	
	/**
	 * Removes all of the shares on a network.
	 * 
	 */
	void removeAllShares();
	
	/**
	 * Get the total number of shares for a network.
	 * 
	 * @return the number of shares on a network.
	 */
	int getShareCount();
	
	/**
	 * When the host indicates we are always going to share all pictures.
	 * 
	 * @return whether pictures are all shared.
	 */
	boolean areAllPicturesShared();
	
	/**
	 * When the host indicates we are always going to share all videos.
	 * 
	 * @return whether videos are all shared.
	 */
	boolean areAllVideosShared();
	
	/**
	 * When the host indicates we are always going to share all music.
	 * 
	 * @return whether music is collectively shared.
	 */
	boolean isAllMusicShared();
	
	/** Sets whether to remember network settings 
	 * 
	 */
	void rememberNetwork(boolean shared);
	
	/**
	 * Returns true if server is rememering Network settings 
	 */		
	boolean isNetworkRemembered();
	
	/**
	 * Info for the current network.
	 * 
	 * @return
	 */
	LocalServer.NetworkInfo getNetworkInfo();
	
}
