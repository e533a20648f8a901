package com.philips.twonky.pick;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.philips.simplyshare.view.IData;
import com.philips.twonky.listenter.PickDeviceHandlerListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

/**
 * Implements the common functionality for device bookmarks.
 * <ul>
 * <li>Initialize a managed_list control</li>
 * <li>Populate the controls into which the meta-data is assigned</li>
 * <li>Implement long tap behaviour</li>
 * </ul>
 * @see com.philips.twonky.pick.device.PickServerHandler
 * @see com.philips.twonky.pick.device.PickRendererHandler
 */
public abstract class PickDeviceHandler implements ManagedList.ListObserver, ManagedList.ViewManager {
	
	/**
	 * Discovery timeout in milliseconds, passed by both subclasses when building their device
	 * lists.
	 */
	public static final long DISCOVERY_TIMEOUT = 60000; // 60 seconds
	private static final String TAG = PickDeviceHandler.class.getSimpleName();
	
	protected PickDeviceHandlerListener pickDeviceHandlerListener;
	
	private Context mContext;
	private ManagedList mDeviceList;
	
	// Fields for initial and current handled device of this device handler.
	private Enums.Bookmark mInitialDevice = null;
    private Enums.Bookmark mCurrentDevice = null;

    // Filter applied to the device list.
	protected ListFilter listFilter = null;

    /**
     * Constructor for subclassing
     * @param c the context
     */
    public PickDeviceHandler(Context c) {
		mContext = c;
	}

    /**
     * Set the device initially handled by the device bookmark handler.
     * @param device the pre-handled or default-handled device
     */
    public void setInitialDevice(Enums.Bookmark device) {
        mInitialDevice = device;
    }
	
	/**
	 * Set the listener notified of clicks, long clicks and errors in the list.
	 * @param handler the device handler listener
	 */
	public void setPickDeviceHandlerListener(PickDeviceHandlerListener handler) {
		pickDeviceHandlerListener = handler;
	}

    /**
     * This should be called on the destroy() of an Activity that uses this Servers/Renderers object.
     * Closes and releases the managed device list.
     */
    public void destroy() {
    	// destroy is safe to call repeatedly or before setup, because the list is nulled after
    	// close.
    	if(mDeviceList != null)
    	{
    		mDeviceList.close();
    		mDeviceList = null;
    	}
    }

    /**
     * Trigger the managed list refresh. In this process the list will trigger updates of elements of it
     */
    public void refresh()
    {
        if (mDeviceList != null)
        {
            mDeviceList.refresh();
        }
    }

    /**
     * Trigger reload of devices list. the list will gather all devices again
     */
    public void reload()
    {
        if (mDeviceList != null)
        {
            mDeviceList.reload();
        }
    }

	/**
	 * Utility function for accessing string resources, to lighten layout file structure.
	 * @param resId the resource ID
	 * @return string value corresponding to the resource ID
	 */
	public String getStringByResID(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * Thin pass-through to the subclass factory; it builds a list without registering observers or
	 * calling init.
	 */
	protected ManagedList attachManagedList( AdapterView<?> list, Enums.MetadataKey[] columns, int cellLayout, int loadingLayout, int[]views) throws Throwable {
	 return getDeviceList(list, columns, cellLayout, loadingLayout, views);
    }

	/***
	 * Configure the list to include a specific list item layout with control views documented therein.
	 * @param list the managed list
	 * @param cellLayout the layout for each of the item views
	 * @param loadingLayout the layout to display while the cell is loading
	 * @param titleID  current item id
	 * @param iconID the current icon id to display
	 * @param controlViewId the control view id
	 */
	 public void setupList(AdapterView<?> list, int cellLayout, int loadingLayout, int titleID, int iconID, int controlViewId){
	       // Column and view arrays are parallel: DEVICENAME fills titleID and ICON fills iconID,
	       // so their order must match.
	       Enums.MetadataKey[] cols = new Enums.MetadataKey[]{
	                Enums.Metadata.DEVICENAME,
	                Enums.Metadata.ICON
	       };
	       int[] views = new int[]{
	    		  titleID, iconID
	       };
	       
	       setupList(list, cols, cellLayout, loadingLayout, views, controlViewId);
	    } 
	    
	/**
		 * Configure the list to include a specific list item layout with control views documented therein.
		 * @param list the managed list
		 * @param columns	the columns to populate
		 * @param cellLayout the layout for each of the item views
		 * @param loadingLayout the layout to display when the cell item is loading
		 * @param views the views to populate
		 * @param controlViewId the control view id
		 */
	    public void setupList(AdapterView<?> list, Enums.MetadataKey[] columns, int cellLayout, int loadingLayout, int[]views, int controlViewId) {
	        // Any previous list is closed first, so calling setupList again never leaves two lists
	        // observing the same handler.
	        destroy();
	        try {
	            // Observer and view manager are attached before init, so events raised during
	            // initialisation reach this handler.
	            mDeviceList = getDeviceList(list, columns, cellLayout, loadingLayout, views);
	            mDeviceList.getListObservers().add(this);
	            mDeviceList.setViewManager(controlViewId, this);
	            mDeviceList.init();

	        } catch (Throwable th) {
	            // On failure the error is only printed; mDeviceList may stay null, and refresh and
	            // reload then do nothing.
	            th.printStackTrace();
	        }
	    }

	    @Override
	    public void onReady(ManagedList arg0) {
	    }

	    @Override
	    public void onSizeChanged(ManagedList arg0, int arg1) {
	    }

	    @Override
	    public void onError(ManagedList arg0, Throwable arg1) {
	        // The trace is printed even when no listener is set, so the error is never silently
	        // lost.
	        arg1.printStackTrace();
	        if (pickDeviceHandlerListener != null) {
				pickDeviceHandlerListener.onError(this,arg0,arg1);
			}
	    }

	    @Override
	    public void onFocusedItemChanged(ManagedList arg0, ListItem arg1) {
	    }

	    @Override
	    public void onLoading(ManagedList arg0) {
	    }

	    @Override
	    public void onEmpty(ManagedList arg0) {
	    }

	    @Override
	    public void onItemLongClicked(ManagedList managedList, ContextMenu contextMenu, ListItem listItem) {
	        if (pickDeviceHandlerListener != null) {
	            // Each callback wraps the SDK item in a new DataListItem, so listeners never
	            // receive the raw ListItem.
	            pickDeviceHandlerListener.onItemLongClicked(this,managedList,contextMenu, new DataListItem(listItem));
	        }
	    }

	    @Override
	    public void onItemClicked(ManagedList managedList, ListItem listItem) {
	        if (pickDeviceHandlerListener != null) {
	        	//call back to activity to handle device item click
	            pickDeviceHandlerListener.onItemClicked(this,managedList, new DataListItem(listItem));
	        }
	        // Managed views are refreshed after every click, even when no listener is registered.
	        managedList.updateManagedViews();
	    }

		@Override
	    public void onExtraItemClicked(ManagedList arg0, ListItem arg1) {
	    }

	    @Override
	    public boolean onManageView(ListItem listItem, View itemView) {
			// Only item views implementing IData get data; other views are left untouched but the
			// call still reports true.
			if (itemView instanceof IData) {
				((IData) itemView).setData(new DataListItem(listItem));
	    	}
	        return true;
	    }


	    abstract protected ManagedList getDeviceList(AdapterView<?> list, Enums.MetadataKey[] columns, int cellLayout, int loadingLayout, int[]views) throws Throwable;

		/**
		 * Utility method for prompting the user with a standard message, specific to the type of device.
		 * @return a string representing the prompt to be displayed to the user.
		 */
		protected abstract String getPrompt();

		/**
		 * Set the filter applied to the device list.
		 * @param listFilter the filter to use
		 */
		public void setListFilter(ListFilter listFilter)
	    {
	         this.listFilter = listFilter;
	    }

	    /**
	     * Get the filter applied to the device list.
	     * @return the Filter which used in the list.
	     */
	    public ListFilter getListFilter()
	    {
	    	return listFilter;
	    }

		/**
		 * The handler is created on the thread constructing this object, so queued dialogs show on
		 * that thread's looper.
		 */
		Handler showAlertDialogHandler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					new AlertDialog.Builder(mContext)
							.setTitle(((AlertMessage) msg.obj).title)
							.setMessage(((AlertMessage) msg.obj).message)
							.show();
				}
				super.handleMessage(msg);
			};
		};

		private class AlertMessage {
			String title;
			String message;

			public AlertMessage(String title, String message) {
				this.title = title;
				this.message = message;
			}
		}

		/**
		 * Queues the dialog, which shows when the handler's thread handles the message.
		 */
		protected void showAlert(String title, String alert) {
			Message msgObj = new Message();
			AlertMessage msg = new AlertMessage(title, alert);
			msgObj.obj = msg;
			msgObj.what = 1;
			showAlertDialogHandler.sendMessage(msgObj);
		}

}
