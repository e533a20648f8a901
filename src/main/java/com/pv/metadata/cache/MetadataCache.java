/*
 * Keeps an index-addressed cache of image metadata items for a list view, loads missing ranges and
 * bitmaps through queued fetchers, and reports changes to registered CacheListener observers.
 * Reads such as getItem or getItemProperty find the gap around the requested index with
 * computeRange, queue a fetcher from createFetcher, and mark those indices pending with null map
 * entries. startFetchers runs the queues in strict order: command fetchers, then data fetchers,
 * then bitmap fetchers, each under its own active-count cap. The onFinished, onCanceled and
 * onError callbacks remove the fetcher, update size and placeholders, notify listeners and start
 * the next fetchers. Changes to the item map and size are funnelled through runOnUiThread, which
 * runs them inline on the main thread or queues them for a main-looper drain.
 */
package com.pv.metadata.cache;

import android.app.ActivityManager;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.pv.utils.Log;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import pelmelix.bitmapcache.BitmapVersion;
import pelmelix.bitmapcache.ImageCache2;
import fetch.BitmapFetcher;
import fetch.Fetcher;
import fetch.ResizeFetcher;

public class MetadataCache extends Observable<MetadataCache.CacheListener> implements Fetcher.Observer2 {
	
	/**
	 * Decides whether an item may enter the cache; canAddItem2 rejects an item as soon as any
	 * registered filter returns false.
	 */
	public interface ItemFilter {
		public boolean accept(ImageCache2 item);
	}
	
	/**
	 * Accepts or rejects an item by comparing one metadata property with a fixed value, ignoring
	 * case on both sides, including the regex pattern itself.
	 */
	public static final class MetadataPropertyFilter implements ItemFilter {

		public enum MatchType {
			EQUALS,
			CONTAINS,
			STARTS_WITH,
			ENDS_WITH,
			REGEX
		}
		
		private String property;
		private String value;
		private MatchType matchType;
		/**
		 * When true an item passes only if it matches; when false the result is inverted, so it
		 * passes only if it does not match.
		 */
		private boolean matchValue;
		/**
		 * Returned when the item lacks the property or its value is null, so the filter can let
		 * such items through or drop them.
		 */
		private boolean passUnknown;
		
		public MetadataPropertyFilter(String property, MatchType matchType, String value, boolean matchValue, boolean passUnknown) {
			this.property = property;
			this.value = value;
			this.matchType = matchType;
			this.matchValue = matchValue;
			this.passUnknown = passUnknown;
		}
		
		/**
		 * Example: property set to a name, CONTAINS "abc", matchValue false; a value "xABCx"
		 * lowercases to "xabcx", contains "abc", so the item is rejected.
		 */
		@Override
		public final boolean accept(ImageCache2 item) {
			if (item.contains(property)) {
				String metadataValue = item.getValue(property);
				if (metadataValue != null) {
					metadataValue = metadataValue.toLowerCase();
					switch (matchType) {
					case EQUALS:
						if (metadataValue.equals(value.toLowerCase())) {
							return matchValue;
						} else {
							return matchValue ? false : true;
						}
					case CONTAINS:
						if (metadataValue.contains(value.toLowerCase())) {
							return matchValue;
						} else {
							return matchValue ? false : true;
						}
					case STARTS_WITH:
						if (metadataValue.startsWith(value.toLowerCase())) {
							return matchValue;
						} else {
							return matchValue ? false : true;
						}
					case ENDS_WITH:
						if (metadataValue.endsWith(value.toLowerCase())) {
							return matchValue;
						} else {
							return matchValue ? false : true;
						}
					case REGEX:
						if (metadataValue.matches(value.toLowerCase())) {
							return matchValue;
						} else {
							return matchValue ? false : true;
						}
						
					}
				} 
			} 
			// Reached only when the property is missing or null, because every match type returns
			// inside the switch.
			return passUnknown;
		}
	}
	
	/**
	 * Callbacks fired from the notify methods; all except onError are sent only after the cache
	 * has become ready.
	 */
	public interface CacheListener {
		public void onSizeChanged(int newSize);
		public void onItemsUpdated(int index, int count);
		public void onItemAdded(MetadataCache cache, int index);
		public void onItemDeleted(ImageCache2 item);
		public void onCleared();
		public void onError(Throwable exception);
		public void onReady();
		public void onBitmapLoaded();
	}
		
	private static ActivityManager activityManager = null;
	
	private String keyProperty;
	
	/**
	 * Runnables waiting to be run on the main thread; each drain runs them in insertion order
	 * while holding this list's lock.
	 */
	private LinkedList<Runnable> pendingRunnables = new LinkedList<Runnable>();
	
	/**
	 * KEY = a 0-based index into the item list. VALUE = an object that returns
	 * bitmap data and/or metadata for that item
	 */
	HashMap<Integer, ImageCache2> items = new HashMap<Integer, ImageCache2>();

	/** a list of recently retrieved items */
	private LinkedList<Integer> recentIndices = new LinkedList<Integer>();
	
	/** a list of recently retrieved bitmaps */
	private LinkedList<Integer> bitmapIndices = new LinkedList<Integer>();
	
	/**
	 * Ceiling for purgeItems; at Integer.MAX_VALUE nothing is purged until trimToLimit lowers it
	 * to 500.
	 */
	private int maxCachedItems = Integer.MAX_VALUE;
	/**
	 * Largest number of contiguous indices computeRange groups into one data fetch.
	 */
	private int fetchWindow = 10;
	
	private LinkedList<Fetcher> commandFetchers = new LinkedList<Fetcher>();
	/**
	 * Command and data fetchers each run one at a time; the bitmap cap is changed by setPriority.
	 */
	private int maxCommandFetchers = 1;
	private int activeCommandFetchers = 0;
	
	private LinkedList<ResizeFetcher> dataFetchers = new LinkedList<ResizeFetcher>();
	private int maxDataFetchers = 1;
	private int activeDataFetchers = 0;
	
	private LinkedList<BitmapFetcher> bitmapFetchers = new LinkedList<BitmapFetcher>();
	private int maxBitmapFetchers = 1;
	private int activeBitmapFetchers = 0;
	
	/**
	 * Byte total of BitmapVersion above which purgeToThreshold starts releasing bitmap indices; a
	 * value of zero or less disables that purge.
	 */
	private long purgeThreshold = 0;
	
	/**
	 * Set while reset has a clear queued; addFetcher ignores new fetchers and startFetchers starts
	 * nothing until the clear has run.
	 */
	private boolean busy = false;

	/**
	 * Logical item count; it may exceed the number of map entries, since unloaded indices have no
	 * entry.
	 */
	int size = 0;
	private String name = null;
	/**
	 * Set once by notifyReady and cleared by reload, loadItems and resetReady; it also decides
	 * whether runOnUiThread posts a drain.
	 */
	private boolean ready = false;
	private boolean bitmapLoadEnabled = true;
	private boolean dataLoadEnabled = true;

	/**
	 * Indices the view is currently showing; its fetchers are moved forward, and its items are not
	 * dropped by purgeItems or purgeBitmaps.
	 */
	private ResizeFetcher.Range priorityRange = new ResizeFetcher.Range();
	private Comparator<ImageCache2> comparator = null;
	private LinkedList<ItemFilter> filters = new LinkedList<ItemFilter>();
	
	private int bitmapPriority = 10; 
	private int dataPriority = 10;

	/**
	 * When true the cache becomes ready only after size is above zero; allowEmptyReady clears it
	 * so an empty cache can still be ready.
	 */
	private boolean requireContent = true;
	
	/**
	 * The threshold is the smaller of a fifth of the heap limit and 5242880 bytes; with a 16 MiB
	 * heap that gives 3355443 bytes.
	 */
	public MetadataCache() {
		long minThreshold = Math.min((Runtime.getRuntime().maxMemory() / 5), 5242880);
		Log.v("MetadataCache", "Bitmap purge threshold set to " + minThreshold + ".");
		purgeThreshold = minThreshold;
	}
	
	public static void setActivityManager(ActivityManager activityManager) {
		MetadataCache.activityManager = activityManager;
	}
	
	/**
	 * Cancels every fetcher, clears the cache to size zero and then removes all listeners.
	 */
	public void destroy() throws Exception {
		reset(0);
		unregisterAll();
	}

	public final void cancelPending() {		
		reset(0);
	}
	
	/**
	 * Cancels and drops all three fetcher queues without notification, then, if there is content
	 * to clear or the size changes, clears items and sets the new size on the UI thread. Listeners
	 * get onSizeChanged when the size changes, or onCleared when a non-empty cache keeps its size;
	 * reset(0) on an empty cache just clears busy.
	 */
	public final void reset(final int newSize) {
		synchronized(commandFetchers) {
			for(Fetcher fetcher : commandFetchers) {
				Log.w("MetadataCache", "Fetcher " + fetcher.hashCode() + " canceling.");				
				fetcher.cancelWithNotify(false);
			}
			commandFetchers.clear();
			activeCommandFetchers = 0;
		}
		cancelDataFetchers(false);
		cancelBitmapFetchers(false);
		
		// busy is raised before the clear is queued so that no fetcher can start or place
		// placeholders until the clear has run.
		if (size > 0 || newSize != size) {
			busy = true;
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
						int oldSize = size;
	
						// Bitmap bookkeeping and the recent list are cleared with the items so no
						// stale index survives into the new contents.
						if (size > 0) {
							Log.v("MetadataCache", "Runnable " + hashCode() + " clearing cache " + MetadataCache.this.hashCode() + ".");
							
							purgeAllBitmaps();
			
							items.clear();
							recentIndices.clear();
						}
						
						if (newSize != oldSize) {
							Log.i("MetadataCache", "Runnable " + hashCode() + " changing cache " + MetadataCache.this.hashCode() + " size from " + oldSize + " to " + newSize + ".");
							size = newSize;
						}
						
						busy = false;
						
						if (newSize != oldSize) {
							notifySizeChanged(newSize);
						} else if (oldSize > 0) {
							notifyCleared();
						}
				}						
			}, false);
		} else {
			busy = false;
		}
	}
	
	public final int getSize() {
		return size;
	}
	
	/**
	 * Caps the cache at 500 entries from now on and immediately drops least-recently used entries
	 * beyond that.
	 */
	public final void trimToLimit() {
		maxCachedItems = 500;
		purgeItems();
	}
	
	public final int getFetchWindow() {
		return fetchWindow;
	}
	
	public void setFetchWindow(int itemCount) { 
		fetchWindow = itemCount;
	}
	
	public final boolean isReady() {
		return ready;
	}
	
	/**
	 * Returns -1 both for an index with no entry and for a pending index whose entry is null.
	 */
	public final long getItemHashCode(int index) {
		if (items.containsKey(new Integer(index)) && items.get(new Integer(index)) != null) {
			return items.get(new Integer(index)).hashCode();
		} else {
			return -1;
		}
	}

	/**
	 * Returns null while the value is unavailable: an index with no entry triggers a data fetch
	 * over the surrounding gap, a pending index waits, and only a loaded item yields its property
	 * and is marked recent.
	 */
	public final String getItemProperty(int index, String property) {
		String metadata = null;
		// A non-null range means the index is neither loaded nor pending; fetching only happens if
		// the subclass supplies a fetcher.
		ResizeFetcher.Range range = computeRange(index, fetchWindow);
		if (range != null) {
			if (dataLoadEnabled) {
				ResizeFetcher fetcher = createFetcher(range);
				if (fetcher != null) {
					addFetcher(fetcher);
				}
			}
		} else if (isPending(index)) {
			return null;
		} else if (items.containsKey(new Integer(index))) {
			markRecent(index);
			try {
				metadata = items.get(new Integer(index)).getValue(property);
			} catch (Exception e) {
				Log.e("MetadataCache", "geItemProperty() failed");
			}
		}
		return metadata;
	}

	/**
	 * returns the bitmap of the item at the given index, or null if it is not loaded
	 */
	public final Bitmap getBitmap(int index, String itemKey, int desiredWidth, int desiredHeight) {
		// Returns whatever bitmap the item already holds and records the index as most recently
		// used so purgeBitmaps removes it last; it may queue that item's bitmap fetcher when
		// bitmap loading is enabled.
		Bitmap bitmap = null;
		Integer key = new Integer(index);
		try {
			if (items.containsKey(key)) {
				markBitmapUsed(index);
				ImageCache2 item = items.get(key);
				if (item != null) {

					bitmap = items.get(key).getBitmap2(itemKey, desiredWidth, desiredHeight);

					if (bitmapLoadEnabled) {
						if(item.hasBitmap(itemKey, desiredWidth, desiredHeight)) {
							addFetcher(item.getFetcher(itemKey, desiredWidth, desiredHeight));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("MetadataCache", "Error retrieving bitmap: " + e + ".");
		} catch (OutOfMemoryError e) {
			// On memory exhaustion every item's bytes are totalled and the bitmap LRU list is
			// cleared, and null is returned.
			Log.e("MetadataCache", "Out of memory retrieving bitmap. Purged bitmaps, " + purgeAllBitmaps() + " bytes recovered.");
		}
		return bitmap;
	}
	
	/**
	 * Same flow as getBitmap but returns a Drawable from the item.
	 */
	public Drawable getDrawable(int index, String itemKey, int desiredWidth, int desiredHeight) {
		Drawable drawable = null;
		Integer key = new Integer(index);
		try {
			if (items.containsKey(key)) {
				markBitmapUsed(index);
				ImageCache2 item = items.get(key);
				if (item != null) {
					
					drawable = items.get(key).getDrawable(itemKey, desiredWidth, desiredHeight);
					
					if (bitmapLoadEnabled) {
						if(item.hasBitmap(itemKey, desiredWidth, desiredHeight)) {
							addFetcher(item.getFetcher(itemKey, desiredWidth, desiredHeight));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("MetadataCache", "Error retrieving drawable: " + e + ".");
		} catch (OutOfMemoryError e) {
			Log.e("MetadataCache", "Out of memory retrieving drawable. Purged bitmaps, " + purgeAllBitmaps() + " bytes recovered.");
		}
		return drawable;		
	}
	
	/**
	 * Returns the loaded item or null; a missing index queues a data fetch over its gap, and a
	 * loaded index is moved to the front of the recent list.
	 */
	public final ImageCache2 getItem(int index) {
		ResizeFetcher.Range range = computeRange(index, fetchWindow);
		ImageCache2 item = null;
		Integer key = new Integer(index);

		if (range != null) {
			if (dataLoadEnabled) {
				ResizeFetcher fetcher = createFetcher(range);
				if (fetcher != null) {
					addFetcher(fetcher);
				}
			}
		} else if (!isPending(index)) {
			markRecent(index);
			item = items.get(key);
		}
		return item;
	}

	/**
	 * searches the cache for the specified item property and returns the index of
	 * the first match or -1 if not found
	 **/
	public final int findIndex(String itemProperty, String value) {
		return findIndex(itemProperty, value, 0);
	}
	
	/**
	 * searches the cache for the item property starting from the specified index
	 * and returns the index of the first match or -1 if not found
	 **/
	public final int findIndex(String itemProperty, String value, int fromIndex) {
		// Linear scan from fromIndex up to size - 1 that skips missing and pending indices; unlike
		// the filters, the comparison is case-sensitive.
		int foundIndex = -1;
		ImageCache2 item;
		for (int i = fromIndex; i < size; i++) {
			item = items.get(new Integer(i));
			if (item != null) {
				String itemValue = item.getValue(itemProperty);
				if (itemValue != null && itemValue.equals(value)) {
					foundIndex = i;
					break;
				}
			}
		}
		return foundIndex;
	}

	/**
	 * True only for an index holding a loaded, non-null item.
	 */
	public final boolean hasItem(int index) {
		Integer key = new Integer(index);
		return items.containsKey(key) && items.get(key) != null;
	}

	/**
	 * A key mapped to null is the placeholder addFetcher writes for indices a data fetcher will
	 * fill.
	 */
	private boolean isPending(int index) {
		Integer key = new Integer(index);
		return items.containsKey(key) && items.get(key) == null;
	}

	/**
	 * Also sets how many bitmap fetchers may run at once to the visible length, with a minimum of
	 * one.
	 */
	public final void setPriority(int start, int length) {
		priorityRange.setRange(start, length);
		if(length >0 ) {
			maxBitmapFetchers = length;
		} else {
			maxBitmapFetchers = 1;
		}
	}
	
	/**
	 * Reorders and prunes queued fetchers around the priority range, using its length as a margin
	 * on each side. A data fetcher that overlaps the widened range and has not started moves to
	 * the front of the queue; others are canceled. A bitmap fetcher is canceled when its index is
	 * outside the widened range.
	 */
	private void cancelOutOfRange() {
		if (priorityRange.isValid()) {
			ResizeFetcher.Range dataRange;
			int dflex = priorityRange.getLength();
			
			if (dataFetchers.size() > 0) {
				synchronized(dataFetchers) {
					int waterMark = 0;
					ResizeFetcher fetcher;
					for (int i = dataFetchers.size() - 1; i > waterMark; --i) {
						fetcher = dataFetchers.get(i);
						dataRange = fetcher.getRange();
						// Overlap test: with a priority range of length 10, a data range is kept
						// if it ends no more than 10 indices before the priority start and starts
						// no more than 10 after the priority end.
						if (priorityRange.getStart() <= dataRange.getEnd() + dflex
								&& priorityRange.getEnd() >= dataRange.getStart() - dflex && !fetcher.isStarted()) {
							//bring to the front of the queue so neighboring items are loaded first
							Log.i("MetadataCache", "Moving DataFetcher " + fetcher.hashCode() + ": range " + fetcher.getRange().getStart() + "-" + fetcher.getRange().getEnd() + " to front of queue.");
							dataFetchers.addFirst(dataFetchers.remove(i));
							// the entries before i moved up by one, so look at index i again
							if (i > ++waterMark) i = i + 1;
						} else if (!fetcher.isCanceled()) {
							Log.w("MetadataCache", "Canceling DataFetcher " + fetcher.hashCode() + ": range " + fetcher.getRange().getStart() + "-" + fetcher.getRange().getEnd() + " outside priority range " + priorityRange.getStart() + "-" + priorityRange.getEnd() + ".");
							fetcher.cancel();
						}
					}
				}
			}

			if (bitmapFetchers.size() > 0) {
				synchronized(bitmapFetchers) {
					BitmapFetcher fetcher; 
					for (int i = bitmapFetchers.size() - 1; i >= 0; --i) {
						fetcher = bitmapFetchers.get(i);
						if (!priorityRange.containsWithin(fetcher.getIndex(), dflex)) {
							Log.w("MetadataCache", "Canceling BitmapFetcher " + fetcher.hashCode() + ": index " + fetcher.getIndex() + " outside priority range "  + priorityRange.getStart() + "-" + priorityRange.getEnd() + ".");
							fetcher.cancel();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Enabling reprioritises, starts queued fetchers and sends an update over the priority range
	 * so listeners ask for bitmaps again; disabling cancels all bitmap fetchers with notification.
	 */
	public final void setBitmapLoadEnabled(boolean enabled) {
		if (enabled != bitmapLoadEnabled) {
			if (enabled) {
				Log.v("MetadataCache", "Bitmap load enabled.");
			} else {
				Log.v("MetadataCache", "Bitmap load disabled.");
			}
			
			bitmapLoadEnabled = enabled;
			
			if (bitmapLoadEnabled) {	
				cancelOutOfRange();
				startFetchers();
				notifyItemsUpdated(priorityRange.getStart(), priorityRange.getLength());
			} else {
				cancelBitmapFetchers(true);
			}		
		}
	}
	
	/**
	 * Same pattern as setBitmapLoadEnabled, applied to data fetchers.
	 */
	public final void setDataLoadEnabled(boolean enabled) {
			
		if (enabled != dataLoadEnabled) {
			if (enabled) {
				Log.v("MetadataCache", "Data load enabled.");
			} else {
				Log.v("MetadataCache", "Data load disabled.");
			}
			
			dataLoadEnabled = enabled;
			
			if (dataLoadEnabled) {
				cancelOutOfRange();
				startFetchers();
				notifyItemsUpdated(priorityRange.getStart(), priorityRange.getLength());
			} else {
				cancelDataFetchers(true);
			}
		}
	}
	
	/**
	 * Returns null here, so getItem and getItemProperty queue no data fetch unless a subclass
	 * returns a fetcher for the range.
	 */
	protected ResizeFetcher createFetcher(ResizeFetcher.Range range) {
		// override in subclass
		return null;
	}
	
	/**
	 * Marks the cache not ready, then on the UI thread cancels all pending work and signals ready
	 * again.
	 */
	public void reload() {
		ready = false;
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				cancelPending();
				signalReady();
			}
		}, true);
	}

	/**
	 * Puts the collection's items at indices 0, 1, 2 in iteration order, then sets size to the
	 * count and signals ready; the forced post ensures it is drained even while the cache is not
	 * ready.
	 */
	public void loadItems(final Collection<ImageCache2> items) {
		ready = false;
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				Log.v("MetadataCache", "Runnable " + hashCode() + " initializing cache " + MetadataCache.this.hashCode() + " from Collection.");
				int index = 0;
				for (ImageCache2 item : items) {
					item.setDensity(index);
					getItemMap().put(new Integer(index), item);
					index++;
				}
				setSize(index);
				signalReady();
			}						
		}, true);
	}
	
	/**
	 * Stores the item at the index on the UI thread; an index at or past the end grows size, e.g.
	 * size 3 and index 7 give size 8.
	 */
	public final void setItem(final int index, final ImageCache2 item) {
		final boolean indicate = false;
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
					Log.v("MetadataCache", "Runnable " + hashCode() + " setting item data at cache " + MetadataCache.this.hashCode() + ", index " + index + ".");
					
					item.setDensity(index);
					
					items.put(new Integer(index), item);
					if (index >= size) {
						size = index + 1;
						notifySizeChanged(size);
					}
					
					if (indicate) {
						notifyItemsUpdated(index, 1);
					}
			}						
		}, false);
	}
	
	public final void setSortComparator(MetadataSortComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Returns true when an insertion was scheduled and false for a null or filtered item. The
	 * check runs again inside the runnable, since another queued add may have inserted the same
	 * key meanwhile.
	 */
	public boolean addItem(final ImageCache2 item) {
		boolean reqUiThread = false;
		if (item == null) {
			Log.w("MetadataCache", "Can't add a null item to the cache.");
		} else if (canAddItem2(item)) {
			
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					if (canAddItem2(item)) {
						int index = getSize();
						// With a comparator the new item goes at the index of a found entry that
						// sorts after it; without one, or if none is found, it goes at the end.
						if (comparator != null) {
							//add before the first non-null item that sorts after the new item
							synchronized(items) {
								for (Map.Entry<Integer, ImageCache2> entry : items.entrySet()) {
									if (entry.getValue() != null && comparator.compare(item, entry.getValue()) < 0) {
										index = entry.getKey();
										Log.v("MetadataCache", "Runnable " + hashCode() + " inserting item into cache " + MetadataCache.this.hashCode() + " at index " + index + ".");
										// Example: size 3, insert at 1: key 2 moves to 3, key 1
										// moves to 2, then the new item takes 1 and size becomes
										// 4.
										ImageCache2 shifted;
										Integer key;
										// shift all successors up by one index
										for (int i = size; i > index; i--) {
											key = new Integer(i-1);
											// pending null placeholders and gaps move up with the rest
											if (items.containsKey(key)) {
												shifted = items.get(key);
												items.put(new Integer(i), shifted);
												if (shifted != null) {
													shifted.setDensity(i);
												}
											} else {
												// A gap at i - 1 is carried up by removing key i,
												// keeping empty slots aligned with their items.
												items.remove(new Integer(i));
											}
										}
										break;
									}
								}
							}
						} else {
							Log.v("MetadataCache", "Runnable " + hashCode() + " adding item to cache " + MetadataCache.this.hashCode() + ".");
						}
						
						item.setDensity(index);

						synchronized(items) {
							items.put(new Integer(index), item);
							size++;
						}
						notifyItemAdded(index);
					}
				}
			};
			
			// Before ready, each add forces a drain so items arrive even though ready-gated
			// posting would not happen.
			runOnUiThread(runnable, !ready);
			reqUiThread = true;
		} else {
			Log.i("MetadataCache", "Metadata record filtered from addItem(), ignored.");
		}
		return reqUiThread;
	}

	/**
	 * Rejects an item whose key property value already appears anywhere in the cache, then any
	 * item a filter rejects; a null key value skips the duplicate check.
	 */
	public final boolean canAddItem2(ImageCache2 item) {
		if (keyProperty != null) {
			String keyValue = item.getValue(keyProperty);
			if(keyValue != null) {
				int duplicateIndex = findIndex(keyProperty, keyValue, 0);
				if (duplicateIndex >= 0) {
					Log.i("MetadataCache", "Duplicate proeprty key found, canAddItem() returning false. key=" + keyProperty+ ", value=" + keyValue + ".");
					return false;
				}
			}
		}
			
		for (ItemFilter filter : filters) {
			if (!filter.accept(item)) {
				return false;
			}
		}
		return true;
	}
	
	public final void addFilter(ItemFilter filter) {
		filters.add(filter);
	}
	
	/**
	 * Removes the entry and slides every later entry down by one, so index 5 of size 8 leaves
	 * indices 5 to 6 holding the old 6 to 7 and size 7; an index with no entry changes nothing.
	 */
	public final void deleteItem(final int index) {
		runOnUiThread(new Runnable() {

			@Override
			public final void run() {
				Log.v("MetadataCache", "Runnable " + hashCode() + " deleting item in cache " + MetadataCache.this.hashCode() + ", index " + index + ".");
				
				Integer key = new Integer(index);
				if (items.containsKey(key)) {
					ImageCache2 item = items.remove(key);

					// Missing keys are skipped, so the gap left by the removed entry moves down
					// along with the items.
					for (int i = key.intValue() + 1; i < size; i++) {
						Integer nextKey = new Integer(i);
						if (items.containsKey(nextKey)) {
							ImageCache2 shifted = items.get(nextKey);
							items.put(new Integer(i - 1), shifted);
							if (shifted != null) {
								shifted.setDensity(i - 1);
							}
							items.remove(nextKey);
						}
					}

					size--;

					notifySizeChanged(size);
					notifyItemDeleted(key.intValue(), item);
				}
						
			}
		}, false);
	}
	
	/**
	 * On the UI thread changes size and notifies; the first time size is set, the priority range
	 * becomes the first min(fetchWindow, newSize) indices.
	 */
	public final void setSize(final int newSize) {
		runOnUiThread(new Runnable() {
			
			@Override
			public final void run() {
				Log.v("MetadataCache", "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " size to " + newSize + ".");
				if (newSize != size) {
					if (!priorityRange.isValid()) {
						//only set priority the first time the size is set 
						setPriority(0, Math.min(getFetchWindow(), newSize));
					}
					size = newSize;
					notifySizeChanged(newSize);
				}
			}
		}, false);
	}
	
	/**
	 * Runs notifyReady on the UI thread, which fires onReady only if the cache is not ready yet
	 * and its content rule is met.
	 */
	public final void signalReady() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				Log.v("MetadataCache", "Runnable " + hashCode() + " notifying cache " + MetadataCache.this.hashCode() + " ready.");
				notifyReady();
			}						
		}, true);
	}
	
	protected final void resetReady() {
		ready = false;
	}
	
	public final void setName(final String newName) {
		runOnUiThread(new Runnable() {
			
			@Override
			public final void run() {
				Log.v("MetadataCache", "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " name to \"" + newName + "\".");
				name = newName;
			}
		}, false);
	}
	
	/**
	 * Queues a fetcher by type, registers this cache as its observer and tries to start fetchers;
	 * while busy the fetcher is dropped entirely.
	 */
	public void addFetcher(Fetcher fetcher) {
		if (!busy) {
			fetcher.addObserver(this);		
	
			if (fetcher instanceof BitmapFetcher) {
				synchronized(bitmapFetchers) {
					BitmapFetcher bitmapFetcher = (BitmapFetcher)fetcher; 
					bitmapFetchers.add(bitmapFetcher);
					Log.v("MetadataCache", "BitmapFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + " index " + bitmapFetcher.getIndex() + ".");
				}
			} else if (fetcher instanceof ResizeFetcher) { 
				synchronized(dataFetchers) {
					ResizeFetcher dataFetcher = (ResizeFetcher)fetcher;
					// Every index of the range, starting inside the current size, gets a null
					// placeholder so further reads treat it as pending and do not queue it again.
					if (dataFetcher.getRange().getStart() < size) {
						// null entries mark the indices as pending
						for (int i = dataFetcher.getRange().getStart(); i <= dataFetcher.getRange().getEnd(); i++) {
							items.put(new Integer(i), null);
						}
					}
					dataFetchers.add(dataFetcher);
					Log.v("MetadataCache", "DataFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ", indices " + dataFetcher.getRange().getStart() + "-" + dataFetcher.getRange().getEnd() + ".");				
				}
			} else {
				synchronized(commandFetchers) {
					commandFetchers.add(fetcher);
					Log.v("MetadataCache", "Fetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ".");
				}
			}	
			Log.v("MetadataCache", "Cache " + hashCode() + " fetcher queues: commands=" + commandFetchers.size() + ", data=" + dataFetchers.size() + ", bitmaps=" + bitmapFetchers.size() + ".");				
			Log.v("MetadataCache", "Cache " + hashCode() + " active fetchers: commands=" + activeCommandFetchers + ", data=" + activeDataFetchers + ", bitmaps=" + activeBitmapFetchers + ".");
			startFetchers();
		}
	}
	
	/**
	 * Drops the fetcher from its queue and lowers the active count only for a started fetcher,
	 * keeping the count from going negative.
	 */
	private boolean removeFetcher(Fetcher fetcher) {
		boolean removed = false;
		if (fetcher != null) {
			if (fetcher instanceof ResizeFetcher) {
				synchronized(dataFetchers) {
					removed = dataFetchers.remove(fetcher);
					if (fetcher.isStarted() && activeDataFetchers > 0) activeDataFetchers--;
					Log.i("MetadataCache", "DataFetcher " + fetcher.hashCode() + " removed, " + dataFetchers.size() + " DataFetchers remaining.");
				}
			} else if (fetcher instanceof BitmapFetcher) {
				synchronized(bitmapFetchers) {
					removed = bitmapFetchers.remove(fetcher);
					if (fetcher.isStarted() && activeBitmapFetchers > 0) activeBitmapFetchers--;
					Log.i("MetadataCache", "BitmapFetcher " + fetcher.hashCode() + " removed, " + bitmapFetchers.size() + " BitmapFetchers remaining.");
				}
			} else {
				synchronized(commandFetchers) {
					removed = commandFetchers.remove(fetcher);
					if (fetcher.isStarted() && activeCommandFetchers > 0) activeCommandFetchers--;
					Log.i("MetadataCache", "Fetcher " + fetcher.hashCode() + " removed, " + commandFetchers.size() + " command Fetchers remaining.");
				}
			}			
		}
		return removed;
	}
	
	/**
	 * Cancels every queued data fetcher and resets the active count; isNotify is passed through to
	 * each fetcher.
	 */
	private void cancelDataFetchers(boolean isNotify) {
		synchronized(dataFetchers) {
			for(ResizeFetcher fetcher : dataFetchers) {
				Log.w("MetadataCache", "DataFetcher " + fetcher.hashCode() + " canceling.");					
				fetcher.cancelWithNotify(isNotify);
			}
			dataFetchers.clear();
			activeDataFetchers = 0;
		}		
	}
	
	private void cancelBitmapFetchers(boolean isNotify) { 
		synchronized(bitmapFetchers) {
			for(BitmapFetcher fetcher : bitmapFetchers) {
				Log.w("MetadataCache", "BitmapFetcher " + fetcher.hashCode() + " canceling.");					
				fetcher.cancelWithNotify(isNotify);
			}
			bitmapFetchers.clear();
			activeBitmapFetchers = 0;
		}		
	}

	/**
	 * A finished bitmap fetch notifies listeners and may purge bitmaps; a finished data fetch may
	 * update size and reports the loaded indices. Either way the next queued fetchers are started.
	 */
	@Override
	public final void onFinished(Fetcher fetcher) {
		Log.i("MetadataCache", "Fetcher " + fetcher.hashCode() + " done.");
		removeFetcher(fetcher);
		if (fetcher instanceof BitmapFetcher) {
			notifyBitmapLoaded(((BitmapFetcher)fetcher).getIndex());
		} else if (fetcher instanceof ResizeFetcher) {
			int position = ((ResizeFetcher) fetcher).getPosition();
			// A positive position different from size is taken as the new item count.
			if (position > 0 && position != size) {
				size = position;
				notifySizeChanged(size);
			}

			ResizeFetcher.Range range = ((ResizeFetcher) fetcher).getRange();
			if (range != null) {
				// The count reported is the range's current value, starting at the range start.
				notifyItemsUpdated(range.getStart(), range.getCurrent());
			}
		}			
		startFetchers();
	}

	/**
	 * After a canceled data fetch, placeholders from start plus current through end are removed so
	 * those indices can be fetched again.
	 */
	@Override
	public final void onCanceled(Fetcher fetcher) {
		Log.w("MetadataCache", "Cache " + hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");
		removeFetcher(fetcher);
		if (fetcher instanceof ResizeFetcher) {
			ResizeFetcher.Range range = ((ResizeFetcher) fetcher).getRange();
			//clear any null items inserted by the fetcher
			int offset = range.getStart() + range.getCurrent();
			int max = range.getEnd();
			Log.w("MetadataCache", "Cache " + hashCode() + " clearing indices " + offset + "-" + max + ".");
			for (int i=offset; i <= max; i++) {
				items.remove(new Integer(i));
			}
		}			
		startFetchers();
	}
	
	/**
	 * An out-of-memory error from a bitmap fetch purges bitmaps toward the threshold; other bitmap
	 * errors are only ignored, while errors from other fetchers go to listeners.
	 */
	@Override
	public final void onError(Fetcher fetcher, Throwable exception) {
		if (fetcher instanceof BitmapFetcher) {
			if (exception instanceof OutOfMemoryError) {
				Log.e("MetadataCache", "BitmapFetcher out of memory error: " + purgeToThreshold() + " bytes freed purging bitmaps.");
			}
		} else {
			notifyError(exception);
		}
	}	
	
	/**
	 * Starts fetchers in strict tiers: data fetchers wait until no command fetcher is active or
	 * queued unstarted, and bitmap fetchers wait until no data fetcher is active or queued
	 * unstarted. Within a tier, unstarted fetchers start from the queue front until the cap is
	 * reached.
	 */
	private void startFetchers() {
		if(!busy) {
			if (commandFetchers.size() > activeCommandFetchers) {
				synchronized(commandFetchers) {
					Fetcher fetcher;
					for (int i = 0; i < commandFetchers.size() && activeCommandFetchers < maxCommandFetchers; i++) {
						fetcher = commandFetchers.get(i);
						if (!fetcher.isStarted()) {
							Log.v("MetadataCache", "Cache " + hashCode() + " starting Fetcher " + fetcher.hashCode() + ".");
							fetcher.setPriority(10);
							fetcher.start();	
							activeCommandFetchers++;
						}
					}
				}
			} else if (activeCommandFetchers == 0) {
				// Reordering happens just before data fetchers start, so ranges near the visible
				// area are the next to load.
				cancelOutOfRange();
				if (dataFetchers.size() > activeDataFetchers) {
					if (dataLoadEnabled) {
						synchronized(dataFetchers) {
							ResizeFetcher fetcher = null;
							for (int i = 0; i < dataFetchers.size() && activeDataFetchers < maxDataFetchers; i++) {
								fetcher = dataFetchers.get(i);
								if (!fetcher.isStarted()) {
									Log.v("MetadataCache", "Cache " + hashCode() + " starting DataFetcher " + fetcher.hashCode() + ", range " + fetcher.getRange().getStart() + "-" + fetcher.getRange().getEnd() + ".");
									fetcher.setPriority(dataPriority);
									fetcher.start();
									activeDataFetchers++;
								}
							}
						}
					}
				} else if (activeDataFetchers == 0) {
					if(bitmapFetchers.size() > activeBitmapFetchers) {
						if (bitmapLoadEnabled) {
							synchronized(bitmapFetchers) {
								BitmapFetcher fetcher = null;
								for (int i = 0; i < bitmapFetchers.size() && activeBitmapFetchers < maxBitmapFetchers; i++) {
									fetcher = bitmapFetchers.get(i);
									if (!fetcher.isStarted()) {
										Log.v("MetadataCache", "Cache " + hashCode() + " starting BitmapFetcher " + fetcher.hashCode() + ", index " + fetcher.getIndex() + ".");
										fetcher.setPriority(bitmapPriority);
										fetcher.start();
										activeBitmapFetchers++;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each notify method first tries to become ready, so the first event with content also fires
	 * onReady; updates and additions then trim the item cache.
	 */
	protected final void notifyItemsUpdated(int index, int count) {
		notifyReady();
		if (ready) {
			Log.v("MetadataCache", "Notifying " + count + " items updated at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onItemsUpdated(index, count);
			}
			purgeItems();		
		}
	}
	
	/**
	 * Listeners only learn that some bitmap loaded; bytes are then checked against the purge
	 * threshold.
	 */
	private void notifyBitmapLoaded(int index) {
		if (ready) {
			Log.v("MetadataCache", "Notifying bitmap loaded at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onBitmapLoaded();
			}
			purgeToThreshold();
		}
	}
	
	protected final void notifyItemAdded(int index) {
		notifyReady();
		if (ready) {
			Log.v("MetadataCache", "Notifying 1 items added at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onItemAdded(this, index);
			}
			purgeItems();
		}
	}
	
	protected final void notifyItemDeleted(int index, ImageCache2 item) {
		if (ready) {
			Log.v("MetadataCache", "Notifying item deleted at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onItemDeleted(item);
			}
		}
	}
	
	protected final void notifyCleared() {
		if (ready) {
			Log.v("MetadataCache", "Notifying cleared.");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onCleared();
			}
		}
	}
	
	protected final void notifySizeChanged(int newSize) {
		notifyReady();
		if (ready) {
			Log.v("MetadataCache", "Notifying size changed to " + newSize + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onSizeChanged(newSize);
			}
		}
	}
	
	/**
	 * Becomes ready once, when content is not required or size is above zero; reload, loadItems
	 * and resetReady clear the flag so it can fire again.
	 */
	protected void notifyReady() {
		if (!ready && (!requireContent || size > 0)) {
			ready = true;
			Log.v("MetadataCache", "Notifying ready. Initial size=" + size + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).onReady();
			}
		}
	}
	
	protected final void notifyError(Throwable exception) {
		Log.e("MetadataCache", exception.toString());
		for (int i = 0; i < mObservers.size(); i++) {
			mObservers.get(i).onError(exception);
		}
	}

	/**
	 * The front of recentIndices is the most recently read index; an index already at the front is
	 * left where it is.
	 */
	private void markRecent(int index) {
		synchronized(recentIndices) {
			int i = recentIndices.indexOf(index);
			if (i > 0) {
				recentIndices.addFirst(recentIndices.remove(i));
			} else if (i < 0) {
				recentIndices.addFirst(new Integer(index));
			}
		}
	}

	/**
	 * Walks recentIndices from the least recent end, removing entries outside the priority range
	 * until the map holds no more than maxCachedItems entries, placeholders included. Example: 520
	 * entries and a cap of 500 remove up to 20 old entries.
	 */
	private void purgeItems() {
		int i = 0;
		synchronized(recentIndices) {
			ListIterator<Integer> li = recentIndices.listIterator(recentIndices.size());
			
			int itemCount = items.size();		
			Integer index;
			while (li.hasPrevious() && itemCount - i > maxCachedItems) {
				index = li.previous();
				// items inside the priority range are never purged
				if (priorityRange != null && !priorityRange.contains(index)) {
					li.remove();
					items.remove(index);
					i++;
				}
			}
		}
		if (i > 0)
			Log.v("MetadataCache", String.valueOf(i) + " items purged.");
	}
	
	/**
	 * Keeps bitmapIndices in most-recently-used order, front first, for purgeBitmaps.
	 */
	private void markBitmapUsed(int index) {
		synchronized(bitmapIndices) {
			// move the index to the front of the LRU list
			int i = bitmapIndices.indexOf(new Integer(index));
			if(i >=0) {
				bitmapIndices.addFirst(bitmapIndices.remove(i));
			} else {
				bitmapIndices.addFirst(new Integer(index));
			}
		}
	}
	
	/*
	 * purge bitmaps once their total size exceeds the purge threshold
	 */	
	public final long purgeToThreshold() {	
		
		// Aims to bring the byte total down to half the threshold. Example: threshold 4,000,000
		// and total 5,000,000 request 2,000,000 + 5,000,000 - 4,000,000 = 3,000,000 bytes.
		long releaseBytes = 0; 
		
		if(purgeThreshold <= 0) {
			//safety check.
		} else if (BitmapVersion.getTotalBytes() > purgeThreshold) {
			long targetBytes = ((long)(purgeThreshold / 2)) + BitmapVersion.getTotalBytes() - purgeThreshold;
			
			releaseBytes = purgeBitmaps(targetBytes);
		}
		return releaseBytes;
	}

	/*
	 * drop bitmap indices in LRU order until the requested number of bytes
	 * is reached
	 */
	private long purgeBitmaps(long bytesToFree) {
		
		// Removes indices from the least-recently-used end and adds each item's byte count until
		// the requested amount is reached; indices within one of the priority range are kept.
		long freedBytes = 0;
		if (bytesToFree > 0) {
			Integer nextIndex; 
			ImageCache2 nextItem;
			synchronized(bitmapIndices) {
				ListIterator<Integer> li = bitmapIndices.listIterator(bitmapIndices.size());
				while (li.hasPrevious() && freedBytes < bytesToFree) {
					nextIndex = li.previous();
					if(priorityRange == null || !priorityRange.containsWithin(nextIndex, 1)) {
						li.remove();
						nextItem = items.get(nextIndex);
						if(nextItem != null) {
							freedBytes += nextItem.getTotalBytes();							
						}
					}
				}
			}						
			Log.v("MetadataCache", "Purge bitmaps: " + bytesToFree + " bytes requested, " + freedBytes + " bytes freed.");

		} else {
			Log.e("MetadataCache", "Purge bitmaps error: no byte count provided.");
		}
		return freedBytes;
	}
	
	/**
	 * Totals the bytes of every loaded item and empties the bitmap LRU list, returning that total.
	 */
	public final long purgeAllBitmaps() {

		long bytes = 0;
		ImageCache2 item;
		synchronized(items) {
			for (Integer i : items.keySet()) {
				item = items.get(i);
				if(item != null) {
					bytes = bytes + item.getTotalBytes();
				}
			}
		}
		synchronized(bitmapIndices) {
			bitmapIndices.clear();
		}
		
		Log.v("MetadataCache", "Purge all bitmaps: " + bytes + " bytes freed.");

		return bytes;		
	}
	
	/**
	 * Returns null for a loaded or pending index; otherwise grows the range forward then backward
	 * over indices that are neither loaded nor pending, up to window indices in total and within 0
	 * to size - 1.
	 */
	private ResizeFetcher.Range computeRange(int index, int window) {
		ResizeFetcher.Range range = null;
		if (!hasItem(index) && !isPending(index)) {
			int start = index; // initial prefetch start
			int end = index; // initial prefetch end
			// detect a load window of items to fetch, starting on or around the
			// current item
			// this assumes the fetcher fetches contiguous items
			for (int i = index + 1; !hasItem(i) && !isPending(i) && i - index < window && i < size; i++) {
				end = i;
			}

			// Example with window 10 and size 100: index 5 gives range 5 to 14, while index 95
			// runs forward to 99 and then back to 90.
			for (int i = index - 1; !hasItem(i) && !isPending(i) && end - i < window && i >= 0; i--) {
				start = i;
			}

			range = new ResizeFetcher.Range(start, end - start + 1);
		}
		return range;
	}
	
	/*
	 * Ensures that Runnable is executed on the main thread,
	 * regardless of which thread calls it.
	 * 
	 * If parm is true, the queue is posted to the main thread even
	 * when the cache is not ready.
	 */
	private void runOnUiThread(final Runnable runnable, boolean overrideBusy) {
		// Off the main thread the runnable is queued; a drain is posted only when it is the first
		// queued runnable and the cache is ready, or when overrideBusy is set. Otherwise it waits
		// for the next posted drain, so before ready only forced posts make queued work run.
		Looper looper = Looper.getMainLooper();
		if (looper != null && Looper.getMainLooper() != Looper.myLooper()) {
			Log.v("MetadataCache", "Queueing Runnable " + runnable.hashCode() + " to run on UI thread.");
			synchronized(pendingRunnables) {
				pendingRunnables.add(runnable);
			}
			if (pendingRunnables.size() == 1 && ready || overrideBusy) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public final void run() {
						// Each runnable is removed before it runs, so work queued again during the
						// drain is not repeated; on the main thread such calls run inline.
						synchronized(pendingRunnables) {
							Iterator<Runnable> iterator = pendingRunnables.iterator();
							Runnable r;
							while (iterator.hasNext()) {
								r = iterator.next();
								iterator.remove();
								Log.v("MetadataCache", "Executing Runnable " + r.hashCode() + " on UI thread.");
								r.run();
							}
						}
					}
				});
			}
		} else {
			// Also taken when there is no main looper, so calls on the main thread take effect
			// before this method returns.
			Log.v("MetadataCache", "Executing Runnable " + runnable.hashCode() + " directly, not on UI thread.");
			runnable.run();
		}
	}
	
	/**
	 * Public route for running work through the same queue, without forcing a drain.
	 */
	public final void post2(Runnable runnable) {
		runOnUiThread(runnable, false);		
	}
	
	/**
	 * Gives subclasses direct access to the live map, including its null placeholders.
	 */
	protected final HashMap<Integer, ImageCache2> getItemMap() {
		return items;
	}
	
	public final void setKeyProperty(String key) {
		keyProperty = key;
	}

	/**
	 * Allows notifyReady to mark the cache ready while it is still empty.
	 */
	public final void allowEmptyReady() {
		requireContent = false;
	}
}
