package pelmelix.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListStateInfo;

import pelmelix.cache2.PlaylistCacheTask;
import pelmelix.control.NmcControls;
import pelmelix.cursor.CacheCursor;

/**
 * List of servers currently on the network. Either uses an existing server cache or creates its
 * own and copies the items of the existing one into it.
 */
public final class ServerList extends ManagedDeviceList {

    public ServerList(PlaylistCacheTask devices, boolean createNew, AdapterView<? extends Adapter> view,
                      long timeoutMillis, CellInfo aux, ListStateInfo loading, ListStateInfo error,
                      ListStateInfo showEmptyStateInfo) throws Exception {
        super(view, timeoutMillis, aux, loading, error, showEmptyStateInfo);
        // Same rule as for renderers: a private cache is made when requested or when no shared
        // cache exists.
        if (devices != null && !createNew) {
            //Set up list with existing servers
            setup(devices, false, Enums.ObjectType.SERVER);
        } else {
            //Create a new cache for this list and transfer items if need be.
            final String[] servers = BaseDeviceService.getDeviceNames();
            final PlaylistCacheTask newServers = new PlaylistCacheTask(servers);
            this.setup(newServers, true, Enums.ObjectType.SERVER);
            if (devices != null) {
                // Copies the existing servers so the new list can be shown ready without waiting
                // for a new discovery.
                loadFromCursor(devices);
            }
        }
        // Always rescans so servers appearing later are discovered for this list too.
        NmcControls.rescanNetwork();
    }

    @Override
    protected final void onCursorAttached(CacheCursor newCursor) throws Exception {
        //Either transfer the loaded items to the new cursor or reload the directory.
        if (getLoadedItems() != null) {
            ((PlaylistCacheTask) newCursor).addItems(getLoadedItems());
        } else {
            // No items were carried over, so the new cursor is filled by reloading its directory.
            PlaylistCacheTask servers = (PlaylistCacheTask) newCursor;
            servers.reload();
        }
    }

}
