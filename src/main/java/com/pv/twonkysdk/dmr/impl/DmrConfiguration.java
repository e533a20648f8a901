package com.pv.twonkysdk.dmr.impl;

import android.content.Context;
import android.util.Xml;

import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * <p>
 * This class provides convenient access to the DMR configuration files which are
 * located in the application's assets folder ("assets").
 * <hr />
 */
public final class DmrConfiguration implements ContentHandler
{

	/**
	 * Each key must match a "name" attribute of a string element in ldmr_mimetypes.xml; an
	 * unmatched key leaves that list null in getMimeType.
	 */
	public enum DmrType
	{
	   // Entries defined here must have the same ids in the mimetypes.xml file

	   LOCAL_AV	("mimetypes_av"), 			// mimetypes which the local (mobile device) player can play
	   LOCAL_PHOTO	("mimetypes_image"), 			// mimetypes which the local (mobile device) image gallery can play

	   APPLETV		("mimetypes_appletv2"), 			// the set of mimetypes supported by an Apple TV
	   AIRTUNES		("mimetypes_airtunes"), 				// the set of mimetypes supported by an AirTunes-only device
	   APPLETV_NOAIRTUNES 	("mimetypes_appletv2_no_airtunes"); // the set of mimetypes supported by an Apple TV that has AirTunes disabled

      private String mXmlKey;
      private DmrType(String xmlKey)
      { mXmlKey = xmlKey; }
      public String toString()
      { return mXmlKey; }
      /**
       * Returns null for an unknown key, so startElement then leaves currentType null and the
       * element's text is dropped.
       */
      static DmrType fromXmlKey(String xmlKey)
      {
         for(DmrType t : values())
            if(t.mXmlKey.equals(xmlKey))
               return t;
         return null;
      }
	};

	private DmrType currentType;
	private String currentValue;
	
    private HashMap<DmrType, String> mimeTypes = new HashMap<DmrType, String>(); // dictionary of mimetypes lists stored in mimetypes.xml
	private Context context;

	// singleton
	private static DmrConfiguration instance;
	/**
	 * Set only after a parse that threw nothing; a failed load leaves it false so the next load
	 * call parses again.
	 */
	private boolean loaded;

	/**
	 * Get the DMRConfiguration singleton instance.
	 * 
	 * @return the DMRConfiguration singleton instance.
	 */
	public static DmrConfiguration getInstance()
	{
		// Not synchronized: two threads calling at once can each create an instance.
		if (instance == null)
		{
			instance = new DmrConfiguration();
		}
		return instance;
	}

	/**
	 * <p>
	 * Parses the available mimetypes.xml file and initializes the internal dictionary with mimetypes
	 * lists (lists of mimetypes supported by local players and remote players).
	 * 
	 * @param context
	 *            the application context is required for file access.
	 */
	public DmrConfiguration load(Context context)
	{
		// Later calls ignore their context, so getPhotoPlaceholder always reads through the first
		// context that loaded successfully.
		if (!loaded)
		{
			this.context = context;

			try
			{
				// The parser calls back into this handler; mimeTypes is filled during this call,
				// before loaded is set.
				InputStream in = context.getAssets().open("ldmr_mimetypes.xml");
				try
				{
					Xml.parse (in, Xml.Encoding.US_ASCII, this);
				}
				finally
				{
					in.close();
				}
			    // If parsing throws partway, entries stored so far stay in mimeTypes even though
			    // loaded stays false.
			    loaded = true;
			}
			catch(Exception ex)
			{
				Log.e("DmrConfiguration", "Error loading mimetypes.xml: " + ex);
			}
		}
		return this;
	}

	/**
	 * <p>
	 * Get a mimetype list.
	 * 
	 * @param type
	 *            the type indicating which list to return
	 * @return the requested mimetype list
	 */
	public String getMimeType(DmrType type)
	{
	    // Null if load failed, has not been called, or the file had no entry for this type.
	    return mimeTypes.get(type);
	}

	/**
	 * <p>
	 * Returns the photo placeholder image from the assets.
	 * 
	 * @return the photo placeholder image, or null if it could not be loaded
	 */
	public byte[] getPhotoPlaceholder()
	{
		// Stays null on any read failure, which callers see as "no placeholder".
		byte[] result = null;
		try
		{
			// Uses the context saved by load, so load must have stored a context first or this
			// throws and returns null.
			InputStream inR = context.getAssets().open("ldmr_photo_placeholder.png");
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 16);

			byte[] buf = new byte[1024 * 16];
			int from = 0;
			// Copies in chunks of at most 16 KB until end of stream, so an image of any size is
			// read fully.
			while ((from = inR.read(buf, 0, buf.length)) != -1)
			{
				out.write(buf, 0, from);
			}

			out.flush();
			result = out.toByteArray();
			// Streams are closed only on success; an exception skips both closes.
			inR.close();
			out.close();
		}
		catch (Exception e)
		{
			Log.e("DmrConfiguration", "Exception loading photo placeholder: " + e);
		}

		return result;
	}
	
    private DmrConfiguration()
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] chars, int offset, int length) throws SAXException
    {
        // Text is gathered only between a recognised string start tag and its end; text elsewhere
        // is ignored.
        if (currentType != null && currentValue != null) 
        {
            // A parser may deliver one element's text in several pieces, so they are appended
            // rather than replaced.
            currentValue += new String(chars, offset, length);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    { 
        // Element names match case-insensitively; a later element with the same key overwrites the
        // earlier list.
        if (localName.toLowerCase().equals("string") && currentType != null)
        {
            mimeTypes.put(currentType, currentValue);
            currentType = null;
            currentValue = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {}

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    @Override
    public void setDocumentLocator(Locator locator)
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    @Override
    public void skippedEntity(String name) throws SAXException
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException
    { }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException
    {
        // Here the parameter called name holds the local name.
        if (!name.toLowerCase().equals("string")) return;
        if (attributes == null) return;

        for (int i = 0; i < attributes.getLength(); ++i)
        {
            String attrName = attributes.getLocalName(i);
            if (attrName == null) continue;

            if (attrName.toLowerCase().equals("name"))
            {
                String type = attributes.getValue(i);
                if (type == null) continue;
                else
                {
                    // The last "name" attribute wins; an unknown key sets currentType to null,
                    // which drops this element.
                    currentType = DmrType.fromXmlKey(type);
                    // Starts the text as empty rather than null, since characters only appends
                    // when currentValue is non-null.
                    currentValue = new String();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    @Override
    public void startPrefixMapping(String arg0, String arg1) throws SAXException
    { }

}
