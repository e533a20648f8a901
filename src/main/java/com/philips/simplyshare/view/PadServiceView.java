package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Custom View for Pad service.
 * <p>
 * Sizes the first child's width from this view's height on the first usable layout.
 */
public class PadServiceView extends LinearLayout {

	private static final String TAG = "PadServiceView";

	private boolean mHasLayouted;

	public PadServiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PadServiceView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.e(TAG, "onLayout ");
		super.onLayout(changed, l, t, r, b);
		if(!mHasLayouted) {

			int h = getHeight();
			// For example, a height of 290 gives a width of 200.
			int w = (int) (h / 1.45f);// fixed height-to-width ratio of 1.45
			View view = this.getChildAt(0);
			Log.e(TAG, "W: "+w+" , H: "+h+", V: "+view);
			if(view != null) Log.e(TAG, "view.width = "+view.getWidth());

			// The width is set only once, when the height, computed width and first child's width
			// are all non-zero; until then each layout tries again.
			mHasLayouted = (w != 0 && h != 0 && view != null && view.getWidth() > 0);
			if(mHasLayouted) {
				LayoutParams plp = (LayoutParams)view.getLayoutParams();
				plp.width = (int)(w);
				view.setLayoutParams(plp);
			}
		}
	}
}
