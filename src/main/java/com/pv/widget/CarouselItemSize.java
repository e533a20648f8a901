/*
 * A View that records the item width and height a carousel should use when it is atHeight tall; it
 * is only a data holder, and negative values are rejected.
 */
package com.pv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CarouselItemSize
	extends View
{
	public int width;
	public int height;
	public int atHeight;
	
	/**
	 * Missing attributes default to -1, which the other constructor rejects, so all three must be
	 * given in XML.
	 */
	public CarouselItemSize(Context context, AttributeSet attrs)
	{ this(context,
		attrs.getAttributeIntValue(null, "atHeight", -1),
		attrs.getAttributeIntValue(null, "width", -1),
		attrs.getAttributeIntValue(null, "height", -1)); }
	
	public CarouselItemSize(Context context, int atHeight, int width, int height)
	{
		super(context);
		if(atHeight < 0 || width < 0 || height < 0)
			throw new IllegalArgumentException("atHeight, width, and height cannot be negative.");
		
		this.atHeight = atHeight;
		this.width = width;
		this.height = height;
	}
}
