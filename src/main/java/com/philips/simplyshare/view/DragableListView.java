/*
 * Adds two long-press drag modes to a list. Without a reorder listener it works like the grid
 * drag: a snapshot follows the finger, and each move and the final up are reported to mParent, the
 * Draggable grandparent. After setReorderListener, a long press hides the row and floats its
 * snapshot. onTouchEvent then tracks the adapter position under the finger, scrolls automatically
 * in the top and bottom thirds, and on up or cancel shows the row again and calls reorder with the
 * start and end positions. Both modes rely on currentMotionEvent, captured in
 * onInterceptTouchEvent, and on the nearest MainLayout ancestor to flag dragging.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.philips.simplyshare.listener.Draggable;

public class DragableListView extends ListView implements Draggable, AdapterView.OnItemLongClickListener {

    private final static String TAG = "DragableListView";

    private Draggable mParent;

    private MainLayout mMainLayout;
    private DragView mDragView;

    /**
     * 拖动的View的控制锁
     */
    private boolean isDragging;
    private View mDraggingView;

    /**
     * Set only by setReorderListener. It selects the reorder branch in onTouchEvent and
     * onItemLongClick.
     */
    private boolean isReorder;

    private OnReorderListener reorderListener;

    /**
     * Set by every long click in either mode and cleared after a reorder drop. Reorder handling
     * runs only while both this flag and isReorder are true.
     */
    private boolean isStartReorder;


    private Context mContext;

    /**
     * 记录拖动的View中的点击点的y坐标，与当前点的y坐标的差值
     */
    private int mDragPointY;

    /**
     * 记录当前点的y坐标与mRawY的差值
     */
    private int mCoordOffsetY;

    /**
     * Adapter position under the finger during a reorder drag. mFirstDragPosition keeps the
     * position where the drag began.
     */
    private int mDragPosition;

    private int mFirstDragPosition;


    /**
     * List height captured at drag start. mUpperBound and mLowerBound are its thirds and mark
     * where auto-scrolling begins.
     */
    private int mHeight;
    private int mUpperBound;
    private int mLowerBound;

    private int mItemHeightNormal;


    public DragableListView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public DragableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public DragableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        setOnItemLongClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mParent == null) {
            // Drag info goes to the grandparent, which must implement Draggable or the cast
            // throws.
            mParent = (Draggable) getParent().getParent();
        }
        if (mMainLayout == null) {
            mMainLayout = getMainLayout();
        }
    }

    public boolean isReorder() {
        return isReorder;
    }

    @Override
    public void setDragingViewInfo(View draggingView, Point draggingPoint) {
    }

    @Override
    public void setTargetViewInfo(View targetView, Point targetPoint) {
    }

    /**
     * Always -1 for this list.
     */
    public int getDragType() {
        return -1;
    }

    private MotionEvent currentMotionEvent;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        currentMotionEvent = ev;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // Reorder handling applies only after a long click in reorder mode; every other event
        // takes the plain drag path.
        if (isReorder && isStartReorder) {
            int action = event.getAction();
            switch (action) {
                // Up and cancel both commit the move: the snapshot is removed, the row is shown
                // again and the listener is told the move. So a cancelled gesture still reorders
                // to the last row under the finger.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDragging();
                    if (reorderListener != null) {
                        reorderListener.reorder(mFirstDragPosition, mDragPosition);
                    }
                    isStartReorder = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int rX = (int) event.getRawX();
                    int rY = (int) event.getRawY();
                    if (mDragView != null) {
                        mDragView.move(rX, rY);
                    }

                    // Hit-tests the raw y against each child's window rectangle. A result of -1
                    // (between rows or outside them) leaves the target position unchanged and
                    // skips scrolling for this event.
                    int itemnum = getItemForPosition(rY);
                    if (itemnum >= 0) {
                        if (action == MotionEvent.ACTION_DOWN ||
                                (itemnum != mDragPosition)) {
                            mDragPosition = itemnum;
                        }
                        // Scroll speed comes from the local y. With a height of 600 the bounds are
                        // 200 and 400: y 550 (past 500) gives 16, y 450 gives 4, y 80 (under 100)
                        // gives -16 and y 150 gives -4. The middle third does not scroll.
                        int speed = 0;
                        if (y > mLowerBound) {
                            if (y > (mHeight + mLowerBound) / 2) {
                                speed = 16;
                            } else {
                                speed = 4;
                            }
                        } else if (y < mUpperBound) {
                            if (y < mUpperBound / 2) {
                                speed = -16;
                            } else {
                                speed = -4;

                            }
                        }
                        if (speed != 0) {
                            // Scrolls by placing the row at the list middle speed pixels above
                            // where it sits, which moves content up for a positive speed and down
                            // for a negative one. If the middle point hits a divider, a point one
                            // divider plus 64 px lower is tried instead.
                            int ref = pointToPosition(0, mHeight / 2);
                            if (ref == AdapterView.INVALID_POSITION) {
                                //we hit a divider or an invisible view, check somewhere else
                                ref = pointToPosition(0, mHeight / 2 + getDividerHeight() + 64);
                            }
                            // The child index is the adapter position minus the first visible
                            // position. The result is null if the fallback lookup also fails, and
                            // then no scroll happens.
                            View v = getChildAt(ref - getFirstVisiblePosition());

                            if (v != null) {
                                int pos = v.getTop();
                                setSelectionFromTop(ref, pos - speed);
                            }
                        }
                    }
                    break;
            }
            // ListView still gets the event after the reorder handling.
            result = super.onTouchEvent(event);
        } else {
            // Plain drag path, as in the grid view. On up, the snapshot is removed and the final
            // point reported; on move, the snapshot moves and the point is reported. Cancel is not
            // handled here.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Point draggingPoint = new Point();
            draggingPoint.x = x;
            draggingPoint.y = y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mDragView != null) {
                        if (mMainLayout != null) {
                            mMainLayout.setDragging(false);
                        }
                        mDragView.remove();
                        mDragView = null;
                        mParent.setDragingViewInfo(mDraggingView, draggingPoint);
                        isDragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragView != null) {
                        if (mMainLayout != null) {
                            mMainLayout.setDragging(true);
                        }
                        mDragView.move(x, y);
                        mParent.setDragingViewInfo(mDraggingView, draggingPoint);
                    }
                    break;
            }
            // While isDragging is set, events are consumed so the list does not scroll under the
            // drag.
            result = isDragging ? true : super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Same snapshot as the grid: the drawing cache is copied and darkened with alpha 0x50, then
     * shown at the view's window location plus the touch offset.
     */
    public void showDragView(View view, int x, int y) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0x50, 0x00, 0x00, 0x00);

        mDragView = new DragView(mContext, bitmap, x, y, 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        int[] mLocationInScreen = new int[2];
        view.getLocationInWindow(mLocationInScreen);
        x = mLocationInScreen[0] + x;
        y = mLocationInScreen[1] + y;
        mDragView.show(getWindowToken(), x, y);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reorder mode returns true to consume the long click; the plain drag returns false.
        boolean result = true;
        int x = (int) currentMotionEvent.getRawX();
        int y = (int) currentMotionEvent.getRawY();
        int[] mLocationInScreen = new int[2];
        view.getLocationInWindow(mLocationInScreen);
        mMainLayout.setDragging(true);
        isStartReorder = true;
        if (isReorder) {
            int touchY = (int) currentMotionEvent.getY();
            if (position != INVALID_POSITION) {
                view.setVisibility(View.INVISIBLE);
                mDraggingView = view;
                // mDragPointY is the touch offset inside the row (local y minus the row top), and
                // mCoordOffsetY is the gap between raw and local y. For example, raw 500, local
                // 300 and row top 250 give 50 and 200.
                mDragPointY = touchY - view.getTop();
                int mY = (int) currentMotionEvent.getRawY();
                mCoordOffsetY = mY - touchY;
                showDragView(view, x - mLocationInScreen[0], y - mLocationInScreen[1]);
                mDragPosition = position;
                mFirstDragPosition = mDragPosition;
                // The scroll bounds are thirds of the current height, so 600 gives 200 and 400.
                mHeight = getHeight();
                mUpperBound = mHeight / 3;
                mLowerBound = mHeight * 2 / 3;
                // Cleared so this event is not used again; the next long click needs a freshly
                // intercepted event.
                currentMotionEvent = null;
            }
        } else {
            result = false;
            showDragView(view, x - mLocationInScreen[0], y - mLocationInScreen[1]);
            isDragging = true;
            mDraggingView = view;
        }
        return result;
    }

    private MainLayout getMainLayout() {
        ViewParent vp = getParent();
        try {
            for (int i = 0; i < 20; i++) {
                if (vp instanceof MainLayout) {
                    return (MainLayout) vp;
                } else {
                    vp = vp.getParent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the adapter position, not the child index, of the first child whose window rectangle
     * contains y at the child's horizontal centre, so only y decides. Returns -1 if no child
     * matches.
     */
    private int getItemForPosition(int y) {
        Rect rect;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v != null) {
                rect = getViewRect(v);
                int x = rect.left + v.getMeasuredWidth() / 2;
                if (rect.contains(x, y)) {
                    int position = getPositionForView(v);
                    return position;
                }
            }
        }
        return -1;
    }

    /**
     * Uses window coordinates plus the measured size, so it matches positions taken with
     * getLocationInWindow.
     */
    private Rect getViewRect(View v) {
        Rect result = new Rect();
        int[] location = new int[2];
        v.getLocationInWindow(location);
        result.left = location[0];
        result.top = location[1];
        result.right = location[0] + v.getMeasuredWidth();
        result.bottom = location[1] + v.getMeasuredHeight();
        return result;
    }

    /**
     * mMainLayout is used without a null check, so onLayout must already have found a MainLayout
     * ancestor.
     */
    private void stopDragging() {
        if (mDragView != null) {
            mDragView.remove();
            mDragView = null;
        }
        if (mDraggingView != null) {
            mDraggingView.setVisibility(View.VISIBLE);
        }
        mMainLayout.setDragging(false);
    }


    /**
     * Registering a listener is the only way to turn on reorder mode. Passing null still turns it
     * on, but no callback is made.
     */
    public void setReorderListener(OnReorderListener reorderListener) {
        isReorder = true;
        this.reorderListener = reorderListener;
    }


    /**
     * reorder gets mFirstDragPosition and the last mDragPosition. The two can be equal when the
     * row is dropped where it started.
     */
    public interface OnReorderListener {
        /**
         * 释放拖动时，拖动到目标位置
         *
         * @param oldPosition 原位置
         * @param newPosition 现位置
         */
        void reorder(int oldPosition, int newPosition);
    }
}
