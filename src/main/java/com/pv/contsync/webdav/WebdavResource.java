package com.pv.contsync.webdav;

import java.util.Date;

/**
 * One entry of a PROPFIND answer. The name is the last path segment, "" for the listed folder
 * itself; the URL prefix (scheme and host) and suffix (encoded path) together give its URL.
 */
public final class WebdavResource {

    private final String name;

    private final String path;

    private final String urlPrefix;

    private final String urlSuffix;

    /**
     * 0 when the server gave no length or an empty one.
     */
    private final Long contentLength;

    /**
     * Null when the answer had no getlastmodified.
     */
    private final Date lastModified;

    /**
     * True only when resourcetype held a collection element.
     */
    private final boolean collection;

    WebdavResource(String name, String path, String urlPrefix, String urlSuffix, Long contentLength,
            Date lastModified, boolean collection) {
        this.name = name;
        this.path = path;
        this.urlPrefix = urlPrefix;
        this.urlSuffix = urlSuffix;
        this.contentLength = contentLength;
        this.lastModified = lastModified;
        this.collection = collection;
    }

    public final String getName() {
        return name;
    }

    /** The decoded path on the server. */
    public final String getPath() {
        return path;
    }

    public final String getUrlPrefix() {
        return urlPrefix;
    }

    public final String getUrlSuffix() {
        return urlSuffix;
    }

    public final Long getContentLength() {
        return contentLength;
    }

    public final Date getLastModified() {
        return lastModified;
    }

    public final boolean isCollection() {
        return collection;
    }
}
