/*
 * Handles add buttons and directory rows in browse lists. controlManagedView hides the add button
 * on directories and gives file rows a ManagedViewOnClick. A tap queues the row for a delayed
 * background reset and posts a delayed SINGLE_CLICK, or DOUBLE_CLICK for a second tap on the same
 * button within 800 ms; clickHandler then finds the renderers for the item's server and hands the
 * item to each chosen renderer's share list controller. All listeners share this controller's
 * click timing, dialog and queue, so it must be built on a thread with a Looper.
 */
package com.philips.simplyshare.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.view.ChoiceRenderDialog;
import com.philips.simplyshare.view.IData;
import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;
import java.util.LinkedList;

public class ManagedViewEventController implements IManagedViewController  {
	private static final String TAG = "ManagedViewEventController";
	private long clickStartTime;
	private boolean isDoubleClick;
	private static final int SINGLE_CLICK = 1;
	private static final int DOUBLE_CLICK = 2;
	/**
	 * Window in ms for a second tap to count as a double click; click messages are delayed 150 ms
	 * less, 650 ms.
	 */
	private static final int INTELVAL_DCLICK_TIME = 800;
	private static final int MANAGEDDELAY = 500;
	private static final int MANAGEDWHAT = 0xfff211;
	/**
	 * Button of the last single click, compared by identity so a double click needs both taps on
	 * the same button.
	 */
	private View lastClickItem;
	private Context mContext;
	/**
	 * Non-null while a renderer choice dialog is showing; a new dialog is created only when this
	 * is null.
	 */
	private ChoiceRenderDialog dialog;
	private BrowseHandler currentBrowseHandler;
	private View realView;
	private View wrongView;
	private View managedView;
	private boolean setRealView = false;
	private boolean setWrongView = false;
	private boolean isLocal;
	/**
	 * FIFO of tapped rows; each tap adds one row and posts one managedHandler message, which
	 * removes the oldest.
	 */
	private LinkedList<View> managedViews;
	/**
	 * Delivers SINGLE_CLICK and DOUBLE_CLICK messages to showChooiseRenderDialog on the thread
	 * that built the controller.
	 */
	private Handler clickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			showChooiseRenderDialog(msg);
			super.handleMessage(msg);
		};
	};
	private Handler managedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "managedHandler -> handleMessage");
			// msg.what is not checked; each message that finds the queue non-empty clears the
			// oldest row, so rows reset in tap order.
			if (managedViews.size() > 0) {
				View view = managedViews.getFirst();
				Log.i(TAG, "managedViews processing|managedViews.size():"+managedViews.size()+" view:"+view);
				view.setBackgroundColor(Color.TRANSPARENT);
				managedViews.remove(0);
			} else {
				Log.e(TAG, "managedViews<=0");
			}
			super.handleMessage(msg);
		}
	};
	
	public ManagedViewEventController(Context context, boolean isLocal) {
		mContext = context;
		this.isLocal = isLocal;
		managedViews = null;
		managedViews = new LinkedList<View>();
	}
	
	/**
	 * Runs on clickHandler after the click delay. The item's parent device identifies its server,
	 * whose renderers decide the action: with none, MainActivity's handler gets message 3 after
	 * 200 ms; with one, that renderer's share list controller receives the item; with more, a
	 * ChoiceRenderDialog lets the user pick and the same action is applied to every picked
	 * renderer.
	 */
	private void showChooiseRenderDialog(Message msg) {
		final DataListItem clickItem = (DataListItem)msg.getData().getSerializable("clickItem");
		final BrowseHandler handler = (BrowseHandler)msg.getData().getSerializable("handler");
		final Enums.Bookmark serverBookmark = clickItem.getListItem().getParentDevice();
		Log.d(TAG, "serverBookmark: " + serverBookmark);
		ArrayList<DataListItem> renderList = ((BaseActivity)mContext).getSimplyshareApplication().getRendersByServerBookmark(serverBookmark);
		Log.e(TAG, "->>renderList.size()="+renderList.size());
		switch (msg.what) {
		case SINGLE_CLICK:
				if(renderList == null || renderList.size() == 0) {
					MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(3, 200);
					break;
				}
				else if(renderList.size() == 1) {
					final ShareListController shareListController = ((BaseActivity)mContext).getSimplyshareApplication().getShareListController(
							renderList.get(0).getListItem().getBookmark(), serverBookmark);
					shareListController.addToListLast(clickItem);
					break;
				}
				else if (renderList.size() > 1)	{
					if (dialog == null) {
						// While one dialog is open, further clicks of either kind do nothing in
						// this branch.
						dialog = new ChoiceRenderDialog(mContext,renderList);
						dialog.setChoiceRenderDoneLinstener(new ChoiceRenderDialog.ChoiceRenderLinstener() {
							
							@Override
							public void OnClick(View v, ArrayList<DataListItem> renderList) {
								for (DataListItem render : renderList) {
									final ShareListController shareListController = ((BaseActivity)mContext).getSimplyshareApplication().getShareListController(
											render.getListItem().getBookmark(), serverBookmark);
									shareListController.addToListLast(clickItem);
								}
								dialog.dismiss();
								// Clearing the field lets the next multi-renderer click open a
								// fresh dialog.
								dialog = null;
							}
						});
						dialog.show();
					}
					break;
				}
				
			break;
		case DOUBLE_CLICK:
			if(renderList == null || renderList.size() == 0) {
				MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(3, 200);
				break;
			}
			else if(renderList.size() == 1) {
				final ShareListController shareListController = ((BaseActivity)mContext).getSimplyshareApplication().getShareListController(
						renderList.get(0).getListItem().getBookmark(), serverBookmark);
				// A double click uses addItemsToList with the browse handler rather than
				// addToListLast.
				shareListController.addItemsToList(handler,clickItem,false);
				break;
			}
			else if (renderList.size() > 1)	{
				if (dialog == null) {
					dialog = new ChoiceRenderDialog(mContext,renderList);
					dialog.setChoiceRenderDoneLinstener(new ChoiceRenderDialog.ChoiceRenderLinstener() {
						
						@Override
						public void OnClick(View v, ArrayList<DataListItem> renderList) {
							for (DataListItem render : renderList) {
								final ShareListController shareListController = ((BaseActivity)mContext).getSimplyshareApplication().getShareListController(
										render.getListItem().getBookmark(), serverBookmark);
								shareListController.addItemsToList(handler,clickItem,false);
							}
							dialog.dismiss();
							dialog = null;
						}
					});
					dialog.show();
				}
				break;
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removes pending SINGLE_CLICK and DOUBLE_CLICK messages, so a double click delivers only the
	 * double-click action.
	 */
	private void removeAllMessage() {
		clickHandler.removeMessages(SINGLE_CLICK);
		clickHandler.removeMessages(DOUBLE_CLICK);
	}
	
	/**
	 * Handler and item travel in the message bundle as Serializable values. Taps at 0 and 300 ms
	 * cancel the single click due at 650 and post a double click for 950; a second tap at 700 ms
	 * comes after the single click has fired, so both actions run.
	 */
	private void sendClickMessage(int what, BrowseHandler handler, DataListItem clickItem) {
		Message msg = clickHandler.obtainMessage();
		msg.what = what;
		msg.getData().putSerializable("handler", handler);
		msg.getData().putSerializable("clickItem", clickItem);
		clickHandler.sendMessageDelayed(msg, INTELVAL_DCLICK_TIME-150);
	}
	
	@Override
	public void controlManagedView(BrowseHandler handler, ListItem item,
			View view) {
		int viewId = view.getId();
		if(viewId == R.id.BrowseContent_ListView_Item_AddButton
				|| viewId == R.id.BrowseContent_ListView_Photo_Item_AddButton
				|| viewId == R.id.BrowseContent_ListView_Movie_Item_AddButton){
			// Directories get no add button; only non-directory rows get the click listener.
			if(item.isDirectory()){
				// getParent() returns a ViewParent, so this call and the one below go to the
				// ViewParent overload.
				if(ComputeTool.isPad(mContext) && view.getParent() != null)
					setDirectoryHighLight(handler, item, view.getParent(), handler.getLastClickedDirectory());
				view.setVisibility(View.INVISIBLE);
			}else{
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new ManagedViewOnClick(handler));
			}
		}else if(item.isDirectory()){
			setDirectoryHighLight(handler, item, view.getParent(), handler.getLastClickedDirectory());
		}
	}
	
	// Walks up to the child of the enclosing AdapterView; the result is not used further.
	private void setDirectoryHighLight(BrowseHandler handler, ListItem item, ViewParent viewParent, ListItem lastHighLightDirectory) {
		while(viewParent.getParent() != null && !(viewParent.getParent() instanceof AdapterView<?>)){
			viewParent = viewParent.getParent();
		}
	}
	
	private void setDirectoryHighLight(BrowseHandler handler, ListItem item, View view, ListItem lastHighLightDirectory) {
		View lastView = handler.getLastSetHighLightView();
		if(item.isDirectory()){
			if(!isLocal){
				if(!setRealView){
					Log.i(TAG, "setRealView~~~");
					setRealView = true;
					realView = view;
				}
			}
			if(ComputeTool.isListItemEquals(lastHighLightDirectory, item)){
				if(realView != null && !realView.equals(view) && !setWrongView){
					Log.i(TAG, "setWrongView~~~");
					wrongView = view;
					setWrongView = true;
				}
				if(view.equals(wrongView)){
					realView.setBackgroundColor(Color.TRANSPARENT);
					if(lastView != null && !lastView.equals(realView))
						lastView.setBackgroundColor(Color.TRANSPARENT);
					handler.setLastSetHighLightView(realView);
				}else{
					view.setBackgroundColor(Color.TRANSPARENT);
					if(lastView != null && !lastView.equals(view))
						lastView.setBackgroundColor(Color.TRANSPARENT);
					handler.setLastSetHighLightView(view);
				}
			}else{
				if(item != null){
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			
		}
	}
	
	/**
	 * Non-static inner class, so every instance reads and writes the controller's shared click
	 * state and queue.
	 */
	public class ManagedViewOnClick implements View.OnClickListener {
		private BrowseHandler browseHandler;
		
		public ManagedViewOnClick(BrowseHandler browseHandler) {
			this.browseHandler = browseHandler;
		}

		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			DataListItem dataListItem = null;
			// The row parent must implement IData to supply the item; otherwise the item sent on
			// is null.
			if(view.getParent() instanceof IData)
				dataListItem = ((IData)view.getParent()).getData();
			else{
				Log.e(TAG, "onClick>>>view.getParent() is not DataInterface");
			}
			if (viewId == R.id.BrowseContent_ListView_Item_AddButton
					|| viewId == R.id.BrowseContent_ListView_Photo_Item_AddButton
					|| viewId == R.id.BrowseContent_ListView_Movie_Item_AddButton) { // add
				if (browseHandler != null) {
					managedView = (View)view.getParent();
					if (managedView != null) {
						managedViews.add(managedView);
						managedHandler.sendEmptyMessageDelayed(MANAGEDWHAT, MANAGEDDELAY);
					} else {
						Log.i(TAG, "managedView == null");
					}
					// Second tap on the same button within 800 ms of the previous one: pending
					// click messages are dropped and a double click is posted.
					if(System.currentTimeMillis()-clickStartTime < INTELVAL_DCLICK_TIME && lastClickItem != null && lastClickItem==view){
						Log.i(TAG, "onDoubleClick");
						// The time is renewed but lastClickItem is kept, so a third quick tap
						// counts as another double click.
						clickStartTime = System.currentTimeMillis();
						isDoubleClick = true;
						removeAllMessage();
						sendClickMessage(DOUBLE_CLICK, browseHandler, dataListItem);
					}else{
						clickStartTime = System.currentTimeMillis();
						Log.i(TAG, "onSingleClick");
						sendClickMessage(SINGLE_CLICK, browseHandler, dataListItem);
						lastClickItem = view;
					}
				}
			}
		}
	}
}
