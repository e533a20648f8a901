/*
 * Java side of a native control point for media servers: static methods hand out integer context
 * IDs, route per-context status and progress listeners, and declare the native calls that browse,
 * transfer and query through a context. A context comes from createContext, which reuses a
 * released ID before asking native code for a new one, and goes back to the pool through
 * deleteContext. Each non-null listener registration stores the Java listener before the native
 * register call and removes it if that call fails, so events can be dispatched by context ID to
 * the stored listener. Native results are int codes compared with tm_nmc_common_j.CP_ERR_NO_ERROR,
 * and output values come back through holder objects.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

public class tm_dms_cp_j {

    /**
     * One status listener per context ID; a new registration for the same ID replaces the previous
     * one. Every read and write locks on the map itself, because registration and event dispatch
     * may run on different threads.
     */
    private static HashMap<Integer, tm_dms_cp_statusListenerInterface> statusListeners = new HashMap<Integer, tm_dms_cp_statusListenerInterface>();
    /**
     * Context IDs released by deleteContext and waiting for reuse, used as a stack (addFirst and
     * removeFirst), so the most recently released ID is handed out first; guarded by its own
     * monitor.
     */
    private static LinkedList<Integer> freeContexts = new LinkedList<Integer>();

    /**
     * DTCP operation type
     */
    public static final int DMSCP_DTCP_COPY = 0;
    public static final int DMSCP_DTCP_MOVE = 1;

    /** Server list types */

    public static final int NMC_SERVER_LIST_TYPE_WEBDAV = 0;
    public static final int NMC_SERVER_LIST_TYPE_PROXY = 1;
    public static final int NMC_SERVER_LIST_TYPE_STATIONARY = 2;

    /** DMSCP query frameworks */

    public static final int DMSCP_DEFAULT_CONTEXT = 0;

    /** (Standard) bookmarks traversing local directory */

    public final static String DMS_BOOKMARK_PICTURES_FOLDERS = ".,picture/folders";
    /**
     * Every bookmark is the prefix ".," followed by a media type and, optionally, a slash and a
     * view, such as ".,music/albums".
     */
    public final static String DMS_BOOKMARK_MUSIC_FOLDERS = ".,music/folders";
    public final static String DMS_BOOKMARK_VIDEO_FOLDERS = ".,video/folders";
    public final static String DMS_BOOKMARK_PICTURES = ".,picture";
    public final static String DMS_BOOKMARK_MUSIC = ".,music";
    public final static String DMS_BOOKMARK_VIDEO = ".,video";
    public final static String DMS_BOOKMARK_MUSIC_ALL = ".,music/all";
    public final static String DMS_BOOKMARK_MUSIC_ALBUMS = ".,music/albums";
    public final static String DMS_BOOKMARK_VIDEO_ALL = ".,video/all";
    public final static String DMS_BOOKMARK_PICTURES_ALL = ".,picture/all";
    public static final String DMS_BOOKMARK_PLAYLISTS = ".,playlists";

    /** (Standard) bookmarks jumping to predefined level */

    public final static String DMS_BOOKMARK_MUSIC_GENRE = ".,music/genre";
    public final static String DMS_BOOKMARK_MUSIC_ARTISTS = ".,music/artists";
    public final static String DMS_BOOKMARK_MUSIC_ARTISTALBUM = ".,music/artistalbum";
    public final static String DMS_BOOKMARK_PICTURES_PLAYLISTS = ".,picture/playlists";
    public final static String DMS_BOOKMARK_PICTURES_ALBUMS = ".,picture/albums";
    public final static String DMS_BOOKMARK_PICTURES_KEYWORDS = ".,picture/keywords";
    public final static String DMS_BOOKMARK_PICTURES_DATE = ".,picture/date";
    public final static String DMS_BOOKMARK_VIDEO_ACTORS = ".,video/actors";
    public final static String DMS_BOOKMARK_VIDEO_SERIES = ".,video/series";
    public final static String DMS_BOOKMARK_VIDEO_GENRE = ".,video/genre";
    public final static String DMS_BOOKMARK_MUSIC_PLAYLISTS = ".,music/playlists";
    public final static String DMS_BOOKMARK_MUSIC_GENREARTISTALBUM = ".,music/genreartistalbum";
    public final static String DMS_BOOKMARK_MUSIC_ARTISTINDEX = ".,music/artistindex";
    public final static String DMS_BOOKMARK_MUSIC_RATING = ".,music/rating";
    public final static String DMS_BOOKMARK_VIDEO_PLAYLISTS = ".,video/playlists";
    public final static String DMS_BOOKMARK_VIDEO_ALBUMS = ".,video/albums";
    public final static String DMS_BOOKMARK_PICTURES_RATING = ".,picture/rating";
    public final static String DMS_BOOKMARK_VIDEO_RATING = ".,video/rating";

    /**
     * playlist type flags
     */
    public final static int PLAYLIST_TYPE_INVALID = 0;
    /**
     * The non-zero type values are single bits (1, 2, 4, 8), so types can be combined with bitwise
     * OR; for example MUSIC | VIDEO gives 5, while 0 means no valid type.
     */
    public final static int PLAYLIST_TYPE_MUSIC = 0x01;
    public final static int PLAYLIST_TYPE_PICTURE = 0x02;
    public final static int PLAYLIST_TYPE_VIDEO = 0x04;
    public final static int PLAYLIST_TYPE_MIXED = 0x08;

    /**
     * playlist format
     */
    public final static int PLAYLIST_FORMAT_WPL = 0x00;

    /** verbose IOCTL request from CP's */

    public final static String DMSCP_IOCTL_GET_LEVEL_MEDIATYPE = "GetLevelMediaType";
    /**
     * These request names are plain strings; the ioctl native method takes a request String
     * together with a length and a tm_string_class_j result holder.
     */
    public final static String DMSCP_IOCTL_GET_ITEM_CACHE = "GetDMSItemCache";
    public static final String DMSCP_IOCTL_SET_ITEM_CACHE = "SetDMSItemCache";
    public static final String DMSCP_IOCTL_DISABLE_PROXY = "DisableDMSProxy";
    public static final String DMSCP_IOCTL_ENABLE_PROXY = "EnableDMSProxy";
    public static final String DMSCP_IOCTL_GET_UPLOAD_PROTOCOL_INFO = "GetDMSUploadProtocolInfo";
    public static final String DMSCP_IOCTL_GET_KNOWN_BOOKMARK_MAPPING = "GetKnownBookmarkMapping";

    /**
     * Returns a usable context ID, or Integer.MIN_VALUE when the pool is empty and native creation
     * fails. For example, after IDs 5 and then 7 are released the pool holds [7, 5], so the next
     * call returns 7 and the one after returns 5; tm_dmscp_create_context_jni is reached only when
     * the pool is empty.
     */
    public static int createContext () {
        
        System.out.println("tm_dms_cp_j.createContext()");
        
        /* reuse a released context if one is available, otherwise create a
         * new one natively */
        int retVal = Integer.MIN_VALUE;
        // The lock also covers the native create call, so pool checks and native creation by
        // concurrent callers run one at a time.
        synchronized (freeContexts) {

            if (freeContexts.size() > 0) {

                retVal = freeContexts.removeFirst();

            }
            else {
                
                // The holder starts at Integer.MIN_VALUE, the marker this class uses for "no
                // context"; its Value is read only when the native call reports CP_ERR_NO_ERROR.
                tm_int32_class_j contextID = new tm_int32_class_j(java.lang.Integer.MIN_VALUE);
                int result = tm_dmscp_create_context_jni(contextID);
                if (result == tm_nmc_common_j.CP_ERR_NO_ERROR) {
                    
                    retVal = contextID.Value;
                    
                }
            }
        }

        return retVal;
    }

    /**
     * Detaches the status listener (native unregister plus map removal, through
     * tm_dmscp_register_callback_j with null) and then pools the ID instead of destroying it
     * natively, so a later createContext hands it out again. The native unregister runs even for
     * Integer.MIN_VALUE, but that marker is never pooled.
     */
    public static void deleteContext(int contextID) {

        System.out.println("tm_dms_cp_j.deleteContext()");

        /* unregister the client listener and keep the context for reuse */

        tm_dmscp_register_callback_j(contextID, null);

        if (java.lang.Integer.MIN_VALUE != contextID) {

            // This push is made under the freeContexts lock, like the removal in
            // createContext.
            synchronized (freeContexts) {
                freeContexts.addFirst(contextID);
            }

        }
    }

    /**
     * With a listener: it is stored under the context ID, then registered natively, and that
     * native code is returned; on failure the map entry for the ID is removed, which also drops
     * any listener stored there before. With null: the native unregister runs first, then the Java
     * entry is removed whatever the native result was, and that result is returned.
     */
    public static int tm_dmscp_register_callback_j (int contextID,
            tm_dms_cp_statusListenerInterface clientListener) {

        int retVal = 0;

        if (clientListener != null) {

            synchronized (statusListeners) {

                // Stored before the native call so that an event arriving as soon as native
                // registration takes effect already finds its listener.
                statusListeners.put(contextID, clientListener);

            }

            retVal = tm_dmscp_register_callback_jni(contextID);
            if (retVal != tm_nmc_common_j.CP_ERR_NO_ERROR) {
                
                synchronized (statusListeners) {
    
                    statusListeners.remove(contextID);
    
                }
            }
        }
        /* listener is null */
        else {

            retVal = tm_dmscp_unregister_callback_jni(contextID);

            synchronized (statusListeners) {

                statusListeners.remove(contextID);

            }
        }

        return retVal;
    }

    /**
     * Dispatches a status event to the listener registered for the context; events for a context
     * with no listener are dropped. The lock covers only the lookup, so the listener runs without
     * holding statusListeners and other threads can register or unregister meanwhile.
     */
    public static void tm_dmscp_callback_function_j(int context,
            int eventType, String bookmark) {

        tm_dms_cp_statusListenerInterface tli;
        synchronized (statusListeners) {

            tli = statusListeners.get(context);

        }

        if (tli != null) {

            tli.statusCallback(context, eventType, bookmark);

        }
    }

    /**
     * Follows the same pattern as status registration, but the listener lives in tm_nmc_common_j's
     * shared progress map, keyed by context, where progressListenerCallback looks it up and
     * returns false when none is found. The timeout is passed as the native call's milliseconds
     * argument. With null, the Java entry is removed before the native unregister, the reverse of
     * the order in tm_dmscp_register_callback_j.
     */
    public static int tm_dmscp_register_progress_callback_j (int context,
            tm_nmc_progressListenerInterface listener, int timeout) {

        int retVal;
        
        if (listener != null) {

            tm_nmc_common_j.registerProgressListener(context, listener);
            retVal = tm_dmscp_register_progress_callback(context, timeout);
            
            if (retVal != tm_nmc_common_j.CP_ERR_NO_ERROR) {
                
                tm_nmc_common_j.unregisterProgressListener(context);
            }
        }
        /* listener is null! */
        else {

            tm_nmc_common_j.unregisterProgressListener(context);
            retVal = tm_dmscp_unregister_progress_callback(context);
        }
        return retVal;
    }

    /* native methods for DMS management */

    public static native int tm_dmscp_create_context_jni (tm_int32_class_j contextID);

    public static native int tm_dmscp_delete_context_jni (int contextID);

    /* native methods for DMS user management */

    public static native int tm_dmscp_register_callback_jni (int contextID);

    public static native int tm_dmscp_unregister_callback_jni (int contextID);

    /* native methods for DMS browsing */

    public static native int tm_dmscp_get_search_capabilities_jni (
            int contextID, int startIndex, tm_string_class_j searchCapabilities);

    public static native int tm_dmscp_get_sort_capabilities_jni (int contextID,
            int startIndex, tm_string_class_j sortCapabilities);

    public static native int tm_dmscp_set_sort_option_jni (int contextID,
            String sortCriteria);

    public static native int tm_dmscp_search_jni (int contextID,
            String searchCriteria);

    public static native int tm_dmscp_search_level_jni (int contextID,
            String searchCriteria);

    public static native int tm_dmscp_get_temp_bookmark_jni (int contextID,
            tm_string_class_j bookmark);

    public static native int tm_dmscp_get_bookmark_jni (int contextID,
            int storageIndex, tm_string_class_j bookmark);

    public static native int tm_dmscp_go_bookmark_jni (int contextID,
            String bookmark);

    /**
     * Results come back through the holder argument, and the return value is the error code, as
     * with the Value that createContext reads.
     */
    public static native int tm_dmscp_is_directory_jni (int contextID,
            tm_boolean_class_j isDirectory);

    public static native int tm_dmscp_get_count_jni (int contextID,
            tm_int32_class_j count);

    public static native int tm_dmscp_get_level_jni (int contextID,
            tm_int32_class_j level);

    public static native int tm_dmscp_get_levelname_jni (int contextID,
            int levelIndex, tm_string_class_j levelName);

    public static native int tm_dmscp_get_index_jni (int contextID,
            tm_int32_class_j index);

    public static native int tm_dmscp_go_index_jni (int contextID, int index);

    public static native int tm_dmscp_go_home_jni (int contextID);

    public static native int tm_dmscp_go_parent_jni (int contextID);

    public static native int tm_dmscp_go_directory_jni (int contextID);

    public static native int tm_dmscp_set_metadata_jni (int contextID,
            String metaData, int index, String data);

    /**
     * A Java array cannot be resized, so the caller chooses how many URL slots urls offers.
     */
    public static native int tm_dmscp_get_server_urls_jni (int contextID,
            int type, String[] urls);

    public static native int tm_dmscp_extract_metadata_jni (int contextID,
            String mediaFilename, int mediaType, int metaToFile,
            tm_string_class_j mediaItemXml);

    public static native int tm_dmscp_get_metadata_jni (int contextID,
            int index, tm_string_class_j mediaItemXml);

    public static native int tm_dmscp_get_device_info_jni (int contextID,
            int type, tm_string_class_j deviceInfoXml);

    public static native int tm_dmscp_dtcp_operation_release (int id);

    /**
     * Start takes a context, a bookmark, a target URL and a pError holder, while stop, getstatus
     * and release take an int id instead of a context.
     */
    public static native int tm_dmscp_dtcp_operation_start_jni (int contextID,
            String bookmark, String targetUrl, tm_int32_class_j pError);

    public static native int tm_dmscp_dtcp_operation_stop_jni (int id);

    /**
     * Sent and total sizes use 64-bit holders, unlike the 32-bit size holder in the file transfer
     * status call.
     */
    public static native int tm_dmscp_dtcp_operation_getstatus_jni (int id,
            tm_int64_class_j sent, tm_int64_class_j totalsize,
            tm_int32_class_j error);

    public static native int tm_dmscp_ioctl_jni (int contextID,
            String request, int length, tm_string_class_j result);

    public static native int tm_dmscp_upload_jni (int contextID,
            tm_nmc_uploadListenerInterface listener, String folder,
            String localFile, int milliseconds, int fileLength, tm_string_class_j
            remoteTarget, long progressIncrement);

    public static native int tm_dmscp_upload_playlist_jni (int contextID,
            tm_nmc_uploadListenerInterface listener, String name,
            int playlistFormat, int playlistType, int maxItems,
            int milliseconds, tm_string_class_j remoteTarget);

    /**
     * The connection ID comes back in the connID holder; the status and cancel calls then take it
     * as a plain int.
     */
    public static native int tm_dmscp_filetransfer_upload_jni (tm_int32_class_j connID,
            String filename, String contentUri, String pw, String charset, String mediaType);

    public static native int tm_dmscp_filetransfer_download_jni (tm_int32_class_j connID,
            String contentUri, String filename, String uri);

    public static native int tm_dmscp_filetransfer_status_jni (int connID,
            tm_int32_class_j pState, tm_int32_class_j pProgress, tm_int32_class_j pSize,
            tm_int32_class_j pError, tm_string_class_j pFilename, tm_string_class_j pMsg);

    public static native int tm_dmscp_filetransfer_cancel_jni (int connID);

    /* native methods for DMS items download */

    public static native int tm_dmscp_download_jni (int contextID,
            tm_nmc_downloadListenerInterface listener, String bookmark,
            int targetType, int size);

    public static native int tm_dmscp_delete_object_jni (int contextID);

    /* native methods for Metadata loader */

    public static native int tm_dmscp_load_metadata_jni (int contextID,
            tm_nmc_metadataListenerInterface listener, int whichLoader);

    /* native callback methods */

    static native int tm_dmscp_register_progress_callback (int contextID, int milliseconds);

    /**
     * These package-private natives are called from tm_dmscp_register_progress_callback_j, which
     * keeps tm_nmc_common_j's progress map in step with the native registration.
     */
    static native int tm_dmscp_unregister_progress_callback (int contextID);

}
