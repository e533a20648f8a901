/*
 * Linear layout that marks its subtree as a drag source of type 2 carrying a DataListItem. It
 * relays drag positions from its descendants to its Draggable parent, which it finds on the first
 * layout.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

public class DragableLinearLayout extends LinearLayout implements Draggable, IData {

    private final static String TAG = "DragableLinearLayout";

    private Context mContext;

    private Draggable mParent;

    /**
     * Returned by getDragType, and never changed in this class.
     */
    private int dragType = 2;

    private DataListItem data;

    public DragableLinearLayout(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public DragableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    private void setup() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The direct parent must implement Draggable, or the cast throws. The parent is cached
        // once and not looked up again.
        if (mParent == null) {
            mParent = (Draggable) getParent();
        }
    }

    @Override
    public void setDragingViewInfo(View draggingView, Point draggingPoint) {
        // Before the first layout, mParent is null and reports are dropped.
        if (mParent != null) {
            mParent.setDragingViewInfo(draggingView, draggingPoint);
        }
    }

    @Override
    public void setTargetViewInfo(View targetView, Point targetPoint) {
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
