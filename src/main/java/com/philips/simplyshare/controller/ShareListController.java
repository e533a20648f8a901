/*
 * Keeps a Vector of DataListItem in step with a renderer's play queue, and turns UI requests
 * (add-and-play, play, stop, append, remove, clear, queue a directory or a browse list) into calls
 * on that renderer's PlayerHandler. Play and stop requests wait on controlHandler for one second,
 * dropping earlier pending ones of the same kind, then run in an AsyncTask. Appends wait 200 ms on
 * queueHandler. Bulk adds start a queueAll task on a background thread, and an observer then polls
 * the renderer queue every 5 s, copying it into the Vector. The constructor hands the same Vector
 * to PlayerHandler.setupDataList, and status goes out as numbered empty messages to MainActivity's
 * handler and to the handler from setHandler.
 */
package com.philips.simplyshare.controller;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.adapter.ShareListAdapter;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.player.PlayerHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.task.Task;
import com.pv.task.TaskObserver;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Controller for the play queue, keeping its items in a Vector.
 */
public class ShareListController {

	private static final String TAG = "ShareListController";

	private ShareListAdapter adapter;

	private OnShareListUpdateListener onShareListUpdateListener;

	/**
	 * Shared with PlayerHandler through setupDataList. Duplicates are kept out by equals in
	 * addItemByData and by contains in insertItemAt.
	 */
	private Vector<DataListItem> dataList = new Vector<>();

	private SimplyshareApplication application;

	private Enums.Bookmark renderBookmark;

	private Enums.Bookmark serverBookmark;

	/**
	 * Holds the latest play/stop task, so each new request can cancel the one before it.
	 */
	private AsyncTask asyncTaskPlay = null;

	private AsyncTask asyncTaskQueue = null;

	/**
	 * Message codes for progressHandler. CANCEL_UPDATE_SHARE_LIST is also sent to the external
	 * handler when a connection check fails.
	 */
	private static final int UPDATE_SHARE_LIST = 2;

	private static final int CANCEL_UPDATE_SHARE_LIST = 3;

	/**
	 * Set by setHandler and used without a null check: it gets 1 for an unplayable item and
	 * CANCEL_UPDATE_SHARE_LIST after a failed connection check, so it must be set before any
	 * request reaches those paths.
	 */
	private Handler handler;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that constructs the
	 * controller. sendControlMessage delivers each request here after 1 s, so taps of the same
	 * kind within that second collapse into the last one.
	 */
	private Handler controlHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == CONTROL_ADD_AND_PLAY) {
				// Drops any same-code request still pending, so only this one runs now.
				controlHandler.removeMessages(CONTROL_ADD_AND_PLAY);
				DataListItem itemClick = getItemFromMessage(msg);

				// A failed check posts CANCEL_UPDATE_SHARE_LIST to the external handler and
				// nothing is played.
				boolean isPass = isConnectStatusPass(itemClick);
				if (isPass) {
					// add to current playing position
					excuteAsynTaskPlay(CONTROL_ADD_AND_PLAY, itemClick);
					SimplyshareApplication.keepWifiAlwaysOn(true);
				}
			} else if (msg.what == CONTROL_PLAY) {
				controlHandler.removeMessages(CONTROL_PLAY);

				DataListItem itemClick = getItemFromMessage(msg);

				excuteAsynTaskPlay(CONTROL_PLAY, itemClick);

			} else if (msg.what == CONTROL_STOP) {
				controlHandler.removeMessages(CONTROL_STOP);
				DataListItem itemClick = getItemFromMessage(msg);
				excuteAsynTaskPlay(CONTROL_STOP, itemClick);
			}
		}

	};

	/**
	 * Unlike controlHandler, pending messages are not replaced here, so every append request runs.
	 */
	private Handler queueHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ADD_LIST_LAST) {
				DataListItem itemClick = getItemFromQueueMessage(msg);
				// The playback check comes before the connection check. An unsupported item sends
				// 1 to the external handler and is added neither locally nor to the renderer.
				boolean isSupport = PlayerHandler.getInstance(renderBookmark).isPlaybackSupported(itemClick.getListItem());
				if (!isSupport) {
					handler.sendEmptyMessage(1);
				} else {
					boolean isPass = isConnectStatusPass(itemClick);
					if (isPass) {
						// The Vector changes first, so the adapter refresh shows the item while
						// the renderer queue is still adding it asynchronously.
						addItemByData(itemClick);
						PlayerHandler.getInstance(renderBookmark).addToQueueAsyn(itemClick.getListItem());
						updateAdapter();
					}
				}

			}
		}

	};

	public ShareListController(SimplyshareApplication simplyShareApplication,
			Enums.Bookmark render, Enums.Bookmark server) {
		this.application = simplyShareApplication;
		this.renderBookmark = render;
		this.serverBookmark = server;
		// Registers this Vector with the renderer's PlayerHandler from the start, so both work on
		// the same list object.
		getPlayerHandler().setupDataList(dataList);
	}

	public void setAdapter(ShareListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnRemoveListener(OnShareListUpdateListener l) {
		this.onShareListUpdateListener = l;
	}

	/**
	 * Locks both this controller and the Vector, so the add cannot interleave with another
	 * synchronized add or with Vector methods. Returns true only when the item was not already
	 * present by equals and was added.
	 */
	public synchronized boolean addItemByData(DataListItem item) {
		synchronized (dataList) {
			boolean res = false;
			if (!isItemExistByData(item)) {
				if (item != null && item.getTitle() != null)
					Log.i(TAG, "add item name>>>" + item.getTitle() + " size>>" + dataList.size());
				res = dataList.add(item);
			} else {
				if (item != null && item.getTitle() != null)
					Log.i(TAG, "exist item name>>>" + item.getTitle());
			}
			return res;
		}

	}

	/**
	 * @param item
	 * @return true if the item was removed, false otherwise.
	 * */
	public boolean removeItemByData(DataListItem item) {
		// A null item throws at getTitle; the catch logs it and the method returns false.
		try {
			Log.v(TAG, "removeItemByData >>" + item.getTitle());
			for (Enumeration<DataListItem> els = dataList.elements(); els.hasMoreElements();) {
				DataListItem dli = (DataListItem) els.nextElement();
				if (dli.equals(item)) {
					// Returns right after the removal, so the enumeration is never advanced over
					// the changed Vector.
					return dataList.remove(dli);
				}
			}
		} catch (Exception e) {
			OurLog.error(TAG, "removeItem>>>" + e.toString());
		}
		return false;
	}

	public boolean isItemExistByData(DataListItem item) {
		boolean res = false;
		for (DataListItem dli : dataList) {
			if (dli.equals(item)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * An index outside 0..size is caught and printed, and the item is not added. For example, with
	 * size 3, index 3 appends and index 5 does nothing. An item already present by equals is also
	 * skipped.
	 */
	public void insertItemAt(DataListItem item, int index) {
		Log.i(TAG, "insertItemAt:" + index);
		if (!dataList.contains(item)) {
			try {
				dataList.insertElementAt(item, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a position outside the list, instead of throwing.
	 */
	public DataListItem getItem(int position) {
		DataListItem item = null;
		try {
			item = dataList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public int getPositionByItem(DataListItem item) {
		return dataList.indexOf(item);
	}

	/**
	 * Wraps the ListItem in a DataListItem so the same equals as the rest of the list applies.
	 * Returns -1 when no entry matches.
	 */
	public int getPositionByListItem(ListItem item) {
		int position = -1;
		DataListItem src = new DataListItem(item);
		for (int i = 0; i < dataList.size(); i++) {
			DataListItem dli = dataList.elementAt(i);
			if (dli.equals(src)) {
				position = i;
				break;
			}
		}
		return position;
	}

	public void clearItems() {
		dataList.clear();
	}

	public int getItemCount() {
		return dataList.size();
	}

	/**
	 * Returns the live Vector, so callers see and can change the shared list.
	 */
	public Vector<DataListItem> getDataList() {
		return dataList;
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	/**
	 * Adds the item and plays it.
	 * 
	 * @param item
	 */
	public void addAndPlayFirst(DataListItem item) {
		OurLog.info(TAG, "addAndPlayFirst");

		// The listener is told at once, while the actual add-and-play only runs after the
		// one-second wait in sendControlMessage.
		if (onShareListUpdateListener != null) {
			onShareListUpdateListener.onUpdate(item);
		}
		sendControlMessage(CONTROL_ADD_AND_PLAY, item);
	}

	public void play(DataListItem item) {

		OurLog.info(TAG, "play");
		sendControlMessage(CONTROL_PLAY, item);
	}

	public void stop(DataListItem item) {

		OurLog.info(TAG, "stop");
		sendControlMessage(CONTROL_STOP, item);
	}

	public void addToListLast(DataListItem item) {
		if (onShareListUpdateListener != null) {
			onShareListUpdateListener.onUpdate(item);
		}
		sendQueueMessage(ADD_LIST_LAST, item);
	}

	/**
	 * Removes locally at once and sends 5. The blocking renderer removal then runs on its own
	 * thread, and the refresh, listener call and 6 go back through MainActivity's handler after
	 * that removal returns.
	 */
	public void removeFromListFirst(final DataListItem item) {
		removeItemByData(item);
		MainActivity.getInstance().getHandler().sendEmptyMessage(5);
		Thread thread = new Thread() {
			@Override
			public void run() {
				PlayerHandler.getInstance(renderBookmark).removeFromQueueSyn(item.getListItem());
				MainActivity.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						updateAdapter();
						if (onShareListUpdateListener != null) {
							onShareListUpdateListener.onUpdate(item);
						}
						MainActivity.getInstance().getHandler().sendEmptyMessage(6);
					}

				});
			};
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * The local list is emptied before the asynchronous queue clear, so the adapter refresh shows
	 * an empty list at once.
	 */
	public void clearListFirst() {
		clearItems();
		PlayerHandler.getInstance(renderBookmark).clearQueueAsyn();
		updateAdapter();
	}

	private void updateAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * CONTROL_* codes go to controlHandler and ADD_LIST_LAST to queueHandler, each keyed under its
	 * own bundle key below.
	 */
	private final int ADD_LIST_LAST = 301;
	private final int CONTROL_ADD_AND_PLAY = 1;
	private final int CONTROL_PLAY = 201;
	private final int CONTROL_STOP = 202;
	private static final String CONTROL_ITEM_KEY = "CONTROL_ITEM_KEY";
	private static final String QUEUE_ITEM_KEY = "QUEUE_ITEM_KEY";

	/**
	 * Replaces any pending message of the same code, then stores the item as a Serializable in the
	 * message bundle and delivers it after 1000 ms.
	 */
	public void sendControlMessage(int what, DataListItem item) {
		if (controlHandler.hasMessages(what)) {
			controlHandler.removeMessages(what);
		}
		Message msg = controlHandler.obtainMessage();
		msg.what = what;
		msg.getData().putSerializable(CONTROL_ITEM_KEY, item);
		controlHandler.sendMessageDelayed(msg, 1000);
	}

	public void sendQueueMessage(int what, DataListItem item) {
		Message msg = queueHandler.obtainMessage();
		msg.what = what;
		msg.getData().putSerializable(QUEUE_ITEM_KEY, item);
		queueHandler.sendMessageDelayed(msg, 200);
	}

	public DataListItem getItemFromMessage(Message msg) {
		return (DataListItem) msg.getData().getSerializable(CONTROL_ITEM_KEY);
	}

	public DataListItem getItemFromQueueMessage(Message msg) {
		return (DataListItem) msg.getData().getSerializable(QUEUE_ITEM_KEY);
	}

	/**
	 * onUpdate gets the changed item, or null after a play task ends. onPileItemsAddedFinished is
	 * called when a queue-all task finishes normally.
	 */
	public interface OnShareListUpdateListener {

		public void onUpdate(DataListItem item);

		public void onPileItemsAddedFinished();
	}

	/**
	 * Get the instance of PlayerHandler for the selected renderer
	 * 
	 * @return the instance of PlayerHandler for the selected renderer
	 */
	public PlayerHandler getPlayerHandler() {
		return PlayerHandler.getInstance(renderBookmark);
	}

	private DataListItem currentClickedServerItem;

	/**
	 * currentClick and its list item must be non-null, since the log line dereferences both.
	 */
	public void setCurrentClickedServerItem(DataListItem currentClick) {
		OurLog.info(TAG, "setCurrentClickedServerItem>>>getBookmark="
				+ currentClick.getListItem().getBookmark());
		this.currentClickedServerItem = currentClick;
	}

	/**
	 * Passes when the application lists at least one renderer for the item's parent server.
	 * Otherwise it schedules CANCEL_UPDATE_SHARE_LIST on the external handler after 200 ms and
	 * returns false.
	 */
	private boolean isConnectStatusPass(DataListItem dli) {
		Enums.Bookmark serverBm = dli.getListItem().getParentDevice();
		ArrayList<DataListItem> renders = application.getRendersByServerBookmark(serverBm);
		if (renders.size() > 0) {
			return true;
		} else {
			handler.sendEmptyMessageDelayed(CANCEL_UPDATE_SHARE_LIST, 200);
		}
		return false;
	}

	/**
	 * cancel(false) does not interrupt a running doInBackground, but under AsyncTask a cancelled
	 * task skips onPostExecute, so only the newest task updates the UI.
	 */
	private void excuteAsynTaskPlay(int control, DataListItem item) {
		if (asyncTaskPlay != null) {
			asyncTaskPlay.cancel(false);
			asyncTaskPlay = null;
		}
		asyncTaskPlay = new AsyncTask<Object, Void, Boolean>() {

			// Counts queue-polling attempts: at most 10 tries of 200 ms, about 2 s.
			int i = 0;
			// Written in doInBackground and read in onPostExecute to decide whether to report an
			// error to the playing-song listener.
			private boolean isSupport = true;

			@Override
			protected void onPostExecute(Boolean result) {
				if (onShareListUpdateListener != null) {
					onShareListUpdateListener.onUpdate(null);
				}
				if (!isSupport) {
					if (PlayerHandler.getInstance(renderBookmark).getPlayingSongListener() != null) {
						PlayerHandler.getInstance(renderBookmark).getPlayingSongListener()
								.onError();
					} else {
						Log.i(TAG, "PlayingSongListener==null");
					}
				}

				MainActivity.getInstance().getHandler().sendEmptyMessage(9);
				super.onPostExecute(result);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				OurLog.info(TAG, "excuteAsynTaskPlay>>>doInBackground>>>");
				int control = (Integer) params[0];
				DataListItem item = (DataListItem) params[1];
				Boolean result = new Boolean(false);
				if (control == CONTROL_ADD_AND_PLAY) {
					isSupport = PlayerHandler.getInstance(renderBookmark).isPlaybackSupported(item.getListItem());
					OurLog.info(TAG, "excuteAsynTaskPlay CONTROL_ADD_AND_PLAY>>>isSupport="
							+ isSupport);
					if (!isSupport) {
						handler.sendEmptyMessage(1);
						result = false;
					} else {
						final IRenderer irenderer = PlayerHandler.getInstance(renderBookmark)
								.getIRenderer();
						int insertPos = -1;
						// Only while the renderer is playing is the item placed after the current
						// track. Example: size 4 with the track at 1 gives insertPos 2. With the
						// track at 3 (last), insertPos stays -1 and the item is appended. A track
						// not found (-1) in a list of 4 gives insertPos 0. An empty list makes
						// dataSize-1 equal -1, so the item is appended.
						if (irenderer.getRendererDeviceState().compareTo(
								IRenderer.RendererPlayState.RENDERER_PLAYING) == 0) {
							Log.i(TAG, "IRenderer is playing == true ,playing index:" + irenderer.getPlayIndex() + " size:" + dataList.size());
							int dataSize = dataList.size();
							int playingPos = getPositionByListItem(irenderer.getTrackMetadata());
							if (playingPos != dataSize - 1) {
								insertPos = playingPos + 1;
							}
						}
						// The list is changed on the main thread, which the list view reads it from; the
						// latch keeps the change ahead of playBlocking.
						final DataListItem insertItem = item;
						final int insertAt = insertPos;
						final CountDownLatch inserted = new CountDownLatch(1);
						MainActivity.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (insertAt >= 0) {
									insertItemAt(insertItem, insertAt);
								} else {
									addItemByData(insertItem);
								}
								updateAdapter();
								inserted.countDown();
							}
						});
						try {
							// Blocks this background thread until the main-thread runnable has
							// changed the list. It would deadlock if called on that main thread.
							inserted.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						PlayerHandler.getInstance(renderBookmark).playBlocking(item.getListItem(),
								true);
						// Registers the now-changed list again and pushes it to the renderer queue
						// after playback has started.
						getPlayerHandler().setupDataList(dataList);
						getPlayerHandler().updateShareListToQueue();
						// wait until the item shows up in the queue
						while (i < 10) {
							i++;
							try {
								Thread.sleep(200);
								// If the item never appears after 10 tries, result stays false and
								// falls through to the final return.
								result = PlayerHandler.getInstance(renderBookmark).isInQueue(item);
								if (result) {
									return result;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (control == CONTROL_PLAY) {
					isSupport = PlayerHandler.getInstance(renderBookmark).isPlaybackSupported(item.getListItem());
					OurLog.info(TAG, "excuteAsynTaskPlay CONTROL_PLAY>>>isSupport=" + isSupport);
					if (!isSupport) {
						handler.sendEmptyMessage(1);
						result = false;
					} else {
						PlayerHandler.getInstance(renderBookmark).playBlocking(item.getListItem(),
								false);
					}
				} else if (control == CONTROL_STOP) {
					// Stop ignores the item; result stays false.
					PlayerHandler.getInstance(renderBookmark).stopPlayer();
				}

				return result;
			}
		}.execute(new Integer(control), item);
	}
	
	/**
	 * Messages 7 and 8 to MainActivity show and hide the progress indicator, and progressHandler
	 * refreshes the list while the task runs.
	 */
	private TaskObserver mQueueAllObserver = new TaskObserver() {
		
		@Override
		public void onStarting(Task task) {
			MainActivity.getInstance().getHandler().sendEmptyMessage(7);
		}
		
		@Override
		public void onProgress(Task task, int numQueued, int itemCount) {
			IRenderer iRenderer = getPlayerHandler().getIRenderer();
			Log.i(TAG, "numQueued:" + numQueued + " itemCount:" + itemCount + " title>>>" + iRenderer.getQueueArray().get(iRenderer.getCount()-1).getProperty(Enums.Metadata.TITLE));
			
			// Caps a bulk add: once more than 100 are queued, the newest queue entry is removed
			// and the task is cancelled if it allows it. For example, numQueued 101 removes the
			// last entry.
			if(numQueued>100){
				Log.i(TAG,"onCanceled~~");
				Enums.Bookmark removeBookMark =iRenderer.getQueueArray().get(iRenderer.getCount()-1).getBookmark(); 
				if(removeBookMark == null){
					Log.i(TAG,"removeBookMark==null");					
				}else{
					Log.i(TAG,"title:"+iRenderer.getQueueArray().get(iRenderer.getCount()-1).getProperty(Enums.Metadata.TITLE));
					iRenderer.removeFromQueue(removeBookMark,true);
				}
				if(task.canCancel())
					task.cancel();
			}else{
				MainActivity.getInstance().getHandler().sendEmptyMessage(7);
				// The hasMessages check keeps a single 5 s polling chain running instead of
				// starting a new one on each progress call.
				if(progressHandler!=null&&!progressHandler.hasMessages(UPDATE_SHARE_LIST)){
					progressHandler.sendEmptyMessage(UPDATE_SHARE_LIST);
				}
			}
		}
		
		@Override
		public void onError(Task task, Exception err) {
			Log.v(TAG, "on task error>>>" );
			MainActivity.getInstance().getHandler().sendEmptyMessage(8);
			// Hides progress and, after 1 s, does one last refresh that also stops the polling
			// chain.
			progressHandler.sendEmptyMessageDelayed(CANCEL_UPDATE_SHARE_LIST,1000);
			
		}
		
		@Override
		public void onCountChanged(Task task, int numQueued) {
			
		}
		
		@Override
		public void onCanceled(Task task) {
			Log.v(TAG, "on task onCanceled>>>" );
			MainActivity.getInstance().getHandler().sendEmptyMessage(8);
			progressHandler.sendEmptyMessageDelayed(CANCEL_UPDATE_SHARE_LIST,1000);
		}
		
		@Override
		public void onFinished(Task task) {
			Log.i(TAG, "mQueueAllObserver->onFinished" );
			// Notifies the listener, then schedules the final refresh that ends polling.
			if (onShareListUpdateListener != null) {
				onShareListUpdateListener.onPileItemsAddedFinished();
			}
			progressHandler.sendEmptyMessageDelayed(CANCEL_UPDATE_SHARE_LIST,1000);
			// a show request (7) that the last progress left pending would drop this hide
			MainActivity.getInstance().getHandler().removeMessages(7);
			MainActivity.getInstance().getHandler().sendEmptyMessage(8);
		}
	};
	
	/**
	 * Created as a field initializer, so it uses the constructing thread's looper.
	 * UPDATE_SHARE_LIST refreshes and reschedules itself every 5000 ms until
	 * CANCEL_UPDATE_SHARE_LIST removes the pending one and does one last refresh.
	 */
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_SHARE_LIST:
				updateShareListOnProgress();
				MainActivity.getInstance().getHandler().sendEmptyMessage(9);
				sendEmptyMessageDelayed(UPDATE_SHARE_LIST, 5000);
				break;
			case CANCEL_UPDATE_SHARE_LIST:
				removeMessages(UPDATE_SHARE_LIST);
				updateShareListOnProgress();
				MainActivity.getInstance().getHandler().sendEmptyMessage(9);
				break;
			default:
				break;
			}
			super.handleMessage(msg);		
		};		
	};

	private Task mQueueAllTask;	
	private boolean addAndPlay = false;
	/**
	 * Copies every renderer-queue entry into the Vector; entries already present by equals are
	 * skipped. After the first refresh that finds clickItem set, it is played once through play
	 * (so after 1 s) and cleared.
	 */
	private void updateShareListOnProgress(){
		IRenderer iRenderer = getPlayerHandler().getIRenderer();
		ArrayList<ListItem> datas = iRenderer.getQueueArray();
		for (ListItem data : datas) {
			addItemByData(new DataListItem(data));
		}
		updateAdapter();
		if(clickItem!=null){
			play(clickItem);
			clickItem = null;
		}
	}

	/**
	 * Observes a queue-all task on the main thread, where it ends: queueAll has started it already,
	 * so one that has ended by then is told to the observer at once.
	 */
	private void observeQueueAll(final Task task) {
		progressHandler.post(new Runnable() {
			@Override
			public void run() {
				if (task.getTaskStatus() != Task.TaskStatus.FINISHED) {
					task.getObservers().add(mQueueAllObserver);
				} else if (task.getTaskCompletion() == Task.TaskCompletion.NORMAL) {
					mQueueAllObserver.onFinished(task);
				} else {
					mQueueAllObserver.onCanceled(task);
				}
			}
		});
	}

	private boolean isShowProcess = false;

	/**
	 * Set by the click-item addItemsToList and consumed once by updateShareListOnProgress.
	 */
	private DataListItem clickItem;

	
	/**
	 * @description add directory from server directly
	 * 
	 * @param mediaItem
	 */
	public void addDirectoryToList(final DataListItem mediaItem) {
		Log.i(TAG, "addDirectoryToList~~");
		Log.d(TAG, "item->title: " + mediaItem.getListItem().getProperty(Enums.Metadata.TITLE));
		// Shows progress before queueAll starts. A null task gets no observer and so no later
		// callbacks.
		MainActivity.getInstance().getHandler().sendEmptyMessage(7);
		Thread thread = new Thread() {
			@Override
			public void run() {
				mQueueAllTask = getPlayerHandler().getIRenderer().queueAll(mediaItem.getListItem(), false);
				if (mQueueAllTask != null) {
					Log.i(TAG, "addDirectoryToList->addObservers");
					observeQueueAll(mQueueAllTask);
				} else {
					Log.i(TAG, "mQueueAllTask==null:");
				}
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * @description add item list from server directly, starting at the clicked item
	 * 
	 * @param browsehandler
	 */
	public void addItemsToList(final BrowseHandler browsehandler, DataListItem clickItem, final boolean playClickItem) {
		Log.i(TAG, "addItemsToList~~");
		// Stored before the thread starts, so a progress refresh can already see it. If
		// playClickItem is false it is cleared once queueAll returns.
		this.clickItem = clickItem;
		MainActivity.getInstance().getHandler().sendEmptyMessage(5);
		Thread thread = new Thread() {
			@Override
			public void run() {				
				// Queues the browse list from the clicked item to its end.
				mQueueAllTask = getPlayerHandler().getIRenderer().queueAll(browsehandler.getContentList(), clickItem.getListItem(),IRenderer.RendererQueueMode.QUEUE_INDEX_TO_END, false,false);	
				if(!playClickItem){
					ShareListController.this.clickItem = null;
				}
				if (mQueueAllTask != null) {
					Log.i(TAG, "addDirectoryToList->addObservers");
					observeQueueAll(mQueueAllTask);
				} else {
					Log.i(TAG, "mQueueAllTask==null:");
				}
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}	
	
	/**
	 * @description add the whole item list
	 * 
	 * @param browsehandler
	 * 
	 */
	public void addItemsToList(final BrowseHandler browsehandler, boolean addAndPlay) {
		Log.i(TAG, "addItemsToList>>");
		this.addAndPlay = addAndPlay;
		MainActivity.getInstance().getHandler().sendEmptyMessage(7);
		Thread thread = new Thread() {		
			@Override
			public void run() {
				// Queues the whole browse list, starting at index 0.
				mQueueAllTask = getPlayerHandler().getIRenderer().queueAll(browsehandler.getContentList(), 0,IRenderer.RendererQueueMode.QUEUE_INDEX_TO_END, false,true);
				if (mQueueAllTask != null) {
					Log.i(TAG, "addDirectoryToList->addObservers");
					observeQueueAll(mQueueAllTask);
				} else {
					Log.i(TAG, "mQueueAllTask==null:");
				}
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}	
	
}
