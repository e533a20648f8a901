/*
 * Loads the nmc-jni native library, initialises it and starts a ServerContext once, then hands out
 * a single shared instance from getInstance. Setup runs in a fixed order: load the library, call
 * nativeInit, create the instance, then set standalone mode, query the state, set the user agent
 * and start. destroy, or finalize as a fallback, calls shutdown. shutdown runs nativeExit once per
 * instance and records the time in destroyTime.
 */
package com.pv.nmcwrapper;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_ioctl;
import com.pv.nmc.tm_nmc_mdkey;
import com.pv.utils.Log;

import pelmelix.upnp.ServerContext;

/**
 * Provides a wrapper for the native library upon first use.
 */
public final class NMCSingleton { // singleton
    /**
     * Device property names, written as literal strings, some with an nmc: prefix.
     */
    public static final String[] DEVICE_PROPERTY_KEYS = {
        "ObjectType",
        "nmc:hashCode",
        "ObjectClass",
        "friendlyName",
        "nmc:bookmark",
        "nmc:icon",
        "manufacturer",
        "modelName",
        "modelNumber",
        "modelDescription",
        "isLocalDevice",
        "isRemoteDevice",
        "isProxyServer", 
        "ExtraInfo"
    };

    public static final String[] ITEM_PROPERTY_KEYS = {
        tm_nmc_mdkey.OBJECTID,
        tm_nmc_mdkey.OBJECTTYPE,
        "nmc:hashCode",
        tm_nmc_mdkey.OBJECTCLASS,
        tm_nmc_mdkey.TITLE,
        "nmc:bookmark",
        "nmc:icon",
        "nmc:isDirectory",
        tm_nmc_mdkey.ARTIST,
        tm_nmc_mdkey.RESOURCE_DURATION,
        tm_nmc_mdkey.DATE,
        tm_nmc_mdkey.ALBUM,
        "ExtraInfo",
        tm_nmc_mdkey.RESOURCE_SIZE,
        "nmc:parentDevice"
    };


    private static NMCSingleton instance = null;
    /**
     * Static so it outlives the instance; it stays 0 until the first shutdown and keeps the last
     * shutdown time after destroy clears instance.
     */
    private static long destroyTime = 0l;
    /**
     * Guards nativeExit, so destroy followed by finalize on the same object calls it only once.
     */
    private boolean destroyed = false;

    private NMCSingleton() {
        Log.i("NMC", "NMC Singleton created.");
    }

    public static NMCSingleton getInstance() throws NMCException {
        if (instance == null) {
            Log.i("NMC", "Loading NMC native library");
            try {
                System.loadLibrary("nmc-jni");
            } catch (Exception e) {
                Log.e("NMC", "Error initializing NMC: " + e);
                throw new NMCException("Error initializing NMC", e);
            } catch (UnsatisfiedLinkError e) {
                Log.e("NMC", "Error initializing NMC: " + e);
                throw new NMCException("Error initializing NMC", e);
            }
            int result = tm_nmc_common_j.nativeInit();
            // catch fatal errors
            if (result != 0) {
                Log.e("NMC", "Error initializing NMC: " + result);
                // Passes the code so NMCException.toString can name it; no instance exists yet, so
                // nothing needs shutting down.
                throw new NMCException("Error initializing NMC", result);
            }
            // Assigned before the ServerContext setup so that, if setup fails, destroy finds it
            // and runs nativeExit; destroy then nulls it, so the next call starts again from
            // loading the library.
            instance = new NMCSingleton();

            try {
                ServerContext sdk = new ServerContext();

                sdk.ioctl(tm_nmc_ioctl.SET_MODE_STANDALONE);
                String status = sdk.ioctl(tm_nmc_ioctl.GET_STATE);
                Log.i("NMC", "server proxy set in " + status + " mode");

                status = sdk.ioctl(tm_nmc_ioctl.SET_USER_AGENT
                    + " "
                    + "TwonkyMedia-NMC DLNADOC/1.50 mobileview");

                Log.i("NMC", "SetNMCUserAgent returned " + status + ".");
                sdk.start();
                Log.i("NMC", "Done creating NMC");
            } catch (NMCException e) {
                Log.e("NMC", "Exception after initializing NMC", e);
                destroy();
                throw e;
            } catch (RuntimeException e) {
                Log.e("NMC", "Exception after initializing NMC", e);
                destroy();
                throw e;
            }
            
        }
        return instance;
    }

    /**
     * Destroys the NMC Singleton.
     */
    public static void destroy() {
        Log.i("NMC", "NMC onDestroy called.");

        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    @Override
    public final void finalize() {
        if (!destroyed) {
            Log.w("NMC", "NMC Singleton finalizing but never destroyed.");
            shutdown();
        }
    }

    private void shutdown() {
        if (!destroyed) {
            destroyed = true;
            destroyTime = System.currentTimeMillis();

            tm_nmc_common_j.nativeExit();
        }
    }

    public static long getDestroyTime() {
        return destroyTime;
    }
}
