package com.pv.twonkysdk.list;

import android.view.View;

import com.pv.twonkysdk.Enums;

/**
 * Settings for an extra, non-data item in a list, such as a header, and the manager that fills its
 * view.
 */
public class ExtraItemInfo {
	
	/**
	 * A manager for extra list items (like a graphical header).
	 */
	public interface ExtraItemManager {
		public boolean onManageExtraItem(View itemView, ExtraItemInfo itemData);
	}
	
	private Enums.Bookmark bookmark;
	private int layoutId;
	private boolean enabled = false;
	private ExtraItemManager manager;
	private int viewType = 0;

	/**
	 * Creates a new extra item data.
	 * @param bookmark
	 * 		The bookmark of the extra item. Must not be <code>null</code>.
	 * @param layoutId
	 * 		Identifies the layout resource that will be used to display the extra item. Must be &gt; 0.
	 * @param enabled
	 * 		If this flag has a true value this extra item is visible in the list.
	 * @param manager
	 * 		The manager for displaying content in the extra item view.
	 */
	public ExtraItemInfo(Enums.Bookmark bookmark, int layoutId, boolean enabled, ExtraItemManager manager) {
		// Check inputs
		if (null == bookmark) {throw new NullPointerException("Bookmark can't be null.");}
		// Zero and negative values are rejected because they cannot name a layout resource.
		if (layoutId <= 0) {throw new IllegalArgumentException("Layout ID must be > 0.");}
		
		this.bookmark = bookmark;
		this.layoutId = layoutId;
		this.enabled = enabled;
		this.manager = manager;
	}

	public Enums.Bookmark getBookmark() {
		return bookmark;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public ExtraItemManager getManager() {
		return manager;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * This ID is used for item reuse in an adapter that has more than one view type.
	 * @return The view type ID.
	 */
	public int getViewType() {
		return viewType;
	}
	
	/**
	 * Should differ between extra items with different layouts so adapter view reuse does not mix
	 * them.
	 */
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	/**
	 * Returns the ID of this extra item.
	 * @return The ID of this extra item.
	 */
	public int getId() {
		// The ID is the identity hash code unless hashCode() is overridden, so it is not
		// guaranteed unique across instances.
		return hashCode();
	}
	
}
