/*
 * Discovers raop and airplay mDNS services with JmDNS and keeps one AppleDevice per device key.
 * JmDNS is created, closed and asked to resolve services only on a private looper thread, by
 * messages posted in order. The constructor starts that thread and blocks until its handler
 * exists. Discovery callbacks arrive on JmDNS threads: a found service is resolved after a short
 * delay, then addService builds or extends a device, and serviceRemoved drops it. The device and
 * key maps are guarded by this object's lock. A network change restarts discovery through close
 * followed by start3.
 */
package pelmelix.dmr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import pelmelix.wifimanager.WifiStateManager;

public final class MdnsManager implements ServiceListener, WifiStateManager.NetworkChangeListener {
    private JmDNSEventHandler handler;
    /**
     * Keyed by the deviceid TXT value without colons, or by the name part before '@'.
     */
    private HashMap<String, AppleDevice> devices;
    // The device key of each service added, by the service's qualified name.
    private final HashMap<String, String> serviceKeys = new HashMap<String, String>();
    private JmDnsThread eventThread;
    private JmDNS jmDns;
    private Context context;
    private String appleTvName = null;
    private String defaultName = null;
    private String noAirtunesName = null;
    private byte[] macAddress = null;
    /**
     * When false, no raop listener is registered or removed, and appletv2 models are relabelled.
     */
    private Boolean airtunesEnabled = true;

    public MdnsManager(final Context androidContext, String appleTvName, String defaultName,
            String noAirtunesName, byte[] macAddress) {
        Log.d("MdnsManager", "Constructor");
        devices = new HashMap<String, AppleDevice>();

        if (androidContext == null) {
            Log.e("MdnsManager", "null passed as context");
            throw new NullPointerException();
        }
        context = androidContext;
        this.appleTvName = appleTvName;
        this.defaultName = defaultName;
        this.noAirtunesName = noAirtunesName;
        this.macAddress = macAddress;
        eventThread = new JmDnsThread(this);
        eventThread.start();
        // Blocks until the thread's handler exists; if interrupted this is null and start3, close
        // and serviceAdded post nothing.
        handler = eventThread.awaitHandler();
        // Disables the raop path on API level 14 and above, parsed from the legacy string field.
        int sdkVer = Integer.parseInt(Build.VERSION.SDK);
        if (sdkVer >= 14) {
            airtunesEnabled = false;
        }
    }

    public final void release() {
        if (handler != null) {
            // Quits the looper without sending a close message first, so call close() before this
            // if JmDNS has to be shut down; the messages already sent are handled first.
            handler.getLooper().quitSafely();
        }
        handler = null;
        eventThread = null;
    }

    /**
     * Registers for network changes before posting the create message, so a change can re-run the
     * close and start cycle.
     */
    public final void start3() {
        Log.d("MdnsManager", "init");
        WifiStateManager.getInstance().initialize(context);
        WifiStateManager.getInstance().acquireMulticastLock();
        WifiStateManager.getInstance().getObservers().add(this);

        if (handler != null) {
            Message message = Message.obtain();
            message.what = JmDNSEventHandler.JMDNS_CREATE;
            handler.sendMessage(message);
        }
    }

    public final synchronized void close() {
        Log.d("MdnsManager", "close");
        WifiStateManager.getInstance().getObservers().remove(this);
        WifiStateManager.getInstance().releaseMulticastLock();

        // Each device gets startRenderer, i.e. onStart then onRenderStarted, before the map is
        // cleared; the JmDNS shutdown itself happens later on the looper thread.
        for (AppleDevice device : devices.values()) {
            device.startRenderer();
        }
        devices.clear();

        if (handler != null) {
            Message message = Message.obtain();
            message.what = JmDNSEventHandler.JMDNS_CLOSE;
            handler.sendMessage(message);
        }
    }

    @Override
    public final void serviceAdded(final ServiceEvent event) {
        if (handler != null) {
            Log.d("MdnsManager", "serviceAdded..." + event.toString());
            Message message = Message.obtain();
            message.what = JmDNSEventHandler.SERVICE_ADDED;
            message.obj = new ServiceRequest(event.getName(), event.getType());
            // Only queues a resolve request, delayed 200 ms; the result comes back through
            // serviceResolved.
            handler.sendMessageDelayed(message, 200);
        }
    }

    @Override
    public final synchronized void serviceRemoved(final ServiceEvent event) {
        ServiceInfo info = event.getInfo();
        // The removal carries no TXT record (no deviceid), so the key is the one the service was
        // added under.
        String serviceName = serviceKeys.remove(info.getQualifiedName());

        String service = info.getType();
        AppleDevice device = devices.get(serviceName);
        if (device != null) {
            Log.d("MdnsManager", "Calling removeService for device " + serviceName
                    + " with type string: " + service);
            // The device stays in the map unless setUri with the service type returns 0.
            if (device.setUri(service) == 0) {
                devices.remove(serviceName);
                device.startRenderer();
            }
        }
        Log.d("MdnsManager", "GONE: " + info.getQualifiedName() + " --- " + info.getServer() + "----" + serviceName);
    }

    @Override
    public final void serviceResolved(final ServiceEvent event) {
        this.addService(event.getInfo());
    }

    private synchronized void addService(final ServiceInfo info) {
        String deviceType = info.getName();
        String friendlyName = deviceType;
        String servicetype = info.getType();

        Log.d("MdnsManager", "newSericeFound name=" + deviceType + " type=" + servicetype);
        // Services without an IPv4 address are ignored entirely, so no key is recorded for them.
        if (info.getInet4Address() == null) {
            Log.d("MdnsManager", "newServiceFound Inet4Address returned null -- skipping");
        } else {
            String deviceId = null;
            String serviceName = null;

            deviceId = info.getPropertyString("deviceid");
            if (deviceId != null) {
                // A deviceid of AA:BB:CC becomes the key AABBCC, letting raop and airplay services
                // of one device share an entry.
                serviceName = deviceId.replaceAll(":", "");
                Log.d("MdnsManager", "deviceid = " + serviceName);
            } else {
                String[] fields = deviceType.split("@", 2);
                deviceType = fields[0];
                // "X@Y" gives key X and friendly name Y; "X@" or a name without '@' keeps the full
                // service name as the friendly name.
                if (fields.length >= 2 && !TextUtils.isEmpty(fields[1])) {
                    friendlyName = fields[1];
                }
                serviceName = deviceType;
            }
            serviceKeys.put(info.getQualifiedName(), serviceName);
            final String log = "ADDED: " + info.getQualifiedName() + " --- " + info.getServer() + "---" + serviceName;

            logServiceProperties(info);

            boolean requiresPassword = false;

            // A non-empty "ek" TXT value marks the service as password protected.
            if (!TextUtils.isEmpty(info.getPropertyString("ek"))) {
                requiresPassword = true;

            }

            String model = info.getPropertyString("am");
            int raopPort = 0;
            int airplayPort = 0;
            // Exactly one port is set for the two known types, and the other stays 0; that port
            // decides below which service is added to an existing device.
            if (servicetype.equals("_raop._tcp.local.")) {
                raopPort = info.getPort();
                if (TextUtils.isEmpty(model)) {
                    model = "Airport";
                }
            } else if (servicetype.equals("_airplay._tcp.local.")) {
                airplayPort = info.getPort();
                model = info.getPropertyString("model");
                Log.d("MdnsManager", "Found airplay port " + airplayPort);
            }

            if (!airtunesEnabled) {
                if (model.toLowerCase().startsWith("appletv2")) {
                    model = "appletv2_no_airtunes";
                }
            }

            AppleDevice device = devices.get(serviceName);
            if (device != null) {
                Log.d("MdnsManager", "Found existing device with ID " + serviceName);
                if (airplayPort != 0) {
                    // this is a AirPlay service info, adding services to
                    // existing device
                    device.addAirplayService(airplayPort);
                } else {
                    device.addRaopService(raopPort, requiresPassword);
                }
            } else {
                Log.d("MdnsManager", "Instantiating Apple device");
                String name = defaultName;
                // The no-airtunes test must come first because that model also starts with
                // "appletv2".
                if (model.toLowerCase().startsWith("appletv2_no_airtunes")) {
                    name = noAirtunesName;
                } else if (model.toLowerCase().startsWith("appletv2")) {
                    name = appleTvName;
                }
                device = new AppleDevice(context, model, friendlyName, name, macAddress);
                devices.put(serviceName, device);
                Log.d("MdnsManager", "Initializing Apple device");
                // With no monitor, resolveUrl returns null, so pickUrl falls back to the media
                // URI.
                device.setMonitor(null);
                // openBookmark reads this same UNIQUE_NAME metadata back to find the device in the
                // map.
                device.setProperty("UNIQUE_NAME", 0, serviceName);
                Log.d("MdnsManager", "Adding Apple device");
                device.addDevice(info.getInet4Address().getHostAddress(), raopPort, airplayPort, requiresPassword);
            }
            Log.d("MdnsManager", log);
        }
    }

    private static void logServiceProperties(final ServiceInfo info) {
        // Logs every TXT key that has a string value.
        Enumeration<String> props = info.getPropertyNames();
        while (props.hasMoreElements()) {
            String key = props.nextElement();
            String value = info.getPropertyString(key);
            if (value != null) {
                Log.d("MdnsManager", key + "= " + value);
            }
        }
    }

    private final class JmDNSEventHandler extends Handler {
        private final static int JMDNS_CREATE = 1;
        private final static int JMDNS_CLOSE = 2;
        private final static int SERVICE_ADDED = 3;
        private MdnsManager owner;

        public JmDNSEventHandler(final MdnsManager owner) {
            this.owner = owner;
            Log.d("MdnsManager", "JmDNSEventHandler created");
        }

        /**
         * Runs on the looper thread in the order messages were posted, so jmDns is only touched
         * here and needs no lock.
         */
        @Override
        public final void handleMessage(final Message message) {
            switch (message.what) {
                case JMDNS_CREATE:
                    Log.d("MdnsManager", "JmDNS create");
                    try {
                        // Creating only while jmDns is null makes repeated create messages
                        // harmless.
                        if (jmDns == null) {
                            WifiManager wifi = (WifiManager) context
                                    .getSystemService(Context.WIFI_SERVICE);
                            int ip = wifi.getConnectionInfo().getIpAddress();
                            // The WifiManager address is little-endian, so the lowest byte becomes
                            // the first octet: 0x04030201 gives 1.2.3.4.
                            InetAddress local = InetAddress.getByAddress(new byte[] {
                                    (byte) (ip & 0xFF), (byte) (ip >> 8 & 0xFF),
                                    (byte) (ip >> 16 & 0xFF), (byte) (ip >> 24 & 0xFF) });
                            jmDns = new JmDNSImpl(local, null);
                            if (airtunesEnabled) {
                                jmDns.addServiceListener("_raop._tcp.local.", this.owner);
                            }
                            jmDns.addServiceListener("_airplay._tcp.local.", this.owner);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case JMDNS_CLOSE:
                    Log.d("MdnsManager", "JmDNS close");
                    if (jmDns != null) {
                        // Removes listeners under the same condition used to add them.
                        if (airtunesEnabled) {
                            jmDns.removeServiceListener("_raop._tcp.local.", this.owner);
                        }
                        jmDns.removeServiceListener("_airplay._tcp.local.", this.owner);
                        try {
                            jmDns.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Clearing the field lets the next create message build a fresh instance
                        // bound to the current address.
                        jmDns = null;
                    }
                    break;
                case SERVICE_ADDED:
                    Log.d("MdnsManager", "JmDNS service added");
                    ServiceRequest msg = (ServiceRequest) message.obj;
                    Log.d("MdnsManager", "Send requestServiceInfo for " + msg.name + " " + msg.type);
                    // Runs only after JMDNS_CREATE, when jmDns is set. If a close arrives first,
                    // the request is skipped.
                    if (jmDns != null) {
                        jmDns.requestServiceInfo(msg.type, msg.name);
                    }
                    break;
            }
        }
    }

    // Helper class for creating and obtaining a handler within the same thread
    // that will be used to close the jMDNS
    // service.
    private final class JmDnsThread extends Thread {
        private MdnsManager owner;
        private JmDNSEventHandler handler;
        private CountDownLatch handlerReady = new CountDownLatch(1);

        public JmDnsThread(final MdnsManager owner) {
            this.owner = owner;
        }

        /**
         * The handler is built on this thread, so its messages run here until the looper is quit.
         */
        @Override
        public final void run() {
            try {
                Looper.prepare();
                handler = new JmDNSEventHandler(this.owner);
                // Releases awaitHandler only after the handler field is assigned.
                handlerReady.countDown();
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final JmDNSEventHandler awaitHandler() {
            try {
                handlerReady.await();
            } catch (InterruptedException e) {
                Log.e("MdnsManager", "MdnsManager startup interrupted");
                e.printStackTrace();
                return null;
            }
            return handler;
        }
    }

    /**
     * Carries the name and type of a found service from serviceAdded to the looper thread.
     */
    private static final class ServiceRequest {
        public String name;
        public String type;

        public ServiceRequest(final String name, final String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Runs on its own thread. It moves the native control point to the server's bookmark, reads
     * back that device's UNIQUE_NAME, and calls onRenderStarted on every other known device.
     * Failures of the native calls are only logged and the steps continue; the context is always
     * deleted.
     */
    public final void openBookmark(final String serverId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int dmrcp = tm_dmr_cp_j.createContext();
                int rtnVal = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(dmrcp, serverId);
                if (rtnVal != 0) {
                    Log.e("MdnsManager", "Go to renderer bookmark failed " + rtnVal);
                }
                tm_string_class_j uniqueName = new tm_string_class_j("");
                rtnVal = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(dmrcp, "UNIQUE_NAME", 0, 0,
                        uniqueName);
                if (rtnVal != 0) {
                    Log.e("MdnsManager", "Extract metadata failed " + rtnVal);
                }

                tm_dmr_cp_j.deleteContext(dmrcp);

                // Read under the manager's lock, as discovery threads may change devices.
                synchronized (MdnsManager.this) {
                // Matches against the keys set through setProperty in addService.
                AppleDevice bookmark = devices.get(uniqueName.Value);
                if (bookmark != null) {

                    Iterator<AppleDevice> iterator = devices.values().iterator();
                    while (iterator.hasNext()) {
                        AppleDevice requestee = iterator.next();
                        if (requestee != bookmark) {
                            requestee.onRenderStarted();
                        }
                    }
                }
                }

            }
        }).start();
    }

    @Override
    public final synchronized void onNetworkChanged2(final String reason,
            final String extraInfo) {
        // Both messages go to the same looper, so the old JmDNS closes before a new one is created
        // for the new address.
        close();
        start3();
    }
}
