/*
 * Lays out items that each fill the whole view. On a layout change it builds three key frames one
 * increment apart, where an increment is the view's size along the scroll axis plus the gap. It
 * allows an overrun of a percentage of that size at both ends.
 */
package com.pv.carousel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Adapter;

public class FullSizeCarousel extends KeyFrameCarousel<Adapter> {

    private int gap;
    private int overrunPercent;

    public FullSizeCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes carry no namespace; gap defaults to 0 and overrunPercent to 25.
        gap = attrs.getAttributeIntValue(null, "gap", 0);
        overrunPercent = attrs.getAttributeIntValue(null, "overrunPercent", 25);
    }

    @Override public boolean inBounds(Position step) {
        return true;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            boolean horizontal = isHorizontal();
            int width = r - l;
            int height = b - t;
            int increment = (horizontal ? width : height) + gap;
            // A 400-wide horizontal view with gap 20 gives an increment of 420 and an overrun of
            // 400 * 25 / 100 = 100.
            int overrun = (increment - gap) * overrunPercent / 100;
            Position[] keyFrames = new Position[3];
            keyFrames[1] = new Position(0, new Rect(0, 0, width, height));
            keyFrames[0] = new Position(keyFrames[1],
                    horizontal ? -increment : 0, horizontal ? 0 : -increment, 0.0F, -increment);
            keyFrames[2] = new Position(keyFrames[1],
                    horizontal ? increment : 0, horizontal ? 0 : increment, 0.0F, increment);
            setKeyFrames(keyFrames, increment);
            setMaxOverrun(overrun, overrun);
            setItemSize(width, height);
        }
    }
}
