/*
 * A ListView that only forwards context and XML attributes, adding no behavior of its own.
 */
package com.philips.speakers.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ItemSettingListView extends ListView {

	public ItemSettingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
