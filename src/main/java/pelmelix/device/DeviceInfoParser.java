/*
 * Reads a device-definition XML stream through SAX, looking for the section under the given root
 * tag. Its match criteria decide whether the device described by the ImageCache2 fits; on a fit,
 * the info values are copied into that ImageCache2 and an icon bitmap is loaded from the app's
 * assets. Text is buffered by characters and flushed by handleText at every start and end tag, so
 * each piece is judged against the tag opened last. The parse is ended by throwing a SAXException
 * wrapping a CancellationException, at the end of the root section or at the end of an info
 * section once a device has matched, so the parser's caller sees that exception even on success.
 */
package pelmelix.device;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.utils.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import pelmelix.bitmapcache.ImageCache2;

public final class DeviceInfoParser implements ContentHandler {
    /**
     * Device metadata, read by the match criteria and written with info values.
     */
    ImageCache2 dimension;
    String currentTag;
    /**
     * Local name of the attribute set to true on the current criterion element, such as regex or
     * contains; it picks the comparison in matchValue and is cleared at every end tag.
     */
    String matchedKey;
    String rootTag;
    AssetManager assets;
    /**
     * Set by a device element or by a match criterion, and cleared when an icon cannot be loaded;
     * it gates storing info values and the early stop.
     */
    boolean deviceFound = false;
    boolean inDevice = false;
    /**
     * Bitmap decoded from the last iconname value; null until one loads.
     */
    Bitmap icon = null;
    boolean inInfo = false;
    boolean inMatch = false;
    StringBuilder textBuffer = new StringBuilder();

    public DeviceInfoParser(ImageCache2 dim, String tag, AssetManager assets) {
        this.dimension = dim;
        this.assets = assets;
        rootTag = tag;
    }

    @Override
    public final void startPrefixMapping(String prefix, String uri) throws SAXException {}

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Text gathered before this tag belongs to the previous currentTag, so it is flushed
        // before currentTag changes.
        handleText();
        String localNameFix = localName.toLowerCase();

        // The root tag is compared ignoring case; only elements after it are interpreted.
        if (localNameFix.equals(rootTag.toLowerCase())) {
            inDevice = true;
        } else if (inDevice) {
            if (localNameFix.equals("device")) {
                deviceFound = true;
            } else if (localNameFix.equals("match")) {
                inMatch = true;
            } else if (localNameFix.equals("info")) {
                inInfo = true;
            } else if (inMatch) {
                // A criterion element carries its comparison mode as an attribute whose value is
                // true, for example startswith="true" on a modelName element; if several are true,
                // the last one wins.
                for (int x = 0; x < atts.getLength(); x++) {
                    String key = atts.getLocalName(x);
                    String val = atts.getValue(x);
                    if (val.toLowerCase().equals("true")) matchedKey = key;
                }
            }
        }

        // The original case is kept because handleText stores info values under this exact tag
        // name.
        currentTag = localName;
    }

    @Override
    public final void startDocument() throws SAXException {}

    @Override
    public final void skippedEntity(String name) throws SAXException {}

    @Override
    public final void setDocumentLocator(Locator locator) {}

    @Override
    public final void processingInstruction(String target, String data) throws SAXException {}

    @Override
    public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

    @Override
    public final void endPrefixMapping(String prefix) throws SAXException {}

    @Override
    public final void endElement (String uri, String localName, String qName) throws SAXException {
        handleText();
        if (inDevice) {
            String localNameFix = localName.toLowerCase();

            if (localNameFix.equals(rootTag.toLowerCase())) {
                // The end of the root section stops the parse whether or not a device matched.
                throw new SAXException("Parsing complete.", new CancellationException());
            } else if (localNameFix.equals("match")) {
                inMatch = false;
            } else if (localNameFix.equals("info"))
            {
                inInfo = false;

                // Once an info section ends after a match, nothing more is needed, so the parse
                // stops here.
                if (deviceFound) throw new SAXException("Parsing complete.", new CancellationException());
            }
        }

        // With currentTag cleared, handleText drops text that follows a closing tag, such as
        // whitespace between elements.
        this.currentTag = null;
        this.matchedKey = null;
    }

    @Override
    public final void endDocument() throws SAXException {}

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // Take only the given range of ch; an element's text may arrive in several pieces
        textBuffer.append(ch, start, length);
    }

    private void handleText() {
        // Clear whitespace from both ends of the collected text
        String inValue = textBuffer.toString().trim();
        textBuffer.setLength(0);

        // Text counts only inside the root section while a tag is open; empty or all-whitespace
        // text is ignored.
        if (inDevice && currentTag != null && inValue.length() > 0) {
            String fixedTag = currentTag.toLowerCase();

            // Each criterion tag maps to one metadata key and sets deviceFound from its own
            // comparison, so with several criteria the last one read decides.
            if (inMatch) {
                if (fixedTag.equals("devicename")) {
                    String value = dimension.getValue("friendlyName");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("manufacturer")) {
                    String value = dimension.getValue("manufacturer");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("modelname")) {
                    String value = dimension.getValue("modelName");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("modelnumber")) {
                    String value = dimension.getValue("modelNumber");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("modeldescription")) {
                    String value = dimension.getValue("modelDescription");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("islocal")) {
                    String value = dimension.getValue("isLocalDevice");
                    deviceFound = matchValue(matchedKey, value, inValue);
                } else if (fixedTag.equals("isremotedevice")) {
                    String value = dimension.getValue("isRemoteDevice");
                    deviceFound = matchValue(matchedKey, value, inValue);
                }
            } else if (deviceFound && inInfo) {
                // Stored under the tag name in its original case.
                dimension.putValue(currentTag, inValue);

                if (fixedTag.endsWith("iconname")) {
                    // The lowercased value plus .png is looked up first at the asset root, then in
                    // defaults.
                    String iconFile = findAsset(assets, inValue.toLowerCase() + ".png");

                    try {
                        InputStream inputStream = assets.open(iconFile);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream
                                (inputStream, 1024);
                        icon = BitmapFactory.decodeStream(bufferedInputStream);
                        bufferedInputStream.close();
                        inputStream.close();
                    } catch (Throwable e) {
                        Log.e("DeviceInfoParser", "Error opening icon file " + iconFile);
                    }

                    // A missing or undecodable icon undoes the match, so later info values are not
                    // stored and the end of info no longer stops the parse.
                    if (icon == null) deviceFound = false;
                }
            }
        }
    }

    /**
     * Returns the asset path for an exact file name, checking the asset root before the defaults
     * folder, where the result gets a defaults/ prefix; null when absent or when listing fails.
     */
    public static String findAsset(AssetManager assets, String argument) {
        try {
            String[] assetRoot = assets.list("");

            for (String s : assetRoot) {
                if (s.equals(argument)) return s;
            }

            assetRoot = assets.list("defaults");

            for (String s : assetRoot) {
                if (s.equals(argument)) return "defaults/" + s;
            }

        } catch (Throwable e) {
            Log.e("DeviceInfoParser", "Error resolving asset file" + argument);
        }

        return null;
    }

    /**
     * Compares the device value key against the pattern value, both lowercased: regex needs a
     * whole-string match, includes or contains a substring, startswith a prefix, and any other or
     * null matcher equality; a null on either side gives false. For example, startswith with key
     * Model-200 and value model gives true.
     */
    private static boolean matchValue(String matcher, String key, String value)
    {
        boolean result = false;

        if (key != null && value != null) {
            String fixedKey = key.toLowerCase();
            String fixedValue = value.toLowerCase();

            if (matcher != null) matcher = matcher.toLowerCase();

            if (matcher != null && matcher.equals("regex"))
                result = fixedKey.matches(fixedValue);
            else if (matcher != null && (matcher.equals("includes") || matcher.equals("contains")))
                result = fixedKey.contains(fixedValue);
            else if (matcher != null && matcher.equals("startswith"))
                result = fixedKey.startsWith(fixedValue);
            else
                result = fixedKey.equals(fixedValue);
        }

        return result;
    }

    public final Bitmap getIcon() {
        return icon;
    }
}
