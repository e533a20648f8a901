/*
 * Runs UPnP SSDP discovery on its own looper thread, with the native ssdpJNI library doing the
 * socket work. Native code reports each announcement through ssdpCallback, which posts a packet to
 * this thread's handler; addDevice then fetches and filters the device description and reports
 * DEVICE_DISCOVERED or DEVICE_LOST through the MessageController. A self-reposting runnable on the
 * same handler rebroadcasts a search every 5 seconds and, on every second run, reports devices
 * that were not heard from as lost. initialize must be called before enableDiscovery or
 * disableDiscovery, which otherwise throw IllegalStateException.
 */
package philips.myremote.services;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import philips.myremote.BaseUrlParser;
import philips.myremote.Device;
import philips.myremote.MessageController;
import philips.myremote.MessageID;
import philips.myremote.utils.Utils;

public class SSDP extends HandlerThread {

    /**
     * Static, so it is shared by all instances; addDevice appends each newly recorded USN to it,
     * followed by "<br>".
     */
    public static String text = new String("");
    private static final String LOG = "SSDP";

    private static final String SSDP_ROOT_DEVICE = "::upnp:rootdevice";
    private static final String SSDP_ALIVE = "alive";
    private static final String SSDP_BYEBYE = "byebye";

    private static final int SSDP_LOOP_DELAY_MS = 5000;
    private boolean m_socketOpen;
    private MessageController m_messageController;
    private Handler m_messageHandler;
    /**
     * Keyed by USN with the root-device suffix stripped. It holds every USN whose description was
     * fetched, including devices the filter rejected, so each one is fetched only once.
     */
    private final Map<String, SSDPpacket> m_aliveDevicesMap = new ConcurrentHashMap<String, SSDPpacket>();
    /**
     * USNs heard since the last lost-device sweep; it is cleared after each sweep, so a device
     * must announce again in every window.
     */
    private final Set<String> m_discoveredDevicesSet = new HashSet<String>();
    private final BaseUrlParser m_baseParser = new BaseUrlParser();
    private Context applicationContext;
    private boolean m_isInitialized = false;
    protected boolean m_runDiscovery = false;

    private Runnable m_discovery = new Runnable() {

        private static final int DELAY_LOOP_COUNT = 2;
        private final Set<String> lostDevices = new HashSet<String>();
        private int loopCount = 0;

        public void run() {


            // With a 5000 ms delay and a count of 2, loopCount goes 1 (no sweep), then 2 (sweep
            // and reset to 0), so a device counts as lost after about 10 seconds without an
            // announcement.
            if (++loopCount == DELAY_LOOP_COUNT) {
                loopCount = 0;
                // try to determine Devices being lost;
                Set<String> aliveDevices = m_aliveDevicesMap.keySet();
                // Lost USNs are gathered first, then reported and removed in a separate loop.
                for (String USN : aliveDevices) {
                    if (!m_discoveredDevicesSet.contains(USN)) {
                        lostDevices.add(USN);
                    }
                }

                for (String USN : lostDevices) {
                    m_messageController.sendInternalMessage(MessageID.DEVICE_LOST, new Device(USN));
                    m_aliveDevicesMap.remove(USN);
                    Log.e(LOG, "Lost device: " + USN);
                }

                lostDevices.clear();
                m_discoveredDevicesSet.clear();
            }

            sendBroadcastMX5();

            // keep polling while discovery is enabled
            if (m_runDiscovery == true) {
                // Reposts itself only while m_runDiscovery is set; disableDiscovery also removes
                // a run already posted.
                m_messageHandler.postDelayed(m_discovery, SSDP_LOOP_DELAY_MS);
            }
        }
    };

    /**
     * Does not start the thread; initialize must run before discovery can be enabled.
     */
    public SSDP(String name, MessageController messageController, Context context) {
        super(name);
        m_messageController = messageController;
        this.applicationContext = context;
    }

    /**
     * start() must come before getLooper(), which yields the looper only once the thread is
     * running. Every message sent to this handler must carry an SSDPpacket in obj; the posted
     * runnable is run as a callback and does not reach handleMessage.
     */
    public void initialize() {
        start();
        m_messageHandler = new Handler(getLooper()) {
            public void handleMessage(Message msg) {
                SSDPpacket ssdpPacket = (SSDPpacket) msg.obj;
                addDevice(ssdpPacket);
            }
        };

        m_isInitialized = true;
    }

    public void enableDiscovery() {
        MyLog.info(LOG, "enableDiscovery m_isInitialized=" + m_isInitialized);

        if (!m_isInitialized) {
            throw new IllegalStateException("SSDP not initialized");
        }

        // openSocket must return 0 for setup to proceed; the other native result codes are only
        // logged. The first MX3 and MX5 broadcasts go out at once, and the periodic loop starts 5
        // seconds later.
        int openSocketResult = openSocket();
        MyLog.info(LOG, "enableDiscovery openSocketResult=" + openSocketResult + ";m_socketOpen=" + m_socketOpen);
        if (!m_socketOpen && openSocketResult == 0) {
            MyLog.info(LOG, "enableDiscovery to registerListener");

            m_socketOpen = true;
            int registerResult = registerListener();
            MyLog.info(LOG, "enableDiscovery registerListener,registerResult=" + registerResult);


            int sendMx3Result = sendBroadcastMX3();
            int sendMx5Result = sendBroadcastMX5();

            MyLog.info(LOG, "enableDiscovery sendMx3Result=" + sendMx3Result + ";sendMx5Result=" + sendMx5Result);
            MyLog.info(LOG, "enableDiscovery to startDiscovery");
            startDiscovery();
            m_runDiscovery = true;

            MyLog.info(LOG, "enableDiscovery to postDelayed");
            m_messageHandler.postDelayed(m_discovery, SSDP_LOOP_DELAY_MS);
            MyLog.info(LOG, "enableDiscovery postDelayed.");
        }
    }

    /**
     * Does nothing unless the socket is open. The flag is cleared and pending runs are removed
     * before the socket closes, so the loop never broadcasts on a closed socket.
     */
    public void disableDiscovery() {

        if (!m_isInitialized) {
            throw new IllegalStateException("SSDP not initialized");
        }

        if (m_socketOpen) {
            m_socketOpen = false;
            m_runDiscovery = false;
            m_messageHandler.removeCallbacks(m_discovery);
            closeSocket();
            stopDiscovery();
        }
    }

    /**
     * Implemented in ssdpJNI. If that library failed to load, calling any of these methods throws
     * UnsatisfiedLinkError.
     */
    private native int openSocket();

    private native void closeSocket();

    private native int sendBroadcastMX3();

    private native int sendBroadcastMX5();

    private native int registerListener();

    private native int startDiscovery();

    private native void stopDiscovery();

    private Device getRootPhilipsDevice(List<BaseUrlParser.SSDPdevice> devicesList, String baseURL) {
        Device device = null;
        if (devicesList.size() > 0) {
            BaseUrlParser.SSDPdevice deviceDesc = devicesList.get(0);
            // accept only Philips devices that are not NMR
            boolean isFilter = (deviceDesc.manufacturer.toLowerCase().contains("philips")) && (!deviceDesc.modelName.toLowerCase().contains("nmr"));

            if (isFilter) {
                deviceDesc.baseURL = baseURL.replaceAll("[\\w\\.]*$", "");
                device = new Device(deviceDesc, applicationContext);
            }
        }

        return device;
    }

    static {
        // A load failure is only logged, so the class still loads without the library.
        try {
            System.loadLibrary("ssdpJNI");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(LOG, "failed to load libssdpJNI Interface library", ule);
        }
    }

    /*
     * Used by SSDP module
     */
    private synchronized void ssdpCallback(String NTS, String USN, String LOCATION) {
        // Maps root-device and plain announcements to one key, e.g. "uuid:abc::upnp:rootdevice"
        // becomes "uuid:abc".
        String deviceNameOnly = USN.replace(SSDP_ROOT_DEVICE, "");
        SSDPpacket packet = new SSDPpacket(NTS, deviceNameOnly, LOCATION);
        // Hands the packet to the looper thread, so addDevice and the discovery runnable both run
        // on that thread and share the non-concurrent set.
        Message message = new Message();
        message.obj = packet;
        m_messageHandler.sendMessage(message);
    }

    /**
     * A null NTS is treated as alive. The description is fetched over HTTP synchronously on the
     * looper thread, which delays the discovery runnable until the fetch finishes.
     */
    private void addDevice(SSDPpacket ssdpPacket) {
        Log.i(LOG, "add");
        // DEVICE ALIVE / BYEBYE
        if (ssdpPacket.NTS == null || ssdpPacket.NTS.contains(SSDP_ALIVE)) {

            m_discoveredDevicesSet.add(ssdpPacket.USN);
            if (!m_aliveDevicesMap.containsKey(ssdpPacket.USN)) {
                try {
                    String deviceDescription = Utils.getHTTP(new URL(ssdpPacket.LOCATION));
                    m_baseParser.parse(deviceDescription);
                    Device discoveredDevice = getRootPhilipsDevice(m_baseParser.getDevicesList(), ssdpPacket.LOCATION);

                    if (discoveredDevice != null) {
                        m_messageController.sendInternalMessage(MessageID.DEVICE_DISCOVERED, discoveredDevice);
                    }

                    // Skipped when the URL is malformed, so the next announcement from that USN
                    // retries the fetch.
                    m_aliveDevicesMap.put(ssdpPacket.USN, ssdpPacket);
                    text += ssdpPacket.USN + "<br>";
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (ssdpPacket.NTS != null && ssdpPacket.NTS.contains(SSDP_BYEBYE)) {
            // Sends DEVICE_LOST even for USNs that were filtered out or never recorded.
            m_discoveredDevicesSet.remove(ssdpPacket.USN);
            m_aliveDevicesMap.remove(ssdpPacket.USN);

            m_messageController.sendInternalMessage(MessageID.DEVICE_LOST, new Device(ssdpPacket.USN));
        }
    }

    /**
     * Thin wrappers over Log.i and Log.e.
     */
    static class MyLog {
        public static void info(String s1, String s2) {
            Log.i(s1, s2);
        }

        public static void error(String s1, String s2) {
            Log.e(s1, s2);
        }

    }

    /**
     * An immutable holder for the NTS, USN and LOCATION values of one announcement.
     */
    private static class SSDPpacket {
        public final String NTS;
        public final String USN;
        public final String LOCATION;

        public SSDPpacket(String NTS, String USN, String LOCATION) {
            this.NTS = NTS;
            this.USN = USN;
            this.LOCATION = LOCATION;
        }
    }

}
