/*
 * Places equal-size items in a straight row. The constructor sets one item of overrun along the
 * scroll axis and a minimum height, and each changed layout builds an odd number of key frames
 * spaced 5/4 of an item width apart around a centered frame.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Adapter;

import com.pv.carousel.Carousel;
import com.pv.carousel.KeyFrameCarousel;

public class SimpleCarousel
	extends KeyFrameCarousel<Adapter>
{
	public SimpleCarousel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if(isHorizontal())
		{
			setMaxOverrun(getItemWidth(), getItemWidth());
			setMinimumHeight(getItemHeight() * 2);
		}
		else
		{
			setMaxOverrun(getItemHeight(), getItemHeight());
			setMinimumHeight(getItemWidth() * 2);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(!changed) return;
		
		int w = getItemWidth();
		
		// For a width of 1000 and w=200: 1199/400=2, so len is 7 and center is 3; len is always
		// odd.
		int len = (r - l + w - 1) / (2 * w) * 2 + 3;
		int center = len / 2;
		
		// The center frame is centered horizontally on the origin with index 0.
		int offset = -w / 2;
		int span = w * 5 / 4;
		
		Carousel.Position[] frames = new Carousel.Position[len];
		
		frames[center] = new Carousel.Position(0,
			new Rect(offset, 0, offset + w, getItemHeight()));
			
		// Each pass copies the inner neighbour on both sides and shifts the x values and the index
		// by span, so each frame's index equals its x offset from the center.
		for(int i = center; --i >= 0; )
		{
			frames[i] = new Carousel.Position(frames[i + 1]);
			frames[i].corner1X -= span;
			frames[i].corner2X -= span;
			frames[i].corner3X -= span;
			frames[i].corner4X -= span;
			frames[i].index -= span;
	
			int j = frames.length - 1 - i;
			frames[j] = new Carousel.Position(frames[j - 1]);
			frames[j].corner1X += span;
			frames[j].corner2X += span;
			frames[j].corner3X += span;
			frames[j].corner4X += span;
			frames[j].index += span;
		}
		
		setKeyFrames(frames, span);
	}
}
