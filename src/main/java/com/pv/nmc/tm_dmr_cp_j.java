/*
 * Java side of a native renderer control point: nearly every operation is a static native call
 * keyed by an int context handle, which createContext obtains and deleteContext releases. Calls
 * report an int status, which the wrappers here treat as success when 0, and results come back
 * through tm_int32_class_j, tm_boolean_class_j and tm_string_class_j holder arguments. Three
 * synchronized static maps pair listeners with a context or a renderer bookmark. The register
 * methods fill these maps, and the dispatch methods look up the matching listener and forward the
 * event, dropping it when none is registered.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;

public class tm_dmr_cp_j {

	/**
	 * Equals 1 << 16, which lies above every PLAY_FLAG bit and below the SKIP bits.
	 */
	public static final int DMRCP_DEFAULT_CONTEXT = 65536;

	/**
	 * Each flag is one separate bit (256, 512, 1024 and 2048), so none overlaps the play mode
	 * values 0 to 2 declared below.
	 */
	public static final int PLAY_FLAG_CONSUME       = 1 << 8;
	public static final int PLAY_FLAG_REPEAT_QUEUE  = 1 << 9;
	public static final int PLAY_FLAG_REPEAT_SINGLE = 1 << 10;
	public static final int PLAY_FLAG_KEEP_SETUP    = 1 << 11;
	
	public static final int PLAY_NORMAL  = 0;
	public static final int PLAY_SHUFFLE = 1;
	public static final int PLAY_RANDOM  = 2;
	
	/**
	 * Bits 20 and 21, that is 1048576 and 2097152, clear of both the play mode values and the
	 * PLAY_FLAG bits.
	 */
	public static final int SKIP_TO_NEXT     = (1 << 0) << 20;
	public static final int SKIP_TO_PREVIOUS = (1 << 1) << 20;

	public static final String 	NETWORK_NOTIFICATION_XML      = "DmrXmlNotification";
	public static final String 	NETWORK_NOTIFICATION_BOOKMARK = "DmrBookmarkNotification";

	public static final String 	PROP_CURRENT_TRANSPORT_ACTIONS= "DmrPropCurrentTransportActions";
	public static final String 	PROP_BYTE_POSITION			  = "DmrPropBytePosition";
	public static final String 	PROP_STATUS					  = "DmrPropStatus";
	public static final String 	PROP_BRIGHTNESS				  = "DmrPropBrightness";
	public static final String 	PROP_CONTRAST				  = "DmrPropContrast";
	public static final String 	PROP_LOUDNESS				  = "DmrPropLoudness";

	public static final int SEEK_CAP_NONE  = 0;
	public static final int SEEK_CAP_TIME  = 1;
	public static final int SEEK_CAP_BYTES = 2;

	public static final String IOCTL_GET_UPDATE_NOTIFICATION     = "DMRGetUpdateNotification";
	public static final String IOCTL_SET_UPDATE_NOTIFICATION     = "DMRSetUpdateNotification";
	public static final String IOCTL_GET_NETWORK_NOTIFICATION    = "DMRGetNetworkNotification";
	public static final String IOCTL_SET_NETWORK_NOTIFICATION    = "DMRSetNetworkNotification";
	public static final String IOCTL_GET_SLIDESHOW_TRANS_WAITTIME= "DMRGetSlideshowTransWaitTime";
	public static final String IOCTL_SET_SLIDESHOW_TRANS_WAITTIME= "DMRSetSlideshowTransWaitTime";
	public static final String IOCTL_GET_SLIDESHOW_DELAY         = "DMRGetSlideshowDelay";
	public static final String IOCTL_SET_SLIDESHOW_DELAY         = "DMRSetSlideshowDelay";
	public static final String IOCTL_SET_SLIDESHOW_TERMINATION   = "DMRSetSlideshowTermination";
	public static final String IOCTL_CLEAR_PLAY_HISTORY          = "DMRClearPlayHistory";
	public static final String IOCTL_CAN_PLAY                    = "DMRCanPlay";
	public static final String IOCTL_IS_QUEUE_CONTROLLED         = "DMRIsQueueControlled";
	
	/**
	 * The three listener maps are plain HashMaps, and every access in this class synchronizes on
	 * the map itself, so any new access must do the same. A second registration under the same key
	 * replaces the earlier listener.
	 */
	private static HashMap<Integer, tm_dmr_cp_statusListenerInterface> statusListeners = new HashMap<Integer, tm_dmr_cp_statusListenerInterface>();
	private static HashMap<String, tm_dmr_cp_rendererStateListenerInterface> rendererStateListeners = new HashMap<String, tm_dmr_cp_rendererStateListenerInterface>();
	private static HashMap<Integer, tm_dmr_cp_queueListenerInterface> queueListeners = new HashMap<Integer, tm_dmr_cp_queueListenerInterface>();
	
    public static native int tm_dmrcp_create_context_jni( tm_int32_class_j nContext );
    /**
     * Returns the new handle, or Integer.MIN_VALUE when the native call reports a nonzero status.
     * The holder is preset to MIN_VALUE and is only read after success, so callers must test for
     * that value before using the handle.
     */
    public static int createContext() {
    	final tm_int32_class_j nContext = new tm_int32_class_j( Integer.MIN_VALUE );
    	return ( tm_dmrcp_create_context_jni( nContext ) == 0 ) ? nContext.Value : Integer.MIN_VALUE;
    }

    public static native int tm_dmrcp_delete_context_jni( int nContext );
    /**
     * The native status is discarded, so the caller never sees a failed delete.
     */
    public static void deleteContext(int nContext) {
    	tm_dmrcp_delete_context_jni(nContext);
    }

    private static native int tm_dmrcp_register_callback_jni( int nContext );
    /**
     * A null clientListener unregisters the context instead of registering it; the return value is
     * the native status, with 0 meaning success.
     */
    public static int tm_dmrcp_register_callback_j( int nContext, tm_dmr_cp_statusListenerInterface clientListener ) {
    	int retval = 0;
    	if (clientListener != null) {
    	    System.out.format( "tm_dmr_cp_j.tm_dmrcp_register_callback_j(): %d, %s\n", nContext, clientListener.toString() );
        	// The listener goes into the map before native registration, so a notification that
        	// arrives as soon as delivery is enabled already finds it; if registration fails, the
        	// entry is taken out again.
        	synchronized( statusListeners ) {
        		statusListeners.put( nContext, clientListener );
        	}
        	retval = tm_dmrcp_register_callback_jni( nContext );
        	if (retval != 0) {
        		synchronized (statusListeners) {
        			statusListeners.remove( nContext );
        		}
        	}
    	} else {
    		System.out.println( "tm_dmr_cp_j.tm_dmrcp_register_callback_j unregistering context: " + nContext );
    		// Native delivery is stopped first, and the map entry is removed afterwards whatever
    		// status the native call returned.
    		retval = tm_dmrcp_unregister_callback_jni( nContext );
    		synchronized (statusListeners) {
    			statusListeners.remove( nContext );
			}
    	}
    	return retval;
    } //tm_dmrcp_register_callback()

    private static native int tm_dmrcp_unregister_callback_jni( int nContext );

    static native int tm_dmrcp_register_progress_callback( int context, int minimum_reporting_delta );
    static native int tm_dmrcp_unregister_progress_callback( int context );
    /**
     * Follows the same register, or unregister on null, pattern as tm_dmrcp_register_callback_j,
     * but tm_nmc_common_j holds the listener, and minimum_reporting_delta is passed straight to
     * the native call.
     */
    public static int tm_dmrcp_register_progress_callback_j( int context, tm_nmc_progressListenerInterface listener, int minimum_reporting_delta ) {
    	int retval;
    	if ( listener != null ) {
    		tm_nmc_common_j.registerProgressListener( context, listener );
    		retval = tm_dmrcp_register_progress_callback( context, minimum_reporting_delta );
    		if (retval != 0) {
    			tm_nmc_common_j.unregisterProgressListener( context );
    		}
    	} else {
    		// Unlike the status path, the listener is dropped before native unregistration.
    		tm_nmc_common_j.unregisterProgressListener( context );
    		retval = tm_dmrcp_unregister_progress_callback( context );
    	}
    	return retval;
    }

	/**
	 * Dispatches a status notification to the listener registered for the context.
	 */
	public static void tm_dmrcp_callback_function_j( int nContext, int nPlayState, String pstrMetadata ) 
	{
		// The map lock is held only for the get, and the listener runs after it is released, so
		// threads registering or unregistering status listeners are not blocked by a slow
		// callback. A context with no listener is only logged.
		final HashMap hashMap = statusListeners;
		tm_dmr_cp_statusListenerInterface retval = null;
	    System.out.format( "tm_dmr_cp_j.tm_dmrcp_callback_function_j(): %d, %d, %s\n", nContext, nPlayState, pstrMetadata );
	    synchronized(hashMap) {
	    	retval = (tm_dmr_cp_statusListenerInterface)hashMap.get( nContext );
	    }
	    if (retval != null) {
	    	retval.statusCallback( nContext, nPlayState, pstrMetadata );
	    }
	}
	
	/**
	 * These transport calls return only an int status; the wrappers in this class treat 0 as
	 * success.
	 */
	public static native int  tm_dmrcp_pause_jni ( int nContext, boolean bFast);
	public static native int  tm_dmrcp_play_jni(int nContext, int nodeId);
	public static native int  tm_dmrcp_stop_jni ( int nContext                );
	/**
	 * Holder arguments here and below carry results back to the caller, as createContext shows by
	 * reading nContext.Value after its native call.
	 */
	public static native int  tm_dmrcp_get_state_jni ( int nContext, tm_int32_class_j nPlayState, int type, tm_string_class_j pStrMetadata, int nMetadataSize, tm_string_class_j result);

	public static native int  tm_dmrcp_go_index_jni      ( int nContext, int nGoType );
	public static native int  tm_dmrcp_go_bookmark_jni   ( int nContext, String pstrBookmark);
	public static native int  tm_dmrcp_seek_bytes_jni    ( int nContext, long nOffset                 );
	public static native int  tm_dmrcp_seek_time_jni     ( int nContext, long nSeconds                );

	public static native int  tm_dmrcp_get_bookmark_jni  ( int nContext, tm_string_class_j pstrBookmark);
	public static native int  tm_dmrcp_set_metadata_jni  ( int nContext, String pstrURI, int nPosition, String pstrNextURI );
	public static native int  tm_dmrcp_get_metadata_jni  ( int nContext, int nLevel, tm_string_class_j result);
	public static native int  tm_dmrcp_get_index_jni     ( int nContext, tm_int32_class_j nIndex );
	public static native int  tm_dmrcp_get_count_jni     ( int nContext, tm_int32_class_j nCount );
	
	public static native int  tm_dmrcp_set_mute_jni         ( int context, boolean mute );
	public static native int  tm_dmrcp_get_mute_jni         ( int context, tm_boolean_class_j mute );
	public static native int  tm_dmrcp_get_volume_db_jni    ( int context, tm_int32_class_j volumeDb );
	public static native int  tm_dmrcp_set_volume_db_jni    ( int context, int volumeDb );
	public static native int  tm_dmrcp_get_volume_db_range_jni  (int context, tm_int32_class_j min, tm_int32_class_j max);
	public static native int  tm_dmrcp_get_seek_capabilities_jni( int context, tm_int32_class_j seekCaps);
	
	public static native int  tm_dmrcp_get_volume_percent_jni( int context, tm_int32_class_j volumeDb );
	public static native int  tm_dmrcp_set_volume_percent_jni( int context, int volumeDb );
	
	public static native int  tm_dmrcp_seek_percent_jni( int nContext, int nPercent             );
	public static native int  tm_dmrcp_download_jni   ( int context, tm_nmc_downloadListenerInterface listener, String url, int howDone, int downloadFlags);
	public static native int  tm_dmrcp_extract_metadata_jni( int context, String url, int metadataFlags, int flags, tm_string_class_j result);
	public static native int  tm_dmrcp_get_device_info_jni(int context, int infoId, tm_string_class_j pstrResultBuffer);
	public static native int tm_dmrcp_ioctl_jni( int context, String uri, int subcode, tm_string_class_j pstrResultBuffer );

	public static native void tm_dmrcp_enable_renderer_state_callbacks();

	public static native void tm_dmrcp_disable_renderer_state_callbacks();
	
	/**
	 * A null listener is ignored rather than removing an existing entry;
	 * tm_dmrcp_unregister_state_callback does the removal.
	 */
	public static void tm_dmrcp_register_state_callback( String rendererBookmark, tm_dmr_cp_rendererStateListenerInterface listener ) {
		synchronized( rendererStateListeners ) {
			if (listener != null) {
				rendererStateListeners.put( rendererBookmark, listener );
			}
		}
	} //tm_dmrcp_register_state_callback()
	
	public static void tm_dmrcp_unregister_state_callback( String rendererBookmark ) {
		synchronized( rendererStateListeners ) {
			// A null bookmark is ignored.
			if (rendererBookmark != null) {
				rendererStateListeners.remove( rendererBookmark );
			}
		}
	} //tm_dmrcp_unregister_state_callback()

	/**
	 * @param bookmark [input] the renderer bookmark the listener was registered for.
	 * @param eUpnpState [input] the last reported UPnP play state, to be disseminated.
	 * @return <code>false</code> if no listener is registered for the specified
	 * <code>bookmark</code>. Otherwise, the result of the registered listener callback.
	 */
	public static boolean tm_dmrcp_fire_state_callback( String bookmark, int eUpnpState ) {
		// Unlike the status and queue dispatchers, this one runs the listener while
		// rendererStateListeners is locked, so registrations from other threads wait until the
		// callback returns.
		boolean retval;
		synchronized( rendererStateListeners ) {
			final tm_dmr_cp_rendererStateListenerInterface listener = rendererStateListeners.get(bookmark);
			if (listener != null) {
				retval = listener.rendererStateCallback(bookmark, eUpnpState);
			} else {
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Mirrors tm_dmrcp_register_callback_j for queue listeners: a null clientListener unregisters,
	 * and the map entry is added before native registration and withdrawn if that call returns
	 * nonzero.
	 */
	public static int tm_queue_register_callback_j( int nContext, tm_dmr_cp_queueListenerInterface clientListener ) {
    	int retval = 0;
    	if (clientListener != null) {
    	    System.out.format( "tm_dmr_cp_j.tm_queue_register_callback_j(): %d, %s\n", nContext, clientListener.toString() );
        	synchronized( queueListeners ) {
        		queueListeners.put( nContext, clientListener );
        	}
        	retval = tm_queue_register_callback_jni( nContext );
        	if (retval != 0) {
        		synchronized (queueListeners) {
        			queueListeners.remove( nContext );
        		}
        	}
    	} else {
    		System.out.println( "tm_dmr_cp_j.tm_dmrcp_register_callback_j unregistering context: " + nContext );
    		retval = tm_queue_unregister_callback_jni( nContext );
    		synchronized (queueListeners) {
    			queueListeners.remove( nContext );
			}
    	}
    	return retval;
    }

    private static native int tm_queue_register_callback_jni( int nContext );

    private static native int tm_queue_unregister_callback_jni( int nContext );

	public static void tm_queue_callback_function_j( int nContext, int nPlayState, int nPlayIndex, int nMediaRemaining ) 
	{
		// Uses the same dispatch as tm_dmrcp_callback_function_j, looking up under the lock and
		// calling outside it, and forwards the play state, play index and remaining count to the
		// queue listener.
		final HashMap hashMap = queueListeners;
		tm_dmr_cp_queueListenerInterface retval = null;
	    System.out.format( "tm_dmr_cp_j.tm_queue_callback_function_j(): %d, %d, %d, %d\n", nContext, nPlayState, nPlayIndex, nMediaRemaining );
	    synchronized(hashMap) {
	    	retval = (tm_dmr_cp_queueListenerInterface)hashMap.get( nContext );
	    }
	    if (retval != null) {
	    	retval.queueCallback( nContext, nPlayState, nPlayIndex, nMediaRemaining );
	    }
	}
	
	/**
	 * Queue operations use the same context handle and status convention; tm_queue_skip_jni and
	 * tm_queue_get_playindex_jni report two values through their pAbsUnit and pRemaining holders.
	 */
	public static native int tm_queue_add_metadata_jni        ( int nContext, String pstrMode, String pstrVal, String pstrMetadata   );
	public static native int tm_queue_add_bookmark_jni        ( int nContext, String pstrBookmark          );
	public static native int tm_queue_clear_jni               ( int nContext                               );
	public static native int tm_queue_delete_item_jni         ( int nContext                               );
	public static native int tm_queue_get_bookmark_jni        ( int nContext, int nAbsUnit, tm_string_class_j result);
	public static native int tm_queue_get_count_jni           ( int nContext, tm_int32_class_j result       );
	public static native int tm_queue_get_index_jni           ( int nContext, tm_int32_class_j result       );
	public static native int tm_queue_get_metadata_jni        ( int nContext, int nAbsUnit, tm_string_class_j result);
    public static native int tm_queue_skip_jni                ( int nContext, int nRelUnits, tm_int32_class_j pAbsUnit, tm_int32_class_j pRemaining );
    public static native int tm_queue_get_playindex_jni       ( int nContext, tm_int32_class_j pAbsUnit, tm_int32_class_j pRemaining );
	public static native int tm_queue_download_jni            ( int context, tm_nmc_downloadListenerInterface listener, String url, int howDone, int downloadFlags);
	public static native int tm_queue_extract_metadata_jni    ( int context, String url, int metadataFlags, tm_string_class_j result       );
	public static native int tm_queue_load_metadata_jni       ( int context, tm_nmc_metadataListenerInterface listener, int metadataFlags  );
	public static native int tm_queue_go_index_jni            ( int nContext, int nGoType                  );
	public static native int tm_queue_go_bookmark_jni         ( int nContext, String pstrURI               );
	public static native int tm_queue_move_to_jni             ( int nContext, int unit                     );
	
	public static native int tm_dmrcp_load_metadata_jni       ( int context, tm_nmc_metadataListenerInterface listener, int metadataFlags  );

	public static native int tm_dmrcp_export_queue_j          ( int context, int format, tm_nmc_downloadListenerInterface listener);
	public static native int tm_dmrcp_import_queue_j          ( int context, int format, tm_nmc_uploadListenerInterface listener);
	
	public static native int tm_dmrcp_get_playmode_jni        ( int nContext, tm_int32_class_j result      );
	public static native int tm_dmrcp_set_playmode_jni        ( int nContext, int playmode                 );
	
	/**
	 * Both metadataOut and resultOut are holders the call writes into, while the int return is the
	 * status.
	 */
	public static native int tm_dmrcp_create_metadata_jni(
			int context,
			String pstrTitle,
			String pstrCreator,
			int resType,
			String pstrArtist,
			String pstrAlbum,
			String pstrGenre,
			String pstrDescription,
			String pstrPWUrl,
			String pstrDate,
			String pstrId,
			tm_string_class_j metadataOut,
			tm_string_class_j resultOut );
}
