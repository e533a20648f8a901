/*
 * Sizes itself to fill the visible inner area of its parent view and stretches each child to that
 * same size. onMeasure works out this size from the parent's measured size minus padding, and
 * onLayout then measures each child at exactly that size and places it at the filler's top-left
 * corner.
 */
package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ListFiller extends ViewGroup {

	public ListFiller(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view should fill the whole visible list size ...
		if (getParent() instanceof View) {
			View parent = (View)getParent();
			int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);

			int parentWidth = parent.getMeasuredWidth();
			int parentHeight = parent.getMeasuredHeight();

			// When the parent is an AbsListView, its list padding is subtracted rather than its
			// plain view padding.
			if (parent instanceof AbsListView) {
				parentWidth -= ((AbsListView)parent).getListPaddingLeft() + ((AbsListView)parent).getListPaddingRight();
				parentHeight -= ((AbsListView)parent).getListPaddingTop() + ((AbsListView)parent).getListPaddingBottom();
			} else {
				parentWidth -= parent.getPaddingLeft()+parent.getPaddingRight();
				parentHeight -= parent.getPaddingTop()+parent.getPaddingBottom();
			}

			// Only an UNSPECIFIED dimension falls back to the parent's inner size. For example, a
			// parent 480 high with 10 top and 10 bottom padding gives 460, while AT_MOST and
			// EXACTLY keep the spec's size.
			if (specWidthMode == View.MeasureSpec.UNSPECIFIED) specWidth = parentWidth;
			if (specHeightMode == View.MeasureSpec.UNSPECIFIED) specHeight = parentHeight;
			setMeasuredDimension(specWidth, specHeight);
			return;
		}
		// Without a View parent, the default ViewGroup measuring applies.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Iterate over child nodes on every layout pass, since children may change while the size
		// stays the same
		for (int i=0, count=getChildCount(); i<count; i++) {
			// Get child node set its layout parameters
			View child = getChildAt(i);
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// Children are measured here at exactly the filler's size, so their own layout sizes
			// have no effect.
			child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			// Layout the child.
			child.layout(0, 0, width, height);
		}
	}
	
}
