/*
 * Provides the Library entry points: display lists, cursors for a navigation descriptor, and query
 * objects. Lists are LocalLibraryList instances that keep this service as their owner, so they can
 * reach its servers, favorites and localServer fields. Cursors come from the favorites service
 * when the well-known bookmark is a favorite. Otherwise they come from a BookmarkCacheTask loaded
 * with the keys from getMetadataKeys.
 */
package pelmelix.library;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.library.Library;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryQuery;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.task.TaskManager;

import java.util.Collection;

import pelmelix.cache2.BookmarkCacheTask;
import pelmelix.upnp.DescriptorEvent;

public class LibraryService  extends ServiceBase implements Library
{
	@ServiceMember
	public Servers servers;

	@ServiceMember
	public Favorites favorites;

	@ServiceMember
	public Browse browse;

	@ServiceMember
	public TaskManager taskMgr;

	/**
	 * Marked required=false, so this can be null, and callers check it before use.
	 */
	@ServiceMember(required=false)
	public LocalServer localServer;

    public LibraryService(ServiceContext serviceContext) {
        super(serviceContext);
    }

	@Override
    public LibraryList getLibraryList(final AdapterView<? extends Adapter> displayView, final NavigationInfo info, final CellInfo cellInfo,
    		final ListStateInfo loadingStateInfo, final ListStateInfo errorStateInfo, final ListStateInfo emptyStateInfo) throws Throwable {

		LibraryList list = new LocalLibraryList(this, displayView, info, cellInfo,
        		loadingStateInfo, errorStateInfo, emptyStateInfo, favorites);

        return list;
    }

	@Override
	public ListCursor getLibraryCursor(final NavigationInfo info) throws Throwable {

		ListCursor cursor;

		// The favorite check comes first, so a favorite well-known bookmark ignores the other
		// loading paths.
		if (info.getWellKnownBookmark() != null && info.getWellKnownBookmark().isFavorite()) {
			cursor = favorites.getFavorites(info.getWellKnownBookmark(), info.getBookmark());
		}
		else {
			BookmarkCacheTask context = new BookmarkCacheTask(getMetadataKeys());
			// With both bookmarks, the bookmark is loaded scoped within the well-known one. With
			// only a bookmark, it is loaded directly. A well-known bookmark alone, or neither,
			// throws.
			if (info.getWellKnownBookmark() != null && info.getBookmark() != null) {
				context.loadScoped(
					info.getBookmark().toString(), info.getWellKnownBookmark().toString());
			}
			else if (info.getBookmark() != null) {
				context.loadBookmark(info.getBookmark().toString());
			}
			else {
				throw new IllegalArgumentException("Navigation info could not be resolved.");
			}

			// This exposes the cache task through the ListCursor interface.
			cursor = new ListCursorWrapper(context);
		}

		return cursor;
	}

	@Override
	public LibraryQuery getQuery(final Enums.MetadataKey field, final LibraryQuery.Operator op, final String val) {
		return new LibraryQueryImpl(field, op, val);
	}

	/**
	 * Get all metadata keys that the library list should load.
	 *
	 * @return An array of metadata keys.
	 */
	public static String[] getMetadataKeys() {

		// The array is sized to the collection, so toArray fills it rather than allocating
		// another.
		final Collection<String> metadataKeys = DescriptorEvent.getItemKeys();
		return metadataKeys.toArray(new String[metadataKeys.size()]);
	}
}
