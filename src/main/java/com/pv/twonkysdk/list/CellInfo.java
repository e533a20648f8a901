package com.pv.twonkysdk.list;

import android.view.View;

import com.pv.twonkysdk.Enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides data needed to display the content of all cells in a list.
 */
public class CellInfo {
	
	/**
	 * Implementing classes can modify the content of a list item's cell view.
	 */
	public interface ViewManager {
		/**
		 * In this method the implementing class can modify the cell view of an item.
		 * @param list The list containing the item.
		 * @param item The item to manage.
		 * @param cellView The cell view.
		 * @return <code>true</code> if the method did all necessary updates to the cell view/layout.
		 * <code>false</code> if the method decides not to do anything.
		 */
		public boolean onManageView(ManagedList list, ListItem item, View cellView);
	}
	
	/**
	 * Maps {@link Enums.MetadataKey} keys to {@link View} IDs.
	 */
	private Map<Enums.MetadataKey, Integer> propertyViews = new HashMap<Enums.MetadataKey, Integer>();

	private ViewManager viewManager;

	/**
	 * The list of View IDs that are managed by the {@link ViewManager}.
	 */
	private List<Integer> managedViews = new ArrayList<Integer>();

	private int cellLayout;
	private int loadingLayout;


	/**
	 * properties and viewIds are paired by index, e.g. properties[1] maps to viewIds[1]. If either
	 * array is null no mapping is made and no error is thrown; unequal lengths throw
	 * IllegalArgumentException. A duplicate property keeps the last view ID given for it.
	 */
	public CellInfo(int cellLayout, int loadingLayout, Enums.MetadataKey[] properties, int[] viewIds) {
		this.cellLayout = cellLayout;
		this.loadingLayout = loadingLayout;
		if (properties != null && viewIds != null) {
			if (properties.length != viewIds.length) {
				throw new IllegalArgumentException("Property and view array length didn't match.");
			} else {
				for (int i = 0; i < properties.length; i++) {
					this.propertyViews.put(properties[i], viewIds[i]);
				}
			}
		}
	}

	/**
	 * Sets the {@link ViewManager} to be used by this list.
	 * @param viewManager The view manager.
	 * @param viewIDs The IDs of views that are managed by the {@link ViewManager}.
	 */
	public void setViewManager(ViewManager viewManager, int[] viewIDs) {
		// Each call appends to the managed view IDs rather than replacing them, so earlier IDs
		// stay listed even when the manager changes. viewIDs must not be null.
		this.viewManager = viewManager;
		for (int id : viewIDs) {
			managedViews.add(new Integer(id));
		}
	}

	public int getCellLayout() {
		return cellLayout;
	}

	public int getLoadingLayout() {
		return loadingLayout;
	}

	/**
	 * Returns the live map, so changes by the caller affect this CellInfo.
	 */
	public Map<Enums.MetadataKey, Integer> getPropertyViews() {
		return propertyViews;
	}

	public ViewManager getViewManager() {
		return viewManager;
	}

	public List<Integer> getManagedViews() {
		return managedViews;
	}
	
}
