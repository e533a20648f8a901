package com.pv.nmc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the start and stop of the native media-network library nmc-jni: starting forgets
 * what an earlier start left, reads the network of {@link NmcNetwork} from its settings and opens
 * the default contexts; stopping closes every context and forgets the devices. Context ids go on
 * counting across starts, so a context of an earlier start is never taken for a new one.
 */
@Implements(tm_nmc_common_j.class)
public class ShadowTmNmcCommon {

    @Implementation
    protected static int nativeInit() {
        synchronized (NmcNetwork.class) {
            nativeExit();
            NmcNetwork.running = true;
            NmcNetwork.settings.put("NMCVersion", "nmc-jni stand-in");
            NmcNetwork.contexts.put(tm_dms_cp_j.DMSCP_DEFAULT_CONTEXT, new NmcNetwork.Ctx(false));
            NmcNetwork.contexts.put(tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT, new NmcNetwork.Ctx(true));
            NmcNetwork.scan();
            return NmcNetwork.NO_ERROR;
        }
    }

    @Implementation
    protected static int nativeExit() {
        synchronized (NmcNetwork.class) {
            NmcNetwork.running = false;
            NmcNetwork.contexts.clear();
            NmcNetwork.servers.clear();
            NmcNetwork.renderers.clear();
            NmcNetwork.settings.clear();
            NmcNetwork.made.clear();
            return NmcNetwork.NO_ERROR;
        }
    }
}
