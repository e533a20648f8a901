package com.pv.nmc;

import com.pv.types.tm_int32_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device icon list of the native media-network library nmc-jni: the devices of
 * {@link NmcNetwork} (folders and named renderers) have no icons.
 */
@Implements(tm_device_icon_j.class)
public class ShadowTmDeviceIcon {

    @Implementation
    protected static int tm_get_device_icon_count_jni(int context, tm_int32_class_j count) {
        synchronized (NmcNetwork.class) {
            if (!NmcNetwork.contexts.containsKey(context)) {
                return tm_nmc_common_j.CP_ERR_INVALID_PARAM;
            }
            count.Value = 0;
            return NmcNetwork.NO_ERROR;
        }
    }
}
