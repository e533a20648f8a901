/*
 * Describes an error as a numeric code, a message, a detail string and a severity, with one shared
 * constant for each known failure. Constants come from the three-argument constructor and get
 * severity 99. The two copying constructors keep a constant's code and message but replace the
 * detail, and optionally the severity, so callers can attach context without changing the shared
 * constant. Every value sits in one private holder with final fields, so an instance never changes
 * after construction.
 */
package net;

public final class ErrorCode {
    public static final ErrorCode SUCCESS = new ErrorCode(0, "Successful", "");
    public static final ErrorCode GENERIC_ERROR = new ErrorCode(100, "An error occured in processing.", "");
    public static final ErrorCode HEAD_REQUEST_FAILED = new ErrorCode(101, "HTTP HEAD Request Failed.", "");
    public static final ErrorCode PROPFIND_REQUEST_FAILED = new ErrorCode(102, "HTTP Propfind Request Failed.", "");
    public static final ErrorCode PUT_REQUEST_FAILED = new ErrorCode(103, "HTTP PUT Request Failed.", "");
    public static final ErrorCode DELETE_REQUEST_FAILED = new ErrorCode(104, "HTTP DELETE Request Failed.", "");
    public static final ErrorCode MOVE_REQUEST_FAILED = new ErrorCode(105, "HTTP MOVE Request Failed.", "");
    public static final ErrorCode COPY_REQUEST_FAILED = new ErrorCode(106, "HTTP COPY Request Failed.", "");
    public static final ErrorCode GET_REQUEST_FAILED = new ErrorCode(107, "HTTP GET Request Failed.", "");
    public static final ErrorCode CREATE_REQUEST_FAILED = new ErrorCode(108, "HTTP CREATE Request Failed.", "");
    public static final ErrorCode NO_REALM_OR_NONCE = new ErrorCode(109, "No realm OR nonce for DigestAuthentication", "");
    public static final ErrorCode DESTINATION_URL_INVALID = new ErrorCode(110, "Destination URL must end with a /.", "");
    public static final ErrorCode REMOTE_URL_NOT_FOUND = new ErrorCode(111, "Unable to find remote URL.", "");
    public static final ErrorCode HTTP_EXECUTION_FAILED = new ErrorCode(112, "Unable to execute HTTP request.", "");
    public static final ErrorCode SOCKET_TIMEOUT = new ErrorCode(113, "The socket operation timed out.", "");
    public static final ErrorCode USER_INTERRUPTED = new ErrorCode(114, "Process interrupted by user.", "");
    public static final ErrorCode NO_SPACE_LEFT = new ErrorCode(115, "No space left on Device.", "");
    /**
     * This code is 401, while the other constants use 100 to 120, 122 and 123, with 121 not
     * assigned.
     */
    public static final ErrorCode AUTH_REQUIRED = new ErrorCode(401, "Authentication Required.", "");
    public static final ErrorCode OUT_OF_MEMORY = new ErrorCode(116, "Not Enough Memory Available.", "");
    public static final ErrorCode SYNC_MODE_INVALID = new ErrorCode(117, "Sync mode is not valid", "");
    public static final ErrorCode SYNC_ALIAS_INVALID = new ErrorCode(118, "Sync alias is not valid", "");
    public static final ErrorCode WIFI_NOT_CONNECTED = new ErrorCode(119, "Not connected to the registered Wifi network.", "");
    public static final ErrorCode SERVER_TIME_UNKNOWN = new ErrorCode(120, "Server time can not be determined.", "");
    public static final ErrorCode SDCARD_UNMOUNTED = new ErrorCode(122, "Sdcard Unmounted", "");
    public static final ErrorCode LOCAL_DIR_NOT_FOUND = new ErrorCode(123, "Unable to find local directory.", "");
    
    /**
     * The holder's fields are final and only the getters below expose them.
     */
    private static final class ErrorData {
        private final int code;
        private final String message;
        private final String detail;
        /**
         * Severity is not range-checked, and 99 is the value every base constant gets.
         */
        private final int severity;

        ErrorData(final int code, final int severity, final String message, final String detail) {
            this.code = code;
            this.message = message;
            this.detail = detail;
            this.severity = severity;
        }
    }

    private final ErrorData info;

    public ErrorCode(final int code, final String message, final String detail) {
        // Every code built this way gets severity 99. For example, GENERIC_ERROR reports code 100
        // with severity 99.
        info = new ErrorData(code, 99, message, detail);
    }

    /**
     * Copies code and message from errorCode and replaces both severity and detail. A null
     * errorCode throws NullPointerException when its info field is read.
     */
    public ErrorCode(final ErrorCode errorCode, final int severity, final String detail) {
        info = new ErrorData(errorCode.info.code, severity, errorCode.info.message, detail);
    }

    /**
     * Keeps the source's severity as well as its code and message. For example, new
     * ErrorCode(SOCKET_TIMEOUT, d) gives code 113, the timeout message, severity 99 and detail d.
     */
    public ErrorCode(final ErrorCode errorCode, final String detail) {
        info = new ErrorData(errorCode.info.code, errorCode.info.severity, errorCode.info.message, detail);
    }

    public final String getMessage() {
        return info.message;
    }

    /**
     * Shared constants return the detail from their declaration, and copies return the detail
     * passed to their constructor.
     */
    public final String getDetail() {
        return info.detail;
    }

    public final int getCode() {
        return info.code;
    }

    /**
     * Copies made with the two-argument constructor inherit this value from their source, so it
     * stays 99 unless the severity overload was used.
     */
    public final int getSeverity() {
        return info.severity;
    }
}
