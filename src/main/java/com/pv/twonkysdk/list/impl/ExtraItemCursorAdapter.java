package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.pv.twonkysdk.list.ExtraItemInfo;

import java.util.HashMap;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MetadataCursor;

/**
 * Adapter that mixes normal cursor rows with rows that have no bookmark and with registered extra
 * rows, each with its own view type.
 */
public final class ExtraItemCursorAdapter extends SimpleCursorAdapter {

	public static interface MetadataProvider {

		ImageCache2 metadataAt(int pos);

	}

	/**
	 * Binds a view on the list to item metadata.
	 */
	public static interface ItemBinder {

		boolean bindView(ImageCache2 metadata, View view);

	}

	/**
	 * View types 0 and 1 are fixed for normal and bookmark-less rows, so extra items are numbered
	 * from viewTypeOffset + 1 upward.
	 */
	private static int viewTypeOffset = 1;

	private Context context;
	private int layoutResId;

	private HashMap<Integer, View> viewsByPosition = new HashMap<Integer, View>();
	private HashMap<Integer, ItemBinder> binders = new HashMap<Integer, ItemBinder>();
	private HashMap<String, ExtraItemInfo> extraItems = new HashMap<String, ExtraItemInfo>();

	private View currentView;

	public ExtraItemCursorAdapter(Context context, int layout, int layoutResId, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		currentView = null;
		int itemType = getItemViewType(position);
		switch (itemType) {
			case 0:
				// normal entry
				View superView;
				// A convert view is reused only if this adapter cached it for a normal row; any
				// other recycled view is passed as null so that a new one is built.
				superView = super.getView(position, (!viewsByPosition.containsValue(convertView) ? null : convertView),
						parent);
				currentView = superView;
				if (currentView != null) {
					for (int id : binders.keySet()) {
						View view = currentView.findViewById(id);
						if (view != null) {
							ItemBinder binder = binders.get(id);
							if (binder != null && getCursor() instanceof CacheCursor
									&& binder.bindView(((CacheCursor) getCursor()).getCurrentItem(), view)) {
								// forcefully update the tag
								bumpViewTag();
							}
						}
					}
				}
				// view cache
				View cachedView = currentView;
				// A view is kept under one position only: if it was cached under another position,
				// that entry is dropped before the view is stored under the new one.
				for (int viewPos : viewsByPosition.keySet()) {
					View other = viewsByPosition.get(viewPos);
					if (other == cachedView) {
						if (viewPos == position) {
							// same position, return immediately
							return currentView;
						}
						// Removing during the key-set loop is only safe because the loop breaks
						// right after.
						viewsByPosition.remove(viewPos);
						break;
					}
				}
				viewsByPosition.put(position, cachedView);
				break;
			case 1:
				// item without bookmark
				if (convertView != null) {
					// view reuse, no need to update
					currentView = convertView;
				} else {
					currentView = View.inflate(context, layoutResId, null);
				}
				break;
			default:
				// extra item
				ExtraItemInfo itemInfo = null;
				// This finds the extra item whose view type matches; if none matches, itemInfo
				// ends up null.
				for (String bmark : extraItems.keySet()) {
					itemInfo = extraItems.get(bmark);
					if (itemInfo.getViewType() == itemType) {
						break;
					}
					itemInfo = null;
				}
				if (convertView != null) {
					// view reuse
					currentView = convertView;
				} else {
					// new view
					currentView = View.inflate(context, itemInfo.getLayoutId(), null);
					currentView.setId(itemInfo.getId());
				}
				// process view
				if (itemInfo.getManager() != null && itemInfo.getManager().onManageExtraItem(currentView, itemInfo)) {
					// forcefully update the tag
					bumpViewTag();
				}
				break;
		}
		return currentView;
	}

	/**
	 * The type depends on the row's "nmc:bookmark" value. Null means 1, a registered bookmark
	 * means its extra type, and any other value means 0.
	 */
	public final int getItemViewType(int position) {
		// determine type by the item's bookmark
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String bookmark = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
		int type = 1; // no bookmark
		if (bookmark != null && extraItems.containsKey(bookmark)) {
			type = extraItems.get(bookmark).getViewType();
		} else if (bookmark != null) {
			type = 0; // normal item
		}
		return type;
	}

	/**
	 * The count must cover the highest type that addExtraItem assigns. For example, with 2 extras
	 * the types are 0 to 3 and the count is 4.
	 */
	public final int getViewTypeCount() {
		// normal + no bookmark + additional items
		return viewTypeOffset + extraItems.size() + 1;
	}

	public final boolean isEnabled(int position) {
		// determine type by the item's bookmark
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String bookmark = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
		if (bookmark != null && extraItems.containsKey(bookmark)) {
			return extraItems.get(bookmark).isEnabled();
		}
		return super.isEnabled(position);
	}

	/**
	 * This returns false because some rows, such as disabled extras, cannot be selected.
	 */
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Registers an item binder.
	 * 
	 * 
	 * @param id View ID.
	 * @param binder A view binder object.
	 */
	public final void addBinder(int id, ItemBinder binder) {
		binders.put(new Integer(id), binder);
	}

	/**
	 * Adds an extra list item.
	 * 
	 * 
	 * @param extraItemInfo Extra item information holder.
	 */
	public final void addExtraItem(ExtraItemInfo extraItemInfo) {
		if (extraItemInfo == null) {
			throw new NullPointerException("Extra item info can't be null.");
		}
		// The next view type is assigned from the current size, so the first extra gets 2 and the
		// second gets 3. Re-adding an existing bookmark replaces its entry and keeps its type
		// number.
		ExtraItemInfo existing = extraItems.get(extraItemInfo.getBookmark().toString());
		extraItemInfo.setViewType(existing != null ? existing.getViewType() : viewTypeOffset + extraItems.size() + 1);
		extraItems.put(extraItemInfo.getBookmark().toString(), extraItemInfo);
	}

	/**
	 * Rebinds the cached views with metadata from the given provider.
	 */
	public final void rebindViews(MetadataProvider metadataProvider) {
		int index;
		// Every cached view is rebound from the provider using the position it was cached under.
		for (Integer pos : viewsByPosition.keySet()) {
			index = pos.intValue();
			ImageCache2 metadata = metadataProvider.metadataAt(index);
			currentView = viewsByPosition.get(pos);
			// rebind cached view contents
			if (metadata != null && currentView != null) {
				View container = currentView;
				// cached views found, bump the tag and update view contents
				for (int id : binders.keySet()) {
					View view = container.findViewById(id);
					if (view != null) {
						ItemBinder binder = binders.get(id);
						// Unlike getView, there is no null check on the binder here.
						if (binder.bindView(metadata, view)) {
							// forcefully update the tag
							bumpViewTag();
						}
					}
				}
			}
		}

	}

	/**
	 * When the binder is an ImageTextViewBinder, its change events also bump the tag of whichever
	 * view is current.
	 */
	public final void setViewBinder(final ViewBinder viewBinder) {
		super.setViewBinder(viewBinder);
		// bump the tag whenever the binder reports a change
		if (viewBinder instanceof MetadataCursor.ImageTextViewBinder) {
			((MetadataCursor.ImageTextViewBinder) viewBinder).getListeners().add(new MetadataCursor.ImageTextViewBinder.ChangeListener() {
				public final void onChanged() {
					bumpViewTag();
				}
			});
		}
	}

	/**
	 * The integer tag works as a change counter on the view. The first change sets it to 0, and
	 * later changes add 1 each time.
	 */
	private void bumpViewTag() {
		if (currentView != null) {
			if (currentView.getTag() != null && currentView.getTag() instanceof Integer) {
				currentView.setTag(Integer.valueOf(((Integer) currentView.getTag()).intValue() + 1));
			} else {
				currentView.setTag(Integer.valueOf(0));
			}
		}
	}

}
