/*
 * Keeps a live, name-sorted cache of the renderers on the network and turns its item additions and
 * deletions into device found and lost notifications. doStart builds the cache, adds a filter that
 * drops the local player, reloads it and registers a listener, and doStop undoes these steps and
 * sets the cache to null. Renderer lists either share this cache or get a new cache that copies
 * its items and applies a filter. Playback support checks go through one RendererCache per
 * renderer bookmark, which asks the renderer once per MIME type and remembers the answer. A
 * network change deletes renderers marked non-local or remote.
 */
package pelmelix.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataSortComparator;
import com.pv.nmcwrapper.NMCException;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.utils.Log;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.browse.MediaPlayerCache;
import pelmelix.cache2.DirectoryCacheTask;
import pelmelix.cursor.CacheCursor;
import pelmelix.upnp.RendererContext;

import java.util.HashMap;

/**
 * Keeps a cache of the renderers on the network and relays found and lost renderers to the
 * device observers.
 */
public class RendererService extends BaseDeviceService implements Renderers {

    /**
     * Non-null only between a successful doStart and doStop; the lookup methods check it before
     * use.
     */
    private DirectoryCacheTask rendererList;


	/**
	 * Keyed by the bookmark's string and filled lazily by getCache; doStop leaves it untouched.
	 */
	private HashMap<String, RendererCache> cachesByBookmark = new HashMap<String, RendererCache>();


    /**
     * Creates a new service bound to a service context.
     *
     * @param context the service context
     * @throws Throwable if the service cannot be created
     */
    public RendererService(ServiceContext context) throws Throwable {
        super(context);
    }

    @Override
    protected void doStart() {
        // Any throwable raised while building the cache is reported through startFailed instead of
        // escaping doStart.
        try {
            super.doStart();
            rendererList = new DirectoryCacheTask(getDeviceNames());
			// Keeps the cache sorted by device name.
			rendererList.setFilter(new MetadataSortComparator(Enums.Metadata.DEVICENAME.toString(), "+"));

            // Only cache errors are passed on to device observers; cursor changes are ignored
            // here.
            rendererList.addObserver(new CacheCursor.Observer2() {
            	@Override
            	public void onCursorChanged(CacheCursor cursor) {}
            	
            	@Override
            	public void onError(Throwable error) {
            		notifyError(error);
            	}
            });
            
			rendererList.addListener(new MetadataCache.ItemFilter() {
	        	
	            @Override
	            public boolean accept(ImageCache2 item) {
	            	boolean accept = false;
	                if (item != null) {
	                    String model = item.getValue(Enums.Metadata.MODELNAME.toString());
	                    String isLocal = item.getValue(Enums.Metadata.ISLOCALDEVICE.toString());
	                    // Only an item whose model name is "Local Player" and whose local-device
	                    // flag is "true" is rejected. For example, model "Local Player" with flag
	                    // "false" is accepted, and so is any item with no model name.
	                    if (model == null || !model.equals("Local Player") || !"true".equals(isLocal)) {
	                        //Items with unknown model name or which aren't the local player are accepted.
	                        accept = true;
	                    }
	                }
	                return accept;
	            }
	
	        });

            // The filter is added before the reload, so the reloaded items pass through it.
            rendererList.reload();

            rendererList.getMediaPlayerCache().registerObserver(new MetadataCache.CacheListener() {
                @Override
                public void onItemAdded(MetadataCache cache, int index) {
                    //A renderer was found, so notify device found.
					for(int i=index; i<index+1; i++) {
						notifyDeviceFound(cache.getItem(i));
					}
                }

                @Override
                public void onItemDeleted(ImageCache2 item) {
                    // The deleted item itself is passed along, because it is no longer in the
                    // cache to look up.
                    notifyDeviceLost(item);
                }

				@Override
				public void onItemsUpdated(int startIndex, int endIndex) {
				}

                @Override
                public void onBitmapLoaded() {
                }

				@Override
				public void onSizeChanged(int size) {
					//Nothing to do.
				}

				@Override
				public void onReady() {
					//Nothing to do.
				}
				
				@Override
				public void onCleared() {
					//Nothing to do.
				}
				
				@Override
				public void onError(Throwable error) {
					//Nothing to do.
				}

            });
            // Reached only after every step above has succeeded.
            startComplete();
        } catch (Throwable ioException) {
            startFailed(ioException);
        }
    }

    @Override
    protected void doStop() {
        super.doStop();
        // Listeners are removed before the cache is closed, and the field is then set to null so
        // getRenderer returns null and isRendererAvailable throws until the next start.
        rendererList.getMediaPlayerCache().unregisterAll();
        rendererList.close();
        rendererList = null;
        stopComplete();
    }

    @Override
    public ManagedList getRendererList(AdapterView<? extends Adapter> view, long timeout,
                                    CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo,
                                    ListStateInfo emptyStateInfo) throws Exception {
        // Shares the service's own cache, so this list shows the same items and the same sort
        // order.
        return new RendererList(rendererList, false, view, timeout, cellInfo, loadingStateInfo,
                errorStateInfo, emptyStateInfo);
    }

    @Override
    public ManagedList getRendererList(AdapterView<? extends Adapter> view, long timeout,
                                    CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo,
                                    ListStateInfo emptyStateInfo, ListFilter filter) throws Throwable {
        // With createNew true, the list builds its own cache and copies the current renderers into
        // it, so the filter affects only this list and not the shared cache.
        RendererList list = new RendererList(rendererList, true, view, timeout, cellInfo,
                loadingStateInfo, errorStateInfo, emptyStateInfo);
        list.applyFilter(filter);
        return list;
    }

    @Override
    public ListItem getRenderer(Enums.Bookmark bookmark) {
        ListItemImpl renderer = null;
        if (rendererList != null) {
            // Moving to the found row changes the position of the shared cursor, which any other
            // reader of rendererList also sees.
            int idx = rendererList.findRow("nmc:bookmark", bookmark.toString());
            if (idx >= 0) {
                rendererList.moveToPosition(idx);
                ImageCache2 mm = rendererList.getCurrentItem();
                if (mm != null) {
                    renderer = new ListItemImpl(mm);
                }
            }
        }
        return renderer;
    }

    @Override
    public ListCursor getRendererCursor() {
        return new ListCursorWrapper(rendererList);
    }

    @Override
    public boolean isRendererAvailable(Enums.Bookmark bookmark) {
    	boolean retVal = false;
        // Calling this before start or after stop is an error; a null bookmark simply yields
        // false.
        if (rendererList == null) {
            throw new IllegalStateException("Renderer list has not been initialized.");
        } else if (bookmark != null) {
            if (rendererList.findRow(Enums.Metadata.BOOKMARK.toString(), bookmark.toString()) >= 0) {
            	retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public final void onNetworkChanged2(String network, String bssid) {
        Log.i("Devices", "Renderers received network changed to \"" + network + "\" (" + bssid + ").");
        if(rendererList != null) {
			MediaPlayerCache cache = rendererList.getMediaPlayerCache();
			if(cache != null) {
				int renderers = cache.getSize();
				for(int i=0; i<renderers; i++) {
					ImageCache2 renderer = cache.getItem(i);
					if(renderer != null) {
						final String isLocal = renderer.getValue(Enums.Metadata.ISLOCAL.toString());
						final String isRemote = renderer.getValue(Enums.Metadata.ISREMOTEDEVICE.toString());
						// A renderer is removed when its local flag is "false" or its remote flag
						// is "true"; renderers missing both values are kept.
						if((isLocal  != null && isLocal.equals("false")) ||
								(isRemote != null && isRemote.equals("true"))) {
							Log.w("Devices",
									"Deleting non-local renderer " +
											renderer.getValue(Enums.Metadata.DEVICENAME.toString()));
							cache.deleteItem(i);
							// Deleting shifts later items down by one, so the index is stepped
							// back to re-examine slot i and the bound shrinks. For example, with 3
							// renderers and slot 0 deleted, the old item 1 is checked next at slot
							// 0, with a bound of 2.
							i--;
							renderers--;
						}
					}
				}
			}
        }
    }

	@Override
	public boolean isPlaybackSupported(Enums.Bookmark renderer, String playbackType) {
		if (renderer == null || playbackType == null) {
			throw new IllegalArgumentException("Renderer or playback type string can't be null.");
		}
		// Runs the String overload of canPlay on this renderer's cache.
		return getCache(renderer).canPlay(playbackType);
	}

	@Override
	public boolean isPlaybackSupported(Enums.Bookmark renderer, ListItem mediaItem) {
		// Asks the renderer via DMRCanPlay; the answer is cached per MIME type.
		if (renderer == null || mediaItem == null) {
			throw new IllegalArgumentException("Renderer or media item can't be null.");
		}
		return getCache(renderer).canPlay(mediaItem);
	}

	@Override
	public boolean isPlaybackSupported(Enums.Bookmark renderer, Enums.Bookmark mediaItem) {
		if (renderer == null || mediaItem == null) {
			throw new IllegalArgumentException("Renderer or media item can't be null.");
		}
		// The media bookmark's string goes to the String overload, so its answer is cached under
		// that string.
		return getCache(renderer).canPlay(mediaItem.toString());
	}

	private RendererCache getCache(Enums.Bookmark renderer) {
		// One cache per bookmark string; the first query for a renderer creates it and later
		// queries reuse it.
		RendererCache cache = cachesByBookmark.get(renderer.toString());
		if (cache == null) {
			cache = new RendererCache(renderer);
			cachesByBookmark.put(renderer.toString(), cache);
		}
		return cache;
	}

	private final class RendererCache {

		/**
		 * Maps a MIME type to the renderer's cached answer; a missing key means the renderer has
		 * not been asked yet.
		 */
		HashMap<String, Boolean> mimeSupport = new HashMap<String, Boolean>();
		RendererContext nmcRenderer;
		Enums.Bookmark bookmark;

		RendererCache(Enums.Bookmark bookmark) {
			if(bookmark == null) {
				throw new IllegalArgumentException("Bookmark can't be null.");
			}
			this.bookmark = bookmark;
		}

		private RendererContext getNmcRenderer() throws NMCException{
			if (nmcRenderer == null) {
				// The renderer context is created and pointed at the bookmark on first use only,
				// and later calls reuse it.
				nmcRenderer = new RendererContext();
				nmcRenderer.goToBookmark(bookmark.toString(), false);
				Log.i("RendererCache","Renderer cached :"+nmcRenderer.getSummary());
			}
			return nmcRenderer;
		}

		public boolean canPlay(ListItem mm) {
			boolean retVal = false;
			if (mm != null) {
				// When no MIME type can be extracted, the lookup returns null and cacheSupport
				// stores nothing, so every such call asks the renderer again.
				Boolean canPlay = getCachedSupport(extractMimeType(mm));
				if (canPlay != null) {
					retVal = canPlay;
				} else {
					try {
						// A DMRCanPlay request that returns without throwing counts as supported.
						getNmcRenderer().ioctl("DMRCanPlay " + mm.getBookmark().toString());
						cacheSupport(extractMimeType(mm), true);
						retVal = true;
					} catch (NMCException e) {
						// Only error code 714 is cached as unsupported; any other failure returns
						// false without caching, so the next call asks again.
						if(e.getError() == 714) {
							cacheSupport(extractMimeType(mm), false);
							retVal = false;
						} else {
							Log.e("RendererCache","NMCException testing playback support for " + mm.getBookmark() + " : " + e);
						}
					} catch (Exception e) {
						Log.e("RendererCache","Exception testing playback support for " + mm.getBookmark() + " : " + e);
					}
				}
			}
			return retVal;
		}

		public boolean canPlay(String mimeType) {
			boolean retVal = false;
			if (mimeType != null) {
				Boolean canPlay = getCachedSupport(mimeType);
				if (canPlay != null) {
					retVal = canPlay;
				} else {
					try {
						// Same flow as the ListItem overload, but keyed directly by the given
						// string.
						getNmcRenderer().ioctl("DMRCanPlay " + mimeType);
						cacheSupport(mimeType, true);
						retVal = true;
					} catch (NMCException e) {
						if(e.getError() == 714) {
							cacheSupport(mimeType, false);
							retVal = false;
						} else {
							Log.e("RendererCache","NMCException testing playback support for " + mimeType + " : " + e);
						}
					} catch (Exception e) {
						Log.e("RendererCache","Exception testing playback support for " + mimeType + " : " + e);
					}
				}
			}
			return retVal;
		}

		/**
		 * Extract a supported MIME type from the item's protocolInfo.
		 */
		private static String extractMimeType(ListItem mm) {
			String MimeType = null;
			String protocolInfo = mm.getProperty(Enums.Metadata.RESOURCE_PROTOCOLINFO);
			// Only http-get protocolInfo values are parsed, and any other value yields null.
			if (protocolInfo != null && protocolInfo.startsWith("http-get:")) {
				String[] parts = protocolInfo.split(":");
				// More than three colon-separated fields are needed. For example,
				// "http-get:*:video/mp4:DLNA.ORG_PN=X" splits into 4 parts and gives "video/mp4",
				// while "http-get:*:video/mp4" splits into 3 and gives null.
				if (parts.length > 3) {
					MimeType = parts[2];
				}
			}
			return MimeType;
		}

		private Boolean getCachedSupport(String mimeType) {
			Boolean isSupported = null;
			if (mimeType != null) {
				isSupported = mimeSupport.get(mimeType);
			}
			return isSupported;
		}

		private void cacheSupport(String mimeType, boolean isSupported) {
			if (mimeType != null) {
				// A later answer for the same MIME type replaces the earlier one.
				mimeSupport.put(mimeType, isSupported);
				Log.i("RendererCache", "Cached renderer " + bookmark + " support for MIME type " + mimeType + " :" + isSupported);
			}
		}
	}

}
