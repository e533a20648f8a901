package com.pv.contsync.webdav;

import net.ErrorCode;

/**
 * A failed WebDAV operation: the error code, the URL or file it concerns, and the HTTP status and
 * reason phrase of the server's answer (-1 and null when there was none).
 */
public class WebdavException extends Exception {

    /**
     * Fixed so the serialized form stays compatible as fields change.
     */
    private static final long serialVersionUID = 1L;

    private ErrorCode errorCode;

    private String url;

    /**
     * -1 means no answer from the server; only constructors that take a status change it.
     */
    private int statusCode = -1;

    private String reasonPhrase;

    public WebdavException() {
    }

    public WebdavException(ErrorCode errorCode, String url) {
        this(errorCode, url, -1, null);
    }

    public WebdavException(ErrorCode errorCode, int statusCode, String reasonPhrase) {
        this(errorCode, null, statusCode, reasonPhrase);
    }

    public WebdavException(ErrorCode errorCode, String url, int statusCode, String reasonPhrase) {
        // The message holds code, detail, URL and status, ending e.g. in "(404 Not Found)".
        super(errorCode.getMessage() + " " + errorCode.getDetail() + " " + url + " (" + statusCode + " " + reasonPhrase + ")");
        this.errorCode = errorCode;
        this.url = url;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public WebdavException(ErrorCode errorCode, String url, Exception cause) {
        // No answer here; status and reason phrase stay -1 and null.
        super(errorCode.getMessage() + " " + url, cause);
        this.errorCode = errorCode;
        this.url = url;
    }

    /** Wraps the cause; a WebdavException's code, URL and status are carried over. */
    public WebdavException(Exception cause) {
        super(cause.getMessage(), cause);
        // A wrapped WebdavException keeps its code, URL and status, so callers read them from the
        // outer one.
        if (cause instanceof WebdavException) {
            WebdavException e = (WebdavException) cause;
            errorCode = e.errorCode;
            url = e.url;
            statusCode = e.statusCode;
            reasonPhrase = e.reasonPhrase;
        } else {
            // Any other cause gets the generic code with the cause's text as detail.
            errorCode = new ErrorCode(ErrorCode.GENERIC_ERROR, cause.toString());
        }
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    public final String getUrl() {
        return url;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getReasonPhrase() {
        return reasonPhrase;
    }
}
