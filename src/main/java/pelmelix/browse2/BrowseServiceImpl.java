package pelmelix.browse2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.beam.BeamIntentInfo;
import com.pv.beam.BeamInfo;
import com.pv.metadata.cache.MetadataCache;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.BookmarkResolver;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.browse.UserItem;
import com.pv.twonkysdk.browse.UserList;
import com.pv.twonkysdk.browse.UserListCursor;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Log;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.xml.sax.SAXException;

import pelmelix.bitmapcache.BitmapData;
import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cache.ImageCacheAdapter;
import pelmelix.device.DeviceInfoParser;
import fetch.BitmapFetcher;
import pelmelix.icon.ExtraInfoProvider;
import pelmelix.icon.NmcIconResolver;
import pelmelix.upnp.DescriptorEvent;
import pelmelix.upnp.ServerContext;

/**
 * Implementation of the <strong>Browse</strong> service.
 * Provides list, cursor and item objects for the filesystem view.
 */
public class BrowseServiceImpl extends ServiceBase implements Browse, Wifi.WifiObserver
{
    /**
     * Creates the browse service.
     * 
     * @param context the context where the service is running
     */
    public BrowseServiceImpl(ServiceContext context)
    {
        super(context);
    }

    // The actual startup process of the service
    @Override
    protected void doStart()
    {
        try
        {
            // Get the display metrics from the window manager
            if ((this.displayMetrics == null) && (this.getContext() != null))
            {
                // The metrics are read only once; a later start reuses the stored ones.
                WindowManager wm = (WindowManager) this.getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                if (wm != null)
                {
                    this.displayMetrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(this.displayMetrics);
                }
            }

            // Set BitmapData static density from the display metrics
            BitmapData.setDensity(this.displayMetrics.density);

            // Add icon resolver to the bitmap cache
            ImageCache2.setListener(this.iconResolver);
            // The alias resolver is added on every start, and doStop does not remove it.
            ImageCache2.addResolver(new ExtraInfoProvider());

            // Set static ActivityManager in MetadataCache from the context
            MetadataCache.setActivityManager((ActivityManager) this.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE));

            // Get the startup arguments from the client API
            StartupData sd = this.getServiceInfo() == null ? null : (StartupData) this.getServiceInfo()
                    .sessionData;

            // Check arguments for null, if so throw exception that we can't continue!
            if (sd == null)
            {
                // Thrown on purpose so the catch turns a missing startup data object into
                // startFailed rather than a crash.
                throw new NullPointerException("Browse startup data can not be null!");
            }

            // Set startup arguments in the SDK
            this.setIconSize(sd.getIconWidth(), sd.getIconHeight());
            // Device and browse keys are stored as strings in DescriptorEvent, which the cursors
            // later read back as projections.
            for (Enums.MetadataKey key : sd.getDeviceProperties())
            {
                DescriptorEvent.addDeviceKey(key.toString());
            }
            for (Enums.MetadataKey key : sd.getBrowseProperties())
            {
                DescriptorEvent.addItemKey(key.toString());
            }

            // Add callback for Browse to the Wifi observer list, so we get notified of network changes
            this.wifi.getObservers().add(this);

            // We where able to start, inform Startup system about completion.
            this.startComplete();

        }
        catch (Throwable t)
        {
            // Any Throwable, including errors, marks the start as failed instead of leaving
            // startup waiting.
            this.startFailed(t);
        }
    }

    // The actual shutdown process of the service
    @Override
    protected void doStop()
    {
        // Remove Browse as observer from the Wifi observer list
        this.wifi.getObservers().remove(this);

        // We where able to stop, inform Startup system about completion.
        this.stopComplete();
    }

    /**
     * Provide a resource id to an icon drawable to be used as the fallback icon.
     * @param resId Resource id to an icon that should be used for any list item
     * requiring a fall back icon for which no better alternate can be generated.
     */
    @Override
    public void addFallbackIcon(int resId)
    {
        // Resource ids of zero or less are ignored without error.
        if ((this.iconResolver != null) && (resId > 0))
        {
            this.iconResolver.setDefaultDrawable(this.getContext().getResources(), resId);
        }
    }

    /**
     * Provide a resource id to an icon drawable to be drawn when a list item
     * with a matching item type is generated.
     * @param objectType The item type for which the icon will be drawn.
     * @param resId Resource id to an icon that should be used for list items
     * matching the item type.
     */
    @Override
    public void addIcon(Enums.ObjectType objectType, int resId)
    {
        if ((this.iconResolver != null) && (resId > 0))
        {
            this.iconResolver.putDrawable(objectType.toString(), this.getContext().getResources(), resId);
        }
    }

    /**
     * Provide a resource id to an icon drawable to be drawn when a list item
     * with a matching object class is generated.
     * @param upnpClass The item class for which the icon will be drawn.
     * @param resId Resource id to an icon that should be used for list items
     * matching the item class.
     */
    @Override
    public void addIcon(Enums.UpnpClass upnpClass, int resId)
    {
        if ((this.iconResolver != null) && (resId > 0))
        {
            this.iconResolver.putDrawable(upnpClass.toString(), this.getContext().getResources(), resId);
        }
    }

    /**
     * Allow/disallow vendor specific icons, to override local icons
     * @param enable true or false
     */
    @Override
    public void overrideVendorIcons(boolean enable)
    {
        // Unlike the add methods, this does not check iconResolver for null.
        this.iconResolver.setVendorIconsEnabled(enable);
    }

    @Override
    public List<IconProvider> getBrowseIconProviders()
    {
        // Returns the live list; providers added by the caller are consulted by createDrawable in
        // list order.
        return this.iconResolver.getBrowseIconProviders2();
    }

    @Override
    public List<IconProvider> getDeviceIconProviders()
    {
        // Live list shared by getServerIcon and getRendererIcon; the first provider to return a
        // non-null drawable wins.
        return this.iconResolver.getDeviceIconProviders2();
    }

    @Override
    public void setImageCache(ImageCache imageCache)
    {
        if (imageCache == null)
        {
            throw new NullPointerException("Image Cache can not be null");
        }

        // Wrap the given image cache with an adapter
        BitmapFetcher.setSharedCache(new ImageCacheAdapter(imageCache));
    }

    private final class IconResolver extends NmcIconResolver
    {
        private boolean vendorIconsEnabled = true;
        private Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();
        private List<IconProvider> browseIconProviders = new LinkedList<IconProvider>();
        private List<IconProvider> deviceIconProviders = new LinkedList<IconProvider>();

        IconResolver()
        {
            super();
        }

        /**
         * Looks at the list of IconProviders on the list item and
         * if one does not return null, use the Icon instead.
         */
        @Override
        public final Drawable createDrawable(ImageCache2 metadata, String key, int width, int height)
        {
            Drawable drawable = null;

            // Look into metadata.
            for (IconProvider provider : this.browseIconProviders)
            {
                // A new list item wraps the metadata for each provider that is asked.
                ListItem listItem = new ListItemImpl(metadata);

                drawable = provider.getIcon(listItem, width, height);
                if (drawable != null)
                {
                    return drawable;
                }
            }
            // When no provider answers, the base resolver decides the drawable.
            return super.createDrawable(metadata, key, width, height);
        }

        @Override
        public final Drawable getServerIcon(ImageCache2 metadata, int width, int height)
        {
            Drawable drawable = null;

            // Query icon providers if there is one to provide the server icon
            for (IconProvider provider : this.deviceIconProviders)
            {
                ListItem listItem = new ListItemImpl(metadata);
                drawable = provider.getIcon(listItem, width, height);
                if (drawable != null)
                {
                    return drawable;
                }
            }

            // If the drawable does not exist, try to figure something out.
            if (this.vendorIconsEnabled)
            {
                AssetManager assetManager = BrowseServiceImpl.this.getContext().getAssets();

                // Try to find the icon by parsing deviceinfo.xml from the assets
                String fn = metadata.getValue("friendlyName");
                // The cache is keyed by the item's bookmark value, so each device parses the asset
                // at most once after an icon is found. A failed lookup is not cached and is
                // retried on the next call.
                drawable = this.drawableCache.get(metadata.getValue("nmc:bookmark"));
                // Without a friendly name, the asset is not searched and the fallback icon is
                // used.
                if ((drawable == null) && (fn != null))
                {
                    try
                    {
                        InputStream in = assetManager.open(DeviceInfoParser.findAsset(assetManager,
                                "deviceinfo.xml"));
                        DeviceInfoParser p = new DeviceInfoParser(metadata, "Servers",
                                assetManager);
                        try
                        {
                            Xml.parse(in, Xml.Encoding.US_ASCII, p);
                        }
                        catch (SAXException e)
                        {
                            // A SAXException that wraps a CancellationException is treated as the
                            // parser stopping early after a match; the partial result is still
                            // used.
                            if (!(e.getException() instanceof CancellationException))
                            {
                                throw e;
                            }
                        }
                        finally
                        {
                            in.close();
                        }

                        Bitmap bitmap = p.getIcon();
                        if (bitmap != null)
                        {
                            drawable = new BitmapDrawable(BrowseServiceImpl.this.getContext().getResources(),
                                    bitmap);
                            this.drawableCache.put(metadata.getValue("nmc:bookmark"), drawable);
                        }
                    }
                    catch (SAXException e)
                    {
                        // XML is malformed
                        Log.e("NMCIconResolver", "XML Parse Error: " + e.toString());
                    }
                    catch (Throwable t)
                    {
                        // Asset or decode failures are only logged; the method then falls back to
                        // the generic server icon.
                        Log.e("NMCIconResolver", "XML Exception: " + t.toString());
                    }
                }
            }

            if (drawable == null)
            {
                // If still no drawable, then this means there is nothing available, so just drop into
                // the fallback mechanism
                drawable = super.getDrawable("Server");
            }
            return drawable;
        }

        @Override
        public final Drawable getRendererIcon(ImageCache2 metadata, int width, int height)
        {
            Drawable drawable = null;

            // Query icon providers if there is one to provide the renderer icon
            for (IconProvider provider : this.deviceIconProviders)
            {
                ListItem listItem = new ListItemImpl(metadata);
                drawable = provider.getIcon(listItem, width, height);
                if (drawable != null)
                {
                    return drawable;
                }
            }

            // If the drawable does not exist, try to figure something out.
            if (this.vendorIconsEnabled)
            {
                AssetManager assetManager = BrowseServiceImpl.this.getContext().getAssets();

                // Try to find the icon by parsing deviceinfo.xml from the assets
                String fn = metadata.getValue("friendlyName");
                drawable = this.drawableCache.get(metadata.getValue("nmc:bookmark"));
                if ((drawable == null) && (fn != null))
                {
                    try
                    {
                        InputStream in = assetManager.open(DeviceInfoParser.findAsset(assetManager,
                                "deviceinfo.xml"));
                        // Same lookup as for servers, but against the "Renderers" section of the
                        // device info asset.
                        DeviceInfoParser p = new DeviceInfoParser(metadata, "Renderers",
                                assetManager);
                        try
                        {
                            Xml.parse(in, Xml.Encoding.US_ASCII, p);
                        }
                        catch (SAXException e)
                        {
                            if (!(e.getException() instanceof CancellationException))
                            {
                                throw e;
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                        Bitmap bitmap = p.getIcon();
                        if (bitmap != null)
                        {
                            drawable = new BitmapDrawable(BrowseServiceImpl.this.getContext().getResources(),
                                    bitmap);
                            this.drawableCache.put(metadata.getValue("nmc:bookmark"), drawable);
                        }
                    }
                    catch (SAXException e)
                    {
                        // XML is malformed
                        Log.e("NMCIconResolver", "XML Parse Error: " + e.toString());
                    }
                    catch (Throwable t)
                    {
                        Log.e("NMCIconResolver", "XML Exception: " + t.toString());
                    }
                }
            }

            if (drawable == null)
            {
                // If still no drawable, then this means there is nothing available, so just drop into
                // the fallback mechanism
                drawable = super.getDrawable("Renderer");
            }
            return drawable;
        }

        @Override
        public final boolean canDraw(ImageCache2 metadata, String key, int width, int height)
        {
            // If key is the icon key and the type is Server or Renderer, draw only when vendor icons are disabled
            if (key.equals("nmc:icon") && (metadata != null))
            {
                String type = metadata.getValue("ObjectType");
                if ((type != null) && (type.equals("Server")
                        || type.equals("Renderer")))
                {
                    // For servers and renderers, the plain icon key is drawn only when vendor
                    // icons are off. When they are on, the device icon methods above supply the
                    // icon.
                    return !this.vendorIconsEnabled;
                }
            }

            return super.canDraw(metadata, key, width, height);
        }

        /**
         * Enable/disable vendor specific icons, to override local icons.
         */
        public final void setVendorIconsEnabled(boolean enabled)
        {
            this.vendorIconsEnabled = enabled;
        }

        public final List<IconProvider> getBrowseIconProviders2()
        {
            return this.browseIconProviders;
        }

        public final List<IconProvider> getDeviceIconProviders2()
        {
            return this.deviceIconProviders;
        }
    }

    /**
     * Returns the width of icons displayed in a list
     * @return width of icons in a list
     */
    @Override
    public int getIconWidth()
    {
        return this.iconWidth;
    }

    /**
     * Returns the height of icons displayed in a list
     * @return height of icons in a list
     */
    @Override
    public int getIconHeight()
    {
        return this.iconHeight;
    }

    /**
     * Set the default size of icons displayed in a list
     * @param width the new width for icons in a list
     * @param height the new height for icons in a list
     */
    @Override
    public void setIconSize(int width, int height)
    {
        this.iconWidth = width;
        this.iconHeight = height;
        // Also sets the static default used by every ListItemImpl, so this affects all lists, not
        // only this service.
        ListItemImpl.setDefaultIconSize(width, height);
    }

    /**
     * Generate a UserList with the given cell layout.
     * 
     * @param adapterView A visual container for a list dataset.
     * @param cellInfo An object describing all visual list cell attributes.
     * 
     * @return A list representation for the filesystem view
     * @throws Throwable Thrown when an exception occurs.
     */
    @Override
    public UserList createList(AdapterView<? extends Adapter> adapterView, CellInfo cellInfo) throws Throwable
    {
        // Create a UserList implementation.
        UserList userList = new UserListImpl(adapterView, cellInfo);

        /*
         * Initializing the UserList instance.
         */
        userList.init();

        return userList;
    }

    /**
     * Generate a UserListCursor with the UPnP metadata set.
     * 
     * @return A cursor representation for the filesystem view
     * @throws Throwable Thrown when an exception occurs.
     */
    @Override
    public UserListCursor createListCursor() throws Throwable
    {
        // Get the browse properties from DescriptorEvent
        Collection<String> properties = DescriptorEvent.getItemKeys();
        // The projection follows the order of the browse properties added at start.
        String[] projectionStr = new String[properties.size()];
        properties.toArray(projectionStr);

        // Return a UserListCursor with the given projection set
        UserListCursor cursor = new ListCursorImpl(projectionStr);
        return cursor;
    }

    /**
     * Constructs and initializes a UserItem item using a given bookmark and item type
     * @param bookmark - a string representing the bookmark
     * @param type - the item type for this bookmark
     * @return a skeleton UserItem object for the bookmark
     */
    @Override
    public UserItem createListItem(Enums.Bookmark bookmark, Enums.ObjectType type)
    {
        UserItem result = new UserItemImpl();

        // Set some extra data in case not previously set
        result.getMetadata().putValue("nmc:bookmark", bookmark.toString());
        result.getMetadata().putValue("ObjectType", type.toString());
        // Stored as the text "true" or "false", which is the form the list projection reads back.
        result.getMetadata().putValue("nmc:isDirectory", type.isContainer() ? "true" : "false");

        return result;
    }

    /**
     * Copies the metadata from one ListItem to a new UserItem.
     * @param original the ListItem to copy from
     * @return a UserItem with the same metadata
     */
    @Override
    public UserItem createListItem(ListItem original)
    {
        UserItem result = new UserItemImpl(original.getMetadata());
        return result;
    }

    /**
     * Constructs and initializes a UserItem item using a given bookmark and item class
     * @param bookmark - a string representing the bookmark
     * @param upnpClass - the upnpClass for this bookmark
     * @return a skeleton UserItem object for the bookmark
     */
    @Override
    public UserItem createListItem(Enums.Bookmark bookmark, Enums.UpnpClass upnpClass)
    {
        UserItem result = new UserItemImpl();

        // Set some extra data in case not previously set
        result.getMetadata().putValue("nmc:bookmark", bookmark.toString());
        result.getMetadata().putValue("ObjectClass", upnpClass.toString());
        // The object type comes from the class, so the item looks the same as one made from the
        // type alone.
        result.getMetadata().putValue("ObjectType", upnpClass.getType().toString());
        result.getMetadata().putValue("nmc:isDirectory", upnpClass.isContainer() ? "true" : "false");

        return result;
    }

    /**
     * Constructs a UserItem using a map of property and property value strings.
     * 
     * @param propertyNames A string collection containing property keys.
     * @param propertyValues A string collection containing property values.
     * 
     * @return a UserItem object constructed using the given property maps.
     */
    @Override
    public UserItem createListItem(Collection<String> propertyNames, Collection<String> propertyValues)
    {
        // Names and values are matched by position, so both lists must have the same size. An
        // empty pair gives an item with no metadata.
        if ((propertyNames == null) || (propertyValues == null) || (propertyNames.size() != propertyValues.size()))
        {
            throw new IllegalArgumentException("Invalid property/value lists.");
        }

        UserItem result = new UserItemImpl();
        String[] keys = propertyNames.toArray(new String[propertyNames.size()]);
        String[] values = propertyValues.toArray(new String[propertyValues.size()]);

        for (int i = 0; i < keys.length; ++i)
        {
            // Duplicate names keep the value that appears later in the lists.
            result.getMetadata().putValue(keys[i], values[i]);
        }

        return result;
    }

    /**
     * Creates and fills a UserItem from a given Parcel
     * @param parcel the Parcel to read from
     * @return a UserItem filled with data from the Parcel
     */
    @Override
    public UserItem createListItem(Parcel parcel)
    {
        // Relies on the parcel holding a count followed by key/value string pairs, as
        // ItemParcelCreator reads them.
        return UserItemImpl.CREATOR.createFromParcel(parcel);
    }

    /**
     * Create a BookmarkResolver object
     * 
     * @param bookmark The bookmark to resolve
     * @return A BookmarkResolver object
     */
    @Override
    public BookmarkResolver getBookmarkResolver(Enums.Bookmark bookmark)
    {
        return new BookmarkResolverTask(bookmark);
    }

    /**
     * Returns the properties requested when browsing.
     * 
     * @return a new collection of property keys
     */
    @Override
    public Collection<Enums.MetadataKey> getBrowseProperties()
    {
        // Get the list of property keys as strings.
        Collection<String> propertyStrings = DescriptorEvent.getItemKeys();

        // A new list is built on each call, so changing it does not affect the registered
        // properties.
        Collection<Enums.MetadataKey> result = new LinkedList<Enums.MetadataKey>();
        for (String property : propertyStrings)
        {
            // Convert each MetadataKey from string and add to the result collection.
            result.add(Enums.createMetadataKey(property));
        }

        // Return the list containing metadata keys.
        return result;
    }

    /**
     * Returns the properties requested for devices.
     * @return a new collection of property keys
     */
    @Override
    public Collection<Enums.MetadataKey> getDeviceProperties()
    {
        // Get the list of property keys as strings.
        Collection<String> propertyStrings = DescriptorEvent.getDeviceKeys();

        Collection<Enums.MetadataKey> result = new LinkedList<Enums.MetadataKey>();
        for (String property : propertyStrings)
        {
            // Convert each MetadataKey from string and add to the result collection.
            result.add(Enums.createMetadataKey(property));
        }

        // Return the list containing metadata keys.
        return result;
    }

    @Override
    public BeamInfo getBeamInfo(Intent intent)
    {
        return new BeamIntentInfo(intent, this.getContext());
    }

    private static final String COMPONENT_NAME = "Browse";

    // Provides access to WiFi interface
    @ServiceMember
    public Wifi wifi;

    // Icon resolver registered with the metadata cache
    private IconResolver iconResolver = new IconResolver();

    // Startup service
    @ServiceMember
    public Startup startup;

    // Display metrics needed for bitmap cache
    private DisplayMetrics displayMetrics;

    // Default width for icons
    private int iconWidth;

    // Default height for icons
    private int iconHeight;

    @Override
    public void rescanDevices()
    {
        // Runs on its own thread, so a network callback does not block on the server ioctl.
        // Failures are only logged.
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    Log.i(COMPONENT_NAME, "Starting device rescan.");
                    ServerContext ec = new ServerContext();
                    ec.ioctl("NMCRescan");
                }
                catch (Throwable t)
                {
                    Log.e(COMPONENT_NAME, "Error starting device rescan.", t);
                }
            }
        }).start();
    }

    @Override
    public void onNetworkChanged(String aSsid, String aBssid)
    {
        Log.i(COMPONENT_NAME, "Received network changed to \"" + aSsid + "\" (" + aBssid + ").");

        // If a valid ssid is available, kick off a rescan of devices to pick up servers/renderers on this new
        // network
        if ((aSsid != null) && (aSsid.length() > 0))
        {
            // Force a rescan of connected devices to refresh list on network change
            this.rescanDevices();
        }
    }

    @Override
    public String getExtensionFromMimeType(String mimeType)
    {
        // First attempt lookup in Android native table
        String extension = null;

        if (mimeType != null)
        {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null)
            {
                // Fix known exceptions
                if (extension.equals("mpga"))
                {
                    extension = "mp3";
                }
                else if (extension.equals("qt"))
                {
                    extension = "mov";
                }
                else if (extension.equals("3gpp"))
                {
                    extension = "3gp";
                }
            }
            else
            {
                // No regular match, attempt to complete partial match from mime type string
                String[] types = mimeType.split("/");
                // Only a plain "type/subtype" string is examined; "audio/mp4" is the only fallback
                // that gives a result.
                if (types.length == 2)
                {
                    if (types[0].equals("audio"))
                    {
                        if (types[1].equals("mp4"))
                        {
                            extension = "mp4";
                        }
                    }
                    else
                    {
                        if (types[0].equals("video"))
                        {
                            // No extension derived for video types
                        }
                        else
                        {
                            if (types[0].equals("image"))
                            {
                                // No extension derived for image types
                            }
                        }
                    }
                }
            }
        }

        // Null for a null mime type or one that has no match.
        return extension;
    }

    @Override
    public String getMimeTypeFromExtension(String extension)
    {
        String mimeType = null;
        if (extension != null)
        {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    @Override
    public String getMimeTypeFromUri(String uri)
    {
        String extension = null;
        String mimeType = null;
        if (uri != null)
        {
            // Try to extract extension from uri
            if ((uri != null) && uri.contains("/"))
            {
                String[] segments = uri.split("/");
                if (segments.length > 1)
                {
                    String endSeg = segments[segments.length - 1];
                    if ((endSeg != null) && (endSeg.length() > 0) && endSeg.contains("."))
                    {
                        segments = endSeg.split("\\.");
                        if (segments.length > 1)
                        {
                            extension = segments[segments.length - 1];
                        }
                    }
                }
            }
            if (extension == null)
            {
                // A URI with no extension is looked up as the empty string, not skipped.
                extension = "";
            }
            // Determine mime type from extension returned
            if (extension != null)
            {
                mimeType = this.getMimeTypeFromExtension(extension);
            }
        }
        return mimeType;
    }
}
