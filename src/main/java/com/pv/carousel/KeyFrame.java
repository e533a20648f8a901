/*
 * Builds one carousel position from layout XML attributes: offset, an optional z order and four
 * corners. Exactly two nested KeyFrame children, or none, are allowed. Two children turn the frame
 * into a SplinePosition once inflation finishes. The group lays out nothing; getFrame exposes the
 * resulting position.
 */
package com.pv.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings({"unchecked"}) public class KeyFrame extends ViewGroup {

    private Carousel.Position frame;
    private Carousel.Position firstChild;
    private Carousel.Position secondChild;
    // False when no zOrder attribute was given, so children added later take the parent's z order.
    private boolean hasZOrder;

    public KeyFrame(Context context, AttributeSet attrs) {
        super(context);
        Carousel.Position frame = new Carousel.Position();
        int offset = attrs.getAttributeIntValue(null, "offset", 0);
        // -1000 marks an unset z order, so an explicit -1000 also counts as unset.
        int zOrder = attrs.getAttributeIntValue(null, "zOrder", -1000);
        hasZOrder = (float) zOrder != -1000.0F;
        zOrder = hasZOrder ? zOrder : 0;
        frame.index = offset;
        frame.zOrder = zOrder;

        int left = attrs.getAttributeIntValue(null, "left", 0);
        int right = attrs.getAttributeIntValue(null, "right", 0);
        int top = attrs.getAttributeIntValue(null, "top", 0);
        int bottom = attrs.getAttributeIntValue(null, "bottom", 0);

        // Corner 1 is top-left, 2 top-right, 3 bottom-left and 4 bottom-right; the tl, tr, bl and
        // br attributes then override single corners of this rectangle.
        frame.corner1X = frame.corner3X = left;
        frame.corner2X = frame.corner4X = right;
        frame.corner1Y = frame.corner2Y = top;
        frame.corner3Y = frame.corner4Y = bottom;

        frame.corner1X = attrs.getAttributeIntValue(null, "tl_x", frame.corner1X);
        frame.corner1Y = attrs.getAttributeIntValue(null, "tl_y", frame.corner1Y);
        frame.corner2X = attrs.getAttributeIntValue(null, "tr_x", frame.corner2X);
        frame.corner2Y = attrs.getAttributeIntValue(null, "tr_y", frame.corner2Y);
        frame.corner3X = attrs.getAttributeIntValue(null, "bl_x", frame.corner3X);
        frame.corner3Y = attrs.getAttributeIntValue(null, "bl_y", frame.corner3Y);
        frame.corner4X = attrs.getAttributeIntValue(null, "br_x", frame.corner4X);
        frame.corner4Y = attrs.getAttributeIntValue(null, "br_y", frame.corner4Y);

        this.frame = frame;
    }

    public final Carousel.Position getFrame() {
        return frame;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return null;
    }

    // Keeps the child's position rather than attaching the child as a view. A child whose own two
    // children have already made it a SplinePosition is rejected, so nesting stops at one level.
    @Override public void addView(View child, LayoutParams params) {
        if (child instanceof KeyFrame) {
            Carousel.Position childFrame = ((KeyFrame) child).frame;
            if (childFrame instanceof Carousel.SplinePosition) {
                throw new IllegalArgumentException("Children of KeyFrames cannot have children.");
            } else {
                if (!((KeyFrame) child).hasZOrder) {
                    childFrame.zOrder = frame.zOrder;
                }

                // Children are kept in the order added and become the two extra points passed to
                // SplinePosition.
                if (firstChild == null) {
                    firstChild = childFrame;
                } else if (secondChild == null) {
                    secondChild = childFrame;
                } else {
                    throw new IllegalArgumentException("KeyFrame can have only 2 children.");
                }
            }
        } else {
            throw new IllegalArgumentException("Children of KeyFrames must be KeyFrames.");
        }
    }

    // Two children replace the plain frame, and the child references are then cleared.
    @Override protected void onFinishInflate() {
        if (firstChild != null && secondChild != null) {
            frame = new Carousel.SplinePosition(frame, firstChild, secondChild);
            firstChild = secondChild = null;
        } else if (firstChild != null) {
            throw new IllegalArgumentException("KeyFrame cannot have 1 child. It must have 2 or none.");
        }
        super.onFinishInflate();
    }
}
