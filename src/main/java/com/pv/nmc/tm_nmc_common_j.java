package com.pv.nmc;

import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Shared result codes, load types and listener dispatch for the NMC control points.
 */
public class tm_nmc_common_j {

    /** Standard return values */
    
    public final static int CP_ERR_NO_ERROR       =   0;    // no error occured
    /**
     * CP_ERR_FAILED is 14, which breaks the numeric order of the 0–13 codes listed after it.
     */
    public final static int CP_ERR_FAILED         =  14;    // function failed for unspecified reason
    public final static int CP_ERR_INVALID_INDEX  =   1;    // index of target device does not exist, or target item does not exist
    public final static int CP_ERR_INVALID_PARAM  =   2;    // insufficient/invalid parameters (e.g. null pointers)
    public final static int CP_ERR_DEVICE_GONE                  =   3;      // specified device does not exist
    public final static int CP_ERR_DEVICE_NOT_ACTIVATED         =   4;      // Device is known by CP, but currently not active/configured
    public final static int CP_ERR_INVALID_UPNP_DEVICE          =   5;      // specified device does not exist
    public final static int CP_ERR_NO_RESPONSE                  =   6;      // failed to connect to device
    public final static int CP_ERR_BAD_RESPONSE                 =   7;      // invalid response from device
    public final static int CP_ERR_OUT_OF_MEMORY  =   8;    // out of memory
    public final static int CP_ERR_NOT_FOUND      =   9;    // Query led to no result
    public final static int CP_ERR_BUFFER_TOO_SMALL  =  10; // result does not fit in provided buffer
    public final static int CP_ERR_POWER_DOWN     =  11;    // system is being shut down
    public final static int CP_ERR_DUPLICATE      =  12;    // target already exists
    public final static int CP_ERR_NOT_IMPLEMENTED = 13;    // function / service not implemented
    public final static int CP_ERR_USER_ABORTED   =  20;    // user aborted operation
    public final static int CP_ERR_REJECTED_BROKEN_ACTION   = 21;

    /**
     * Codes from 200 up reflect HTTP and device responses. Codes below 200 are local.
     */
    public final static int CP_ERR_HTTP_OK        = 200;    // OK

    public final static int CP_ERR_INVALID_ARGS_RESPONSE    = 402;  // Invalid arguments of SOAP request
    public final static int CP_ERR_PRECONDITION_FAILED      = 412;  // State of device does not allow this type of request
    
    public final static int CP_ERR_INTERNAL_ERROR       = 500;  // Internal device error (unspecified reason)
    public final static int CP_ERR_ACTION_FAILED_RESPONSE   = 501;  // Action failed (unspecified reason)
    public final static int CP_ERR_ACTION_NOT_IMPLEMENTED   = 602;  // Action not implemented

    /**
     * 701 stands for two conditions and so does 710 and 711; the code alone does not tell which
     * one occurred.
     */
    public final static int CP_ERR_TRANSITION_NOT_AVAILABLE = 701; // invalid playstate
    /**
     * Because this has the same value as CP_ERR_TRANSITION_NOT_AVAILABLE, it cannot be a separate
     * case in a switch.
     */
    public final static int CP_ERR_NO_SUCH_OBJECT           = 701; // specified object does not exist (DMS)
    public final static int CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE = 702; // supplied current value is invalid
    public final static int CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE     = 703; // new value is invalid
    public final static int CP_ERR_REQUIRED_TAG_RESPONSE              = 704; // missing parameter
    public final static int CP_ERR_READ_ONLY_TAG_RESPONSE             = 705; // target object ro
    public final static int CP_ERR_PARAMETER_MISMATCH_RESPONSE      = 706; // requested parameters do not match
    public final static int CP_ERR_SEEK_MODE_NOT_SUPPORTED          = 710; // unsupported seek mode
    public final static int CP_ERR_NO_SUCH_CONTAINER                = 710; // specified container does not exist (DMS)
    public final static int CP_ERR_RESTRICTED_OBJECT_RESPONSE       = 711; // referenced object is RO
    public final static int CP_ERR_ILLEGAL_SEEK_TARGET              = 711; // illegal seek target (e.g. GOTO track 999)
    public final static int CP_ERR_BAD_METADATA_RESPONSE            = 712; // wrong metadata for object
    public final static int CP_ERR_RESTRICTED_PARENT_RESPONSE       = 713; // parent object is RO
    public final static int CP_ERR_ILLEGAL_MIME_TYPE                = 714; // unsupported MIME type
    public final static int CP_ERR_UNSUPPORTED_PLAY_SPEED           = 717; // unsupported play speed
    public final static int CP_ERR_INVALID_INSTANCEID               = 718; // unknown instance
    
    public final static int CP_ERR_ACCESS_DENIED = 801; // no permission to access server/service

    
    /** Load types */
    
    public final static int NMC_LOAD_TYPE_METADATA          = 1;
    public final static int NMC_LOAD_TYPE_DEVDESCR          = 2;
    public final static int NMC_LOAD_TYPE_PROPERTIES        = 4;

    
    /** File format compatibility. */
    
    public static final int FILE_FORMAT_WPL = 0;
    /**
     * thumbnailType values for getBestThumbnailUri.
     */
    public static final int THUMBTYPE_DEVICE           = 0;
    public static final int THUMBTYPE_ITEM_ON_SERVER   = 1;
    public static final int THUMBTYPE_ITEM_ON_RENDERER = 2;
    public static final int THUMBTYPE_ITEM_IN_QUEUE    = 3;

    private static LinkedList<tm_nmc_stateListenerInterface> stateListeners
        = new LinkedList<tm_nmc_stateListenerInterface>();
    
    /**
     * Keyed by context, so one progress listener per context. This map is package-private and is
     * changed only through the register and unregister methods below.
     */
    static HashMap<Integer, tm_nmc_progressListenerInterface> progressListeners
        = new HashMap<Integer, tm_nmc_progressListenerInterface>();

    public static native int nativeInit ();
    public static native int nativeExit ();

    /**
     * Enables the Java callback if states change
     * 
     */
    public static native void enableStateCallback ();

    /**
     * Disables the Java callback caused of changing states
     */
    public static native void disableStateCallback ();

    /**
     * Returns the best thumbnail for a content item.
     * 
     * @param context Device server context
     * @param thumbnailType Type of thumbnail
     * @param objectUri Object URI
     * @param maxSize Maximum size of thumbnail
     * @param thumbnailUri Receives the best thumbnail resource
     * @return Return code
     */
    public static native int getBestThumbnailUri (int context,
            int thumbnailType, String objectUri, int maxSize,
            boolean getTempBookmark, tm_string_class_j thumbnailUri);

    /**
     * Only CP_ERR_NO_ERROR returns true. Every other code, including CP_ERR_HTTP_OK, is logged to
     * stderr and returns false.
     */
    public static boolean castBoolReturn (int cpError) {

        switch( cpError ) {
        case CP_ERR_NO_ERROR:
            return true;
        case CP_ERR_HTTP_OK:
            System.err.println("CP_ERR_HTTP_OK: HTTP request succeeded.");
            break;
        case CP_ERR_NO_RESPONSE:
            System.err.println("CP_ERR_NO_RESPONSE: Failed to connect to device.");
            break;
        case CP_ERR_ACTION_FAILED_RESPONSE:
            System.err.println("CP_ERR_ACTION_FAILED_RESPONSE: Action failed for unknown reason.");
            break;
        // This case also covers CP_ERR_NO_SUCH_OBJECT because both have the value 701.
        case CP_ERR_TRANSITION_NOT_AVAILABLE:
            System.err.println("CP_ERR_TRANSITION_NOT_AVAILABLE or CP_ERR_NO_SUCH_OBJECT: State does not allow requested action, or server does not find specified object.");
            break;
        case CP_ERR_INTERNAL_ERROR:
            System.err.println("CP_ERR_INTERNAL_ERROR: Unknown internal device error.");
            break;
            case CP_ERR_INVALID_INDEX:
                System.err.println("CP_ERR_INVALID_INDEX: Target index does not exist.");
                 break;
        case CP_ERR_INVALID_PARAM:
            System.err.println("CP_ERR_INVALID_PARAM: Parameter missing or invalid.");
               break;
        case CP_ERR_DEVICE_GONE:
            System.err.println("CP_ERR_DEVICE_GONE: Specified device does not exist.");
             break;
        case CP_ERR_DEVICE_NOT_ACTIVATED:
            System.err.println("CP_ERR_DEVICE_NOT_ACTIVATED: Known device that is currently not accessible.");
              break;
            case CP_ERR_INVALID_UPNP_DEVICE:
                System.err.println("CP_ERR_INVALID_UPNP_DEVICE: Specified device does not exist.");
                 break;
        case CP_ERR_BAD_RESPONSE:
            System.err.println("CP_ERR_BAD_RESPONSE: Invalid response from device.");
               break;
        case CP_ERR_OUT_OF_MEMORY:
            System.err.println("CP_ERR_OUT_OF_MEMORY: Out of memory.");
             break;
        case CP_ERR_NOT_FOUND:
            System.err.println("CP_ERR_NOT_FOUND: Query led to no result.");
              break;
            case CP_ERR_BUFFER_TOO_SMALL:
                System.err.println("CP_ERR_BUFFER_TOO_SMALL: Result does not fit into provided buffer.");
                 break;
        case CP_ERR_POWER_DOWN:
            System.err.println("CP_ERR_POWER_DOWN: System is being shutdown function aborted.");
               break;
        case CP_ERR_DUPLICATE:
            System.err.println("CP_ERR_DUPLICATE: Target already exists.");
             break;
        case CP_ERR_NOT_IMPLEMENTED:
            System.err.println("CP_ERR_NOT_IMPLEMENTED: Function / service not implemented.");
              break;
        case CP_ERR_FAILED:
            System.err.println("CP_ERR_FAILED: Local function failed for unknown reason.");
              break;
            case CP_ERR_ACTION_NOT_IMPLEMENTED:
                System.err.println("CP_ERR_ACTION_NOT_IMPLEMENTED: Action not implemented.");
                 break;
        case CP_ERR_USER_ABORTED:
            System.err.println("CP_ERR_USER_ABORTED: User aborted operation.");
               break;
        case CP_ERR_REJECTED_BROKEN_ACTION:
            System.err.println("CP_ERR_REJECTED_BROKEN_ACTION");
             break;
        case CP_ERR_INVALID_ARGS_RESPONSE:
            System.err.println("CP_ERR_INVALID_ARGS_RESPONSE: SOAP request with invalid arguments.");
              break;
            case CP_ERR_PRECONDITION_FAILED:
                System.err.println("CP_ERR_PRECONDITION_FAILED: State does not allow this type of request.");
                 break;
        case CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE:
            System.err.println("CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE: Update of object failed due to invalid supplied current value.");
               break;
        case CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE:
            System.err.println("CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE: Update of object failed due to invalid new value.");
             break;
        case CP_ERR_REQUIRED_TAG_RESPONSE:
            System.err.println("CP_ERR_REQUIRED_TAG_RESPONSE: Missing parameter.");
              break;
            case CP_ERR_READ_ONLY_TAG_RESPONSE:
                System.err.println("CP_ERR_READ_ONLY_TAG_RESPONSE: Property is read-only.");
                 break;
        case CP_ERR_PARAMETER_MISMATCH_RESPONSE:
            System.err.println("CP_ERR_PARAMETER_MISMATCH_RESPONSE: Parameters do not match.");
               break;
        // This case also covers CP_ERR_NO_SUCH_CONTAINER because both have the value 710.
        case CP_ERR_SEEK_MODE_NOT_SUPPORTED:
            System.err.println("CP_ERR_SEEK_MODE_NOT_SUPPORTED or CP_ERR_NO_SUCH_CONTAINER: Device does not support requested seek mode, or server does not find specified container.");
             break;
        // This case also covers CP_ERR_ILLEGAL_SEEK_TARGET because both have the value 711.
        case CP_ERR_RESTRICTED_OBJECT_RESPONSE:
            System.err.println("CP_ERR_RESTRICTED_OBJECT_RESPONSE or CP_ERR_ILLEGAL_SEEK_TARGET: Object is read-only, or cannot seek to requested track or position (DMR response).");
              break;
            case CP_ERR_BAD_METADATA_RESPONSE:
                System.err.println("CP_ERR_BAD_METADATA_RESPONSE: Wrong metadata for object.");
                 break;
        case CP_ERR_RESTRICTED_PARENT_RESPONSE:
            System.err.println("CP_ERR_RESTRICTED_PARENT_RESPONSE: Parent directory of object is read-only.");
               break;
        case CP_ERR_ILLEGAL_MIME_TYPE:
            System.err.println("CP_ERR_ILLEGAL_MIME_TYPE: MIME type not supported.");
             break;
            case CP_ERR_UNSUPPORTED_PLAY_SPEED:
                System.err.println("CP_ERR_UNSUPPORTED_PLAY_SPEED: Play speed not supported.");
                 break;
        case CP_ERR_INVALID_INSTANCEID:
            System.err.println("CP_ERR_INVALID_INSTANCEID: InstanceID not supported");
               break;
        case CP_ERR_ACCESS_DENIED:
            System.err.println("CP_ERR_ACCESS_DENIED: No permission to access server/service.");
               break;

        // Codes not listed above, such as 1000, are logged with their number and also return
        // false.
        default:
            System.err.println("Unknown return code: " + cpError);
        }

        return false;
    }

   
    
    /** Callback for NMCState changes. */
    
    public static void registerStateListener(tm_nmc_stateListenerInterface listener){
    	
    	// A null listener is ignored. Adding the same listener twice stores it twice, so it is
    	// then called twice per state change.
    	if (listener != null){
    		
    		synchronized(stateListeners){
    		
    			stateListeners.add(listener);
    		}
    	}
    }
    
    public static void unregisterStateListener(tm_nmc_stateListenerInterface listener){
    
    	
    	if (listener != null){
    		
    		synchronized(stateListeners){
    		
    			// remove drops only the first matching entry.
    			stateListeners.remove(listener);
    		}
    	}
    }
    
    /**
     * Listeners are called while the list lock is held. A listener that registers or unregisters
     * from another thread during the callback will block until the loop ends.
     */
    public static void stateListenerCallback(String uDN, String status){

    	System.out.println("stateListenerCallback()");
    	
    	synchronized(stateListeners){
    		
    		// The loop runs over a copy, so a listener may call register or unregister from inside
    		// its own callback on this thread; the change applies from the next state change.
    		for (tm_nmc_stateListenerInterface tli : new LinkedList<tm_nmc_stateListenerInterface>(stateListeners)){
    			
    			tli.stateCallback(uDN, status);
    		}
    	}
    }
    
    /** Callback for long running operations. */
    
    static void registerProgressListener(int context, tm_nmc_progressListenerInterface listener){
    	
    	// The map field is initialized where it is declared, so this null check and the one in
    	// unregisterProgressListener only matter if the field is set to null elsewhere.
    	if (progressListeners != null){
    		
    		synchronized(progressListeners){
    		
    			progressListeners.put(context, listener);
    		}
    	}
    }
    
    static void unregisterProgressListener(int context){
    
    	if (progressListeners == null) return;
    	synchronized(progressListeners){
    	
    		progressListeners.remove(context);
    	}
    }
    
    /**
     * Returns false when the context has no listener; otherwise returns whatever the listener's
     * progressCallback returns. The listener runs while the map lock is held, so its callback must
     * not wait on a thread that is registering a progress listener.
     */
    public static boolean progressListenerCallback(final int context, final int id, final int progress){
    	
    	System.out.println("progressListenerCallback()");
        boolean retValue = false;
        
        synchronized(progressListeners){
        	
            tm_nmc_progressListenerInterface tli = progressListeners.get(context);
        	if (tli != null){
            	
            	retValue = tli.progressCallback(id, progress);
            }
        }        	
    	
        return retValue;
    }
}
