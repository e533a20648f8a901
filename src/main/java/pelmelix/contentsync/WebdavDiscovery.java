package pelmelix.contentsync;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Log;

import java.io.IOException;
import java.util.LinkedList;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cursor.MetadataCursor;
import pelmelix.ssdp.DeviceInfo;
import pelmelix.ssdp.ServiceListener;
import pelmelix.ssdp.SsdpDiscovery;

/**
 * Cursor listing the WebDAV shares found on the current wifi network. The
 * discovery is restarted whenever the network changes.
 */
public final class WebdavDiscovery extends MetadataCursor
        implements Wifi.WifiObserver, ServiceListener
{
    private WebdavService service;
    private SsdpDiscovery discovery;

    public WebdavDiscovery(WebdavService service, String[] columns) throws Exception
    {
        super(columns);

        if (service == null)
            throw new IllegalArgumentException("Service can't be null.");

        // wifi
        this.service = service;
    }

    @Override
    public final void reload() throws Exception
    {
        // Registers for network changes before loading, and only starts a discovery when wifi is
        // connected; otherwise a later connect will start it.
        service.wifi.getObservers().add(this);
        super.reload();
        getCache().reload();
        if (service.wifi.isWifiConnected())
            rebuildCache();
    }

    @Override
    public final void finalize()
    {
        super.finalize();
        close();
    }

    @Override
    public final void close()
    {
        super.close();

        // stop discovery
        Log.d("Webdav", "Close the Receiver");
        service.wifi.getObservers().remove(this);
        // Removing the observer before the discovery stops keeps a network change from starting a
        // new discovery on a closed cursor.
        stopDiscovery();
    }

    /**
     * Called when a WebDAV server is found; adds one cache row per share.
     */
    @Override
    public final void onServiceAdded(DeviceInfo info)
    {
        Log.i("Webdav", "WebDAV server found.");
        if (getCache() != null)
        {
            if (info != null && info.sharePaths != null)
            {
                Log.i("Webdav", "WebDAV server Name=\"" + info.serverName + "\", IP=" + info.hostName);
                for (String sharePath : info.sharePaths)
                {
                    /*
                     * Validate and parse the WebDAV service information
                     * received just now.
                     */
                    String baseUrl;
                    // The info == null check always fails here, since info was already checked
                    // before the loop.
                    if (   info == null
                            || info.hostName == null
                            || info.rootPath == null
                            || sharePath == null)
                        baseUrl = null;
                    else
                        baseUrl = info.hostName+":"+info.rootPath+sharePath;
                    if (baseUrl != null)
                    {

                        ImageCache2 tmp = new ImageCache2(null);
                        String serverName = info.hostName;
                        // matches() needs the whole name to equal "WebdavServer", and in that case
                        // the host name is used instead.
                        if (info.serverName != null && !info.serverName.matches("WebdavServer"))
                            serverName = info.serverName;

                        Log.i("Webdav", "Device name = " + serverName);

                        tmp.putValue("friendlyName", serverName);
                        tmp.putValue("nmc:bookmark", sharePath);
                        tmp.putValue("ObjectType", Enums.ObjectType.WEBDAV_SHARE.toString());
                        tmp.putValue("baseURL", baseUrl);
                        getCache().addItem(tmp);
                        continue;
                    }

                    Log.e("Webdav", "WebDAV share info could not be parsed.");
                }
            }
            else
                Log.e("Webdav", "WebDAV share info could not be parsed.");
        }
        else
            Log.e("Webdav", "Cache not created.");
    }

    /**
     * Called when a WebDAV server is lost; removes all rows of that server.
     */
    @Override
    public final void onServiceRemoved(DeviceInfo info)
    {
        Log.i("Webdav", "WebDAV server lost.");
        if (getCache() != null)
        {
            if (info != null && info.sharePaths != null)
            {
                Log.i("Webdav", "WebDAV server Name=\"" + info.serverName + "\", IP=" + info.hostName);

                String serverName = info.hostName;
                if (info.serverName != null && !info.serverName.matches("WebdavServer"))
                    serverName = info.serverName;

                Log.i("Webdav", "Device name = " + serverName);
                // Rows are matched by display name, so shares from different servers that have the
                // same friendly name are removed together.
                // Deletes may run later on the UI thread, so the rows are found first and deleted
                // from the last one down, which keeps the earlier indexes valid.
                LinkedList<Integer> rows = new LinkedList<Integer>();
                for (int rowId = getCache().findIndex("friendlyName", serverName); rowId != -1;
                        rowId = getCache().findIndex("friendlyName", serverName, rowId + 1))
                    rows.addFirst(rowId);
                for (int rowId : rows)
                {
                    Log.i("Webdav", "delete item");
                    getCache().deleteItem(rowId);
                }

            }
            else
                Log.e("Webdav", "WebDAV share info could not be parsed.");
        }
        else
            Log.e("Webdav", "Cache not created.");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pv.twonkysdk.wifi.Wifi.WifiObserver#onNetworkChanged(java.lang.String, java.lang
     * .String)
     */
    @Override
    public final void onNetworkChanged(String networkSSID, String networkBSSID)
    {
        /*
         * If the network changed, stop the running discovery and remove all
         * old entries from the share list, since they (probably) belong to
         * another network.
         */
        stopDiscovery();
        // The old rows are flushed even when the new network is the placeholder disconnect value.
        flush();

        /*
         * If the application is connected to a new wifi network which may
         * provide WebDAV servers, initiate a discovery for WebDAV servers in
         * this network.
         */
        if (!networkBSSID.equals("--.--.--.--.--.--"))
            rebuildCache();
    }

    /**
     * Starts a new discovery that reports found and lost servers to this cursor.
     */
    private void rebuildCache()
    {
        // Any previous discovery must be stopped first, or it keeps running without a reference.
        stopDiscovery();
        discovery = new SsdpDiscovery();
        discovery.addServiceListener(this);
        discovery.start();
    }

    /**
     * Closes the running discovery, if any.
     */
    private void stopDiscovery()
    {
        if (discovery != null)
        {
            try
            {
                discovery.close();
            }
            catch (IOException e)
            {
                Log.e("Webdav", "Error closing receiver: "+e);
            }
            discovery = null;
        }
    }
}
