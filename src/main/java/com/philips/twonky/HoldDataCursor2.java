/*
 * Streams the children of a library item from a TwonkySDK cursor to a CursorRetrievalListener, one
 * item at a time. The instance observes its own cursor: onReady and data-set changes call
 * extractData, which walks from handleIndex up to the current count, reports each item and appends
 * it to retrievalData. When every item has been reported, it sets isDone, reports completion and
 * notifies waiters on this object's monitor. The index, list and done flag are changed in methods
 * synchronized on the instance, and the background worker of retrievalData waits on that monitor
 * until isDone.
 */
package com.philips.twonky;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;

import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.NavigationInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;

import java.util.LinkedList;

public class HoldDataCursor2 implements ListCursor.CursorObserver{
	public final static String TAG ="HoldDataCursor2";
	public DataListItem parentDataListItem;
	private ListCursor currentDataCursor;
	private AsyncTask<Void, Void, Void> handlerReadyAsyncTask;
	private CursorRetrievalListener cursorRetrievalListener;
	private boolean isDone = false;
	/**
	 * Next cursor position to report; advances past each reported item and resets to 0 on a count
	 * change.
	 */
	private int handleIndex = 0;
	private int lastRetrievalCount = 0;
	private LinkedList<ListItem> retrievalData;
	
	public HoldDataCursor2() {
		retrievalData = new LinkedList<ListItem>();
		handleIndex = 0;
		lastRetrievalCount = 0;
	}

	
	public void setCursorRetrievalListener(
			CursorRetrievalListener cursorRetrievalListener) {
		this.cursorRetrievalListener = cursorRetrievalListener;
	}

	private Enums.Bookmark parentBookMark;
	private Enums.WellKnownBookmark wellKnownBookMark; 
	
	public void setParentDataListItem(DataListItem parentListItem) {
		parentDataListItem = parentListItem;
		// The parent must be non-null with a list item; its bookmark, plus the well-known bookmark
		// when present, selects the NavigationInfo used.
		parentBookMark = parentDataListItem.getListItem().getBookmark();
		if(parentDataListItem.getDataListPoJo() != null){
			wellKnownBookMark = parentDataListItem.getDataListPoJo().getWellKnownBookmark();
		}else{
			wellKnownBookMark = null;
		}
		try {
			if(wellKnownBookMark != null){
				currentDataCursor = TwonkySDK.library.getLibraryCursor(new NavigationInfo(null, parentBookMark, wellKnownBookMark));
			}else{
				currentDataCursor = TwonkySDK.library.getLibraryCursor(new NavigationInfo(null, parentBookMark, -1));
			}
			// Registers this instance so the cursor's onReady and onError arrive here.
			currentDataCursor.getObservers().add(this);
			//绑定changeListener
			currentDataCursor.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					Log.i(TAG, "onChanged" + currentDataCursor.getCount());
					// Extraction first resumes from handleIndex; if the count then differs from
					// the last seen value, the list is rebuilt from index 0, so items are reported
					// again. For example, if the count goes from 3 to 5, items 3 and 4 are
					// reported, then items 0 to 4.
					extractData();
					if(lastRetrievalCount != currentDataCursor.getCount()){
						lastRetrievalCount = currentDataCursor.getCount();
						refreshDataChange();
					}
					super.onChanged();
				}

				@Override
				public void onInvalidated() {
					Log.i(TAG, "onInvalidated");
					super.onInvalidated();
				}
			});

		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	public void destory(){
		if(currentDataCursor != null && !currentDataCursor.isClosed())
			currentDataCursor.close();
	}
	
	/** 获取已抓取的列表 */
	public LinkedList<ListItem> getRetrievalData() {
		return retrievalData;
	}

	@Override
	public void onError(ListCursor arg0, Throwable err) {
		notifyError(err);
	}

	@Override
	public void onReady(ListCursor listCursor) {
		Log.i(TAG, "onReady");
		// A non-empty cursor starts extraction; an empty one is finished at once.
		if(listCursor.getCount() > 0){
			lastRetrievalCount = listCursor.getCount();
			extractData();
		}else{
			isDone = true;
			notifyRetrievalDone();
			// notify() needs this object's monitor; onReady is not synchronized, so it takes the
			// monitor here (reentrant when retrievalData's worker already holds it).
			synchronized (this) {
				notify();
			}
		}
			
	}

	/** 通知错误 */
	private synchronized void notifyError(Throwable err){
		Log.i(TAG, "notifyError");
		// Marks retrieval done so later isDone checks end, but wakes no waiter.
		isDone = true;
		if(cursorRetrievalListener != null){
			cursorRetrievalListener.onError(err);
		}
	}
	
	/** 通知完成 */
	private synchronized void notifyRetrievalDone(){
		Log.i(TAG, "notifyRetrievalDone");
		if(cursorRetrievalListener != null){
			cursorRetrievalListener.onRetrivalDone();
		}
	}
	
	/** 通知抓取数据 */
	private synchronized void notifyRetrieval(int index, ListItem listItem){
		Log.i(TAG, "index :"+index +" title:"+ listItem.getProperty(Enums.Metadata.TITLE));
		retrievalData.add(listItem);
		if(cursorRetrievalListener != null){
			cursorRetrievalListener.onRetrieval(index, listItem);
		}
	}
	
	/** 提取数据 */
	private synchronized void extractData(){
		Log.i(TAG, "extractData");
		int count = currentDataCursor.getCount();
		// Stops at the first null item and leaves handleIndex there, so a later call resumes at
		// that position. For example, with count 5 and item 3 not yet loaded, items 0 to 2 are
		// reported, handleIndex stays 3 and isDone is false.
		if(handleIndex < count){
			currentDataCursor.moveToPosition(handleIndex);
			ListItem listItem = currentDataCursor.getItemData();
			while(listItem != null){
				notifyRetrieval(handleIndex, listItem);
				handleIndex ++;
				if(handleIndex < count){
					currentDataCursor.moveToPosition(handleIndex);
					listItem = currentDataCursor.getItemData();
				}else
					break;
			}
		}
		// With a count of 0, this is true at once, so completion is reported even when no item was
		// extracted.
		isDone = handleIndex >= count;
		if(isDone){
			notifyRetrievalDone();
			// Legal because the method is synchronized and holds this monitor.
			notify();
		}
	}
	
	/** 数据改变 */
	private synchronized void refreshDataChange(){
		handleIndex = 0;
		// A fresh list, so after a count change earlier entries are not kept alongside the
		// re-reported ones.
		retrievalData = new LinkedList<ListItem>();
		extractData();
	}
	
	/**
	 * Starts at most one worker. Holding the monitor, it runs onReady if the cursor is already
	 * ready, then waits until isDone; wait releases the monitor, so callbacks on other threads can
	 * enter the synchronized methods meanwhile.
	 */
	private synchronized void retrievalData(){
		if(handlerReadyAsyncTask == null){
			handlerReadyAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					Log.i(TAG, "run ing");
					synchronized (HoldDataCursor2.this) {
						try {
							if(currentDataCursor.isReady()){
								onReady(currentDataCursor);
							}else{
								Log.i(TAG, "cursor not ready");
							}
							while(!isDone){
								// Waiting in a loop re-checks isDone after every wake-up,
								// including spurious ones.
								HoldDataCursor2.this.wait();
							}
							Log.i(TAG, "after wait");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			}.execute();
		}
	}
	
	/** 监听获取的类*/
	public static interface CursorRetrievalListener{
		
		/**
		 * Called after every item up to the cursor's count has been reported, or at once for an
		 * empty cursor.
		 */
		public void onRetrivalDone();
		
		/** 抓取数据 */
		public void onRetrieval(int index, ListItem listData);
		
		/**
		 * Called with the cursor's error from onError.
		 */
		public void onError(Throwable err);
	}
	
	
}
