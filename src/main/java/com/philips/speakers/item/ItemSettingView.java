/*
 * A TextView built from a context alone, with no added behavior.
 */
package com.philips.speakers.item;

import android.content.Context;
import android.widget.TextView;

public class ItemSettingView extends TextView {

	public ItemSettingView(Context context) {
		super(context);
	}
}
