/*
 * Adapts a separately running media server to the LocalServer and TmsServerInfo interfaces. The
 * server is driven only by Intents sent with startService to services in the app's own package,
 * and its state comes back through TMSMonitor listener callbacks. doStart creates the monitor and
 * a BeamProxy. The callbacks then set or clear rpcUrl, which is the single flag that isRunning
 * reads, and forward each event to the registered ServerObservers. Queries go either through
 * static TMSMonitor HTTP helpers or through ShareSettingsHelper calls against rpcUrl, so nearly
 * every query checks isRunning first and returns null, false, an empty collection or defaults when
 * it is false.
 */
package app.localserver;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.server.LocalShareSettings;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;
import pelmelix.beam.BeamProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

public class LocalServerImpl extends ServiceBase implements TMSMonitor.Listener, LocalServer, TmsServerInfo {
   public static final String TAG = "LocalServer";
   
   /**
    * Holds the server's RPC endpoint. A non-null value is what isRunning treats as "running".
    * onServerStarted and onServerRestarted set it. stopServer, restartServer and
    * onServiceRestarted clear it. doStart never sets it.
    */
   private String rpcUrl;
   
   /**
    * langResId and privacyFlag come from the session StartupData in doStart and are passed as
    * extras in every startServer request. setServerPrivacyFlag also overwrites privacyFlag.
    */
   private int langResId;
   private String privacyFlag;
   /**
    * Stored by setServerData and not read anywhere in this class.
    */
   private Bundle serverData;
   
   /**
    * Created in doStart and nulled in doStop, so any use outside that window must check for null.
    * The isRunning() guards alone do not ensure it is non-null.
    */
   private TMSMonitor monitor;
   /**
    * These service members are never assigned in this class. wifi is read by
    * getDefaultShareSettings, startup by startServer and taskMgr by onScanStarted2, so those calls
    * need them populated first.
    */
   @ServiceMember public Wifi wifi;
   @ServiceMember public Startup startup;
   @ServiceMember public Servers servers;
   @ServiceMember public TaskManager taskMgr;

   /**
    * Every server callback is broadcast through getProxy() to all registered observers.
    * getServerObservers hands out this same set, so callers add and remove observers on it
    * directly.
    */
   private ObserverSet<ServerObserver> serverObservers =
         new ObserverSet<ServerObserver>(ServerObserver.class, (byte) 0);

   /**
    * Set to true when a restart is requested or reported, and reset to false only by
    * onServerStarted. isRestarting reports it.
    */
   private boolean restarting = false;
   
   /**
    * These counts stay 0 until the first onScanComplete, which overwrites all three from the scan
    * Intent's extras.
    */
   private int musicShareCount = 0;
   private int videoShareCount = 0;
   private int photoShareCount = 0;
   
   public LocalServerImpl(ServiceContext ctx) {
      super(ctx);
   }

   @Override
   protected void doStart() {
      try {
         StartupData sessionData;
         // Without service info, or without session data, langResId keeps 0 and privacyFlag keeps
         // null. Those values are then sent as-is in startServer extras.
         if (getServiceInfo() != null) {
            sessionData = (StartupData)getServiceInfo().sessionData;
         }
         else {
            sessionData = null;
         }
         
         if (sessionData != null) {
            langResId = sessionData.getSupportedLangStringResId();
            privacyFlag = sessionData.getPrivacyPolicyFlag();
         }
         
         // The listener is registered before startComplete, so server events that arrive
         // afterwards reach this object's callbacks.
         monitor = new TMSMonitor(getContext());
         monitor.addListener(this);
         
         // The null check keeps a single BeamProxy across repeated starts. doStop nulls it, so the
         // next doStart creates a new one.
         if (beamProxy == null) {
            Log.i(TAG, "Starting BeamProxy.");
            beamProxy = new BeamProxy(getContext());
            beamProxy.start();
            Log.i(TAG, "BeamProxy started. RPC URL=" + beamProxy.getRpcUrl() + ".");
         }
         
         startComplete();
      }
      catch (Throwable e) {
         startFailed(e);
      }
   }
    
   @Override
   protected void doStop() {
      // stopServer must run before the monitor is torn down. It only sends the stop Intent while
      // rpcUrl is set, and it clears rpcUrl on success.
      stopServer();
      
      // Removing the listener before stopping the monitor means no further callbacks can modify
      // rpcUrl or notify observers after shutdown.
      if (monitor != null) {
         monitor.removeListener(this);
         monitor.stop();
         monitor = null;
      }
      
      if (beamProxy != null) {
         // Tell the BeamProxy not to kill the TMS service.
         
         final boolean killTms = false;
         Log.i(TAG, "Stopping BeamProxy: kill=" + killTms + ".");
         // Passing false stops the proxy while leaving the server service itself alive.
         beamProxy.stop(killTms);
         beamProxy = null;
      }      
      stopComplete();
   }
   
   @Override
   public String getContentDirectory() {
      // rpcUrl is used directly as the running check here. Null is returned, and an error is
      // logged, when the server has not started.
      String result = null;
      if (rpcUrl != null) {
         result = ShareSettingsHelper.fetchSettingsFromServer(rpcUrl)
               .toString();
      }
      else {
         Log.e(TAG , "Error getting content directory: server not running.");
      }
      return result;
   }

   @Override
   public String getLocalFileUrl(String objectId) {
      String result = null;
      // Each lookup path maps OutOfMemoryError and HttpException to a null result and a log line.
      // A null return covers both "not running" and "request failed".
      if (isRunning()) {
         try {
            result = TMSMonitor.getPath(objectId);
         }
         catch (OutOfMemoryError e) {
            Log.e(TAG , "Error getting file URL - Out Of Memory");
         } catch (HttpException e) {
            Log.e(TAG , "Error getting file URL - HTTP exception");
         }
          
      }
      else {
         Log.e(TAG , "Error getting local file URL: server not running.");
      }
      return result;
   }

   @Override
   public String getLocalFileObjectID(String url) {
      String result = null;
      if (isRunning()) {
         try {
            // Inverse of getLocalFileUrl: it shares the file at the given URL and returns the
            // server's object ID for it, or null on any failure.
            result = TMSMonitor.shareLocalFile(url);
         }
         catch (OutOfMemoryError e) {
            Log.e(TAG , "Error getting file URL - Out Of Memory");
         } catch (HttpException e) {
            Log.e(TAG , "Error getting file URL - HTTP exception");
         }
         
      }
      else {
         Log.e(TAG , "Error getting local file Object ID: server not running.");
      }
      return result;
   }

   @Override
   public NetworkInfo getNetworkInfo() {
      // A fresh snapshot is taken on every call, so a later network change is not reflected in
      // objects returned earlier.
      return new NetworkInfoImpl(ShareSettingsHelper.getNetworkId(getContext()));
   }

   @Override
   public Set<ServerObserver> getServerObservers() {
      // The live observer set is returned, not a copy.
      return serverObservers;
   }

   @Override
   public String getServerName() {
      String result = null;
      if (isRunning()) {
         // Returns null when not running, otherwise whatever ShareSettingsHelper reports for
         // rpcUrl.
         result = ShareSettingsHelper.getFriendlyName(rpcUrl);
      }
      else {
         Log.e(TAG , "Error getting server name: server not running.");
      }
      return result;
   }

   public ShareSettings getShareSettings() {
      ShareSettingsValues result;
      // Returns all flags false, with remember false, in two cases: the server is not running, or
      // it is running but the monitor has no shared-content info yet. Callers cannot tell these
      // apart from a real all-off configuration.
      if (isRunning()) {
         if (monitor.getSharedContent() != null) {
            result = new ShareSettingsValues(monitor.getSharedContent().allowsImages(),
                  monitor.getSharedContent().allowsVideo(),
                  monitor.getSharedContent().allowsMusic(),
                  monitor.isRemember());
         }
         else {
            Log.e(TAG , "Error getting share settings: " +
                  "server is running yet ShareSettings are not available.");
            result = new ShareSettingsValues(false, false, false, false);
         }
      }
      else {
         Log.w(TAG , "Error getting share settings: server not running.");
         result = new ShareSettingsValues(false, false, false, false);
      }
      
      Log.i(TAG, "Returning share settings: music=" + result.isMusicShared() +
            ", videos=" + result.areVideosShared() +
            ", photos=" + result.arePhotosShared() +
            ", remember=" + result.isNetworkRemembered() + ".");
      
      return result;
   }
   
   @Override
   public ShareSettings createShareSettings(boolean photos, boolean videos, boolean music, boolean remember) {
      // Only builds and logs a value object. Nothing reaches the server until a saveShareSettings
      // or setContentDirectory call sends it.
      ShareSettingsValues result = new ShareSettingsValues(music, videos, photos, remember);
      
      Log.i(TAG, "Creating share settings: music=" + result.isMusicShared() +
            ", videos=" + result.areVideosShared() +
            ", photos=" + result.arePhotosShared() +
            ", remember=" + result.isNetworkRemembered() + ".");
      
      return result;
   }

   @Override
   public boolean setServerName(String name) {
      boolean result = false;
      // When the server is not running, this returns false without logging and without sending
      // anything.
      if (isRunning()) {
         result = ShareSettingsHelper.setFriendlyName(rpcUrl, name);
         if (result) {
            Log.i(TAG , "Name changed to '" + name + "'.");
         }
         else {
            Log.e(TAG , "Error changing name to '" + name + "'.");
         }
      }
      return result;
   }

   @Override
   public void setServerData(Bundle data) {
      serverData = data;
   }

   @Override
   public boolean setServerPrivacyFlag(String flag) {
      boolean result = false;
      if (isRunning()) {
         // The stored flag is replaced before the server call, so even when the server rejects it,
         // the next startServer request carries the new value.
         privacyFlag = flag;
         result = ShareSettingsHelper.setReportDevice(rpcUrl, flag);
         if (result) {
            Log.i(TAG , "Privacy flag changed to '" + flag + "'.");
         }
         else {
            Log.e(TAG , "Error changing privacy flag to '" + flag + "'.");
         }
      }
      return result;
   }

   @Override
   public boolean isScanning() {
      boolean result = false;
      // Delegates to the monitor's own scanning state. When not running it returns false after
      // logging.
      if (isRunning()) {
          result = monitor.isScanning();
      }
      else {
         Log.e(TAG , "Error getting scanning state: server not running.");
      }
      return result;
   }

   @Override
   public boolean isSharingMusic() {
      boolean result = false;
      if (isRunning()) {
         result = monitor.getSharedContent().allowsImages();
      }
      else {
         Log.e(TAG , "Error getting music sharing state: server not running.");
      }
      return result;
   }

   @Override
   public boolean isSharingPhotos() {
      boolean result = false;
      if (isRunning()) {
         result = monitor.getSharedContent().allowsMusic();
      }
      else {
         Log.e(TAG , "Error getting photo sharing state: server not running.");
      }
      return result;
   }

   @Override
   public boolean isSharingVideos() {
      boolean result = false;
      if (isRunning()) {
         result = monitor.getSharedContent().allowsVideo();
      }
      else {
         Log.e(TAG , "Error getting video sharing state: server not running.");
      }
      return result;
   }

   @Override
   public boolean rescanServer() {
      boolean result = false;
      if (isRunning()) {
         // setPackage limits the Intent to this app's package. startService returns null when no
         // matching service exists, which is the only failure this method detects.
         Intent intent = new Intent(ServiceActions.getScanStatusAction(getContext())).setPackage(getContext().getPackageName());
         intent.putExtra("rescan", true);
         ComponentName name = getContext().startService(intent);
         if (name != null) {
            Log.i(TAG , "Rescan requested.");
            result = true;
         }
         else {
            Log.e(TAG , "Error requesting rescan.");
         }
      }
      else {
         Log.e(TAG , "Error requesting server rescan: server not running.");
      }
      return result;
   }

   @Override
   public boolean setContentDirectory(String config, NetworkInfo network, boolean remember) {
      // Unlike most methods, this one has no isRunning check: the request is sent even when the
      // server is stopped. network must be non-null because its ID is read unconditionally.
      if (monitor != null) {
         monitor.setRemember(remember);
      }
      
      // The three extras, bssid, contentdir and remember, are the same ones both saveShareSettings
      // overloads send with this action.
      Intent intent = new Intent(ServiceActions.getShareSettingsAvailableAction(getContext())).setPackage(getContext().getPackageName());
      intent.putExtra("bssid", network.getNetworkID());
      intent.putExtra("contentdir", config);
      intent.putExtra("remember", remember);
      ComponentName name = getContext().startService(intent);

      boolean result;
      if (name != null) {
         Log.i(TAG, "Content directory change to \"" + config + "\" requested." +
               " BSSID=" + network.getNetworkID() +
               ", remember=" + remember + ".");
         result = true;
      }
      else {
         Log.e(TAG , "Content directory change failed.");
         result = false;
      }
      return result;
   }

   @Override
   public boolean showShareSettings() {
      boolean result = false;
      if (isRunning()) {
         Intent intent = new Intent(ServiceActions.getEditSettingsAction(getContext())).setPackage(getContext().getPackageName());
         ComponentName name = getContext().startService(intent);
         if (name != null) {
            Log.i(TAG , "Share settings Activity requested.");
            result = true;
         }
         else {
            Log.e(TAG , "Error showing share settings Activity.");
         }
      }
      else {
         Log.e(TAG , "Error showing share settings: server not running.");
      }
      return result;
   }

   @Override
   public boolean startServer() {
      boolean result;
      // Starting is idempotent: if already running, no Intent is sent and true is returned. A true
      // result only means the request was delivered; isRunning becomes true later in
      // onServerStarted.
      if (!isRunning()) {
         Intent intent = new Intent(ServiceActions.getStartTmsAction(getContext())).setPackage(getContext().getPackageName());
         intent.putExtra("languagesSupported", langResId);
         intent.putExtra("privacyPolicyFlag", privacyFlag);
         // startup must already be set, since it is dereferenced unconditionally here.
         intent.putExtra("logging", startup.isLoggingEnabled());
         
         ComponentName name = getContext().startService(intent);
         if (name != null) {
            Log.i(TAG , "Start requested.");
            result = true;
         }
         else {
            Log.e(TAG , "Start request failed.");
            result = false;
         }
      }
      else {
         Log.w(TAG , "Start request suppressed: server already started.");
         result = true;
      }
      return result;
   }

   @Override
   public boolean isRunning() {
      // Running means only that a server-started or server-restarted callback delivered an RPC URL
      // that nothing has cleared since.
      return (rpcUrl != null);
   }

   @Override
   public boolean restartServer() {
      boolean result;
      
      if (isRunning()) {
         // Clearing rpcUrl right after a delivered request makes every guarded query report "not
         // running" until onServerRestarted or onServerStarted sets it again.
         Intent intent = new Intent(ServiceActions.getRestartTmsAction(getContext())).setPackage(getContext().getPackageName());
         ComponentName name = getContext().startService(intent);
         if (name != null) {
            Log.i(TAG , "Restart requested.");
            
            // We've stopped the server - it's no longer running.
            rpcUrl = null;
            
            // And, we're "restarting"
            restarting = true;
            
            result = true;
         }
         else {
            Log.e(TAG , "Restart request failed.");
            result = false;
         }
      }
      else {
         Log.e(TAG , "Error restarting server: server not running.");
         result = false;
      }
      return result;
   }

   @Override
   public boolean stopServer() {
      boolean result;
      if (isRunning()) {
         // Returns true both when the stop request was delivered and when the server was not
         // running to begin with. So false means only that a delivery to a running server failed.
         Intent intent = new Intent(ServiceActions.getStopTmsAction(getContext())).setPackage(getContext().getPackageName());
         ComponentName name = getContext().startService(intent);
         // rpcUrl is cleared as soon as the request is delivered, not when onServerStopped
         // arrives, so isRunning turns false immediately.
         if (name != null) {
            // We've stopped the server.
            rpcUrl = null;
            Log.i(TAG , "Stop requested.");
            result = true;
         }
         else {
            Log.e(TAG , "Stop request failed.");
            result = false;
         }
      }
      else {
         Log.e(TAG , "Can't stop server: server not running.");
         result = true;
      }
      return result;
   }
   
   @Override
   public boolean saveShareSettings(NetworkInfo network, ShareSettings settings, boolean remember) {
      // Builds the content-directory string from the three share flags via ShareSettingsHelper,
      // then sends the same share-settings Intent as setContentDirectory. The remember flag is
      // applied to the monitor locally before sending.
      if (monitor != null) {
         monitor.setRemember(remember);
      }

      // Build the content directory string from the share flags.
      final String config = ShareSettingsHelper.createDefaultSettings(
            settings.isMusicShared(), settings.arePhotosShared(), settings.areVideosShared()).toString();
      
      Intent intent = new Intent(ServiceActions.getShareSettingsAvailableAction(getContext())).setPackage(getContext().getPackageName());
      intent.putExtra("bssid", network.getNetworkID());
      intent.putExtra("contentdir", config);
      intent.putExtra("remember", remember);
      ComponentName name = getContext().startService(intent);

      boolean result;
      if (name != null) {
         Log.i(TAG, "Share settings change to \"" + config + "\" requested." +
               " BSSID=" + network.getNetworkID() +
               ", remember=" + remember + ".");
         result = true;
      }
      else {
         Log.e(TAG , "Share settings change failed.");
         result = false;
      }
      return result;
      
   }

   @Override
   public LocalShareSettings getCurrentShareSettings() {
      LocalShareSettings result;
      if (isRunning()) {
         // Combines the monitor's shared content, the current network ID and the monitor's
         // remember flag. When not running, it falls back to getDefaultShareSettings.
         result = new ShareSettingsAdapter(
               monitor.getSharedContent(),
               ShareSettingsHelper.getNetworkId(getContext()),
               monitor.isRemember());
         Log.i(TAG, "Returning current share settings \"" + result.toString() + "\"," + 
               " BSSID=" + result.getNetworkInfo().getNetworkID() +
               ", remember=" + result.isNetworkRemembered() + ".");
      }
      else {
         Log.w(TAG, "Server not running");
         result = getDefaultShareSettings();
      }
      return result;
   }

   @Override
   public LocalShareSettings getDefaultShareSettings() {
      LocalShareSettings result;
      // Defaults depend on Wi-Fi. Without a Wi-Fi connection, all three share flags and remember
      // are true. With a connection, all four are false. wifi must be set or this throws.
      if (!wifi.isWifiConnected()) {
         final boolean defaultState = true;
         result = new ShareSettingsAdapter(
               ShareSettingsHelper.createDefaultSettings(defaultState, defaultState, defaultState),
               ShareSettingsHelper.getNetworkId(getContext()), defaultState);
      }
      else {
         final boolean defaultState = false;
         result = new ShareSettingsAdapter(
               ShareSettingsHelper.createDefaultSettings(defaultState, defaultState, defaultState),
               ShareSettingsHelper.getNetworkId(getContext()), defaultState);
      }
      Log.i(TAG, "Returning default share settings \"" + result.toString() + "\"," + 
            " BSSID=" + result.getNetworkInfo().getNetworkID() +
            ", remember=" + result.isNetworkRemembered() + ".");
      return result;
   }

   @Override
   public boolean saveShareSettings(LocalShareSettings settings) {
      // Construct a new string based on the settings object.
      final String config = settings.toString();
      
      if (monitor != null) {
         monitor.setRemember(settings.isNetworkRemembered());
      }
      
      Intent intent = new Intent(ServiceActions.getShareSettingsAvailableAction(getContext())).setPackage(getContext().getPackageName());
      intent.putExtra("bssid", settings.getNetworkInfo().getNetworkID());
      intent.putExtra("contentdir", config);
      intent.putExtra("remember", settings.isNetworkRemembered());
      ComponentName name = getContext().startService(intent);

      boolean result;
      if (name != null) {
         Log.i(TAG, "Share settings change to \"" + config + "\" requested." +
               " BSSID=" + settings.getNetworkInfo().getNetworkID() +
               ", remember=" + settings.isNetworkRemembered() + ".");
         result = true;
      }
      else {
         Log.e(TAG , "Share settings change failed.");
         result = false;
      }
      return result;
   }

   @Override
   public boolean isRestarting() {
      return restarting;
   }

   // BEGIN Device list API implementation
   
   public final class DiscoveredDeviceImpl implements DiscoveredDevice {
      
      String id;
      String mac;
      String ip;
      boolean aggregationServer;
      boolean enabled;
      String deviceType;
      String icon;
      String iconMimeType;
      String viewName;
      boolean defaultView;
      String friendlyName;
      
      @Override
      public final String getId() {
         return id;
      }
      
      @Override
      public final String getMAC() {
         return mac;
      }
      
      @Override
      public final String getIp() {
         return ip;
      }
      
      @Override
      public final boolean isAggregationServer() {
         return aggregationServer;
      }
      
      @Override
      public final boolean isEnabled() {
         return enabled;
      }
      
      @Override
      public final String getDeviceType() {
         return deviceType;
      }
      
      @Override
      public final String getIcon() {
         return icon;
      }
      
      @Override
      public final String getIconMimeType() {
         return iconMimeType;
      }
      
      @Override
      public final String getViewName() {
         return viewName;
      }

      @Override
      public final boolean hasDefaultView() {
         return defaultView;
      }

      @Override
      public final String getFriendlyName() {
         return friendlyName;
      }
   }
   
   /**
    * Holds one id/name pair produced by parseSupportedDevices.
    */
   public final class SupportedDeviceImpl implements SupportedDevice {
      
      private String deviceId;
      private String deviceName;
      
      public SupportedDeviceImpl(String id, String name) {
         deviceId = id;
         deviceName= name;
      }
      
      @Override
      public final String getName() {
         return deviceName;
      }

      @Override
      public final String getId() {
         return deviceId;
      }
   }
   
   @Override
   public boolean blockDeviceAccess(DiscoveredDevice device, boolean block) {
      boolean result = false;
      DeviceIdentifierType type;
      String deviceIdentifier = null;
      // A null device throws immediately, before any running check.
      if(device == null) {
         throw new NullPointerException("device can not be null!");
      }

      // The identifier is chosen in priority order: IP, then MAC, then friendly name. For example,
      // a device with a null IP and a non-null MAC is addressed by MAC. If all three are null, the
      // method returns false without sending a request.
      if(device.getIp() != null) {
         type = DeviceIdentifierType.IP;
         deviceIdentifier = device.getIp();
      }
      else if(device.getMAC() != null) {
         type = DeviceIdentifierType.MAC;
         deviceIdentifier = device.getMAC();
      }
      else if(device.getFriendlyName() != null) {
         type = DeviceIdentifierType.FRIENDLY_NAME;
         deviceIdentifier = device.getFriendlyName();
      }
      else {
         Log.e(TAG , "Invalid identifier.");
         return result;
      }
      // Maps the chosen identifier kind to TMSMonitor's matching enum, starting from IP as the
      // initial value.
      if (isRunning()) {
         TMSMonitor.DeviceIdentifierType tmsDeviceType =
                  TMSMonitor.DeviceIdentifierType.IP;
         
         switch(type) {
            case IP:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.IP;
               break;
              
            case FRIENDLY_NAME:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.FRIENDLY_NAME;
                break;
                  
            case MAC:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.MAC;
               break;
            default:
               break;
         }
         
         Log.d(TAG , "blockDeviceAccess block? = " + block);
         if (monitor != null) {
            try {
               // The server replies with the affected device list in the same text format as
               // getConnectedClients. A null response means no change was made.
               HttpResponse response = TMSMonitor.disableClient(tmsDeviceType,
                     deviceIdentifier, block);
               
               if(response != null) {
                  Collection<DiscoveredDevice> discoveredDevice = new ArrayList<DiscoveredDevice>();
                  discoveredDevice =  parseDiscoveredDevices(response);
                  // result becomes true as soon as the parsed reply contains at least one device,
                  // whatever the identifier kind. An empty or unparseable reply leaves it false.
                  if(discoveredDevice.isEmpty()) {
                     Log.d(TAG , "Response content empty.");
                  }
                  else {
                     for(DiscoveredDevice eachDevice: discoveredDevice ) {
                        Log.d(TAG, "ID= "+ eachDevice.getId());
                        Log.d(TAG, "MAC= "+ eachDevice.getMAC());
                        Log.d(TAG, "IP= "+ eachDevice.getIp());
                        Log.d(TAG, "ENABLED= "+ eachDevice.isEnabled());
                        
                        switch(type) {
                           case IP:
                              eachDevice.getIp();
                              result = true;
                              break;
                          
                           case FRIENDLY_NAME:
                              eachDevice.getFriendlyName();
                              result = true;
                              break;
                           case MAC:
                              eachDevice.getMAC();
                              result = true;
                              break;
                              
                           default:
                              break;
                        }
                     }
                  } 
               }
               else {
                  // A null response returns false.
                  Log.d(TAG , "No response. Already in correct state or bad request.");
               }
            } catch (HttpException e) {
               Log.e(TAG  , "HttpException in blockDeviceAccess = " + e.getLocalizedMessage());
            } catch (OutOfMemoryError e) {
               Log.e(TAG  , "OutOfMemoryError in blockDeviceAccess = " + e.getLocalizedMessage());
            }
         }
      }
      else {
         Log.d(TAG , "Local Server not running");
      }
      return result;
   }

   @Override
   public boolean blockDeviceAccess(DeviceIdentifierType type,
         String deviceIdentifier, boolean block) {
      boolean result = false;
      // Both arguments are checked before the running check, so nulls throw even when the server
      // is stopped.
      if (type == null || deviceIdentifier == null) {
         throw new NullPointerException("Device Identifier or Identifier type can not be null!");
      }
      if (isRunning()) {
         TMSMonitor.DeviceIdentifierType tmsDeviceType =
                  TMSMonitor.DeviceIdentifierType.IP;
         
         // Same mapping, request and reply handling as the DiscoveredDevice overload, but with the
         // caller choosing the identifier kind directly.
         switch(type) {
            case IP:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.IP;
               break;
            case FRIENDLY_NAME:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.FRIENDLY_NAME;
               break;
            case MAC:
               tmsDeviceType = TMSMonitor.DeviceIdentifierType.MAC;
               break;
            default:
               break;
         }
         
         Log.d(TAG , "blockDeviceAccess block? = " + block);

         if (monitor != null) {
            try {
               HttpResponse response = TMSMonitor.disableClient(tmsDeviceType,
                     deviceIdentifier, block);
               
               if(response != null) {
                  Collection<DiscoveredDevice> discoveredDevice = new ArrayList<DiscoveredDevice>();
                  discoveredDevice =  parseDiscoveredDevices(response);
                  if(discoveredDevice.isEmpty()) {
                     Log.d(TAG , "Response content empty.");
                  }
                  else {
                     for(DiscoveredDevice eachDevice: discoveredDevice ) {
                        Log.d(TAG, "ID= "+ eachDevice.getId());
                        Log.d(TAG, "MAC= "+ eachDevice.getMAC());
                        Log.d(TAG, "IP= "+ eachDevice.getIp());
                        Log.d(TAG, "ENABLED= "+ eachDevice.isEnabled());
                        
                        switch(type) {
                           case IP:
                              eachDevice.getIp();
                              result = true;
                              break;
                          
                           case FRIENDLY_NAME:
                              eachDevice.getFriendlyName();
                              result = true;
                              break;
                           case MAC:
                              eachDevice.getMAC();
                              result = true;
                              break;
                              
                           default:
                              break;
                        }
                     }
                  } 
               }
               else {
                  Log.d(TAG , "No response. Already in correct state or bad request.");
               }
            } catch (HttpException e) {
               Log.e(TAG  , "HttpException in blockDeviceAccess = " + e.getLocalizedMessage());
            } catch (OutOfMemoryError e) {
               Log.e(TAG  , "OutOfMemoryError in blockDeviceAccess = " + e.getLocalizedMessage());
            }
         }
      }
      else {
         Log.d(TAG , "Local Server not running");
      }
      
      return result;
   }

   @Override
   public Collection<DiscoveredDevice> getDiscoveredDevices() {
      // Always returns a non-null collection. It is empty when the server is stopped, the monitor
      // is null, the request fails, or the reply is not status 200.
      Collection<DiscoveredDevice> discoveredDevice = new ArrayList<DiscoveredDevice>();
      
      if (isRunning()) {
         Log.d(TAG , "getDiscoveredDevices");
         if (monitor != null) {
            try {
               HttpResponse response = TMSMonitor.getConnectedClients();
               discoveredDevice = parseDiscoveredDevices(response);
            } catch (OutOfMemoryError e) {
               Log.e(TAG  , "getDiscoveredDevices failed with OutOfMemory " + e.getLocalizedMessage());
            } catch (HttpException e) {
               Log.e(TAG  , "getDiscoveredDevices failed with HttpException " + e.getLocalizedMessage());
            }
         }
      }
      else {
         Log.e(TAG , "Server not running. Can not process the request");
      }
      return discoveredDevice;
   }
   
   /**
    * Parses a line-oriented reply. Each device is up to eleven lines in fixed order: id, mac, ip,
    * aggregation flag, enabled flag, type, icon, icon MIME type, view name, default-view flag and
    * friendly name. Each block ends with a separator line.
    */
   private Collection<DiscoveredDevice> parseDiscoveredDevices(HttpResponse response) {
      InputStream instream = null;
      ArrayList<DiscoveredDevice> devices = new ArrayList<DiscoveredDevice>();
      DiscoveredDeviceImpl discoveredDevice;
      
      if (response != null) {
         // Any status other than 200 yields an empty list without reading the body.
         if(response.getStatusLine().getStatusCode() == 200) {
            try {
               instream = response.getEntity().getContent();
               String line;
               BufferedReader reader;
               // Uses the platform default charset for decoding, with a 4096-character buffer.
               reader = new BufferedReader(new InputStreamReader(instream), 4096);

               // Initialize the device;
               discoveredDevice = new DiscoveredDeviceImpl();
               // counter is the index of the next field within the current block. It is reset to 0
               // after each separator.
               int counter = 0;
               // Each device is a block of lines in a fixed field order, ended by a separator line.
               while ((line = reader.readLine()) != null) {
                  // A device is added only when its separator line is read, so a final block with
                  // no trailing separator is dropped. Two consecutive separators add a device with
                  // every field unset.
                  if(line.equals("##########")) {
                     //Add one device only!
                     devices.add(discoveredDevice);
                     discoveredDevice = new DiscoveredDeviceImpl();
                     counter = 0;
                  }
                  else {
                     // Lines past the eleventh field of a block are ignored, though counter keeps
                     // increasing.
                     if (counter == 0) {
                        discoveredDevice.id = line;
                     }
                     else if (counter == 1) {
                        discoveredDevice.mac = line;
                     }
                     else if (counter == 2) {
                        discoveredDevice.ip = line;
                     }
                     else if (counter == 3) {
                        // Flag fields become true only when the line is exactly "1". Any other
                        // text, such as "0", "true" or " 1", leaves them false. For example, the
                        // lines id, mac, ip, "1", "0" followed by the separator give
                        // aggregationServer true and enabled false.
                        if(line.equals("1")) {
                           discoveredDevice.aggregationServer = true;
                        }
                     }
                     else if (counter == 4) {
                        if(line.equals("1")) {
                           discoveredDevice.enabled = true;
                        }
                     }
                     else if (counter == 5) {
                        discoveredDevice.deviceType =line;
                     }
                     else if (counter == 6) {
                        discoveredDevice.icon =line;
                     }
                     else if (counter == 7) {
                        discoveredDevice.iconMimeType =line;
                     }
                     else if (counter == 8) {
                        discoveredDevice.viewName =line;
                     }
                     else if (counter == 9) {
                        if(line.equals("1")) {
                           discoveredDevice.defaultView = true;
                        }
                     }
                     else if (counter == 10) {
                        discoveredDevice.friendlyName =line;
                     }
                     counter = counter + 1;
                  }
               }
               // On IOException or IllegalStateException, devices added before the error are still
               // returned, and the stream is not closed on that path.
               instream.close();
               response.getEntity().consumeContent();
            }
            catch (IOException e) {
               Log.e(TAG, "Error parsing discovered devices = " + e.getLocalizedMessage());
            }
            catch (IllegalStateException e) {
               Log.e(TAG, "Error parsing discovered devices = " + e.getLocalizedMessage());
            }
         }
         else {
            Log.d(TAG , "Server Returns Error Response" + response.getStatusLine().getStatusCode());
         }
      }
      else {
         Log.d(TAG , "Server response is null");
      }
      return devices;
   }
   
   @Override
   public Collection<SupportedDevice> getSupportedDevices() {
      
      Collection<SupportedDevice> allSupportedDevices = new ArrayList<SupportedDevice>();
      
      if (isRunning()) {
         Log.d(TAG , "getSupportedDevices");
         if (monitor != null) {
            try {
               String deviceObject=null;
               deviceObject = TMSMonitor.getClientInfo();
               allSupportedDevices = parseSupportedDevices(deviceObject);
            } catch (OutOfMemoryError e) {
               Log.e(TAG  , "getSupportedDevices failed with OutOfMemory " + e.getLocalizedMessage());
            } catch (HttpException e) {
               Log.e(TAG  , "getSupportedDevices failed with HttpException " + e.getLocalizedMessage());
            }
         }
      }
      else {
         Log.e(TAG , "Server not running. Can not process the request");
      }
      return allSupportedDevices;
   }
   
   /**
    * The input is a comma-separated list of alternating ids and names.
    */
   private Collection<SupportedDevice> parseSupportedDevices(String line) {
      SupportedDevice device;
      ArrayList<SupportedDevice> listDev = new ArrayList<SupportedDevice>();

      if (line != null) {
         // Comma separated id/name pairs.
         String[] search = line.split(",");
         // With the extra increment, i advances two per pair. For example, "a,A,b,B,c" gives pairs
         // (a,A) and (b,B), and the unpaired trailing "c" is ignored. A null input gives an empty
         // list.
         for (int i = 0; i + 1 < search.length; i++) {
            String id = search[i];
            String name = search[i + 1];

            Log.d(TAG, "ID = " + id);
            Log.d(TAG, "Name = " + name);
            
            device = new SupportedDeviceImpl(id,name);
            listDev.add(device);
            i = i + 1;
         }
      }
      return listDev;
   }
   
   // END Device list API implementation
   @Override
   public final TMSMonitor getMonitor() {
      // May be null before doStart or after doStop.
      return monitor;
   }

   @Override
   public final void onServerError(int error, String message) {
      Log.e(TAG, "Error Code: " + error);
      
      ServerException exception;
      // Maps the numeric error codes 0 through 7 to ServerException codes. Only code 1 carries the
      // message text, and any other number becomes the unknown-error code.
      switch(error) {
         case 0:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_NONE);
            break;
         case 1:
            exception = new ServerException(message, ServerException.ErrorCode.LOCAL_SERVER_ERR);
            break;
         case 2:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_SD_CARD_ERROR);
            break;
         case 3:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_WIFI_ERROR);
            break;
         case 4:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_START_FAILED);
            break;
         case 5:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_RESTART_FAILED);
            break;
         case 6:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_SHARE_SETTINGS);
            break;
         case 7:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_START_CANCELED);
            break;
         default:
            exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_UNKNOWN);
            break;
      }
      
      // The exception is passed to observers, not thrown.
      serverObservers.getProxy().onError(this, exception);
   }

   @Override
   public final void onServerRestarted(Intent intent) {
      // The server is treated as running again as soon as this event arrives, because rpcUrl is
      // reloaded from TMSMonitor before observers are notified.
      Log.d(TAG, "Restarting.");
      
      // Server is running since we received this event!
      rpcUrl = TMSMonitor.getRpcUrl();
      serverObservers.getProxy().onRestart(this, intent);
     
      restarting = true;
   }

   @Override
   public final void onScanComplete(Intent intent) {
      Log.v(TAG, "Scan completed.");
      // Each extra must hold a decimal string. A missing or non-numeric value makes parseInt throw
      // NumberFormatException, which stops this method before observers are notified.
      musicShareCount = Integer.parseInt(intent.getStringExtra("music"));
      videoShareCount = Integer.parseInt(intent.getStringExtra("videos"));
      photoShareCount = Integer.parseInt(intent.getStringExtra("pictures")); 
      
      serverObservers.getProxy().onScanCompleted(this, intent);
   }

   @Override
   public final void onScanStarted2(Intent intent) {
      Log.v(TAG, "Scan started.");
      // Each scan start queues a new ScanTask of type SERVER_SCAN before observers are told.
      // taskMgr must be set.
      taskMgr.addTask(new ScanTask(this), TaskManager.TaskType.SERVER_SCAN);
      serverObservers.getProxy().onScanStarted(this, intent);
   }

   @Override
   public final void onShareChanged(String config, boolean remember) {
      Log.d(TAG, "Share settings changed to '" + config + "'.");
      // The raw config string and remember flag are wrapped in a ShareSettingsValues for
      // observers.
      serverObservers.getProxy().onShareChange(this, new ShareSettingsValues(config, remember));
   }

   @Override
   public final void onShareSettingsRequired2(String config, boolean remember) {
      Log.d(TAG, "Share settings required. " +
            "Default settings \"" + config + "\" provided, remember=" + remember + ".");
      // Observers receive the server's proposed default config so they can decide what to save.
      serverObservers.getProxy().onShareSettingsRequired(this, new ShareSettingsValues(config, remember));
   }

   @Override
   public final void onServerStarted(Intent intent) {
      Log.d(TAG, "Started. RPC url = " + TMSMonitor.getRpcUrl());
      // This is the point where isRunning becomes true after startServer, and any restart in
      // progress is considered finished.
      rpcUrl = TMSMonitor.getRpcUrl();
      restarting = false;
      serverObservers.getProxy().onStarted(this, intent);
   }

   @Override
   public final void onServerStopped(Intent intent) {
      Log.d(TAG, "Stopped.");
      // rpcUrl is not changed here. It is cleared by the stop, restart and service-restart paths
      // instead.
      serverObservers.getProxy().onStopped(this, intent);
   }
   
   @Override
   public final void onServiceRestarted() {
      // Clearing rpcUrl first is required: startServer suppresses the request while isRunning is
      // true. If the server was not running when the service restarted, nothing is sent.
      Log.w(TAG, "TMS Service restarted.");
      
      // Reset some stuff AFTER the TMS service has been restarted.
      if (isRunning()) {
         Log.w(TAG, "Resetting local server module state.");
         
         // We've stopped the server.
         rpcUrl = null;
         
         Log.w(TAG, "Restarting local server.");
         
         startServer();
      }
   }
   
   // BEGIN - TMS Server Info interface methods implementation
   
   @Override
   public int getMusicShareCount() {
      // These counts reflect the last completed scan, or 0 before any scan.
      return musicShareCount;
   }

   @Override
   public int getPhotoShareCount() {
      return photoShareCount;
   }

   @Override
   public int getVideoShareCount() {
      return videoShareCount;
   }
   // END - TMS Server Info interface methods implementation
   
   private String versionString;
   /**
    * A single proxy exists between doStart and doStop. Its RPC URL is only logged and is separate
    * from rpcUrl.
    */
   private BeamProxy beamProxy;

   @Override
   public final String getVersion() {
      // The version is cached after the first successful fetch. A failed fetch leaves it null, so
      // a later call while running tries again. Before the first success, a stopped server returns
      // null.
      if (versionString == null && isRunning()) {
         Log.d(TAG , "getTMSVersion");
         
         if (monitor != null) {
            try {
               versionString = TMSMonitor.getVersion();
            } catch (OutOfMemoryError e) {
               Log.e(TAG , "Out of Memory exception while getting version number = " +
                     e.getLocalizedMessage());
            } catch (HttpException e) {
               Log.e(TAG , "Http exception while getting version number = " +
                     e.getLocalizedMessage());
            }
         }
      }
      return versionString;
   }
   
   /**
    * Wraps a ShareSettingsHelper.NetworkId and exposes its bssid as the network ID and its ssid as
    * the network name.
    */
   public static final class NetworkInfoImpl implements NetworkInfo {
      private ShareSettingsHelper.NetworkId networkInfo;
  
      public NetworkInfoImpl(ShareSettingsHelper.NetworkId info) {
         networkInfo = info;
      }
      
      @Override
      public final String getNetworkID() {
         return networkInfo.bssid;
      }

      @Override
      public final String getNetworkName() {
         return networkInfo.ssid;
      }

      @Override
      public final boolean isAirplaneModeEnabled() {
         boolean result;
         // Airplane mode is reported only when the bssid equals a fixed marker string. A null
         // bssid reports false.
         if (networkInfo.bssid != null) {
            result = networkInfo.bssid.equals("--.--.--.--.--.--");
         }
         else {
            result = false;
         }
         return result;
      }
   }
}
