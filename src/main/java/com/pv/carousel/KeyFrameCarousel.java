package com.pv.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.pv.utils.AttributeUtils;
import com.pv.utils.BasicFlingManager;
import com.pv.utils.FlingManager;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A carousel that lays out its items along a path defined by key frames.  Each key frame gives
 * the corners of an item at a given scroll offset; positions between key frames are interpolated.</p>
 * <p/>
 * <p>
 * Items are placed at a fixed interval of scroll offset, and can be dragged or flung using a
 * {@link FlingManager}, either horizontally or vertically.  Key frames can be set in code, or
 * added as {@link KeyFrame} child views when inflated from XML.</p>
 *
 * @param <T> the type of adapter to attach.
 */
public class KeyFrameCarousel<T extends Adapter> extends Carousel<T> implements FlingManager.Flingable {
    // attributes
    private int previewColor    = 0xff000000;   // default color: opaque black
    private int previewReflectionColor = 0x3f000000;
    private int previewIntermediateColor = previewReflectionColor;
    private int previewTLColor  = 0x01;
    private int previewTRColor  = 0x01;
    private int previewBLColor  = 0x01;
    private int previewBRColor  = 0x01;
    private int previewMinOffset = 0x01;    // previewMinOffset > previewMaxOffset => preview uses the visible offsets
    private int previewMaxOffset = 0xffffffff;
    private int scaledMinOffset = previewMinOffset; // preview offsets scaled to the view size (pixels)
    private int scaledMaxOffset = previewMaxOffset; // pixels
    private int interval;
    private int positiveOverrun;
    private int negativeOverrun;
    private float basisWidth;
    private float basisHeight;
    private ScaleMode scaleMode;

    // fields
    private FlingManager flingManager;
    private Position[] keyFrames;
    private Position[] pendingKeyFrames;
    private int keyFrameInterval;

    private Position[] itemPositionCache;
    private int maxVisibleItems2;

    private List<Position> pendingPositions;

    private boolean wrapping2;
    private boolean horizontal;
    private boolean snapsToItems = true;

    private int minVisibleOffset;
    private int maxVisibleOffset;
    private int halfInterval;
    private int scrollOffset;

    /**
     * Constructor.
     *
     * @param context application context
     * @param attrs   attributes of the view, including key frame, scaling, preview and fling settings.
     */
    public KeyFrameCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        flingManager = FlingManager.create(this);
        minVisibleOffset = Integer.MAX_VALUE;
        maxVisibleOffset = Integer.MIN_VALUE;
        pendingPositions = new LinkedList<Position>();

        // A local variable, passed to refreshItems, which stores the field.
        boolean horizontal = attrs.getAttributeBooleanValue(null, "horizontal", true);
        interval = attrs.getAttributeIntValue(null, "interval", 0);
        // maxOverrun sets both directions; positiveOverrun and negativeOverrun, read afterwards,
        // override it per direction. Signs are forced, so either sign is accepted.
        positiveOverrun = Math.abs(attrs.getAttributeIntValue(null, "maxOverrun", positiveOverrun));
        positiveOverrun = Math.abs(attrs.getAttributeIntValue(null, "positiveOverrun", positiveOverrun));
        negativeOverrun = -Math.abs(attrs.getAttributeIntValue(null, "maxOverrun", negativeOverrun));
        negativeOverrun = -Math.abs(attrs.getAttributeIntValue(null, "negativeOverrun", negativeOverrun));
        previewReflectionColor = previewIntermediateColor = previewColor =
                attrs.getAttributeIntValue(null, "previewColor", previewColor);
        // The reflection default keeps the preview RGB with a quarter of its alpha; opaque black
        // gives 0x3f000000.
        previewReflectionColor =
                ((previewReflectionColor & 0xffffff) | ((previewReflectionColor >> 2) & 0x3f000000));
        previewIntermediateColor = previewReflectionColor;
        // previewPathColor sets all four corner colours; the per-corner attributes below override
        // it. The value 0x01 means no colour was given and the gradient is used.
        previewTLColor = previewTRColor = previewBLColor = previewBRColor =
                attrs.getAttributeIntValue(null, "previewPathColor", previewTLColor);
        previewIntermediateColor =
                attrs.getAttributeIntValue(null, "previewIntermediateColor", previewIntermediateColor);
        previewReflectionColor =
                attrs.getAttributeIntValue(null, "previewReflectionColor", previewReflectionColor);
        previewTLColor = attrs.getAttributeIntValue(null, "previewTLColor", previewTLColor);
        previewTRColor = attrs.getAttributeIntValue(null, "previewTRColor", previewTRColor);
        previewBLColor = attrs.getAttributeIntValue(null, "previewBLColor", previewBLColor);
        previewBRColor = attrs.getAttributeIntValue(null, "previewBRColor", previewBRColor);
        // A minimum above the maximum, as by default, makes the preview use the visible offsets
        // instead.
        scaledMinOffset = previewMinOffset =
                attrs.getAttributeIntValue(null, "previewMinOffset", previewMinOffset);
        scaledMaxOffset = previewMaxOffset =
                attrs.getAttributeIntValue(null, "previewMaxOffset", previewMaxOffset);
        basisWidth = attrs.getAttributeIntValue(null, "basisWidth", 0);
        basisHeight = attrs.getAttributeIntValue(null, "basisHeight", 0);
        scaleMode = AttributeUtils.getEnumAttribute(attrs, "scaleMode", ScaleMode.class, ScaleMode.StretchBoth);

        if (this.flingManager instanceof BasicFlingManager) {
            BasicFlingManager basicFlingManager = (BasicFlingManager) this.flingManager;
            // The settings are cloned so only this carousel's copy is changed before setSettings.
            BasicFlingManager.Settings settings = (BasicFlingManager.Settings) basicFlingManager.getSettings().clone();
            settings.acceleration = attrs.getAttributeIntValue(null, "acceleration", settings.acceleration);
            settings.maxVelocity = attrs.getAttributeIntValue(null, "maxVelocity", settings.maxVelocity);
            settings.updateInterval = attrs.getAttributeIntValue(null, "updateInterval", settings.updateInterval);
            settings.snapDistance = attrs.getAttributeIntValue(null, "snapDistance", settings.snapDistance);
            settings.snapVelocity = attrs.getAttributeIntValue(null, "snapVelocity", settings.snapVelocity);
            settings.snapAcceleration = attrs.getAttributeIntValue(null, "snapAcceleration", settings.snapAcceleration);
            settings.scrollVelocity = attrs.getAttributeIntValue(null, "scrollVelocity", settings.scrollVelocity);
            settings.minFlickVelocity = attrs.getAttributeIntValue(null, "minFlickVelocity", settings.minFlickVelocity);
            settings.flickOne = attrs.getAttributeBooleanValue(null, "flickOne", settings.flickOne);
            basicFlingManager.setSettings(settings);
        }

        refreshItems(horizontal);
    }

    /**
     * Constructor.
     *
     * @param context    application context
     * @param horizontal <code>true</code> to fling horizontally, <code>false</code> to fling vertically
     * @param freezable  passed to the superclass constructor
     * @param wrapping2  passed to the superclass constructor
     * @param autoStart  passed to the superclass constructor
     * @param autoForwardInterval passed to the superclass constructor
     * @param autoReverseInterval passed to the superclass constructor
     */
    public KeyFrameCarousel(Context context, boolean horizontal, boolean freezable,
                            boolean wrapping2, boolean autoStart, int autoForwardInterval,
                            int autoReverseInterval) {
        super(context, freezable, wrapping2, autoStart, autoForwardInterval, autoReverseInterval);
        flingManager = FlingManager.create(this);
        minVisibleOffset = Integer.MAX_VALUE;
        maxVisibleOffset = Integer.MIN_VALUE;
        pendingPositions = new LinkedList<Position>();
        refreshItems(horizontal);
    }

    private void refreshItems(boolean horizontal) {
        this.horizontal = horizontal;
        if (horizontal) {
            setFlingManagers(flingManager, FlingManager.NoOpFlingManager.INSTANCE);
        }
        else {
            setFlingManagers(FlingManager.NoOpFlingManager.INSTANCE, flingManager);
        }
    }

    /**
     * Get the fling manager for this carousel.
     *
     * @return the fling manager
     */
    public FlingManager getFlingManager() {
        return flingManager;
    }

    /**
     * Set the fling manager for this carousel.
     *
     * @param flingManager the fling manager
     */
    public void setFlingManager(FlingManager flingManager) {
        this.flingManager = flingManager;
        if (horizontal) {
            setFlingManagers(flingManager, FlingManager.NoOpFlingManager.INSTANCE);
        }
        else {
            setFlingManagers(FlingManager.NoOpFlingManager.INSTANCE, flingManager);
        }
    }

    /**
     * Query whether the carousel is horizontal or vertical.
     *
     * @return <code>true</code> if horizontal, <code>false</code> if vertical.
     */
    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Set up a sequence of key frames, without scaling.  For every scroll offset between
     * key frames, the position is interpolated from the closest key frames.
     *
     * @param keyFrames keyframe positions, by scrollOffset.
     * @param interval scroll interval
     */
    public void setKeyFrames(Position[] keyFrames, int interval) {
        // Zero is rejected because offsets are divided by the interval.
        if (interval == 0) {
            throw new IllegalArgumentException();
        }
        if (keyFrames == null) {
            throw new NullPointerException();
        }
        this.pendingKeyFrames = null;
        this.keyFrames = keyFrames;
        this.interval = interval;
        updateOffsets();
    }

    /**
     * The mode for selecting the basis size by which to adjust any scaling of the key frames.
     */
    public enum ScaleMode {
        /**
         * Don't scale when laying out children.
         */
        None,
        /**
         * Stretch width of each child when laying out children, leaving height unchanged.
         */
        StretchHorizontal,
        /**
         * Stretch height of each child when laying out children, leaving width unchanged.
         */
        StretchVertical,
        /**
         * Stretch height and width of each child when laying out children.
         */
        StretchBoth,
        /**
         * Scale so that horizontal size is matched, preserving aspect ratio.
         */
        ScaleToMatchHorizontal,
        /**
         * Scale so that vertical size is matched, preserving aspect ratio.
         */
        ScaleToMatchVertical,
        /**
         * Scale to fit, i.e. scale so that children are inside bounds as if scale mode was {@link #ScaleToMatchHorizontal} or {@link #ScaleToMatchVertical}.
         */
        ScaleToFit,
        /**
         * Scale to fill, i.e. scale so that children are outside bounds as if scale mode was {@link #ScaleToMatchHorizontal} or {@link #ScaleToMatchVertical}.
         */
        ScaleToFill,
    }

    /**
     * Set up a sequence of key frames, scaled to the size of the view.  For every scroll offset
     * between key frames, the position is interpolated from the closest key frames.
     *
     * @param keyFrames   keyframe positions, by scrollOffset.
     * @param interval    interval at which items are displayed in the carousel.
     * @param basisWidth  the basis width by which to adjust scaling.
     * @param basisHeight the basis height by which to adjust scaling.
     * @param scaleMode   the mode for rescaling the key frames.
     */
    public void setKeyFrames(Position[] keyFrames, int interval, float basisWidth,
                             float basisHeight, ScaleMode scaleMode) {
        if ((basisWidth <= 0 && basisHeight <= 0) || interval == 0) {
            throw new IllegalArgumentException();
        }
        if (keyFrames == null) {
            throw new NullPointerException();
        }
        // Frames wait in pendingKeyFrames until a view size is known; findItemAt applies them now
        // if it already is.
        this.pendingKeyFrames = keyFrames;
        this.keyFrameInterval = interval;
        this.basisWidth = basisWidth;
        this.basisHeight = basisHeight;
        this.scaleMode = (scaleMode != null) ? scaleMode : ScaleMode.StretchBoth;
        findItemAt(getWidth(), getHeight());
    }

    private void findItemAt(int viewWidth, int viewHeight) {
        // Scaling only applies after key frames were set with a basis size; until the first layout
        // getWidth() may be 0, so the frames are scaled again in onLayout.
        if (pendingKeyFrames != null && (basisWidth > 0 || basisHeight > 0)) {
            float scaleW = (basisWidth > 0) ? (viewWidth / basisWidth) : 0;
            float scaleH = (basisHeight > 0) ? (viewHeight / basisHeight) : 0;
            float tempHeight = 1, tempWidth = 1;
            switch (scaleMode) {
                case None:
                default:
                    break;
                case StretchHorizontal:
                    tempWidth = scaleW;
                    break;

                case StretchVertical:
                    tempHeight = scaleH;
                    break;

                case StretchBoth:
                    tempWidth = scaleW;
                    tempHeight = scaleH;
                    break;

                case ScaleToMatchHorizontal:
                    tempWidth = scaleW;
                    tempHeight = tempWidth;
                    break;

                case ScaleToMatchVertical:
                    tempHeight = scaleH;
                    tempWidth = tempHeight;
                    break;

                case ScaleToFit:
                    tempWidth = tempHeight = Math.min(scaleW, scaleH);
                    break;

                case ScaleToFill:
                    tempWidth = tempHeight = Math.max(scaleW, scaleH);
                    break;
            }
            // A zero scale, from a missing basis dimension or a zero view size, is replaced by 1
            // so items never collapse.
            if (tempHeight <= 0) {
                tempHeight = 1;
            }
            if (tempWidth <= 0) {
                tempWidth = 1;
            }
            // The interval and preview offsets scale along the scroll axis only.
            float scaleItems = isHorizontal() ? tempWidth : tempHeight;
            // The keyFrames array is reused when the length matches; the pending frames are cloned
            // so repeated scaling always starts from the unscaled values.
            if (keyFrames == null || keyFrames.length != pendingKeyFrames.length) {
                keyFrames = new Position[pendingKeyFrames.length];
            }

            for (int i = pendingKeyFrames.length; --i >= 0; ) {
                keyFrames[i] = pendingKeyFrames[i].clone();
                keyFrames[i].scale(tempWidth, tempHeight, scaleItems);
            }
            // The interval is truncated to whole pixels; e.g. keyFrameInterval 100 at scale 1.5
            // gives 150.
            interval = (int) (keyFrameInterval * scaleItems);
            scaledMinOffset = (int) (previewMinOffset * scaleItems);
            scaledMaxOffset = (int) (previewMaxOffset * scaleItems);
            updateOffsets();
        }
    }

    private void updateOffsets() {
        // keyFrames must have at least one element; an empty array throws here.
        int minOffset = keyFrames[0].index;
        int maxOffset = keyFrames[0].index;
        int itemWidth = 0, itemHeight = 0;
        for (Position keyFrame : keyFrames) {
            if (minOffset > keyFrame.index) {
                minOffset = keyFrame.index;
            }
            if (maxOffset < keyFrame.index) {
                maxOffset = keyFrame.index;
            }
            // The item size is the widest and tallest key frame, taken across both the top and
            // bottom edges and both side edges.
            itemWidth = Math.max(itemWidth, keyFrame.corner2X - keyFrame.corner1X);
            itemWidth = Math.max(itemWidth, keyFrame.corner4X - keyFrame.corner3X);
            itemHeight = Math.max(itemHeight, keyFrame.corner3Y - keyFrame.corner1Y);
            itemHeight = Math.max(itemHeight, keyFrame.corner4Y - keyFrame.corner2Y);
        }
        setVisibleOffsets(minOffset, maxOffset, interval);
        super.setItemSize(itemWidth, itemHeight);
        invalidateLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rescales only when the size changed, and before the superclass lays out children with
        // the new positions.
        if (changed) {
            findItemAt(right - left, bottom - top);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Set the maximum positive and negative overrun.
     *
     * @param negative negative overrun, in pixels.  Positive integers will be converted to negative.
     * @param positive positive overrun, in pixels.  Negative integers will be converted to positive.
     */
    public void setMaxOverrun(int negative, int positive) {
        this.positiveOverrun = Math.abs(positive);
        this.negativeOverrun = -Math.abs(negative);
    }

    /**
     * Get the maximum positive or negative overrun, as set by {@link #setMaxOverrun(int, int)} or by the
     * overrun attributes read in {@link #KeyFrameCarousel(Context, AttributeSet)}.
     *
     * @param positive <code>true</code> to retrieve the positive overrun, <code>false</code>
     *                 to retrieve the negative overrun.
     * @return the overrun.
     */
    public int getMaxOverrun(boolean positive) {
        return positive ? positiveOverrun : negativeOverrun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxVisibleItems() {
        return maxVisibleItems2;
    }

    /**
     * Set whether motion stops on item boundaries, or anywhere in a continuous range.
     * The default behaviour is to snap to items.
     *
     * @param snapsToItems <code>true</code> to snap to items,
     *                     <code>false</code> to scroll through a continuous range.
     */
    public void setSnapsToItems(boolean snapsToItems) {
        this.snapsToItems = snapsToItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelection(int index, boolean clear) {
        if (index >= getCount()) {
            index = getCount() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        // While the user holds or drags, selection changes are ignored so they do not fight the
        // touch.
        switch (flingManager.getMode()) {
            case Holding:
            case Dragging:
                break;

            default:
                int selectedItemCount = getCountToIndex(getIndexOrZero(), index);
                // Distance to move so the target item reaches offset zero, counting the current
                // partial offset.
                int selectedDistance = -scrollOffset + (-interval * selectedItemCount);
                if (clear && selectedDistance != 0) {
                    flingManager.release(selectedDistance);
                }
                else if (selectedDistance != 0) {
                    flingManager.settle(selectedDistance);
                }
                else {
                    int prevIndex = getSelectedItemPosition();
                    if (index != prevIndex) {
                        onSelectedIndexChanged(index);
                    }
                }
                break;
        }
    }

    @Override
    public void clearAnimation() {
        switch (flingManager.getMode()) {
            default:
                break;

            case Stopping:
                flingManager.release(flingManager.getStopDistance());
                break;

            case Flinging:
                // Finishes a fling by settling back to the current item.
                flingManager.release(-scrollOffset);
                break;
        }
    }

    @Override
    protected void updatePositions() {
        List<Position> positions = this.pendingPositions;
        positions.clear();

        if (keyFrames != null) {
            // With no positive interval the loops below would never end, so no positions are
            // produced.
            if (interval > 0) {
                int count = 0;
                int position = this.scrollOffset;
                int index = getIndexOrZero();
                // the selected item and the items before it, one interval apart
                while (position >= minVisibleOffset && index >= 0) {
                    Position pos = getItemPosition(index, position, count++);
                    if (pos != null) {
                        pos.index = index; // passed through to item to identify it
                        positions.add(pos);
                    }
                    position -= interval;
                    index = getPreviousIndex(index);
                }

                // the items after the selected item
                position = this.scrollOffset + interval;
                index = getNextIndex(getIndexOrZero());
                while (position <= maxVisibleOffset && index >= 0) {
                    Position pos = getItemPosition(index, position, count++);
                    if (pos != null) {
                        pos.index = index; // passed through to item to identify it
                        positions.add(pos);
                    }
                    position += interval;
                    index = getNextIndex(index);
                }
            }
        }

        setItemPositions(positions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canMove() {
        return getCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void move(int dx) {
        if (dx == 0) {
            return;
        }
        int distance = dx + scrollOffset;
        int index = getSelectedItemPosition();
        index = (index < 0) ? 0 : index;
        int prevIndex = index;
        // With no items, the offset is reset and the index becomes -1 (no selection).
        if (getCount() == 0) {
            distance = 0;
            index = -1;
        }
        else if (distance >= halfInterval && index >= 0) {
            prevIndex = index;
            // Each interval moved past half an interval steps the selection back one item, so the
            // selected item is always the one nearest offset zero, and scrollOffset stays in about
            // [-halfInterval, halfInterval).
            while (distance >= halfInterval && index >= 0) {
                distance -= this.interval;
                prevIndex = index;
                index = getPreviousIndex(index);
            }
            if (index < 0) {
                // ran past the first item: stay on it
                distance += this.interval;
                index = prevIndex;
            }
        }
        else {
            // Same as above in the other direction: the threshold halfInterval - interval is the
            // lower end of the range that keeps the current item selected; e.g. interval 100 gives
            // -50.
            while (distance < halfInterval - interval && index >= 0) {
                distance += this.interval;
                prevIndex = index;
                index = getNextIndex(index);
            }
            if (index < 0) {
                // ran past the last item: stay on it
                distance -= this.interval;
                index = prevIndex;
            }
        }
        // Only at the ends of a non-wrapping list is the offset clamped to the overrun, so a drag
        // past the first or last item stops at most that many pixels beyond it.
        if (distance > getMaxOverrun(true) && getPreviousIndex(index) < 0) {
            distance = getMaxOverrun(true);
        }
        if (distance < getMaxOverrun(false) && getNextIndex(index) < 0) {
            distance = getMaxOverrun(false);
        }
        // onSelectedIndexChanged runs before scrollOffset is stored, so a listener still sees the
        // old offset.
        boolean changedIndex = (getSelectedItemPosition() != index);
        boolean changed = changedIndex || scrollOffset != distance;
        if (changedIndex) {
            onSelectedIndexChanged(index);
        }
        if (changed) {
            scrollOffset = distance;
            this.invalidateLayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNextStop(boolean thrownToStart, int stopDistance) {
        if (snapsToItems) {
            int shift = 0;
            if (stopDistance < 0) {
                // shift by whole intervals so that the remainder below is taken of a non-negative value
                shift = interval - stopDistance - -stopDistance % interval;
                stopDistance += shift;
            }
            if (thrownToStart) {
                // When thrown towards the start, adding interval - 1 makes the snap round up to
                // the next item boundary instead of down.
                stopDistance += interval - 1;
            }
            // The remainder is how far the stop lies past an item boundary once the current scroll
            // offset is counted; adding interval keeps the left operand non-negative for a small
            // negative scroll offset.
            int partial =
                    (interval + stopDistance + this.scrollOffset) % interval;
            // Removes the shift and the remainder, so scrollOffset + stopDistance lands on a
            // multiple of interval.
            stopDistance = stopDistance - shift - partial;
        }
        return getFinalStop(thrownToStart, stopDistance);
    }

    /**
     * Get the final stop position.
     * If not wrapping, the distance is limited by the number of items before or after the
     * selected item.  If wrapping it always returns {@code stopDistance}.
     *
     * @param thrownToStart <code>true</code> to limit the motion towards the start of the list,
     *                      <code>false</code> to limit the motion towards the end of the list.
     * @param stopDistance  current stop distance
     * @return the distance to the final stop
     */
    public int getFinalStop(boolean thrownToStart, int stopDistance) {
        if (!wraps()) {
            int finalStop;
            if (thrownToStart) {
                int previousItemCount = getPreviousItemCount(getIndexOrZero());
                // Distance that brings the first item to offset zero; a stop further than this is
                // clamped to it unless the list wraps.
                finalStop = previousItemCount * interval - scrollOffset;
                if (finalStop > stopDistance) {
                    return stopDistance;
                }
            }
            else {
                int nextItemCount = getNextItemCount(getIndexOrZero());
                // Distance that brings the last item to offset zero, negative for moves towards
                // the end.
                finalStop = nextItemCount * -interval - scrollOffset;
                if (finalStop < stopDistance) {
                    return stopDistance;
                }
            }
            stopDistance = finalStop;
        }
        return stopDistance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxMove(boolean flick, int dist) {
        // Adds the overrun allowed past the final stop; the requested distance is returned if it
        // is already within that limit.
        int maxMove = getFinalStop(flick, dist) + getMaxOverrun(flick);
        if ((flick && maxMove > dist) || (!flick && maxMove < dist)) {
            return dist;
        }
        return maxMove;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStable() {
        return scrollOffset == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean wraps() {
        return wrapping2;
    }

    @Override
    protected void onDataSetChanged() {
        super.onDataSetChanged();
        updateVisibleItemCache();
    }

    @Override
    protected void onDataSetInvalidated() {
        super.onDataSetInvalidated();
        updateVisibleItemCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstVisiblePosition() {
        // The check on getNextIndex(0) chooses which end of the visible range counts as first, so
        // the order follows the index direction.
        return clearItems(getNextIndex(0) != 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLastVisiblePosition() {
        return clearItems(getNextIndex(0) == 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // child views only supply key frames (see addView), so no layout params are needed
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            int minPreviewOffset = (scaledMinOffset <= scaledMaxOffset) ? scaledMinOffset : minVisibleOffset;
            int maxPreviewOffset = (scaledMinOffset <= scaledMaxOffset) ? scaledMaxOffset : maxVisibleOffset;
            // Rounds the preview range inward to whole multiples of interval.
            int minimum = -(-minPreviewOffset / interval * interval);
            int maximum = (maxPreviewOffset / interval * interval);
            int pixel = 255;
            Paint paint = new Paint();
            paint.setAlpha(pixel);
            paint.setStrokeWidth(1);
            int itemWidthHLF = getOffsetX();
            int itemHeightHLF = getOffsetY();
            if (showsReflection()) {
                paint.setColor(previewReflectionColor);
                // draw the reflected outline of each item
                for (int i = minimum; i <= maximum; i += interval) {
                    Position pos = getItemPosition(0, i, 0);
                    int x1 = pos.corner3Y * 2 - pos.corner1Y + itemHeightHLF;
                    int x2 = pos.corner4Y * 2 - pos.corner2Y + itemHeightHLF;
                    canvas.drawLine(pos.corner1X + itemWidthHLF, x1 + itemHeightHLF, pos.corner2X + itemWidthHLF, x2 + itemHeightHLF, paint);
                    canvas.drawLine(pos.corner2X + itemWidthHLF, x2 + itemHeightHLF, pos.corner4X + itemWidthHLF, pos.corner4Y + itemHeightHLF, paint);
                    canvas.drawLine(pos.corner3X + itemWidthHLF, pos.corner3Y + itemHeightHLF, pos.corner1X + itemWidthHLF, x1 + itemHeightHLF, paint);
                }
            }
            // draw the path of each corner, coloured along the visible range unless a corner colour is set
            for (int i = minimum; i <= maximum; ++i) {
                // Position of this offset along the visible range, 0 to 1020, used to pick a hue
                // and alpha.
                int ratio =
                        ((i - minVisibleOffset) * 0xff * 4 /
                                (maxVisibleOffset - minVisibleOffset));
                int alpha;
                if (ratio <= 0x1fe) {
                    alpha = ((ratio + 510) * 0xff / 4080) << 24;
                }
                else {
                    alpha = ((1530 - ratio) * 0xff / 4080) << 24;
                }
                int color;
                if (ratio <= 0x0ff) {
                    color = alpha | (0xff0000 | (ratio << 8));
                }
                else if (ratio <= 0x1fe) {
                    color = alpha | (0xff00 | ((510 - ratio) << 16));
                }
                else if (ratio <= 0x2fd) {
                    color = alpha | (0xff00 | (ratio - 510));
                }
                else {
                    color = alpha | (0xff | ((1020 - ratio) << 8));
                }
                Position pos = getItemPosition(0, i, 0);
                paint.setColor(previewTLColor == 0x01 ? color : previewTLColor);
                canvas.drawLine(pos.corner1X + itemWidthHLF, pos.corner1Y + itemHeightHLF,
                        pos.corner1X + itemWidthHLF + 1, pos.corner1Y + itemHeightHLF, paint);
                paint.setColor(previewTRColor == 0x01 ? color : previewTRColor);
                canvas.drawLine(pos.corner2X + itemWidthHLF, pos.corner2Y + itemHeightHLF,
                        pos.corner2X + itemWidthHLF + 1, pos.corner2Y + itemHeightHLF, paint);
                paint.setColor(previewBRColor == 0x01 ? color : previewBRColor);
                canvas.drawLine(pos.corner4X + itemWidthHLF, pos.corner4Y + itemHeightHLF,
                        pos.corner4X + itemWidthHLF + 1, pos.corner4Y + itemHeightHLF, paint);
                paint.setColor(previewBLColor == 0x01 ? color : previewBLColor);
                canvas.drawLine(pos.corner3X + itemWidthHLF, pos.corner3Y + itemHeightHLF,
                        pos.corner3X + itemWidthHLF + 1, pos.corner3Y + itemHeightHLF, paint);
            }
            // outline the items, alternating between the preview colour and the intermediate colour
            for (boolean toggle = true; minimum <= maximum;
                 minimum += ((toggle ? 1 : 0) + interval) / 2, toggle = !toggle) {
                paint.setColor(toggle ? previewColor : previewIntermediateColor);
                Position pos1 = getItemPosition(0, minimum, 0);
                canvas.drawLine(pos1.corner1X + itemWidthHLF, pos1.corner1Y + itemHeightHLF, pos1.corner2X + itemWidthHLF, pos1.corner2Y + itemHeightHLF, paint);
                canvas.drawLine(pos1.corner2X + itemWidthHLF, pos1.corner2Y + itemHeightHLF, pos1.corner4X + itemWidthHLF, pos1.corner4Y + itemHeightHLF, paint);
                canvas.drawLine(pos1.corner4X + itemWidthHLF, pos1.corner4Y + itemHeightHLF, pos1.corner3X + itemWidthHLF, pos1.corner3Y + itemHeightHLF, paint);
                canvas.drawLine(pos1.corner3X + itemWidthHLF, pos1.corner3Y + itemHeightHLF, pos1.corner1X + itemWidthHLF, pos1.corner1Y + itemHeightHLF, paint);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Set the visible offset range.
     *
     * @param minVisibleOffset lowest scroll offset at which items are shown
     * @param maxVisibleOffset highest scroll offset at which items are shown
     * @param interval         the interval at which images are displayed in the carousel.
     */
    protected void setVisibleOffsets(int minVisibleOffset, int maxVisibleOffset, int interval) {
        this.minVisibleOffset = minVisibleOffset;
        this.maxVisibleOffset = maxVisibleOffset;
        this.interval = interval;
        this.halfInterval = interval / 2;
        // Counts the interval steps that fit in the visible range, both ends included.
        setMaxVisibleItems((maxVisibleOffset - minVisibleOffset) / interval + 1);
        updateVisibleItemCache();
    }

    /**
     * Get an item position.
     *
     * @param index   the index of the item
     * @param pOffset the scroll offset of the item
     * @param cIndex  index in cache to use
     * @return the position
     */
    protected Position getItemPosition(int index, int pOffset, int cIndex) {
        Position curr = Position.findFloor(keyFrames, pOffset);
        Position next = Position.findCeiling(keyFrames, pOffset);
        Position position = getCachedItemPosition(cIndex);
        position.index = index;
        interpolate(position, curr, next, pOffset);
        position.index = index;
        return position;
    }

    protected void interpolate(Position dest, Position curr, Position next, int pOffset) {
        int numerator2 = 1;
        // Spline frames at different offsets are interpolated by the spline, always passing the
        // lower-offset frame first.
        if (curr instanceof SplinePosition && next instanceof SplinePosition && curr.index != next.index) {
            if (curr.index < next.index) {
                dest.interpolate2((SplinePosition) curr, (SplinePosition) next, pOffset);
            }
            else {
                dest.interpolate2((SplinePosition) next, (SplinePosition) curr, pOffset);
            }
        }
        else {
            int numerator1 = (next.index - pOffset);
            int nDenominator = (next.index - curr.index);
            // findFloor and findCeiling return the same frame when pOffset is on a key frame or
            // outside the range; weights 1 and 1 over 2 then give that frame itself.
            if (nDenominator == 0) {
                // both frames at the same offset: take their average
                nDenominator = 2;
                numerator1 = 1;
            }
            else {
                numerator2 = (pOffset - curr.index);
            }
            // Integer linear interpolation; e.g. frames at 0 and 100 with corner1X 0 and 200 give
            // 100 at pOffset 50. The division truncates toward zero.
            dest.corner1X = (curr.corner1X * numerator1 + next.corner1X * numerator2) / nDenominator;
            dest.corner1Y = (curr.corner1Y * numerator1 + next.corner1Y * numerator2) / nDenominator;
            dest.corner2X = (curr.corner2X * numerator1 + next.corner2X * numerator2) / nDenominator;
            dest.corner2Y = (curr.corner2Y * numerator1 + next.corner2Y * numerator2) / nDenominator;
            dest.corner3X = (curr.corner3X * numerator1 + next.corner3X * numerator2) / nDenominator;
            dest.corner3Y = (curr.corner3Y * numerator1 + next.corner3Y * numerator2) / nDenominator;
            dest.corner4X = (curr.corner4X * numerator1 + next.corner4X * numerator2) / nDenominator;
            dest.corner4Y = (curr.corner4Y * numerator1 + next.corner4Y * numerator2) / nDenominator;
            dest.zOrder = (numerator1 * curr.zOrder + numerator2 * next.zOrder) / nDenominator;
        }
    }

    /**
     * Create a new position instance, when creating the cache.  This method should be overridden
     * by subclasses that use their own position subclasses.
     *
     * @return the position
     */
    protected Position createItemPosition() {
        return new Position();
    }

    /**
     * Get the cached item position for a visible item.
     *
     * @param cacheIndex number of the visible item
     * @return the cached position
     */
    protected Position getCachedItemPosition(int cacheIndex) {
        // cacheIndex must be below maxVisibleItems2; updatePositions passes a running count that
        // stays in that range because it walks only the visible offsets.
        Position position =
                itemPositionCache[cacheIndex];
        return position;
    }

    /**
     * Get the selected index, or 0 if no item is selected.
     */
    protected int getIndexOrZero() {
        int index = getSelectedItemPosition();
        index = (index < 0) ? 0 : index;
        return index;
    }

    private void updateVisibleItemCache() {
        // One cached position per interval step across the visible range; e.g. offsets -200 to 200
        // at interval 100 gives 5 slots. The cache is rebuilt only when this count changes, so
        // Position objects are reused between layouts.
        int itemsVisible = (interval > 0) ? ((maxVisibleOffset - minVisibleOffset) / interval + 1) : 0;
        if (maxVisibleItems2 != itemsVisible) {
            maxVisibleItems2 = itemsVisible;
            itemPositionCache = new Position[maxVisibleItems2];
            for (int i = maxVisibleItems2; --i >= 0; ) {
                // A subclass returning null from createItemPosition fails here, at cache creation,
                // not later during layout.
                itemPositionCache[i] = createItemPosition();
                if (itemPositionCache[i] == null) {
                    throw new NullPointerException();
                }
            }
        }
        // Wrapping is allowed only when there are at least as many items as visible slots, so one
        // item is never shown twice at once.
        wrapping2 = (super.wraps() && maxVisibleItems2 <= getCount());
    }

    private int clearItems(boolean start) {
        int index = getIndexOrZero();
        int totalItems = getCount();
        if (interval > 0 && totalItems > 1) {
            int items;
            if (start) {
                items = (maxVisibleOffset - scrollOffset) / interval;
            }
            else {
                items = (minVisibleOffset - scrollOffset) / interval;
            }
            // Steps stop at the list ends instead of going to -1, so a valid index is always
            // returned.
            for (; items > 0; --items) {
                int nextIndex = getNextIndex(index);
                if (nextIndex >= 0) {
                    index = nextIndex;
                }
            }
            for (; items < 0; ++items) {
                int previousIndex = getPreviousIndex(index);
                if (previousIndex >= 0) {
                    index = previousIndex;
                }
            }
        }
        return index;
    }

    /**
     * Collects the key frame of a {@link KeyFrame} child view; the key frames are applied
     * in {@link #onFinishInflate()}.
     *
     * @param view the view.
     * @param attr the layout params.
     */
    @Override
    public void addView(View view, ViewGroup.LayoutParams attr) {
        // Every child must be a KeyFrame; only its frame is kept and the view itself is never
        // added.
        pendingPositions.add(((KeyFrame) view).getFrame());
    }

    @Override
    protected void onFinishInflate() {
        if (!pendingPositions.isEmpty()) {
            // Inflated key frames need the interval attribute, since it cannot be derived from the
            // frames.
            if (interval > 0) {

                Position[] positions =
                        pendingPositions.toArray(new Position[pendingPositions.size()]);
                // A new list is used because pendingPositions is also reused as the output list in
                // updatePositions.
                pendingPositions = new LinkedList<Position>();

                if (basisWidth > 0 || basisHeight > 0) {
                    setKeyFrames(positions, interval, basisWidth, basisHeight, scaleMode);
                }
                else {
                    setKeyFrames(positions, interval);
                }
            }
            else {
                throw new IllegalStateException("parsing XML for " + getClass() +
                        ": interval attribute must be defined and greater than zero if key frames are added.");
            }
        }
        super.onFinishInflate();
    }
}
