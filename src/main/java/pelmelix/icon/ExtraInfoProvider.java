/*
 * Supplies ImageCache2 with one alias key, "ExtraInfo", whose value is a short description built
 * from the entry's cached values and chosen by its ObjectType. Audio or music albums give artist
 * and album, video gives duration, images give the date, and servers and renderers give
 * manufacturer and model text.
 */
package pelmelix.icon;

import pelmelix.bitmapcache.ImageCache2;

public final class ExtraInfoProvider implements ImageCache2.AliasResolver {
	
private String[] supportedKeys = new String[] { "ExtraInfo" };

    /**
     * Provides the value for a given alias string.
     */
	@Override
	public final String resolve( String key, ImageCache2 cache ) {
		String result = null;
		
		if ( key.equals("ExtraInfo") ) {
			String type = cache.getValue("ObjectType");
			String classname = cache.getValue("ObjectClass");
        	if ( type != null ) {
        		if ( type.equals("Audio") || 
        			(classname != null && classname.equals("object.container.album.musicAlbum")) ) {
        			result = "";
        			result += cache.getValue("Artist");
        			String Album = cache.getValue("Album");
        			if ( Album != null ) {
        				// The separator is added only when text precedes the album: for example,
        				// Artist "A" and Album "B" give "A / B".
        				if ( result.length() > 0 ) { 
        					result += " / ";
        				}
        				result += Album;
        			}
        			return result;
        		}
        		if ( type.equals("Video") ) { 
        			return cache.getValue("Resource@Duration"); 
        		}
        		if ( type.equals("Image")) {
        			return cache.getValue("Date");
        		}
        		if (type.equals("Server") || type.equals("Renderer"))
        		{
        			result = "Manufacturer: " + cache.getValue("manufacturer") 
        					+ ", ModelName: " + cache.getValue("modelName") 
        					+ ", ModelNumber: " +cache.getValue("modelNumber");
        			return result;
         		}
        	}
		}
		
		// This is null for other keys, a missing ObjectType or any type not handled above.
		return result;
	}
	
	
	/**
	 * Gets the array of supported keys.
	 */
	@Override
	public final String[] getKeys() {
		return supportedKeys;
	}
}
