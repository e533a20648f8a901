/*
 * Wraps one media renderer's play queue from the Twonky SDK and drives playback on it: it adds,
 * removes, clears and reorders queue items, starts, pauses and skips tracks, and handles volume,
 * shuffle, repeat, metadata and artwork. getInstance caches one PlayerQueueHandler per renderer
 * bookmark string in a static table and binds it with initByBookmark, while setup binds a handler
 * through a DataListItem instead. Once bound, the handler registers itself as the renderer's queue
 * observer and forwards those events to a PlayerHandlerListener, a Browse song-change listener and
 * the main activity's handler. Shuffle, repeat and reorder requests go through a delayed Handler
 * message and then run on a worker thread or AsyncTask. On each STOPPED event the object runs
 * itself as a watchdog thread, which moves to the next track when the device stays stopped past a
 * time limit while manual-next is set.
 */
package com.philips.twonky.player;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.philips.airstudio.R;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.Browse;
import com.philips.twonky.TwonkyManager;
import com.philips.twonky.listenter.PlayerHandlerListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.task.Task;
import com.pv.task.TaskObserver;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runnable supplies the stop watchdog body in run(). TaskObserver receives queueAll task events,
 * and IRenderer.QueueObserver receives the renderer's queue and playback events after
 * registerListener(this).
 */
public abstract class PlayerHandler implements TaskObserver, IRenderer.QueueObserver, Runnable {

	private static final String TAG = "PlayerHandler";
	private static PlayerHandler instance = null;
	/**
	 * Property key under which queueDirectionAsyn tags each queueAll task with the queued
	 * directory's bookmark string.
	 */
	public final static String BOOKMARK = "Bookmark";
	/**
	 * Cache of handlers keyed by Bookmark.toString(), so bookmarks with equal strings share one
	 * handler. It is only touched inside the synchronized getInstance.
	 */
	private static Hashtable<String, PlayerQueueHandler> playerMap = new Hashtable<String, PlayerQueueHandler>();

	/**
	 * The ListItem taken from dataListItem. init looks up the renderer by its bookmark.
	 */
	private ListItem listItem = null;
	private ManagedList managedListOfSource = null;
	private PlayerHandlerListener listener = null;
	private boolean isShuffleMode = false;
	private boolean isRepeatMode = false;
	/**
	 * Desired queue order that OrderQueueAsynTask applies. setupDataList stores the caller's
	 * Vector itself, so later changes the caller makes to that Vector show up in the next reorder.
	 */
	private Vector<DataListItem> shareDataList = null;
	private Thread thread = null;
	/**
	 * Set by onTrackChange and onMetadataChange, but only while a listener is set. It is cleared
	 * by a PLAYING event, by resume, play and pause, and by the watchdog. When the watchdog sees
	 * it set, a track change has already happened and it must not advance on its own.
	 */
	private boolean hasChangeTrack = false;

	/**
	 * These "reuse" fields hold the arguments of the last initQueueInfo call, so refreshShareList
	 * can call setupQueueList again with the same list, layouts and view ids.
	 */
	private AdapterView<?> adapterList; // reuse
	private int cellLayout; // reuse
	private Enums.MetadataKey[] columns; // reuse
	private int controlViewIdStatus; // reuse
	private int controlViewIdDelete; // reuse
	private int loadingLayout; // reuse
	private int[] views; // reuse
	
	/**
	 * Stays null when no renderer is bound or the SDK lookup fails. Nearly every method checks it,
	 * logs, and returns a neutral value (false, 0, EMPTY or null) rather than throwing.
	 */
	protected IRenderer irenderer;
	private  Browse.PlayingSongChangeListener psclistener;
	
	/**
	 * The latest artwork load. setupCurrentPlayMediaImage cancels it if it is still running when a
	 * new load starts.
	 */
	private AsyncTask<Void, Void, Bitmap> loadBitmapTask = null;
	/**
	 * Holds only the most recent queueAll task, so each call to queueDirectionAsyn replaces the
	 * previous reference.
	 */
	private Task mQueueAllTask;
	private OrderQueueAsynTask orderQueueTask = null;
	
	private static final boolean MIND_RENDERER_TRANSITIONING = false;
	private static final String EMPTY = "";
	
	private static final long TIME_ReenableQueueAll = 5000;
	private static final boolean IS_AUTO_PLAY = true;

	/**
	 * Watchdog poll period in ms. Each poll that sees the device stopped adds this amount to
	 * manualChangeCount.
	 */
	private static final int sleepTime = 400;
	/**
	 * Stop time in ms the watchdog must exceed before it advances. The count reaches 400, 800, …
	 * 2400, which is not above 2500, then 2800, so the advance fires on the 7th stopped poll,
	 * about 2.8 s after STOPPED.
	 */
	private static final int manualChangeLimitTime = 2500;
	/**
	 * Milliseconds of continuous device-stopped state seen by the current watchdog. It is reset to
	 * 0 whenever a watchdog starts, exits or fires.
	 */
	private int manualChangeCount = 0;
	private boolean isRunning = false;
	/**
	 * True after play, resume, playNextByQueue and playPreviousByQueue, false after pause and
	 * stop. The watchdog only advances while this is true, so a track the user stopped is not
	 * skipped past.
	 */
	private boolean isManualNext = true;
	/**
	 * The most recently started watchdog. It is volatile so older watchdog threads see the
	 * replacement at their next poll and exit.
	 */
	private volatile Thread watchdogThread = null;

	/**
	 * Maximum removal attempts in removeFromQueueAsyn, spaced 300 ms apart.
	 */
	private static final int TRY_REMOVE_ITEM_LIMIT = 10;
	private static final int TRY_ADD_ITEM_LIMIT = 10;
	
	/**
	 * The item this handler was last set up with. It is null until setup receives a non-null item,
	 * and isReadySetup reports exactly that.
	 */
	private DataListItem dataListItem;
	
	/**
	 * Passing null makes setup return at once, so the object has no renderer until setup or
	 * initByBookmark is called.
	 */
	protected PlayerHandler() {
		this(null);
	}
	
	protected PlayerHandler(DataListItem dataListItem) {	
		setup(dataListItem);
	}
	
	/**
	 * Returns null for a null bookmark. Otherwise it returns the cached handler, or creates one,
	 * binds it with initByBookmark and caches it. Being synchronized stops two callers from
	 * creating two handlers for the same key. A new handler's irenderer can still be null if the
	 * SDK found no renderer, and that result stays cached.
	 */
	public static synchronized PlayerQueueHandler getInstance(Enums.Bookmark rendererBookmark){
		if (rendererBookmark == null){
			return null;
		}
		
		String key = rendererBookmark.toString();
		PlayerQueueHandler ph = playerMap.get(key);
		if (ph == null){
			ph = new PlayerQueueHandler();
			
			// It will be initialed in this class
			ph.initByBookmark(rendererBookmark);
			playerMap.put(key, ph);
		}
		return ph;
	}
	
	public IRenderer getIrenderer(){
		return this.irenderer;
	}
	
	public void setPlayingSongListener(Browse.PlayingSongChangeListener pscl){
		psclistener = pscl;
	}
	public Browse.PlayingSongChangeListener getPlayingSongListener(){
		return psclistener ;
	}
	public void setupDataList(Vector<DataListItem> dataList){
		shareDataList = dataList;
	}
	
	/**
	 * Created with the no-arg Handler constructor, so it uses the Looper of the thread that builds
	 * the object. Codes: 1001 reorders the queue, 1002 shuffles, 1003 sets queue repeat, 1004
	 * turns repeat off. Senders delay each message by 1000 ms. removeMessages drops copies still
	 * pending when the first one runs, so a burst of requests collapses into one.
	 */
	private Handler controlQueueHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				controlQueueHandler
						.removeMessages(1001);

				orderQueueTask = new OrderQueueAsynTask();
				orderQueueTask.execute();

			} else if (msg.what == 1002) {
				controlQueueHandler.removeMessages(msg.what);
				// Runs each renderer call on a new thread so the Looper thread is not held by it.
				// Exceptions, including a null irenderer, are only logged.
				new Thread() {
					@Override
					public void run() {
						try {
							irenderer.shuffleQueue(false);
						} catch (Exception e) {
							OurLog.error(TAG,
									"controlQueueHandler>>>CONTROL_QUEUE_SHUFFLE exception="
											+ e.toString());
						}
					};
				}.start();
			} else if (msg.what == 1003) {

				controlQueueHandler.removeMessages(msg.what);
				new Thread() {
					@Override
					public void run() {
						try {
							irenderer
									.setRepeat(IRenderer.RendererRepeatMode.REPEAT_QUEUE);
						} catch (Exception e) {
							OurLog.error(TAG,
									"controlQueueHandler>>>CONTROL_QUEUE_REPEAT exception="
											+ e.toString());
						}
					};
				}.start();
			} else if (msg.what == 1004) {

				controlQueueHandler.removeMessages(msg.what);
				new Thread() {
					@Override
					public void run() {
						try {
							irenderer
									.setRepeat(IRenderer.RendererRepeatMode.REPEAT_NONE);
						} catch (Exception e) {
							OurLog.error(TAG,
									"controlQueueHandler>>>CONTROL_QUEUE_NO_REPEAT exception="
											+ e.toString());
						}
					};
				}.start();
			}
		}
	};

	/**
	 * The queue clear runs on its own thread, so it can finish before or after TwonkyManager stops
	 * the current renderer.
	 */
	public void stopCurrentPlayer() {
		clearQueueAsyn();
		TwonkyManager.getInstance().stopCurrentRenderer();
	}

	
	/**
	 * Looks up the renderer for listItem's bookmark with QueueType.UNKNOWN and registers this
	 * object for its events. With no listItem it does nothing. A failed lookup leaves irenderer
	 * null and is only logged.
	 */
	private void init() {
		if (listItem != null) {
			irenderer = TwonkySDK.rendererMgr.getRenderer(listItem.getBookmark(),
					Enums.QueueType.UNKNOWN);
			if (irenderer == null) {
				OurLog.error(TAG, "init>>>irenderer is null>>>listItem.getBookmark()=" +listItem.getBookmark());
			}else {
				irenderer.registerListener(this);
			}
		}
	}
	
	/**
	 * Binds straight from a renderer bookmark and ignores a null bm. A different renderer, or
	 * null, replaces irenderer, and a non-null one gets this object registered. When the lookup
	 * returns the renderer already held, the object registers with it again.
	 */
	protected void initByBookmark(Enums.Bookmark bm){
		if (bm != null) {
			IRenderer getIRenderer = TwonkySDK.rendererMgr.getRenderer(bm,
					Enums.QueueType.UNKNOWN);
			if (getIRenderer == null) {
				OurLog.error(TAG, "initByBookmark>>>getIRenderer is null");  
			}
			if (irenderer != getIRenderer) {
				OurLog.error(TAG, "initByBookmark>>>irenderer to assign...");
				irenderer = getIRenderer;
				if (irenderer != null) {
					irenderer.registerListener(this);
				}else {
					OurLog.error(TAG, "initByBookmark>>>irenderer is null"); 
				}
			}else if( irenderer != null ) {
				OurLog.error(TAG, "initByBookmark>>>bbb>>>irenderer is null");
				irenderer.registerListener(this);
			}
		}		
	}

	/**
	 * Shortcut that binds only the TITLE column to the view viewTitleId.
	 */
	public void initQueueInfo(AdapterView<?> list, int cellLayout,
			int loadingLayout, int viewTitleId, int controlViewIdStatus,
			int controlViewIdDelete) {
		Enums.MetadataKey[] columns = { Enums.Metadata.TITLE };
		int[] views = { viewTitleId };
		initQueueInfo(list, columns, cellLayout, loadingLayout, views,
				controlViewIdStatus, controlViewIdDelete);
	}

	/**
	 * Keeps every argument for refreshShareList, then lets the subclass bind the list. Any
	 * Throwable from setupQueueList is logged and not passed on.
	 */
	public void initQueueInfo(AdapterView<?> list,
			Enums.MetadataKey[] columns, int cellLayout, int loadingLayout,
			int[] views, int controlViewIdStatus, int controlViewIdDelete) {

		adapterList = list;

		this.columns = columns;
		this.cellLayout = cellLayout;
		this.loadingLayout = loadingLayout;
		this.views = views;
		this.controlViewIdStatus = controlViewIdStatus;
		this.controlViewIdDelete = controlViewIdDelete;

		try {
			setupQueueList(adapterList, columns, cellLayout, loadingLayout,
					views, controlViewIdStatus, controlViewIdDelete);
		} catch (Throwable e) {
			OurLog.error(TAG, "initQueueInfo>>>" + e.toString());
		}
	}

	/**
	 * Refresh share list UI
	 */
	public void refreshShareList() {
		// Called before initQueueInfo, this passes null list and column arrays and zero layout ids
		// to setupQueueList. Any failure is logged only.
		OurLog.info(TAG, "refreshShareList>>>");
		try {
			setupQueueList(adapterList, columns, cellLayout, loadingLayout,
					views, controlViewIdStatus, controlViewIdDelete);
		} catch (Throwable e) {
			OurLog.error(TAG, "refreshShareList>>>" + e.toString());
		}
		OurLog.info(TAG, "refreshShareList>>>end");
	}
	
	/**
	 * Synchronized with isReadySetup. A null item is ignored. The same reference, or an item that
	 * equals() the current one, changes nothing. Any other item replaces dataListItem and listItem
	 * and runs init to rebind the renderer.
	 */
	public synchronized void setup(DataListItem dataListItem) {
		OurLog.info(TAG, "setup>>>");
		if(dataListItem == null) {
			OurLog.info(TAG,"setup>>>dataListItem is null, return");
			return;
		}
		if(this.dataListItem == dataListItem) {
			OurLog.info(TAG,"setup>>> dataListItem equals, return");
			return;			
		}	
		if(this.dataListItem == null) {
			this.dataListItem = dataListItem;
			listItem = this.dataListItem.getListItem();
			init();
		} else {
			if(!this.dataListItem.equals(dataListItem)){
				this.dataListItem = dataListItem;
				listItem = this.dataListItem.getListItem();		
				init();
			}	
		}
	}

	public synchronized boolean isReadySetup() {
		return dataListItem != null; 
	}

	public void setPlayerHandlerListener(PlayerHandlerListener listener) {
		Log.i(TAG, "setPlayerHandlerListener>>>");
		this.listener = listener;
	}

	public DataListItem getDataListItem() {
		return dataListItem;
	}

	public IRenderer getIRenderer() {
		return irenderer;
	}

	/**
	 * Returns false when the item carries no ListItem or no renderer is bound. Otherwise the SDK
	 * decides, using the bound renderer's bookmark.
	 */
	public boolean isPlaybackSupported(DataListItem item) {
		if (item.getListItem() == null) {
			OurLog.error(TAG,
					"isPlaybackSupported>>>item.getListItem() is null");
			return false;
		}
		return isPlaybackSupported(item.getListItem());
	}

	public boolean isPlaybackSupported(ListItem mediaItem) {
		if (irenderer == null) {
			OurLog.error(TAG, "isPlaybackSupported>>>irenderer is null");
			return false;
		}
		return TwonkySDK.renderers.isPlaybackSupported(irenderer.getBookmark(),
				mediaItem);
	}

	public boolean isInQueue(DataListItem dataListItem) {
		return isInQueue(dataListItem.getListItem());
	}

	public boolean isInQueue(ListItem listItem) {
		return isInQueue(listItem.getBookmark());
	}

	/**
	 * Returns false rather than throwing when no renderer is bound.
	 */
	public boolean isInQueue(Enums.Bookmark bookmark) {
		return irenderer != null ? irenderer.isItemInQueue(bookmark) : false;
	}

	public void queueDirectionAsyn(DataListItem directory,
			boolean recurseSubDirectories) {
		queueDirectionAsyn(directory.getListItem(), recurseSubDirectories);
	}

	/**
	 * Starts the renderer's queueAll for the directory, recursing when asked. The task is tagged
	 * with the directory's bookmark under BOOKMARK and observed by this object, but the
	 * TaskObserver callbacks here do nothing.
	 */
	public void queueDirectionAsyn(ListItem directory, boolean recurseSubDirectories) {
		if (irenderer != null) {
			mQueueAllTask = irenderer.queueAll(directory,
					recurseSubDirectories);
			if (mQueueAllTask != null) {
				mQueueAllTask.setProperty(BOOKMARK,
						directory.getBookmark().toString());
				mQueueAllTask.getObservers().add(this);
				
			} else {
				OurLog.error(TAG, "queueDirectionAsyn>>>mQueueAllTask is null");
			}
		} else {
			OurLog.error(TAG, "queueDirectionAsyn>>>irenderer is null");
		}
	}
	/**
	 * Works on a new thread. It stops as soon as removeFromQueue reports success or the item is no
	 * longer queued. Otherwise it retries up to 10 times, sleeping 300 ms after each failure,
	 * including the last, so a stuck removal gives up after about 3 s with one error log.
	 */
	public void removeFromQueueAsyn(final ListItem item) {
	    if (irenderer != null) {
	        Thread removeThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                int failCount = 0;
	                while (failCount < TRY_REMOVE_ITEM_LIMIT) {
	                    boolean isSuccess = irenderer.removeFromQueue(item.getBookmark(), false);
	                    if (isSuccess || !irenderer.isItemInQueue(item.getBookmark())) {
	                        break;
	                    } else {
	                        failCount++;
	                        if (failCount >= TRY_REMOVE_ITEM_LIMIT) {
	                            OurLog.error(TAG, "removeFromQueueAsyn>>>fail to remove. failCount=" + failCount);
	                        }
	                        try {
	                            Thread.sleep(300);
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }
	        });
	        removeThread.start();
	    } else {
	        OurLog.error(TAG, "removeFromQueueAsyn>>>irenderer is null");
	    }
	}

	public void removeFromQueueSyn(DataListItem item) {
		removeFromQueueSyn(item.getListItem());
	}
	/**
	 * Removes the item with the blocking flag set and then allows auto play again, so playback can
	 * go on with the remaining items.
	 */
	public void removeFromQueueSyn(ListItem item) {
		if (irenderer == null) {
			OurLog.error(TAG, "removeFromQueueSyn>>>irenderer is null");
		} else {
			// Support the auto play
			irenderer.removeFromQueue(item.getBookmark(), true);
			irenderer.allowAutoPlay(true);
		}
	}

	/**
	 * Adds asynchronously, then polls every 300 ms until the item appears in the queue and then
	 * sends message 9 to the main activity handler. It gives up after TRY_ADD_ITEM_LIMIT (10)
	 * polls, about 3 s, so an add that failed or an item removed before it was seen ends it.
	 */
	public void addToQueueAsyn(final ListItem item) {
		if (irenderer != null) {
			Thread addThread = new Thread(new Runnable() {
				@Override
				public void run() {
					irenderer.addToQueue(item, false);
					for (int tries = 0; tries < TRY_ADD_ITEM_LIMIT; tries++) {
						try {
							Thread.sleep(300);
							if (irenderer.isItemInQueue(item.getBookmark())) {
								MainActivity.getInstance().getHandler()
										.sendEmptyMessage(9);
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			addThread.start();
		} else {
			OurLog.error(TAG, "addToQueueAsyn>>>irenderer is null");
		}
	}

	public void addToQueueSyn(DataListItem item) {
		addToQueueSyn(item.getListItem());
	}

	/**
	 * Adds the item on the caller's thread with the blocking flag set. It does nothing but log
	 * when no renderer is bound.
	 */
	public void addToQueueSyn(ListItem item) {
		if (irenderer == null) {
			OurLog.error(TAG, "addToQueueSyn>>>irenderer is null");
		} else {
			irenderer.addToQueue(item, true);
		}
	}

	/**
	 * Returns at once; the renderer's clearQueue runs on a new thread.
	 */
	public void clearQueueAsyn() {
		if (irenderer != null) {
			Thread clearThread = new Thread(new Runnable() {
				@Override
				public void run() {
					OurLog.error(TAG, "clearQueueAsyn>>>");
					irenderer.clearQueue(false);
				}
			});
			clearThread.start();
		} else {
			OurLog.error(TAG, "clearQueueAsyn>>>irenderer is null");
		}
	}
	
	/**
	 * Returns null when no renderer is bound or the metadata lookup throws, for example for an
	 * index outside the queue.
	 */
	public ListItem getListItemByIndex(int index) {
		ListItem item = null;
		if (irenderer == null) {
			OurLog.error(TAG, "getListItemByIndex>>>irenderer is null");
		} else {
			try {
				item = irenderer.getTrackMetadata(index);
			} catch (Exception e) {
				OurLog.error(TAG, "getListItemByIndex>>>index=" + index + ";"
						+ e.toString());
			}
		}
		return item;
	}

	public void updateViewsOfManagedList() {
		if (managedListOfSource != null) {
			managedListOfSource.updateManagedViews();
		}
	}

	/**
	 * Defaults isAddToQueue to true.
	 */
	public void playRightNow(final ListItem item, boolean isAsyn) {
		playRightNow(item, isAsyn, true);
	}

	public void playRightNow(final ListItem item, boolean isAsyn,
			final boolean isAddToQueue) {
		if (irenderer == null) {
			OurLog.error(TAG, "playRightNow>>>irenderer is null");
		} else if (item == null) {
			OurLog.error(TAG, "playRightNow>>>item is null");
		} else {
			// Async: add and play by bookmark run with the non-blocking flag on a new thread.
			// Sync: both run with the blocking flag on the caller's thread.
			if (isAsyn) {
				Thread playThread = new Thread(new Runnable() {
					@Override
					public void run() {
						irenderer.addToQueue(item, false);
						OurLog.error(TAG, "playRightNow>>>getQueueCount()="
								+ getQueueCount());
						irenderer.play(item.getBookmark(), false);
					}
				});
				playThread.start();
			} else {
				irenderer.addToQueue(item, true);
				irenderer.play(item.getBookmark(), true);
			}
		}
	}

	public void playInThread(DataListItem item) {
		playInThread(item.getListItem());
	}

	/**
	 * Runs playBlocking with isAddToQueue true on a new thread and returns at once.
	 */
	public void playInThread(final ListItem item) {
		if (irenderer == null) {
			OurLog.error(TAG, "play>>>irenderer is null");
		} else if (item == null) {
			OurLog.error(TAG, "play>>>item is null");
		} else {
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					playBlocking(item, true);
				}
			});
			thread.start();
		}
	}

	/**
	 * Allows auto play first. The queue count is read before the add, so play is only called when
	 * the queue already held items. For example, with count 0 the item is only added, while with
	 * count 3 it is added if missing and then played by bookmark. With isAddToQueue false it plays
	 * the bookmark directly, without adding.
	 */
	public void playBlocking(ListItem item, boolean isAddToQueue) {
		if (irenderer == null) {
			OurLog.error(TAG, "playBlocking>>>irenderer is null");
		} else if (item == null) {
			OurLog.error(TAG, "playBlocking>>>item is null");
		} else {
			// allow it to auto play
			irenderer.allowAutoPlay(true);
			boolean isNotEmpty = irenderer.getCount() > 0;
			if (isAddToQueue) {
				OurLog.error(TAG, "playBlocking>>>addToQueue getQueueCount()="
						+ getQueueCount());
				if (!irenderer.isItemInQueue(item.getBookmark())) {
					irenderer.addToQueue(item, false);
				}
			}
			OurLog.error(TAG, "playBlocking>>>getQueueCount()="
					+ getQueueCount());
			if (isAddToQueue) {
				if (isNotEmpty) {
					OurLog.error(TAG, "playBlocking>>>play 111");
					irenderer.play(item.getBookmark(), false);
				}
			} else {
				OurLog.error(TAG, "playBlocking>>>play 222");
				irenderer.play(item.getBookmark(), false);
			}
		}
	}
	
	/**
	 * Clears manual-next so the STOPPED watchdog that follows will not advance after a user stop.
	 */
	public void stopPlayer() {
		if (irenderer == null) {
			OurLog.error(TAG, "stopPlayer>>>irenderer is null");
		} else {
			OurLog.error(TAG, "stopPlayer>>>irenderer to stop");
			irenderer.stop(false);
			setManualNext(false);
		}
	}

	/**
	 * Reads getRendererState, whereas isPlayingFromDevice reads getRendererDeviceState. Both
	 * return false with no renderer.
	 */
	public boolean isPlaying() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "isPlaying>>>irenderer is null");
		} else {
			IRenderer.RendererPlayState playState = irenderer.getRendererState();
			if (playState.equals(IRenderer.RendererPlayState.RENDERER_PLAYING)) {
				result = true;
			}
		}
		return result;
	}

	public boolean isPlayingFromDevice() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "isPlayingFromDevice>>>irenderer is null");
		} else {
			IRenderer.RendererPlayState playState = irenderer.getRendererDeviceState();
			if (playState.equals(IRenderer.RendererPlayState.RENDERER_PLAYING)) {
				result = true;
			}
		}
		return result;
	}

	public boolean isStateStopped() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "isStateStopped>>>irenderer is null");
		} else {
			IRenderer.RendererPlayState playState = irenderer.getRendererState();
			if (playState.equals(IRenderer.RendererPlayState.RENDERER_STOPPED)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Refuses while the renderer is TRANSITIONING and returns false. Otherwise it marks
	 * manual-next, so a later STOPPED can advance, and clears hasChangeTrack before resuming.
	 */
	public boolean resumePlayer() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "resumePlayer>>>irenderer is null");
		} else {
			if (irenderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_TRANSITIONING) {
				OurLog.error(TAG, "resumePlayer>>>RENDERER_TRANSITIONING");
				return result;
			}
			setManualNext(true);
			hasChangeTrack = false;
			result = irenderer.resume(false);
		}
		return result;
	}

	/**
	 * Like resumePlayer, this sets manual-next and clears hasChangeTrack, but it has no
	 * TRANSITIONING check.
	 */
	public boolean playPlayer() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "playPlayer>>>irenderer is null");
		} else {
			setManualNext(true);
			hasChangeTrack = false;
			result = irenderer.play(false);
		}
		return result;
	}

	/**
	 * Clears manual-next so the watchdog leaves a paused renderer alone.
	 */
	public boolean pausePlayer() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "pausePlayer>>>irenderer is null");
		} else {
			setManualNext(false);
			hasChangeTrack = false;
			result = irenderer.pause(false);
		}
		return result;
	}

	/**
	 * Returns false without acting while the renderer is TRANSITIONING. Otherwise the renderer
	 * chooses the next track.
	 */
	public boolean playNext(int index) {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "playNext>>>irenderer is null");
		} else {
			if (irenderer.getRendererState() == IRenderer.RendererPlayState.RENDERER_TRANSITIONING) {
				OurLog.error(TAG, "playNext>>>RENDERER_TRANSITIONING");
				return result;
			}
			OurLog.error(TAG, "playNext>>>to playNext");
			result = irenderer.playNext(false);
		}
		return result;
	}

	/**
	 * Unlike playNext, this does not check for TRANSITIONING.
	 */
	public boolean playPrevious(int index) {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "pausePlayer>>>irenderer is null");
		} else {
			OurLog.error(TAG, "playPrevious>>>to playPrevious");
			result = irenderer.playPrevious(false);
		}
		return result;
	}

	/**
	 * Plays queue index 0 when the queue has at least one item, else returns false.
	 */
	public boolean playFirstTrackByQueue() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "playFirstTrackByQueue>>>irenderer is null");
		} else {
			int count = irenderer.getCount();
			if (count > 0) {
				result = irenderer.play(0, false);
			}
		}
		return result;
	}

	/**
	 * Plays playIndex + 1 only when it is within the queue. For example, index 4 in a queue of 5
	 * gives target 5, which is not below 5, so it returns false.
	 */
	public boolean playNextByQueue() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "playNextByQueue>>>irenderer is null");
		} else {
			int target = irenderer.getPlayIndex() + 1;
			if (target < irenderer.getCount()) {
				setManualNext(true);
				result = irenderer.play(target, false);
			}
		}
		return result;
	}

	/**
	 * Plays playIndex - 1 only when that is 0 or more, so from index 0 it returns false.
	 */
	public boolean playPreviousByQueue(int index) {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "playPreviousByQueue>>>irenderer is null");
		} else {
			int target = irenderer.getPlayIndex() - 1;
			if (target >= 0) {
				setManualNext(true);
				result = irenderer.play(target, false);
			}
		}
		return result;
	}

	/**
	 * 
	 * @param isAllow
	 */
	public void setAllowAutoPlay(boolean isAllow) {
		if (irenderer == null) {
			OurLog.error(TAG, "setAllowAutoPlay>>>irenderer is null");
		} else {
			irenderer.allowAutoPlay(isAllow);
		}
	}

	/**
	 * Schedules the reorder (1001) after 1 s, but not in shuffle mode, so a shuffled order is not
	 * replaced by the share list order.
	 */
	public void updateShareListToQueue() {
		if (!isShuffleMode) {
			controlQueueHandler.sendEmptyMessageDelayed(
					1001, 1000);
		}
	}

	/**
	 * Shuffles on the caller's thread. A null irenderer raises a NullPointerException that the
	 * catch logs.
	 */
	public void shuffleQueueSync() {
		try {
			irenderer.shuffleQueue(true);
		} catch (Exception e) {
			OurLog.error(TAG,
					"shuffleQueueSyn>>>exception=" + e.toString());
		}
	}

	/**
	 * XOR detects a change: true ^ false gives true. The flag is stored even with no renderer.
	 * Turning shuffle on schedules 1002 on every call, and turning it off schedules a reorder only
	 * when shuffle was on before.
	 */
	public void setShuffleMode(boolean isMode) {
		boolean isShuffleModeChanged = false;
		isShuffleModeChanged = (isShuffleMode ^ isMode);

		isShuffleMode = isMode;
		if (irenderer == null) {
			OurLog.error(TAG, "setRepeatMode>>>irenderer is null");
		} else {
			if (isShuffleMode) {
				controlQueueHandler.sendEmptyMessageDelayed(
						1002, 1000);
			} else {
				// maybe the share list has changed
				if (isShuffleModeChanged) {
					controlQueueHandler.sendEmptyMessageDelayed(
							1001, 1000);
				}
			}
		}
	}

	/**
	 * The local flag is stored even with no renderer. isRepeatListMode asks the renderer instead,
	 * so the two can differ until message 1003 or 1004 has run.
	 */
	public void setRepeatMode(boolean isMode) {
		isRepeatMode = isMode;
		if (irenderer == null) {
			OurLog.error(TAG, "setRepeatMode>>>irenderer is null");
		} else {
			if (isRepeatMode) {
				controlQueueHandler.sendEmptyMessageDelayed(
						1003, 1000);
			} else {
				controlQueueHandler.sendEmptyMessageDelayed(
						1004, 1000);
			}
		}
	}

	public boolean isShuffleMode() {
		return isShuffleMode;
	}

	public boolean isRepeatMode() {
		return isRepeatMode;
	}

	public boolean isRepeatListMode() {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "setRepeatMode>>>irenderer is null");
		} else {
			if (irenderer.getRepeat() == IRenderer.RendererRepeatMode.REPEAT_QUEUE) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns 0 when no renderer is bound.
	 */
	public int getVolumePercent() {
		int result = 0;
		if (irenderer == null) {
			OurLog.error(TAG, "getVolume>>>irenderer is null");
		} else {
			result = irenderer.getVolumePercent();
		}
		return result;
	}

	/**
	 * @param volume
	 *            : from 0 to 100
	 */
	public void setVolumePercent(int volume) {
		if (irenderer == null) {
			OurLog.error(TAG, "setVolumePercent>>>irenderer is null");
		} else {
			irenderer.setVolumePercent(volume);
		}
	}

	/**
	 * Returns EMPTY when no renderer is bound; otherwise the renderer's string is returned as
	 * given.
	 */
	public String getMediaDuration() {
		String result = EMPTY;
		if (irenderer == null) {
			OurLog.error(TAG, "getMediaDuration>>>irenderer is null");
		} else {
			result = irenderer.getDuration();
		}
		return result;
	}

	public String getMediaPosition() {
		String result = EMPTY;
		if (irenderer == null) {
			OurLog.error(TAG, "getMediaPosition>>>irenderer is null");
		} else {
			result = irenderer.getCurrentPosition();

		}
		return result;
	}

	/**
	 * The result is the played percentage, rounded down by integer division. Values that do not
	 * parse, or a zero duration, are logged and give 0.
	 */
	public int getMediaPlayedPercent() {
		int result = 0;
		String sposition = getMediaPosition();
		String sduration = getMediaDuration();
		Log.v(TAG, "currentPosition>>" + sposition + " duration>>" + sduration);
		try {
			int position = Integer.parseInt(sposition);
			int duration = Integer.parseInt(sduration);
			// Both strings must be plain integers. For example, "30" and "120" give 3000 / 120 =
			// 25, while "0:30" fails to parse and yields 0.
			result = position * 100 / duration;
		} catch (Exception e) {
			OurLog.error(TAG,
					"getMediaPlayedPercent>>>exception=" + e.toString()
							+ ";sposition=" + sposition + ",sduration="
							+ sduration);
		}
		return result;
	}

	/**
	 * Looks up the item at the play index only for the log line. The returned item comes from
	 * getTrackMetadata() with no index.
	 */
	public ListItem getCurrentPlayMediaItem() {
		ListItem result = null;
		if (irenderer == null) {
			OurLog.error(TAG, "getCurrentPlayMediaItem>>>irenderer is null");
		} else {
			ListItem playItem = irenderer.getTrackMetadata(irenderer
					.getPlayIndex());
			Log.i(TAG,
					"current irenderer meta data title>>"
							+ ((playItem != null) ? playItem
									.getProperty(Enums.Metadata.TITLE) : "null")
							+ " playing index>>" + irenderer.getPlayIndex());
			result = irenderer.getTrackMetadata();

		}
		return result;
	}

	/**
	 * Returns the track the renderer device itself reports, instead of the queue's current item.
	 */
	public ListItem getCurrentPlayMediaItemFromDevice() {
		ListItem result = null;
		if (irenderer == null) {
			OurLog.error(TAG,
					"getCurrentPlayMediaItemFromDevice>>>irenderer is null");
		} else {
			result = irenderer.getTrackMetadataFromRenderer();
		}
		return result;
	}

	public String getCurrentPlayMediaName() {
		String result = EMPTY;
		ListItem item = getCurrentPlayMediaItem();
		if (item != null) {
			result = item.getProperty(Enums.Metadata.TITLE);
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaName>>>no media name");
		}
		return result;
	}

	public String getCurrentPlayMediaArtist() {
		String result = EMPTY;
		ListItem item = getCurrentPlayMediaItem();
		if (item != null) {
			result = item.getProperty(Enums.Metadata.ARTIST);
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaArtist>>>no artist name");
		}
		return result;
	}

	/**
	 * Returns null when the item has no icon drawable, even if getBitmap produced a bitmap.
	 */
	protected Bitmap getCurrentPlayMediaImageDeep(int width, int height) {
		Bitmap result = null;
		ListItem item = getCurrentPlayMediaItem();
		if (item != null) {
			OurLog.info(TAG, "getCurrentPlayMediaImage>>>width=" + width
					+ ";height=" + height + ";title="
					+ item.getProperty(Enums.Metadata.TITLE));
			result = item.getBitmap(width, height, true);
			if (item.getIconDrawable() == null) {
				OurLog.info(TAG,
						"getCurrentPlayMediaImage>>>IconDrawable is null");
				result = null;
			}
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaImage>>>no image");
		}
		return result;
	}

	public String getMediaNameByListItem(ListItem item) {
		String result = EMPTY;
		if (item != null) {
			result = item.getProperty(Enums.Metadata.TITLE);
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaName>>>no media name");
		}
		return result;
	}

	public String getMediaArtistByListItem(ListItem item) {
		String result = EMPTY;
		if (item != null) {
			result = item.getProperty(Enums.Metadata.ARTIST);
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaArtist>>>no artist name");
		}
		return result;
	}

	protected Bitmap getMediaImageDeepByListItem(ListItem item, int width,
			int height) {
		Bitmap result = null;
		if (item != null) {
			OurLog.info(TAG, "getCurrentPlayMediaImage>>>width=" + width
					+ ";height=" + height + ";title="
					+ item.getProperty(Enums.Metadata.TITLE));
			result = item.getBitmap(width, height, true);
			if (item.getIconDrawable() == null) {
				OurLog.info(TAG,
						"getCurrentPlayMediaImage>>>IconDrawable is null");
				result = null;
			}
		} else {
			OurLog.error(TAG, "getCurrentPlayMediaImage>>>no image");
		}
		return result;
	}

	/**
	 * Recycles the current item's icon bitmap. The index argument plays no part, and once recycled
	 * the bitmap can no longer be drawn.
	 */
	protected void destoryBitmap(int index) {
		ListItem item = getCurrentPlayMediaItem();
		if (item != null) {
			Bitmap bm = item.getIconBitmap();
			if (bm != null) {
				bm.recycle();
			} else {
				OurLog.error(TAG, "destoryBitmap>>>Bitmap is null");
			}
		}
	}

	/**
	 * Cancels the previous load only while it is RUNNING. The background step falls back to
	 * 250×233 when the view is not measured yet. onPostExecute runs on the UI thread and shows
	 * R.drawable.image when no bitmap came back.
	 */
	public void setupCurrentPlayMediaImage(final ImageView view,
			final ListItem item) {
		if (loadBitmapTask != null) {
			if (loadBitmapTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				loadBitmapTask.cancel(true);
				loadBitmapTask = null;
			}
		}

		loadBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... args) {
				int w = view.getMeasuredWidth();
				int h = view.getMeasuredHeight();
				if (w == 0) {
					w = 250;
				}
				if (h == 0) {
					h = 233;
				}

				Bitmap bm = getMediaImageDeepByListItem(item, w, h);
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null) {
					OurLog.info(TAG,
							"setupCurrentPlayMediaImage>>>result is null");
					view.setImageResource(R.drawable.image);
				} else {
					view.setImageBitmap(result);
				}
			};
		};
		loadBitmapTask.execute();
	}

	/**
	 * Returns 0 when no renderer is bound, so isEmptyQueue is then true.
	 */
	public int getQueueCount() {
		int result = 0;
		if (irenderer == null) {
			OurLog.error(TAG, "getQueueCount>>>irenderer is null");
		} else {
			result = irenderer.getCount();
		}
		return result;
	}

	public boolean isEmptyQueue() {
		return (getQueueCount() == 0);
	}

	/**
	 * A single removal attempt with the non-blocking flag, unlike the retrying
	 * removeFromQueueAsyn.
	 */
	public boolean deleteItemFromQueue(ListItem item) {
		boolean result = false;
		if (irenderer == null) {
			OurLog.error(TAG, "deleteItemFromQueue>>>irenderer is null");
		} else {
			result = irenderer.removeFromQueue(item.getBookmark(), false);// asyn
		}
		return result;
	}

	/**
	 * Returns null when no renderer is bound or the renderer has no queue array. Otherwise each
	 * queued ListItem is wrapped in a new DataListItem, in queue order.
	 */
	public Vector<DataListItem> fetchQueueList() {
		Vector<DataListItem> result = null;
		if (irenderer == null) {
			OurLog.error(TAG, "getQueueList>>>");
		} else {
			ArrayList<ListItem> rendererQueueArray = irenderer.getQueueArray();
			if (rendererQueueArray != null) {
				result = new Vector<DataListItem>(rendererQueueArray.size());
				for (ListItem item : rendererQueueArray) {
					DataListItem dli = new DataListItem(item);
					result.add(dli);
				}
			}
		}
		return result;
	}

	/**
	 * To handle the operation of playing queue
	 * 
	 * @ClassName: OrderQueueAsynTask
	 */
	class OrderQueueAsynTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Each guard ends the task quietly. A size mismatch between the lists is only logged
			// and the reorder goes ahead.
			if (shareDataList == null) {
				OurLog.error(TAG,
						"DumpQueueAsynTask>>>shareDataList is null");
				return null;
			}
			if (shareDataList.size() == 0) {
				OurLog.error(TAG,
						"DumpQueueAsynTask>>>shareDataList'size is zero");
				return null;
			}

			if (irenderer == null) {
				OurLog.error(TAG, "DumpQueueAsynTask>>>irenderer is null");
				return null;
			}
			ArrayList<ListItem> rendererQueueArray = irenderer
					.getQueueArray();
			if (rendererQueueArray == null) {
				OurLog.error(TAG,
						"DumpQueueAsynTask>>>rendererQueueArray is null");
				return null;
			}
			if (rendererQueueArray.size() == 0) {
				OurLog.error(TAG,
						"DumpQueueAsynTask>>>rendererQueueArray'size is zero");
				return null;
			}
			if (shareDataList.size() != rendererQueueArray.size()) {
				OurLog
						.error(TAG,
								"DumpQueueAsynTask>>>the queue size is not the same.");
			}

			// For each share item in order, the first queue entry with a matching bookmark is
			// moved into editedQueue. Removing it means a repeated bookmark matches a later copy,
			// and the break right after the remove avoids a ConcurrentModificationException in the
			// for-each. For example, share [B, A] and queue [A, B, C] give [B, A]: C is not in the
			// list passed on, and share items missing from the queue are skipped.
			ArrayList<ListItem> editedQueue = new ArrayList<ListItem>(rendererQueueArray.size());
			for (DataListItem dataListItem : shareDataList) {
				for (ListItem listItem : rendererQueueArray) {
					synchronized (rendererQueueArray) {
						if (dataListItem.getListItem().getBookmark()
								.matches(listItem.getBookmark())) {
							editedQueue.add(listItem);
							rendererQueueArray.remove(listItem);
							break;
						}
					}
				}
			}

			irenderer.setEditQueueList(editedQueue, true);

			Log.i(TAG, "end OrderQueueAsynTask");
			return null;
		}
	}

	/**
	 * Events of queueAll tasks registered in queueDirectionAsyn arrive at these TaskObserver
	 * methods, which take no action.
	 */
	@Override
	public void onStarting(Task task) {

	}

	@Override
	public void onProgress(Task task, int numQueued, int itemCount) {

	}

	@Override
	public void onError(Task task, Exception err) {

	}

	@Override
	public void onCanceled(Task task) {

	}

	@Override
	public void onFinished(Task task) {
	}

	@Override
	public void onCountChanged(Task task, int numQueued) {
	}

	/**
	 * Forwards a renderer queue error to both listeners when set, then sends message 6 to the main
	 * activity's handler.
	 */
	@Override
	public void onError(IRenderer.RendererQueueError error) {
		OurLog.error(TAG, "onError>>>" + error.toString());
		if (listener != null) {
			listener.onError(this, error);
		}
		
		if( psclistener != null ){
			psclistener.onError();
		}
		MainActivity.getInstance().getHandler().sendEmptyMessage(6);
	}

	/**
	 * hasChangeTrack is set only when a listener is present, so with no listener the watchdog
	 * still treats the stop as unexplained.
	 */
	@Override
	public void onMetadataChange(ListItem item) {
		OurLog.error(TAG, "onMetadataChange>>>" + item.getBookmark());
		if (listener != null) {
			hasChangeTrack = true;
			listener.onMetadataChange(this, new DataListItem(item));
		} else {
			OurLog.error(TAG, "onMetadataChange>>>listener is null");
		}
	}

	@Override
	public void onPlayPositionChange(String currentPosition, String duration,
			float percentComplete) {
		if (listener != null) {
			listener.onPlayPositionChange(this, currentPosition, duration,
					percentComplete);
		}
	}

	/**
	 * Handles the watchdog before forwarding the new state to the listener and the song-change
	 * listener.
	 */
	@Override
	public void onPlayStateChange(int playindex, IRenderer.RendererPlayState newstate) {
		OurLog.error(TAG, "onPlayStateChange>>>playindex=" + playindex
				+ ";newstate=" + newstate);

		// PLAYING clears hasChangeTrack so a later stop is judged afresh; STOPPED starts a new
		// watchdog thread each time, and an older watchdog quits at its next poll without acting.
		if (newstate.equals(IRenderer.RendererPlayState.RENDERER_PLAYING)) {
			hasChangeTrack = false;
		} else if (newstate.equals(IRenderer.RendererPlayState.RENDERER_STOPPED)) {
			// watchdogThread is set before start() so the new thread sees itself as current at its
			// first poll.
			thread = new Thread(this);
			watchdogThread = thread;
			manualChangeCount = 0;
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}

		if (listener != null) {
			listener.onPlayStateChange(this, playindex, newstate);
		} else {
			OurLog.error(TAG,
					"onPlayStateChange>>>null,,,,,,,playindex=" + playindex
							+ ";newstate=" + newstate);
		}
		
		if( psclistener != null ){
			psclistener.onStateChange(newstate);
		}
	}

	/**
	 * As in onMetadataChange, only a present listener marks hasChangeTrack. The song-change
	 * listener is told either way.
	 */
	@Override
	public void onTrackChange(int playindex) {
		OurLog.error(TAG, "onTrackChange>>>" + playindex);
		if (listener != null) {
			hasChangeTrack = true;
			listener.onTrackChange(this, playindex);
		}
		if( psclistener != null ){
			psclistener.onChange();
		}
	}

	@Override
	public void onVolumeChange(int percent) {
		if (listener != null) {
			listener.onVolumeChange(this, percent);
		}
	}

	/**
	 * Logs queue count, play index, queue state and device state on one line, or that no renderer
	 * is bound.
	 */
	public void printlnInfo() {
		StringBuffer info = new StringBuffer();
		if (irenderer == null) {
			info.append("irenderer is null");
		} else {
			info.append("count=");
			info.append(irenderer.getCount());
			info.append(";");
			info.append("PlayIndex=");
			info.append(irenderer.getPlayIndex());
			info.append(";");
			info.append("RendererState=");
			info.append(irenderer.getRendererState());
			info.append(";");
			info.append("getRendererDeviceState=");
			info.append(irenderer.getRendererDeviceState());
			info.append(";");
		}
		OurLog.info(TAG, info.toString());
	}

	/**
	 * Resumes every renderer that searchRenderers matches. It does nothing if the SDK is not
	 * loaded.
	 */
	public static void makeRendererResume(String modelName, String modelNumber,
			String friendlyName) {
		if (TwonkySDK.isLoaded()) {
			Vector<IRenderer> renderers = searchRenderers(modelName,
					modelNumber, friendlyName);
			for (IRenderer renderer : renderers) {
				renderer.resume(false);
			}
		}
	}

	public static void makeRendererPause(String modelName, String modelNumber,
			String friendlyName) {
		if (TwonkySDK.isLoaded()) {
			Vector<IRenderer> renderers = searchRenderers(modelName,
					modelNumber, friendlyName);
			for (IRenderer renderer : renderers) {
				renderer.pause(false);
			}
		}
	}

	public static void makeRendererStop(String modelName, String modelNumber,
			String friendlyName) {
		if (TwonkySDK.isLoaded()) {
			Vector<IRenderer> renderers = searchRenderers(modelName,
					modelNumber, friendlyName);
			for (IRenderer renderer : renderers) {
				renderer.stop(false);
			}
		}
	}

	/**
	 * Walks the renderer manager by index. A renderer whose lookup or comparison throws is logged
	 * and skipped. Returns an empty Vector when nothing matches.
	 */
	public static Vector<IRenderer> searchRenderers(String modelName,
			String modelNumber, String friendlyName) {
		Vector<IRenderer> result = new Vector<IRenderer>();
		for (int i = 0; i < TwonkySDK.rendererMgr.getCount(); i++) {
			try {
				IRenderer ir = TwonkySDK.rendererMgr.getRenderer(i);
				if (isRendererEquals(ir, modelName, modelNumber, friendlyName)) {
					result.add(ir);
				}
			} catch (Exception e) {
				e.printStackTrace();
				OurLog.e(TAG, "searchRenderers>>>exception=" + e.toString());
			}
		}
		return result;
	}

	  /**
	   * A renderer matches when its name equals friendlyName after both are trimmed. A null on
	   * either side never matches.
	   */
	  public static boolean isRendererEquals(IRenderer irenderer, String modelName, String modelNumber, String friendlyName) {
	        String irFriendlyName = irenderer.getName(); 
	        return (isStringTrimEquals(irFriendlyName, friendlyName));
	    }
	 
	private static boolean isStringTrimEquals(String first, String second) {
		return (first != null) && (second != null)
				&& first.trim().equals(second.trim());
	}

	public void setManualNext(boolean isManual) {
		isManualNext = isManual;
	}

	public boolean IsManualNext() {
		return isManualNext;
	}

	/**
	 * Polls every 400 ms. It exits when a newer watchdog exists, when a track change was seen,
	 * when the queue is empty, when manual-next is off, or when the device is not STOPPED. While
	 * the device stays stopped it accumulates time and calls manualNextTrack once the limit is
	 * passed.
	 */
	@Override
	public void run() {
		isRunning = true;
		while (isRunning) {
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A newer STOPPED event replaced this watchdog, so this one quits without touching the
			// shared counters.
			if (watchdogThread != null && watchdogThread != Thread.currentThread()) {
				return;
			}
			Log.v(TAG,
					"manual chnage song >> irenderer has change track>>"
							+ hasChangeTrack);
			if (hasChangeTrack) {
				isRunning = false;
				manualChangeCount = 0;
				hasChangeTrack = false;
				return;
			}

			if (irenderer != null) {
				// An empty queue ends the loop without resetting isRunning; the next watchdog
				// starts its count from 0.
				boolean isEmptyQueue = irenderer.getCount() <= 0;
				if (isEmptyQueue) {
					return;
				}

				// After a pause or stop the user chose, the stop is expected, so the watchdog ends
				// without advancing.
				if (!isManualNext) {
					manualChangeCount = 0;
					return;
				}

				try {
					IRenderer.RendererPlayState deviceState = irenderer
							.getRendererDeviceState();
					if (deviceState != null
							&& deviceState
									.equals(IRenderer.RendererPlayState.RENDERER_STOPPED)) {
						// Reaching this point needs manual-next, a non-empty queue and no track
						// change. An exception while reading the device state is printed and the
						// loop keeps polling.
						manualChangeCount += sleepTime;
						if (manualChangeCount > manualChangeLimitTime) {
							manualChangeCount = 0;
							manualNextTrack();
							isRunning = false;
							return;
						}
					} else {
						manualChangeCount = 0;
						isRunning = false;
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				thread = null;
			}
		}
	}

	/**
	 * Not on the last index: plays the next one. On the last index with REPEAT_QUEUE: wraps to
	 * index 0. Otherwise it does nothing. For example, index 2 of 3 with repeat off leaves
	 * playback stopped.
	 */
	private void manualNextTrack() {
		OurLog.error(TAG, "manualNextTrack>>>");
		int playIndex = irenderer.getPlayIndex();
		int listCount = irenderer.getCount();
		if (playIndex < listCount - 1) {
			printlnInfo();
			playNextByQueue();
		} else {
			if (listCount > 0) {
				IRenderer.RendererRepeatMode mode = irenderer.getRepeat();
				if (mode != null
						&& mode.equals(IRenderer.RendererRepeatMode.REPEAT_QUEUE))// repeat
				{
					printlnInfo();
					OurLog.error(TAG, "manualNextTrack>>>playFirstTrackByQueue");
					playFirstTrackByQueue();
				}
			}
		}
	}

	/**
	 * Subclasses bind the AdapterView to the queue here. Anything thrown is logged by
	 * initQueueInfo and refreshShareList.
	 */
	protected abstract void setupQueueList(AdapterView<?> list,
			Enums.MetadataKey[] columns, int cellLayout, int loadingLayout,
			int[] views, int controlViewIdStatus, int controlViewIdDelete)
			throws Throwable;

	protected abstract void updateShareList();
}
