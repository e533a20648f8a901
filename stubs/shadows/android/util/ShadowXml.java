package android.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the platform's native XML parser (expat) behind android.util.Xml, which the host
 * lacks: a SAX parse runs on the JDK's parser, namespace-aware as Android's is.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
