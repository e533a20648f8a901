/*
 * A listing uses a PropFindRequest with propFindBody, and its response stream then goes to
 * parseMultiStatus with the same URL, so entries are named relative to it. Each request class
 * sends its URL through buildUrl, and MoveRequest's Destination header through normalizeUrl, so
 * every path is encoded the same way.
 */
package com.pv.contsync.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ErrorCode;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * WebDAV helpers: request URLs, the PROPFIND and PROPPATCH bodies and requests, and the parsing of
 * a multistatus answer. URLs are handed in as plain text and percent-encoded here.
 */
public final class DavUtils {

    private DavUtils() {
    }

    /** The request URI of a plain-text URL. */
    public static URI buildUrl(String url) {
        return URI.create(normalizeUrl(url));
    }

    /** Percent-encodes the path of a plain-text URL, so that the same resource always gives the same text. */
    public static String normalizeUrl(String url) {
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        if (pathStart < 0) {
            return url;
        }
        return url.substring(0, pathStart) + encodePath(url.substring(pathStart));
    }

    private static String encodePath(String path) {
        try {
            // These URI constructors always quote '%', so the path must be unencoded; "%20" would
            // become "%2520". toASCIIString also escapes non-ASCII characters as UTF-8 bytes.
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            // A path that cannot form a URI is returned unchanged.
            return path;
        }
    }

    public static boolean isSuccess(int statusCode) {
        // The 207 Multi-Status answer of a PROPFIND falls in this range and counts as success.
        return statusCode >= 200 && statusCode < 300;
    }

    public static Date parseHttpDate(String date) {
        return DateUtils.parseDate(date);
    }

    public static HttpEntity propFindBody() {
        return xmlEntity("<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
                + "<D:getlastmodified/></D:prop></D:propfind>");
    }

    /** Sets the modification date, in milliseconds, of a resource. */
    public static HttpEntity propPatchBody(Long modified) {
        // The date is written in the HTTP date form in GMT; a null modified fails with
        // NullPointerException when unboxed.
        return xmlEntity("<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><D:getlastmodified>"
                + DateUtils.formatDate(new Date(modified)) + "</D:getlastmodified></D:prop></D:set></D:propertyupdate>");
    }

    private static HttpEntity xmlEntity(String body) {
        // The encoding named in the XML prolog matches the entity's charset.
        return new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body,
                ContentType.create("text/xml", "UTF-8"));
    }

    /**
     * Reads the responses of a PROPFIND answer on the given URL, in the server's order. The entry
     * of that URL itself gets the name "".
     */
    public static List<WebdavResource> parseMultiStatus(InputStream in, String url)
            throws IOException, WebdavException {
        URI base = buildUrl(url);
        String prefix = base.getScheme() + "://" + base.getRawAuthority();
        String basePath = trimSlash(base.getPath());
        List<WebdavResource> resources = new ArrayList<WebdavResource>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName gives the local name without "D:", so tags match
            // whatever prefix the server uses.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, null);
            String href = null;
            String length = null;
            String modified = null;
            boolean collection = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Text events have no name, so each comparison puts the literal first.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // The values are reset at each response, so one entry's values never carry
                    // over to the next.
                    if ("response".equals(tag)) {
                        href = null;
                        length = null;
                        modified = null;
                        collection = false;
                    } else if ("href".equals(tag)) {
                        href = parser.nextText().trim();
                    } else if ("getcontentlength".equals(tag)) {
                        length = parser.nextText().trim();
                    } else if ("getlastmodified".equals(tag)) {
                        modified = parser.nextText().trim();
                    } else if ("collection".equals(tag)) {
                        // collection is an empty element inside resourcetype; it marks a folder.
                        collection = true;
                    }
                } else if (event == XmlPullParser.END_TAG && "response".equals(tag) && href != null) {
                    // An href may be a full URL or an absolute path; getPath gives the decoded
                    // server path either way.
                    String path = URI.create(href).getPath();
                    String trimmed = trimSlash(path);
                    // With basePath "/dav/Music", href "/dav/Music/a%20b.mp3" gives the name "a
                    // b.mp3", and "/dav/Music/" gives "".
                    String name = trimmed.equals(basePath) ? "" : trimmed.substring(trimmed.lastIndexOf('/') + 1);
                    // The decoded path is encoded again so that prefix plus suffix form the URL; a
                    // missing or empty length gives 0.
                    resources.add(new WebdavResource(name, path, prefix, encodePath(path),
                            (length == null || length.length() == 0) ? 0L : Long.valueOf(length),
                            (modified == null) ? null : parseHttpDate(modified), collection));
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors become a PROPFIND failure for this URL; IOException passes through
            // unchanged.
            throw new WebdavException(ErrorCode.PROPFIND_REQUEST_FAILED, url, e);
        }
        return resources;
    }

    private static String trimSlash(String path) {
        // Only one trailing slash is removed.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** PROPFIND of a resource and its direct members. */
    public static final class PropFindRequest extends HttpEntityEnclosingRequestBase {

        public PropFindRequest(String url) {
            setURI(buildUrl(url));
            setHeader("Depth", "1");
        }

        @Override
        public String getMethod() {
            return "PROPFIND";
        }
    }

    /**
     * The caller sets the body, such as propPatchBody, through setEntity.
     */
    public static final class PropPatchRequest extends HttpEntityEnclosingRequestBase {

        public PropPatchRequest(String url) {
            setURI(buildUrl(url));
        }

        @Override
        public String getMethod() {
            return "PROPPATCH";
        }
    }

    /**
     * MKCOL sends no body, so it extends the plain request base.
     */
    public static final class MkColRequest extends HttpRequestBase {

        public MkColRequest(String url) {
            setURI(buildUrl(url));
        }

        @Override
        public String getMethod() {
            return "MKCOL";
        }
    }

    public static final class MoveRequest extends HttpRequestBase {

        public MoveRequest(String sourceUrl, String destinationUrl) {
            setURI(buildUrl(sourceUrl));
            // The Destination header carries the full URL, encoded the same way as the request
            // URI.
            setHeader("Destination", normalizeUrl(destinationUrl));
        }

        @Override
        public String getMethod() {
            return "MOVE";
        }
    }
}
