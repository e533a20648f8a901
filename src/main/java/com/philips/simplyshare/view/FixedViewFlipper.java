package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the layouts of the player panel and the help pages use.
 */
public class FixedViewFlipper extends ViewFlipper {

	/**
	 * Only the inflation constructor; behavior is the plain ViewFlipper's.
	 */
	public FixedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
