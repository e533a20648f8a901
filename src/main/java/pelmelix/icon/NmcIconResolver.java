/*
 * Picks a Drawable for the "nmc:icon" resource of an ImageCache2 entry. Renderers and servers go
 * to the subclass's abstract icon getters. Other entries fall back to a drawable keyed by
 * ObjectClass, then by ObjectType, and a null cache yields "Loading". canDraw returns false for
 * servers, renderers and certain placeholder cover paths, and true otherwise, including for any
 * other resource.
 */
package pelmelix.icon;

import android.graphics.drawable.Drawable;

import com.pv.utils.Log;

import java.util.LinkedList;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.drawable.DrawableCache;

public abstract class NmcIconResolver extends DrawableCache {

	/**
	 * This static list is shared by all instances and records each ObjectClass already logged, so
	 * each class is logged verbosely once.
	 */
	static LinkedList<String> loggedClasses = new LinkedList<String>();
	public final String logTag = "NMCIconResolver";
	
	@Override
	public Drawable createDrawable(ImageCache2 cache, String resource, int width, int height) {
		Drawable res = null;
		if ( resource.equals("nmc:icon") ) {
			if ( cache != null ) {
				String type = cache.getValue("ObjectType");
				String classname = cache.getValue("ObjectClass");
				if ((type != null) && type.equals("Renderer")) {
					res = getRendererIcon(cache, width, height);
				}
				else if ((type != null) && type.equals("Server")) {
					res = getServerIcon(cache, width, height);
				}
				// This is also reached when the renderer or server getter returns null.
				if ( res == null && classname != null ) {
					res = getDrawable(classname);
					if ( loggedClasses.indexOf(classname) < 0 ) {
						Log.v(logTag,cache.getValue("Title")+" = "+classname);
						loggedClasses.add(classname);
					}
				}
				if ( res == null && type != null ) {
					res = getDrawable( type );
				}
			}
			else {  // cache == null
				res = getDrawable("Loading");
			}
		}
		return res;
	}

	@Override
	public boolean canDraw(ImageCache2 cache, String resource, int width, int height) {
		if ( resource.equals("nmc:icon") ) {
			if ( cache != null ) {
				String type = cache.getValue("ObjectType");
				if ((type != null) && (type.equals("Server") || type.equals("Renderer"))) {
					return false;
				}
				String icon = cache.getPath(resource,width,height);
				if ( icon != null ) {
					boolean nocover = false;
					if ((icon != null) && icon.contains("/nocover_")) { 
						if ( icon.contains("audio.jpg") || icon.contains("photo.jpg")) {
							nocover = true;
						} else if ( icon.contains("video.jpg") && !icon.contains("http://127.0.0.1") ) {
							nocover = true;
						}
					}
					if ( nocover ) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public abstract Drawable getRendererIcon(ImageCache2 cache, int width, int height);
	public abstract Drawable getServerIcon(ImageCache2 cache, int width, int height);

}
