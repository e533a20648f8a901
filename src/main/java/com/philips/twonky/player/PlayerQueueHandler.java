/*
 * Presents a renderer's playback queue as a managed list bound to an AdapterView, and reacts to
 * that list's events. setupQueueList builds the cell description and any loading, error and empty
 * state screens from the configured ids. It gets the queue list from irenderer, registers this
 * handler as observer and as view manager for the status and delete control views, then calls
 * init. refreshList, refresh, reload and updateShareList act only while a list exists, and destroy
 * closes and drops it. The state-screen setters take effect only for lists built by a later
 * setupQueueList call, since the ids are read only there.
 */
package com.philips.twonky.player;

import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.IData;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

public class PlayerQueueHandler extends PlayerHandler implements ManagedList.ListObserver, ManagedList.ViewManager {

	// constants definition
	private final static String TAG = "PlayerQueueHandler";
	/**
	 * Layout and tip view ids for the state screens; 0 means unset, and setupQueueList builds a
	 * state screen only when both its layout id and tip id are positive. The text fields hold
	 * string resource ids that are resolved through the AdapterView's context.
	 */
	private int loadingStateInfoLayout  = 0;
	private int loadingStateInfoTipID   = 0;
    private int loadingStateInfoText    = R.string.loading;
	private int errorStateInfoLayout    = 0;
	private int errorStateInfoTipID     = 0;
	private int errorStateInfoText      = R.string.error;
	private int emptyStateInfoLayout    = 0;
	private int emptyStateInfoTipID     = 0;
	private int emptyStateInfoText      = R.string.noitemsfound; 
	// member variable definition
	private ManagedList  queueList  = null;
    /**
     * Cell view ids handed to setViewManager; 0 means no view was registered for that role.
     */
    private int controlViewIdStatus = 0;
    private int controlViewIdDelete = 0;

	// constructor definition
	protected PlayerQueueHandler(){
		super();
	}
	protected PlayerQueueHandler(DataListItem paramTapDataListItem){
		super(paramTapDataListItem);
	}

	/** 
	 * Set loading state information.
	 * @param paramLayout
	 * @param paramTipID
	 */
	public void setLoadingStateInfo(int paramLayout,int paramTipID){
		this.loadingStateInfoLayout = paramLayout;
		this.loadingStateInfoTipID  = paramTipID;
	}	
	/** 
	 * Set error state information.
	 * @param paramLayout
	 * @param paramTipID
	 */
	public void setErrorStateInfo(int paramLayout,int paramTipID){
		this.errorStateInfoLayout = paramLayout;
		this.errorStateInfoTipID  = paramTipID;	
	}
	/** 
	 * Set empty state information.
	 * @param paramLayout
	 * @param paramTipID
	 */	
	public void setEmptyStateInfo(int paramLayout,int paramTipID){
		this.emptyStateInfoLayout = paramLayout;
		this.emptyStateInfoTipID  = paramTipID;			
	}
	
	//get loading state info layout
	public int getLoadingStateInfoLayout(){
		return this.loadingStateInfoLayout;
	}
	//get loading state info tip id
	public int getLoadingStateInfoTipID(){
		return this.loadingStateInfoTipID;
	}
	//get loading state info text
	public int getLoadingStateInfoText(){
		return this.loadingStateInfoText;
	}
	//get error state info layout
	public int getErrorStateInfoLayout(){
		return this.errorStateInfoLayout;
	}
	//get error state info tip id
	public int getErrorStateInfoTipID(){
		return this.errorStateInfoTipID;
	} 
	//get error state info text
	public int getErrorStateInfoText(){
		return this.errorStateInfoText;
	}	
	//get empty state info layout
	public int getEmptyStateInfoLayout(){
		return this.emptyStateInfoLayout;
	}
	//get empty state info tip id
	public int getEmptyStateInfoTipID(){
		return this.emptyStateInfoTipID;
	}
	//get empty state info text
	public int getEmptyStateInfoText(){
		return this.emptyStateInfoText;
	}
	
	public void setLoadingStateInfoText(int loadingStateInfoText) {
		this.loadingStateInfoText = loadingStateInfoText;
	}
	public void setErrorStateInfoText(int errorStateInfoText) {
		this.errorStateInfoText = errorStateInfoText;
	}
	public void setEmptyStateInfoText(int emptyStateInfoText) {
		this.emptyStateInfoText = emptyStateInfoText;
	}
	/** 
	 * refresh list
	 */
	public void refreshList(){
		if( this.queueList != null ){
			// Logs the renderer's count next to the managed list's count, to compare them before
			// the rebuild.
			Log.i(TAG,"count:"+this.irenderer.getCount()+" "+this.queueList.getCount());
			OurLog.error(TAG, "refreshList()");
			try{
				// Calls init rather than refresh, and catches and only logs any Throwable, so
				// callers of refreshList never see a failure.
				this.queueList.init();
			}catch(Throwable e1){
				OurLog.error(TAG, "refreshList()>>>Throwable="+e1.toString());
			}
		}
	}
	/** 
	 * refresh list
	 */	
	public void refresh(){
		if( this.queueList != null ){
			OurLog.error(TAG, "refresh()");
			// Unlike refreshList, exceptions from refresh and reload are not caught here and reach
			// the caller.
			this.queueList.refresh();
		}
	}
	
	/** 
	 * reload list
	 */	
	public void reload(){
		if( this.queueList != null ){
			OurLog.error(TAG, "reload()");
			this.queueList.reload();
		}	
	}

    public void destroy(){
        if( this.queueList != null  ){
            // After this, refresh, reload, refreshList and updateShareList do nothing until
            // setupQueueList builds a new list.
            this.queueList.close();
            this.queueList = null;
        }
    }	
	@Override
	protected void setupQueueList( AdapterView<?> paramS, Enums.MetadataKey[] paramCellKeys, int paramCellLayoutId, int paramPickButtonIdInCell, int[] paramSelectors,int paramStatusId, int paramDeleteId) throws Throwable{
		
		// This returns before destroy, so an existing list stays in place when the SDK library is
		// missing.
		if( TwonkySDK.library == null){
			OurLog.error(TAG, "setupQueueList >>>TwonkySDK.library is null");
			return;
		}
        // Closes any previous list first, so repeated setup does not leave an old list still
        // attached and observed.
        this.destroy();
		OurLog.info(TAG, "setupQueueList >>>start");
		CellInfo cellInfo = new CellInfo(paramCellLayoutId, paramPickButtonIdInCell,paramCellKeys,paramSelectors);
		ListStateInfo loadingInfo = null;
		ListStateInfo errorInfo = null;
		ListStateInfo emptyInfo = null;
		// Example: layout 12, tip 0 leaves loadingInfo null, so the list is built with no loading
		// screen.
		if( this.loadingStateInfoLayout > 0 && loadingStateInfoTipID > 0){
		    loadingInfo = new ListStateInfo(this.loadingStateInfoLayout, this.loadingStateInfoTipID, "Loading...");
		}
		if( this.errorStateInfoLayout > 0 && this.errorStateInfoTipID > 0){
			// getString throws if the resource id does not exist, and that propagates out of
			// setupQueueList.
			errorInfo = new ListStateInfo(this.errorStateInfoLayout, this.errorStateInfoTipID, paramS.getContext().getString(this.errorStateInfoText));
		}
		if( this.emptyStateInfoLayout > 0 && this.emptyStateInfoTipID > 0){
			emptyInfo = new ListStateInfo(this.emptyStateInfoLayout, this.emptyStateInfoTipID, paramS.getContext().getString(this.emptyStateInfoText));
		}
		this.queueList = this.irenderer.getQueueManagedList(paramS, cellInfo,loadingInfo,errorInfo,emptyInfo);
		// Registration routes clicks and state changes on the list to the on* callbacks below.
		this.queueList.getListObservers().add(this);
		// Kept so onManageViewGo2 can tell which control view it is handling.
		if(paramStatusId > 0 ) {
		    this.controlViewIdStatus = paramStatusId;
			this.queueList.setViewManager(paramStatusId, this);
		}
        if(paramDeleteId > 0 ) {
            this.controlViewIdDelete = paramDeleteId;
            this.queueList.setViewManager(paramDeleteId, this);
        }
		this.queueList.init();
		
	}
	/**
	 * update ManagedList
	 */
	@Override
	protected void updateShareList(){
		// Does nothing before setup or after destroy.
		if( this.queueList != null ){
			this.queueList.updateManagedViews();
		}
	}
	@Override
	public void onEmpty(ManagedList arg0) {
		OurLog.info(TAG, "onEmpty");
	}

	@Override
	public void onError(ManagedList arg0, Throwable arg1) {
		OurLog.error(TAG, "onError>>>" + arg1.toString());
	}

	@Override
	public void onExtraItemClicked(ManagedList arg0, ListItem arg1) {
		
	}

	@Override
	public void onFocusedItemChanged(ManagedList arg0, ListItem arg1) {
		
	}

	@Override
	public void onItemClicked(ManagedList list, ListItem listItem) {
		OurLog.info(TAG, "onItemClicked>>>");
		// play this listItem
		super.playRightNow(listItem,true);
	}

	@Override
	public void onItemLongClicked(ManagedList arg0, ContextMenu arg1,
			ListItem arg2) {
		
	}

	@Override
	public void onLoading(ManagedList arg0) {
		OurLog.info(TAG, "onLoading");		
	}

	@Override
	public void onReady(ManagedList arg0) {
		OurLog.info(TAG, "onReady");		
	}

	@Override
	public void onSizeChanged(ManagedList arg0, int arg1) {
		OurLog.info(TAG,"onSizeChanged");			
	}
	@Override
	public boolean onManageView(ListItem paramListItem, View paramView) {
		try{
			// Keeps exceptions from managing a view away from the list; on failure it still
			// returns true, as on success.
			return this.onManageViewGo(paramListItem, paramView);
		}catch(Throwable e1){
			OurLog.error(TAG, "onManageView>>>"+ e1.toString());
			e1.printStackTrace();
		}
		return true;
	}
	
	public boolean onManageViewGo( ListItem paramListItem, View paramView) throws Throwable {
		
		// Null input returns true as well, so the result never signals failure.
		if( null == paramListItem || null == paramView) {
			OurLog.error(TAG, "onManageViewGo>>>paramListItem or paramView is null");
			return true;
		}
		OurLog.error(TAG, "onManageViewGo>>>");
		// A fresh wrapper is made on every call; only a parent view that implements IData receives
		// it, and other parents are left unchanged.
		DataListItem dl = new DataListItem(paramListItem);
		if (paramView.getParent() instanceof IData) {
			((IData) paramView.getParent()).setData(dl);
		}
		return true;
	}

    public boolean onManageViewGo2( ListItem paramListItem, View paramView) throws Throwable {

        if( null == paramListItem || null == paramView) {
            OurLog.error(TAG, "onManageViewGo>>>paramListItem or paramView is null");
            return true;
        }

        // Needs a currently playing item; without one the view is left unchanged and no click
        // listener is set.
        ListItem nowLI = super.getCurrentPlayMediaItem();
        if( null == nowLI ){
            OurLog.info(TAG, "onManageViewGo>>>not listItem is playing...");
            return true;
        }
        OurLog.info(TAG, "onManageViewGo>>>do ....");
        Enums.Bookmark bmZoomStatus = nowLI.getBookmark();
        Enums.Bookmark thisStatus = paramListItem.getBookmark();
        bmZoomStatus.matches(thisStatus);

        if( paramView.getId() == this.controlViewIdStatus ){
            OurLog.info(TAG, "onManageViewGo>>>controlViewIdStatus");
        }else if( paramView.getId() == this.controlViewIdDelete ){
            OurLog.info(TAG, "onManageViewGo>>>controlViewIdStatus");
        }

        // The tag is reset on every call, so a recycled view always carries the item it currently
        // shows, and the listener reads it at click time.
        paramView.setTag(paramListItem);
        paramView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Object obj = view.getTag();
                OurLog.info(TAG, "onManageViewGo>>>onClick");
                // Only a ListItem tag leads to deletion; any other tag makes the click do nothing.
                if( null != obj && obj instanceof ListItem ){
                    ListItem li = (ListItem) obj;
                    OurLog.info(TAG, "onManageViewGo>>>onClick 111");
                    deleteItemFromQueue(li);
                }
            }
        });
        return true;
    }


}
