/*
 * String constants holding the exact key names of device description fields, from the friendly
 * name and UDN through model, version and base URL entries to DTCP copy, move and push support,
 * playlist support, and the internal, local, aggregating and proxy properties. The class holds
 * only these constants and has no behaviour.
 */
package com.pv.nmc;

public class tm_nmc_ddkey {

    public final static String DEVICENAME   ="friendlyName";          
    public final static String DEVICEID     ="UDN";
    public final static String BASEURL      ="baseURL";
    public final static String UPNPVERSION  ="upnpVersion";
    public final static String DLNAVERSION  ="dlnaVersion";
    public final static String MANUFACTURER ="manufacturer";
    public final static String MODELNAME    ="modelName";
    public final static String MODELDESCRIPTION ="modelDescription";
    public final static String MODELNUMBER  ="modelNumber";
    public final static String DTCPCOPYSUPPORT ="dtcpCopySupport";
    public final static String DTCPMOVESUPPORT ="dtcpMoveSupport";
    public final static String DTCPPUSHSUPPORT ="dtcpPushSupport";
    public final static String ISINTERNALDEVICE = "isInternalDevice";
    public final static String ISLOCALDEVICE = "isLocalDevice";
    public final static String AGGREGATING = "aggregating";
    public final static String PLAYLISTSUPPORT = "playlistSupport";
    public final static String ISPROXYSERVER = "isProxyServer";
    
}
