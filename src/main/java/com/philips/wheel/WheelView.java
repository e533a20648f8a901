package com.philips.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel control that the wheel listeners report on; only its type is used here.
 */
public class WheelView extends View {

	/**
	 * Only the inflation constructor, so the view can appear in layout XML.
	 */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
