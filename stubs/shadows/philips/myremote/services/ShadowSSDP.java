package philips.myremote.services;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native library ssdpJNI (SSDP's natives) on the Robolectric host. The network
 * it answers for is the list of device description URLs in the system property
 * {@value #DEVICES_PROPERTY} (comma-separated). Each search (sendBroadcastMX3/MX5) while the
 * socket is open answers ssdpCallback("ssdp:byebye", ...) for each device announced before and
 * no longer listed, and ssdpCallback("ssdp:alive", UDN + "::upnp:rootdevice", url) for each
 * listed device whose description can be read; the UDN is the one the description gives.
 */
@Implements(SSDP.class)
public class ShadowSSDP {
    public static final String DEVICES_PROPERTY = "ssdp.devices";
    private static final Pattern UDN = Pattern.compile("<UDN>\\s*([^<\\s]+)\\s*</UDN>");

    @RealObject
    private SSDP ssdp;
    private boolean socketOpen;
    /** USN of each description URL announced alive, by URL. */
    private final Map<String, String> announced = new LinkedHashMap<String, String>();

    @Implementation
    protected int openSocket() {
        socketOpen = true;
        return 0;
    }

    @Implementation
    protected void closeSocket() {
        socketOpen = false;
    }

    @Implementation
    protected int registerListener() {
        return 0;
    }

    @Implementation
    protected int startDiscovery() {
        return 0;
    }

    @Implementation
    protected void stopDiscovery() {
    }

    @Implementation
    protected int sendBroadcastMX3() {
        return search();
    }

    @Implementation
    protected int sendBroadcastMX5() {
        return search();
    }

    private synchronized int search() {
        if (!socketOpen) {
            return -1;
        }
        List<String> locations = new ArrayList<String>();
        for (String location : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            if (location.trim().length() > 0) {
                locations.add(location.trim());
            }
        }
        for (String location : new ArrayList<String>(announced.keySet())) {
            if (!locations.contains(location)) {
                callback("ssdp:byebye", announced.remove(location), location);
            }
        }
        for (String location : locations) {
            String udn = readUdn(location);
            if (udn != null) {
                announced.put(location, udn + "::upnp:rootdevice");
                callback("ssdp:alive", udn + "::upnp:rootdevice", location);
            }
        }
        return 0;
    }

    private void callback(String nts, String usn, String location) {
        ReflectionHelpers.callInstanceMethod(ssdp, "ssdpCallback",
                ClassParameter.from(String.class, nts),
                ClassParameter.from(String.class, usn),
                ClassParameter.from(String.class, location));
    }

    /** The description's UDN, or null when it can't be read: such a device doesn't answer. */
    private static String readUdn(String location) {
        try {
            InputStream in = new URL(location).openStream();
            try {
                Matcher m = UDN.matcher(new String(in.readAllBytes(), "UTF-8"));
                return m.find() ? m.group(1) : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
