/*
 * Lets this RelativeLayout item be long-pressed and dragged as a dimmed floating snapshot of
 * itself. Interception records each event so that the long click knows where the press is; the
 * long click builds a DragView and flags the MainLayout ancestor as dragging, and onTouchEvent
 * then moves the snapshot and reports the dragged view and raw pointer to the parent Draggable
 * until up or cancel. The parent and the MainLayout are found on the first layout pass. Through
 * IData it also holds the DataListItem it represents.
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
import android.widget.RelativeLayout;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

import java.util.ArrayList;

public class LargeViewImageItemLayout extends RelativeLayout implements Draggable,
		IData, View.OnLongClickListener {

	private static final String TAG = "LargeViewImageItemLayout";
	private Context mContext;
	private Draggable mParent;
	/**
	 * Fixed value reported through getDragType.
	 */
	private int dragType = 2;
	private DragView mDragView;
    private MainLayout mMainLayout;
    /**
     * Last event seen by onInterceptTouchEvent, read by onLongClick for the press position.
     */
    private MotionEvent currentMotionEvent;
    private DataListItem data;
    private ArrayList<DataListItem> datas;
    private View mDraggingView;
    /**
     * While true, onTouchEvent returns its own result rather than the RelativeLayout's.
     */
    private boolean isDragging;

    public LargeViewImageItemLayout(Context context) {
        super(context);
        this.mContext = context;
        setup();
    }

    public LargeViewImageItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setup();
    }

    public LargeViewImageItemLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        setup();
    }

    private void setup() {
        Log.i(TAG, "setup~~");
        // Registers this layout as its own long-click listener, so the view passed to onLongClick
        // is this layout.
        setOnLongClickListener(this);
    }
    
    /**
     * Searches up to 20 ancestors for a MainLayout and returns null if none is found; once vp
     * becomes null, getParent throws and the catch ends the search.
     */
    private MainLayout getMainLayout(){
        ViewParent vp = getParent();
        for (int i = 0; i < 20; i++) {
            try {
                if (vp instanceof MainLayout) {
                	vp = (MainLayout) vp;
                    return (MainLayout) vp;
                }
                vp = vp.getParent();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return null;
    }
    
    /**
     * x and y give the offset of the press inside view; the bitmap is copied before the drawing
     * cache is destroyed so it survives.
     */
    public void showDragView(View view, int x, int y){
        view.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        Canvas canvas = new Canvas(b);
        // Darkens the snapshot with black at alpha 80 out of 255.
        canvas.drawARGB(80, 0, 0, 0);
        
        mDragView = new DragView(mContext, b, x, y, 0, 0, b.getWidth(), b.getHeight());
        int[] position = new int[2];
        view.getLocationInWindow(position);
        // Places the snapshot at the view's window position plus the offset, which is the press
        // point.
        mDragView.show(this.getWindowToken(), position[0] + x, position[1] + y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // Raw screen coordinates, used both to move the snapshot and as the reported pointer.
        int xx = (int) event.getRawX();
        int yy = (int) event.getRawY();
        Point point = new Point();
        point.x = xx;
        point.y = yy;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        // A release with a snapshot present ends the drag and reports the drop point.
        case MotionEvent.ACTION_UP:
            if (mDragView != null) {
            	if(mMainLayout != null){
                    mMainLayout.setDragging(false);
            	}
                mDragView.remove();
                mDragView = null;
                
                // mParent comes from onLayout; the point is reported after the snapshot is gone.
                mParent.setDragingViewInfo(mDraggingView, point);
                isDragging = false;
                ret = true;
            }
            break;
        // Cancel removes the snapshot and reports nothing.
        case MotionEvent.ACTION_CANCEL:
            if (mDragView != null) {
            	if(mMainLayout != null){
                    mMainLayout.setDragging(false);
            	}
                mDragView.remove();
                mDragView = null;
            }
            isDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragView != null) {
            	if(mMainLayout != null){
                	mMainLayout.setDragging(true);
            	}
            	mDragView.move(xx, yy);
            	mParent.setDragingViewInfo(mDraggingView, point);
            	ret = true;
            }
            break;
        }
        // Without a drag the RelativeLayout handles the event; during one, every action returns
        // true.
        if(!isDragging){
        	return super.onTouchEvent(event);
        }else{
        	return ret;
        }
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The intercept decision stays with RelativeLayout; only the event is recorded.
		currentMotionEvent = ev;
		return super.onInterceptTouchEvent(ev);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	if(mParent==null){
    		// The direct parent has to implement Draggable for this cast to succeed; both lookups
    		// happen only while the fields are null.
    		mParent = (Draggable) getParent();
    	}
    	if(mMainLayout==null){
    		mMainLayout = getMainLayout();
    	}
    }

	/**
	 * Passes drag information on to the parent once onLayout has found it.
	 */
	@Override
	public void setDragingViewInfo(View view, Point pointer) {
        if(mParent != null){
        	mParent.setDragingViewInfo(view, pointer);
        }
	}

	@Override
	public void setTargetViewInfo(View view,Point pointer) {
	}

	@Override
	public int getDragType() {
		return dragType;
	}
	
	@Override
	public DataListItem getData() {
		return data;
	}

	@Override
	public void setData(DataListItem data) {
		this.data = data;
	}

	@Override
	public boolean onLongClick(View view) {
        // Coordinates come from the last intercepted event, since the long-click callback carries
        // none.
        int xx = (int) currentMotionEvent.getRawX();
        int yy = (int) currentMotionEvent.getRawY();
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        // Needs mMainLayout to have been found on layout; the offset is the press point minus this
        // view's window position.
        mMainLayout.setDragging(true);
        showDragView(view, xx - pos[0], yy - pos[1]);
        
        isDragging = true;
        mDraggingView = view;
		// Returning false leaves the long click unconsumed.
		return false;
	}
}
