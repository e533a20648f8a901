/*
 * Lays out a horizontal cover-flow carousel: the center item is shown full size, its neighbours
 * are narrowed and skewed, and the outer items step away at a fixed spacing. Item size is fixed
 * either by itemWidth/itemHeight or by setItemSize. Otherwise, on each changed layout, it is
 * interpolated by view height from a table of CarouselItemSize children. onLayout builds key
 * frames for the negative side, mirrors them onto the positive side, shifts them to view
 * coordinates, and hands one position per frame to setKeyFrames. onFinishInflate runs after
 * children are added: it rejects mixing a fixed size with children and fills in a default table
 * when there is none.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.pv.carousel.Carousel;
import com.pv.carousel.FlowCarousel;
import com.pv.carousel.KeyFrameCarousel;

import java.util.LinkedList;
import java.util.List;

public class CoverFlowCarousel
	extends KeyFrameCarousel<Adapter>
{
	/**
	 * Height-keyed size table, filled by addView during inflation or by the defaults in
	 * onFinishInflate.
	 */
	private List<CarouselItemSize> itemSizes = new LinkedList<CarouselItemSize>();
	/**
	 * Once true, updateItemSize leaves the item size alone.
	 */
	private boolean fixedItemSize = false;
	
	public CoverFlowCarousel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// A value counts only when positive, and both attributes must agree: one set and the other
		// missing or zero throws.
		fixedItemSize =
			attrs.getAttributeIntValue(null, "itemWidth", 0) > 0;
		if(fixedItemSize !=
			(attrs.getAttributeIntValue(null, "itemHeight", 0) > 0))
			throw new IllegalArgumentException("Must specify both itemWidth and itemHeight or neither.");
		
		if(!isHorizontal()) throw new IllegalArgumentException("Vertical not supported");
		
		// The minimum height is twice the item height, and only when the size is fixed.
		setMinimumHeight(fixedItemSize ? getItemHeight() * 2 : 0);
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// Children are recorded in itemSizes instead of being passed to super, so they never
		// become attached child views.
		if(!(child instanceof CarouselItemSize))
			throw new IllegalArgumentException("Children of CoverFlowCarousels must be ImageSizes.");
		
		itemSizes.add((CarouselItemSize)child);
		invalidateLayout();
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{ return null; }

	@Override
	protected void onFinishInflate()
	{
		if(fixedItemSize && !itemSizes.isEmpty())
			throw new IllegalArgumentException("Cannot specify both an item size (itemWidth and itemHeight) and use nested CarouselItemSize elements.");
		
		// With no table given, this default maps view heights 0, 125, 400 and 2048 to square items
		// of 0, 125, 200 and 1024.
		if(!fixedItemSize && itemSizes.isEmpty())
		{
			itemSizes.add(new CarouselItemSize(getContext(), 0, 0, 0));
			itemSizes.add(new CarouselItemSize(getContext(), 125, 125, 125));
			itemSizes.add(new CarouselItemSize(getContext(), 400, 200, 200));
			itemSizes.add(new CarouselItemSize(getContext(), 2048, 1024, 1024));
		}
	}
	
	/**
	 * Picks floor, the entry with the largest atHeight not above height, and ceiling, the smallest
	 * not below it, then interpolates linearly. The incoming width is overwritten, never read.
	 * Example with the defaults at height 262: floor is 400's neighbour 125 (125×125), ceiling is
	 * 400 (200×200), so width = 75*137/275 + 125 = 162, and height is likewise 162.
	 */
	protected void updateItemSize(int width, int height)
	{
		if(fixedItemSize || itemSizes.isEmpty()) return;
		
		CarouselItemSize floor = null, ceiling = null;
		for(CarouselItemSize c : itemSizes)
		{
			if(c.atHeight <= height
				&& (floor == null || floor.atHeight < c.atHeight))
				floor = c;
			if(c.atHeight >= height
				&& (ceiling == null || ceiling.atHeight > c.atHeight))
				ceiling = c;
		}
		
		// An exact atHeight match makes floor and ceiling equal and takes the floor branch, which
		// also avoids dividing by zero; heights beyond either end of the table clamp to the
		// nearest entry.
		if(floor != null && ceiling != null && floor.atHeight != ceiling.atHeight)
		{
			width = (ceiling.width - floor.width)
				* (height - floor.atHeight) / (ceiling.atHeight - floor.atHeight)
				+ floor.width;
			height = (ceiling.height - floor.height)
				* (height - floor.atHeight) / (ceiling.atHeight - floor.atHeight)
				+ floor.height;
		}
		else if(floor != null)
		{
			width = floor.width;
			height = floor.height;
		}
		else if(ceiling != null)
		{
			width = ceiling.width;
			height = ceiling.height;
		}
		else return;
		
		super.setItemSize(width, height);
	}
	
	@Override
	public void setItemSize(int itemWidth, int itemHeight)
	{
		// Setting a size explicitly locks it, so later layouts stop interpolating.
		fixedItemSize = true;
		super.setItemSize(itemWidth, itemHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Frames are rebuilt only when the bounds change.
		if(!changed) return;
		updateItemSize(r - l, b - t);
		
		// Clearing the low bit makes the halves exact.
		int w = getItemWidth() & ~1;
		int h = getItemHeight() & ~1;
		
		// Forcing the low bit makes both step sizes odd; for w=200, odd is 81 and oddHalf is 101.
		int odd = w * 2 / 5 | 1;
		int oddHalf = w / 2 | 1;
		
		// The count is 5 plus an even number, so it is always odd and center is the exact middle.
		// The floor of 9 keeps center-4 in range. For a width of 1000 and w=200: 800/162=4, giving
		// 13 frames and center 6.
		int frameCount = Math.max(5 + (r - l - w) / (2 * odd) * 2, 9);
		int center = frameCount / 2;
		
		final int offsetX = (r - l) / 2;
		final int offsetY = getPaddingTop() + h / 2;
		
		int halfW = w / 2, halfH = h / 2;
		
		FlowCarousel.FlowFrame[] frames = new FlowCarousel.FlowFrame[frameCount];
		
		int halfOdd = odd / 2;
		int collapsedWidth = w * 3 / 5;
		
		// frames[$center] = expanded
		FlowCarousel.FlowFrame expanded = new FlowCarousel.FlowFrame(0, new Carousel.Position[]{
			new Carousel.Position(0, new Rect(
				(int)(-halfW * 0.8F), (int)(-halfH * 0.8F),
				(int)(halfW * 0.8F), (int)(halfH * 0.8F))),
			new Carousel.Position(100, new Rect(-halfW, -halfH, halfW, halfH))});
		frames[center] = expanded;
		
		// frames[$center +/- 1], etc. = collapsed
		Carousel.Position[] collapsed = new Carousel.Position[2];
		// collapsed[1] is built from the full-size position with -halfW as its x argument.
		// collapsed[0] starts half an odd step to the left of it and is collapsedWidth wide. Its
		// first edge keeps the 80% rect's y values and its other edge gets 60% of the full rect's,
		// which gives the skew.
		collapsed[1] = new Carousel.Position(expanded.children[1], -halfW, 0, 1.0F, 0);
		collapsed[0] = new Carousel.Position(collapsed[1].zOrder);
		collapsed[0].corner3X = collapsed[0].corner1X = collapsed[1].corner1X - halfOdd;
		collapsed[0].corner1Y = expanded.children[0].corner1Y;
		collapsed[0].corner3Y = expanded.children[0].corner3Y;
		collapsed[0].corner2X = collapsed[0].corner4X = collapsed[0].corner1X + collapsedWidth;
		collapsed[0].corner2Y = (int)(expanded.children[1].corner1Y * 0.6F);
		collapsed[0].corner4Y = (int)(expanded.children[1].corner4Y * 0.6F);
		frames[center - 1] = new FlowCarousel.FlowFrame(-(oddHalf / 2), collapsed);
		
		// This frame sits one index unit and one pixel past center-1, holding nearly the same
		// pose.
		frames[center - 2] = new FlowCarousel.FlowFrame(-(oddHalf / 2) - 1, new Carousel.Position[]{
			new Carousel.Position(frames[center - 1].children[0], -1, 0, 1.0F, 0),
			new Carousel.Position(frames[center - 1].children[1], -1, 0, 1.0F, 0)});
		
		frames[center - 3] = new FlowCarousel.FlowFrame(-oddHalf, new Carousel.Position[]{
			new Carousel.Position(frames[center - 2].children[0], -halfOdd, 0, 1.0F, 0),
			new Carousel.Position(frames[center - 2].children[1], -halfOdd, 0, 1.0F, 0)});
		
		frames[center - 4] = new FlowCarousel.FlowFrame(oddHalf * -2, new Carousel.Position[]{
			new Carousel.Position(frames[center - 3].children[0], -odd, 0, 1.0F, 0),
			new Carousel.Position(frames[center - 3].children[0], 0, 0, 1.0F, 0)});
		
		// remaining frames on the negative side, each one step further out
		for(int i = center - 4; --i >= 0; )
			frames[i] = new FlowCarousel.FlowFrame((i + 2 - center) * oddHalf, new Carousel.Position[]{
				new Carousel.Position(frames[i + 1].children[0], -odd, 0, 1.0F, 0),
				new Carousel.Position(frames[i + 1].children[1], -odd, 0, 1.0F, 0)});
		
		// mirror the negative side onto the positive side
		for(int i = center; --i >= 0; )
		{
			// Negating x while swapping corners 1↔2 and 3↔4 reflects each shape about the center
			// without turning it inside out.
			Carousel.Position[] mirrored = new Carousel.Position[frames[i].children.length];
			for(int j = mirrored.length; --j >= 0; )
			{
				Carousel.Position source = frames[i].children[j];
				mirrored[j] = new Carousel.Position(source);
				mirrored[j].corner1X = -source.corner2X;
				mirrored[j].corner1Y = source.corner2Y;
				mirrored[j].corner2X = -source.corner1X;
				mirrored[j].corner2Y = source.corner1Y;
				mirrored[j].corner3X = -source.corner4X;
				mirrored[j].corner3Y = source.corner4Y;
				mirrored[j].corner4X = -source.corner3X;
				mirrored[j].corner4Y = source.corner3Y;
			}
			// Frame i maps to center+(center-i) with its index negated, so the indices are
			// symmetric about 0.
			frames[center + center - i] = new FlowCarousel.FlowFrame(-frames[i].index, mirrored);
		}
		
		// move all frames from origin-relative to view coordinates
		for(int i = frames.length; --i >= 0; )
			for(int j = frames[i].children.length; --j >= 0; )
			{ frames[i].children[j].corner1X += offsetX;
				frames[i].children[j].corner2X += offsetX;
				frames[i].children[j].corner3X += offsetX;
				frames[i].children[j].corner4X += offsetX;
				frames[i].children[j].corner1Y += offsetY;
				frames[i].children[j].corner2Y += offsetY;
				frames[i].children[j].corner3Y += offsetY;
				frames[i].children[j].corner4Y += offsetY;
				frames[i].children[j].zOrder += 0;
				frames[i].children[j].index += 0;
			}
		
		// near the center use the last child of each frame, elsewhere the first
		Carousel.Position[] frames2 = new Carousel.Position[frames.length];
		// Frames within ±(oddHalf/2+1) of the center use their last position (the full-size or
		// collapsed[1] one), and the rest use their first. The frame's index is copied onto the
		// chosen position.
		for(int i = frames.length; --i >= 0; )
		{ frames2[i] = frames[i].children[frames[i].index >= -oddHalf / 2 - 1
			&& frames[i].index <= oddHalf / 2 + 1
				? frames[i].children.length - 1
				: 0];
			frames2[i].index = frames[i].index;
		}
		
		setKeyFrames(frames2, oddHalf);
		// Overrun is allowed up to half an oddHalf on either end.
		setMaxOverrun(oddHalf / 2, oddHalf / 2);
	}
}
