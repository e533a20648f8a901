package com.pv.twonkysdk.browse;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.beam.BeamInfo;
import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.persistence.ImageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Provides methods for browsing items from Twonky servers.
 */
@ServiceInterface(defaultSessionDataType = Browse.StartupData.class, sessionDataType = Browse.StartupData.class)
public interface Browse {
    /**
     * Supplies icons for list items; implementations are listed through getBrowseIconProviders and
     * getDeviceIconProviders.
     */
    interface IconProvider {
        /**
         * Gets an Icon for a ListItem.
         * 
         * @param item
         *            - ListItem to get an icon for.
         * @param width
         *            - width of the image.
         * @param height
         *            - height of the image.
         * @return Drawable scaled down to the width/height supplied.
         */
        public Drawable getIcon(ListItem item, int width, int height);
    }

    /**
     * Session setup for the browse service: which metadata keys to request for devices and browse
     * items, and the icon size to use.
     */
    public static class StartupData {
        private Collection<Enums.MetadataKey> deviceProperties;
        private Collection<Enums.MetadataKey> browseProperties;
        /**
         * Default icon size of 72 x 72, kept when the caller passes zero.
         */
        private int iconWidth = 72;
        private int iconHeight = 72;

        public StartupData() {
            // Copies are made so that adding properties never writes into the shared default key
            // arrays; the fixed-size list from Arrays.asList would also reject add().
            deviceProperties = new ArrayList<Enums.MetadataKey>(Arrays.asList(Enums.DEVICE_KEYS));
            browseProperties = new ArrayList<Enums.MetadataKey>(Arrays.asList(Enums.BROWSE_KEYS));
        }

        /**
         * Like the no-argument constructor, this one fills the property collections with the
         * default keys before applying the icon size.
         */
        public StartupData(int width, int height) {
            this();
            // Zero means "keep the default", so new StartupData(0, 48) gives a 72 x 48 icon;
            // negative values are stored as given.
            if (width != 0) {
                iconWidth = width;
            }
            if (height != 0) {
                iconHeight = height;
            }
        }

        /**
         * Gets the width
         */
        public int getIconWidth() {
            return iconWidth;
        }

        /**
         * Gets the height
         */
        public int getIconHeight() {
            return iconHeight;
        }

        /**
         * Adds a property to the device properties.
         */
        public void addDeviceProperty(Enums.MetadataKey col) {
            // Duplicates are not checked, so adding the same key twice stores it twice.
            deviceProperties.add(col);
        }

        /**
         * Adds a property to the browse properties.
         */
        public void addBrowseProperty(Enums.MetadataKey col) {
            browseProperties.add(col);
        }

        /**
         * Returns the live collection, so changes made by the caller are seen by this object.
         */
        public Collection<Enums.MetadataKey> getDeviceProperties() {
            return deviceProperties;
        }

        public Collection<Enums.MetadataKey> getBrowseProperties() {
            return browseProperties;
        }
    }

    /**
     * Creates a {@link BookmarkResolver} for a bookmark. Either a ListItem is returned by {@link BookmarkResolver#getListItem()}, 
     * or {@link BookmarkResolver#getListItem()} is null.
     * @param bm - Dereference this.
     * @return BookmarkResolver
     */
    public BookmarkResolver getBookmarkResolver(Enums.Bookmark bm);

    /**
     * Create a ListItem from the given Bookmark.
     * 
     * @param bm
     *            The bookmark to create a ListItem from.
     * @param objectType
     *            The object type of the bookmark.
     * @return The created ListItem.
     */
    public UserItem createListItem(Enums.Bookmark bm, Enums.ObjectType objectType);

    /**
     * Create a ListItem from the given Bookmark.
     * 
     * @param bm
     *            The bookmark to create a ListItem from.
     * @param upnpClass
     *            The UPnP class of the bookmark.
     * @return The created ListItem.
     */
    public UserItem createListItem(Enums.Bookmark bm, Enums.UpnpClass upnpClass);

    /**
     * Create a ListItem from the given list entry.
     * 
     * @param item the list entry to create a ListItem from.
     * @return The created ListItem.
     */
    public UserItem createListItem(ListItem item);

    /**
     * Creates a ListItem with the given collection of columns and values.
     * 
     * @param columns
     *            to create the ListItem with.
     * @param values
     *            for the columns.
     * @return the new ListItem.
     */
    public UserItem createListItem(Collection<String> columns, Collection<String> values);

    /**
     * Creates a ListItem from a {@link Parcel}.
     * 
     * @return the new ListItem.
     */
    public UserItem createListItem(Parcel parcel);

    /**
     * Creates an empty UserListCursor.
     * 
     * @return the new empty UserListCursor.
     */
    public UserListCursor createListCursor() throws Throwable;

    /**
     * Creates an empty UserList.
     * 
     * @return the new empty UserList.
     */
    public UserList createList(AdapterView<? extends Adapter> view, CellInfo cellInfo) throws Throwable;

    /**
     * Adds the resource for the Drawable to be used for the given object type.
     * 
     * @param objectType
     *            The object type to use this resource for.
     * @param icon
     *            The resource to use.
     */
    public void addIcon(Enums.ObjectType objectType, int icon);

    /**
     * Adds the resource for the Drawable to be used for the given UPnP class.
     * 
     * @param upnpClass
     *            UpnpClass to use with this resource.
     * @param icon
     *            The resource to use.
     */
    public void addIcon(Enums.UpnpClass upnpClass, int icon);

    /**
     * Adds the Drawable to be used when no other icon can be found for a ListItem.
     * 
     * @param icon
     *            The resource to use.
     */
    public void addFallbackIcon(int icon);

    /**
     * Enables or disables overriding of vendor icons.
     * 
     * @param enable
     *            Boolean to enable or disable.
     */
    public void overrideVendorIcons(boolean enable);

    /**
     * Executes the scan for any new devices.
     */
    public void rescanDevices();

    /**
     * Retrieves an appropriate mime type for a uri
     * 
     * @param type
     *            The uri to query for mime type
     * @return the mime-type or null
     */
    public String getMimeTypeFromUri(String type);

    /**
     * Retrieves an appropriate mime type for a file extension
     * 
     * @param extension
     *            The extension to query for
     * @return the mime-type or null
     */
    public String getMimeTypeFromExtension(String extension);

    /**
     * Retrieves an appropriate file extension for a mime type
     * 
     * @param mimeType
     *            The mime type to query for
     * @return the extension, or null
     */
    public String getExtensionFromMimeType(String mimeType);

    /**
     * Extracts beam details from the given Intent.
     */
    public BeamInfo getBeamInfo(Intent intent);

    public int getIconWidth();

    public int getIconHeight();

    /**
     * Sets the icon size later read back by getIconWidth and getIconHeight.
     */
    public void setIconSize(int w, int h);

    /**
     * Fetches an existing list of metadatakeys wanted by the owner
     * 
     * @return list of metadata
     */
    public Collection<Enums.MetadataKey> getDeviceProperties();

    /**
     * Fetches an existing list of metadatakeys wanted by the owner
     * 
     * @return list of metadata
     */
    public Collection<Enums.MetadataKey> getBrowseProperties();

    /**
     * Returns a list of registered browse icon providers.
     */
    public List<IconProvider> getBrowseIconProviders();

    /**
     * Returns a list of registered device icon providers.
     */
    public List<IconProvider> getDeviceIconProviders();

    /**
     * Sets the image cache used by this service.
     */
    public void setImageCache(ImageCache cache);
}
