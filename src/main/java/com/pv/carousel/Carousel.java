/*
 * Renders each adapter item's view into an offscreen bitmap and draws that bitmap onto the screen,
 * warped to a four-corner quadrilateral, with an optional faded mirror reflection. Subclasses work
 * out the geometry in updatePositions, which onDraw runs lazily once invalidateLayout has set
 * layoutDirty. setItemPositions matches the resulting Position list to holders: it keeps holders
 * whose item ids are still in view, recycles the rest into a scrap queue, and builds poly-to-poly
 * matrices for each quad. Touch, key and gesture input becomes drag, fling and scroll calls on two
 * FlingManagers, whose combined mode is reported to an AbsListView scroll listener.
 */
package com.pv.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.utils.AttributeUtils;
import com.pv.utils.FlingManager;
import com.pv.utils.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Subclasses implement updatePositions, which onDraw runs whenever layoutDirty is set, and can
 * hand their computed positions to setItemPositions to place holders; setSelection(int, boolean)
 * moves the selection, and onSelectedIndexChanged records it and notifies listeners. Touch and
 * D-pad input do nothing until setFlingManagers installs real managers, since both axes start with
 * the no-op one.
 */
public abstract class Carousel<T extends Adapter> extends AdapterView<T> {

    /** The default Bitmap config */
    public final static Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /** The default item width */
    public final static int DEFAULT_ITEM_WIDTH = 80;
    /** The default item height */
    public final static int DEFAULT_ITEM_HEIGHT = 80;
    /** The default reflection alpha value */
    public static final int DEFAULT_REFLECTION_ALPHA = 64;
    /** The default animate interval */
    public static final int DEFAULT_ANIMATION_INTERVAL = 100;

    /** Whether or not items should attempt to recycle views */
    private boolean recycleViews = true;
    /** Whether or not to use Tags */
    private boolean useTags = true;

    private static final String LOG_TAG = "Carousel";
    private T adapter;

    /**
     * Forwards adapter notifications to onDataSetChanged and onDataSetInvalidated; created only
     * outside edit mode and registered on the adapter in setAdapter.
     */
    private DataSetObserver dataSetObserver;

    /**
     * Receives every touch event after onTouchEvent's own handling and reports gestures to
     * GestureListener.
     */
    private GestureDetector gestureDetector;
    /**
     * Fractional drag distance not yet passed on, because drag takes whole pixels; reset to zero
     * on each ACTION_DOWN.
     */
    private float scrollRemainderX;
    private float scrollRemainderY;
    /**
     * Both axes start with the shared no-op manager, so input handlers never need a null check;
     * the key handlers compare against that instance to decide whether an axis scrolls at all.
     */
    private FlingManager horizontalFling = FlingManager.NoOpFlingManager.INSTANCE;
    private FlingManager verticalFling = FlingManager.NoOpFlingManager.INSTANCE;
    /**
     * True when a down event arrived while either axis was still moving, or once a scroll gesture
     * starts; it blocks tap activation and long presses for the rest of that gesture.
     */
    private boolean flinging;
    private boolean horizontalScrollInverted = false;
    private boolean verticalScrollInverted = false;

    /**
     * Holders placed by the last setItemPositions, in ascending Position order; onDraw walks the
     * list in reverse, so the holder at index 0 is drawn last and appears on top, and findItemAt
     * checks it first.
     */
    private LinkedList<ItemHolder> visibleItems;
    /**
     * Spare list that setItemPositions fills while rebuilding and then swaps with visibleItems, so
     * no new list is allocated per layout.
     */
    private LinkedList<ItemHolder> scratchItems;
    /**
     * Every holder that still has an id, visible or scrapped, keyed by getItemIdAtPosition; a
     * scrapped holder found here is shown again with its bitmap intact.
     */
    private Map<Long, ItemHolder> itemsById;
    /**
     * Reused for each layout and ordered by Position.compareTo, so positions that tie on zOrder
     * and on absolute index collapse to a single entry.
     */
    private SortedSet<Position> sortedPositions;

    /**
     * Parent for the item views, which are attached and detached as holders move between visible
     * and scrap; its onLayout does nothing, because onDraw measures and lays out each view itself.
     */
    private ItemContainer<T> container;
    /**
     * FIFO of holders not currently visible, oldest first; newly created holders are appended too,
     * and setItemPositions evicts from the head.
     */
    private Queue<ItemHolder> scrapItems;
    /**
     * Direction in which increasing adapter index advances; when it is false, getNextIndex and
     * getPreviousIndex swap roles.
     */
    private boolean forwards;
    private boolean wrapping;

    private boolean reflectionEnabled;
    private Paint reflectionPaint;
    private Paint reflectionFadePaint;
    private Paint itemPaint;
    private Paint itemBackgroundPaint;
    private Paint backgroundPaint;

    private Bitmap.Config bitmapConfig = DEFAULT_BITMAP_CONFIG;
    /**
     * Number of holders kept beyond maxVisibleItems before setItemPositions evicts the oldest
     * scrap entries.
     */
    private int maxCachedItems = 2;
    private int itemWidth = DEFAULT_ITEM_WIDTH;
    private int itemHeight = DEFAULT_ITEM_HEIGHT;
    private boolean longPressEnabled = false;

    /**
     * When true, the next DPAD_CENTER release does not activate the selected item; that release
     * always clears it.
     */
    private boolean suppressClick = false;
    private boolean redrawsOnChange = false;
    /**
     * Starts true so the first onDraw runs updatePositions; invalidateLayout sets it again.
     */
    private boolean layoutDirty = true;
    private boolean animatesItems = false;
    private int animateInterval = DEFAULT_ANIMATION_INTERVAL;
    private int offsetBase = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    /**
     * Pixel origin computed by updateOffsets and added to every corner when testing bounds and
     * building transforms, so subclass positions are relative to it.
     */
    private int offsetX;
    private int offsetY;

    /**
     * -1 until setItemPositions sees a layout; after that it only grows, to the largest visible
     * count seen, and it feeds the scrap eviction limit.
     */
    private int maxVisibleItems = -1;

    /**
     * Last values sent to the scroll listener's onScroll, kept so the callback fires only when one
     * of them changes.
     */
    private int firstVisiblePosition = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    private AbsListView.OnScrollListener scrollListener;
    /**
     * Last state sent to onScrollStateChanged, derived from the combined mode of both fling
     * managers.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private ScrollStateListener flingListener = new ScrollStateListener();

    /**
     * Item id at the current selection; refreshItems compares it to decide whether a data change
     * should announce the selection again.
     */
    private long selectedItemId;
    private int selectedPosition = AdapterView.INVALID_POSITION;

    private View emptyView;

    /**
     * Adapter count cached by getCount until refreshItems clears countValid, so layout code can
     * ask for it repeatedly without calling the adapter.
     */
    private int cachedCount = 0;
    private boolean countValid = false;

    private boolean doubleBuffered = true;
    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;
    /**
     * Paint used to copy the offscreen buffer onto the real canvas; null draws it with default
     * settings.
     */
    private Paint bufferTransferPaint = null;
    private Paint bufferBackgroundPaint;

    /**
     * Single scratch bitmap reused for every item's reflection within a frame; recreated when the
     * item size changes.
     */
    private Bitmap reflectionBitmap;
    private Canvas reflectionCanvas;
    /**
     * Item bitmap shared by all holders that createBitmap hands out while items animate.
     */
    private Bitmap cachedBitmap;

    /**
     * Observer added to both fling managers. On any change it merges their modes with
     * Mode.combine; when the resulting scroll state differs from the last one, it stores the new
     * state and tells the scroll listener, passing null for the view.
     */
    private final class ScrollStateListener implements FlingManager.FlingObserver
    {
        @Override
        public final void onChanged2 ()
        {
            FlingManager.Mode newMode = FlingManager.Mode.combine (horizontalFling.getMode(), verticalFling.getMode());
            int newState = newMode.getState();
            if (scrollState != newState)
            {
                scrollState = newState;
                if (scrollListener != null)
                    scrollListener.onScrollStateChanged (null, scrollState);
            }
        }
    }

    /**
     * Render state for one item: an item-sized bitmap with its canvas, the bound adapter view, the
     * id and position it currently shows, and the matrices that map the bitmap onto its on-screen
     * quad and onto its mirrored reflection.
     */
    private static final class ItemHolder
    {
        public Bitmap bitmap;
        public Canvas canvas;
        public View view;
        public int viewType;
        public int position;
        public long itemId;
        public Matrix drawMatrix = new Matrix ();
        public Matrix reflectionMatrix = new Matrix ();
        public float[] srcPoints = new float[8];
        public float[] dstPoints = new float[8];
        public float[] reflectionPoints = new float[8];
        public Rect bounds = new Rect();
        /**
         * False when setPolyToPoly could not map the bitmap onto the quad; onDraw then skips the
         * holder entirely.
         */
        private boolean transformValid;
        /**
         * Starts true; onDraw rebinds and redraws a dirty holder and then clears the flag.
         */
        private boolean dirty = true;
        /**
         * Tag seen on the view at the last redraw, compared by reference; getOrCreateItem sets it
         * to the holder itself so the next draw always sees a change.
         */
        private Object tag;

        public ItemHolder (Bitmap bitmap)
        {
            this.bitmap = bitmap;
            this.canvas = new Canvas (bitmap);

            // Source corners go clockwise from the top-left: (0,0), (w,0), (w,h), (0,h);
            // setTransform writes the destination corners in the same order.
            this.srcPoints[0] = 0;
            this.srcPoints[1] = 0;
            this.srcPoints[2] = bitmap.getWidth();
            this.srcPoints[3] = 0;
            this.srcPoints[4] = bitmap.getWidth();
            this.srcPoints[5] = bitmap.getHeight ();
            this.srcPoints[6] = 0;
            this.srcPoints[7] = bitmap.getHeight ();
        }

        public final void markDirty ()
        {
            this.dirty = true;
        }

        /**
         * Corners arrive as top-left, top-right, bottom-left, bottom-right, but destination points
         * are stored clockwise, so corner4 is written before corner3 to line up with srcPoints.
         * bounds is the axis-aligned box used for hit testing. Example: corners (0,0), (80,10),
         * (0,90), (80,80) with offset (240,0) give bounds left 240, right 320, top 0, bottom 90.
         */
        public final void setTransform (int corner1X, int corner1Y, int corner2X, int corner2Y, int corner3X,
                int corner3Y, int corner4X, int corner4Y, int offsetX, int offsetY)
        {
            this.dstPoints[0] = corner1X + offsetX;
            this.dstPoints[1] = corner1Y + offsetY;
            this.dstPoints[2] = corner2X + offsetX;
            this.dstPoints[3] = corner2Y + offsetY;
            this.dstPoints[4] = corner4X + offsetX;
            this.dstPoints[5] = corner4Y + offsetY;
            this.dstPoints[6] = corner3X + offsetX;
            this.dstPoints[7] = corner3Y + offsetY;
            this.bounds.left = Math.min (corner1X, corner3X) + offsetX;
            this.bounds.right = Math.max (corner2X, corner4X) + offsetX;
            this.bounds.top = Math.min (corner1Y, corner2Y) + offsetY;
            this.bounds.bottom = Math.max (corner3Y, corner4Y) + offsetY;
            this.transformValid = this.drawMatrix.setPolyToPoly (this.srcPoints, 0, this.dstPoints, 0, 4);
        }
    }

    /**
     * View group that holds the adapter's item views for the carousel and forwards context-menu
     * requests to the carousel's own parent.
     */
    private static final class ItemContainer<T extends Adapter> extends ViewGroup
    {
        private Carousel<T> carousel;

        public ItemContainer (Carousel<T> carousel)
        {
            super (carousel.getContext());
            this.carousel = carousel;
        }

        @Override
        public final boolean showContextMenuForChild (View originalView)
        {
            return this.carousel.getParent().showContextMenuForChild (originalView);
        }

        /**
         * Children are never positioned here; onDraw lays each view out at the item size and draws
         * it into a bitmap.
         */
        @Override
        protected final void onLayout (boolean changed, int left, int top, int right, int bottom)
        {
            // No-op
        }

        /**
         * Re-declared so the enclosing Carousel can call this protected ViewGroup method on the
         * container.
         */
        @Override
        protected final void attachViewToParent (View child, int index, android.view.ViewGroup.LayoutParams params)
        {
            super.attachViewToParent (child, index, params);
        }
    }

    /**
     * Quadrilateral placement for one item. corner1 and corner2 form the top edge from left to
     * right and corner3 and corner4 the bottom edge, as Position(int, Rect) shows. index is an
     * adapter position. Lower zOrder values are drawn later, so they appear on top.
     */
    public static class Position implements Cloneable, Comparable
    {
        public int index;
        public int corner1X;
        public int corner1Y;
        public int corner2X;
        public int corner2Y;
        public int corner3X;
        public int corner3Y;
        public int corner4X;
        public int corner4Y;
        public float zOrder;

        public Position ()
        {
            // No-op.
        }

        public Position (Position position)
        {
            this.index = position.index;
            this.zOrder = position.zOrder;
            this.corner1X = position.corner1X;
            this.corner1Y = position.corner1Y;
            this.corner2X = position.corner2X;
            this.corner2Y = position.corner2Y;
            this.corner3X = position.corner3X;
            this.corner3Y = position.corner3Y;
            this.corner4X = position.corner4X;
            this.corner4Y = position.corner4Y;
        }

        /**
         * Makes a copy shifted by the given amounts and adds index to its index. Example: a
         * position at index 0 shifted by (100, 0, 0.5f, 2) gives index 2, corners 100 pixels to
         * the right and zOrder raised by 0.5.
         */
        public Position (Position position, int offsetX, int offsetY, float offsetZ, int index)
        {
            this.index = position.index + index;
            this.zOrder = position.zOrder + offsetZ;
            this.corner1X = position.corner1X + offsetX;
            this.corner1Y = position.corner1Y + offsetY;
            this.corner2X = position.corner2X + offsetX;
            this.corner2Y = position.corner2Y + offsetY;
            this.corner3X = position.corner3X + offsetX;
            this.corner3Y = position.corner3Y + offsetY;
            this.corner4X = position.corner4X + offsetX;
            this.corner4Y = position.corner4Y + offsetY;
        }

        public Position (int index)
        {
            this.index = index;
        }

        /**
         * Maps bounds to an axis-aligned position at zOrder 0: corner1 is (left, top), corner2
         * (right, top), corner3 (left, bottom) and corner4 (right, bottom).
         */
        public Position (int index, Rect bounds)
        {
            this.index = index;
            this.zOrder = 0;
            if (bounds != null)
            {
                this.corner1X = this.corner3X = bounds.left;
                this.corner2X = this.corner4X = bounds.right;
                this.corner1Y = this.corner2Y = bounds.top;
                this.corner3Y = this.corner4Y = bounds.bottom;
            }
            else
                // Initialize the four corners to zero.
                this.corner4X = this.corner4Y = this.corner3X = this.corner3Y =
                this.corner2X = this.corner2Y = this.corner1X = this.corner1Y = 0;
        }

        public Position (float zOrder)
        {
            this.index = 0;
            this.zOrder = zOrder;
        }

        /**
         * Returns the Position with the greatest index not greater than the
         * specified index value.
         */
        public static Position findFloor (Position[] positions, int index)
        {
            // Scans from the end, and the <= test lets an earlier entry with the same index
            // replace a later one, so ties go to the lowest array slot. Example: with indexes {-2,
            // 0, 3}, index 1 gives the entry at 0, while index -5 has no floor and falls back to
            // findCeiling, which returns -2. The fallback cannot recurse forever, because when
            // nothing lies at or below index the smallest entry lies above it. A null or empty
            // array returns null.
            int largestCandidate = Integer.MIN_VALUE;
            Position floor = null;

            if (positions == null)
                positions = new Position[0];

            for (int i = positions.length - 1; i >= 0; --i)
            {
                if (largestCandidate <= positions[i].index && positions[i].index <= index)
                {
                    largestCandidate = positions[i].index;
                    floor = positions[i];
                }
            }

            // If we can't find a floor, use the ceiling if there is one.
            if (floor == null)
            {
                if (positions.length > 0)
                    floor = findCeiling (positions, index);
            }

            return floor;
        }

        /**
         * Returns the Position with the smallest index not less than the
         * specified index value.
         */
        public static Position findCeiling (Position[] positions, int index)
        {
            // Mirror of findFloor with the same tie rule: with {-2, 0, 3}, index 1 gives 3, and
            // index 5 has no ceiling and falls back to the floor, 3.
            int smallestCandidate = Integer.MAX_VALUE;
            Position ceiling = null;

            if (positions == null)
                positions = new Position[0];

            for (int i = positions.length - 1; i >= 0; --i)
            {
                if (smallestCandidate >= positions[i].index && positions[i].index >= index)
                {
                    smallestCandidate = positions[i].index;
                    ceiling = positions[i];
                }
            }

            // If we can't find a ceiling, use the floor if there is one.
            if (ceiling == null)
            {
                if (positions.length > 0)
                    ceiling = findFloor (positions, index);
            }

            return ceiling;
        }

        public void scale (float xScale, float yScale, float posScale)
        {
            // Multiplies corners and index and truncates toward zero, leaving zOrder unchanged.
            // Example: corner (15, -7) scaled by 0.5 becomes (7, -3).
            this.corner1X = ( int ) (this.corner1X * xScale);
            this.corner2X = ( int ) (this.corner2X * xScale);
            this.corner3X = ( int ) (this.corner3X * xScale);
            this.corner4X = ( int ) (this.corner4X * xScale);

            this.corner1Y = ( int ) (this.corner1Y * yScale);
            this.corner2Y = ( int ) (this.corner2Y * yScale);
            this.corner3Y = ( int ) (this.corner3Y * yScale);
            this.corner4Y = ( int ) (this.corner4Y * yScale);

            this.index = ( int ) (this.index * posScale);
        }

        /**
         * Sets this Position to the cubic Bezier interpolation at the given
         * index, using previous and next as end points and the next point of
         * previous and the previous point of next as control points.
         */
        public final void interpolate2 (SplinePosition previous, SplinePosition next, int index)
        {
            // Uses Bernstein weights scaled by span cubed, with n1 and n2 the distances to the two
            // ends: w0 = n2^3, w1 = 3·n1·n2^2, w2 = 3·n1^2·n2 and w3 = n1^3, which sum to
            // (n1+n2)^3. Example: previous.index 0, next.index 4 and index 1 give weights 27, 27,
            // 9 and 1 over 64. previous.next and next.previous must be set, and the two indexes
            // must differ, or the long division by spanCubed throws.
            int n1 = index - previous.index;
            int n2 = next.index - index;
            long n2Squared = n2 * n2;
            long w0 = n2 * n2Squared;
            long w1 = n2Squared * (n1 * 3);
            int n1Squared = n1 * n1;
            long w3 = n1 * ( long ) n1Squared;
            long w2 = n2 * 3 * ( long ) n1Squared;

            Position control1 = previous.next;
            Position control2 = next.previous;

            long span = next.index - previous.index;
            long spanCubed = span * (span * span);

            // Integer division truncates each corner toward zero; at index equal to previous.index
            // only w0 is nonzero, so the result equals previous exactly.
            this.corner1X = ( int ) ((previous.corner1X * w0 + control1.corner1X * w1 + control2.corner1X * w2 + next.corner1X * w3) / spanCubed);
            this.corner1Y = ( int ) ((previous.corner1Y * w0 + control1.corner1Y * w1 + control2.corner1Y * w2 + next.corner1Y * w3) / spanCubed);

            this.corner2X = ( int ) ((previous.corner2X * w0 + control1.corner2X * w1 + control2.corner2X * w2 + next.corner2X * w3) / spanCubed);
            this.corner2Y = ( int ) ((previous.corner2Y * w0 + control1.corner2Y * w1 + control2.corner2Y * w2 + next.corner2Y * w3) / spanCubed);

            this.corner3X = ( int ) ((previous.corner3X * w0 + control1.corner3X * w1 + control2.corner3X * w2 + next.corner3X * w3) / spanCubed);
            this.corner3Y = ( int ) ((previous.corner3Y * w0 + control1.corner3Y * w1 + control2.corner3Y * w2 + next.corner3Y * w3) / spanCubed);

            this.corner4X = ( int ) ((previous.corner4X * w0 + control1.corner4X * w1 + control2.corner4X * w2 + next.corner4X * w3) / spanCubed);
            this.corner4Y = ( int ) ((previous.corner4Y * w0 + control1.corner4Y * w1 + control2.corner4Y * w2 + next.corner4Y * w3) / spanCubed);

            // zOrder uses the same weights in float arithmetic, so it is not truncated.
            float startTerm = w0 * previous.zOrder;
            float firstTerms = w1 * control1.zOrder + startTerm;
            this.zOrder = (w2 * control2.zOrder + firstTerms + w3 * next.zOrder) / spanCubed;
        }

        @Override
        public String toString ()
        {
            return "{(" + this.corner1X + "," + this.corner1Y + "), (" + this.corner2X + "," + this.corner2Y + "), (" +
                    this.corner3X + "," + this.corner3Y + "), (" + this.corner4X + "," + this.corner4Y + "), index=" +
                    this.index + ", zOrder=" + this.zOrder + "}";
        }

        @Override
        public boolean equals (Object obj)
        {
            // Requires exactly the same class, so a SplinePosition never equals a plain Position;
            // the control points of a SplinePosition are not compared.
            if (obj == null)
                return false;
            else if (obj == this)
                return true;
            else if (obj.getClass() != this.getClass())
                return false;
            else
            {
                Position position = ( Position ) obj;
                return position.corner3X == this.corner3X && position.corner3Y == this.corner3Y &&
                        position.corner4X == this.corner4X && position.corner4Y == this.corner4Y &&
                        position.corner1X == this.corner1X && position.corner1Y == this.corner1Y &&
                        position.corner2X == this.corner2X && position.corner2Y == this.corner2Y &&
                        position.index == this.index && position.zOrder == this.zOrder;
            }
        }

        //@formatter:off
        @Override public int hashCode () {
            // Sums the corners and index and leaves out zOrder; positions that are equal under
            // equals still hash alike, because equality checks every summed field.
            return this.corner3X + this.corner3Y + this.corner4X + this.corner4Y +
                this.corner1X + this.corner1Y + this.corner2X + this.corner2Y + this.index;
        }
        //@formatter:on

        @Override
        public int compareTo (Object obj)
        {
            // Orders by zOrder, then by absolute index, so index -1 and index 1 at the same zOrder
            // compare as equal and a TreeSet such as sortedPositions keeps only the first one
            // added. A non-Position argument throws ClassCastException.
            Position other = ( Position ) obj;
            if (this.zOrder < other.zOrder)
                return -1;
            else if (this.zOrder > other.zOrder)
                return 1;
            else
                return Math.abs (this.index) - Math.abs (other.index);
        }

        @Override
        public Position clone ()
        {
            Position copy = null;
            try
            {
                // Shallow field copy; SplinePosition.clone deep-copies its control points on top
                // of this.
                copy = ( Position ) super.clone();
            }
            catch (Exception e)
            {
                // Since this class implements Cloneable, this should never
                // happen.
            }
            return copy;
        }
    }

    /**
     * A spline knot: the inherited corners are the knot itself, previous is its incoming control
     * point and next its outgoing one, which interpolate2 reads as control1 and control2 of a
     * segment.
     */
    public static final class SplinePosition extends Position
    {
        private Position previous;
        private Position next;

        public SplinePosition (Position center, Position previous, Position after)
        {
            // Copies the fields of center but keeps previous and after by reference, so they are
            // shared with the caller until clone makes copies.
            super (center);
            this.previous = previous;
            this.next = after;
        }

        @Override
        public final void scale (float xScale, float yScale, float posScale)
        {
            // Scales the control points together with the knot so the curve keeps its shape in the
            // new coordinates.
            super.scale (xScale, yScale, posScale);

            if (this.previous != null)
                this.previous.scale (xScale, yScale, posScale);

            if (this.next != null)
                this.next.scale (xScale, yScale, posScale);
        }

        @Override
        public final Position clone ()
        {
            // Deep-copies the control points so that scaling the copy leaves the original's
            // controls alone.
            SplinePosition copy = ( SplinePosition ) super.clone();
            if (this.previous != null)
                copy.previous = this.previous.clone();

            if (this.next != null)
                copy.next = this.next.clone();

            return copy;
        }
    }

    public Carousel (Context context, AttributeSet attributes)
    {
        super (context, attributes);

        boolean reflectionEnabled;
        int reflectionAlpha;
        int reflectionAlphaTop;
        int reflectionAlphaBottom;

        // Attributes are read without a namespace, e.g. wraps="true". reflectionAlphaTop and
        // reflectionAlphaBottom each default to reflectionAlpha, so a single value gives a uniform
        // fade.
        this.forwards = attributes.getAttributeBooleanValue (null, "forwards", true);
        this.wrapping = attributes.getAttributeBooleanValue (null, "wraps", false);
        reflectionEnabled = attributes.getAttributeBooleanValue (null, "showReflection", true);
        reflectionAlpha = attributes.getAttributeIntValue (null, "reflectionAlpha", DEFAULT_REFLECTION_ALPHA);
        reflectionAlphaTop = attributes.getAttributeIntValue (null, "reflectionAlphaTop", reflectionAlpha);
        reflectionAlphaBottom = attributes.getAttributeIntValue (null, "reflectionAlphaBottom", reflectionAlpha);
        this.redrawsOnChange = attributes.getAttributeBooleanValue (null, "redrawOnChange", true);

        // Item size is read before initialize because initialize builds the reflection gradient
        // from itemHeight.
        this.itemWidth = attributes.getAttributeIntValue (null, "itemWidth", this.itemWidth);
        this.itemHeight = attributes.getAttributeIntValue (null, "itemHeight", this.itemHeight);

        this.setLongPressEnabled (attributes.getAttributeBooleanValue (null, "longPressEnabled", false));

        this.animatesItems = attributes.getAttributeBooleanValue (null, "animateItems", false);
        this.animateInterval = attributes.getAttributeIntValue (null, "animateInterval", DEFAULT_ANIMATION_INTERVAL);

        this.maxCachedItems = attributes.getAttributeIntValue (null, "maxCachedItems", 2);

        // initialize also stores forwards and wrapping again and decides whether reflections are
        // enabled.
        this.initialize (this.forwards, this.wrapping, reflectionEnabled, reflectionAlphaTop, reflectionAlphaBottom);

        // Gravity offsets.
        this.setOffsetBase (AttributeUtils.getGravityAttribute (attributes, "offsetBase", this.offsetBase));
    }

    public Carousel (Context context, boolean forwards, boolean wraps, boolean showReflection, int itemWidth,
            int itemHeight)
    {
        super (context);

        // Item size is set before initialize for the same gradient reason; equal default alphas
        // give a flat fade.
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;

        this.initialize (forwards, wraps, showReflection, DEFAULT_REFLECTION_ALPHA, DEFAULT_REFLECTION_ALPHA);
    }

    /**
     * Shared setup for both constructors. Reflections are enabled only when requested and when at
     * least one of the two alphas lies in 1..255. In edit mode only the flags and view settings
     * are applied: the collections, paints, detector and container stay null, and onDraw and
     * setItemSize check isInEditMode before using them.
     */
    private void initialize (boolean forwards, boolean wraps, boolean showReflection, int reflectionAlphaTop,
            int reflectionAlphaBottom)
    {
        this.forwards = forwards;
        this.wrapping = wraps;
        this.reflectionEnabled = showReflection &&
                ((reflectionAlphaTop > 0 && reflectionAlphaTop <= 0xff) || (reflectionAlphaBottom > 0 && reflectionAlphaBottom <= 0xff));

        // A ViewGroup skips onDraw by default, and all item rendering happens there.
        this.setWillNotDraw (false);
        this.setDrawingCacheEnabled (false);
        this.setBackgroundColor (0x00000000);

        if (!this.isInEditMode())
        {
            this.dataSetObserver = new DataSetObserver() {

                @Override
                public final void onChanged ()
                {
                    Carousel.this.onDataSetChanged();
                }

                @Override
                public final void onInvalidated ()
                {
                    Carousel.this.onDataSetInvalidated();
                }
            };

            this.itemsById = new HashMap<Long, ItemHolder>();
            this.visibleItems = new LinkedList<ItemHolder>();
            this.scratchItems = new LinkedList<ItemHolder>();
            this.sortedPositions = new TreeSet<Position>();
            this.container = new ItemContainer<T> (this);
            this.scrapItems = new LinkedList<ItemHolder>();

            this.gestureDetector = new GestureDetector (this.getContext(), new GestureListener());

            this.itemPaint = new Paint();
            // SRC_OVER with bitmap filtering and anti-aliasing, so warped item bitmaps blend
            // smoothly onto what is already drawn.
            this.itemPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_OVER));
            this.itemPaint.setFlags (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            // Transparent SRC paint: drawPaint with it clears an item bitmap to fully transparent
            // before the view redraws into it.
            this.itemBackgroundPaint = new Paint();
            this.itemBackgroundPaint.setARGB (0, 0, 0, 0);
            this.itemBackgroundPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));

            // Same transparent SRC clear, applied in onDraw to the whole target canvas each frame.
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setARGB (0, 0, 0, 0);
            this.backgroundPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));

            // Fully transparent background.
            this.bufferBackgroundPaint = new Paint();
            this.bufferBackgroundPaint.setARGB (0, 0, 0, 0);
            this.bufferBackgroundPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));

            if (this.reflectionEnabled)
            {
                // reflectionPaint copies the item bitmap into reflectionBitmap with SRC, replacing
                // the previous item's pixels; reflectionFadePaint then uses DST_IN, so only its
                // alpha scales what was copied.
                this.reflectionPaint = new Paint();
                this.reflectionPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));
                this.reflectionPaint.setFlags (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

                this.reflectionFadePaint = new Paint();
                this.reflectionFadePaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
                this.reflectionFadePaint.setFlags (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

                // Equal alphas need only a paint alpha; otherwise a vertical gradient supplies the
                // fade.
                if (reflectionAlphaTop == reflectionAlphaBottom)
                    this.reflectionFadePaint.setAlpha (reflectionAlphaTop);
                else
                {
                    int alphaTop = reflectionAlphaTop;
                    int alphaBottom = reflectionAlphaBottom;
                    int gradientStart = this.itemHeight;

                    // A negative bottom alpha shortens the gradient so it reaches zero partway.
                    // With itemHeight 80, top 64 and bottom -64, gradientStart is 80·64/128 = 40,
                    // so the gradient runs from alpha 0 at y 40 to alpha 64 at y 80, and CLAMP
                    // leaves the upper half fully faded.
                    if (alphaBottom < 0)
                    {
                        gradientStart = gradientStart * alphaTop / (alphaTop - alphaBottom);
                        alphaBottom = 0;
                    }

                    // Alpha sits in the top byte of an otherwise black color. The bitmap's bottom
                    // row gets alphaTop because the reflection matrix flips the bitmap, putting
                    // that row against the item's bottom edge.
                    this.reflectionFadePaint.setShader (new LinearGradient (0, this.itemHeight - gradientStart, 0,
                            this.itemHeight, alphaBottom << 24, alphaTop << 24, Shader.TileMode.CLAMP));
                }
            }
        }
    }

    /**
     * Returns the vertical and horizontal bases for item offsets. Items can be
     * offset from the center of the view by using a bitwise combination of
     * {@link Gravity#RIGHT}, {@link Gravity#CENTER_HORIZONTAL},
     * {@link Gravity#LEFT}, {@link Gravity#TOP}, {@link Gravity#CENTER_VERTICAL},
     * and {@link Gravity#BOTTOM} constants.
     * 
     * <pre>
     * public void setup ()
     * {
     *     int offsetBase = this.getOffsetBase ();
     * 
     *     if ((offsetBase & Gravity.LEFT) == Gravity.LEFT)
     *         // Left aligned
     *     else if ((offsetBase & Gravity.RIGHT) == Gravity.RIGHT)
     *         // Right aligned
     *     else 
     *         // Not horizontally aligned
     *     
     *     if ((offsetBase & Gravity.TOP) == Gravity.TOP)
     *         // Top aligned
     *     else if ((offsetBase & Gravity.BOTTOM) == Gravity.BOTTOM)
     *         // Bottom aligned
     *     else
     *         // Not vertically aligned
     * }
     * </pre>
     * 
     * @return The vertical and horizontal offset base.
     */
    public int getOffsetBase ()
    {
        return this.offsetBase;
    }

    /**
     * Determines the vertical and horizontal bases for item offsets. Items can
     * be offset from the center of the view by using a bitwise combination of
     * {@link Gravity#RIGHT}, {@link Gravity#CENTER_HORIZONTAL},
     * {@link Gravity#LEFT}, {@link Gravity#TOP}, {@link Gravity#CENTER_VERTICAL},
     * and {@link Gravity#BOTTOM} constants. By default, items are centered
     * horizontally and aligned to the top, i.e.,
     * <code>Gravity.TOP | Gravity.CENTER_HORIZONTAL</code>.  Updates child
     * layout if necessary.
     * 
     * <pre>
     * public void setup ()
     * {
     *     this.setOffsetBase (Gravity.LEFT | Gravity.TOP);
     * }
     * </pre>
     * 
     * @param {@link Gravity} constant defining the vertical and horizontal
     * offset bases.
     */
    public void setOffsetBase (int offsetBase)
    {
        // Only a real change recomputes the offsets and marks the layout dirty.
        if (this.offsetBase != offsetBase)
        {
            this.offsetBase = offsetBase;
            this.updateOffsets();
            this.invalidateLayout();
        }
    }

    protected final int getOffsetX ()
    {
        return this.offsetX;
    }

    protected final int getOffsetY ()
    {
        return this.offsetY;
    }

    /**
     * Sets the animation interval for each item drawn, i.e., how frequently
     * <code>postInvalidateDelayed()</code> will be called.  If <code>interval</code>
     * &le; <code>0</code>, then animation is halted until the value becomes
     * positive.
     * 
     * @param enableAnimation <code>true</code> to enable animation, and 
     * <code>false</code> otherwise
     * @param interval The animation delay/interval
     */
    public void setAnimatesItems (boolean enableAnimation, int interval)
    {
        // Redraws right away only when animation is being turned on, or when a positive interval
        // is shorter than the current one or replaces a negative one (&& binds tighter than ||).
        // Example: while animating at 100 ms, a call with 50 invalidates now, while one with 200
        // waits for the frame already scheduled.
        boolean doInvalidate = false;
        if (enableAnimation && (interval > 0 && (interval < this.animateInterval || this.animateInterval < 0) ||
                !this.animatesItems))
            doInvalidate = true;

        if (this.animatesItems && !enableAnimation)
        {
            // Holders sharing the animation bitmap must not be reused once animation stops.
            this.clearItems (false);
            // Emptying scrap and dropping cachedBitmap makes createBitmap allocate a separate
            // bitmap for each new holder.
            this.scrapItems.clear();
            this.cachedBitmap = null;
        }

        this.animatesItems = enableAnimation;
        this.animateInterval = interval;

        // Downside: creates new items unnecessarily.
        this.refreshItems (true);

        if (doInvalidate)
            this.invalidate();
    }

    /**
     * Sets whether or not item animation is enabled. 
     * @param enableAnimation <code>true</code> to enable animation, and
     * <code>false</code> otherwise
     */
    public void setAnimatesItems (boolean enableAnimation)
    {
        this.setAnimatesItems (enableAnimation, this.animateInterval);
    }

    /**
     * Returns <code>true</code> if item animation is enabled, and <code>false</code>
     * otherwise
     * @return Item animation status
     */
    public boolean animatesItems ()
    {
        return this.animatesItems;
    }

    /**
     * Determines whether or not all items are redrawn when the data set
     * changes and the adapter has stable IDs.
     * 
     * @param redraw <code>true</code> if the items should be redrawn every
     * time the data set is changed, and <code>false</code> otherwise.
     */
    public void setRedrawsOnChange (boolean redraw)
    {
        this.redrawsOnChange = redraw;
    }

    public boolean redrawsOnChange ()
    {
        return this.redrawsOnChange;
    }

    /**
     * Indicates whether or not the view wraps, i.e., has repeating items.
     * 
     * @return The wrap flag
     */
    public boolean wraps ()
    {
        return this.wrapping;
    }

    /**
     * Sets whether the horizontal scrolling keys are inverted.
     * @param invert Whether or not it's inverted
     */
    public void setHorizontalScrollInverted (boolean invert)
    {
        this.horizontalScrollInverted = invert;
    }

    /**
     * Sets whether the vertical scrolling keys are inverted.
     * @param invert Whether or not it's inverted
     */
    public void setVerticalScrollInverted (boolean invert)
    {
        this.verticalScrollInverted = invert;
    }

    public final int getItemWidth ()
    {
        return this.itemWidth;
    }

    public final int getItemHeight ()
    {
        return this.itemHeight;
    }

    /**
     * Returns true if view will double buffer the drawing
     * @return double buffer state
     */
    public boolean isDoubleBuffered ()
    {
        return this.doubleBuffered;
    }

    /**
     * Will enable or disable double buffered drawing using default paints.
     * Note that double buffering require more resources. When using default
     * paints and getting resource problems it might be useful to implement
     * custom paints using
     * {@link #setDoubleBuffered(boolean, Paint, Paint)}
     * @param doubleBuffered
     */
    public void setDoubleBuffered (boolean doubleBuffered)
    {
        this.doubleBuffered = doubleBuffered;
        // Dropping the buffer releases its memory; onDraw allocates a new one when buffering is
        // turned back on.
        if (!doubleBuffered)
        {
            this.bufferBitmap = null;
            this.bufferCanvas = null;
        }
    }

    /**
     * Will set double buffered drawing, and with custom backgroundPaint and
     * bitmapPaint. Note that disabling doubleBuffered here will have no effect
     * on changing custom backgrounds, since these will not be used.
     * @param doubleBuffered
     * @param backgroundPaint clears the buffer canvas
     * @param bitmapPaint draws buffer into system canvas
     */
    public void setDoubleBuffered (boolean doubleBuffered, Paint backgroundPaint, Paint bitmapPaint)
    {
        this.doubleBuffered = doubleBuffered;
        if (!doubleBuffered)
        {
            this.bufferBitmap = null;
            this.bufferCanvas = null;
        }

        // Stored even when buffering is off; onDraw uses them only while doubleBuffered is true.
        this.bufferBackgroundPaint = backgroundPaint;
        this.bufferTransferPaint = bitmapPaint;
    }

    /**
     * Gets the Paint used by this view to clear the canvas.
     * @return the background paint
     */
    public Paint getBackgroundPaint ()
    {
        return this.backgroundPaint;
    }

    /**
     * Sets the Paint used by this view to clear the canvas.
     * @param backgroundPaint the Paint to set
     */
    public void setBackgroundPaint (Paint backgroundPaint)
    {
        // A null paint skips the per-frame clear in onDraw.
        this.backgroundPaint = backgroundPaint;
        this.invalidate();
    }

    /**
     * Gets the Paint used to draw item backgrounds.
     * @return the item background paint
     */
    public Paint getItemBackgroundPaint ()
    {
        return this.itemBackgroundPaint;
    }

    /**
     * Sets the Paint used to draw item backgrounds.
     * @param itemBackgroundPaint the Paint to set
     */
    public void setItemBackgroundPaint (Paint itemBackgroundPaint)
    {
        this.itemBackgroundPaint = itemBackgroundPaint;
        // refreshItems(true) resets every holder, so each item is rebound and redrawn with the new
        // paint; a null paint skips the clear before each item redraw.
        this.refreshItems (true);
    }

    /**
     * Determines whether long presses are enabled for items.
     * @param data <code>true</code> to allow long presses, and
     * <code>false</code> otherwise
     */
    public final void setLongPressEnabled (boolean data)
    {
        this.longPressEnabled = data;
    }

    public final boolean isLongPressEnabled ()
    {
        return this.longPressEnabled;
    }

    public final boolean showsReflection ()
    {
        return this.reflectionEnabled;
    }

    public final void setShowsReflection (boolean data)
    {
        // Paints are created on first enable and kept afterwards. A fade paint made here uses a
        // flat DEFAULT_REFLECTION_ALPHA, never the gradient that initialize can build. Reflections
        // are drawn only while double buffering is on.
        if (this.reflectionEnabled != data)
        {
            // Force this to be re-initialized.
            this.reflectionBitmap = null;
            this.reflectionCanvas = null;
            if (data && this.reflectionPaint == null)
            {
                this.reflectionPaint = new Paint();
                this.reflectionPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC));
                this.reflectionPaint.setFlags (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            if (data && this.reflectionFadePaint == null)
            {
                this.reflectionFadePaint = new Paint();
                this.reflectionFadePaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
                this.reflectionFadePaint.setFlags (Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                this.reflectionFadePaint.setAlpha (DEFAULT_REFLECTION_ALPHA);
            }
            this.reflectionEnabled = data;
            this.invalidate();
        }
    }

    /**
     * Sets the size of each item.  Causes all the views to reset, forcing the
     * adapter to create new views the next time they need to be drawn.
     * @param itemWidth The new item width
     * @param itemHeight The new item height
     */
    public void setItemSize (int itemWidth, int itemHeight)
    {
        // Holder bitmaps have the old size, so every holder, view and shared bitmap is dropped and
        // the layout is redone; in edit mode the collections do not exist and the call does
        // nothing.
        if ((this.itemWidth != itemWidth || this.itemHeight != itemHeight) && !this.isInEditMode())
        {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;

            this.itemsById.clear();
            this.visibleItems.clear();
            this.scratchItems.clear();
            this.scrapItems.clear();
            this.container.removeAllViews();

            // Force these to be re-initialized.
            this.reflectionBitmap = null;
            this.cachedBitmap = null;
            this.reflectionCanvas = null;

            this.invalidateLayout();
        }
    }

    @Override
    public T getAdapter ()
    {
        return this.adapter;
    }

    @Override
    public void setAdapter (T adapter)
    {
        if (this.adapter != adapter)
        {
            // The old adapter is unregistered so it stops driving refreshes. clearItems(true) also
            // drops the views, because they came from the old adapter. A new adapter then gets a
            // full refresh through onDataSetChanged, and null goes through onDataSetInvalidated.
            if (this.adapter != null)
                this.adapter.unregisterDataSetObserver (this.dataSetObserver);

            this.adapter = adapter;
            this.clearItems (true);

            if (this.adapter != null)
            {
                this.adapter.registerDataSetObserver (this.dataSetObserver);
                this.onDataSetChanged();
            }
            else
                this.onDataSetInvalidated();
        }
    }

    @Override
    public int getCount ()
    {
        // Only refreshItems clears countValid, so an adapter whose size changes without notifying
        // its observers keeps its old count here.
        if (!this.countValid)
        {
            this.cachedCount = (this.adapter == null) ? 0 : this.adapter.getCount ();
            this.countValid = true;
        }

        return this.cachedCount;
    }

    @Override
    public Object getItemAtPosition (int position)
    {
        return (this.adapter == null) ? null : this.adapter.getItem (position);
    }

    @Override
    public long getItemIdAtPosition (int position)
    {
        // Negative ids, including the -1 used when there is no adapter, are replaced by -1 -
        // position, so position 0 becomes -1 and position 3 becomes -4. These never collide with
        // non-negative adapter ids and stay unique per position, which itemsById relies on.
        long id = (this.adapter == null) ? -1 : this.adapter.getItemId (position);
        if (id < 0)
            id = -1 - position;

        return id;
    }

    @Override
    public long getSelectedItemId ()
    {
        // Reads the id from the holder, not from selectedItemId. getOrCreateItem may build and
        // cache a holder without attaching it, and -1 is returned when none can be made.
        int selectedPosition = this.getSelectedItemPosition ();
        ItemHolder selectedItem = this.getOrCreateItem (selectedPosition, false);
        return (selectedItem == null) ? -1 : selectedItem.itemId;
    }

    @Override
    public View getSelectedView ()
    {
        int selectedPosition = this.getSelectedItemPosition ();
        ItemHolder selectedItem = this.getOrCreateItem (selectedPosition, false);
        return (selectedItem == null) ? null : selectedItem.view;
    }

    @Override
    public void setEmptyView (View emptyView)
    {
        // Only null is accepted; any real view throws before it is stored.
        if (emptyView != null)
            throw new UnsupportedOperationException();

        // This view doesn't support an empty view at this time.
        this.emptyView = emptyView;
    }

    @Override
    public View getEmptyView ()
    {
        return this.emptyView;
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        // Offsets depend on width and height, so they and the layout are recomputed only when the
        // bounds changed.
        if (changed)
        {
            this.updateOffsets ();
            this.invalidateLayout ();
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // This runs before the gesture detector sees the up event, so fling(0) stops a drag, and
        // an onFling from the detector on the same event can still start a new fling.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Stop the flinging on touch up.
            this.horizontalFling.fling (0);
            this.verticalFling.fling (0);
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Recorded before hold(), so a tap that stops a moving carousel is not also treated as
            // a tap on an item.
            this.flinging = this.horizontalFling.isMoving() || this.verticalFling.isMoving();
            boolean enableLongpress = false;

            if (this.longPressEnabled && !this.flinging)
            {
                enableLongpress = true;
                ItemHolder item = this.findItemAt (( int ) event.getX(), ( int ) event.getY());
                if (item == null || item.position != this.getSelectedItemPosition())
                    // Long-presses are only allowed on selected items.
                    enableLongpress = false;
            }

            // Long press stays enabled only on the selected item and only when nothing was moving;
            // findItemAt hits the front-most item.
            this.gestureDetector.setIsLongpressEnabled (enableLongpress);
            this.horizontalFling.hold();
            this.verticalFling.hold();
            // Drag remainders restart at zero for every new gesture.
            this.scrollRemainderX = 0;
            this.scrollRemainderY = 0;
        }

        this.gestureDetector.onTouchEvent (event);

        // Always consumes the event so the detector keeps receiving the rest of the gesture.
        return true;
    }

    public void setOnScrollListener (AbsListView.OnScrollListener listener)
    {
        this.scrollListener = listener;
    }

    @Override
    public int getSelectedItemPosition ()
    {
        return this.selectedPosition;
    }

    @Override
    public void setSelection (int position)
    {
        this.setSelection (position, false);
    }

    @Override
    public int getFirstVisiblePosition ()
    {
        // Smallest position among the placed holders, or -1 when none are placed; this scans the
        // holders, unlike the cached value sent to the scroll listener.
        int firstPosition = Integer.MAX_VALUE;

        for (ItemHolder holder : this.visibleItems)
            firstPosition = (firstPosition > holder.position) ? holder.position : firstPosition;

        return (firstPosition == Integer.MAX_VALUE) ? -1 : firstPosition;
    }

    @Override
    public int getLastVisiblePosition ()
    {
        int lastPosition = -1;

        for (ItemHolder holder : this.visibleItems)
            lastPosition = (lastPosition < holder.position) ? holder.position : lastPosition;

        return lastPosition;
    }

    @Override
    public int getPositionForView (View view)
    {
        for (ItemHolder holder : this.visibleItems)
            if (holder.view == view)
                return holder.position;

        return INVALID_POSITION;
    }

    /**
     * Redraws the specified item.
     * @param position The position to redraw
     */
    public void redrawItem (int position)
    {
        // Marks every cached holder at that position, visible or not, but does not invalidate, so
        // the redraw waits for the next draw.
        for (ItemHolder holder : this.itemsById.values())
            if (holder.position == position)
                holder.markDirty();
    }

    /**
     * Re-draws all cached items the next time the view is drawn.
     */
    public void redrawItems ()
    {
        // Marks all cached holders; postInvalidate schedules the draw that consumes the marks.
        for (ItemHolder holder : this.itemsById.values())
            holder.markDirty();

        this.postInvalidate();
    }

    /**
     * Sets the maximum number of items to display in this view.  -1 indicates
     * that the view should calculate this number on the fly.
     */
    public void setMaxVisibleItems (int maxVisibleItems)
    {
        // setItemPositions raises this to the largest visible count seen and never lowers it.
        this.maxVisibleItems = maxVisibleItems;
    }

    /**
     * Returns the maximum number of visible items for this view.
     */
    public int getMaxVisibleItems ()
    {
        return this.maxVisibleItems;
    }

    public abstract void setSelection (int position, boolean animate);

    @Override
    protected boolean canAnimate ()
    {
        // Animation is handled internally.
        return false;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredWidth;
        int measuredHeight;

        // AT_MOST caps the suggested minimum at the available size, EXACTLY takes the given size,
        // and UNSPECIFIED uses the suggested minimum; e.g. AT_MOST 480 with a suggested minimum of
        // 100 measures 100.
        switch (MeasureSpec.getMode (widthMeasureSpec))
        {
        case MeasureSpec.AT_MOST:
            measuredWidth = MeasureSpec.getSize (widthMeasureSpec);
            if (measuredWidth > this.getSuggestedMinimumWidth())
                measuredWidth = this.getSuggestedMinimumWidth();
        break;

        case MeasureSpec.EXACTLY:
            measuredWidth = MeasureSpec.getSize (widthMeasureSpec);
        break;

        default:
            measuredWidth = this.getSuggestedMinimumWidth();
        break;
        }

        switch (MeasureSpec.getMode (heightMeasureSpec))
        {
        case MeasureSpec.AT_MOST:
            measuredHeight = MeasureSpec.getSize (heightMeasureSpec);
            if (measuredHeight > this.getSuggestedMinimumHeight())
                measuredHeight = this.getSuggestedMinimumHeight();
        break;

        case MeasureSpec.EXACTLY:
            measuredHeight = MeasureSpec.getSize (heightMeasureSpec);
        break;

        default:
            measuredHeight = this.getSuggestedMinimumHeight();
        break;
        }

        this.setMeasuredDimension (measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        if (!this.isInEditMode())
        {
            // Positions are rebuilt here rather than on each change, so several invalidateLayout
            // calls before a frame cost one updatePositions.
            if (this.layoutDirty)
            {
                this.layoutDirty = false;
                this.updatePositions();
            }

            int width = this.getWidth();
            int height = this.getHeight();
            if (width <= 0 || height <= 0)
                // Nothing to draw!
                return;

            Canvas g;
            if (this.doubleBuffered)
            {
                try
                {
                    // The buffer is recreated only when it is missing or when the view size has
                    // changed.
                    if (this.bufferBitmap == null || this.bufferBitmap.getWidth() != width ||
                            this.bufferBitmap.getHeight() != height)
                    {
                        this.bufferBitmap = Bitmap.createBitmap (width, height, this.bitmapConfig);
                        this.bufferCanvas = new Canvas (this.bufferBitmap);
                    }

                    // Clears pixels left from the previous frame before anything is drawn.
                    this.bufferCanvas.drawPaint (this.bufferBackgroundPaint);

                    // Ensure only the clip area is copied to the buffer.
                    this.bufferCanvas.clipRect (canvas.getClipBounds(), Region.Op.REPLACE);

                    g = this.bufferCanvas;
                }
                catch (OutOfMemoryError e)
                {
                    // Running out of memory turns double buffering off until setDoubleBuffered
                    // enables it again, and this frame draws straight onto the view's canvas.
                    Log.e (LOG_TAG, "Out of memory", e);
                    // Remove the buffer, if the device runs out of memory.
                    g = canvas;
                    this.doubleBuffered = false;
                    this.bufferBitmap = null;
                    this.bufferCanvas = null;
                }
            }
            else
                g = canvas;

            // Clears the target, buffer or real canvas, once per frame.
            if (this.backgroundPaint != null)
                g.drawPaint (this.backgroundPaint);

            // Reverse order to preserve z-order.
            int index = this.visibleItems.size();
            while (--index >= 0)
            {
                ItemHolder holder = this.visibleItems.get (index);
                // Holders whose corners gave no valid mapping are not drawn at all, reflections
                // included.
                if (!holder.transformValid)
                    continue;

                boolean viewChanged = false;
                // While animating, every holder is rebound and redrawn each frame, dirty or not.
                if (this.animatesItems || holder.dirty)
                {
                    holder.dirty = false;

                    if (this.recycleViews)
                    {
                        View oldView = holder.view;
                        // The holder's current view is offered back as convertView; the adapter
                        // may return it, a different view, or null.
                        holder.view = this.adapter.getView (holder.position, holder.view, this.container);
                        if (holder.view == null)
                            // Fall back on the old view if we don't get anything.
                            holder.view = oldView;

                        if (holder.view != null)
                        {
                            Object newTag;
                            if (this.useTags)
                                newTag = holder.view.getTag();
                            else
                                newTag = null;

                            // A different view replaces the old one in the container. If the
                            // adapter returned the same view, a redraw is needed only when tags
                            // are off or the tag object differs by reference; the sentinel from
                            // getOrCreateItem makes the first draw of a newly bound holder count
                            // as changed.
                            if (holder.view != oldView)
                            {
                                if (oldView != null)
                                    this.container.removeView (oldView);

                                this.container.attachViewToParent (holder.view, 0, null);
                                viewChanged = true;
                            }
                            else if (!this.useTags || newTag != holder.tag)
                                // The tag changed or isn't checked, so redraw.
                                viewChanged = true;

                            holder.tag = newTag;
                        }
                        else
                            // There's no view, so we don't check tags.
                            viewChanged = true;
                    }
                    else
                        // Views aren't recycled, so always redraw.
                        viewChanged = true;
                }

                if (holder.view != null)
                {
                    // Views that request layout are measured and laid out at exactly the item
                    // size, which also forces a bitmap redraw.
                    if (holder.view.isLayoutRequested())
                    {
                        int widthSpec = MeasureSpec.makeMeasureSpec (this.itemWidth, MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec (this.itemHeight, MeasureSpec.EXACTLY);

                        // Resize the view.
                        holder.view.measure (widthSpec, heightSpec);
                        holder.view.layout (0, 0, this.itemWidth, this.itemHeight);

                        // Signal that the view has changed.
                        viewChanged = true;
                    }

                    if (viewChanged)
                    {
                        if (this.itemBackgroundPaint != null)
                            // Only clear the view if there is a background fill paint.
                            holder.canvas.drawPaint (this.itemBackgroundPaint);

                        // The view paints into the holder's bitmap, not onto the screen; the
                        // bitmap is warped onto the quad further down.
                        holder.view.draw (holder.canvas);
                    }
                }

                // Reflections need double buffering. The item bitmap is copied into the shared
                // reflection bitmap, faded, and drawn through reflectionMatrix before the item
                // itself, so the item overlaps its own reflection.
                if (this.reflectionEnabled && this.doubleBuffered)
                {
                    try
                    {
                        if (this.reflectionBitmap == null ||
                                this.reflectionBitmap.getWidth() != this.itemWidth ||
                                this.reflectionBitmap.getHeight() != this.itemHeight)
                        {
                            this.reflectionBitmap = Bitmap.createBitmap (this.itemWidth, this.itemHeight, this.bitmapConfig);
                            this.reflectionCanvas = new Canvas (this.reflectionBitmap);
                        }

                        this.reflectionCanvas.drawBitmap (holder.bitmap, 0, 0, this.reflectionPaint);

                        // Fade the reflection.
                        this.reflectionCanvas.drawRect (0, 0, this.itemWidth, this.itemHeight, this.reflectionFadePaint);

                        g.drawBitmap (this.reflectionBitmap, holder.reflectionMatrix, this.reflectionPaint);
                    }
                    catch (OutOfMemoryError e)
                    {
                        Log.e (LOG_TAG, "Out of memory", e);
                        // Don't draw reflections, if the device runs out of
                        // memory.
                        this.reflectionEnabled = false;
                        // With reflectionEnabled now false, later items in this frame and all
                        // later frames skip reflections.
                        this.reflectionBitmap = null;
                        this.reflectionCanvas = null;
                    }
                }

                // drawMatrix maps the bitmap's corners onto the quad set by setTransform, offsets
                // included.
                g.drawBitmap (holder.bitmap, holder.drawMatrix, this.itemPaint);
            }

            // If the buffer was dropped for lack of memory earlier in this frame, doubleBuffered
            // is already false and the transfer is skipped.
            if (this.doubleBuffered)
            {
                // Transfer the buffer to the canvas.
                canvas.drawBitmap (this.bufferBitmap, 0f, 0f, this.bufferTransferPaint);
            }

            // Schedule the next frame if items are animated.
            if (this.animatesItems && this.visibleItems.size() > 0 && this.animateInterval > 0)
                this.postInvalidateDelayed (this.animateInterval);
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // D-pad keys scroll an axis only when it has a real fling manager; otherwise they fall
        // through to the default handling. Up and left pass the negated invert flag while down and
        // right pass it unchanged, so setting a flag swaps that pair of keys.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            if (this.getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
            {
                this.getVerticalFlingManager().scroll (!this.verticalScrollInverted);
                return true;
            }

        break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (this.getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
            {
                this.getVerticalFlingManager().scroll (this.verticalScrollInverted);
                return true;
            }

        break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (this.getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
            {
                this.getHorizontalFlingManager().scroll (!this.horizontalScrollInverted);
                return true;
            }

        break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (this.getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
            {
                this.getHorizontalFlingManager().scroll (this.horizontalScrollInverted);
                return true;
            }

        break;
        }

        return super.onKeyDown (keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        // Releasing any key ends a key-driven scroll on either axis.
        if (this.getHorizontalFlingManager().getMode() == FlingManager.Mode.Scrolling)
            this.getHorizontalFlingManager().stopScrolling();

        if (this.getVerticalFlingManager().getMode() == FlingManager.Mode.Scrolling)
            this.getVerticalFlingManager().stopScrolling();

        // DPAD_CENTER clicks the selected item, or selects it if activateItem finds it is not the
        // selected one, unless suppressClick was set.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if (!this.suppressClick)
            {
                int selectedPosition = this.getSelectedItemPosition();
                ItemHolder selectedItem = this.getOrCreateItem (selectedPosition, false);
                if (selectedItem != null)
                    this.activateItem (selectedItem);
            }

            this.suppressClick = false;
        }

        // Releases are consumed on the same condition as the matching presses in onKeyDown.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (this.getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
                return true;
        break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (this.getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE)
                return true;
        break;
        }

        return super.onKeyUp (keyCode, event);
    }

    protected abstract void updatePositions ();

    public int getNextIndex (int index)
    {
        int adapterCount = this.getCount();
        int next;

        // Without wrapping, the last item in the direction of travel has no next item. Forwards
        // with 5 items, index 4 gives -1 and index 2 gives 3; backwards, index 3 gives (3 + 5 - 1)
        // % 5 = 2 and index 0 gives -1. With wrapping, forwards index 4 gives 0. An empty adapter
        // always gives -1.
        if (!this.wraps() && index == (this.forwards ? adapterCount - 1 : 0))
            next = -1;
        else
        {
            if (adapterCount > 0)
                next = ((this.forwards) ? (index + 1) : (index + adapterCount - 1)) % adapterCount;
            else
                next = -1;
        }

        return next;
    }

    public int getPreviousIndex (int index)
    {
        int adapterCount = this.getCount();
        int previous;

        // Mirror of getNextIndex. Forwards with 5 items, index 0 gives -1, or 4 when wrapping;
        // backwards, index 4 gives -1 and index 1 gives 2.
        if (!this.wraps() && index == (this.forwards ? 0 : adapterCount - 1))
            previous = -1;
        else
        {
            if (adapterCount > 0)
                previous = ((this.forwards) ? (index + adapterCount - 1) : (index + 1)) % adapterCount;
            else
                previous = -1;
        }

        return previous;
    }

    public int getCountToIndex (int fromIndex, int toIndex)
    {
        // Signed step count in the direction of travel. With wrapping it is reduced to the shorter
        // way around: with 10 items forwards, 8 to 1 gives -7 and then 3, 1 to 8 gives 7 and then
        // -3, and an exact half such as 0 to 5 becomes -5. Without wrapping the raw difference is
        // returned.
        int count = (this.forwards) ? (toIndex - fromIndex) : (fromIndex - toIndex);

        if (this.wraps())
        {
            int numPositions = this.getCount();

            // Adjust to be a positive number.
            if (count < 0)
                count += numPositions;

            // If the positions are closer going backwards, go backwards.
            if (count >= numPositions >> 1)
                count -= numPositions;
        }

        return count;
    }

    /**
     * Returns the maximum number of items less than index we should
     * theoretically be able to count through.
     */
    public int getPreviousItemCount (int index)
    {
        int previousItemCount;

        // -1 means unlimited because the view wraps; otherwise, with 10 items, index 3 has 3 items
        // before it going forwards and 6 going backwards.
        if (this.wraps())
            previousItemCount = -1;
        else
            previousItemCount = (this.forwards) ? index : this.getCount() - 1 - index;
        return previousItemCount;
    }

    /**
     * Returns the maximum number of items greater than index we should
     * theoretically be able to count through.
     */
    public int getNextItemCount (int index)
    {
        int nextItemCount;

        // With 10 items, index 3 has 6 items after it going forwards and 3 going backwards; -1
        // when the view wraps.
        if (this.wraps())
            nextItemCount = -1;
        else
            nextItemCount = (this.forwards) ? this.getCount() - 1 - index : index;
        return nextItemCount;
    }

    public int getIndex (int index, int count)
    {
        int resultIndex;
        int numPositions = this.getCount();

        // An index outside the adapter range, which covers every index when the adapter is empty,
        // yields INVALID_POSITION; a single item always maps to 0.
        if (index < 0 || index >= numPositions)
            resultIndex = INVALID_POSITION;
        else
        {
            if (numPositions == 1)
                resultIndex = 0;
            else
            {
                int remainder;
                // Reduces count into 0..n-1 without a negative modulo: with 5 items, count -2
                // gives 4 - ((4 + 2) % 5) = 3. A remainder over half the count is walked the other
                // way, so 3 > 2 becomes 2 steps through getPreviousIndex. Each step follows
                // forwards and wrapping; without wrapping, stepping past an end yields -1, which
                // ends the loop and is returned as the invalid position.
                if (count < 0)
                    remainder = numPositions - 1 - ((numPositions - 1 - count) % numPositions);
                else
                    remainder = count % numPositions;

                // Take shortest path around.
                if (remainder > numPositions >> 1)
                {
                    remainder = numPositions - remainder;
                    while (index >= 0 && --remainder >= 0)
                        index = this.getPreviousIndex (index);
                }
                else
                    while (index >= 0 && --remainder >= 0)
                        index = this.getNextIndex (index);

                resultIndex = index;
            }
        }

        return resultIndex;
    }

    protected void invalidateLayout ()
    {
        // Only flags the positions as stale; updatePositions runs at the next onDraw.
        this.layoutDirty = true;
        this.invalidate();
    }

    protected Bitmap createBitmap ()
    {
        // Bitmaps are shared if we're animating items, because the items
        // redraw every frame.
        Bitmap bitmap;

        // Sharing works because onDraw redraws each holder into the bitmap and composites it
        // before moving on to the next holder, so no holder needs its pixels to last.
        if (this.animatesItems)
        {
            if (this.cachedBitmap == null)
                this.cachedBitmap = Bitmap.createBitmap (this.itemWidth, this.itemHeight, this.bitmapConfig);

            bitmap = this.cachedBitmap;
        }
        else
            bitmap = Bitmap.createBitmap (this.itemWidth, this.itemHeight, this.bitmapConfig);

        return bitmap;
    }

    private void refreshItems (boolean forceClear)
    {
        // The adapter count may have changed, so the next getCount asks the adapter again.
        this.countValid = false;

        // Without stable ids an id may now belong to a different item, so all holders are reset;
        // with stable ids they are kept and, if redrawsOnChange is set, only marked for redraw.
        if (forceClear || this.adapter == null || !this.adapter.hasStableIds())
            // The data may have changed completely.
            this.clearItems (false);
        else if (this.redrawsOnChange)
            this.redrawItems();

        int totalItems = this.getCount();

        // Keeps the selection in range. A selection past the end moves to the last item, or to -1
        // when the adapter is now empty; with no selection and items present, item 0 is selected.
        // A valid selection is announced again only when its id changed or ids are unstable. The
        // setSelection calls here go to the subclass with animation on.
        if (this.selectedPosition >= totalItems)
            this.setSelection (totalItems - 1, true);
        else if (this.selectedPosition >= 0)
        {
            // Only send the event if the ID value has changed.
            long selectedId = this.getItemIdAtPosition (this.selectedPosition);
            if (this.selectedItemId != selectedId || !this.adapter.hasStableIds())
            {
                // We set the event data, but don't actually perform the activation
                // until the user hits the button.
                this.selectedItemId = selectedId;

                OnItemSelectedListener listener = this.getOnItemSelectedListener();
                if (listener != null)
                {
                    ItemHolder holder = this.getOrCreateItem (this.selectedPosition, false);
                    if (holder != null)
                        listener.onItemSelected (this, holder.view, holder.position, holder.itemId);
                    else
                        listener.onNothingSelected (this);
                }
            }
        }
        else if (totalItems > 0)
            this.setSelection (0, true);

        // The layout is always redone, since positions may now show different items.
        this.invalidateLayout();
    }

    protected void onDataSetChanged ()
    {
        this.refreshItems (false);
    }

    protected void onDataSetInvalidated ()
    {
        // Treated as a complete change, so every holder is reset.
        this.refreshItems (true);
    }

    protected void onSelectedIndexChanged (int index)
    {
        // Records a new selection; passing the current index again does nothing. When no holder
        // can be produced for the index, listeners get onNothingSelected.
        if (this.selectedPosition != index)
        {
            this.selectedPosition = index;
            if (this.selectedPosition >= 0 && this.adapter != null)
                this.selectedItemId = this.getItemIdAtPosition (this.selectedPosition);

            OnItemSelectedListener listener = this.getOnItemSelectedListener();
            if (listener != null)
            {
                ItemHolder holder = this.getOrCreateItem (this.selectedPosition, false);
                if (holder != null)
                    listener.onItemSelected (this, holder.view, holder.position, holder.itemId);
                else
                    listener.onNothingSelected (this);
            }
        }
    }

    protected void setFlingManagers (FlingManager horizontalFling, FlingManager verticalFling)
    {
        // Null stands for the no-op manager, so both fields stay non-null.
        if (horizontalFling == null)
            horizontalFling = FlingManager.NoOpFlingManager.INSTANCE;

        if (verticalFling == null)
            verticalFling = FlingManager.NoOpFlingManager.INSTANCE;

        if (this.horizontalFling != horizontalFling || this.verticalFling != verticalFling)
        {
            // The shared listener moves from the old managers to the new ones and then runs once,
            // so scrollState and the scroll listener reflect the new managers' modes straight
            // away.
            if (this.horizontalFling != null)
                this.horizontalFling.getObservers().remove (this.flingListener);

            if (this.verticalFling != null)
                this.verticalFling.getObservers().remove (this.flingListener);

            this.horizontalFling = horizontalFling;
            this.verticalFling = verticalFling;

            if (this.horizontalFling != null)
                this.horizontalFling.getObservers().add (this.flingListener);

            if (this.verticalFling != null)
                this.verticalFling.getObservers().add (this.flingListener);

            // Force this initial state to propagate.
            this.flingListener.onChanged2();
        }
    }

    protected FlingManager getHorizontalFlingManager ()
    {
        return this.horizontalFling;
    }

    protected FlingManager getVerticalFlingManager ()
    {
        return this.verticalFling;
    }

    public boolean inBounds (Position position)
    {
        // Tests the quad's offset bounding box against the view rectangle using strict
        // comparisons, so a box that ends exactly at x 0 or starts exactly at the width counts as
        // outside. Example: with width 480, corners spanning x -100..0 are out and -100..1 are in.
        int corner1X = position.corner1X + this.offsetX;
        int corner2X = position.corner2X + this.offsetX;
        int corner3X = position.corner3X + this.offsetX;
        int corner4X = position.corner4X + this.offsetX;

        int corner1Y = position.corner1Y + this.offsetY;
        int corner2Y = position.corner2Y + this.offsetY;
        int corner3Y = position.corner3Y + this.offsetY;
        int corner4Y = position.corner4Y + this.offsetY;

        int smallestX = (corner1X < corner2X ? corner1X : corner2X);
        smallestX = (smallestX < corner3X ? smallestX : corner3X);
        smallestX = (smallestX < corner4X ? smallestX : corner4X);

        int smallestY = (corner1Y < corner2Y ? corner1Y : corner2Y);
        smallestY = (smallestY < corner3Y ? smallestY : corner3Y);
        smallestY = (smallestY < corner4Y ? smallestY : corner4Y);

        int largestX = (corner1X >= corner2X ? corner1X : corner2X);
        largestX = (largestX >= corner3X ? largestX : corner3X);
        largestX = (largestX >= corner4X ? largestX : corner4X);

        int largestY = (corner1Y >= corner2Y ? corner1Y : corner2Y);
        largestY = (largestY >= corner3Y ? largestY : corner3Y);
        largestY = (largestY >= corner4Y ? largestY : corner4Y);

        return largestX > 0 && largestY > 0 && smallestX < this.getWidth() && smallestY < this.getHeight();
    }

    protected void setItemPositions (List<? extends Position> positions)
    {
        ItemHolder selectedItem;
        // Holders are matched to positions in two passes using visibleItems and scratchItems.
        // First, visible holders whose item id appears among the in-bounds positions move to
        // scratch, and all other visible holders are recycled. Then each sorted position gets its
        // holder from getOrCreateItem, which finds kept or cached holders by id and binds new
        // ones; each holder moves to scratch in sorted order with a fresh transform, so
        // visibleItems ends up in Position order.
        this.sortedPositions.clear();

        // Sort positions so that views further back are drawn before those in
        // front.  This ensures that items in front overlap those in back.
        for (Position position : positions)
            if (this.inBounds (position))
                this.sortedPositions.add (position);

        // Keep the items that are already visible.
        for (Position position : this.sortedPositions)
        {
            if (this.adapter == null)
                selectedItem = null;
            else
            {
                // Long boxes the id for the map lookup; a holder that is cached but not visible
                // does not count as kept here.
                Long itemId = this.getItemIdAtPosition (position.index);
                selectedItem = this.itemsById.get (itemId);
                if (selectedItem != null && !this.visibleItems.contains (selectedItem))
                    selectedItem = null;
            }

            if (selectedItem != null)
            {
                this.visibleItems.remove (selectedItem);
                this.scratchItems.add (selectedItem);
            }
        }

        // Anything left was visible before but has no position now; recycleItem detaches its view
        // and queues it as scrap while it stays findable by id.
        while (!this.visibleItems.isEmpty())
            this.recycleItem (this.visibleItems.get (0));

        // Swap the scratch item list with the visible items.
        LinkedList<ItemHolder> swap = this.visibleItems;
        this.visibleItems = this.scratchItems;
        this.scratchItems = swap;

        for (Position position : this.sortedPositions)
        {
            // With attach true, holders found in scrap or newly created are added to visibleItems
            // and their views attached; the remove below then moves them to scratch.
            selectedItem = this.getOrCreateItem (position.index, true);
            if (selectedItem != null)
            {
                // Set the transform for positioning and drawing.
                this.visibleItems.remove (selectedItem);
                this.scratchItems.add (selectedItem);

                selectedItem.setTransform (position.corner1X, position.corner1Y, position.corner2X,
                        position.corner2Y, position.corner3X, position.corner3Y, position.corner4X,
                        position.corner4Y, this.offsetX, this.offsetY);

                // Mirrors the quad below its bottom edge: the bottom corners stay put and each top
                // corner moves to the bottom y plus the item's height on that side. With top-left
                // (10, 20) and bottom-left (10, 100), the reflected top-left is (10, 180), so the
                // bitmap's top row lands 80 pixels below the bottom and the image is flipped.
                if (selectedItem.transformValid)
                {
                    // Calculate the reflection vectors.
                    // Starts with 0-1.
                    selectedItem.reflectionPoints[0] = selectedItem.dstPoints[0];
                    selectedItem.reflectionPoints[1] = selectedItem.dstPoints[7] +
                            (selectedItem.dstPoints[7] - selectedItem.dstPoints[1]);

                    // Starts with 2-3.
                    selectedItem.reflectionPoints[2] = selectedItem.dstPoints[2];
                    selectedItem.reflectionPoints[3] = selectedItem.dstPoints[5] +
                            (selectedItem.dstPoints[5] - selectedItem.dstPoints[3]);

                    // Starts with 4-5.
                    selectedItem.reflectionPoints[4] = selectedItem.dstPoints[4];

                    // Ends with 6-7.
                    selectedItem.reflectionPoints[7] = selectedItem.dstPoints[7];
                    selectedItem.reflectionPoints[6] = selectedItem.dstPoints[6];
                    selectedItem.reflectionPoints[5] = selectedItem.dstPoints[5];

                    selectedItem.reflectionMatrix.setPolyToPoly (selectedItem.srcPoints, 0,
                            selectedItem.reflectionPoints, 0, 4);
                }
            }
        }

        // Any holder not moved to scratch in the second pass is recycled as well.
        while (!this.visibleItems.isEmpty())
            this.recycleItem (this.visibleItems.get (0));

        // Swap the scratch item list with the visible items.
        swap = this.visibleItems;
        this.visibleItems = this.scratchItems;
        this.scratchItems = swap;

        // A list size is never below 0, so the initial -1 is replaced on the first layout and
        // never reaches the eviction formula.
        if (this.maxVisibleItems < this.visibleItems.size())
            this.maxVisibleItems = this.visibleItems.size();

        int vestigialPositionCount = this.scrapItems.size();
        // Evicts the oldest scrap holders so the cache holds at most maxVisibleItems +
        // maxCachedItems holders, limited by how many are in scrap. Example: 12 cached with
        // maxVisibleItems 7 and maxCachedItems 2 gives 3 evictions from the head of the queue; a
        // negative result evicts nothing.
        int maxStaleItems = this.itemsById.size() - this.maxVisibleItems - this.maxCachedItems;
        if (maxStaleItems > vestigialPositionCount)
            maxStaleItems = vestigialPositionCount;

        while (--maxStaleItems >= 0)
        {
            ItemHolder oldItem = this.scrapItems.remove();
            this.itemsById.remove (oldItem.itemId);
        }

        // Inform listeners of changes.
        int firstVisiblePosition = 0;
        int visibleItemCount = this.visibleItems.size();
        int totalItemCount = this.getCount();

        // The reported count is the span from the lowest to the highest visible position, not the
        // number of holders: positions 3, 4, 5 and 7 report first 3 and count 5. Any position
        // outside the adapter range reports 0 and 0.
        if (visibleItemCount > 0 && totalItemCount > 0)
        {
            firstVisiblePosition = Integer.MAX_VALUE;
            int lastVisiblePosition = -1;
            for (ItemHolder item : this.visibleItems)
            {
                firstVisiblePosition = (firstVisiblePosition > item.position) ? item.position :
                        firstVisiblePosition;
                lastVisiblePosition = (lastVisiblePosition < item.position) ? item.position : lastVisiblePosition;
            }

            if (firstVisiblePosition < 0 || lastVisiblePosition < 0 || firstVisiblePosition >= totalItemCount ||
                    lastVisiblePosition >= totalItemCount)
            {
                firstVisiblePosition = 0;
                visibleItemCount = 0;
            }
            else
                visibleItemCount = lastVisiblePosition - firstVisiblePosition + 1;
        }

        // onScroll fires only when one of the three values changed, with null for the view.
        if (this.firstVisiblePosition != firstVisiblePosition || this.visibleItemCount != visibleItemCount ||
                this.totalItemCount != totalItemCount)
        {
            this.firstVisiblePosition = firstVisiblePosition;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
            if (this.scrollListener != null)
                this.scrollListener.onScroll (null, this.firstVisiblePosition, visibleItemCount, totalItemCount);
        }
    }

    private void updateOffsets ()
    {
        // Maps the gravity bits to an origin: LEFT or TOP give 0, RIGHT or BOTTOM the full width
        // or height, and anything else the centre. With the default TOP | CENTER_HORIZONTAL on a
        // 480 by 320 view, the origin is (240, 0).
        if ((this.offsetBase & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
            this.offsetX = 0;
        else if ((this.offsetBase & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            this.offsetX = this.getWidth();
        else
            this.offsetX = this.getWidth() / 2;

        if ((this.offsetBase & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
            this.offsetY = 0;
        else if ((this.offsetBase & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
            this.offsetY = this.getHeight();
        else
            this.offsetY = this.getHeight() / 2;
    }

    private void recycleItem (ItemHolder item)
    {
        // The holder stays in itemsById with its bitmap, so a later layout can show it again
        // without rebinding; it goes to the tail of scrap, so it is the last to be evicted.
        this.visibleItems.remove (item);
        this.scrapItems.add (item);
        if (item.view != null)
            this.container.removeView (item.view);
    }

    private ItemHolder getOrCreateItem (int position, boolean attach)
    {
        ItemHolder resultItem = null;

        if (this.adapter != null)
        {
            try
            {
                // Lookup is by item id, so with stable ids a holder follows its item to a new
                // position. On a miss for an in-range position, a holder is taken from scrap or
                // created, bound through adapter.getView, cached under the id and appended to
                // scrap. The position is always updated, and attach moves the holder into
                // visibleItems. Out-of-memory and runtime errors, including ones the adapter
                // throws, are logged and give null.
                Long itemId = this.getItemIdAtPosition (position);
                resultItem = this.itemsById.get (itemId);
                if (resultItem == null && position >= 0 && position < this.getCount())
                {
                    ItemHolder targetItem = null;
                    int viewType = this.adapter.getItemViewType (position);

                    if (!this.scrapItems.isEmpty())
                    {
                        // Try to find a matching holder to recycle.
                        for (ItemHolder holder : this.scrapItems)
                            if (targetItem != null)
                            {
                                if (targetItem.viewType != viewType && holder.viewType == viewType)
                                    targetItem = holder;
                            }
                            else
                                targetItem = holder;

                        if (targetItem != null)
                        {
                            resultItem = targetItem;
                            this.scrapItems.remove (resultItem);
                            if (resultItem.viewType != viewType)
                            {
                                // Drop a view of the wrong type.
                                resultItem.view = null;
                            }
                            // Its old id no longer describes the holder, so the old map entry is
                            // removed before the holder is stored under the new id.
                            this.itemsById.remove (resultItem.itemId);
                        }
                    }

                    if (resultItem == null)
                        resultItem = new ItemHolder (this.createBitmap());

                    // A view kept because its type matched is offered to the adapter as
                    // convertView.
                    resultItem.view = this.adapter.getView (position, resultItem.view, this.container);
                    resultItem.viewType = viewType;
                    resultItem.itemId = itemId;
                    resultItem.markDirty();
                    resultItem.tag = resultItem; // Sentinel so the next draw sees a changed tag.

                    this.itemsById.put (itemId, resultItem);
                    // New holders are appended to scrap even when they are about to be attached,
                    // so unattached ones are cached like recycled holders.
                    this.scrapItems.add (resultItem);
                }

                if (resultItem != null)
                {
                    resultItem.position = position;
                    if (attach && !this.visibleItems.contains (resultItem))
                    {
                        this.scrapItems.remove (resultItem);
                        this.visibleItems.add (resultItem);
                        if (resultItem.view != null)
                            this.container.attachViewToParent (resultItem.view, 0, null);
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                Log.e (LOG_TAG, "Out of memory in getOrCreateItem()", e);
                resultItem = null;
            }
            catch (RuntimeException e)
            {
                Log.e (LOG_TAG, "Exception in getOrCreateItem()", e);
                resultItem = null;
            }
        }

        return resultItem;
    }

    private ItemHolder findItemAt (int x, int y)
    {
        ItemHolder selectedItem = null;
        // Returns the first hit in visibleItems order, which is the item drawn on top. Hits use
        // the axis-aligned bounds, so a point just outside a tilted quad's edge can still match.
        for (ItemHolder item : this.visibleItems)
            if (item.bounds.contains (x, y))
            {
                selectedItem = item;
                break;
            }

        return selectedItem;
    }

    private void activateItem (ItemHolder item)
    {
        // Only the selected item is clicked: performItemClick goes to the item click listener, and
        // if no listener handled it the view's own click runs. Touching any other item just
        // selects it, without animation.
        if (item.position == this.getSelectedItemPosition())
        {
            boolean handled = this.performItemClick (item.view, item.position, item.itemId);

            if (!handled && item.view != null)
                item.view.performClick();
        }
        else
            // Change positions.
            this.setSelection (item.position, false);
    }

    private void clearItems (boolean forceClear)
    {
        // Every visible holder joins scrap and the id map is emptied, so no holder can be found by
        // id any more and getOrCreateItem rebinds them by view type. Without forceClear the views
        // are kept for reuse as convertView; with it the views are dropped and the types set to
        // ITEM_VIEW_TYPE_IGNORE.
        this.scrapItems.addAll (this.visibleItems);
        this.visibleItems.clear();
        this.itemsById.clear();

        this.container.removeAllViews();
        for (ItemHolder holder : this.scrapItems)
        {
            holder.itemId = -1L;
            holder.tag = null;

            if (forceClear)
            {
                holder.viewType = AdapterView.ITEM_VIEW_TYPE_IGNORE;
                holder.view = null;
            }
        }
    }

    /**
     * Turns gesture detector callbacks into fling manager calls and item activation.
     */
    private final class GestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * Returns false, since onTouchEvent already returns true for the whole gesture.
         */
        @Override
        public final boolean onDown (MotionEvent event)
        {
            // Captured with onTouchEvent.
            return false;
        }

        @Override
        public final boolean onFling (MotionEvent eventDown, MotionEvent eventMove, float velocityX, float velocityY)
        {
            // Velocities are truncated to whole pixels per second before they reach each manager.
            Carousel.this.horizontalFling.fling (( int ) velocityX);
            Carousel.this.verticalFling.fling (( int ) velocityY);
            return false;
        }

        @Override
        public final void onLongPress (MotionEvent event)
        {
            // Stops any motion first. On the selected item the long-click listener runs, and the
            // view's own long click runs when there is no listener or it declines; on any other
            // item the pending long press is cancelled.
            if (!Carousel.this.flinging)
            {
                // Stop.
                Carousel.this.horizontalFling.fling (0);
                Carousel.this.verticalFling.fling (0);

                ItemHolder item = Carousel.this.findItemAt (( int ) event.getX(), ( int ) event.getY());
                if (item != null)
                {
                    if (item.position == Carousel.this.getSelectedItemPosition())
                    {
                        boolean handled = false;

                        OnItemLongClickListener listener = Carousel.this.getOnItemLongClickListener();
                        if (listener != null)
                            handled = listener.onItemLongClick (Carousel.this, item.view, item.position, item.itemId);

                        if (!handled && item.view != null)
                            item.view.performLongClick();
                    }
                    else
                        Carousel.this.cancelLongPress();
                }
            }
        }

        @Override
        public final boolean onScroll (MotionEvent eventDown, MotionEvent eventMove, float distanceX, float distanceY)
        {
            // A drag cancels any long press and marks the gesture as flinging, which stops a later
            // tap from activating an item.
            Carousel.this.cancelLongPress();
            Carousel.this.flinging = true;

            // The detector reports distance as previous position minus current, so the negated
            // whole part moves content with the finger, and the fraction carries over: distances
            // 0.6 then 0.7 give no drag at first, then drag(-1) with 0.3 kept.
            Carousel.this.scrollRemainderX += distanceX;
            Carousel.this.scrollRemainderY += distanceY;
            int ix = ( int ) Carousel.this.scrollRemainderX;
            int iy = ( int ) Carousel.this.scrollRemainderY;

            Carousel.this.scrollRemainderX -= ix;
            Carousel.this.scrollRemainderY -= iy;

            Carousel.this.horizontalFling.drag (-ix);
            Carousel.this.verticalFling.drag (-iy);
            return false;
        }

        @Override
        public final void onShowPress (MotionEvent event)
        {
            // No-op.
        }

        @Override
        public final boolean onSingleTapUp (MotionEvent event)
        {
            // A tap always stops motion; it activates the item under the finger only when nothing
            // was moving at the down event and no scroll occurred.
            Carousel.this.horizontalFling.fling (0);
            Carousel.this.verticalFling.fling (0);

            if (!Carousel.this.flinging)
            {
                ItemHolder item = Carousel.this.findItemAt (( int ) event.getX(), ( int ) event.getY());
                if (item != null)
                    Carousel.this.activateItem (item);
            }

            return true;
        }
    }
}
