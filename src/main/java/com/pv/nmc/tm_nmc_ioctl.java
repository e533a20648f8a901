/*
 * Holds the command strings handed to the control point's ioctl call, grouped as mode and
 * lifecycle commands, queries, and property getters and setters. NMCSingleton shows how they are
 * used: a command is passed to ServerContext.ioctl, which returns a status string. A setter gets
 * its value appended after a single space in the same string, as with SET_USER_AGENT followed by
 * the user agent text.
 */
package com.pv.nmc;

/**
 * Defines a list of commands which can be set via Control Point's ioctl command.
 */
public class tm_nmc_ioctl {
    /**
     * Syntax: SetNMCMode Standalone
     */
    public static final String SET_MODE_STANDALONE = "SetNMCMode Standalone";
    
    /**
     * Syntax: SetNMCMode Mobile
     */
    public static final String SET_MODE_MOBILE = "SetNMCMode Mobile";
    
    /**
     * Syntax: SetNMCMode Mobile
     */
    public static final String SET_MODE_MOBILE_DIRECT = "SetNMCMode Mobile";
    
    /**
     * Syntax: SetNMCMode Stationary
     */
    public static final String SET_MODE_STATIONARY = "SetNMCMode Stationary";

    /**
     * Stops the SDK.
     */
    public static final String STOP = "StopNMC";
    
    /**
     * Starts the SDK.
     */
    public static final String START = "StartNMC";
    
    public static final String WAKEUP = "WakeupClient";
    
    public static final String FREEZE = "FreezeClient";
    
    /**
     * Requests a rescan.
     */
    public static final String RESCAN = "NMCRescan";
    
    //
    // Queries
    //
    
    public static final String GET_STATE = "GetNMCState";
    /**
     * GET_STATE is the query NMCSingleton sends right after setting standalone mode, logging its
     * reply as the current mode; GET_RUNSTATE is a separate command string.
     */
    public static final String GET_RUNSTATE = "GetNMCRunState";
    public static final String GET_PROXY = "GetNMCProxy";
    public static final String GET_VERSION = "GetNMCVersion";
    public static final String GET_STATIONARY_EXISTS = "GetNMCStationaryExists";
    public static final String GET_CLIENTS = "GetNMCClients";
    public static final String GET_STATIONARY_URL = "GetNMCStationaryURL";
    
    // 
    // Properties
    //
    
    public static final String SET_DATA_DIR = "SetNMCDataDirectory";
    /**
     * Sent as this word, one space, then the agent text; the string NMCSingleton builds this way
     * ends in DLNADOC/1.50 mobileview.
     */
    public static final String SET_USER_AGENT = "SetNMCUserAgent";
    
    public static final String GET_REQUEST_TIMEOUT = "GetNMCRequestTimeout";
    public static final String SET_REQUEST_TIMEOUT = "SetNMCRequestTimeout";
    
    public static final String CHECK_NETWORK_INTERFACES = "CheckNetworkInterfaces";
   
    public static final String GET_COMMUNICATION_TIMEOUT = "GetNMCCommunicationTimeout";
    public static final String SET_COMMUNICATION_TIMEOUT = "SetNMCCommunicationTimeout";
    
    /**
     * These INI commands and most of the log, MAC, MIME and stationary commands below carry no NMC
     * prefix, so copy each constant's exact text rather than assuming the naming used above.
     */
    public static final String SET_INI_PROPERTY = "SetIniProperty";
    public static final String GET_INI_PROPERTY = "GetIniProperty";
    
    public static final String GET_LOCAL_MAC_ADDRESS = "GetLocalMacAddress";
    public static final String GET_ROUTER_MAC_ADDRESS = "GetRouterMacAddress";
   
    public static final String GET_LOG_LEVEL = "GetLogLevel";
    public static final String SET_LOG_LEVEL = "SetLogLevel";
    
    public static final String GET_LOG_FILENAME = "GetLogFilename";
    public static final String SET_LOG_FILENAME = "SetLogFilename";
    
    public static final String GET_LOG_SOURCE = "GetLogSource";
    public static final String SET_LOG_SOURCE = "SetLogSource";
    
    /**
     * Named for an extension lookup, but its command text is GetMIMEType; ioctl receives the
     * string, not the constant name.
     */
    public static final String GET_EXTENSION_FOR_MIMETYPE = "GetMIMEType";
    
    public static final String GET_DEVICE_STABLE_CONTEXT = "GetDeviceStableContext";
    public static final String SET_DEVICE_STABLE_CONTEXT = "SetDeviceStableContext";
    
    public static final String GET_STATIONARY_LIST = "GetStationaryList";
    public static final String SET_STATIONARY_PLATFORM = "SetStationaryPlatform";
    public static final String GET_STATIONARY_PLATFORM = "GetStationaryPlatform";
    
}
