package pelmelix.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListStateInfo;

import pelmelix.cache2.DirectoryCacheTask;
import pelmelix.control.NmcControls;
import pelmelix.cursor.CacheCursor;

/**
 * List of renderers currently on the network. Either uses an existing renderer cache or creates
 * its own and copies the items of the existing one into it.
 */
public final class RendererList extends ManagedDeviceList {

    public RendererList(DirectoryCacheTask devices3, boolean createNew,
                        AdapterView<? extends Adapter> view, long timeoutMillis, CellInfo aux, ListStateInfo loading, ListStateInfo error,
                        ListStateInfo showEmptyStateInfo) throws Exception {
        super(view, timeoutMillis, aux, loading, error, showEmptyStateInfo);
        // Sharing an existing cache avoids a second cache; createNew forces a private cache so
        // per-list filters do not affect the shared one.
        if (devices3 != null && !createNew) {
            //Set up list with existing devices
            setup(devices3, false, Enums.ObjectType.RENDERER);
        } else {
            //Create a new cache for this list and transfer items if need be.
            final String[] renderers = BaseDeviceService.getDeviceNames();
            // The private cache is built from the current device names and starts without the
            // shared cache's items.
            final DirectoryCacheTask newRenderers = new DirectoryCacheTask(renderers);
            this.setup(newRenderers, true, Enums.ObjectType.RENDERER);
            if (devices3 != null) {
                // The shared cache's items are copied so the new list is not empty until discovery
                // repeats; onCursorAttached adds them.
                loadFromCursor(devices3);
            }
        }
        // Always triggers a network rescan so both shared and private lists pick up newly
        // appearing renderers.
        NmcControls.rescanNetwork();
    }

    @Override
    protected final void onCursorAttached(CacheCursor newCursor) throws Exception {
        //Either transfer the loaded items to the new cursor or reload the directory.
        if (getLoadedItems() != null) {
            ((DirectoryCacheTask) newCursor).addItems(getLoadedItems());
        } else {
            // With nothing copied from a previous cursor, the directory is reloaded to fill the
            // new cursor.
            DirectoryCacheTask renderers3 = (DirectoryCacheTask) newCursor;
            renderers3.reload();
        }
    }

}
