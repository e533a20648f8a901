package app.localserver;

import com.pv.tmsutil.TMSMonitor;

/**
 * Internal interface to be implemented by TMS local server contexts.
 */
public interface TmsServerInfo
{
    /**
     * @return The server monitor.
     */
    TMSMonitor getMonitor();

    /**
     * @return The server's version number.
     */
    String getVersion();
}
