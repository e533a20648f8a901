/*
 * Drives an Android AdapterView from a browse CacheCursor by swapping adapters according to the
 * list's state. In the loading, error and empty states it shows a placeholder adapter; when ready
 * it shows a content adapter over a merged cursor that places extra items before and after the
 * browse rows. The constructor stores the view and the display info, setup builds the cursors,
 * observers, listeners and adapters, and init then picks the first state. Cursor callbacks move
 * the list between LOADING, READY, EMPTY and ERROR, and the state methods post their adapter swaps
 * to the main thread. ListObservers are told of state changes, clicks, focus and size changes, and
 * close detaches everything and ends in CLOSED.
 */
package com.pv.twonkysdk.list.impl;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.pv.nmcwrapper.NMCException;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ExtraItemInfo;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pelmelix.cursor.CacheCursor;
import pelmelix.cursor.MergedMetadataCursor;
import pelmelix.cursor.MetadataCursor;
import pelmelix.bitmapcache.ImageCache2;

/**
 * Implementation of a managed list backed by a browse cursor.
 */
public class ManagedListImpl
    implements ManagedList
{
    private static final String TAG = "ManagedListImpl";

    /**
     * The view whose adapter is replaced on every state change; it is never null after
     * construction.
     */
    private AdapterView<? extends Adapter> adapterView;
    /**
     * Source of the real list contents; set in setup and nulled by close.
     */
    private CacheCursor browseCursor;
    /**
     * Concatenation of beforeExtraCursor, browseCursor and afterExtraCursor. View positions index
     * into this cursor, so before-items shift the positions of the browse rows.
     */
    private MergedMetadataCursor compositeCursor;
    private Enums.ObjectType objectType;
    private ExtraItemCursorAdapter contentAdapter;
    private ListStateAdapter loadingAdapter;
    private ListStateAdapter errorAdapter;
    private ListStateAdapter emptyAdapter;
    private CellInfo cellInfo;
    private ListStateInfo loadingInfo;
    private ListStateInfo errorInfo;
    private ListStateInfo emptyInfo;
    /**
     * Kept so that close can remove exactly this observer from the browse cursor.
     */
    CacheCursor.Observer2 cursorListener;
    /**
     * Leaves UNINITIALIZED only when init or one of the state methods sets it; isInitialized and
     * close depend on it.
     */
    private ListState state = ListState.UNINITIALIZED;
    /**
     * When true, the list owns browseCursor: init runs onCursorAttached on it and close closes it.
     */
    private boolean closeCursorOnClose;
    /**
     * Cleared by close, so no callbacks reach observers after that.
     */
    private ObserverSet<ListObserver> listObservers
        = new ObserverSet<ListObserver>(ListObserver.class, (byte) 0);
    private ListItem focusedItem;
    private CacheCursor beforeExtraCursor;
    private CacheCursor afterExtraCursor;

    /**
     * Set while a full-size placeholder has collapsed a GridView to one column, so restoreColumns
     * knows to undo it. originalColumnCount stays -1 unless the view is a GridView.
     */
    private boolean columnsCollapsed = false;
    private int originalColumnCount = -1;

    /**
     * Constructor.
     * 
     * @param list              the list view
     * @param cellInfo          the cell information for content rows
     * @param loadingInfo       the information to display when the list is loading
     * @param errorInfo         the information to display when an error happens while loading the list
     * @param emptyInfo         the information to display when the list is empty
     */
    public ManagedListImpl(
        AdapterView<? extends Adapter> list,
        CellInfo cellInfo,
        ListStateInfo loadingInfo,
        ListStateInfo errorInfo,
        ListStateInfo emptyInfo)
    {
        // Only the view and cellInfo are required. Any of the three state infos may be null, and
        // that state then leaves the current adapter in place and only updates the state and
        // observers.
        if (list == null)
        {
            throw new NullPointerException("list is null");
        }
        
        if (cellInfo == null)
        {
            throw new NullPointerException("cellInfo is null");
        }
        
        this.adapterView = list;
        this.cellInfo = cellInfo;
        this.loadingInfo = loadingInfo;
        this.errorInfo = errorInfo;
        this.emptyInfo = emptyInfo;
    }
    
    /**
     * Set up this list. May only be called once.
     */
    public final void setup(
        CacheCursor browseCursor,
        boolean autoClose,
        Enums.ObjectType type)
    {
        this.objectType = type;
        
        if (browseCursor == null)
        {
            throw new NullPointerException("Browse cursor can't be null.");
        }
        
        // The guard reads state, which leaves UNINITIALIZED only through init or the state
        // methods.
        if (isInitialized())
        {
            throw new IllegalStateException("Init called more than once.");
        }
        
        closeCursorOnClose = autoClose;
        
        try
        {
            // Remembered so that restoreColumns can give a GridView back its own column count
            // after a full-size placeholder.
            if (adapterView instanceof GridView) {
                this.originalColumnCount = ((GridView) adapterView).getNumColumns();
            }
            
            this.browseCursor = browseCursor;
            
            // The browse cursor reports changes and errors through this observer: a non-empty
            // cursor goes to showReadyState, which still checks for a server error row, and an
            // empty one goes to EMPTY.
            cursorListener = new CacheCursor.Observer2()
            {
                @Override
                public final void onCursorChanged(CacheCursor cache)
                {
                    if (cache.getCount() > 0)
                    {
                        showReadyState();
                    }
                    else
                    {
                        showEmptyState();
                    }
                }
                
                @Override
                public final void onError(Throwable error)
                {
                    handleError(error);
                }
            };
            
            browseCursor.addObserver(cursorListener);
            
            // Create special cursors for the extra items that
            // appear before and after the list contents.
            beforeExtraCursor = createMetadataCursor(this.browseCursor.getColumnNames());
            afterExtraCursor = createMetadataCursor(this.browseCursor.getColumnNames());
            
            // Put the extra cursors at the beginning and end
            // of the list, and use the resulting composite cursor
            // for the content adapter.
            CacheCursor[] cursors = { beforeExtraCursor,
                                      this.browseCursor,
                                      afterExtraCursor };
            
            // The array order fixes the positions: with 2 before-items and 10 browse rows,
            // positions 0-1 are extras, 2-11 are browse rows and 12 onward are after-items.
            compositeCursor = new MergedMetadataCursor(cursors);
            // Only a change in the total count triggers checkSizeChanged. count is seeded from the
            // merged cursor's size at registration, so notifications that leave the size unchanged
            // are ignored.
            compositeCursor.registerDataSetObserver(new DataSetObserver()
            {
                private int count = compositeCursor.getCount();
                
                @Override
                public final void onChanged()
                {
                    if (compositeCursor.getCount() != count)
                    {
                        checkSizeChanged();
                        count = compositeCursor.getCount();
                    }
                }
            });
            
            // The listener comes from the merged cursor. The boolean result is ignored, so a view
            // without a scroll-listener setter simply gets none.
            setOnScrollListener(compositeCursor.createScrollListener());

            // Selection positions are merged-cursor positions, so the focused item can be an extra
            // item as well as a browse row.
            adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public final void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
                {
                    ListItem item = getItemAt(position);
                    ManagedListImpl.this.setFocusedItem(item);
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent)
                {
                    ManagedListImpl.this.setFocusedItem(null);
                }
            });

            // The content adapter always exists after setup succeeds, but a placeholder adapter
            // exists only for a state info that was supplied.
            contentAdapter = createContentAdapter(compositeCursor, cellInfo);
            loadingAdapter = (this.loadingInfo != null)
                                 ? new ListStateAdapter(adapterView.getContext(), this.loadingInfo)
                                 : null;
            errorAdapter = (this.errorInfo != null)
                                 ? new ListStateAdapter(adapterView.getContext(), this.errorInfo)
                                 : null;
            emptyAdapter = (this.emptyInfo != null)
                                 ? new ListStateAdapter(adapterView.getContext(), this.emptyInfo)
                                 : null;
        
            // Context menus are registered only through an Activity context. Otherwise a warning
            // with a stack trace is logged and the view is not registered for context menus here.
            Activity act = adapterView.getContext() instanceof Activity
                               ? (Activity)adapterView.getContext()
                               : null;
            if (act != null) {
                act.registerForContextMenu(adapterView);
            } else {
                Log.w(TAG, "The AdapterView's context is not an Activity",
                      new IllegalStateException());
            }
        }
        catch (Throwable e)
        {
            // Any failure after the argument checks is logged and routed to handleError, so setup
            // does not throw it; objects created before the failure stay in place.
            Log.e(TAG, "List setup error", e);
            handleError(e);
        }
    }

    
    /**
     * Returns whether a listener was installed, either directly on an AbsListView or through a
     * public setOnScrollListener(OnScrollListener) found by reflection. If no such method exists
     * or the call fails, the exception is swallowed and false is returned.
     */
    protected boolean setOnScrollListener(AbsListView.OnScrollListener listener)
    {
        boolean res = false;
        
        if (adapterView instanceof AbsListView)
        {
            ((AbsListView)adapterView).setOnScrollListener(listener);
            res = true;
        }
        else
        {
            // If it's not an AbsListView, we use reflection to find
            // a "setOnScrollListener()" method and call it.
            Class<?> type = adapterView.getClass();

            try
            {
                type.getMethod("setOnScrollListener", AbsListView.OnScrollListener.class)
                    .invoke(adapterView, listener);
                res = true;
            }
            catch (Exception e)
            {
            }
        }
        
        return res;
    }
    
    /**
     * Must follow setup, since it reads browseCursor. It sets the first state: READY or EMPTY once
     * the cursor has loaded or has no cache, otherwise LOADING. Exceptions from onCursorAttached
     * propagate to the caller.
     */
    public void init() throws Throwable
    {
        if (closeCursorOnClose)
        {
            // Process any time-consuming actions in the cursor.
            onCursorAttached(browseCursor);
        }
        
        // With no cache there is nothing to wait for, so the current count decides the state right
        // away.
        if (browseCursor.isLoaded() || (browseCursor.getCache() == null))
            // Check if the cursor has elements in its cache.
        {
            if (browseCursor.getCount() > 0)
            {
                showReadyState();
            }
            else
            {
                showEmptyState();
            }
        }
        else
        {
            setLoading();
        }
    }
    
    @SuppressWarnings("deprecation")
    private ExtraItemCursorAdapter createContentAdapter(CacheCursor cursor, CellInfo cellInfo)
    {
        // Splits the property-to-view map into parallel column-name and view-id arrays. Both are
        // filled in the same keySet iteration, so index i of each array belongs together.
        Map<Enums.MetadataKey, Integer> viewMap = cellInfo.getPropertyViews();
        String[] properties = new String[viewMap.size()];
        int[] views = new int[viewMap.size()];
        
        int i = 0;
        
        for (Enums.MetadataKey p : viewMap.keySet())
        {
            properties[i] = p.toString();
            views[i] = viewMap.get(p);
            i++;
        }
        
        ExtraItemCursorAdapter adapter = new ExtraItemCursorAdapter(
            adapterView.getContext(), cellInfo.getCellLayout(), cellInfo.getLoadingLayout(),
            cursor, properties, views);
        // setImageSize later resizes through this binder, and it only has an effect while a binder
        // of this type is installed.
        adapter.setViewBinder(new MetadataCursor.ImageTextViewBinder());
        return adapter;
    }
    
    private static MetadataCursor createMetadataCursor(String[] columnNames) throws Exception
    {
        // Given an empty list, so each extra cursor starts with no rows until addExtraItem
        // supplies some.
        MetadataCursor cursor = new MetadataCursor(columnNames);
        List<ImageCache2> list = new LinkedList<ImageCache2>();
        cursor.addItems(list);
        return cursor;
    }
    
    /**
     * Get the underlying Android view component used to display this list.
     */
    public View getView()
    {
        return adapterView;
    }
    
    /**
     * Check if this list has been initialized.
     */
    public boolean isInitialized()
    {
        return state != ListState.UNINITIALIZED;
    }
    
    public boolean isLoading()
    {
        return state == ListState.LOADING;
    }
    
    public void setLoading()
    {
        // The state changes at once, although the adapter swap below may be posted and run later.
        state = ListState.LOADING;
        
        // The swap is skipped when the loading adapter is already showing, but observers are told
        // in both branches.
        if ((loadingAdapter != null) && (adapterView.getAdapter() != loadingAdapter))
        {
            loadingAdapter.setMessage(loadingInfo.getDefaultMessage());

            runOnMainThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    setClickListenersEnabled(false);
                    if (loadingInfo.isFullSize())
                    {
                        // A full-size placeholder takes the whole width, so a GridView is
                        // collapsed to one column; otherwise the original column count is
                        // restored.
                        useSingleColumn();
                    }
                    else
                    {
                        restoreColumns();
                    }
                    
                    ((AdapterView<Adapter>) adapterView).setAdapter(loadingAdapter);
                    // When a swap happens, observers hear onLoading only after the loading adapter
                    // is in place.
                    notifyLoading();
                }
            });
        }
        else
        {
            notifyLoading();
        }
    }
    
    public boolean isReady()
    {
        return state == ListState.READY;
    }
    
    /**
     * Does nothing once READY. A browse cursor with exactly one row is checked first: an error row
     * or a row without metadata blocks READY. In every other case the state becomes READY, and on
     * the main thread the columns are restored, the content adapter is installed, clicks are
     * enabled and observers get onReady.
     */
    protected void showReadyState()
    {
        boolean error = false;
        
        if (isReady() == false)
        {
            // Check if the first item of the browse cursor is an error message.
            if ((browseCursor != null) && (browseCursor.getCount() == 1))
            {
                browseCursor.moveToFirst();
                
                ImageCache2 md = browseCursor.getCurrentItem();
                
                if (md != null)
                {
                    String id = md.getValue("Object@id");
                    
                    // An Object@id of "0" marks the single row as a server error message; its
                    // Title becomes the error text shown and passed to observers.
                    if ((id != null) && id.equals("0"))
                    {
                        // It looks like this cursor's first item is a server
                        // error message.
                        String errMsg = md.getValue("Title");
                        setError(errMsg);
                        notifyError(new Exception(errMsg));
                        error = true;
                    }
                }
                else
                {
                    error = true;
                }
            }
            
            // After an error row setError has already set ERROR, so only a row without metadata
            // can leave the list LOADING and reach the retry below.
            if (error == false)
            {
                state = ListState.READY;
                runOnMainThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        restoreColumns();
                        ((AdapterView<Adapter>) adapterView).setAdapter(contentAdapter);
                        setClickListenersEnabled(true);
                        listObservers.getProxy().onReady(ManagedListImpl.this);
                    }
                });
            }
            else if (isLoading())
            {
                // Keep on loading and wait until the cursor changes.
                browseCursor.registerDataSetObserver(new DataSetObserver()
                {
                    @Override
                    public final void onChanged()
                    {
                        if (browseCursor != null)
                        {
                            // Unregistering before the retry makes this observer fire only once; a
                            // null browseCursor means close has already run, so nothing is
                            // retried.
                            browseCursor.unregisterDataSetObserver(this);
                            // Check if we are now ready.
                            showReadyState();
                        }
                    }
                });
            }
        }
    }
    
    public boolean isError()
    {
        return state == ListState.ERROR;
    }
    
    public void setError(String err)
    {
        // The state becomes ERROR even without an error adapter. Unlike the other state methods
        // this one notifies no observers; handleError and showReadyState call notifyError
        // themselves.
        state = ListState.ERROR;
        
        if (errorAdapter != null)
        {
            // The message is set before the swap is posted, so the adapter already carries it when
            // it is installed.
            errorAdapter.setMessage(err);
        
            if (adapterView.getAdapter() != errorAdapter)
            {
                ManagedListImpl.this.runOnMainThread(new Runnable()
                {
                    public final void run()
                    {
                        setClickListenersEnabled(false);
                        if (errorInfo.isFullSize())
                        {
                            useSingleColumn();
                        }
                        else
                        {
                            restoreColumns();
                        }
                            
                        ((AdapterView<Adapter>) adapterView).setAdapter(errorAdapter);
                    }
                });
            }
        }
    }
    
    public boolean isEmpty()
    {
        return state == ListState.EMPTY;
    }
    
    protected void showEmptyState()
    {
        // Same pattern as setLoading: the state changes at once, the swap is skipped if the empty
        // adapter is already showing, and observers get onEmpty in both branches.
        state = ListState.EMPTY;
        
        if ((emptyAdapter != null) && (adapterView.getAdapter() != emptyAdapter))
        {
            emptyAdapter.setMessage(emptyInfo.getDefaultMessage());

            ManagedListImpl.this.runOnMainThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    setClickListenersEnabled(false);
                    if (emptyInfo.isFullSize())
                    {
                        useSingleColumn();
                    }
                    else
                    {
                        restoreColumns();
                    }
                    
                    ((AdapterView<Adapter>) adapterView).setAdapter(emptyAdapter);
                    notifyEmpty();
                }
            });
        }
        else
        {
            notifyEmpty();
        }
    }
    
    public int getCount()
    {
        // Reads the content adapter, which is built over the merged cursor, whichever adapter is
        // showing; returns 0 once close has dropped it.
        return (contentAdapter != null)
                   ? contentAdapter.getCount()
                   : 0;
    }
    
    public Enums.ObjectType getObjectType()
    {
        return objectType;
    }

    public boolean reload()
    {
        return false;
    }

    public void updateManagedViews()
    {
        // The provider maps an index to the merged cursor's row at that position, moving the
        // cursor's position just as getItemAt does.
        contentAdapter.rebindViews(new ExtraItemCursorAdapter.MetadataProvider()
        {
            public ImageCache2 metadataAt(int index)
            {
                ManagedListImpl.this.compositeCursor.moveToPosition(index);
                return ManagedListImpl.this.compositeCursor.getCurrentItem();
            }
        });
    }

    /**
     * Set the size of the cell image view elements.
     * 
     * @param width         the width in pixels
     * @param height        the height in pixels
     */
    public void setImageSize(int width, int height)
    {
        SimpleCursorAdapter.ViewBinder binder = contentAdapter.getViewBinder();
        
        // Has no effect if the view binder has been replaced with a different type.
        if (binder instanceof MetadataCursor.ImageTextViewBinder)
        {
            ((MetadataCursor.ImageTextViewBinder) binder).setSize(width, height);
        }
    }

    public int getLevel()
    {
        return 0;
    }
    
    @Override
    public void addExtraItem(ExtraItemPosition position, final ListItem item)
    {
        // Any position other than BEFORE, null included, places the item after the browse rows.
        ImageCache2 md = ListItemConverter.toMetadata(item);
        
        if (position == ExtraItemPosition.BEFORE)
        {
            beforeExtraCursor.addItem(md);
        }
        else
        {
            afterExtraCursor.addItem(md);
        }
    }
    
    @Override
    public void addExtraItem(ExtraItemPosition position, final ExtraItemInfo info)
    {
        // Only the bookmark is stored in the row, under nmc:bookmark; the full info is handed to
        // the content adapter before the row is added.
        ImageCache2 md = new ImageCache2(null);
        md.putValue("nmc:bookmark",
                         info.getBookmark().toString());
        contentAdapter.addExtraItem(info);
        
        if (position == ManagedList.ExtraItemPosition.BEFORE)
        {
            beforeExtraCursor.addItem(md);
        }
        else
        {
            afterExtraCursor.addItem(md);
        }
    }

    @Override
    public void setViewManager(int viewId, final ViewManager manager)
    {
        // A non-positive view id or a null manager is ignored without any error.
        if ((viewId > 0) && (manager != null))
        {
            contentAdapter.addBinder(viewId, new ExtraItemCursorAdapter.ItemBinder()
            {
                final ViewManager viewManager = manager;
                
                @Override
                public final boolean bindView(ImageCache2 item, View view)
                {
                    // Rows without metadata report false without calling the manager.
                    return (item != null)
                               ? viewManager.onManageView(new ListItemImpl(item), view)
                               : false;
                }
            });
        }
    }

    public long purgeBitmaps()
    {
        // Without a cache there is nothing to purge, so 0 is returned.
        return (browseCursor.getCache() != null)
                   ? browseCursor.getCache().purgeAllBitmaps()
                   : 0;
    }
    
    public void refresh()
    {
        // Requeries the merged cursor, which covers the extras and the browse rows; before setup
        // there is no cursor and nothing happens.
        if (compositeCursor != null)
        {
            compositeCursor.requery();
        }
    }

    public void close()
    {
        // Only a list that has left UNINITIALIZED and is not yet CLOSED is torn down; any other
        // call only logs a warning.
        if (isInitialized())
        {
            if (isClosed() == false)
            {
                // Detached first, so the view holds no adapter over the cursors that are closed
                // below.
                adapterView.setAdapter(null);
                
                if (contentAdapter != null)
                {
                    contentAdapter = null;
                    loadingAdapter = null;
                    errorAdapter = null;
                }
                
                CacheCursor cursor = browseCursor;
                
                if (cursor != null)
                {
                    // The observer is always removed, but the browse cursor is closed only when
                    // the list owns it.
                    cursor.removeObserver(cursorListener);
                    
                    if (closeCursorOnClose)
                    {
                        cursor.close();
                    }
                }
                
                browseCursor = null;
                cursorListener = null;
                
                if (afterExtraCursor != null)
                {
                    afterExtraCursor.close();
                    afterExtraCursor = null;
                }
                
                if (beforeExtraCursor != null)
                {
                    beforeExtraCursor.close();
                    beforeExtraCursor = null;
                }

                listObservers.clear();
                state = ListState.CLOSED;
            }
            else
            {
                Log.w(TAG, "List closed more than once.");
            }
        }
        else
        {
            Log.w(TAG, "List closed before it was initialized.");
        }
    }
    
    /**
     * Checks whether the list has been closed.
     */
    public boolean isClosed()
    {
        return state == ListState.CLOSED;
    }
    
    /**
     * Callers register and remove observers through this live set.
     */
    public Set<ListObserver> getListObservers()
    {
        return listObservers;
    }

    public ListItem getFocusedItem()
    {
        return focusedItem;
    }
    
    /**
     * This method is called right before a cursor is going to be
     * attached and fetched the first time. Any lengthy preprocessing
     * should be overridden and placed here.
     * 
     * @param newCursor  the new cursor.
     * 
     * @throws Exception in case of an error.
     */
    protected void onCursorAttached(CacheCursor newCursor)
        throws Exception
    {
    }
    
    /**
     * Handle error.
     */
    protected void handleError(final Throwable e)
    {
        // A cursor's errors come from its fetch thread, and the error state and the observers
        // touch views, so they are handled on the main thread.
        runOnMainThread(new Runnable()
        {
            @Override
            public final void run()
            {
                // Only an NMCException switches to the error display; other throwables leave the
                // state unchanged, but observers hear about every error.
                if (e instanceof NMCException)
                {
                    setError((errorInfo != null) ? errorInfo.getDefaultMessage() : null);
                }

                notifyError(e);
            }
        });
    }
    
    protected final void notifyError(Throwable e)
    {
        listObservers.getProxy().onError(this, e);
    }

    protected final void notifyLoading()
    {
        listObservers.getProxy().onLoading(this);
    }

    protected final void notifyEmpty()
    {
        listObservers.getProxy().onEmpty(this);
    }

    protected void notifyItemClicked(ListItem item)
    {
        if (item != null)
        {
            listObservers.getProxy().onItemClicked(this, item);
        }
    }
    
    protected void notifyItemLongClicked(ContextMenu menu, int position)
    {
        // The item is null for a row without metadata and is passed on as it is, unlike the click
        // notifications, which drop null items.
        ListItem item = getItemAt(position);
        listObservers.getProxy().onItemLongClicked(this, menu, item);
    }
    
    protected final void notifyExtraItemClicked(ListItem item)
    {
        if (item != null)
        {
            listObservers.getProxy().onExtraItemClicked(this, item);
        }
    }
    
    protected final void checkSizeChanged()
    {
        // A READY list reports the new merged count. An EMPTY list that has gained rows, for
        // example from an extra item, retries showReadyState. Loading and error states are left
        // alone here.
        if (isReady())
        {
            listObservers.getProxy().onSizeChanged(this, compositeCursor.getCount());
        }
        else if (isEmpty() && (compositeCursor.getCount() > 0))
        {
            showReadyState();
        }
    }

    private void setClickListenersEnabled(boolean enabled)
    {
        // Listeners are installed only while content is showing; placeholders get null listeners,
        // so taps and long presses on them report nothing.
        adapterView.setOnItemClickListener(enabled
                                                 ? new AdapterView.OnItemClickListener()
                                                 {
                                                     public final void onItemClick(
                                                         AdapterView<?> adapterView,
                                                         View view,
                                                         int position,
                                                         long id)
                                                     {
                                                         if (view.isEnabled())
                                                         {
                                                             final ListItem item = getItemAt(position);
    
                                                             if (item != null)
                                                             {
                                                                 // A row counts as a browse item only if the merged
                                                                 // cursor maps its position to browseCursor; every
                                                                 // other row is an extra item.
                                                                 if (compositeCursor.cursorAt(position) == browseCursor)
                                                                 {
                                                                     notifyItemClicked(item);
                                                                 }
                                                                 else
                                                                 {
                                                                     notifyExtraItemClicked(item);
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                                 : null);
                                                 
        adapterView.setOnCreateContextMenuListener(enabled
                                                       ? new View.OnCreateContextMenuListener()
                                                       {
                                                           public final void onCreateContextMenu(
                                                               ContextMenu menu,
                                                               View view,
                                                               ContextMenu.ContextMenuInfo menuInfo)
                                                           {
                                                               // The cast depends on the menu being raised from an
                                                               // adapter-view row, whose info carries the
                                                               // merged-cursor position.
                                                               if (menuInfo != null) {
                                                                   AdapterView.AdapterContextMenuInfo info =
                                                                       (AdapterView.AdapterContextMenuInfo) menuInfo;
                                                                   notifyItemLongClicked(menu, info.position);
                                                               }
                                                           }
                                                       }
                                                       : null);
    }

    protected final void setFocusedItem(ListItem item)
    {
        // Compares by reference. getItemAt builds a new wrapper each time, so selecting the same
        // row again still notifies observers.
        if (focusedItem != item)
        {
            focusedItem = item;
            listObservers.getProxy().onFocusedItemChanged(this, item);
        }
    }

    protected final ListItem getItemAt(int position)
    {
        ListItem item;

        if (compositeCursor != null)
        {
            // Moves the merged cursor's position, then wraps that row's metadata in a new
            // ListItemImpl; a row without metadata gives null.
            compositeCursor.moveToPosition(position);
            ImageCache2 md = compositeCursor.getCurrentItem();
            item = (md != null) ? new ListItemImpl(md) : null;
        }
        else
        {
            // Without a composite cursor, ask the adapter for the item directly.
            Object obj = contentAdapter.getItem(position);
            // The adapter's item may already be a ListItem, may be a raw ImageCache2 that gets
            // wrapped, or may be anything else, which gives null.
            item = (obj instanceof ListItem)
                       ? (ListItem) obj
                       : (obj instanceof ImageCache2)
                             ? new ListItemImpl((ImageCache2) obj)
                             : null;
        }

        return item;
    }

    /**
     * UNINITIALIZED until the first state change and CLOSED after close; the other four follow the
     * cursor's contents and errors.
     */
    private static enum ListState
    {
        UNINITIALIZED,
        LOADING,
        READY,
        EMPTY,
        ERROR,
        CLOSED
    }
    
    public pelmelix.cursor.CacheCursor getBrowseCursor()
    {
        return browseCursor;
    }
    
    public final pelmelix.cursor.MergedMetadataCursor getCompositeCursor()
    {
        return compositeCursor;
    }
    
    private static void runOnMainThread(Runnable r)
    {
        if (r != null)
        {
            // On the main thread the task runs at once; from any other thread it is posted and
            // runs later, so state set before the call can be read before the view has caught up.
            if (Looper.getMainLooper() != Looper.myLooper())
            {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(r);
            }
            else
            {
                r.run();
            }
        }
    }
    
    protected final void restoreColumns() {
        // Acts only after useSingleColumn has collapsed the grid, so calling it twice, or without
        // a collapse, changes nothing.
        if ((this.adapterView instanceof GridView) && this.columnsCollapsed) {
            ((GridView) this.adapterView).setNumColumns(this.originalColumnCount);
            this.columnsCollapsed = false;
        }
    }
    
    protected final void useSingleColumn() {
        // The flag stops repeated calls from collapsing the grid twice; the original count to
        // restore was saved in setup.
        if ((this.adapterView instanceof GridView) && !this.columnsCollapsed) {
            ((GridView) this.adapterView).setNumColumns(1);
            columnsCollapsed = true;
        }
    }
}
