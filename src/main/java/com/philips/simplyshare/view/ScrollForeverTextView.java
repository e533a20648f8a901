/*
 * Keeps one line of text scrolling as a marquee for as long as it is shown; every constructor
 * applies the same settings, and the focus override lets the marquee run without the view holding
 * real focus.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollForeverTextView extends TextView {

	// always report focus so the marquee keeps running
	@Override
	public boolean isFocused() {

		return true;
	}

	public ScrollForeverTextView(Context context) {
		super(context);
		initComponent();
	}

	public ScrollForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent();

	}

	public ScrollForeverTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initComponent();
	}

	private void initComponent() {
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		this.setSingleLine(true);

		this.setHorizontallyScrolling(true);
		// -1 is the repeat limit that the platform treats as repeating without end.
		this.setMarqueeRepeatLimit(-1);
	}
}
