/*
 * Interface for drag participants: getDragType reports one of the three DRAG_TYPE constants, and
 * both setters take a view with a Point offset.
 */
package com.philips.simplyshare.listener;

import android.graphics.Point;
import android.view.View;

public interface Draggable {
    public static final int DRAG_TYPE_NONE = -1;
    public static final int DRAG_TYPE_DEVICE = 1;
    public static final int DRAG_TYPE_RESOURCE = 2;

    public void setDragingViewInfo(View view, Point offset);

    public void setTargetViewInfo(View view, Point offset);

    int getDragType();
}
