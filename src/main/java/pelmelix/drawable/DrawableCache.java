/*
 * Keeps named drawables as DrawableHolder entries built from a resource id, plus an optional
 * default holder; subclasses decide through canDraw and createDrawable which images they can draw
 * and build them.
 */
package pelmelix.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import pelmelix.bitmapcache.DrawableHolder;
import pelmelix.bitmapcache.ImageCache2;

public abstract class DrawableCache {

    HashMap<String, DrawableHolder> drawables;
    DrawableHolder defaultDrawable;

    public abstract boolean canDraw(ImageCache2 imagecache2, String s, int i, int j);

    public abstract Drawable createDrawable(ImageCache2 imagecache2, String s, int i, int j);

    public DrawableCache() {
        drawables = new HashMap<String, DrawableHolder>();
        defaultDrawable = null;
    }

    /**
     * Returns null for a name never stored, otherwise the holder's drawable.
     */
    public final Drawable getDrawable(String s) {
        if (drawables.containsKey(s))
            return drawables.get(s).getDrawable();
        else
            return null;
    }

    /**
     * Storing under an existing name replaces the earlier holder.
     */
    public final void putDrawable(String s, Resources resources, int i) {
        drawables.put(s, new DrawableHolder(resources, i));
    }

    public final void setDefaultDrawable(Resources resources, int i) {
        defaultDrawable = new DrawableHolder(resources, i);
    }
}
