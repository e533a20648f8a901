/*
 * Extends a row of flow key frames so that it reaches past the view edge on both ends. On a layout
 * change it measures the step between the first two frames and counts how many whole steps fit
 * between the first frame and the edge it faces. It pads that many shifted copies onto each end
 * and passes the list and the index step to setKeyFrames.
 */
package com.pv.carousel;

import android.widget.Adapter;

public class BasicFlowCarousel<T extends Adapter> extends FlowCarousel<T> {

    /**
     * Template frames in step order; onLayout reads frames[1], so at least two are required.
     */
    private FlowFrame[] frames;

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            int presentKeyCount = frames.length;

            // Number of extra frames needed on each side, rounded up to whole steps.
            int spaceBefore = 0;
            int incrX = frames[1].corner1X - frames[0].corner1X;
            int incrIndex = frames[1].index - frames[0].index;
            float incrOrder = frames[1].zOrder - frames[0].zOrder;
            if (incrX > 0) {
                int space = frames[0].corner2X - l;
                if (space > 0) {
                    // Ceiling division: a space of 250 with a step of 100 gives (250 + 99) / 100 =
                    // 3 frames.
                    spaceBefore = (space + incrX - 1) / incrX;
                }
            } else if (incrX < 0) {
                int space = r - frames[0].corner1X;
                if (space > 0) {
                    // Same rounding for a leftward step; incrX is negative here, so -incrX is the
                    // step size.
                    spaceBefore = (space - incrX - 1) / -incrX;
                }
            }

            FlowFrame[] keyFrames = new FlowFrame[presentKeyCount + 2 * spaceBefore];
            int i = presentKeyCount;
            while (--i >= 0) {
                keyFrames[i + spaceBefore] = new FlowFrame(frames[i], 0, 0, 0);
            }
            // Builds outward from the middle, so each new end frame copies the neighbour filled on
            // the pass before. With 3 frames and 2 pads, slots 1 and 5 are filled first, then
            // slots 0 and 6; z order falls on both sides.
            while (--spaceBefore >= 0) {
                keyFrames[spaceBefore] = new FlowFrame(keyFrames[spaceBefore + 1], -incrX, -incrOrder, -incrIndex);
                keyFrames[keyFrames.length - 1 - spaceBefore] = new FlowFrame(
                        keyFrames[keyFrames.length - 2 - spaceBefore], incrX, -incrOrder, incrIndex);
            }
            setKeyFrames(keyFrames, incrIndex);
        }
    }

    protected BasicFlowCarousel() {
        super(null, null);
    }
}
