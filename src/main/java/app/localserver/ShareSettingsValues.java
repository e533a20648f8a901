package app.localserver;

import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkysdk.server.LocalServer;

/**
 * Holds user-specified local share settings.
 */
public final class ShareSettingsValues implements LocalServer.ShareSettings
{
    /**
     * Construct a new instance.
     *
     * @param music      Local share settings.
     * @param videos     Local share settings.
     * @param photos     Local share settings.
     * @param networkRemembered    Local share settings.
     */
    ShareSettingsValues (boolean music,
                         boolean videos,
                         boolean photos,
                         boolean networkRemembered)
    {
        this.music = music;
        this.videos = videos;
        this.photos = photos;
        this.networkRemembered = networkRemembered;
    }
    
    /**
     * Construct a new instance.
     *
     * @param shareSettingsEncoded     Share settings encoded.
     * @param networkRemembered    Local share settings.
     */
    ShareSettingsValues (final String shareSettingsEncoded, boolean networkRemembered)
    {
    	// The encoded string is decoded here only to read its aggregate flags. Individual shares
    	// and their paths are not kept.
    	ShareSettingsHelper.ShareSettings shareSettings = new ShareSettingsHelper.ShareSettings(shareSettingsEncoded);
    	
        this.music = shareSettings.allowsImages();
        this.videos = shareSettings.allowsVideo();
        this.photos = shareSettings.allowsMusic();
        // The remembered flag comes from the argument and not from the encoded string.
        this.networkRemembered = networkRemembered;
    }
    
    @Override
    public final boolean isMusicShared ()
    { return music; }

    @Override
    public final void shareMusic (boolean trueToShare)
    { music = trueToShare; }

    @Override
    public final boolean areVideosShared ()
    { return videos; }

    @Override
    public final void shareVideos (boolean trueToShare)
    { videos = trueToShare; }

    @Override
    public final boolean arePhotosShared ()
    { return photos; }

    @Override
    public final void sharePhotos (boolean trueToShare)
    { photos = trueToShare; }

    @Override
    public final boolean isNetworkRemembered ()
    { return networkRemembered; }

    @Override
    public final void rememberNetwork (boolean trueToRemember)
    { networkRemembered = trueToRemember; }

    /**
     * Flag indicating whether music should be shared.
     */
    private boolean music;

    /**
     * Flag indicating whether videos should be shared.
     */
    private boolean videos;

    /**
     * Flag indicating whether photos should be shared.
     */
    private boolean photos;

    /**
     * Flag indicating whether network settings should be remembered.
     */
    private boolean networkRemembered;
}
