/*
 * Stores favorite list items in a Favorites2 database and hands them back as sorted list cursors.
 * doStart must run first: it builds the database from the session's StartupData, and each data
 * method either checks for that database or needs it. Adding or removing a favorite rebuilds every
 * live cursor that getFavorites handed out. Those cursors are tracked through weak references, so
 * they are not kept alive here. Titles and icons for well-known favorite bookmarks are kept in
 * memory and applied when getFavoritesListItem builds a folder item.
 */
package pelmelix.cache;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.pv.cachedb.FavoritesCursor;
import com.pv.cachedb.Favorites2;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.browse.UserItem;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import pelmelix.browse2.UserItemImpl;
import pelmelix.upnp.DescriptorEvent;

public class FavoritesService extends ServiceBase
        implements Favorites {

    /**
     * Null until doStart succeeds. Most methods then return a neutral result. In getFavorites the
     * resulting exception is caught and null is returned.
     */
    private Favorites2 database;

    /**
     * Each FavoritesCursor created by getFavorites is registered here, so notifyCursors can
     * rebuild it after a change.
     */
    private ArrayList<WeakReference<FavoritesCursor>> cursorRefs = new ArrayList<WeakReference<FavoritesCursor>>();
    /**
     * Per-bookmark titles set by setFavoritesTitle and read by getFavoritesListItem; a bookmark
     * with no entry gets no TITLE property.
     */
    private HashMap<Enums.WellKnownBookmark, String> titles = new HashMap<Enums.WellKnownBookmark, String>();
    /**
     * Per-bookmark icons set by setFavoritesIcon; getFavoritesListItem sets an icon only for
     * bookmarks found here.
     */
    private HashMap<Enums.WellKnownBookmark, Drawable> icons = new HashMap<Enums.WellKnownBookmark, Drawable>();

    /**
     * Injected service member; addFavorite reads the icon width and height from it to pick the
     * icon path it stores.
     */
    @ServiceMember
    public Browse browse;

    //------------Constructors------------

    public FavoritesService(ServiceContext context) {
        super(context);
    }

    //------------Favorites------------

    @Override
    protected void doStart() {
        StartupData data = null;
        try {
            if (getServiceInfo() != null) {
                data = (StartupData)getServiceInfo().sessionData;
            }
            // A missing service info or missing data leads to the same NullPointerException. The
            // catch turns it into startFailed, as it does for any failure while creating the
            // database, so startComplete is reached only on success.
            if (data == null) {
                throw new NullPointerException("Favorites startup data can not be null!");
            }

            database = new Favorites2(this.getContext(), data.getDBFileName(), data.getMaxFavoritesDBSize());
            startComplete();
        } catch (Throwable t) {
            startFailed(t);
        }

    }

    @Override
    protected void doStop() {
        // database stays null when doStart failed, so only an existing database is closed;
        // stopComplete runs either way.
        if (database != null) {
            database.close();
        }
        stopComplete();
    }

    @Override
    public long addFavorite(ListItem item) {
        // Stays 0 when there is no database, so callers get 0 rather than a record id.
        long recordId = 0;
        if(item == null) {
            throw new NullPointerException("ListItem to be added as favorite can not be null!");
        }
        // A missing parent device returns -1 without touching the database, while a null item
        // throws.
        if (item.getParentDevice() == null) {
            Log.e("FavoritesModule", "Parent device adding to favorites can not be null!");
            return -1;
        }

        // An item whose bookmark is a WellKnownBookmark with isFavorite() true is refused with -1
        // and not stored.
        if ((item.getBookmark() instanceof Enums.WellKnownBookmark && ((Enums.WellKnownBookmark)item.getBookmark()).isFavorite()))
            return -1;

        int iw = browse.getIconWidth();
        int ih = browse.getIconHeight();
        // The item's ICON metadata path is requested at the Browse service's icon dimensions and
        // stored with the record.
        String icon = ListItemConverter.toMetadata(item).getPath(Enums.Metadata.ICON.toString(), iw, ih);

        if (database != null) {
            database.open();
            // The record is keyed by the item's hash code and parent device, the same pair that
            // isFavorite and deleteFavorite use to find it; type, bookmark and icon path are
            // stored with it.
            recordId = database.addFavorite(item.getHashCode().toString(),
                    item.getType().toString(), item.getBookmark().toString(),
                    icon, item.getParentDevice().toString());
            // Open cursors are rebuilt only when the insert returns a positive id.
            if (recordId > 0) {
                notifyCursors();
            }
        }

        return recordId;
    }

    @Override
    public boolean isFavorite(ListItem item) {
        Log.d("FavoritesModule", "isFavorite");
        boolean isFavorite = false;
        // A null item simply answers false, but an item without a parent device or hash code
        // throws, since both form the lookup key.
        if(item != null) {
            if (item.getParentDevice() == null) {
                throw new NullPointerException("Device connected to can not be null!");
            }

            if (item.getHashCode() == null) {
                throw new NullPointerException("Hash code can not be null!");
            }
            if (database == null) {
                return false;
            }
            database.open();
            Cursor cursor = database.findFavorite(item.getHashCode().toString(), item.getParentDevice().toString());
            // Any returned row for the key counts as a favorite, and the cursor is closed whether
            // or not a row was found.
            if (cursor != null && cursor.getCount() != 0) {
                isFavorite = true;
            }
            if (cursor != null)
                cursor.close();
        }
        return isFavorite;
    }

    @Override
    public boolean deleteFavorite(ListItem item) {
        boolean result = false;
        if(item == null) {
            throw new NullPointerException("ListItem to be deleted from favorites can not be null!");
        }
        // Unlike addFavorite, a missing parent device throws here instead of returning a failure
        // value.
        if (item.getParentDevice() == null) {
            throw new NullPointerException("Device connected to can not be null!");
        }

        if (database != null) {
            Log.d("FavoritesModule", "deleteFavorite");
            database.open();
            result = database.removeFavorite(item.getHashCode().toString(), item.getParentDevice().toString());
            Log.d("FavoritesModule", "deleteFavorite success");
            // Cursors are rebuilt only when the database reports a removal, so deleting an item
            // that was never a favorite leaves them untouched.
            if (result) {
                notifyCursors();
            }
        }

        return result;
    }

    @Override
    public void setFavoritesTitle(Enums.WellKnownBookmark bookmark, String title) {
        if (title == null) {
            throw new IllegalArgumentException("Title can't be null.");
        }

        // A null bookmark sets the same title on every WellKnownBookmark whose isFavorite() is
        // true; a later call with one bookmark overrides only that entry.
        if (bookmark != null) {
            titles.put(bookmark, title);
        }
        else {
            for (Enums.WellKnownBookmark key : Enums.WellKnownBookmark.values()) {
                if (key.isFavorite()) {
                    titles.put(key, title);
                }
            }
        }
    }

    @Override
    public void setFavoritesIcon(Enums.WellKnownBookmark bookmark, Drawable icon) {
        if (icon == null) {
            throw new IllegalArgumentException("Icon can't be null.");
        }

        // Same rule as setFavoritesTitle: a null bookmark applies the icon to every well-known
        // bookmark whose isFavorite() is true.
        if (bookmark != null) {
            icons.put(bookmark, icon);
        }
        else {
            for (Enums.WellKnownBookmark key : Enums.WellKnownBookmark.values()) {
                if (key.isFavorite()) {
                    icons.put(key, icon);
                }
            }
        }
    }

    @Override
    public UserItem getFavoritesListItem(Enums.WellKnownBookmark bookmark, Enums.Bookmark parentDevice) {
        if (bookmark == null) {
            throw new IllegalArgumentException("Bookmark can't be null.");
        }
        if (parentDevice == null) {
            throw new IllegalArgumentException("Bookmark of parent device can't be null.");
        }

        // Builds a directory-type item that carries the bookmark and parent device as strings; a
        // title and icon are added only if they were set earlier.
        UserItem item = new UserItemImpl();

        item.setProperty(Enums.Metadata.BOOKMARK, bookmark.toString());
        item.setProperty(Enums.Metadata.ISDIRECTORY, "true");
        item.setProperty(Enums.Metadata.PARENTDEVICE, parentDevice.toString());
        item.setProperty(Enums.Metadata.OBJECTTYPE, Enums.ObjectType.DIRECTORY.toString());

        if (titles.containsKey(bookmark)) {
            item.setProperty(Enums.Metadata.TITLE, titles.get(bookmark));
        }

        if (icons.containsKey(bookmark)) {
            item.setIcon(icons.get(bookmark));
        }

        return item;
    }

    @Override
    public ListCursor getFavorites(Enums.WellKnownBookmark bookmark, Enums.Bookmark rootDevice) {
        Log.d("FavoritesModule", "getFavorites");
        ListCursor cursor = null;

        try {
            // Argument errors are thrown inside the try, so they too are only logged, and the
            // caller gets null.
            if (rootDevice == null) {
                throw new NullPointerException("Parent Device cannot be null.");
            } else if (bookmark == null) {
                throw new NullPointerException("Well-known boomark for favorites cannot be null.");
            }
            // The cursor's columns are the item keys from DescriptorEvent. Its filter sorts on
            // Title with the "+" direction, and then it loads the rows for this device and
            // bookmark.
            FavoritesCursor c = new FavoritesCursor(DescriptorEvent.getItemKeys().toArray(new String[0]));
            c.setFilter(new MetadataSortComparator("Title", "+"));
            database.open();
            c.loadFavorites(database, rootDevice.toString(), bookmark.toString());
            // The cursor is registered before it is wrapped, so later add and delete calls rebuild
            // it. Only a weak reference is kept, so a cursor the caller drops can still be
            // collected.
            cursorRefs.add(new WeakReference<FavoritesCursor>(c));
            cursor = new ListCursorWrapper(c);
            Log.d("FavoritesModule", "getFavorites success");
        } catch (Exception ex) {
            Log.e("FavoritesModule", "Exception getting favorites: " + ex.toString());
        }
        return cursor;
    }

    @Override
    public void reset() {
        if (database != null) {
            database.reset();
        }
    }

    @Override
    public boolean setMaxFavoritesDBSize(int aSize){
        boolean result = false;
        // Only sizes from 1 to 100 are passed on, and only once the database exists; for example,
        // 0 or 150 returns false and is only logged.
        if(aSize <= 100 && aSize > 0 && database != null) {
            result = database.setMaxSize(aSize);
        } else {
            Log.d("FavoritesModule", "Requested Favorites Size is out of bounds. Seting the default size");
        }
        return result;
    }

    /**
     * Rebuilds the cache of every favorites cursor that is still alive.
     */
    private void notifyCursors() {
        // Cleared references are skipped, so collected cursors cost only the null check.
        for (WeakReference<FavoritesCursor> ref : cursorRefs) {
            if (ref.get() != null) {
                ref.get().rebuildCache();
            }
        }
    }

}
