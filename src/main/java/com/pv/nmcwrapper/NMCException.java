/*
 * Wraps failures from the native media-control layer, optionally with an integer error code. The
 * code-carrying constructor stores the code, logs the full text and prints the stack trace as soon
 * as it runs, so such an exception is reported even if a caller catches it. toString turns a
 * nonzero code into a symbolic name and a sentence. getError exposes the raw number, or 0 when
 * none was given.
 */
package com.pv.nmcwrapper;

import com.pv.utils.Log;

/**
 * Represents an exception that occurs during media content control operations. 
 */
public class NMCException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Zero means no code: the message-only and cause constructors leave it at 0, and toString then
     * adds nothing.
     */
    int mError = 0;

    /**
     * Creates an instance of the class.
     */
    public NMCException() {
        super();
    }

    /**
     * Creates an instance of the class.
     * @param message The message from the exception.
     */
    public NMCException(String message) {
        super(message);
    }
    
    /**
     * Used by NMCSingleton to report a nonzero result from nativeInit; any nonzero value is kept,
     * including codes toString has no name for.
     */
    public NMCException(String message, int error) {
        super(message);
        // Must be set before logging, since the log line calls toString, which reads mError; with
        // the order swapped the code text would be missing from the log.
        mError = error;
        Log.e("NMCException", this.toString());
        // Prints at once, so a stack trace appears each time this constructor runs, whether or not
        // the exception is ever thrown.
        printStackTrace();
    }

    /**
     * Keeps the underlying cause, such as the UnsatisfiedLinkError from loading the library, and
     * leaves mError at 0.
     */
    public NMCException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
    /**
     * Builds the standard class-and-message text, then for a nonzero code appends a space, the
     * symbolic name, a colon and a description; for code 9 and message X the result ends in "X
     * CP_ERR_NOT_FOUND: Query led to no result."
     */
    public String toString () {
        String result = super.toString();
        if (mError != 0) {
            String errorDescription;
            // Codes run from 1 to 14, then 20, then a sparse set from 200 to 801; gaps such as 15
            // or 700 fall through to the default.
            switch (mError) {
                case 0:
                    errorDescription = "CP_ERR_NO_ERROR";
                    break;
                case 1:
                    errorDescription = "CP_ERR_INVALID_INDEX";
                    break;
                case 2:
                    errorDescription = "CP_ERR_INVALID_PARAM";
                    break;
                case 3:
                    errorDescription = "CP_ERR_DEVICE_GONE";
                    break;
                case 4:
                    errorDescription = "CP_ERR_DEVICE_NOT_ACTIVATED";
                    break;
                case 5:
                    errorDescription = "CP_ERR_INVALID_UPNP_DEVICE";
                    break;
                case 6:
                    errorDescription = "CP_ERR_NO_RESPONSE";
                    break;
                case 7:
                    errorDescription = "CP_ERR_BAD_RESPONSE";
                    break;
                case 8:
                    errorDescription = "CP_ERR_OUT_OF_MEMORY";
                    break;
                case 9:
                    errorDescription = "CP_ERR_NOT_FOUND";
                    break;
                case 10:
                    errorDescription = "CP_ERR_BUFFER_TOO_SMALL";
                    break;
                case 11: 
                    errorDescription = "CP_ERR_POWER_DOWN";
                    break;
                case 12:
                    errorDescription = "CP_ERR_DUPLICATE";
                    break;
                case 13:
                    errorDescription = "CP_ERR_NOT_IMPLEMENTED";
                    break;
                case 14:
                    errorDescription = "CP_ERR_FAILED"; 
                    break;
                case 20:
                    errorDescription = "CP_ERR_USER_ABORTED"; 
                    break;
                case 200:
                    errorDescription = "CP_ERR_HTTP_OK";
                    break;
                case 402:
                    errorDescription = "CP_ERR_INVALID_ARGS_RESPONSE";
                    break;
                case 412:
                    errorDescription = "CP_ERR_PRECONDITION_FAILED";
                    break;
                case 500:
                    errorDescription = "CP_ERR_INTERNAL_ERROR";
                    break;
                case 501:
                    errorDescription = "CP_ERR_ACTION_FAILED_RESPONSE";
                    break;
                case 701:
                    errorDescription = "CP_ERR_TRANSITION_NOT_AVAILABLE";
                    break;
                case 702:
                    errorDescription = "CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE";
                    break;
                case 703:
                    errorDescription = "CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE";
                    break;
                case 704:
                    errorDescription = "CP_ERR_REQUIRED_TAG_RESPONSE"; 
                    break;
                case 705:
                    errorDescription = "CP_ERR_READ_ONLY_TAG_RESPONSE.";
                    break;
                case 706:
                    errorDescription = "CP_ERR_PARAMETER_MISMATCH_RESPONSE";
                    break;
                case 710:
                    errorDescription = "CP_ERR_SEEK_MODE_NOT_SUPPORTED";
                    break;
                case 711:
                    errorDescription = "CP_ERR_RESTRICTED_OBJECT_RESPONSE";
                    break;
                case 712:
                    errorDescription = "CP_ERR_BAD_METADATA_RESPONSE.";
                    break;
                case 713:
                    errorDescription = "CP_ERR_RESTRICTED_PARENT_RESPONSE";
                    break;
                case 714:
                    errorDescription = "CP_ERR_ILLEGAL_MIME_TYPE";
                    break;
                case 801:
                    errorDescription = "CP_ERR_ACCESS_DENIED";
                    break;
                default: 
                    // Unlisted codes show as the number itself, so code 42 puts "42: " before the
                    // description.
                    errorDescription = Integer.toString(mError);
            };
            result += " " + errorDescription + ": ";
            String description;
            // A second lookup on the same code supplies the readable sentence. Its cases mirror
            // the first switch, so a new code needs an entry in both, or its sentence shows as
            // "Unknown error."
            switch (mError) {
                case 0: description = "Call succeeded."; break;
                case 1: description ="Target index does not exist."; break;
                case 2: description ="Parameter missing or invalid."; break;
                case 3: description ="Specified device does not exist."; break; 
                case 4: description ="Known device that is currently not accessible."; break;
                case 5: description ="Specified device does not exist."; break;
                case 6: description ="Failed to connect to device."; break;
                case 7: description ="Invalid response from device."; break; 
                case 8: description ="Out of memory."; break;
                case 9: description ="Query led to no result."; break;
                case 10: description ="Result does not fit into provided buffer."; break;
                case 11: description =  "System is being shutdown function aborted."; break;
                case 12: description ="Target already exists."; break; 
                case 13: description ="Function / service not implemented."; break;
                case 14: description ="Local function failed for unknown reason."; break;
                case 20: description = "User aborted operation."; break; 
                case 200: description ="HTTP request succeeded."; break; 
                case 402: description ="SOAP request with invalid arguments."; break;
                case 412: description ="State does not allow this type of request."; break;
                case 500: description ="Unknown internal device error."; break;
                case 501: description ="Action failed for unknown reason."; break; 
                case 701: description ="State does not allow requested action."; break;
                case 702: description ="Update of object failed due to invalid supplied current value."; break;
                case 703: description ="Update of object failed due to invalid new value."; break;
                case 704: description ="Missing parameter."; break; 
                case 705: description ="Property is read-only."; break;
                case 706: description =  "Parameters do not match."; break;
                case 710: description = "Device does not support requested seek mode."; break;
                case 711: description ="Object is read-only."; break;
                case 712: description = "Wrong metadata for object."; break;
                case 713: description ="Parent directory of object is read-only."; break;
                case 714: description ="MIME type not supported."; break; 
                case 801: description = "No permission to access server/service."; break;
                // Combined with the numeric name from the first default, code 42 reads "42:
                // Unknown error."
                default: description ="Unknown error.";
            };
            result += description;
        }
        return result;
        
    }
    /**
     * Returns the raw code for callers to branch on, or 0 for exceptions made without one; it is
     * final, so subclasses cannot change it.
     */
    public final int getError() {
        return mError;
    }
}
