/*
 * List cell that holds one DataListItem and joins the drag chain by passing dragged-view updates
 * up to its parent, which is cached as a Draggable at the first layout.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

public class DragableFrameLayout extends FrameLayout implements Draggable ,IData{
    private static final String TAG = "DragableLinearLayout";
    
    private Context mContext;
    private Draggable mParent;
    
    /**
     * Fixed at 2, unlike the -1 that DragGalleryLayout reports.
     */
    private int dragType = 2;    
    private DataListItem data;
    
    public DragableFrameLayout(Context context) {
        super(context);
        mContext = context;
        setup();
    }
    
    public DragableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }
    
    private void setup(){
    }
    
    /**
     * The parent must implement Draggable; before the first layout, setDragingViewInfo has no
     * parent and does nothing.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mParent == null){
            mParent = (Draggable) getParent();
        }
    };

    @Override
    public void setDragingViewInfo(View draggingView,Point p ) {
        if(mParent != null){
            mParent.setDragingViewInfo(draggingView,p);
        }
    }

    /**
     * Target updates stop here and are not forwarded.
     */
    @Override
    public void setTargetViewInfo(View targetView , Point p) {
        return ;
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
}
