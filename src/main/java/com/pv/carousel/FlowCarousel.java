/*
 * Animates a per-item "flow" on top of key-frame layout. An 11-slot window of adapter positions is
 * centred on the selected item, with an end time per slot. When the selection moves, the window
 * slides and the old and new selected items reverse direction from their current flow. interpolate
 * turns each item's remaining time into a flow value and blends the child positions of the two
 * bracketing FlowFrames. draw refreshes the clock and keeps requesting layout until every end time
 * has passed.
 */
package com.pv.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Adapter;

import com.pv.utils.InverseInterpolator;

public class FlowCarousel<T extends Adapter> extends KeyFrameCarousel<T> {

    private FlowInterpolator flowInterpolator;

    /**
     * Adapter position held at slot 5; -1 until updateOffsets finds a selection.
     */
    private int selectedIndex;

    /**
     * Per slot, the clock time in ms at which that item's flow ends; any time not after changeTime
     * means the item is at rest.
     */
    private long[] flowStartTimes = new long[11];
    /**
     * Slot 5 holds the selected item, slots 0-4 the five before it and slots 6-10 the five after
     * it.
     */
    private int[] flowIndices = new int[11];
    /**
     * Clock reading used as now; starting at Long.MAX_VALUE makes every remaining time 0 until the
     * first draw or selection change.
     */
    private long changeTime = Long.MAX_VALUE;

    /**
     * Milliseconds for a full rise from 0 to maxFlow for the selected item; unselectedDuration is
     * the full fall for the other items.
     */
    private long selectedDuration = 1000;
    private long unselectedDuration = 1000;

    private int maxFlow = 100;

    private InverseInterpolator selectingInterpolator;
    private InverseInterpolator unselectingInterpolator;

    public FlowCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);

        flowInterpolator = new FlowInterpolator();
        selectedIndex = -1;
        selectingInterpolator = new InverseInterpolator();
        unselectingInterpolator = new InverseInterpolator();
        updateOffsets();
    }

    /**
     * With a null delegate, getFlowPosition and getFlowDuration fall back to linear timing.
     */
    public void setInterpolators(Interpolator selecting, Interpolator unselecting) {
        selectingInterpolator.setDelegate(selecting);
        unselectingInterpolator.setDelegate(unselecting);
    }

    public void setFlowInterpolator(FlowInterpolator interpolator) {
        flowInterpolator = interpolator;
    }

    public void setSelectedFlowDuration(long selectedFlowDuration) {
        this.selectedDuration = selectedFlowDuration;
        // Like the other setters, this rebuilds the window, which zeroes every end time and so
        // stops any flow in progress.
        updateOffsets();
    }

    public void setUnselectedFlowDuration(long unselectedFlowDuration) {
        this.unselectedDuration = unselectedFlowDuration;
        updateOffsets();
    }

    public void setMaxFlow(int maxFlow) {
        this.maxFlow = maxFlow;
        updateOffsets();
    }

    /**
     * Recentres the window on the adapter's selection by walking getPreviousIndex and getNextIndex
     * out from slot 5. With no selection every slot is -1, so no valid position matches and every
     * item is treated as resting.
     */
    private void updateOffsets() {
        selectedIndex = getSelectedItemPosition();

        if (selectedIndex >= 0) {
            flowIndices[5] = selectedIndex;
            flowStartTimes[5] = 0;

            for (int i = 5; --i >= 0;) {
                flowIndices[i] = getPreviousIndex(flowIndices[i + 1]);
                flowStartTimes[i] = 0;
            }

            for (int i = 5; ++i < 11;) {
                flowIndices[i] = getNextIndex(flowIndices[i - 1]);
                flowStartTimes[i] = 0;
            }

        } else {

            for (int i = 11; --i >= 0;) {
                flowIndices[i] = -1;
                flowStartTimes[i] = 0;
            }
        }
    }

    /**
     * Maps remaining ms to a flow value. A rising item nears maxFlow as its time runs out, and a
     * falling item nears 0. With maxFlow 100 and durations of 1000, 250 ms left gives 75 when
     * going and 25 otherwise.
     */
    private int getFlowPosition(long flowColumnStartTime, boolean going) {
        if (going && selectingInterpolator.getDelegate() != null) {
            return (int) (maxFlow * selectingInterpolator.getDelegate().getInterpolation(
                    (float) (selectedDuration - flowColumnStartTime) / selectedDuration));
        } else if (!going && unselectingInterpolator.getDelegate() != null) {
            return maxFlow - (int) (maxFlow * unselectingInterpolator.getDelegate().getInterpolation(
                    (float) (unselectedDuration - flowColumnStartTime) / unselectedDuration));
        } else {
            return (int) (going ?
                    maxFlow * (selectedDuration - flowColumnStartTime) / selectedDuration :
                    maxFlow * flowColumnStartTime / unselectedDuration);
        }
    }

    /**
     * Gives the ms still needed to finish from a given flow value, mirroring getFlowPosition. In
     * the linear case, flow 75 gives (100 - 75) * 1000 / 100 = 250 ms going and 75 * 1000 / 100 =
     * 750 ms falling. The curved branches call the InverseInterpolator wrapper rather than its
     * delegate.
     */
    private long getFlowDuration(int flow, boolean going) {
        if (going && selectingInterpolator.getDelegate() != null) {
            return selectedDuration - (long) (selectedDuration * selectingInterpolator.getInterpolation(
                    (float) flow / maxFlow));
        } else if (!going && unselectingInterpolator.getDelegate() != null) {
            return unselectedDuration - (long) (unselectedDuration * unselectingInterpolator.getInterpolation(
                    (float) (maxFlow - flow) / maxFlow));
        } else {
            return going ?
                    (maxFlow - flow) * selectedDuration / maxFlow :
                    flow * unselectedDuration / maxFlow;
        }
    }

    /**
     * Places an item by blending four child positions: the floor child and the ceiling child of
     * each bracketing key frame, picked by the item's current flow. All weights are integer
     * products, so each coordinate needs only one division.
     */
    @Override protected void interpolate(Position onScreen, Position leftSlow, Position rightSlow, int offset) {
        FlowFrame left = (FlowFrame) leftSlow;
        FlowFrame right = (FlowFrame) rightSlow;
        int desiredItemIndex = onScreen.index;
        int flow = 0;
        long duration = 0;
        boolean going = false;

        // Scans from slot 10 down, so the highest matching slot wins. Only slot 5 rises, and an
        // item outside the window keeps a remaining time of 0 and falls.
        for (int i = 11; --i >= 0;) {
            if (flowIndices[i] == desiredItemIndex) {
                duration = 0;
                going = i == 5;
                if (flowStartTimes[i] >= changeTime) {
                    duration = flowStartTimes[i] - changeTime;
                }
                break;
            }
        }
        flow = getFlowPosition(duration, going);

        // Children are looked up by flow, so their index field holds a flow value rather than an
        // adapter position.
        Position leftLeft = Position.findFloor(left.children, flow);
        Position leftRight = Position.findCeiling(left.children, flow);

        Position rightLeft = Position.findFloor(right.children, flow);
        Position rightRight = Position.findCeiling(right.children, flow);

        // Linear weights across the key-frame span: with frames at 0 and 100 and an offset of 30,
        // leftWeight is 70 and rightWeight is 30.
        int leftWeight = right.index - offset;
        int rightWeight = offset - left.index;
        int middleWeight = leftWeight + rightWeight;
        if (middleWeight == 0) {

            // Degenerate span: weight both sides equally.
            leftWeight = rightWeight = 1;
            middleWeight = 2;
        }
        // Scales flow by the same total as middleIndex1 and middleIndex2, which are weighted sums
        // of child flow values, so all three compare on one scale.
        flow *= middleWeight;

        int middleIndex1 = leftLeft.index * leftWeight + rightLeft.index * rightWeight;
        int middleIndex2 = leftRight.index * leftWeight + rightRight.index * rightWeight;
        int middleWeight1 = middleIndex2 - flow;
        int middleWeight2 = flow - middleIndex1;
        int spanWeight = middleIndex2 - middleIndex1;
        if (spanWeight == 0) {

            // Degenerate span: weight both sides equally.
            middleWeight1 = middleWeight2 = 1;
            spanWeight = 2;
        }
        // The four w terms sum to this total. Example: middleWeight 100 and flow 50, scaled to
        // 5000 between 0 and 10000, give weights 350000, 150000, 350000 and 150000 over 1000000.
        middleWeight *= spanWeight;

        int w1 = leftWeight * middleWeight1;
        int w2 = rightWeight * middleWeight1;
        int w3 = leftWeight * middleWeight2;
        int w4 = rightWeight * middleWeight2;
        onScreen.corner1X = (leftLeft.corner1X * w1 + rightLeft.corner1X * w2 +
                leftRight.corner1X * w3 + rightRight.corner1X * w4) / middleWeight;
        onScreen.corner1Y = (leftLeft.corner1Y * w1 + rightLeft.corner1Y * w2 +
                leftRight.corner1Y * w3 + rightRight.corner1Y * w4) / middleWeight;

        onScreen.corner2X = (leftLeft.corner2X * w1 + rightLeft.corner2X * w2 +
                leftRight.corner2X * w3 + rightRight.corner2X * w4) / middleWeight;
        onScreen.corner2Y = (leftLeft.corner2Y * w1 + rightLeft.corner2Y * w2 +
                leftRight.corner2Y * w3 + rightRight.corner2Y * w4) / middleWeight;

        onScreen.corner3X = (leftLeft.corner3X * w1 + rightLeft.corner3X * w2 +
                leftRight.corner3X * w3 + rightRight.corner3X * w4) / middleWeight;
        onScreen.corner3Y = (leftLeft.corner3Y * w1 + rightLeft.corner3Y * w2 +
                leftRight.corner3Y * w3 + rightRight.corner3Y * w4) / middleWeight;

        onScreen.corner4X = (leftLeft.corner4X * w1 + rightLeft.corner4X * w2 +
                leftRight.corner4X * w3 + rightRight.corner4X * w4) / middleWeight;
        onScreen.corner4Y = (leftLeft.corner4Y * w1 + rightLeft.corner4Y * w2 +
                leftRight.corner4Y * w3 + rightRight.corner4Y * w4) / middleWeight;

        onScreen.zOrder = (leftLeft.zOrder * w1 + rightLeft.zOrder * w2 +
                leftRight.zOrder * w3 + rightRight.zOrder * w4) / middleWeight;
    }

    @Override protected void onSelectedIndexChanged(int newIndex) {
        super.onSelectedIndexChanged(newIndex);
        changeTime = System.currentTimeMillis();

        int countToChange = getCountToIndex(selectedIndex, newIndex);
        if (countToChange != 0) {
            // Shifts left by the step count, then fills the freed tail with the following
            // positions, all at rest.
            if (countToChange > 0 && countToChange < 11) {
                int i;
                for (i = 0; i < 11 - countToChange; i++) {
                    flowStartTimes[i] = flowStartTimes[i + countToChange];
                    flowIndices[i] = flowIndices[i + countToChange];
                }
                while (i < 11) {
                    flowIndices[i] = getNextIndex(flowIndices[i - 1]);
                    flowStartTimes[i] = 0;
                    i++;
                }

            } else if (countToChange < 0 && countToChange > -11) {
                // Copies from the top down so that no slot is read after it has been overwritten,
                // then fills the freed head backward from slot -countToChange.
                int i;
                for (i = 11; --i >= -countToChange;) {
                    flowStartTimes[i] = flowStartTimes[i + countToChange];
                    flowIndices[i] = flowIndices[i + countToChange];
                }
                i = -countToChange;
                while (--i >= 0) {
                    flowIndices[i] = getPreviousIndex(flowIndices[i + 1]);
                    flowStartTimes[i] = 0;
                }

            } else {
                // A jump of 11 or more steps shares no slots with the old window, so the window is
                // rebuilt from the adapter's selection.
                updateOffsets();
            }

            // The old selected item now sits at slot 5 - countToChange if that slot is within
            // 0..10. Its remaining rise becomes a fall from the same flow: 250 of 1000 ms left
            // gives flow 75, so the fall gets 750 ms.
            if (countToChange > -6 && countToChange <= 5) {
                long duration = flowStartTimes[5 - countToChange];
                if (duration > changeTime) {
                    duration -= changeTime;
                } else {
                    duration = 0;
                }
                flowStartTimes[5 - countToChange] = changeTime + getFlowDuration(getFlowPosition(duration, true), false);
            }
            // The new selected item rises from its current flow; an item at rest is at 0, so it
            // gets the full selectedDuration.
            long duration = flowStartTimes[5];
            if (duration > changeTime) {
                duration -= changeTime;
            } else {
                duration = 0;
            }
            flowStartTimes[5] = changeTime + getFlowDuration(getFlowPosition(duration, false), true);

            selectedIndex = newIndex;
            invalidateLayout();
        }
    }

    /**
     * Adapter positions may have moved, so the window is rebuilt and all flows reset.
     */
    @Override protected void onDataSetChanged() {
        super.onDataSetChanged();
        updateOffsets();
    }

    @Override protected void onDataSetInvalidated() {
        super.onDataSetInvalidated();
        updateOffsets();
    }

    @Override public void draw(Canvas canvas) {
        // Refreshed before drawing so that remaining times are measured against the current clock.
        changeTime = System.currentTimeMillis();
        super.draw(canvas);

        // Requests another layout while any item's flow has time left, which keeps the animation
        // running.
        for (long time : flowStartTimes) {
            if (time > changeTime) {
                invalidateLayout();
                break;
            }
        }
    }

    /**
     * Key frame that also carries child positions, each keyed by a flow value, which interpolate
     * blends for a given flow.
     */
    public static final class FlowFrame extends Position {
        public Position[] children;

        public FlowFrame() {
        }

        public FlowFrame(int index, Position[] children) {
            super(index);
            this.children = children;
        }

        /**
         * Copies the mother frame and its child positions, and shifts them by dx, dz and dIndex.
         */
        public FlowFrame(FlowFrame motherFrame, int dx, float dz, int dIndex) {
            super(motherFrame);
            if (motherFrame.children != null) {
                children = new Position[motherFrame.children.length];
                for (int i = 0; i < children.length; i++) {
                    if (motherFrame.children[i] != null) {
                        children[i] = motherFrame.children[i].clone();
                    }
                }
            }
            corner1X += dx;
            corner2X += dx;
            corner3X += dx;
            corner4X += dx;
            // dy is fixed at 0, so y coordinates stay as copied.
            int dy = 0;
            corner1Y += dy;
            corner2Y += dy;
            corner3Y += dy;
            corner4Y += dy;
            zOrder += dz;
            index += dIndex;

            if (children != null) {
                for (Position child : children) {
                    if (child != null) {
                        child.corner1X += dx;
                        child.corner2X += dx;
                        child.corner3X += dx;
                        child.corner4X += dx;
                        child.corner1Y += dy;
                        child.corner2Y += dy;
                        child.corner3Y += dy;
                        child.corner4Y += dy;
                        // Children keep their index, since interpolate reads it as a flow value.
                        child.zOrder += dz;
                    }
                }
            }
        }
    }

    public static final class FlowInterpolator {}
}
