/*
 * Relative layout that acts as a drag source of type 2 carrying a DataListItem. It forwards drag
 * reports to its Draggable parent, which it records during layout.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.philips.simplyshare.listener.Draggable;
import com.philips.twonky.pojo.DataListItem;

public class DragableRelativeLayout extends RelativeLayout implements Draggable, IData {

    private final static String TAG = "DragableRelativeLayout";

    private Context mContext;

    private Draggable mParent;

    /**
     * Returned by getDragType, and fixed at 2 here, as in the linear layout variant.
     */
    private int dragType = 2;

    private DataListItem data;

    public DragableRelativeLayout(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public DragableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public DragableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are laid out only when the parent is Draggable. Under any other parent,
        // super.onLayout is skipped and mParent stays null, so drag reports are dropped.
        if (getParent() != null && getParent() instanceof Draggable) {
            super.onLayout(changed, left, top, right, bottom);
            if (mParent == null) {
                mParent = (Draggable) getParent();
            }
        }
    }

    @Override
    public void setDragingViewInfo(View draggingView, Point draggingPoint) {
        // Passes a descendant's drag position upward unchanged. No target handling happens here,
        // since setTargetViewInfo is empty.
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
