package com.philips.twonky.pick.device;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;

import com.philips.twonky.pick.PickDeviceHandler;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

/**
 * Extend this base class to provide specific functionality to the renderers.
 * Note that renderers must be either local to the device where the application runs
 * or supported by a Twonky Server that the current device has access to.
 */
public class PickRendererHandler extends PickDeviceHandler {

    private static final String TAG = PickRendererHandler.class.getSimpleName();
    /**
     * Defaults to true, so the local player appears in the list unless this is turned off before
     * setupList.
     */
    private boolean isAllowLocalPlayer = true;

	/**
	 * Constructor for subclassing
	 * @param c the caller context
	 */
	public PickRendererHandler(Context c) {
		super(c);
	}

    /**
     * Constructor for subclassing 
     * @param a the caller activity
     */
    public PickRendererHandler(Activity a) {
        super(a);
    }

    /**
     * Configure to allow local device deployment
     * @param isAllowLocalPlayer set to true when a local play to occur
     */
    public void setAllowLocalPlayer(boolean isAllowLocalPlayer)
    {
        this.isAllowLocalPlayer = isAllowLocalPlayer;
    }

    /**
     * Determine whether local player is allowed.
     * @return true if local player is allowed
     */
    public boolean isAllowLocalPlayer()
    {
        return isAllowLocalPlayer;
    }

	/**
	 * Builds a list with caller-supplied timeout and state layouts; it uses a fresh filter and
	 * leaves listFilter alone.
	 */
	public ManagedList getTheDevicesList(AdapterView<?> deviceListAdapter, long timeOut, CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) throws Throwable {
		ManagedList mList = null;

		if (isAllowLocalPlayer()){
			mList= TwonkySDK.renderers.getRendererList(deviceListAdapter, timeOut, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
		} else{
			 ListFilter filter = TwonkySDK.renderers.createListFilter();
			 // Exclude the local player from the list.
			 filter.addFilter(Enums.Metadata.ISLOCAL, ListFilter.Comparator.EQUALS, "true", ListFilter.Action.EXCLUDE);
			 mList = TwonkySDK.renderers.getRendererList(deviceListAdapter, timeOut, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo, filter);
		}

		return mList;
	}
    @Override
    protected String getPrompt(){
        return "select renderer";
    }

	@Override
	protected ManagedList getDeviceList(AdapterView<?> adapterView, Enums.MetadataKey[] columns, int cellLayout, int loadingLayout, int[] views) throws Throwable {
		CellInfo cellInfo = new CellInfo(cellLayout, loadingLayout, columns, views);
        ListStateInfo errorState = null;
        ListStateInfo loadingState = null;
        ListStateInfo emptyListState = null;
        ManagedList mList = null;
        
		// Checked when the list is built; changing the flag later has no effect until setupList
		// runs again.
		if (isAllowLocalPlayer()){
			// Null state infos are passed for the loading, error and empty states.
			if (listFilter == null) {
				mList= TwonkySDK.renderers.getRendererList(adapterView, PickDeviceHandler.DISCOVERY_TIMEOUT, cellInfo, loadingState, errorState, emptyListState);
			} else {
				mList = TwonkySDK.renderers.getRendererList(adapterView, PickDeviceHandler.DISCOVERY_TIMEOUT, cellInfo, loadingState, errorState, emptyListState, listFilter);
			}
		} else{
			// Exclude the local player from the list.
			if (listFilter == null) {
                listFilter = TwonkySDK.renderers.createListFilter();
            }
            // The exclusion is added to the shared filter each time a list is built, so repeated
            // setups add it again.
            listFilter.addFilter(Enums.Metadata.ISLOCAL, ListFilter.Comparator.EQUALS, "true", ListFilter.Action.EXCLUDE);
			mList = TwonkySDK.renderers.getRendererList(adapterView, PickDeviceHandler.DISCOVERY_TIMEOUT, cellInfo, loadingState, errorState, emptyListState, listFilter);
		}
        return mList;
	}

}
