/*
 * A Gallery whose items can be long-pressed and then dragged as a dimmed floating snapshot. Each
 * event passing through interception is recorded so the long-click handler knows where the press
 * is; the long click builds a DragView, flags the MainLayout ancestor as dragging, and from then
 * on onTouchEvent moves the snapshot and reports the dragged item and raw pointer to the parent
 * Draggable on each move and on release. The parent and the MainLayout are found on the first
 * layout pass, so a drag needs one first. Selecting through the overload that takes a Browse
 * passes the selected item's data to it.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

import java.io.Serializable;
import java.util.ArrayList;

public class LargeViewGalleryLayout extends Gallery implements Draggable,
		IData, AdapterView.OnItemLongClickListener, Serializable {

	private static final String TAG = "LargeViewGalleryLayout";
	private Context mContext;
	private Draggable mParent;
	/**
	 * Fixed value reported through getDragType.
	 */
	private int dragType = 2;
	private DragView mDragView;
    private MainLayout mMainLayout;
    /**
     * Last event seen by onInterceptTouchEvent; onItemLongClick reads its raw coordinates.
     */
    private MotionEvent currentMotionEvent;
    private DataListItem data;
    private ArrayList<DataListItem> datas;
    private View mDraggingView;
    /**
     * True from a long click until the drag ends on up or cancel; while it is true, onTouchEvent
     * returns its own result instead of letting the Gallery scroll.
     */
    private boolean isDragging;
    private Handler handler = new Handler();

    public LargeViewGalleryLayout(Context context) {
        super(context);
        this.mContext = context;
        setup();
    }

    public LargeViewGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setup();
    }

    public LargeViewGalleryLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        setup();
    }

    private void setup() {
        Log.i(TAG, "setup~~");
        this.setOnItemLongClickListener(this);
    }
    
    /**
     * Climbs at most 20 ancestors looking for a MainLayout and returns null if none is found; past
     * the root vp becomes null, getParent then throws, and the catch ends the loop.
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
    
    public void showDragView(View view, int x, int y){
        view.setDrawingCacheEnabled(true);
        // The bitmap is copied out of the drawing cache before the cache is turned off and
        // destroyed, so the snapshot still exists after the cache is gone.
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        Canvas canvas = new Canvas(b);
        // Paints black at alpha 80 out of 255 over the copy to darken it.
        canvas.drawARGB(80, 0, 0, 0);
        
        // x and y are the touch offset inside the pressed view, handed to DragView along with the
        // full bitmap size.
        mDragView = new DragView(mContext, b, x, y, 0, 0, b.getWidth(), b.getHeight());
        int[] position = new int[2];
        view.getLocationInWindow(position);
        // Window position of the view plus the offset gives the press point: a view at (100, 400)
        // pressed at offset (20, 30) shows at (120, 430).
        mDragView.show(this.getWindowToken(), position[0] + x, position[1] + y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // Screen coordinates of the touch, used both to move the snapshot and as the point
        // reported to the parent.
        int xx = (int) event.getRawX();
        int yy = (int) event.getRawY();
        Point point = new Point();
        point.x = xx;
        point.y = yy;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        // A release ends the drag only if a snapshot exists; otherwise the Gallery handles it as
        // usual.
        case MotionEvent.ACTION_UP:
            if (mDragView != null) {
            	if(mMainLayout != null){
                    mMainLayout.setDragging(false);
            	}
                mDragView.remove();
                mDragView = null;
                
                // The final drop point goes to the parent after the snapshot is removed; mParent
                // is the one found in onLayout.
                mParent.setDragingViewInfo(mDraggingView, point);
                isDragging = false;
                ret = true;
            }
            break;
        // Cancel removes the snapshot without reporting any position.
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
        // Outside a drag the Gallery handles the event; during one, every action returns true.
        if(!isDragging){
        	return super.onTouchEvent(event);
        }else{
        	return ret;
        }
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records the event but leaves the intercept decision to the Gallery.
		currentMotionEvent = ev;
		return super.onInterceptTouchEvent(ev);
	}

    @Override
    public void setSelection(int position, boolean animate) {
    	super.setSelection(position, animate);
    }
    
    Browse view;
    
    /**
     * After selecting, if the selected child implements IData, its item becomes this gallery's
     * data and is sent to view, which must be set through the two-argument overload beforehand.
     */
    @Override
    public void setSelection(int position) {
    		Log.i(TAG, "setSelection:"+position);
        	super.setSelection(position);
        	if(getSelectedView() instanceof IData){
            	IData data = (IData)getSelectedView();
            	if(data != null){
            		this.data = data.getData();
            		view.setLargeViewBigImage(this.data);
            	}
            }
    }
    /**
     * Stores the Browse target first so that the selection just made can be passed to it.
     */
    public void setSelection(int position,Browse view) {
    	this.view = view;
    	setSelection(position);
    	
    }
    
    
    /**
     * Both lookups run only while their fields are null; the parent is cast to Draggable, so this
     * gallery has to sit directly inside a Draggable.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	if(mParent==null){
    		mParent = (Draggable) getParent();
    	}
    	if(mMainLayout==null){
    		mMainLayout = getMainLayout();
    	}
    }

	/**
	 * Forwards drag information to the parent once onLayout has found it.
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
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
        // Uses the last intercepted event because the long-click callback carries no coordinates.
        int xx = (int) currentMotionEvent.getRawX();
        int yy = (int) currentMotionEvent.getRawY();
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        // mMainLayout must have been found on layout before the first long press.
        mMainLayout.setDragging(true);
        // Turns the raw press into an offset inside the item: a raw press at (250, 500) on an item
        // at (200, 450) gives (50, 50).
        showDragView(view, xx - pos[0], yy - pos[1]);
        
        isDragging = true;
        mDraggingView = view;
		// Returning false leaves the long click unconsumed.
		return false;
	}
	
	
}
