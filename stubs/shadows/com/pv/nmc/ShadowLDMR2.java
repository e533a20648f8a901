package com.pv.nmc;

import com.pv.nmc.NmcNetwork.Device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the local media renderer (the phone as a renderer) of the native media-network
 * library nmc-jni: while enabled, the LDMR2 is a renderer of {@link NmcNetwork}, described by its
 * getDeviceInfo() and playing the mime types of its getProtocolInfo(). The events it reports set
 * the renderer's state, properties and volume, and reach the contexts on it as status callbacks,
 * with the play state as the int the callers pass first; a stop it reports of its own while it
 * plays ends the entry, and the queue goes on. The events are taken on a thread of the library.
 */
@Implements(LDMR2.class)
public class ShadowLDMR2 {
    @RealObject
    private LDMR2 real;

    private Device device() {
        for (Device d : NmcNetwork.renderers) {
            if (d.ldmr == real) {
                return d;
            }
        }
        return null;
    }

    @Implementation
    protected int enable_() {
        String info = real.getDeviceInfo();
        String protocols = real.getProtocolInfo();
        synchronized (NmcNetwork.class) {
            if (!NmcNetwork.running) {
                return tm_nmc_common_j.CP_ERR_FAILED;
            }
            if (device() == null) {
                Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(info == null ? "" : info);
                int instance = NmcNetwork.nextInstance++;
                Device d = new Device("ldmr", String.valueOf(instance), null, real);
                while (m.find()) {
                    d.md.put(m.group(1), m.group(2));
                }
                d.mimes.addAll(NmcNetwork.mimesOf(protocols));
                ReflectionHelpers.setField(LDMR2.class, real, "nmcInstance", instance);
                NmcNetwork.renderers.add(d);
                NmcNetwork.announce(d, true);
            }
            ReflectionHelpers.setField(LDMR2.class, real, "enabledState", true);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected int disable_() {
        synchronized (NmcNetwork.class) {
            Device d = device();
            if (d != null) {
                NmcNetwork.renderers.remove(d);
                NmcNetwork.announce(d, false);
            }
            ReflectionHelpers.setField(LDMR2.class, real, "enabledState", false);
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected int delete_() {
        return disable_();
    }

    /**
     * The library takes the events on its own thread, so a renderer that reports one while it holds
     * a lock of its own never waits for the network (which may be calling into it).
     */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nmc-ldmr-events");
        t.setDaemon(true);
        return t;
    });

    private static void later(Runnable event) {
        EVENTS.execute(() -> {
            synchronized (NmcNetwork.class) {
                event.run();
            }
        });
    }

    private void event(int state, String change) {
        Device d = device();
        if (d != null) {
            d.state = state;
            NmcNetwork.status(d, state, change);
        }
    }

    /**
     * A stop that the renderer reports of its own (not in answer to the library, which calls it
     * holding the network's lock) while it plays is the end of its entry: the queue goes on, as
     * after an entry that ends by the clock, unless another entry has started since.
     */
    @Implementation
    protected void eventState(int nmcInstance) {
        long end = Thread.holdsLock(NmcNetwork.class) ? -1 : System.currentTimeMillis();
        later(() -> {
            Device d = device();
            if (d != null && end >= 0 && nmcInstance == NmcNetwork.STOPPED && d.state == NmcNetwork.PLAYING) {
                if (end > d.t0) {
                    NmcNetwork.ended(d);
                }
            } else if (d != null) {
                NmcNetwork.state(d, nmcInstance);
            }
        });
    }

    @Implementation
    protected void eventPlayinfo(int nmcInstance, String uri, String metadata) {
        later(() -> event(nmcInstance, tm_dmr_cp_statusListenerInterface.CHANGED_METADATA));
    }

    @Implementation
    protected void eventStatus(int nmcInstance, String newValue) {
        later(() -> {
            Device d = device();
            if (d != null) {
                d.props.put(tm_dmr_cp_j.PROP_STATUS, newValue);
            }
            event(nmcInstance, tm_dmr_cp_statusListenerInterface.CHANGED_STATUS);
        });
    }

    @Implementation
    protected void eventDuration(int nmcInstance, long newValue) {
        later(() -> {
            Device d = device();
            if (d != null && NmcNetwork.current(d) != null && newValue > 0) {
                NmcNetwork.current(d).put("Resource@Duration", NmcNetwork.hms(newValue));
            }
            event(nmcInstance, tm_dmr_cp_statusListenerInterface.CHANGED_DURATION);
        });
    }

    /** The callers pass the volume in percent second and in 1/256 dB third. */
    @Implementation
    protected void eventVolume(int nmcInstance, int volumeDb, int volumePercent) {
        later(() -> {
            Device d = device();
            if (d != null) {
                d.volume = volumeDb;
            }
            event(nmcInstance, tm_dmr_cp_statusListenerInterface.CHANGED_VOLUME);
        });
    }

    @Implementation
    protected void eventMute(int nmcInstance, boolean value) {
        later(() -> event(nmcInstance, tm_dmr_cp_statusListenerInterface.CHANGED_MUTE));
    }
}
