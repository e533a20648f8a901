package com.philips.twonky.pick.device;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;

import com.philips.twonky.pick.PickDeviceHandler;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

/**
 * Extend this base class to provide specific functionality to the servers.
 * Note that servers may either be local to the device where the application runs
 * or remote, available from the same network as the current device.
 */
public class PickServerHandler extends PickDeviceHandler {
	
	private static final String TAG = PickServerHandler.class.getSimpleName();

	/**
	 * Constructor for subclassing
	 * @param c the caller context
	 */
	public PickServerHandler(Context c) {
		super(c);
	}
	
	/**
	 * Constructor for subclassing the server handler
	 * @param a the caller activity
	 */
	public PickServerHandler(Activity a) {
		super(a);
	}

	/**
	 * Public factory using the caller's timeout and state layouts; unlike getDeviceList, it
	 * ignores listFilter.
	 */
	public ManagedList getTheDevicesList(AdapterView<?> deviceListAdapter, long timeOut, CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) throws Throwable {
		return TwonkySDK.servers.getServerList(deviceListAdapter, timeOut, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
	}
	
	@Override
    protected String getPrompt(){
        return "select server";
    }

	@Override
	protected ManagedList getDeviceList(AdapterView<?> list, Enums.MetadataKey[] columns, int cellLayout, int loadingLayout, int[] views) throws Throwable {
		ManagedList mList = null;
		CellInfo cellInfo = new CellInfo(cellLayout, loadingLayout, columns, views);
        ListStateInfo errorState = null;
        ListStateInfo loadingState = null;
        // All three state infos are null, so the SDK gets no custom loading, error or empty
        // layouts.
        ListStateInfo emptyListState = null;
        
        // The filtered overload is used only when a filter has been set through setListFilter.
        if(listFilter !=null){
        	mList = TwonkySDK.servers.getServerList(list, PickDeviceHandler.DISCOVERY_TIMEOUT, cellInfo, loadingState, errorState, emptyListState, listFilter);
        }else{
        	mList= TwonkySDK.servers.getServerList(list, PickDeviceHandler.DISCOVERY_TIMEOUT, cellInfo, loadingState, errorState, emptyListState);
        }
		return mList;
	}

}
