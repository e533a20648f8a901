/*
 * Browse layouts; BrowseStyleManager dispatches on five of these seven values.
 */
package com.philips.simplyshare.builder;

public enum Order {
	ListView,AllPhotos,LargeView,Types,Categorys,Detail,Videos;
}
