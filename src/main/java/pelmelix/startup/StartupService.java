/*
 * Starts the SDK's core runtime and reports library versions. doStart reads StartupData from the
 * service info and sets the debug logging and instrumentation flags from it. It then creates the
 * NMC singleton, and only after that sends the logging ioctls through setLoggingEnabled. It
 * reports either startComplete or startFailed. doStop destroys NMC, reports the stop and then runs
 * the shutdown observers. getLibraryVersion reads the NMC version through a JNI ioctl. It also
 * loads LocalServer briefly, without starting or requiring it, to add the TMS version when that
 * server exposes one.
 */
package pelmelix.startup;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.NMCSingleton;
import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceLoader;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.startup.Startup;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.DebugFlags;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import app.localserver.TmsServerInfo;

import java.util.HashMap;
import java.util.Set;

import pelmelix.api.VoidService;
import pelmelix.upnp.ServerContext;

public class StartupService extends ServiceBase implements Startup
{

    public StartupService(ServiceContext i_ServiceContext)
    {
        super(i_ServiceContext);
    }
    
    @ServiceMember
    public VoidService activation;
    
    @Override
    protected void doStart()
    {
    	Startup.StartupData sessionData = null;
        // sessionData is assigned inside the condition, so it stays null when there is no service
        // info or no session data.
        if ((getServiceInfo() != null) &&
            (sessionData = (StartupData) getServiceInfo().sessionData) != null)
        {
            boolean value = sessionData.isLoggingEnabled();
            if (DebugFlags.loggingEnabled && !value)
                Log.d(KTag, "Disabling SDK logging.");
            DebugFlags.loggingEnabled = value;
            if (!DebugFlags.loggingEnabled && value)
                Log.d(KTag, "Enabling SDK logging.");
        }

        // Only the SessionData subclass carries the instrumentation flag. A plain StartupData or a
        // null leaves DebugFlags.instrumentationEnabled unchanged, because instanceof is false for
        // null.
        if (sessionData instanceof SessionData)
        {
            DebugFlags.instrumentationEnabled = 
                    ((SessionData) sessionData).getEnabled();
        }

        try
        {
            Log.d(KTag, "Creating NMC");
            NMCSingleton.getInstance();
            // Logging ioctls are sent only after NMC is created, and only when session data
            // exists.
            if (sessionData != null)
                setLoggingEnabled(sessionData.isLoggingEnabled());
        }
        catch (NMCException e)
        {
            Log.e(KTag, "Error creating NMC");
            e.printStackTrace();
            // The return skips startComplete, so each start reports exactly one of startFailed or
            // startComplete.
            startFailed(e);
            return;
        }

        Log.d(KTag, "Startup module loaded.");
        startComplete();
    }

    @Override
    protected void doStop()
    {
        NMCSingleton.destroy();
        Log.d(KTag, "Startup module unloaded.");
        stopComplete();
        // Shutdown observers are notified last, after NMC has been destroyed and the stop has been
        // reported.
        m_ShutdownList.getProxy().run();
    }
    
    public static final class SessionData extends StartupData
    {
        private boolean enabled = false;
        public final boolean getEnabled()
        {
            return this.enabled;
        }
    }

    @Override
    public boolean isLoggingEnabled()
    {
        return DebugFlags.loggingEnabled;
    }

    @Override
    public void setLoggingEnabled(boolean i_Value)
    {
        try
        {
            if (isLoggingEnabled() && !i_Value)
                Log.d(KTag, "Disabling SDK logging.");
            // The flag is updated before the ioctls, so if an ioctl throws NMCException the flag
            // keeps the new value and the catch only logs the error.
            DebugFlags.loggingEnabled = i_Value;

            // Set the log level
            int logLevel = 2;
            // These defaults (level 2, source 1, no file) apply when there is no session data.
            int logSource = 1;
            String logFilename = null;
    		
    		Startup.StartupData sessionData = null;
    		sessionData = (StartupData) getServiceInfo().sessionData;
    		if (sessionData != null)
    		{
    			logLevel = sessionData.getLoggingLevel();
    			logSource = sessionData.getLoggingSource();
    			logFilename = sessionData.getLogFile();
    		}

            ServerContext serverContext = new ServerContext();
            // For example, enabling with a session level of 4 sends "SetLogLevel 4". Disabling
            // sends "SetLogLevel 5", "SetLogSource 0" and "SetLogFilename /dev/null", whatever the
            // session data says.
            serverContext.ioctl("SetLogLevel " + ((i_Value) ? logLevel : 5));
            serverContext.ioctl("SetLogSource " + ((i_Value) ? logSource : 0));
            // If logging is enabled but no file name was given, the output still goes to
            // /dev/null.
            serverContext.ioctl("SetLogFilename " +
                    ((i_Value && (logFilename != null)) ? logFilename : "/dev/null"));

            if (!isLoggingEnabled() && i_Value)
                Log.d(KTag, "Enabling SDK logging.");
        }
        catch (NMCException e)
        {
            Log.e(KTag, "Error setting log level: " + e);
        }
    }

    @Override
    public Set<Runnable> getShutdownObservers()
    {
        return m_ShutdownList;
    }

    @Override
    public HashMap<LibraryKey, String> getLibraryVersion()
    {
        HashMap<LibraryKey, String> retMap = new HashMap<LibraryKey, String>();

        // Get NMC version
        tm_string_class_j lNMCVersion =
                new tm_string_class_j(new String());
        // The ioctl writes the version into lNMCVersion.Value, which is then stored under the NMC
        // key.
        tm_dms_cp_j.tm_dmscp_ioctl_jni(
                new tm_int32_class_j(0).Value,
                KGetNMCVersion,
                0,
                lNMCVersion);
        retMap.put(LibraryKey.NMC, lNMCVersion.Value);

        // Get TMS version if possible
        ServiceDependencies.SimpleDependencies dependencies = 
        		new ServiceDependencies.SimpleDependencies(LocalServer.class);

        // Neither start nor require the local server
        dependencies.setShouldStartIfNeeded(0,false);
        // Index 0 is the LocalServer dependency. Marking it neither started nor required lets the
        // load proceed without it, so getService(0) may yield null.
        dependencies.setRequired(0,false);

        final ServiceLoader loader = new ServiceLoader(getContext(), dependencies);
        loader.load(null,false,false);
        
        LocalServer localServer = (LocalServer)dependencies.getService(0);
        // The instanceof check also covers null, so the TMS entry is added only when a server
        // implementing TmsServerInfo returns a non-null version.
        if ((localServer instanceof TmsServerInfo))
        {
        	String version = ((TmsServerInfo) localServer).getVersion();
        	if (version != null)
        	{
	            retMap.put(Startup.LibraryKey.TMS,version);
	            Log.d(KTag, "TMS version = " + version);
        	}
        }

        // The loader is unloaded only after the version has been read from the server it provided.
        loader.unload(false);
        
        // The map always has an NMC entry; the TMS entry is present only when it could be found.
        return retMap;
    }

    /*
     * Internal implementation       
     */
    
    /**
     * IOCTL constants
     */
    private static final String KGetNMCVersion = "GetNMCVersion";

    /**
     * Log tag
     */
    private static final String KTag = "Startup";
    
    /*
     * A Set containing the shutdown observers' runnable.  
     */
    private ObserverSet<Runnable> m_ShutdownList = 
            new ObserverSet<Runnable>(Runnable.class, (byte) 0);
}
