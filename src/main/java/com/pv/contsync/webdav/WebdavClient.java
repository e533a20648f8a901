/*
 * Wraps an Apache HttpClient to run WebDAV operations against a server: listing a collection, PUT
 * upload, GET download, DELETE, MOVE, MKCOL, HEAD existence checks and a PROPPATCH date property.
 * Each public operation builds its request, sends it through executeRequest, checks the status
 * with isSuccess and then consumes or aborts the response so the pooled connection is released.
 * executeRequest turns transport exceptions into WebdavException and, for PUT, adds a Basic or
 * Digest header built from challenge values that probeDigestChallenge stores in instance fields,
 * so uploadFile and exists probe before sending. A static interrupt flag is shared by every
 * instance and is cleared by whichever operation notices it first. contentLength is written by
 * openResourceStream and read by downloadFile, and serverTimeOffset is fixed by the first exists
 * call that sees a response.
 */
package com.pv.contsync.webdav;

import static com.pv.contsync.webdav.DavUtils.buildUrl;
import static com.pv.contsync.webdav.DavUtils.isSuccess;
import static com.pv.contsync.webdav.DavUtils.parseMultiStatus;
import static com.pv.contsync.webdav.DavUtils.propFindBody;
import static com.pv.contsync.webdav.DavUtils.propPatchBody;

import com.pv.contsync.util.AppConstants;
import com.pv.contsync.util.NetworkUtils;
import com.pv.contsync.webdav.DavUtils.MkColRequest;
import com.pv.contsync.webdav.DavUtils.MoveRequest;
import com.pv.contsync.webdav.DavUtils.PropFindRequest;
import com.pv.contsync.webdav.DavUtils.PropPatchRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLException;

import net.ErrorCode;
import net.LoggerProvider;
import net.SecureSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;

/**
 * Webdav client for communication with server.
 */
public class WebdavClient {

    /**
     * The logger is named from this class's package and simple name and uses the application's log
     * configuration.
     */
    private Logger log = (new LoggerProvider(WebdavClient.class.getPackage().toString(), WebdavClient.class.getSimpleName()))
                                .createLogger(AppConstants.LOG_CONFIG);

    /**
     * Holds a MockHttpClient when the mock flag is set. shutdown sets it to null, and later
     * requests on this instance then fail.
     */
    HttpClient httpClient;

    /**
     * Set by probeDigestChallenge when the challenge names "Basic realm". It makes PUT requests
     * carry a Basic header instead of a Digest one.
     */
    private boolean basicAuthRequired = false;

    /**
     * Nonce from the server's challenge. Digest PUTs need it together with realm, and once both
     * are known probeDigestChallenge stops sending HEAD probes.
     */
    private String nonce = null;

    /**
     * Realm taken from the "Digest realm" element of the challenge. setRealm can also set it.
     */
    private String realm = null;

    // the challenge's quality of protection, which servers without RFC 2069 digests want back
    private String qop = null;

    /**
     * Static, so interruptCurrentOperation affects every client instance and thread.
     * listDirectory, downloadFile and executeRequest's IOException path reset it to false when
     * they act on it. StreamingEntity only reads it.
     */
    private static boolean interruptRequested = false;

    /**
     * True only when the constructor received both a username and a password. probeDigestChallenge
     * sets it to false when the server sends no challenge, which stops both probing and PUT
     * authorization headers.
     */
    private boolean hasCredentials;

    /**
     * Static and created only in debug mode. executeRequest and probeDigestChallenge append
     * "METHOD - url" entries to it.
     */
    private static List<String> requestLog;

    /**
     * One listener receives progress for both uploads and downloads.
     */
    private ProgressListener listener = null;

    /**
     * Content-Length of the most recent GET, or -1 when it is absent or unparseable. downloadFile
     * reads it right after openResourceStream, so two downloads on one instance must not overlap.
     */
    private int contentLength = -1;

    /**
     * Null until checkServerTime first runs. After that it never changes for the life of this
     * client.
     */
    private Long serverTimeOffset = null;

    /*!
     * Constructor, which creates WebDAV client based on standard HttpClient instance.
     *
     * @param username Username for server.
     * @param password Password for server.
     * @param secure True if HTTPS is needed.
     * @param socketFactory Socket factory for HTTPS, or null for the default one.
     * @throws WebdavException
     */
    public WebdavClient(String username, String password, boolean secure, SSLSocketFactory socketFactory)
            throws WebdavException {

        // Set up parameters
        HttpParams params = new BasicHttpParams();
        // The connection pool allows at most 100 connections in total.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, "TwonkySyncClient");
        // Connect timeout is 5 s and read timeout is 10 s. A download stalled longer than 10 s
        // ends in SocketTimeoutException, which downloadFile reports as SOCKET_TIMEOUT.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        // Set scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only one scheme is registered, so a client built with secure false cannot reach https
        // URLs, and a secure client cannot reach http URLs.
        if (!secure) {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        } else {
            // The HTTPS scheme stays unregistered when the socket factory cannot be created
            try {
                // A socket factory supplied by the caller takes precedence over a new
                // SecureSocketFactory.
                if(socketFactory != null) {
                    schemeRegistry.register(new Scheme("https", socketFactory, 443));
                } else {
                    schemeRegistry.register(new Scheme("https", new SecureSocketFactory(), 443));
                }
            } catch (KeyManagementException e) {
            } catch (NoSuchAlgorithmException e) {
            }
        }

        // Set up client
        ClientConnectionManager ccm =
                new ThreadSafeClientConnManager(params, schemeRegistry);

        // When the mock flag is set, the connection manager built above goes unused.
        if (MockHttpClient.MOCK_ENABLED) {
            httpClient = new MockHttpClient();
        } else {
            httpClient = new DefaultHttpClient(ccm, params);
        }

        // Credentials are registered for any host, port and realm, so the client's own challenge
        // handling can answer for non-PUT requests. hasCredentials is set even for the mock
        // client.
        if (null!= username && null!=password) {
            if(httpClient instanceof DefaultHttpClient) {
                ((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                        new UsernamePasswordCredentials(username, password));
            }
            this.hasCredentials = true;
        }

        // The list is created once per process, by the first instance built in debug mode.
        if(AppConstants.DEBUG_MODE && requestLog == null) {
            requestLog = new ArrayList<String>();
        }
    }

    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public final ProgressListener getListener() {
        return listener;
    }

    /**
     * Returns whether a listener was called, though callers ignore the result. Callers reuse one
     * TransferProgress object, so a listener must copy any field it wants to keep.
     */
    private boolean notifyProgress(TransferProgress progress) {
        boolean progressListened = false;

        if(listener != null) {
            listener.onProgress(progress);
            progressListened = true;
        }

        return progressListened;
    }

    /*!
     * Get list of resources inside given directory.
     * @param uri Resource's URI on server.
     * @return List of resources
     * @throws com.pv.contsync.webdav.WebdavException
     */
    public final List<WebdavResource> listDirectory(final String uri) throws WebdavException {

        // The interrupt is checked before any network traffic. The flag is cleared so the next
        // operation runs normally.
        if(interruptRequested) {
            interruptRequested = false;

            ErrorCode ecToThrow = new ErrorCode(ErrorCode.USER_INTERRUPTED, 104,
                    "User Interrupt occured, stopping current operation. " + uri);

            throw new WebdavException(ecToThrow, uri);
        }

        // Prepare request
        final PropFindRequest request = new PropFindRequest(uri);
        // The request body comes from propFindBody. The PropFindRequest is built from the raw uri.
        request.setEntity(propFindBody());

        // Send request
        final HttpResponse res = executeRequest(request);

        // Get status code
        final StatusLine s = res.getStatusLine();
        // On failure the request is aborted, which releases the connection without reading the
        // body.
        if (!isSuccess(s.getStatusCode())) {
            request.abort();
            throw new WebdavException(ErrorCode.PROPFIND_REQUEST_FAILED,uri,s.getStatusCode(),s.getReasonPhrase());
        }

        // parseMultiStatus reads the stream before the finally block consumes whatever is left of
        // the entity. An IOException here is wrapped, and parse errors pass through unchanged.
        try {
            // Get response
            final InputStream in = res.getEntity().getContent();
            // Return parsed results
            return parseMultiStatus(in, uri);
        } catch (IOException e) {
            throw new WebdavException(e);
        } finally {
            // Clean up the connection resources
            consumeResponse(res);
        }
    }

    /***
     * Upload single file to server.
     *
     * @param url Url of file on server.
     * @param localFile Path to file in filesystem.
     * @throws com.pv.contsync.webdav.WebdavException
     */
    public final void uploadFile(String url, final String localFile)
            throws WebdavException {
        // The local file is opened before any network call. A missing file therefore fails as
        // GENERIC_ERROR with the local path and never contacts the server.
        final File file = new File(localFile);
        FileInputStream in = null;

        try {

            // Open stream to file
            in = new FileInputStream(file);

            // The probe must come before the PUT so executeRequest has a nonce and realm, or the
            // Basic flag. If the probe fails silently while credentials remain, executeRequest
            // throws NO_REALM_OR_NONCE.
            probeDigestChallenge(url);

            // Prepare PUT request
            final HttpPut req = new HttpPut(buildUrl(url));
            // The entity sends file.length() bytes and reports progress per chunk through this
            // client's listener.
            final StreamingEntity se = new StreamingEntity(in, file.length());
            req.setEntity(se);

            // Execute request
            final HttpResponse res = executeRequest(req);

            // Get status code
            final StatusLine s = res.getStatusLine();

            // Cleanup resources
            consumeResponse(res);

            // The status was read before consumeResponse, so the check still works after the body
            // is drained. Other WebdavExceptions from probing or sending pass through unchanged.
            if (!isSuccess(s.getStatusCode())) {
                req.abort();
                throw new WebdavException(ErrorCode.PUT_REQUEST_FAILED,url,s.getStatusCode(),s.getReasonPhrase());
            }

        } catch (FileNotFoundException e) {
            throw new WebdavException(ErrorCode.GENERIC_ERROR,localFile,e);
        } finally {
            // The stream is closed on every path. StreamingEntity.consumeContent may already have
            // closed it.
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                //ignore this to avoid masking the original error in try block if present
            }

        }
    }  // uploadFile



    /***
     * Delete single resource from server.
     *
     * @param uri Resource's URI on server.
     * @throws com.pv.contsync.webdav.WebdavException
     */
    public final void deleteResource(final String uri) throws WebdavException {

        // Prepare DELETE request
        final HttpDelete req = new HttpDelete(buildUrl(uri));

        // Send request
        final HttpResponse res = executeRequest(req);

        // Get status code
        final StatusLine s = res.getStatusLine();

        // Cleanup resources
        consumeResponse(res);

        // Follows the same pattern as uploadFile: the body is drained first, then the saved status
        // decides success.
        if (!isSuccess(s.getStatusCode())) {
            req.abort();
            throw new WebdavException(ErrorCode.DELETE_REQUEST_FAILED,uri,s.getStatusCode(),s.getReasonPhrase());
        }
    }       // deleteResource



    /***
     * Move (rename) resource.
     *
     * @param sourceUrl Url of resource.
     * @param destinationUrl New url.
     * @throws com.pv.contsync.webdav.WebdavException
     */
    public final void moveResource(String sourceUrl, String destinationUrl)
            throws WebdavException {

        // Prepare MOVE request
        final MoveRequest req = new MoveRequest(sourceUrl, destinationUrl);

        // Send request
        final HttpResponse res = executeRequest(req);

        // Get status code
        final StatusLine s = res.getStatusLine();

        // Cleanup resources
        consumeResponse(res);

        // The error message carries both URLs because there is no single uri to report.
        if (!isSuccess(s.getStatusCode())) {
            req.abort();
            ErrorCode ec = new ErrorCode(ErrorCode.MOVE_REQUEST_FAILED,"sourceUrl: " + sourceUrl + ", destinationUrl: "
                    + destinationUrl);
            throw new WebdavException(ec, s.getStatusCode(),s.getReasonPhrase());
        }
    }       // moveResource


    /**
     * Sends a GET for uri as given, without buildUrl, and returns the live body stream. The caller
     * owns and must close it. As a side effect, this sets contentLength for downloadFile.
     */
    private InputStream openResourceStream(final String uri)
            throws WebdavException {

        InputStream in = null;
        // Create GET request
        final HttpGet req = new HttpGet(uri);

        // Send request
        HttpResponse res = executeRequest(req);
        // A null response or a missing entity leaves the stream null. downloadFile then returns
        // GENERIC_ERROR without creating the local file.
        if(res != null) {
            // Get status code
            final StatusLine s = res.getStatusLine();
            if (!isSuccess(s.getStatusCode())) {
                req.abort();
                throw new WebdavException(ErrorCode.GET_REQUEST_FAILED,uri,s.getStatusCode(),s.getReasonPhrase());
            }
            // Return response body stream
            try {
                HttpEntity entity = res.getEntity();
                if(entity != null) {
                    //Set content length
                    Header[] headers = res.getHeaders("Content-Length");
                    // Only the first Content-Length header is used, after trimming. For example, "
                    // 1048576 " becomes 1048576. Values outside int range fail to parse and become
                    // -1.
                    if (headers != null && headers.length>0) {
                        String contentLen = headers[0].getValue().trim();
                        try {
                            contentLength = Integer.parseInt(contentLen);
                        } catch (NumberFormatException e) {
                            contentLength = -1;
                        }
                    } else {
                        contentLength = -1;
                    }
                    //Get content stream
                    in = entity.getContent();

                } else {
                    contentLength = -1;
                }
            } catch (IOException e) {
                req.abort();
                throw new WebdavException(e);
            }
        }
        return in;
    }

    /***
     * Download file from server.
     *
     * @param url Url of resource.
     * @param localFile Path to file in filesystem.
     * @throws com.pv.contsync.webdav.WebdavException
     */
    public final ErrorCode downloadFile(final String url, final String localFile)
            throws WebdavException {

        BufferedInputStream bin = null;
        int fileSize;
        int bytesRead;
        // Failure statuses throw from openResourceStream before any local file is touched.
        InputStream in = openResourceStream(url);
        ErrorCode ecReturn = ErrorCode.GENERIC_ERROR;

        if(in != null) {
            bin = new BufferedInputStream(in);
        }

        // remaining counts down the expected bytes. With an unknown length it starts at -1 and
        // only goes further negative, so the buffer stays at 5120.
        int remaining = contentLength;
        // The buffer is at most 5120 bytes. For example, a 2000-byte resource gets a 2000-byte
        // buffer, while sizes 0, -1 or 100000 get 5120.
        fileSize = (remaining > 0 && remaining < 5120) ? remaining : 5120;
        byte[] buf = new byte[fileSize];

        // Start reading information
        long timeBefore = System.nanoTime();
        TransferProgress progress = new TransferProgress();

        if (bin != null) {
            // Create output stream
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(localFile));

                // Each read asks for at most fileSize bytes, and fileSize shrinks to the bytes
                // still expected. For 12000 bytes with full reads: 5120 (6880 left), 5120 (1760
                // left, so fileSize becomes 1760), then 1760, and the next read returns -1.
                while ((bytesRead = bin.read(buf, 0, fileSize)) >= 0) {

                    // The flag is checked between chunks. A chunk that was already read when the
                    // flag is seen is not written.
                    if(!interruptRequested) {
                        // Update buffer size.
                        remaining -= bytesRead;
                        if(remaining > 0 && remaining < fileSize) {
                            fileSize = remaining;
                        }

                        // update time and publish progress
                        long timeAfter = System.nanoTime();

                        progress.bytesRead = bytesRead;
                        // Elapsed time is measured since the previous chunk, not since the start.
                        // The listener gets per-chunk byte counts, not running totals.
                        progress.elapsedMillis = (timeAfter - timeBefore) / 1000000L;

                        notifyProgress(progress);

                        bos.write(buf, 0, bytesRead);
                        // Flushing after each chunk keeps the file on disk in step with the
                        // reported progress.
                        bos.flush();
                        // reset time
                        timeBefore = timeAfter;
                    }
                    else {
                        log.warn("Sync Operation Interrupted");
                        // Clears the shared flag. The partial file stays on disk holding the bytes
                        // written so far.
                        interruptRequested = false;
                        bos.flush();
                        ecReturn = ErrorCode.USER_INTERRUPTED;
                        break;
                    }
                }

                // The result becomes SUCCESS only when the loop reached end of stream, not when it
                // broke on interrupt.
                if(ecReturn == ErrorCode.GENERIC_ERROR) {
                    ecReturn = ErrorCode.SUCCESS;
                }

            } catch (SocketTimeoutException excep) {
                // This catch must come before the IOException catch because SocketTimeoutException
                // is a subclass of it.
                ecReturn = ErrorCode.SOCKET_TIMEOUT;
            } catch (IOException e) {
                // Other I/O errors are told apart by comparing the bytes still expected with free
                // storage. For example, 3 MB remaining with 1 MB free gives NO_SPACE_LEFT.
                if(remaining > NetworkUtils.getFreeSdcardBytes()) {
                    ecReturn = ErrorCode.NO_SPACE_LEFT;
                } else {
                    ecReturn = ErrorCode.GENERIC_ERROR;
                }
            } finally {
                if (bos != null) {
                    // Close streams
                    try {
                        bos.close();
                    } catch (IOException e) {
                        //ignore this to avoid masking the original error in try block if present
                    }
                }
            }
        }
        // The response stream is closed separately from the file stream, which returns the
        // connection to the pool.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                //ignore this to avoid masking the original error in try block if present
            }
        }
        // Transfer outcomes come back as codes: SUCCESS, USER_INTERRUPTED, SOCKET_TIMEOUT,
        // NO_SPACE_LEFT or GENERIC_ERROR. Failures before the transfer are thrown instead.
        return ecReturn;
    } // downloadFile


    /***
     * Create directory on server.
     *
     * @param uri Route of directory.
     * @throws WebdavException 
     */
    public final void createDirectory(final String uri)throws WebdavException {

        // Prepare MKCOL request
        final MkColRequest req = new MkColRequest(uri);

        // Send request
        final HttpResponse res = executeRequest(req);

        // Get status code
        final StatusLine s = res.getStatusLine();

        // Cleanup resources
        consumeResponse(res);

        // Any non-2xx MKCOL status, including for an existing collection, throws
        // CREATE_REQUEST_FAILED.
        if (!isSuccess(s.getStatusCode())) {
            req.abort();
            throw new WebdavException(ErrorCode.CREATE_REQUEST_FAILED,uri,s.getStatusCode(),s.getReasonPhrase());
        }
    }  // createDirectory



    /***
     * Check if specific resource exists.
     *
     * @param uri Resource's URI on server.
     * @return TRUE if resource exists, FALSE otherwise.
     * @throws WebdavException
     */
    public final boolean exists(final String uri) throws WebdavException {

        // exists also probes, and it doubles as the call that records the server time offset.
        probeDigestChallenge(uri);

        HttpHead req = new HttpHead(buildUrl(uri));
        final HttpResponse res = executeRequest(req);
        // Device time is captured after the response arrives, for comparison with the server's
        // Date header.
        final Date now = new Date();
        final StatusLine s = res.getStatusLine();
        final int statusCode = s.getStatusCode();
        boolean resourceExists = false;

        try {
            // Both a 2xx status and 404 count as definite answers. On the first call, a response
            // without a Date header throws SERVER_TIME_UNKNOWN even though existence is known.
            // Later calls skip that check.
            if (isSuccess(statusCode)) {
                resourceExists = true;
                if(!checkServerTime(now, res)) {
                    throw new WebdavException(ErrorCode.SERVER_TIME_UNKNOWN,uri);
                }
            } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                resourceExists = false;
                if(!checkServerTime(now, res)) {
                    throw new WebdavException(ErrorCode.SERVER_TIME_UNKNOWN,uri);
                }
            } else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                // 401 gets its own code so callers can tell rejected credentials apart from other
                // HEAD failures.
                throw new WebdavException(ErrorCode.AUTH_REQUIRED,uri,s.getStatusCode(),s.getReasonPhrase());
            } else {
                throw new WebdavException(ErrorCode.HEAD_REQUEST_FAILED,uri,s.getStatusCode(),s.getReasonPhrase());
            }
        } finally {
            // Cleanup resources
            consumeResponse(res);
        }

        return resourceExists;
    } // exists



    /**
     * Every request goes through here. In debug mode it logs the request, adds PUT authorization,
     * then executes. Each exception is mapped to a WebdavException carrying an ErrorCode, after
     * aborting the request to free its connection. The caller must consume or abort the returned
     * response.
     */
    private HttpResponse executeRequest(HttpRequestBase httpRequest ) throws WebdavException {

        String method = httpRequest.getMethod();
        String path = httpRequest.getURI().toString();

        if(AppConstants.DEBUG_MODE) {
            // requestLog is non-null here because the constructor creates it whenever DEBUG_MODE
            // is set.
            requestLog.add(method + " - " + path);
        }

        HttpResponse res = null;

        try {
            //attach the correct authorization headers to download/upload requests

            if (this.hasCredentials && "PUT" == method) {

                // Only PUT gets a pre-built header. Other methods rely on the credentials
                // registered in the constructor.
                if(basicAuthRequired) {
                    BasicScheme basic = new BasicScheme();
                    if(null!=httpClient && httpClient instanceof DefaultHttpClient) {
                        httpRequest.setHeader(basic.authenticate(((DefaultHttpClient) httpClient).getCredentialsProvider().getCredentials(AuthScope.ANY), httpRequest));
                    }
                } else {
                    // The Digest header is built from the stored challenge instead of waiting for
                    // a 401. The non-repeatable StreamingEntity could not be sent a second time
                    // after a challenge.
                    if (null != nonce && null != realm) {
                        DigestScheme ds = new DigestScheme();

                        ds.overrideParamter("nonce", nonce);

                        ds.overrideParamter("realm", realm);

                        // qop is added only when the challenge carried one.
                        if (null != qop) {
                            ds.overrideParamter("qop", qop);
                        }

                        if(null!=httpClient && httpClient instanceof DefaultHttpClient) {
                            httpRequest.addHeader(ds.authenticate(((DefaultHttpClient) httpClient).getCredentialsProvider().getCredentials(AuthScope.ANY), httpRequest));
                        }

                    } else {
                        // With credentials present but no nonce or realm, and no Basic flag, the
                        // PUT fails here before contacting the server.
                        throw new WebdavException(ErrorCode.NO_REALM_OR_NONCE,path);
                    }
                }
            }
            res = this.httpClient.execute(httpRequest);
        } catch (AuthenticationException e) {

            // Aborting releases the pooled connection before the error is thrown.
            httpRequest.abort();

            log.error("AuthenticationException Occured ", e);
            throw new WebdavException(e);

        } catch (SocketException e) {

            httpRequest.abort();

            log.error("SocketException in executing http request ", e);

            int sub_ec = -1;
            // Only this exact message maps to sub-code 106. Every other socket error carries -1.
            if("No route to host".equals(e.getMessage())) {
                sub_ec = 106;
            }

            ErrorCode ecToThrow = new ErrorCode(ErrorCode.GENERIC_ERROR,sub_ec,e.getMessage() + " " + httpRequest.getURI().toString());

            throw new WebdavException(ecToThrow,httpRequest.getURI().toString());

        } catch (SSLException e) {

            httpRequest.abort();

            log.error("SSLException ", e);

            // Every SSLException, whatever its cause, is reported under code 108 with the
            // "Untrusted certificate" text.
            ErrorCode ecToThrow = new ErrorCode(108,
                    "Untrusted certificate", e.getMessage());

            throw new WebdavException(ecToThrow,httpRequest.getURI().toString());
        } catch (java.io.IOException e) {
            // Handles IO exception including HttpHostConnectException

            httpRequest.abort();

            // An IOException raised while the flag is set, such as the one StreamingEntity throws,
            // is reported as USER_INTERRUPTED and the flag is cleared. SocketException and
            // SSLException are caught earlier and never reach this check.
            if(interruptRequested) {
                interruptRequested = false;

                ErrorCode ecToThrow = new ErrorCode(ErrorCode.USER_INTERRUPTED, 104,
                        "User Interrupt occured, stopping current operation. " + httpRequest.getURI().toString());

                throw new WebdavException(ecToThrow, httpRequest.getURI().toString());
            }

            log.error("IOException in executing http request ", e);

            ErrorCode ecToThrow = new ErrorCode(ErrorCode.GENERIC_ERROR, 107, e.getMessage()
                    + " " + httpRequest.getURI().toString());

            throw new WebdavException(ecToThrow,httpRequest.getURI().toString());

        } catch (Exception e) {

            // Catches everything else, including runtime exceptions from the client.
            httpRequest.abort();

            log.error("Error in executing http request ", e);

            ErrorCode ecToThrow = new ErrorCode(ErrorCode.GENERIC_ERROR, "Unable to execute HTTP request. "
                        + e.toString());

            throw new WebdavException(ecToThrow,httpRequest.getURI().toString());
        }
        return res;
    }

    /**
     * Sends a HEAD request to read the server's authentication challenge
     * and stores its nonce and realm, or notes that basic authentication is used.
     *
     * @param Url URL of the resource to probe.
     */
    private void probeDigestChallenge(String Url) {

        // Probes only when credentials exist and nonce or realm is missing. After Basic is
        // detected, nonce stays null, so every later call probes again.
        if (this.hasCredentials && (null == nonce || null == realm)) {

            HttpHead tempHead = null;
            HttpResponse tempResp = null;
            org.apache.http.client.HttpClient digestHttpClient;

            // For https the probe reuses the main client's connection manager, so the registered
            // https scheme and socket factory apply. Plain http uses a fresh default client. The
            // new params set no timeouts.
            if (Url.startsWith("https://")) {

                final ClientConnectionManager ccm = this.httpClient.getConnectionManager();
                final HttpParams params = new BasicHttpParams();

                if(MockHttpClient.MOCK_ENABLED) {
                    digestHttpClient = new MockHttpClient();
                } else {
                    digestHttpClient = new DefaultHttpClient(ccm, params);
                }
            } else {

                if(MockHttpClient.MOCK_ENABLED) {
                    digestHttpClient = new MockHttpClient();
                } else {
                    digestHttpClient = new DefaultHttpClient();
                }
            }

            String Q = Url;

            tempHead = new HttpHead(buildUrl(Url));

            // The probe carries a bare Digest authorization header, and only the response's
            // WWW-Authenticate header is read.
            tempHead.addHeader("Authorization", "Digest");

            try {
                if(AppConstants.DEBUG_MODE) {
                    requestLog.add("HEAD - " + Q);
                }
                // On IOException nothing is recorded and hasCredentials is unchanged, so the next
                // call probes again.
                tempResp = digestHttpClient.execute(tempHead);

            } catch (IOException e) {
                // Fail silently
                return;
            }

            // The body is drained first; the response headers stay readable afterwards.
            consumeResponse(tempResp);

            Header[] h = tempResp.getHeaders("WWW-Authenticate");

            if (null!= h && h.length != 0 ) {

                // Only the first WWW-Authenticate header is parsed. Elements are split on commas
                // and the scheme stays joined to the first name. For example, Digest realm="x",
                // nonce="y", qop="auth" yields "Digest realm"=x, "nonce"=y and "qop"=auth.
                HeaderElement[] headers = h[0].getElements();

                int count = headers.length;

                for (int i = 0; i < count; i++) {

                    HeaderElement he = headers[i];

                    String name = he.getName();

                    if ("nonce".equals(name)) {

                        nonce = he.getValue();

                    } else if ("Digest realm".equals(name)) {

                        realm = he.getValue();
                    } else if ("qop".equals(name)) {

                        qop = he.getValue();
                    } else if("Basic realm".equals(name)) {

                        basicAuthRequired = true;

                    }
                }
            } else {

                log.info("Digest Authentication not supported for URL = {}", tempHead.getURI().toString());

                // With no challenge at all, later PUTs go without an authorization header and
                // probing stops.
                this.hasCredentials =  false;
            }
        }
    }

    /**
     * Sends a PROPPATCH whose body comes from propPatchBody. The response body is read fully as
     * UTF-8 and logged at debug level. Read errors are only logged, and the saved status decides
     * the result.
     */
    public final void setDateProperty(String resourceUrl, Long converted_date) throws WebdavException
    {
        PropPatchRequest propPatchRequest = new PropPatchRequest(resourceUrl);
        propPatchRequest.setEntity(propPatchBody(converted_date));

        final HttpResponse propPatchResponse = executeRequest(propPatchRequest);
        final StatusLine s = propPatchResponse.getStatusLine();
        StringBuilder sb = new StringBuilder();
        try {
            String newLine;
            InputStream in = propPatchResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            while((newLine = reader.readLine())!= null) {
                sb.append(newLine).append("\n");
            }
            log.debug("setDateProperty Response: {}", sb.toString());
        } catch (Exception e) {
            log.error("setDateProperty Exception", e);
        }

        // Cleanup resources
        consumeResponse(propPatchResponse);

        // The status is checked only after the body has been read and consumed.
        if (!isSuccess(s.getStatusCode())) {
            propPatchRequest.abort();
            throw new WebdavException(ErrorCode.PROPFIND_REQUEST_FAILED,resourceUrl,s.getStatusCode(),s.getReasonPhrase());
        }

    }

    /***
     * Records the offset between server time and device time
     * from the Date header of the response, once per client.
     *
     * @param date Device time at which the response was received.
     * @param response Server response.
     * @return FALSE if the response carries no Date header, TRUE otherwise.
     */
    private boolean checkServerTime(Date date, HttpResponse response) {
        // Returns true once an offset exists, whether it was computed now or earlier.
        boolean checkSuccessful = false;
        // The offset is computed only once. Later calls return true without looking at headers.
        if(serverTimeOffset == null) {
            // check server time with local time
            Header[] headers = response.getHeaders("Date");
            Date serverTime;

            if(headers != null && headers.length > 0) {

                // An unparseable Date header still counts as success, with an offset of 0.
                serverTime = DavUtils.parseHttpDate(headers[0].getValue());

                if(serverTime == null) {
                    serverTimeOffset = 0L;
                } else {

                    // Local time is truncated to whole seconds to match the resolution of the Date
                    // header. For example, a device time of 1000.750 s against a server time of
                    // 1003 s gives an offset of 2000 ms, not 2250.
                    long truncatedLocalTime = (date.getTime()/1000) * 1000;

                    serverTimeOffset = serverTime.getTime() - truncatedLocalTime;

                    log.debug("Server Time : {} " +
                                            "Device Time : {} " +
                                            "Offset Diff : {}", serverTime.toLocaleString(), date.toLocaleString(), serverTimeOffset);
                }
            } else {
                // The offset is fixed at 0 and false is returned. Only this first call reports the
                // missing header.
                serverTimeOffset = 0L;
                return checkSuccessful;
            }
        }

        checkSuccessful = true;

        return checkSuccessful;
    }

    /**
     * Static, so the request applies to every client instance. Operations poll the flag between
     * steps rather than being stopped at once.
     */
    public static void interruptCurrentOperation() {
        interruptRequested = true;
    }

    /**
     * Streams a PUT body from an input stream in 5120-byte chunks, reporting progress and checking
     * the interrupt flag. It is not repeatable, so it can be sent only once.
     */
    final class StreamingEntity extends AbstractHttpEntity {

        /**
         * Drives isStreaming. It is set when writeTo finishes or consumeContent runs.
         */
        private boolean finished = false;
        private TransferProgress progress = null;

        private final InputStream source;
        private final long length;

        public StreamingEntity(final InputStream in, final long length) {
            super();

            if (in == null)
                throw new IllegalArgumentException
                        ("Source input stream may not be null");

            this.source = in;
            this.length = length;

            // One progress object is reused for every chunk this entity writes.
            this.progress = new TransferProgress();
        }

        public final boolean isRepeatable() {
            return false;
        }

        public final long getContentLength() {
            return length;
        }

        public final InputStream getContent() throws IOException {

            return this.source;
        }

        public final void writeTo(final OutputStream out) throws IOException {

            if (out == null) {
                throw new IllegalArgumentException
                        ("Output stream may not be null");
            }
            final InputStream in = this.source;

            byte[] buffer = new byte[5120];
            int curr;
            // With a negative length, data is copied until end of stream without progress reports.
            // The interrupt flag is checked after each write.
            if (this.length < 0) {

                while ((curr = in.read(buffer)) != -1){
                    out.write(buffer, 0, curr);
                    if(interruptRequested) {

                        throw new java.io.IOException();
                    }
                }

            } else {

                // With a known length, at most that many bytes are sent, and an early end of
                // stream stops the loop. For example, a length of 12000 sends chunks of 5120, 5120
                // and 1760.
                long remaining = this.length;

                while (remaining > 0) {

                    // A bare IOException is thrown, which executeRequest reports as
                    // USER_INTERRUPTED while clearing the flag.
                    if(interruptRequested) {

                        throw new java.io.IOException();
                    }
                    long timeBefore = System.nanoTime();

                    curr = in.read(buffer, 0, (int) Math.min(5120L, remaining));

                    if (curr == -1)
                        break;

                    out.write(buffer, 0, curr);
                    remaining -= curr;

                    long timeAfter = System.nanoTime();

                    progress.bytesRead = curr;
                    // Elapsed time covers one read and write of the current chunk.
                    progress.elapsedMillis = (timeAfter- timeBefore)/1000000L;

                    notifyProgress(progress);

                }
            }

            this.finished = true;
        }

        public final boolean isStreaming() {
            return !this.finished;
        }


        /**
         * Marks streaming complete and closes the source. uploadFile closes the same stream again
         * in its finally block.
         */
        public final void consumeContent() throws IOException {

            // Simply flag streaming as complete
            this.finished = true;

            // But close input stream
            this.source.close();
        }
    }

    /**
     * Shuts down the connection manager, which the https probe clients share, and drops the
     * client. Later requests on this instance fail.
     */
    public final void shutdown() {

        if (this.httpClient != null){

            ClientConnectionManager ccm = this.httpClient.getConnectionManager();
            if (ccm != null){
                ccm.shutdown();
            }

            this.httpClient = null;
        }


    }


    /**
     * A null response or entity is skipped. Consume errors are logged, not thrown, so cleanup
     * never replaces the caller's own outcome.
     */
    private void consumeResponse(HttpResponse res) {

        HttpEntity entity;

        if (res != null) {
            entity = res.getEntity();
            if (entity != null)
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    log.error("Problem consuming the Entity {}",e);
                }
        }
    }

    /**
     * Runs exists on the given path to measure the offset when none is stored. Any WebdavException
     * returns 0 at once; depending on where exists failed, an offset may or may not have been
     * stored.
     */
    public final Long getServerTimeOffset(String deviceID) {
        if(serverTimeOffset == null) {
            try {
                exists(deviceID);
            } catch (WebdavException e) {
                return 0l;
            }
        }

        return serverTimeOffset;
    }

    /**
     * Lets a caller seed the Digest nonce. Once nonce and realm are both set, probing is skipped.
     */
    public final void setNonce(String nonce2set) {
        nonce = nonce2set;
    }

    public final String getNonce() {
        return nonce;
    }

    public final void setRealm(String realm2set) {
        realm = realm2set;
    }

    public final String getRealm() {
        return realm;
    }

    /**
     * Stores the qop value that Digest PUT headers include when it is non-null.
     */
    public final void setQop(String qop2set) {
        qop = qop2set;
    }

    public final String getQop() {
        return qop;
    }

    /**
     * Returns the live shared list, not a copy. It is null unless a client was built in debug
     * mode.
     */
    public static List<String> getRequestLog() {
        return requestLog;
    }

    /**
     * Empties the shared log and does nothing when it was never created.
     */
    public static void clearRequestLog() {
        if(requestLog != null) {
            requestLog.clear();
        }
    }
}  // class WebdavClient
