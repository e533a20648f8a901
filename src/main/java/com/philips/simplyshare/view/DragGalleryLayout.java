/*
 * Horizontal device strip built on Gallery. It draws its children shifted vertically, more
 * strongly near the center, and reports the selected item's bookmark to a scroll listener. On a
 * bottom strip, a vertical swipe becomes a drag of an enlarged snapshot. Touches are taken from
 * the children at the down event: dispatchTouchEvent arms a 200 ms long-press timer, onScroll
 * chooses between starting a drag and a speed-capped horizontal scroll, and onTouchEvent moves or
 * drops the floating DragView. Drag positions go to the parent, which must be a MainLayout
 * implementing Draggable and is cached during onLayout; setDragingViewInfo passes positions down
 * to every child. Layout params, gravity and the vertical shift depend on the type, margin and
 * connection state set by the owner.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.philips.airstudio.R;
import com.philips.simplyshare.listener.Draggable;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.listenter.ShorterLongClickListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.list.ListItem;

public class DragGalleryLayout extends Gallery implements Draggable {
    private final static String TAG = "DragGalleryLayout";
    
    /**
     * Pixel threshold shared by two checks: moving more than this on either axis cancels the
     * pending long press, and a scroll whose horizontal delta stays under it can start a vertical
     * drag.
     */
    private static final int TOUCH_MOVE_SLOP = 20;
    
    /**
     * Placement modes read by updateStyle and transformImageBitmap; any other value leaves the
     * layout params unchanged and applies no translation.
     */
    public final static int TYPE_TOP = 1;
    public final static int TYPE_BOTTOM = 2;
    
    private static final int log_type = 2;
    
    /**
     * Static, so every instance shares the values most recently loaded in setup; they cap the
     * per-child offset in getMoveDownRange for the connected and unconnected states.
     */
    private static int MAX_DOWN;
    private static int UNCONNECT_MAX_DOWN;
    
    private int dragType = -1;
    
    /**
     * Largest horizontal distance, in pixels, handed to Gallery per onScroll callback; larger
     * deltas are clamped to plus or minus this value.
     */
    private static final int STRENGTH = 50;
    
    /**
     * Milliseconds during which onDraw stops reporting the selected bookmark after
     * updataScrollTime is called.
     */
    public static final int UN_SCROLL_TIME = 1000;
    
    private Context mContext;
    private int mType = 1;
    
    private Draggable mParent;
    
    private Camera mCamera = new Camera();
    
    /**
     * Child being dragged; set when onScroll starts a drag, kept after the drop, and sent with
     * each position report.
     */
    private View mDraggingView;
    
    /**
     * Floating snapshot window, non-null from showDragView until an up or cancel event removes it.
     */
    private DragView mDragView;
    
    private int mWidth;
    private int mHeight;
    private Rect mRect = new Rect();
    
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    
    private boolean isConnected;
    
    private int margin;
    
    private boolean isPad;
    
    /**
     * Non-zero while the suppression window from updataScrollTime is open; a background thread
     * resets it to zero when the window ends.
     */
    private long unScrollTime;
    
    /**
     * Down-event position in view coordinates, compared with later move events to decide whether
     * the finger has left the slop area.
     */
    private int mLastMotionX;
    private int mLastMotionY;
    private boolean isMoved;
    /**
     * Posted on each down that lands on a child and removed on a move past the slop or on up; when
     * it runs, it fires the custom long-click listener.
     */
    private Runnable mLongPressRunnable;
    private View  longPressView;
    private ShorterLongClickListener myLongClickListener;  
    


    
    public DragGalleryLayout(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public DragGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public DragGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }
    
    /**
     * Width is 80 percent of the screen and height a fixed dimension; updateStyle uses both to
     * build the layout params.
     */
    private void setup(){
        // ViewGroups skip onDraw by default, and the arrow updates and bookmark reports happen
        // there.
        setWillNotDraw(false);
        setSpacing((int) mContext.getResources().getDimension(R.dimen.device_spacing));
        setFocusable(false);
        setFocusableInTouchMode(false);
        mWidth = ComputeTool.computePercentOfScreenWidth(mContext, 80);
        mHeight = (int) mContext.getResources().getDimension(R.dimen.device_gallery_height);
        isPad = ComputeTool.isPad(mContext);
        MAX_DOWN =(int) mContext.getResources().getDimension(R.dimen.MAX_DOWN);
        UNCONNECT_MAX_DOWN =(int) mContext.getResources().getDimension(R.dimen.UNCONNECT_MAX_DOWN);
        Log.i(TAG, "MAX_DOWN:" + MAX_DOWN + " ,UNCONNECT_MAX_DOWN:" + UNCONNECT_MAX_DOWN);
        
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Cancels the framework's pending long press first, so the built-in long press
                // does not also fire for this touch.
                cancelLongPress();
                performMyLongClick();
            }
        };
    }
    
    /**
     * Recomputes the width in case the screen width changed, then replaces the layout params; the
     * alignment rules only apply if the parent is a RelativeLayout. A top strip aligns to the
     * parent's top with the margin above it, and a bottom strip to the parent's bottom with the
     * margin below.
     */
    public void updateStyle() {
        mWidth = ComputeTool.computePercentOfScreenWidth(mContext,
                80);
        switch (mType) {
            case (TYPE_TOP):
                setGravity(Gravity.TOP);
                RelativeLayout.LayoutParams lpTopGallery = new RelativeLayout.LayoutParams(
                        mWidth, mHeight);
                lpTopGallery.addRule(RelativeLayout.ALIGN_PARENT_TOP, 
                                     RelativeLayout.TRUE);
                lpTopGallery.addRule(RelativeLayout.CENTER_HORIZONTAL, 
                                     RelativeLayout.TRUE);
                lpTopGallery.setMargins(0, margin, 0, 0);
                setLayoutParams(lpTopGallery);
                break;
            case (TYPE_BOTTOM):
                setGravity(Gravity.BOTTOM);
                RelativeLayout.LayoutParams lpBottomGallery = new RelativeLayout.LayoutParams(
                        mWidth, mHeight);
                lpBottomGallery.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 
                                     RelativeLayout.TRUE);
                lpBottomGallery.addRule(RelativeLayout.CENTER_HORIZONTAL, 
                                     RelativeLayout.TRUE);
                lpBottomGallery.setMargins(0, 0, 0, margin);
                setLayoutParams(lpBottomGallery);
                break;
        }
    }
    
    /**
     * Stores the edge margin and reapplies the layout params at once.
     */
    public void setMaring(int maring) {
        this.margin = maring;
        updateStyle();
    }
    
    /**
     * Gives each child a pure matrix transform built from its distance to the center; returning
     * true tells Gallery to apply it.
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        transformImageBitmap(child, t, getMoveDownRange(child));
        return true;
    }
    
    /**
     * Only the magnitude of the offset is used: top strips translate by the negative value and
     * bottom strips by the positive one, so the two types shift children in opposite vertical
     * directions. save and restore stop one child's translation from carrying into the next.
     */
    private void transformImageBitmap(View child, Transformation t,
            int rotationAngle) {
        mCamera.save();
        Matrix imageMatrix = t.getMatrix();
        int rotation = Math.abs(rotationAngle);
        switch (mType) {
        case (TYPE_TOP):
            mCamera.translate(0, -rotation, 0);
            break;
        case (TYPE_BOTTOM):
            mCamera.translate(0, rotation, 0);
            break;
        }
        mCamera.getMatrix(imageMatrix);
        mCamera.restore();
    }

    /**
     * True when items exist before the first visible one, which makes the left arrow visible.
     */
    public boolean isHideLeftChild() {
        return getFirstVisiblePosition() > 0;
    }
    
    /**
     * Any failure, such as no adapter being set yet, counts as nothing hidden on the right.
     */
    public boolean isHideRightChild() {
        try {
            return getLastVisiblePosition() < getAdapter().getCount() - 1;
        } catch (Throwable e) {
            return false;
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (Exception e) {
            Log.e(TAG, "##onLayout: super.onLayout Exception");
            e.printStackTrace();
        }
        if (mParent == null){
            mParent = (Draggable) getParent();
        }
        getRect();
    };
    
    private OnDeviceScrollListener listener;
    /**
     * Runs on every frame, so during a scroll the listener can hear about the selected bookmark
     * many times. Reporting is skipped while the updataScrollTime window is open. The selected
     * view must implement IData and expose a data item, a list item and a bookmark; a missing link
     * anywhere in that chain means no callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        updateButtonVisible();
        if (listener != null && unScrollTime <= 0){
        	 View selectedView = getSelectedView();
        	 IData data = null;
             boolean isData = selectedView instanceof IData;
             if (isData){
                 data = (IData) selectedView;
             } else if (isData == false){
                 OurLog.error(TAG, "selectedView: data is null");
             } else {
                 OurLog.error(TAG, "selectedView:"+ selectedView.toString());
             }
        	 if(data != null){
        		 DataListItem dataItem = data.getData();
            	 if(dataItem != null){
            		 ListItem item = dataItem.getListItem();
            		 if(item != null){
            			 Bookmark bm = item.getBookmark();
            			 if(bm != null){
            				 listener.onScroll(bm);
            			 }
            		 }
            	 }
             }
        }
        super.onDraw(canvas);
    }
    
    /**
     * Handles long-press timing before normal dispatch: a down outside every child skips the
     * timer, and a down on a child posts the runnable for 200 ms later. Example: a finger that
     * goes down at (100, 40) and moves to (125, 42) passes the 20 px slop on x, so the timer is
     * removed and no long click fires. Lifting the finger before 200 ms also removes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                longPressView = getChildByX(x);
                if (longPressView == null){
                    return super.dispatchTouchEvent(ev);
                }
                
                mLastMotionX = x;
                mLastMotionY = y;
                isMoved = false;
                postDelayed(mLongPressRunnable, 200);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (!isMoved
                        && (Math.abs(mLastMotionX - x) > TOUCH_MOVE_SLOP || Math
                                .abs(mLastMotionY - y) > TOUCH_MOVE_SLOP)) {
                    isMoved = true;
                    removeCallbacks(mLongPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Claims every gesture at its down event, so children never receive touches and all events,
     * including a drag, reach onTouchEvent here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }
    
    /**
     * Uses raw screen coordinates because the drag view floats in its own window. While a DragView
     * exists, a move marks the MainLayout parent as dragging and sends it the position. An up
     * clears the flag, removes the view and reports the drop point once more; a cancel removes the
     * view without reporting. While the parent reports dragging, events are consumed so the
     * Gallery does not scroll under the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        Point p = new Point();
        p.x = x;
        p.y = y;
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragView != null) {
               	 	((MainLayout)mParent).setDragging(true);
                    mDragView.move(x, y);
                    mParent.setDragingViewInfo(mDraggingView,p);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragView != null) {
                    ((MainLayout)mParent).setDragging(false);
                    mDragView.remove();
                    mDragView = null;
                    mParent.setDragingViewInfo(mDraggingView,p);
                };
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragView != null) {
                    ((MainLayout)mParent).setDragging(false);
                    mDragView.remove();
                    mDragView = null;
                }
                break;
        }
        
        if (((MainLayout)mParent).isDragging()){
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }
    
    public int getType() {
        return mType;
    }
    
    public void setType(int type) {
        this.mType = type;
        updateStyle();
    }
    
    /**
     * Snapshots the view through its drawing cache, which is turned off and destroyed right after,
     * then scales the snapshot by 1.5. The grab point is scaled by the same factor so the same
     * spot stays under the finger. Example: a 100 x 60 child grabbed at (50, 30) yields a 150 x 90
     * bitmap with grab point (75, 45), shown at the child's window position plus (75, 45).
     */
    public void showDragView(View v, int registrationX, int registrationY) {
        Bitmap b;
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();
        b = Bitmap.createBitmap(bitmap);
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        
        Matrix matrix = new Matrix();
        matrix.setScale(1.5f, 1.5f);
        registrationX *= 1.5;
        registrationY *= 1.5;
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                b.getHeight(), matrix, true);
        mDragView = new DragView(mContext, b, registrationX, registrationY, 0,
                0, b.getWidth(), b.getHeight());
        
        int viewLocations[] = new int[2];
        v.getLocationInWindow(viewLocations);
        
        int x = viewLocations[0] + registrationX;
        int y = viewLocations[1] + registrationY;
        
        mDragView.show(this.getWindowToken(), x, y);
    }
    
    /**
     * Reads the current parent directly rather than the cached mParent.
     */
    public Draggable getFatherDragable(){
    	return (Draggable)getParent();
    }

    public View getDragingView() {
        return mDraggingView;
    }
    
    public void setDragingView(View draggingView) {
        this.mDraggingView = draggingView;
    }
    
    /**
     * The offset grows as a child nears the center: the child's width is divided by its signed
     * distance from the strip center and multiplied by MAX_DOWN. The result is capped at three
     * quarters of MAX_DOWN when connected, or at UNCONNECT_MAX_DOWN otherwise. Example: width 100,
     * center 200 px left of the strip center, MAX_DOWN 40 and connected gives 100/200*40 = 20,
     * under the cap of 40/4*3 = 30. A centered child divides by zero in float, giving infinity,
     * which casts to Integer.MAX_VALUE and is clamped to the cap.
     */
    public int getMoveDownRange(View child){
        try {

            int offCenter= getWidth() / 2 - (child.getLeft() + child.getWidth() / 2);
            int range = (int) (((float) child.getMeasuredWidth() / offCenter ) * MAX_DOWN);
            int max_down = MAX_DOWN;
            if (isConnected){
            	max_down = max_down/4*3;
            }else{
            	max_down = UNCONNECT_MAX_DOWN;
            }
            if (Math.abs(range)  > (max_down)){
                if(range < 0 ){
                    range = -(max_down);
                } else {
                    range = max_down;
                }
            }
            
            return range;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Gallery's gesture handling calls this with per-event deltas. On a bottom strip, a step whose
     * vertical delta exceeds a quarter of the strip height, while the horizontal delta stays under
     * the slop, starts a drag of the child under the original down position, held at its center.
     * Later steps like that are consumed without scrolling. Otherwise the horizontal delta is
     * capped, so 80 is passed on as 50 and -80 as -50.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
    		float distanceY) {
    	if (this.mType == TYPE_BOTTOM && Math.abs(distanceY) > mHeight / 4 && Math.abs(distanceX) < TOUCH_MOVE_SLOP) {
    		if (mDragView == null) {
    			int x = (int) e1.getRawX();
    			
    			View childView = getTouchActionDownChild(x);
    			
    			if (childView != null) {
    				mDraggingView = childView;
    				showDragView(mDraggingView,
    						mDraggingView.getMeasuredWidth() / 2,
    						mDraggingView.getMeasuredHeight() / 2);
    			}
    		}
    		return true;
    	} else {
    		if (Math.abs(distanceX) > STRENGTH){
    			if (distanceX > 0){
    				distanceX = STRENGTH;
    			} else {
    				distanceX = -STRENGTH;
    			}
    		}
    		return super.onScroll(e1, e2, distanceX, distanceY);
    	}
    }

    /**
     * Broadcasts the dragged view and point to every current child; each child must implement
     * Draggable or the cast throws.
     */
    @Override
    public void setDragingViewInfo(View draggingView, Point p) {
        int count = this.getChildCount();
        for (int i = 0; i < count; i ++){
            Draggable dragable = (Draggable) this.getChildAt(i);
            if (dragable != null){
                dragable.setDragingViewInfo(draggingView, p);
            }
        }
    }

    /**
     * Target updates go upward only, to the cached parent, and are dropped before the first
     * layout.
     */
    @Override
    public void setTargetViewInfo(View targetView, Point p) {
        if(mParent != null){
            mParent.setTargetViewInfo(targetView, p);
        }
    }

    /**
     * Stays at -1 for this strip because nothing assigns it.
     */
    @Override
    public int getDragType() {
        return dragType ;
    }
    
    /**
     * Bounds in window coordinates, built from the measured size. The same Rect instance is
     * returned and overwritten on every call and every layout, so a caller that keeps it should
     * copy it.
     */
    public Rect getRect(){
        int location[] = new int[2];
        this.getLocationInWindow(location);
        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = location[0] + this.getMeasuredWidth();
        mRect.bottom = location[1] + this.getMeasuredHeight();
        return mRect;
    }
    
    /**
     * Matches by the bookmarks' string forms. Only laid-out children are searched, so an item
     * scrolled out of view is not found and null is returned. Each child must be a DeviceItemView.
     */
    public DeviceItemView getChildByBookmark(Enums.Bookmark bookmark) {
		int count = getChildCount();
        for (int i = 0; i < count; i++) {
            DeviceItemView item = (DeviceItemView) getChildAt(i);
            if (item != null) {
                DataListItem data = item.getData();
                if (data != null) {
                    ListItem si = data.getListItem();
                    if (si != null) {
                        Enums.Bookmark bm = si.getBookmark();
                        String a = bm.toString();
                        String b = bookmark.toString();
                        if (a.equals(b)) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
	}
    
    /**
     * Same search as the Bookmark overload, comparing the caller's string with each child's
     * bookmark string.
     */
    public DeviceItemView getChildByBookmark(String bookmarks) {
		int count = getChildCount();
        for (int i = 0; i < count; i++) {
            DeviceItemView item = (DeviceItemView) getChildAt(i);
            if (item != null) {
                DataListItem data = item.getData();
                if (data != null) {
                    ListItem si = data.getListItem();
                    if (si != null) {
                        Enums.Bookmark bm = si.getBookmark();
                        String a = bm.toString();
                        String b = bookmarks;
                        if (a.equals(b)) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
	}
    
    /**
     * Uses the children's left and right edges in this view's coordinates, both ends inclusive,
     * and returns the first child whose span contains x.
     */
    private View getChildByX(int x){
        View child ; 
        final int count = getChildCount();
        for (int i = 0;i < count; i++){
            child = getChildAt(i);
            final int l = child.getLeft();
            final int r = child.getRight();
            if (x >= l && x <= r ){
                return child;
            }
        }
        return null;
    }
    
    /**
     * After moving the selection, refreshes the arrows and reports the new bookmark at once,
     * without the suppression window that onDraw checks; the selected view is cast straight to
     * IData.
     */
    @Override
    public void setSelection(int position, boolean animate) {
    	super.setSelection(position, animate);
    	updateButtonVisible();
       if (listener != null){
            IData data = (IData) this.getSelectedView();
            if(data != null){
            	DataListItem dataItem = data.getData();
            	if(dataItem != null){
            		ListItem item = dataItem.getListItem();
            		if(item != null){
            			 Bookmark bm = item.getBookmark();
            			 if(bm != null){
            				 listener.onScroll(bm);
            			 }
            		 }
            	 }
            }
       }
    }
    
    /**
     * Same follow-up as the two-argument overload.
     */
    @Override
    public void setSelection(int position) {
    	super.setSelection(position);
    	updateButtonVisible();
    	if (listener != null){
            IData data = (IData) this.getSelectedView();
            if(data != null){
            	DataListItem dataItem = data.getData();
            	if(dataItem != null){
            		ListItem item = dataItem.getListItem();
            		if(item != null){
            			 Bookmark bm = item.getBookmark();
            			 if(bm != null){
            				 listener.onScroll(bm);
            			 }
            		 }
            	 }
            }
       }
    }
    
    /**
     * Does nothing until both arrow buttons are given; INVISIBLE rather than GONE keeps the
     * buttons' space in the layout.
     */
    private void updateButtonVisible() {
        if(mLeftButton == null || mRightButton == null) {
            return;
        }
        if(isHideLeftChild()) {
            mLeftButton.setVisibility(View.VISIBLE);
        } else {
            mLeftButton.setVisibility(View.INVISIBLE);
        }
        if(isHideRightChild()) {
            mRightButton.setVisibility(View.VISIBLE);
        } else {
            mRightButton.setVisibility(View.INVISIBLE);
        }
        
    }

    public void setLeftButton(ImageButton left) {
        mLeftButton = left;
    }
    
    public void setRightButton(ImageButton right) {
        mRightButton = right;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Only changes the offset cap in getMoveDownRange; it does not request a redraw by itself.
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
    
    /**
     * Opens the onDraw suppression window: sets the counter, then an AsyncTask background thread
     * sleeps for the window and clears it.
     */
    public void updataScrollTime(){
    	unScrollTime = UN_SCROLL_TIME;
    	new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try{
					Thread.sleep(UN_SCROLL_TIME);
				}catch (Exception e) {
				}
				unScrollTime = 0;
				return null;
			}
    		
    	}.execute();
    }
    
    /**
     * Compares x with each child's window position and measured width, excluding both edges, and
     * returns the first match.
     */
    private View getTouchActionDownChild(int x){
		int count = getChildCount();
        int location[] = new int[2];
        for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child != null) {
				child.getLocationInWindow(location);
				int width = child.getMeasuredWidth();
				if (x > location[0]  && x < location[0] + width) {
					return child;
				}
			}
		}
        return null;
	}
    
    /**
     * Steps the selection one item at a time instead of jumping: the position difference between
     * the selected view and the target sets how many DPAD key presses to send, and in which
     * direction. Any running earlier task is cancelled first. Presses come from onProgressUpdate
     * on the UI thread, 200 ms apart; for example, selected position 2 and target 5 gives three
     * right presses over about 600 ms. Equal positions start nothing, and false is returned only
     * when setup throws.
     */
    private AsyncTask<Void, Void, Void> smoothSelectionTask;
    private final static int SMOOTHLY_SELECTION_TIME = 200;
    public boolean smoothlySelect(final View view){
    	try{
    		final View actionSelectedView = getSelectedView();
    		final int currentPostion = getPositionForView(actionSelectedView);
    		final int needSelectPostion = getPositionForView(view);
    		final int distance = needSelectPostion - currentPostion;
    		if(smoothSelectionTask != null) {
    		    if(smoothSelectionTask.getStatus() == AsyncTask.Status.RUNNING) {
    		        smoothSelectionTask.cancel(true);
    		    }
    		}
    		if(distance > 0){
    			smoothSelectionTask = new AsyncTask<Void, Void, Void>(){
    				@Override
    				protected Void doInBackground(Void... params) {
    					try{
    						for (int i = 0; i < Math.abs(distance) ; i++) {
    						    publishProgress();
    							Thread.sleep(SMOOTHLY_SELECTION_TIME);
    						}
    					}catch (Exception e) {
    					}
    					return null;
    				}
    				@Override
    				protected void onProgressUpdate(Void... values) {
    				    Log.e(TAG, "--->");
                        onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null); 
    				}
    			};
    			smoothSelectionTask.execute();
    		}else if(distance < 0){
    			smoothSelectionTask = new AsyncTask<Void, Void, Void>(){
    				@Override
    				protected Void doInBackground(Void... params) {
    					try{
    						for (int i = 0; i < Math.abs(distance) ; i++) {
    						    publishProgress();
    							Thread.sleep(SMOOTHLY_SELECTION_TIME);
    						}
    					}catch (Exception e) {
    					}
    					return null;
    				}
    				@Override
    				protected void onProgressUpdate(Void... values) {
                        onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null); 
    				}
    			};
    			smoothSelectionTask.execute();
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    		return false;
		}
    	return true;
    }
    
    public void setDeviceScrollListener(OnDeviceScrollListener listener) {
        this.listener = listener;
    }
    
    /**
     * Receives the selected item's bookmark from onDraw and from both setSelection overloads.
     */
    public interface OnDeviceScrollListener {
        public void onScroll(Bookmark bookmark);
    }
    
    /**
     * Passes the pressed child and its adapter position to the listener, then forgets the child;
     * errors thrown by the listener are swallowed.
     */
    private void performMyLongClick() {
        try {
            if (myLongClickListener != null) {
                myLongClickListener.onItemLongClick(longPressView,
                        this.getPositionForView(longPressView));
            }
            longPressView = null;
        } catch (Exception e) {
        }
    }
    
    public void setMyLongClickListener(ShorterLongClickListener listener) {
        myLongClickListener = listener; 
    }
    
    
}
