/*
 * Loads the children of a library item from TwonkySDK through a ListCursor and hands them to a
 * listener as a LinkedList of ListItem. The cursor observer's onReady marks the cursor ready and
 * starts a background task that polls the status flags until the cursor shows a first item and the
 * local scan is complete, or the cursor is empty; on the UI thread setUpCursorData then copies
 * every item into a fresh list and passes it to the listener. The status flags are written by SDK
 * callbacks and read by the polling thread.
 */
package com.philips.twonky;

import android.content.Context;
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

public class HoldDataCursor {
	public static final String TAG = "HoldDataCursor";
	/** listener */
	public interface OnRetrievalDataSucessListener{
		public void onSucess(LinkedList<ListItem> retrievalData);
	}
	public DataListItem parentDataListItem;
	private boolean isError = false;
	private boolean isInvalidated = false;
	private boolean isReady = false;
	private boolean isDataReady = false;
	private boolean isLocalScanComplete = false;
	private boolean isSetupDataSucess = false;
	private boolean isCheckDataSucess = false;
	private ListCursor currentDataCursor;
	private Context mContext;
	private LinkedList<ListItem> retrievalData;
	private OnRetrievalDataSucessListener onRetrievalDataSucessListener;
	private AsyncTask<Void, Void, Boolean> handlerReadyAsyncTask;
	private boolean isDone = false;
	private int dataCount = -1;

	/** 初始化数据 */
	public HoldDataCursor(Context context){
		this.mContext = context;
		retrievalData = new LinkedList<ListItem>();
		isLocalScanComplete = true;
		isSetupDataSucess = false;
		isDone = false;
	}

	/** 初始化数据 */
	public HoldDataCursor(Context context, DataListItem dataListItem){
		parentDataListItem = dataListItem;
		isLocalScanComplete = true;
		isSetupDataSucess = false;
		isDone = false;
		retrievalData();
	}

	/** 初始化数据 */
	public HoldDataCursor(Context context, DataListItem dataListItem, boolean isLocal){
		parentDataListItem = dataListItem;
		isLocalScanComplete = false;
		isSetupDataSucess = false;
		isDone = false;
		retrievalData();
		if(isLocal){
			TwonkyManager.getInstance().setLocalServiceCompleteListener(new TwonkyManager.LocalServiceCompleteListener() {

				@Override
				public void localServiceComplete() {
					Log.i(TAG, "localServiceComplete");
					isLocalScanComplete = true;
				}
			});
			if(TwonkySDK.localServer.isRunning()){
				isLocalScanComplete = true;
			}
		}else{
			isLocalScanComplete = true;
		}

	}

	/**
	 * Closing the old cursor matters because retrievalData only builds a new cursor when the
	 * current one is null or closed.
	 */
	public void setDataListItem(DataListItem dataListItem){
		if(parentDataListItem != null){
			destory();
		}
		isSetupDataSucess = false;
		parentDataListItem = dataListItem;
		retrievalData();
	}
	/** 抓取当前资料库,并且绑定listener */
	private void retrievalData() {
		retrievalData = new LinkedList<ListItem>();
		Log.i(TAG, "item title:"+parentDataListItem.getTitle());
		// An open cursor is kept, and no observers are registered again.
		if(currentDataCursor == null || currentDataCursor.isClosed()){
			try {
				currentDataCursor = TwonkySDK.library.getLibraryCursor(new NavigationInfo(null, parentDataListItem.getListItem().getBookmark(), -1));
				currentDataCursor.getObservers().add(new ListCursor.CursorObserver() {

					@Override
					public void onReady(ListCursor arg0) {
						// Readiness also clears the error and invalidated flags.
						setStatus(true, false, false);
						Log.i(TAG, "on onReady! " + arg0.getCount());
						currentDataCursor.moveToFirst();
						// Does nothing while a polling task is still running.
						startCursorReadyAsyncTask();
					}

					@Override
					public void onError(ListCursor arg0, Throwable arg1) {
						setStatus(false, true, false);
						Log.e(TAG, "title:"+arg0.getItemData().getProperty(Enums.Metadata.TITLE));
					}
				});

				currentDataCursor.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						Log.i(TAG, "on change! " + currentDataCursor.getCount());
						if(isDataReady && isSetupDataSucess){
							if(dataCount != currentDataCursor.getCount()){
								setUpCursorData();
								dataCount = currentDataCursor.getCount();
							}
						}
					}

					@Override
					public void onInvalidated() {
						Log.i(TAG, "data onInvalidated");
						// Clearing isReady makes a running poll loop stop and return false.
						setStatus(false, false, true);
						super.onInvalidated();
					}

				});

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** 执行 isReady handler */
	private void startCursorReadyAsyncTask(){
		// Only one poll task at a time; the field is cleared in onPostExecute so a later onReady
		// can start another.
		if(handlerReadyAsyncTask == null){
			handlerReadyAsyncTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPostExecute(Boolean result) {
					// Only a true result rebuilds the list, on the UI thread.
					if(result != null){
						if(result)
							setUpCursorData();
					}
					handlerReadyAsyncTask = null;
					super.onPostExecute(result);
				}

				@Override
				protected Boolean doInBackground(Void... arg0) {
					boolean isSucess = false;
					try {
						while(true){
							Thread.sleep(50);

							// Each pass sleeps 50 ms, and if the cursor is ready, another 700 ms
							// before checking. A ready cursor with loaded data returns true after
							// about 750 ms; a non-empty cursor whose first item is not yet
							// available repeats every 750 ms or so until one condition holds.
							if(isReady){
								Thread.sleep(700);
								if(currentDataCursor.moveToFirst() && currentDataCursor.getItemData() != null && isLocalScanComplete)
								{
									Log.i(TAG,"retrieval data sucess return true");
									isSetupDataSucess = true;
									isSucess = true;
									break;

								}else if(currentDataCursor.getCount() == 0){
									isSetupDataSucess = true;
									isSucess = true;
									break;
								}
							}else{
								// Not ready (error, invalidated, or never ready) ends polling with
								// false.
								break;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return isSucess;
				}
			}.execute();
		}
	}

	/** 数据回调函数*/
	public void setOnRetrievalDataSucessListener(OnRetrievalDataSucessListener onRetrievalDataSucessListener) {
		this.onRetrievalDataSucessListener = onRetrievalDataSucessListener;
	}

	/**
	 * All three flags are replaced together, so exactly one state from the callbacks is recorded.
	 */
	public void setStatus(boolean isReady, boolean isError, boolean isInvalidated){
		this.isError = isError;
		this.isReady = isReady;
		this.isInvalidated = isInvalidated;
	}

	/** 关闭cursor */
	public void destory(){
		if(currentDataCursor != null && !currentDataCursor.isClosed())
			currentDataCursor.close();
	}

	/** 设定cursor数据 */
	private void setUpCursorData(){
		Log.i(TAG, "setUpCursorData");
		retrievalData = new LinkedList<ListItem>();
		if (currentDataCursor.moveToFirst()) {
			// Items are appended to a fresh list, so a rebuild after a count change holds each
			// entry once.
			addToRetrievalDataList(currentDataCursor.getItemData());
			while (currentDataCursor.moveToNext()) 
				addToRetrievalDataList(currentDataCursor.getItemData());
		}

		// The listener receives the live field, which is replaced by a new list on the next
		// rebuild.
		if(onRetrievalDataSucessListener != null)
			onRetrievalDataSucessListener.onSucess(retrievalData);
	}
	
	/** 添加到已抓取的列表*/
	private void addToRetrievalDataList(ListItem listItem){
		// Null items from the cursor are skipped.
		if(listItem != null){
			retrievalData.add(listItem);
		}
	}

	/** 获取已抓取的列表 */
	public LinkedList<ListItem> getRetrievalData() {
		return retrievalData;
	}
}
