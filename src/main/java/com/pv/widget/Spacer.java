/*
 * A View that draws nothing and sizes itself from its padding. An UNSPECIFIED spec yields the
 * padding sum, EXACTLY takes the spec size, and AT_MOST takes the smaller of the spec size and the
 * padding sum. Used as a gap, it is therefore exactly as large as its padding unless forced to an
 * exact size.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view.
 */
public class Spacer
	extends View
{
	public Spacer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public Spacer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Spacer(Context context)
	{
		super(context);
	}
	
	/**
	 * Only padding counts here; minHeight and any background size are ignored.
	 */
	@Override
	protected int getSuggestedMinimumHeight()
	{ return getPaddingBottom() + getPaddingTop(); }
	
	@Override
	protected int getSuggestedMinimumWidth()
	{ return getPaddingLeft() + getPaddingRight(); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = 0, height = 0;
		
		switch(MeasureSpec.getMode(widthMeasureSpec))
		{
			case MeasureSpec.UNSPECIFIED:
				width = getSuggestedMinimumWidth();
				break;
			case MeasureSpec.EXACTLY:
				width = MeasureSpec.getSize(widthMeasureSpec);
				break;
			// For example, with AT_MOST 300 and 16 of horizontal padding, the width is 16; with
			// AT_MOST 10, it is 10.
			case MeasureSpec.AT_MOST:
			default:
				width = MeasureSpec.getSize(widthMeasureSpec);
				if(width > getSuggestedMinimumWidth()) width = getSuggestedMinimumWidth();
				break;
		}
		switch(MeasureSpec.getMode(heightMeasureSpec))
		{
			case MeasureSpec.UNSPECIFIED:
				height = getSuggestedMinimumHeight();
				break;
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
			default:
				height = MeasureSpec.getSize(heightMeasureSpec);
				if(height > getSuggestedMinimumHeight()) height = getSuggestedMinimumHeight();
				break;
		}
		
		setMeasuredDimension(width, height);
	}

	/**
	 * Drawing is skipped on purpose, but padding still reserves the space.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{ /* do nothing, there's nothing on view */ }
}
