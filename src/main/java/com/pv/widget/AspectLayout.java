package com.pv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Like a FrameLayout with only MATCH_PARENT children. Children must be the
 * same size (no gravity/alignment, it's a single location). On measurement,
 * this ViewGroup matches aspect ration of a given child.
 */
public class AspectLayout
	extends ViewGroup
{
	private final int measureChildIndex;
	
	public AspectLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Missing attribute means index 0; a negative index throws here instead of failing in
		// onMeasure.
		measureChildIndex = attrs.getAttributeIntValue(null, "measureChild", 0);
		if(measureChildIndex < 0) throw new IllegalArgumentException("measureChild cannot be negative!");
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{ return new LayoutParams(0, 0); }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are placed on every layout pass, always filling the whole layout, so one that
		// asked for a layout gets it even when the bounds stay the same.
		for(int i = getChildCount(); --i >= 0; )
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		long chW = 0, chH = 0, mW = 1073741824, mH = 1073741824;
		
		// Only the child at measureChildIndex is measured unconstrained to get its natural size;
		// with fewer children both ratio sides stay 0 and the layout measures 0x0.
		if(getChildCount() > measureChildIndex)
		{
			View measureChild = getChildAt(measureChildIndex);
			measureChild.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			chW = measureChild.getMeasuredWidth();
			chH = measureChild.getMeasuredHeight();
		}
		
		// With both specs UNSPECIFIED, or a child with no positive size, the layout takes the
		// child's natural size as is, so the ratio math never divides by zero.
		if(
			MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
			|| chW <= 0 || chH <= 0)
		{
			mW = chW;
			mH = chH;
		}
		else
		{
			// An UNSPECIFIED side stays at 1073741824 so the other side always wins the ratio
			// comparison; products are long because e.g. 1073741824 * 2048 overflows int.
			if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) mW = MeasureSpec.getSize(widthMeasureSpec);
			if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) mH = MeasureSpec.getSize(heightMeasureSpec);
			// width is the fixed side: adjust height; otherwise keep height and adjust width
			if(
				(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
					MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
				||
				!(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY &&
					MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
				&& chW * mH > mW * chH)
			{
				// Width wins when it alone is EXACTLY, or when height is not the only EXACTLY side
				// and the child is wider than the bounds. Example: child 200x100 in 300x300 gives
				// 300x150.
				if(chW * mH / chH == mW) mW = chW * mH / chH;
				else mH = chH * mW / chW;
			}
			
			else if(chH * mW / chW == mH) mH = chH * mW / chW;
			else mW = chW * mH / chH;
		}
		
		// Sizes are cast back to int; a result above 1073741824 would not fit the measure spec
		// bits.
		setMeasuredDimension((int)mW, (int)mH);
		
		// Every child gets the same exact size, matching the single-location rule in onLayout.
		int w = MeasureSpec.makeMeasureSpec((int)mW, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec((int)mH, MeasureSpec.EXACTLY);
		for(int i = getChildCount(); --i >= 0; )
			getChildAt(i).measure(w, h);
	}
}
