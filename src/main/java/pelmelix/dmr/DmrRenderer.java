/*
 * Provides the base for a media renderer on the native LDMR2 layer, answering its queries from
 * fields this class holds. The current and next media entries are each parsed from DIDL-style XML
 * into a DidlMetadata. Volume is translated between a 0–100 percentage, the device music stream
 * and 1/256 dB units. Subclasses supply onInit, onStart, getPosition and getState. setMonitor must
 * run before putExtra or getExtra, because it creates the extras map and then calls onInit.
 */
package pelmelix.dmr;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Xml;

import com.pv.nmc.LDMR2;
import com.pv.tmsutil.TMSMonitor;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DmrRenderer extends LDMR2 {
    private String logTag = "LDMR";

    protected Context context;
    protected String friendlyName;
    protected String uuid;
    protected String modelName;
    protected boolean muted;
    /**
     * Both media fields start as empty metadata, so getCurrentMedia and getNextMedia report empty
     * strings before anything is set.
     */
    protected DidlMetadata currentMedia = new DidlMetadata();
    protected DidlMetadata nextMedia = new DidlMetadata();

    private TMSMonitor monitor;
    /**
     * Stays null until setMonitor, so putExtra or getExtra called earlier throws a
     * NullPointerException.
     */
    private HashMap<String, String> extras;

    public DmrRenderer(String model, String name) {
        super(model);
        // A null or empty model becomes "", and a null or empty name falls back to that model
        // name, so the description never holds null.
        modelName = TextUtils.isEmpty(model) ? "" : model;
        friendlyName = TextUtils.isEmpty(name) ? modelName : name;
    }

    protected abstract void onInit();

    protected abstract void onStart();

    public abstract int getPosition();

    public abstract int getState();

    /**
     * Runs the subclass start hook first and the onRenderStarted hook after it; restart goes
     * through this same path.
     */
    public final void startRenderer() {
        onStart();
        onRenderStarted();
    }

    /**
     * Each call replaces the extras map, dropping earlier entries, and onInit runs last so the
     * subclass already sees the monitor and the new map. Passing null leaves resolveUrl returning
     * null, so pickUrl then always falls back to the media URI.
     */
    public final void setMonitor(final TMSMonitor monitor) {
        this.monitor = monitor;
        this.extras = new HashMap<String, String>();
        onInit();
    }

    /**
     * Accepts any URI and reports success with 0 unless a subclass overrides it.
     */
    public int setUri(final String uri) {
        return 0;
    }

    public void onRenderStarted() {
    }

    /**
     * Returns null for an empty id, when no monitor is set, or when the path lookup throws; the
     * exception is swallowed so callers only need to test for an empty result.
     */
    private String resolveUrl(final String refId) {
        String result = null;
        if (!TextUtils.isEmpty(refId) && monitor != null) {
            try {
                result = TMSMonitor.getPath(refId);
            } catch (final Exception e) {
            }
        }
        return result;
    }

    protected final String pickUrl() {
        String url = null;

        boolean useLocal = TextUtils.indexOf(currentMedia.uri, "127.0.0.1") == -1 ? false : true;

        if (useLocal) {
            // Tries the item's refID attribute first and falls back to its id; both come from the
            // item element parsed by DidlHandler.
            url = resolveUrl(currentMedia.getAttributes().get("refID"));
            if (TextUtils.isEmpty(url)) {
                url = resolveUrl(currentMedia.getAttributes().get("id"));
                Log.d(logTag, "Using local url from id " + url);
            } else {
                Log.d(logTag, "Using local url from refID " + url);
            }
        }

        // Also covers the non-loopback case, where url is still null, so the result is the media
        // URI or "" and never null.
        if (TextUtils.isEmpty(url)) {
            url = currentMedia.getUri();
            Log.d(logTag, "Using server based url " + url);
        }

        return url;
    }

    public int getDeviceDescription(final tm_string_class_j xml) {
        // The name and model values are concatenated into the XML fragment as they are.
        String description = "<friendlyName>" + friendlyName + "</friendlyName>"
                + "<manufacturer>PacketVideo</manufacturer>" + "<modelName>" + modelName
                + "</modelName>" + "<modelNumber>1.0</modelNumber>" + "<modelDescription>"
                + modelName + "</modelDescription>" + "<dlnaVersion>DMR-1.50</dlnaVersion>"
                + "<upnpVersion>1.0</upnpVersion>";
        xml.Value = description;
        return 0;
    }

    public final int getMute2(final tm_boolean_class_j mute) {
        mute.Value = muted;
        return 0;
    }

    public final int getNextMedia(final tm_string_class_j uri, final tm_string_class_j xml) {
        uri.Value = nextMedia.uri;
        xml.Value = nextMedia.xml;
        return 0;
    }

    public final int getCurrentMedia(final tm_string_class_j uri, final tm_string_class_j xml) {
        uri.Value = currentMedia.uri;
        xml.Value = currentMedia.xml;
        return 0;
    }

    public final String getExtra(final String key) {
        return extras.get(key);
    }

    public final int getUuid(final tm_string_class_j uuid) {
        uuid.Value = this.uuid;
        return 0;
    }

    // Volume in dB is passed in units of 1/256 dB
    public final int getVolumeDb2(final tm_int32_class_j volume) {
        tm_int32_class_j v = new tm_int32_class_j(0);
        this.getVolume(v);
        // For a 100% stream this gives (10·2 − 20)·256 = 0, and for 10% it gives (10·1 − 20)·256 =
        // −2560, i.e. −10 dB.
        volume.Value = (int) ((10 * Math.log10(v.Value) - 20) * 256);

        return 0;
    }

    /**
     * Reports the level for 1%: (10·log10(1) − 20)·256 = −5120, i.e. −20 dB, with a minimum
     * percentage of 0.
     */
    public static int getMinVolume(final tm_int32_class_j volume, final tm_int32_class_j minVolume) {
        minVolume.Value = 0;
        volume.Value = (int) ((10 * Math.log10(1) - 20) * 256);
        return 0;
    }

    public final int getVolume(final tm_int32_class_j volume) {
        if (context == null) {
            // Returns status 14 without touching volume when no context is set.
            return 14;
        }

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxStreamVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxStreamVolume <= 0) {
            volume.Value = 100;
        } else {
            // Integer math truncates: stream index 7 of maximum 15 gives 700 / 15 = 46.
            volume.Value = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxStreamVolume;
        }
        return 0;
    }

    /**
     * Returns status 2 unless a subclass overrides seeking.
     */
    public int seek(final long newTime) {
        return 2;
    }

    public final int setMute2(final boolean mute) {
        muted = mute;
        // Re-applies the current percentage through setVolume so the stream's mute state follows
        // the new flag before the mute event is sent.
        tm_int32_class_j v = new tm_int32_class_j(0);
        getVolume(v);
        setVolume(v.Value);
        eventMute(getPlayState(), muted);
        return 0;
    }

    public final int setNextMedia(final String uri, final String xml) {
        nextMedia = new DidlMetadata(uri, xml);
        return 0;
    }

    public final int setCurrentMedia(final String uri, final String xml) {
        currentMedia = new DidlMetadata(uri, xml);
        return 0;
    }

    public final int putExtra(final String key, final String value) {
        extras.put(key, value);
        return 0;
    }

    public final int setVolumeDb2(final int volumeDb) {
        // Inverse of getVolumeDb2: −2560 gives 10^(−1 + 2) = 10, and 0 gives 100; +256 gives about
        // 125, which setVolume clamps to 100.
        return setVolume((int) Math.pow(10, (((double) volumeDb) / 256) / 10 + 2));
    }

    public int setVolume(int volume) {
        // Clamped to 1–100, so the log10 below never sees zero or a negative value.
        volume = Math.max(Math.min(100, volume), 1);

        if (context == null) {
            return 14;
        }

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // While muted, only the stream mute is set and the stream index is left unchanged, so
        // unmuting restores the requested level.
        if (muted) {
            audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else {
            audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
            // Scales the percentage to the stream's range and rounds, e.g. 46% of a maximum of 15
            // gives 6.9, which rounds to index 7; flag 0 asks for no UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.round((((float) volume) / 100) * audio
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        }
        // The volume event is sent whether or not the stream is muted, carrying both the
        // percentage and the value in 1/256 dB.
        double vol = 10 * Math.log10((double) volume) - 20;
        eventVolume(getPlayState(), volume, (int) (vol * 256));
        return 0;
    }

    public final void restart() {
        startRenderer();
    }

    /**
     * Holds one media entry: its URI, its raw XML, and the maps DidlHandler fills while parsing
     * that XML. Null inputs are stored as "".
     */
    public static final class DidlMetadata {
        private String uri;
        private HashMap<String, String> attributes;
        private Map<String, String> protocolInfos;
        private Map<String, String> resAttributes;
        /**
         * Package-visible so the renderer's getters can hand the raw XML back unchanged.
         */
        String xml;

        DidlMetadata() {
            this.uri = "";
            this.xml = "";
            this.attributes = new HashMap<String, String>();
            this.protocolInfos = new HashMap<String, String>();
            this.resAttributes = new HashMap<String, String>();
        }

        DidlMetadata(final String uri, final String xml) {
            this.uri = null == uri ? "" : uri;
            this.xml = null == xml ? "" : xml;
            this.attributes = new HashMap<String, String>();
            this.protocolInfos = new HashMap<String, String>();
            this.resAttributes = new HashMap<String, String>();
            String xmlDidl = this.xml;

            // Parse errors are only printed, so a malformed document leaves whatever the handler
            // filled before the failure.
            try {
                Xml.parse(xmlDidl, new DidlHandler());
            } catch (final SAXException e) {
                e.printStackTrace();
            }
        }

        public final String getUri() {
            return uri;
        }

        public final HashMap<String, String> getAttributes() {
            return attributes;
        }

        /**
         * The key is the text content of a res element, the resource URL, as stored by
         * DidlHandler.characters.
         */
        public final String getProtocolInfo(final String uri) {
            return protocolInfos.containsKey(uri) ? protocolInfos.get(uri) : null;
        }

        public final String getResAttributes(final String uri) {
            return resAttributes.containsKey(uri) ? resAttributes.get(uri) : null;
        }

        /**
         * Parses by tracking state across callbacks. startElement chooses a target key or stages
         * res data. characters then files that data under the text that follows.
         */
        private final class DidlHandler extends DefaultHandler {
            private String currentTag = "";
            private String resAttrs;
            private String protocolInfo;

            @Override
            public final void startElement(final String uri, final String localName,
                    final String name, final Attributes atts) throws SAXException {
                // The id and refID attributes of an item go straight into the map; either value
                // may be null when absent.
                if (localName.equalsIgnoreCase("item")) {
                    attributes.put("id", atts.getValue("id"));
                    attributes.put("refID", atts.getValue("refID"));
                } else if (localName.equalsIgnoreCase("duration")) {
                    currentTag = "duration";
                } else if (localName.equalsIgnoreCase("title")) {
                    currentTag = "title";
                } else if (localName.equalsIgnoreCase("date")) {
                    currentTag = "date";
                } else if (localName.equalsIgnoreCase("genre")) {
                    currentTag = "genre";
                } else if (localName.equalsIgnoreCase("artist")) {
                    currentTag = "artist";
                } else if (localName.equalsIgnoreCase("album")) {
                    currentTag = "album";
                } else if (localName.equalsIgnoreCase("albumArtURI")) {
                    currentTag = "albumArtURI";
                } else if (localName.equalsIgnoreCase("class")) {
                    currentTag = "class";
                } else if (localName.equalsIgnoreCase("res")) {
                    // A directURL attribute selects that key for the following text, but the key
                    // survives only when the protocolInfo check below returns early.
                    if (null != atts.getValue("directURL")) {
                        currentTag = "directURL";
                    }
                    if (null != atts.getValue("protocolInfo")) {
                        protocolInfo = atts.getValue("protocolInfo");
                        // The staged protocolInfo stays set on this early return, so the next text
                        // is still recorded in protocolInfos; resAttrs is not built.
                        if (protocolInfo.indexOf("CONTENTFORMAT") == -1
                                || protocolInfo.indexOf("DLNA.ORG_PN") == -1) {
                            return;
                        }
                    }
                    int attCount = atts.getLength();
                    resAttrs = "";
                    for (int i = 0; i < attCount; i++) {
                        String value = atts.getValue(i);
                        // Each attribute is rebuilt as name="value" with embedded quotes escaped,
                        // e.g. a="x" b="y" followed by a trailing space.
                        value = value.replaceAll("\"", "&quot;");
                        resAttrs += atts.getQName(i) + "=\"" + value + "\" ";
                    }
                    // Resetting the key keeps the resource URL text out of the other attributes.
                    currentTag = "";
                } else {
                    currentTag = "";
                }
            }

            @Override
            public final void characters(final char[] ch, final int start, final int length)
                    throws SAXException {
                String s = new String(ch, start, length);
                // Pending res data is consumed by the first text event after the res element, so
                // it is keyed by that text and then cleared.
                if (null != protocolInfo) {
                    protocolInfos.put(s, protocolInfo);
                    protocolInfo = null;
                }

                if (null != resAttrs) {
                    resAttributes.put(s, resAttrs);
                    resAttrs = null;
                }

                // Appends to any value already stored, so text delivered in several chunks joins
                // into one value.
                String current = attributes.get(currentTag);
                if (!TextUtils.isEmpty(current)) {
                    s = current + s;
                }
                attributes.put(currentTag, s);
            }
        }
    }
}
