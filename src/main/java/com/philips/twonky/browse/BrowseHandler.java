/*
 * Binds one browsable library list to an AdapterView and reacts to that list's lifecycle and click
 * callbacks. A setupList overload first tears down any previous list with destroy. It then asks
 * the subclass's getBrowseContentList for a new LibraryList, registers this object as its list
 * observer, browse observer and view manager, and calls init. The list's onLoading, onReady,
 * onEmpty and onError callbacks drive a delayed loading dialog through a watcher thread and a
 * Handler, and onManageView runs for each row view it binds. A static set of bookmark strings,
 * filled from share lists by checkSelectedItems, decides which add buttons show the selected icon.
 */
package com.philips.twonky.browse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.controller.ManagedViewEventController;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.pojo.Recent;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.DragableGridView;
import com.philips.simplyshare.view.IData;
import com.philips.twonky.listenter.BrowseHandlerListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Abstract base: subclasses choose which LibraryList to build, while observer wiring, dialog
 * timing, click bookkeeping and row binding are shared here. The handler passes itself to that
 * list as its ListObserver, BrowseObserver and ViewManager, so every SDK callback for the list
 * lands in this class.
 */
public abstract class BrowseHandler implements ManagedList.ListObserver, LibraryList.BrowseObserver,
        ManagedList.ViewManager, Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * Returned by both level getters while no content list is attached; browseNextLevelContentList
     * turns it into level 1.
     */
    public static final int LEVEL_UNKNOWN = -1;
    public static final Enums.Bookmark back = Enums.createBookmark("Back");
    public static final Enums.Bookmark addAllMusic = Enums.createBookmark("AddAllMusic");
    /**
     * Clicks on directories or media whose bookmark matches this one are recorded but not
     * forwarded to the listener.
     */
    public static final Enums.Bookmark recent = Enums.createBookmark("Recent");
    public Recent.TYPE currentTYPE;
    public static final String TAG = "BrowseHandler";
    /**
     * What codes understood by showAlertDialogHandler: show an alert, show the loading dialog,
     * hide it.
     */
    private static final int SHOW_ERROR_MSM = 1;
    private static final int SHOW_PROCESS_MSM = 2;
    private static final int HIDE_PROCESS_MSM = 3;
    /**
     * Five seconds in milliseconds; the watcher thread shows the loading dialog only if the list
     * has not reported ready within this time since the last onLoading.
     */
    private static final long MAXTIME = 5 * 1000;
    /**
     * Set when the first row with an IData parent is bound and onManageViewHasPrepare has been
     * told; destroy clears it so each new list reports once.
     */
    private boolean viewIsPrepare;
    /**
     * Gates showProcessDialog so the show message is sent at most once until destroy resets it to
     * false; hideProcessDialog also sets it true, so a hide before the timeout keeps a later show
     * from being sent.
     */
    private boolean isShowLoading;
    /**
     * Start time of the latest onLoading, read by the watcher thread to compare against MAXTIME.
     */
    private long loadingTime;
    /**
     * Static, so one set of bookmark strings is shared by every handler instance; destroy on any
     * instance clears it for all of them.
     */
    private static HashSet<String> selectedViews;
    /**
     * Lets foundMediaItem fire only for the first non-directory row bound per list; reset by
     * setupList and destroy.
     */
    private boolean callOneTime;
    /**
     * Allows onEmpty to re-initialise a list only once; destroy resets it for the next list.
     */
    private boolean emptyReloaded;
    protected Context mContext = null;
    /** Stores the current list to browse through */
    private LibraryList mContentList;
    private BrowseHandlerListener browseHandlerlistener;
    private ManagedViewEventController managedViewController = null;
    /** Stores the last clicked directory */
    private ListItem lastClickedDirectory;
    private ListItem lastClickedMedia;
    /** tells if the directory should be set if null */
    private boolean isAllowSetLastClickedDirectoryIfNull = true;
    /** stores the View which was selected and is set to high light */
    private View lastSetHighLightView;
    private OnManageViewHasPrepare onManageViewHasPrepare;
    /**
     * Written by the SDK callbacks and destroy, read by the watcher thread; true stops the thread
     * and prevents the delayed dialog.
     */
    private boolean isReady = false;
    /**
     * Created lazily on the first show message and reused for later shows.
     */
    private ProgressDialog progressDialog;

    /**
     * The item and level arguments are accepted but not stored; only the context is kept and both
     * click fields start null.
     */
    public BrowseHandler(Context context, ListItem item, int level)
    {
        super();
        mContext = context;
        lastClickedDirectory = null;
        lastClickedMedia = null;
    }

    public BrowseHandler(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Returns the subclass's list directly, without the destroy, observer registration and init
     * that setupList performs.
     */
    protected LibraryList attachBrowseContentList(AdapterView<?> view, Enums.Bookmark bookmark,
            Enums.WellKnownBookmark wellKnownBookmark, String name, int level,
            Enums.MetadataKey columns[], int backgroundImage, int viewmanager_layout, int[] keys)
            throws Throwable
    {
        LibraryList list = getBrowseContentList(view, bookmark, wellKnownBookmark, name, level,
                columns, backgroundImage, viewmanager_layout, keys);
        return list;
    }

    /**
     * Opens the clicked item and browse its content.
     */
    public void browseContentList(AdapterView<?> list, DataListItem dataListItem, int backgroundImage,
            int viewmanager_layout, int titleID, int extraInfoID, int iconID, int layoutRoot)
    {
        // Same as the level-taking overload with level fixed at 1.
        browseContentList(list, dataListItem, 1, backgroundImage, viewmanager_layout, titleID,
                extraInfoID, iconID, layoutRoot);
    }

    /**
     * Opens the clicked item and browse its content.
     * 
     * @param list
     *            {@link AdapterView} object which will contain the retrieved
     *            {@link ListItem} objects
     * @param dataListItem
     *            item to browse into
     * @param level
     *            The level in the tree to fetch next
     */
    public void browseContentList(AdapterView<?> list, DataListItem dataListItem, int level,
            int backgroundImage, int viewmanager_layout, int titleID, int extraInfoID, int iconID,
            int layoutRoot)
    {

        // A null item is logged and ignored; any failure in setupList is logged and swallowed, so
        // callers get no error signal.
        if (dataListItem == null)
        {
            OurLog.error(TAG, "browseContentList>>>dataListItem is null");
            return;
        }

        try
        {
            setupList(list, dataListItem, level, backgroundImage, viewmanager_layout, titleID,
                    extraInfoID, iconID, layoutRoot);
        }
        catch (Throwable e)
        {
            OurLog.error(TAG, "browseContentList>>>Error initializing list: " + e);
        }
    }

    /**
     * Like browseContentList but forwards the item's well-known bookmark so the subclass can
     * choose a list type. It returns without browsing when the item or its well-known bookmark is
     * null. The bookmark is rebuilt from the item's bookmark string, its title becomes the list
     * name and the level is always 1.
     */
    public void browseContentListByWellKnownBookmark(AdapterView<?> list,
            DataListItem dataListItem, int backgroundImage, int viewmanager_layout, int titleID,
            int extraInfoID, int iconID, int layoutRoot)
    {
        if (dataListItem == null)
        {
            OurLog.error(TAG, "browseContentListByWellKnownBookmark>>>dataListItem is null");
            return;
        }
        Enums.WellKnownBookmark wellKnownBookmark = dataListItem.getDataListPoJo().getWellKnownBookmark();
        if (wellKnownBookmark == null)
        {
            OurLog.error(TAG, "browseContentListByWellKnownBookmark>>>wellKnownBookmark is null");
            return;
        }

        try
        {
            ListItem listItem = dataListItem.getListItem();
            Enums.Bookmark item = Enums.createBookmark(listItem.getBookmark().toString());
            String name = listItem.getProperty(Enums.Metadata.TITLE);
            setupList(list, item, wellKnownBookmark,name, 1, backgroundImage, viewmanager_layout, titleID,
                    extraInfoID, iconID, layoutRoot);
        }
        catch (Throwable e)
        {
            OurLog.error(TAG, "browseContentList>>>Error initializing list: " + e);
        }
    }

    public void browseNextLevelContentList(AdapterView<?> list, DataListItem dataListItem,
            int backgroundImage, int viewmanager_layout, int titleID, int extraInfoID, int iconID,
            int layoutRoot)
    {
        if (dataListItem == null)
        {
            OurLog.error(TAG, "browseNextLevelContentList>>>dataListItem is null");
            return;
        }
        int curLevel = getBrowseContentLevel();
        // Worked: with no list attached the level is -1 and the next is 1; from level 2 the next
        // is 3.
        int newLevel = LEVEL_UNKNOWN == curLevel ? 1 : curLevel + 1;
        browseContentList(list, dataListItem, newLevel, backgroundImage, viewmanager_layout,
                titleID, extraInfoID, iconID, layoutRoot);
    }

    /**
     * Sets the add-button icon of a non-directory row: btn_plus_on when the item's bookmark string
     * is in selectedViews, btn_plus otherwise. Directories, views other than the three add
     * buttons, and an empty set leave the icon unchanged.
     */
    public void setSelectedViews(ListItem item, View convertView)
    {
        int id = convertView.getId();
        if (selectedViews == null)
            selectedViews = new HashSet<String>();
        OurLog.info(TAG, "selectedItems size:" + selectedViews.size());
        if (!item.isDirectory()
                && selectedViews.size() > 0
                && (id == R.id.BrowseContent_ListView_Item_AddButton
                        || id == R.id.BrowseContent_ListView_Photo_Item_AddButton || id == R.id.BrowseContent_ListView_Movie_Item_AddButton))
        {
            View view = convertView;
            ViewParent viewParent = view.getParent();
            while (viewParent.getParent() != null)
            {
                viewParent = viewParent.getParent();
            }
            // Membership is tested on the bookmark's string form, matching how checkSelectedItems
            // fills the set.
            if (selectedViews.contains(item.getBookmark().toString())){
				((ImageView) view).setImageResource(R.drawable.btn_plus_on);
            	return;
            }
            ((ImageView) view).setImageResource(R.drawable.btn_plus);
            return;
        }

    }

    /**
     * Rebuilds selectedViews for one server: for each renderer returned for that server bookmark,
     * it adds the bookmark string of every item in that renderer's share list for the server. The
     * casts require mContext to be a BaseActivity.
     */
    public void checkSelectedItems(Enums.Bookmark item)
    {
        Log.i(TAG, "checkSelectedItems:" + item);
        if (selectedViews == null)
            selectedViews = new HashSet<String>();
        // Clearing first drops items that are no longer in any share list, so they stop showing as
        // selected.
        selectedViews.clear();
        ArrayList<DataListItem> renderList = ((BaseActivity) mContext).getSimplyshareApplication()
                .getRendersByServerBookmark(item);
        for (DataListItem render : renderList)
        {
            ShareListController shareListController = ((BaseActivity) mContext)
                    .getSimplyshareApplication().getShareListController(
                            render.getListItem().getBookmark(), item);
            Vector<DataListItem> shareList = shareListController.getDataList();
            int n = shareList.size();
            for (int i = 0; i < n; i++)
            {
                selectedViews.add(shareList.get(i).getListItem().getBookmark().toString());
            }
            OurLog.info(TAG, "sharelist size:" + n);
        }
        OurLog.info(TAG, "hightlightItems size:" + selectedViews.size());
    }

    /**
     * Releases the current list and resets all per-list state; setupList calls it before building
     * each new list. Interrupting the watcher thread stops it from later showing the dialog for
     * the old list.
     */
    public void destroy()
    {
        OurLog.i(TAG, "onDestroy");
        if (null != mContentList)
        {
            mContentList.close();
            mContentList = null;
        }
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        if (selectedViews != null)
            selectedViews.clear();
        callOneTime = false;
        viewIsPrepare = false;
        emptyReloaded = false;
        // Marking ready and calling hideProcessDialog removes any queued show and dismisses a
        // visible dialog; isShowLoading is reset afterwards because hideProcessDialog sets it
        // true, so the next list can show the dialog again.
        isReady = true;
        hideProcessDialog();
        isShowLoading = false;
    }

    /**
     * Same result as getLevel: the attached list's level, or LEVEL_UNKNOWN when none.
     */
    public int getBrowseContentLevel()
    {
        return mContentList != null ? mContentList.getLevel() : BrowseHandler.LEVEL_UNKNOWN;
    }

    public LibraryList getContentList()
    {
        return mContentList;
    }

    public ListItem getLastClickedDirectory()
    {
        return lastClickedDirectory;
    }

    public ListItem getLastClickedMedia()
    {
        return lastClickedMedia;
    }

    public View getLastSetHighLightView()
    {
        return lastSetHighLightView;
    }

    public int getLevel()
    {
        return mContentList != null ? mContentList.getLevel() : BrowseHandler.LEVEL_UNKNOWN;
    }

    public String getStringByResID(int resId)
    {
        return mContext.getString(resId);
    }

    /**
     * True when the handler's list holds at most 100 items: a count of 100 gives true, 101 gives
     * false. The handler must have a content list attached.
     */
    public static boolean checkCount(BrowseHandler handler)
    {
        OurLog.info(TAG, "libraryList.count:" + handler.getContentList().getCount());
        return !(handler.getContentList().getCount() > 100);
    }

    /**
     * Marks the load finished, drops a queued show and queues a hide, so the dismiss runs on the
     * Handler's thread after any show already being handled.
     */
    private void hideProcessDialog()
    {
        OurLog.i(TAG, "onhideProcessDialog");
        isReady = true;
        isShowLoading = true;
        showAlertDialogHandler.removeMessages(SHOW_PROCESS_MSM);
        showAlertDialogHandler.sendEmptyMessage(HIDE_PROCESS_MSM);
    }

    /**
     * Called right after the dialog is shown, so it closes by itself after 6000 ms (3000 * 2) even
     * if no ready, empty or error callback arrives.
     */
    private void hideProcessDialogDelay()
    {
        OurLog.i(TAG, "onhideProcessDialog");
        showAlertDialogHandler.removeMessages(SHOW_PROCESS_MSM);
        showAlertDialogHandler.sendEmptyMessageDelayed(HIDE_PROCESS_MSM, 3000 * 2);
    }

    @Override
    public void onDirectoryClicked(LibraryList library, ListItem directory)
    {
        // Recorded before the listener runs so it can read the clicked directory through
        // getLastClickedDirectory.
        lastClickedDirectory = directory;
       
        // Refreshing the selection set for this directory's server before updateManagedViews lets
        // the rebound rows show current add-button icons.
        checkSelectedItems(directory.getParentDevice());

        if (browseHandlerlistener != null && !directory.getBookmark().matches(recent))
        {
            browseHandlerlistener.onDirectoryClicked(this, new DataListItem(directory));
        }
        OurLog.info(TAG, "onDirectoryClicked->item.getBookMark:" + directory.getBookmark().toString());
        // Asks the list to rebind its rows, which runs onManageView and setSelectedViews again.
        updateManagedViews();
    }

    @Override
    public void onDirectoryLongClicked(ManagedList library, ContextMenu contextMenu,
            ListItem listItem)
    {
        OurLog.info(TAG, "onDirectoryLongClicked>>> want to play");
    }

    @Override
    public void onEmpty(ManagedList list)
    {
        // Ends the load like onReady (dialog hidden) but also tells the prepare listener and drops
        // a grid to one column.
        OurLog.info(TAG, "onEmpty~~~");
        if (onManageViewHasPrepare != null)
            onManageViewHasPrepare.onEmptyOrError();
        hideProcessDialog();
        // A grid showing no items is switched to one column.
        if (list.getView() instanceof DragableGridView)
            ((DragableGridView) list.getView()).setNumColumns(1);
        // After an empty result the same list is initialised again, once per list, since init can
        // end in onEmpty again.
        try
        {
            if (!emptyReloaded)
            {
                emptyReloaded = true;
                getContentList().init();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(ManagedList list, Throwable err)
    {
        // Same handling as onEmpty except no re-initialisation; the error is only printed.
        OurLog.info(TAG, "onError~~~");
        if (onManageViewHasPrepare != null)
            onManageViewHasPrepare.onEmptyOrError();
        hideProcessDialog();
        if (list.getView() instanceof DragableGridView)
            ((DragableGridView) list.getView()).setNumColumns(1);
        err.printStackTrace();
    }

    @Override
    public void onExtraItemClicked(ManagedList list, ListItem listItem)
    {
        OurLog.info(TAG, "onExtraItemClicked~~");
        // An extra item counts as the last clicked directory, with no listener call or selection
        // refresh.
        lastClickedDirectory = listItem;
    }

    @Override
    public void onFocusedItemChanged(ManagedList list, ListItem item)
    {

    }

    @Override
    public void onItemClicked(ManagedList list, ListItem item)
    {

    }

    @Override
    public void onItemLongClicked(ManagedList list, ContextMenu menu, ListItem item)
    {

    }

    /**
     * Created with no Looper, so messages run on the thread that built this handler; dialogs are
     * shown there whichever thread posts the message.
     */
    Handler showAlertDialogHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == SHOW_ERROR_MSM)
            {
                // The alert text travels in msg.obj as an AlertMessage built by showAlert.
                new AlertDialog.Builder(mContext).setTitle(((AlertMessage) msg.obj).title)
                        .setMessage(((AlertMessage) msg.obj).message).show();
            }
            else if (msg.what == SHOW_PROCESS_MSM)
            {
                // The dialog is built once and reused; the subclass ignores the back key so the
                // user cannot close it while loading.
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog(mContext, R.style.loading_dialog)
                    {
                        @Override
                        public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
                        {
                            // the back key does not close the loading dialog
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                return true;
                            }
                            return super.onKeyUp(keyCode, event);
                        };
                    };
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.loading));
                }
                progressDialog.show();
                // Arms the 6000 ms automatic hide each time the dialog is shown.
                hideProcessDialogDelay();
            }
            else if (msg.what == HIDE_PROCESS_MSM)
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Watcher thread started by onLoading; at most one is kept, and destroy or onLoading discards
     * it once finished.
     */
    private Thread thread = null;

    /**
     * Records the load start time and starts a watcher thread unless a live one is already
     * running; a finished thread is dropped and replaced, and a running one simply sees the new
     * loadingTime.
     */
    @Override
    public void onLoading(ManagedList list)
    {
        OurLog.info(TAG, "onLoading~~~count:" + list.getCount());
        isReady = false;
        loadingTime = System.currentTimeMillis();
        if (thread != null)
        {
            if (thread.getState() == Thread.State.TERMINATED)
            {
                thread.interrupt();
                thread = null;
            }
        }
        if (thread == null)
        {
            // shows the loading dialog if the list is not ready within MAXTIME
            thread = new Thread()
            {
                @Override
                public void run()
                {
                    long oldSystemClock = System.currentTimeMillis();
                    while (!currentThread().isInterrupted())
                    {
                        try
                        {
                            // Polls every 50 ms; once the list is ready the thread interrupts
                            // itself and the loop ends.
                            Thread.sleep(50);
                            if (isReady)
                            {
                                this.interrupt();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        long curSystemClock = System.currentTimeMillis();
                        // Worked: onLoading at t=0 and no ready callback by about t=5050 means the
                        // dialog is requested once and the thread stops; if onReady arrives at
                        // t=3000 the next poll sees isReady and stops without showing anything.
                        if (curSystemClock - loadingTime > MAXTIME
                                && (!isReady))
                        {
                            showProcessDialog();
                            this.interrupt();
                        }

                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Called by the list for each row view it binds. It forwards the item to the controller and
     * listener hooks, hands it to IData parents, and sets the add-button icon. The method only
     * ever returns false.
     */
    @Override
    public boolean onManageView(ListItem item, View controlledView)
    {   
        OurLog.info(TAG, "onManageView:" + item.getProperty(Enums.Metadata.TITLE));
        DataListItem dataListItem = new DataListItem(item);
        // The first non-directory row of a list tells the listener that media exists; callOneTime
        // stops repeats until the next setupList.
        if (browseHandlerlistener != null && (!callOneTime) && (!item.isDirectory()))
        {
            browseHandlerlistener.foundMediaItem();
            callOneTime = true;
        }
        if (null != managedViewController)
        {
            // When allowed and nothing was clicked yet, the first row bound becomes the last
            // clicked directory before the controller sees it.
            if (isAllowSetLastClickedDirectoryIfNull)
            {
                if (lastClickedDirectory == null)
                {
                    lastClickedDirectory = item;
                }
            }
            managedViewController.controlManagedView(this, item, controlledView);
        }
        // Only rows inside an IData parent get their icon set and data attached; a grandparent
        // that is also IData receives the same item.
        ViewParent viewParent = controlledView.getParent();
        if (viewParent instanceof IData)
        {
            setSelectedViews(item, controlledView);
            ((IData) viewParent).setData(dataListItem);
            
            ViewParent parent=viewParent.getParent();
            if(parent instanceof IData){
            	 ((IData) viewParent.getParent()).setData(dataListItem);	
            }
           
            // Runs once per list: refreshes the selection set for the row's server and reports the
            // first bound item to the prepare listener.
            if ((!viewIsPrepare) && onManageViewHasPrepare != null)
            {
                viewIsPrepare = true;
                checkSelectedItems(item.getParentDevice());
                onManageViewHasPrepare.isPrePare(true, dataListItem);
                OurLog.info(TAG, "ViewIsPrepare:"
                        + dataListItem.getListItem().getProperty(Enums.Metadata.TITLE));
            }
        }

        return false;
    }

    @Override
    public void onMediaItemClicked(LibraryList library, ListItem media)
    {
        // Stores the media, refreshes the selection set for its server, then forwards the click
        // unless the bookmark matches recent.
        OurLog.info(TAG, "onMediaItemClicked>>> want to play");
        lastClickedMedia = media;

        checkSelectedItems(media.getParentDevice());

        if (browseHandlerlistener != null && !media.getBookmark().matches(recent))
        {
            browseHandlerlistener.onMediaItemClicked(this, new DataListItem(media));
        }

    }

    @Override
    public void onMediaItemLongClicked(ManagedList library, ContextMenu contextMenu,
            ListItem listItem)
    {
        OurLog.info(TAG, "onMediaItemLongClicked>>> want to play");
    }

    @Override
    public void onQueueableContentFound(LibraryList library)
    {
        OurLog.info(TAG, "onQueueableContentFound~~count:" + library.getCount());
    }

    @Override
    public void onReady(ManagedList list)
    {
        OurLog.info(TAG, "onReady~~~count:" + list.getCount());
        // Stops the watcher thread on its next poll and hides or cancels the loading dialog.
        isReady = true;
        hideProcessDialog();
    }

    @Override
    public void onSizeChanged(ManagedList list, int newSize)
    {
        OurLog.info(TAG, "onSizeChanged~~~count:" + list.getCount() + " new count:" + newSize);
    }

    /**
     * Refreshes only a list that reports ready; otherwise nothing happens, and failures are
     * logged.
     */
    public void refresh()
    {
        Log.i(TAG, "refresh");
        if (mContentList != null && mContentList.isReady())
            try
            {
                mContentList.refresh();
            }
            catch (Throwable e)
            {
                OurLog.error(TAG, "refresh:" + e.toString());
                e.printStackTrace();
            }
    }

    /**
     * Same guard and error handling as refresh, but calls the list's reload.
     */
    public void reload()
    {
        Log.i(TAG, "reload");
        if (mContentList != null && mContentList.isReady())
            try
            {
                mContentList.reload();
            }
            catch (Throwable e)
            {
                OurLog.error(TAG, e.toString());
                e.printStackTrace();
            }
    }

    /**
     * With isAllowSetLastClickedDirectoryIfNull set, the next bound row fills this field again.
     */
    public void resetLastClickedDirectory()
    {
        lastClickedDirectory = null;
    }

    /**
     * @param isAllowSetLastClickedDirectoryIfNull
     *            the isAllowSetLastClickedDirectoryIfNull to set
     */
    public void setAllowSetLastClickedDirectoryIfNull(boolean isAllowSetLastClickedDirectoryIfNull)
    {
        this.isAllowSetLastClickedDirectoryIfNull = isAllowSetLastClickedDirectoryIfNull;
    }

    public void setBrowseHandlerListener(BrowseHandlerListener browseHandlerlistener)
    {
        this.browseHandlerlistener = browseHandlerlistener;
    }

    /**
     * Keeps only the SDK ListItem wrapped by the DataListItem.
     */
    public void setLastClickedDirectory(DataListItem dli)
    {
        lastClickedDirectory = dli.getListItem();
    }

    public void setLastClickedDirectory(ListItem listItem)
    {
        lastClickedDirectory = listItem;
    }

    public void setLastSetHighLightView(View lastSetHighLightView)
    {
        this.lastSetHighLightView = lastSetHighLightView;
    }

    public void setManagedViewController(ManagedViewEventController managedViewController)
    {
        this.managedViewController = managedViewController;
    }

    /**
     * @param onManageViewHasPrepare
     *            the onManageViewHasPrepare to set
     */
    public void setOnManageViewHasPrepare(OnManageViewHasPrepare onManageViewHasPrepare)
    {
        this.onManageViewHasPrepare = onManageViewHasPrepare;
    }

    /**
     * Sets up a list which the user will navigate though
     * 
     * @param list
     *            {@link AdapterView} object which will contain the retrieved
     *            {@link ListItem} objects
     * @param level
     *            The level in the tree to fetch next
     * @param titleID
     *            title view id in the item view, -1 if not shown
     * @param extraInfoID
     *            extra metadata view id in the item view, -1 if not shown
     * @param iconID
     *            icon view id in the item view, -1 if not shown
     */
    public void setupList(AdapterView<?> list, Enums.Bookmark item, Enums.WellKnownBookmark wellKnownBookmark,String itemName,
            int level, int backgroundImage, int viewmanager_layout, int titleID, int extraInfoID,
            int iconID, int layoutRoot) throws Throwable
    {
        // Columns are paired by index with the title, extra-info and icon view ids.
        Enums.MetadataKey columnKeys[] =
        { Enums.Metadata.TITLE, Enums.Metadata.EXTRA_INFO, Enums.Metadata.ICON };
        int keys[] = new int[3];// this has the limitaion of the keys' size who
                                // use this array
        keys[0] = titleID;
        keys[1] = extraInfoID;
        keys[2] = iconID;
        Vector<Integer> realIntTempKeys = new Vector<Integer>();
        Vector<Enums.MetadataKey> tempKeys = new Vector<Enums.MetadataKey>();
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] != -1)
            {
                realIntTempKeys.add(new Integer(keys[i]));
                tempKeys.add(columnKeys[i]);
            }
        }

        // Vector copies are turned into plain arrays for the overload below.
        Integer[] realKeys = new Integer[realIntTempKeys.size()];
        realIntTempKeys.copyInto(realKeys);
        keys = new int[realIntTempKeys.size()];
        for (int i = 0; i < realKeys.length; i++)
        {
            keys[i] = realKeys[i].intValue();
        }

        Enums.MetadataKey[] realTempKeys = new Enums.MetadataKey[tempKeys.size()];
        tempKeys.copyInto(realTempKeys);
        setupList(list, item, wellKnownBookmark,itemName, level, realTempKeys, backgroundImage, viewmanager_layout, keys,
                layoutRoot);
    }

    /**
     * Core overload. It does nothing when TwonkySDK.library is null and leaves the previous list
     * in place. Otherwise it destroys the previous list and builds a new one through
     * getBrowseContentList. Any failure after destroy is logged and swallowed, leaving
     * mContentList null or partly set up.
     */
    public void setupList(AdapterView<?> list, Enums.Bookmark item, Enums.WellKnownBookmark wellKnownBookmark,String itemName,
            int level, Enums.MetadataKey[] columns, int backgroundImage, int viewmanager_layout,
            int[] keys, int layoutRoot) throws Throwable
    {

        if (null != TwonkySDK.library)
        {
            callOneTime = false;
            destroy();
            try
            {
                mContentList = getBrowseContentList(list, item, wellKnownBookmark, itemName,level, columns,
                        backgroundImage, viewmanager_layout, keys);

                // Observers and the view manager are registered before init so callbacks raised by
                // init reach this handler.
                this.mContentList.getListObservers().add(BrowseHandler.this);
                this.mContentList.getBrowseObservers().add(BrowseHandler.this);
                this.mContentList.setViewManager(layoutRoot,
                        (ManagedList.ViewManager) BrowseHandler.this);
                this.mContentList.init();
            }
            catch (Throwable e)
            {
                OurLog.error(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a DataListItem into a bookmark rebuilt from its string and its title as list name,
     * with no well-known bookmark.
     */
    public void setupList(AdapterView<?> list, DataListItem dataListItem, int level, int backgroundImage,
            int viewmanager_layout, int titleID, int extraInfoID, int iconID, int layoutRoot) throws Throwable
    {
        ListItem listItem = dataListItem.getListItem();
        Enums.Bookmark item = Enums.createBookmark(listItem.getBookmark().toString());
        String name = listItem.getProperty(Enums.Metadata.TITLE);
        setupList(list, item,null,name, level, backgroundImage, viewmanager_layout, titleID,
                extraInfoID, iconID, layoutRoot);
    }

    /**
     * Shows a simple alert dialog on the screen
     * 
     * @param title
     *            Title of the alert window
     * @param message
     *            Message to display in the alert window
     */
    protected void showAlert(String title, String message)
    {
        // Posting a message instead of building the dialog here lets callers on any thread show an
        // alert; the dialog is created on the Handler's thread.
        Message msg = new Message();
        AlertMessage am = new AlertMessage(title, message);
        msg.obj = am;
        msg.what = SHOW_ERROR_MSM;
        showAlertDialogHandler.sendMessage(msg);

    }

    /**
     * Called from the watcher thread, so it only posts a message and leaves the dialog work to the
     * Handler.
     */
    private void showProcessDialog()
    {
        OurLog.i(TAG, "onshowProcessDialog");
        if (!isShowLoading)
        {
            showAlertDialogHandler.sendEmptyMessage(SHOW_PROCESS_MSM);
        }
        isShowLoading = true;
    }

    public void updateManagedViews()
    {
        // With no list attached this only logs.
        if (mContentList != null)
        {
            OurLog.info(TAG, "updateManagedViews~~ count:" + mContentList.getCount());
            mContentList.updateManagedViews();
        }
        else
        {
            OurLog.info(TAG, "mContentList-->null");
        }
    }

    /**
     * Function for fetching the list object to use in an implementation
     * 
     * @param list
     *            {@link AdapterView} object which will contain the retrieved
     *            {@link ListItem} objects
     * @param level
     *            The level in the tree to fetch next
     * @return {@link LibraryList} object which will hold the browse data to
     *         show in provided {@link AdapterView}
     * @throws Throwable
     */
    protected abstract LibraryList getBrowseContentList(AdapterView<?> list,
            Enums.Bookmark item, Enums.WellKnownBookmark wellKnownBookmark,String itemName, int level, Enums.MetadataKey[] columns,
            int backgroundImage, int viewmanager_layout, int[] backgroundsID) throws Throwable;

    /**
     * Callback taking the handler and the clicked item.
     */
    public interface ExtraViewClickListener
    {
        public void onClick(BrowseHandler browseHandler,
                DataListItem dataListItem);
    }

    /**
     * isPrePare is called once per list with the first bound row's item; onEmptyOrError is called
     * from onEmpty and onError.
     */
    public interface OnManageViewHasPrepare
    {
        public void isPrePare(boolean isPrepare, DataListItem dataListItem);

        public void onEmptyOrError();
    }

    /**
     * Carries an alert's title and message through Message.obj to showAlertDialogHandler.
     */
    private class AlertMessage
    {
        String title;
        String message;

        public AlertMessage(String title, String message)
        {
            this.title = title;
            this.message = message;
        }
    }
}
