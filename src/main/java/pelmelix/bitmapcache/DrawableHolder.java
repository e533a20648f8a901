/*
 * Wraps either a ready drawable, returned as is, or a resource ID that is loaded from the
 * resources on every getDrawable call.
 */
package pelmelix.bitmapcache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableHolder {
	public DrawableHolder(Drawable aDrawable) {
		drawable = aDrawable;
	}

	public DrawableHolder(Resources aResources, int aResourceId) {
		resources = aResources;
		resId = aResourceId;
	}

	public final Drawable getDrawable() {
		Drawable d = null;
		if (drawable != null) d = drawable;
		else if (resources != null && resId > 0) d = resources.getDrawable(resId);
		return d;
	}

	private Drawable drawable;

	private Resources resources;
	private int resId;
}
