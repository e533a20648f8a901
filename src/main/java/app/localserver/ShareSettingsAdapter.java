package app.localserver;

import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.server.LocalShareSettings;
import com.pv.tmsutil.ShareSettingsHelper.NetworkId;
import com.pv.tmsutil.ShareSettingsHelper.ShareSetting;
import com.pv.tmsutil.ShareSettingsHelper.ShareSettings;

/**
 * Provides an interface-based view of media shares stored in a
 * ShareSettingsHelper.ShareSettings object.
 */
public final class ShareSettingsAdapter implements LocalShareSettings
{
    /**
     * Wraps a ShareSettingsHelper.ShareSetting object providing helpful
     * method names defined by the LocalShareSettings.LocalShare interface.
     */
    private final class ShareAdapter implements LocalShare
    {

        /**
         * Construct a new instance.
         *
         * @param dto The ShareSetting to wrap. Must not be null.
         */
        ShareAdapter (ShareSetting dto)
        { share = dto; }

        @Override
        public final boolean arePicturesShared ()
        { return share.allowsMusic(); }

        @Override
        public final boolean areVideosShared ()
        { return share.allowsVideo(); }

        @Override
        public final String getSharePath ()
        { return share.getPath(); }

        @Override
        public final boolean isMusicShared ()
        { return share.allowsImages(); }

        @Override
        public final boolean setPath (String newPath)
        { return share.setPath(newPath); }

        @Override
        public final void shareMusic (boolean trueToShare)
        { share.setImageFlag(trueToShare); }

        @Override
        public final void sharePictures (boolean trueToShare)
        { share.setMusicFlag(trueToShare); }

        @Override
        public final void shareVideos (boolean trueToShare)
        { share.setVideoFlag(trueToShare); }

        /**
         * Object wrapped by this one.
         */
        ShareSetting share;
    }

    /**
     * Construct a new adapter instance wrapping an existing ShareSettingsHelper.
     *
     * @param helper     To this object will forward share setting requested by
     *                   clients. Must not be null.
     * @param network    Network information bound to this instance.
     * @param remembered Indicates whether shares are remembered for the network.
     */
    public ShareSettingsAdapter (ShareSettings helper,
                                 NetworkId     network,
                                 boolean       remembered)
    {
        // Every share operation forwards to this store and none of them checks it for null.
        store =  helper;
        networkSettings = network;
        networkRemembered = remembered;
    }

    @Override
    public final LocalShare addShare (String path,
                                      boolean music,
                                      boolean videos,
                                      boolean pictures)
    {
        // The store may return null for a share it does not add; the caller then gets null instead
        // of an adapter.
        ShareSetting local = store.addItem(music, videos, pictures, path);
        return local != null ? new ShareAdapter(local) : null;
    }

    /**
     * Each call builds a new NetworkInfoImpl around the network given at construction.
     */
    @Override
    public final LocalServer.NetworkInfo getNetworkInfo ()
    { return new LocalServerImpl.NetworkInfoImpl(networkSettings); }

    /**
     * Each call wraps the stored item in a fresh adapter, so two calls with one index give
     * distinct objects over the same item. An index outside the list throws from the list.
     */
    @Override
    public final LocalShare getShare (int index)
    { return new ShareAdapter(store.getItems().get(index)); }

    @Override
    public final int getShareCount ()
    { return store.getItems().size(); }

    @Override
    public final boolean isNetworkRemembered ()
    { return networkRemembered; }

    @Override
    public final boolean isAllMusicShared ()
    { return store.allowsImages(); }

    @Override
    public final boolean areAllVideosShared ()
    { return store.allowsVideo(); }

    @Override
    public final boolean areAllPicturesShared ()
    { return store.allowsMusic(); }

    @Override
    public final void rememberNetwork (boolean remember)
    { networkRemembered = remember; }

    @Override
    public final void removeAllShares ()
    { store.getItems().clear(); }

    @Override
    public final boolean removeShare (String path)
    {
        // Only the first share whose path equals the argument is removed. Shares with a null path
        // are skipped, so a null argument never matches and false is returned.
        boolean removed = false;
        for (ShareSetting e : store.getItems()) {
            if (e.getPath() != null && e.getPath().equals(path)) {
                store.getItems().remove(e);
                removed = true;
                // Leaving the loop right after the removal keeps the for-each iterator from
                // advancing over a list it no longer matches, which on standard lists throws
                // ConcurrentModificationException.
                break;
            }
        }
        return  removed;
    }

    /**
     * An index outside the list throws from the list.
     */
    @Override
    public final void removeShare (int index)
    { store.getItems().remove(index); }

    @Override
    public final String toString ()
    { return store.toString(); }

    /**
     * Wrapped object.
     */
    private ShareSettings     store;

    /**
     * Remembered network information specified when the object was constructed.
     */
    private NetworkId         networkSettings;

    /**
     * Flag indicating whether the network is remembered.
     */
    private boolean           networkRemembered;

}
