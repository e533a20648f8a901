/*
 * Shows the WebDAV shares found by a WebdavDiscovery cursor in a managed device list of
 * WEBDAV_SHARE objects. When a cursor is attached, it is filled from items the list has already
 * loaded. Otherwise it is reloaded, which registers it for wifi changes and starts discovery if
 * wifi is connected.
 */
package pelmelix.contentsync;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListStateInfo;

import pelmelix.cursor.CacheCursor;
import pelmelix.devices.ManagedDeviceList;

public final class WebdavListView extends ManagedDeviceList
{
    public WebdavListView(WebdavService service, AdapterView<? extends Adapter> listView,
                          long timeoutMillis, CellInfo cellInfo, ListStateInfo loadingInfo, ListStateInfo emptyList, ListStateInfo error)
            throws Exception
    {
        super(listView, timeoutMillis, cellInfo, loadingInfo, emptyList, error);
        setup(new WebdavDiscovery(service, WebdavService.getSharePaths()), true, Enums.ObjectType.WEBDAV_SHARE);
    }

    /**
     * The casts assume that every attached cursor is a WebdavDiscovery, like the one the
     * constructor passes to setup.
     */
    @Override
    protected final void onCursorAttached(CacheCursor newCursor) throws Exception
    {
        // Fill the cursor from already loaded items, otherwise start loading it.
        if (getLoadedItems() != null)
            ((WebdavDiscovery)newCursor).addItems(getLoadedItems());
        else
            ((WebdavDiscovery)newCursor).reload();
    }
}
