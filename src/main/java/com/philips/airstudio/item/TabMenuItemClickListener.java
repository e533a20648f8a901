/*
 * Callback that reports which TabMenuItemView button was clicked.
 */
package com.philips.airstudio.item;

public interface TabMenuItemClickListener {

    void onClick(TabMenuItemView.TabItem tabItem);
}
