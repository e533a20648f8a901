/*
 * Turns a long-pressed grid cell into a floating drag image that follows the finger and reports
 * its position upward. onInterceptTouchEvent keeps the latest event so that onItemLongClick can
 * read where the press happened. The long click builds the snapshot through showDragView, sets
 * isDragging and remembers the cell. onTouchEvent then moves the snapshot on each move and removes
 * it on up or cancel. Each move and the final up pass the cell and the raw screen point to
 * mParent, the Draggable found in onLayout, and set the dragging flag on the nearest MainLayout
 * ancestor.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

public class DragableGridView extends GridView implements Draggable, IData, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = "DragableGridView";

    private Draggable mParent;

    private MainLayout mMainLayout;
    private DragView mDragView;

    private boolean isDragging;

    private Context mContext;

    private View mDraggingView;

    /**
     * Fixed at -1, and nothing in this class changes it, so getDragType returns -1.
     */
    private int dragType = -1;

    public DragableGridView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public DragableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public DragableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        setOnItemLongClickListener(this);
        setOnItemClickListener(this);
    }

    /**
     * Walks up at most 20 ancestors looking for a MainLayout. If the chain ends first, calling
     * getParent on null throws, the exception is caught and null is returned, the same result as
     * after 20 misses.
     */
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

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Both lookups wait for the first layout, when the view is attached. The direct parent
        // must implement Draggable, or the cast throws ClassCastException.
        if (mParent == null) {
            mParent = (Draggable) getParent();
        }
        if (mMainLayout == null) {
            mMainLayout = getMainLayout();
        }
    }

    /**
     * Last event seen by onInterceptTouchEvent. onItemLongClick reads its raw coordinates, so an
     * intercepted event must come before any long click.
     */
    private MotionEvent currentMotionEvent;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        currentMotionEvent = ev;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared without masking, so only plain up, cancel and move are handled.
        // Raw coordinates are used because the drag image is placed in the window, not inside this
        // grid.
        int action = event.getAction();
        boolean result = true;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        Point draggingPoint = new Point();
        draggingPoint.x = x;
        draggingPoint.y = y;
        switch (action) {
            // Up ends a drag only if a snapshot exists: the snapshot is removed and the final
            // point goes to the parent as the drop location. With no snapshot, isDragging keeps
            // its value.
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
            // Cancel throws away the snapshot without reporting a final point to the parent.
            case MotionEvent.ACTION_CANCEL:
                if (mDragView != null) {
                    if (mMainLayout != null) {
                        mMainLayout.setDragging(false);
                    }
                    mDragView.remove();
                    mDragView = null;
                }
                isDragging = false;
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
            default:
                break;
        }
        // While dragging, every event is consumed here, so the grid neither scrolls nor fires
        // clicks; otherwise GridView handles the event as usual.
        return isDragging ? result : super.onTouchEvent(event);
    }

    @Override
    public void setDragingViewInfo(View draggingView, Point draggingPoint) {
        if (mParent != null) {
            mParent.setDragingViewInfo(draggingView, draggingPoint);
        }
    }

    @Override
    public void setTargetViewInfo(View targetView, Point targetPoint) {
    }

    public int getDragType() {
        return dragType;
    }

    public DataListItem getData() {
        return null;
    }

    public void setData(DataListItem data) {
    }

    /**
     * Takes a snapshot of the view through its drawing cache and copies the bitmap before the
     * cache is destroyed, then darkens the copy with translucent black (alpha 0x50). x and y
     * arrive as the touch offset inside the view. Adding the view's window location back gives the
     * display point: a cell at 100 with offset 200 is shown at 300.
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
        Log.i(TAG, "onItemLongClick~~");
        // The press offset inside the cell is the raw position minus the cell location, so
        // showDragView keeps the finger on the same spot of the snapshot. mMainLayout is used
        // without a null check, so onLayout must already have found one.
        int x = (int) currentMotionEvent.getRawX();
        int y = (int) currentMotionEvent.getRawY();
        int[] mLocationInScreen = new int[2];
        view.getLocationInWindow(mLocationInScreen);
        mMainLayout.setDragging(true);
        showDragView(view, x - mLocationInScreen[0], y - mLocationInScreen[1]);
        isDragging = true;
        mDraggingView = view;
        // Returns false, so the AdapterView treats the long click as not consumed.
        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.i(TAG, "onItemClick");
        // Each tap sets a fixed semi-transparent ARGB background on the tapped cell.
        view.setBackgroundColor(0x9fff8c00);
    }
}
