/*
 * Provides the shared base for a panel that browses one media server: the constructor creates
 * controllers and adapters, lets the subclass build its views and listeners, fills fixed menu
 * entries per media type, restores a saved click path for the server's device or starts a new path
 * with the server item, and looks up connected renderers. View setup requests and item clicks both
 * travel as delayed Handler messages, and a newer request removes the pending ones before they
 * run. Setup messages end in createOrderView and the abstract buildContent. Click messages end
 * either in playing the item or in adding it to the share list of each renderer bound to the
 * server. The userClickItem list holds the path of items the user opened, and its last element is
 * treated as the current one.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.adapter.FirstFloorAdapter;
import com.philips.simplyshare.adapter.SecondFloorAdapter;
import com.philips.simplyshare.builder.Order;
import com.philips.simplyshare.controller.ManagedViewEventController;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.item.BrowseListItem;
import com.philips.simplyshare.pojo.DataListPoJo;
import com.philips.simplyshare.pojo.OffsetFloor;
import com.philips.simplyshare.pojo.Recent;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class Browse extends DragableRelativeLayout {
    public static final String TAG = "Browse";

   
    private static final int SINGLE_CLICK = 1;
    private static final int DOUBLE_CLICK = 2; 
   
    /**
     * Window in milliseconds, measured from clickStartTime, within which a second click on an
     * equal item counts as a double click in playMedia.
     */
    private static final int INTELVAL_DCLICK_TIME = 800;

    public static final String KEY_NAME_DATA_ITEM = "listItem";
    public static final String KEY_NAME_OFFSET_FLOOR = "offset_floor";
    public static final String KEY_NAME_ORDER = "order";
    public static final String KEY_NAME_HAVE_WELLKNOWBOOKMARK = "has_wkbm";

    /**
     * Message codes for setupViewHandler; the first carries a caller-chosen Order, the second has
     * the Order built by createOrderView.
     */
    public static final int SETUP_SECOND_VIEW_WHAT = 0x110001;
    public static final int SETUP_VIEW_WHAT = 0x110011;
    /**
     * Delay in milliseconds before a setup message runs, so a quicker follow-up request can remove
     * it first.
     */
    public static final int SETUP_VIEW_DELAY = 700;

    protected static final long loadingTitleTimeOut= 6000;
    
    public ManagedViewEventController mvec;
    /**
     * Path of items opened by the user; getPreviousItemName and setUserClickItem read its last
     * element, so both need it non-empty.
     */
    public LinkedList<DataListItem> userClickItem;
    protected FirstFloorAdapter firstFloorAdapter;
    protected SecondFloorAdapter secondFloorAdapter;
    protected OnCloseListener onCloseListener;
    protected OnPlayingTitleClickListener onPlayingTitleChickListener;
    
    protected ShareListController currentRenderer;
    public LargeViewImageItemLayout largeViewImageItem;
    public ImageView largeView_BigImage;
    /**
     * Action from the latest sendSetUpViewMsg call; playAll also hands it to each renderer's share
     * list.
     */
    public BrowseContentHandler needToSetUpViewHandler;
    public AdapterView needToUpdateView;
    private boolean isPad;
    private boolean isLocal = false;
    public DataListItem serviceDataItem;


    private BrowseListItem empty_content_view = null;

    /**
     * System time in milliseconds of the latest click handled by playMedia, for single and double
     * clicks alike.
     */
    private long clickStartTime;
    /**
     * Item of the latest single click; a double click leaves it unchanged.
     */
    private DataListItem lastClickDataListItem;

    private ArrayList<DataListPoJo> musicsData;
    private ArrayList<DataListPoJo> photosData;
    private ArrayList<DataListPoJo> videosData;
    /**
     * Maps each media type to its fixed menu entries; it stays null until setUpLocalData runs.
     */
    private HashMap<Recent.TYPE, ArrayList<DataListPoJo>> allTypeData;
    
    
    protected boolean hasMediaItem=false;
    protected boolean isConnectOnePlayer=false;
    protected boolean enableBackLoading=false;
    private AsyncTask<Void, Void, Bitmap> loadBitmapTask;
    /**
     * true: means current device is pad, false: means current device is phone.
     * 
     * @param context
     * @param isPad
     */
    public Browse(Context context, boolean isPad, DataListItem service) {
        // Order matters: init creates mvec, userClickItem and both adapters before the subclass
        // hooks run. setupListener runs after setupViews, and the path is restored or started only
        // after all of them.
        super(context);
        this.isPad = isPad;
        // TODO isLocal
        isLocal = service.isLocal();
        hasMediaItem=false;
        isLocal = false;
        serviceDataItem = service;
        init();
        setupViews();
        checkConnectCount();
        setupListener();
        // getTypeData would throw a NullPointerException if it were called before this line, for
        // example from setupViews or setupListener.
        setUpLocalData();
        
        // If the application holds a saved path for this server's device, hasServerTrack installs
        // it. Otherwise the first screen is shown and a new path starts with the service item.
        if (!hasServerTrack(service)) {
            showAtFristTime();
            followUserClickItem(OffsetFloor.clear_and_add, service);
        }
        
    }
    /**
     * Looks up a saved path keyed by the parent device bookmark. A non-null list replaces
     * userClickItem through setUserClickItem, which reads its last element, so a saved empty list
     * would throw there.
     */
    public boolean hasServerTrack(DataListItem service){
        LinkedList<DataListItem> tmpList = ((BaseActivity) getContext())
                .getSimplyshareApplication().getServerTrack(service.getListItem().getParentDevice());
        Log.i(TAG, "hasServerTrack-->" + tmpList);
        boolean flag = false;
        if (tmpList != null) {
            setUserClickItem(tmpList);
            flag = true;
        }
        return flag;
    }

    /**
     * Creates a fresh empty path. The constructor may replace this path right after through
     * hasServerTrack.
     */
    public void init() {
        mvec = new ManagedViewEventController(getContext(), isLocal);
        userClickItem = new LinkedList<DataListItem>();

        firstFloorAdapter = new FirstFloorAdapter(getContext(), isLocal());
        secondFloorAdapter = new SecondFloorAdapter(getContext(), isLocal());
    }

    public abstract void setupViews();

    public abstract void setupListener();

    public abstract void intervalKeyBack();

    public abstract void updateShowContent();

    public abstract void buildContent(boolean hasWellKnowBookMark, Order order, DataListItem data,
            OffsetFloor offset);

    public abstract void addSubViewContent(int layoutId, int viewId);

    public abstract void addSubViewContent(int layoutId, int galleryView, int imageViewId);

    public abstract void removeSubViewContent();

   

    public abstract void followUserClickItem(OffsetFloor offsetFloor, DataListItem data);
    public abstract void userClickItemChange(DataListItem data);

    public abstract void clickBackButton(View v);

    public abstract void destory();
    public abstract void showAtFristTime();
    
    public static final int STATE_SHOW_NORMAL = 400;
    public static final int STATE_SHOW_NORMAL_PLUS = 401;
    public static final int STATE_SHOW_DETAIL = 403;
    public static final int STATE_SHOW_DETAIL_PLUS = 404;

    public boolean isPad() {
        return isPad;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * The large view entry uses the same PICTURES_ALL bookmark as the all photos entry.
     * createOrderView tells them apart by their text, not by the bookmark.
     */
    public void setUpLocalData() {
        allTypeData = new HashMap<Recent.TYPE, ArrayList<DataListPoJo>>();
        musicsData = new ArrayList<DataListPoJo>();
        videosData = new ArrayList<DataListPoJo>();
        photosData = new ArrayList<DataListPoJo>();
        musicsData.add(new DataListPoJo(getContext().getString(R.string.all_songs),
                Enums.WellKnownBookmark.MUSIC_ALL));
        musicsData.add(new DataListPoJo(getContext().getString(R.string.artists),
                Enums.WellKnownBookmark.MUSIC_ARTISTS));
        musicsData.add(new DataListPoJo(getContext().getString(R.string.albums),
                Enums.WellKnownBookmark.MUSIC_ALBUMS));
        musicsData.add(new DataListPoJo(getContext().getString(R.string.playlists),
                Enums.WellKnownBookmark.MUSIC_PLAYLISTS));

        videosData.add(new DataListPoJo(getContext().getString(R.string.all_videos),
                Enums.WellKnownBookmark.VIDEO_ALL));

        photosData.add(new DataListPoJo(getContext().getString(R.string.all_photos),
                Enums.WellKnownBookmark.PICTURES_ALL));
        photosData.add(new DataListPoJo(getContext().getString(R.string.large_view),
                Enums.WellKnownBookmark.PICTURES_ALL));
        photosData.add(new DataListPoJo(getContext().getString(R.string.albums),
                Enums.WellKnownBookmark.PICTURES_ALBUMS));

        allTypeData.put(Recent.TYPE.MUSIC, musicsData);
        allTypeData.put(Recent.TYPE.VIDEOS, videosData);
        allTypeData.put(Recent.TYPE.PHOTOS, photosData);
    }

    /**
     * Returns null for any type other than MUSIC, VIDEOS and PHOTOS.
     */
    public ArrayList<DataListPoJo> getTypeData(Recent.TYPE type) {
        return allTypeData.get(type);
    }

    /**
     * Drops both kinds of pending setup message, so only the newest request reaches buildContent.
     */
    public void removeSetUpViewMsg() {
        setupViewHandler.removeMessages(SETUP_VIEW_WHAT);
        setupViewHandler.removeMessages(SETUP_SECOND_VIEW_WHAT);
    }

    /**
     * The Order is not sent here; the handler builds it later with createOrderView. A second call
     * within SETUP_VIEW_DELAY replaces this request.
     */
    public void sendSetUpViewMsg(boolean hasWellKnowBookMark, OffsetFloor offset,
            DataListItem listItem, BrowseContentHandler action) {
        removeSetUpViewMsg();

        needToSetUpViewHandler = action;
        if (needToSetUpViewHandler == null) {
            Log.i(TAG, "needToSetUpViewHandler==null");
        }

        Message msg = setupViewHandler.obtainMessage();
        msg.what = SETUP_VIEW_WHAT;
        msg.getData().putBoolean(KEY_NAME_HAVE_WELLKNOWBOOKMARK, hasWellKnowBookMark);
        msg.getData().putSerializable(KEY_NAME_DATA_ITEM, listItem);
        msg.getData().putSerializable(KEY_NAME_OFFSET_FLOOR, offset);
        setupViewHandler.sendMessageDelayed(msg, SETUP_VIEW_DELAY);

    }

    /**
     * Carries a caller-chosen Order and target view. On this path the handler calls buildContent
     * directly and skips createOrderView, so no sub view is swapped.
     */
    public void sendSetUpViewMsg(boolean hasWellKnowBookMark, Order order, OffsetFloor offset,
            DataListItem listItem, AdapterView updateView, BrowseContentHandler action) {
        removeSetUpViewMsg();

        needToSetUpViewHandler = action;
        needToUpdateView = updateView;

        if (needToUpdateView == null) {
            Log.i(TAG, "needToUpdateView==null");
        }
        if (needToSetUpViewHandler == null) {
            Log.i(TAG, "needToSetUpViewHandler==null");
        }

        Message msg = setupViewHandler.obtainMessage();
        msg.what = SETUP_SECOND_VIEW_WHAT;
        msg.getData().putBoolean(KEY_NAME_HAVE_WELLKNOWBOOKMARK, hasWellKnowBookMark);
        msg.getData().putSerializable(KEY_NAME_ORDER, order);
        msg.getData().putSerializable(KEY_NAME_DATA_ITEM, listItem);
        msg.getData().putSerializable(KEY_NAME_OFFSET_FLOOR, offset);
        setupViewHandler.sendMessageDelayed(msg, SETUP_VIEW_DELAY);

    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructs this view. It
     * reads back the values the two sendSetUpViewMsg variants packed into the message bundle.
     */
    private Handler setupViewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == SETUP_VIEW_WHAT) {
                OffsetFloor offsetFloor = (OffsetFloor) data.getSerializable(KEY_NAME_OFFSET_FLOOR);
                boolean hasWellKnowBookMark = data.getBoolean(KEY_NAME_HAVE_WELLKNOWBOOKMARK);
                DataListItem listItem=(DataListItem)data.getSerializable(KEY_NAME_DATA_ITEM);
                // The sub view layout is replaced first, so buildContent fills the view matching
                // the returned Order.
                Order order=createOrderView(listItem, hasWellKnowBookMark);
                buildContent(hasWellKnowBookMark,order,listItem,offsetFloor);
            } else if (msg.what == SETUP_SECOND_VIEW_WHAT) {
                OffsetFloor offsetFloor = (OffsetFloor) data.getSerializable(KEY_NAME_OFFSET_FLOOR);
                boolean hasWellKnowBookMark = data.getBoolean(KEY_NAME_HAVE_WELLKNOWBOOKMARK);
                DataListItem listItem=(DataListItem) data.getSerializable(KEY_NAME_DATA_ITEM);
                Order order=(Order) data.getSerializable(KEY_NAME_ORDER);
                buildContent(hasWellKnowBookMark,order, listItem,offsetFloor);
               
            }
            

            super.handleMessage(msg);
        }

    };

    /**
     * Runs a click 650 ms after playMedia queued it. A single click plays the item. A double click
     * adds it to the share list of every renderer bound to the server; with no renderer, it posts
     * message 3 to the main activity's handler after 200 ms.
     */
    private Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DataListItem clickItem = (DataListItem) msg.getData().getSerializable("clickItem");
            BrowseHandler handler = (BrowseHandler) msg.getData().getSerializable("handler");
            ArrayList<DataListItem> list = ((BaseActivity) getContext()).getSimplyshareApplication()
                    .getRendersByServerBookmark(serviceDataItem.getListItem().getBookmark());
            Log.e("Browse", "->>renderList.size()=" + (list != null ? list.size() : 0));
            switch (msg.what) {
                case Browse.SINGLE_CLICK:
                    play(clickItem, handler);
                    break;
                case Browse.DOUBLE_CLICK:
                    if (list != null && list.size() != 0) {
                        for (DataListItem item : list) {
                            ShareListController sharelistController = ((BaseActivity) getContext())
                                    .getSimplyshareApplication().getShareListController(
                                            item.getListItem().getBookmark(),
                                            serviceDataItem.getListItem().getBookmark());
                            sharelistController.addItemsToList(handler, clickItem, true);
                        }
                    } else {
                        MainActivity.getInstance().getHandler()
                                .sendEmptyMessageDelayed(3, 200);
                    }

                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Removes the current sub view, then picks a layout by the item's title, or by its menu entry
     * text when it comes from a well-known bookmark. Titles are compared with localized strings:
     * the all photos text gives a photo grid and AllPhotos, the large view text gives a gallery
     * and LargeView, and the all videos text gives a list and Videos. Any other title gives a list
     * and ListView. Null data removes the sub view and returns null.
     */
    public Order createOrderView(DataListItem data, boolean hasWellKnowBookMark) {
        removeSubViewContent();
        Order order = null;
        if (data != null) {
            String title = data.getTitle();

            if (hasWellKnowBookMark) {
                if(data.getDataListPoJo()!=null)
                    title = data.getDataListPoJo().getText();
            }
            Log.i(TAG, "createOrderView: last click title >" + title);
            if (title.equals(getString(R.string.all_photos))) {
                addSubViewContent(R.layout.browse_content_photo_gridview,
                        R.id.BrowseContent_Photo_GridView);
                order = Order.AllPhotos;
            } else if (title.equals(getString(R.string.large_view))) {
                addSubViewContent(R.layout.browse_content_photo_large_view,
                        R.id.BrowseContent_Photo_LargeView_Grallery,
                        R.id.BrowseContent_Photo_ImageView);
                order = Order.LargeView;
            } else if (title.equals(getString(R.string.all_videos))) {
                addSubViewContent(R.layout.browse_content_list,
                        isPad() ? R.id.browse_content_listview3 : R.id.browse_content_listview1);
                order = Order.Videos;
            } else {
                addSubViewContent(R.layout.browse_content_list,
                        isPad() ? R.id.browse_content_listview3 : R.id.browse_content_listview1);
                order = Order.ListView;
            }
        }
        return order;
    }

    public String getString(int resId) {

        return getContext().getString(resId);
    }

    /**
     * Hands the item to the application's addAndPlayLast, which is the single-click action.
     */
    private void play(DataListItem listItem, BrowseHandler handler) {

        OurLog.info(TAG, "play>>>" + listItem.getListItem().getBookmark());
        SimplyshareApplication sa = ((BaseActivity) getContext()).getSimplyshareApplication();
        if (sa == null) {
            OurLog.error(TAG, "play>>>sa is null");
        }
        ((BaseActivity) getContext()).getSimplyshareApplication().addAndPlayLast(listItem);
        

    }

    /**
     * A second click on an equal item within INTELVAL_DCLICK_TIME counts as a double click. The
     * pending single click is removed by removeAllClickMessage(), so the item is only added. The
     * double click does not reset lastClickDataListItem, so a third quick click also counts as
     * double.
     */
    public void playMedia(DataListItem listItem, BrowseHandler handler) {

        // Example: a click on A at 0 ms queues a single click due at 650 ms. A second click on A
        // at 500 ms is within 800 ms, so the single click is removed and a double click is queued.
        // If the second click comes between 650 and 800 ms, the single click has already run, so A
        // is played and then added as well.
        if ((System.currentTimeMillis() - clickStartTime < INTELVAL_DCLICK_TIME)
                && lastClickDataListItem != null && lastClickDataListItem.equals(listItem)) {
            OurLog.info("Browse", "onDoubleClick");
            clickStartTime = System.currentTimeMillis();
            removeAllClickMessage();
            sendClickMessage(Browse.DOUBLE_CLICK, handler, listItem);
        } else {
            OurLog.info("Browse", "onSingleClick");
            clickStartTime = System.currentTimeMillis();
            lastClickDataListItem = listItem;
            sendClickMessage(Browse.SINGLE_CLICK, handler, listItem);
        }
    }

    /**
     * Shows the item's data at once and loads its bitmap in the background. The background load is
     * sized to the big image view's current width and height.
     */
    public void setLargeViewBigImage(DataListItem data) {
        final DataListItem item = data;
        largeViewImageItem.setData(item);
        
        // Only a task that is already running is cancelled, so its result never reaches the image
        // view. A task that is still pending is simply replaced.
        if (loadBitmapTask!=null&&loadBitmapTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	loadBitmapTask.cancel(true);
        	loadBitmapTask=null;
		}
       
        loadBitmapTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Log.i(TAG, "largeView width:"+largeView_BigImage.getWidth()+""+" largeView hight:"+largeView_BigImage.getHeight());
                Bitmap bitmap=null;
                if (item != null){
                    Log.i(TAG, "image name:"+item.getListItem().getProperty(Enums.Metadata.TITLE));
                    bitmap=item.getListItem().getBitmap(largeView_BigImage.getWidth(), largeView_BigImage.getHeight(), true);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null bitmap, including the case of a null item, shows the default image
                // drawable.
                if (result == null) {
                    OurLog.info("Browse", "largeView_Bitmap>>>result is null");
                    largeView_BigImage.setImageResource(R.drawable.image);
                } else {
                    largeView_BigImage.setImageBitmap(result);
                }
            }
        };
        loadBitmapTask.execute();
       
    }

    public interface PlayingSongChangeListener {

        public void onChange();

        public void onStateChange(IRenderer.RendererPlayState mPlayState);

        public void onError();

    }

    public interface OnCloseListener {
        void onClose(View v);
    }
    
    public interface OnPlayingTitleClickListener{    
        void onClick(Enums.Bookmark rendererBookMark,Enums.Bookmark serviceBookMark);
    }

    /**
     * The 650 ms delay leaves room for a second click to remove this message before it runs.
     */
    public void sendClickMessage(int messageType, BrowseHandler handler, DataListItem listItem) {
        Message msg = clickHandler.obtainMessage();
        msg.what = messageType;
        msg.getData().putSerializable("clickItem", listItem);
        msg.getData().putSerializable("handler", handler);
        clickHandler.sendMessageDelayed(msg, 650);
    }

    private void removeAllClickMessage() {
        Log.i(TAG, "removeAllClickMessage~~");
        clickHandler.removeMessages(SINGLE_CLICK);
        clickHandler.removeMessages(DOUBLE_CLICK);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * Uses the last opened item's menu entry text when it has one, and its title otherwise. An
     * empty path makes getLast throw NoSuchElementException.
     */
    public String getPreviousItemName() {
        String result = "";
        if (userClickItem != null) {
            if (userClickItem.getLast().getDataListPoJo() != null)
                result = userClickItem.getLast().getDataListPoJo().getText();
            else
                result = userClickItem.getLast().getTitle();
        }

        Log.i(TAG, "getPreviousItemName: " + result);
        return result;
    }

    /**
     * Returns STATE_SHOW_NORMAL_PLUS here, whatever is on screen.
     */
    public int getState() {
        return STATE_SHOW_NORMAL_PLUS;
    }

    public boolean isHasMediaItem() {
        return hasMediaItem;
    }

    /**
     * Every key release, not only Back, calls intervalKeyBack. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

       
        intervalKeyBack();

        return false;
    }

    
    protected View.OnClickListener addAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            playAll();
        }
    };
    
    /**
     * Adds the content of the latest setup action to the share list of each renderer bound to the
     * server's bookmark. With no renderer, it posts the same delayed message as a double click
     * does.
     */
    public void playAll(){
        
        Enums.Bookmark bk = serviceDataItem.getListItem().getBookmark();
        ArrayList<DataListItem> list = ((BaseActivity) getContext())
                .getSimplyshareApplication().getRendersByServerBookmark(bk);
        if (list != null && list.size() != 0) {
            for (DataListItem item : list) {
                ShareListController sharelistController = ((BaseActivity) getContext())
                        .getSimplyshareApplication().getShareListController(
                                item.getListItem().getBookmark(), bk);
                
                sharelistController.addItemsToList(needToSetUpViewHandler,false);
            }
        } else {
            MainActivity.getInstance().getHandler()
                    .sendEmptyMessageDelayed(3, 200);
        }
        
    }
    /**
     * Looks up renderers by the parent device bookmark. With exactly one renderer, it takes that
     * renderer's controller and sets isConnectOnePlayer. With several, it takes the last renderer
     * in the list. With none, currentRenderer is null.
     */
    public void checkConnectCount(){
        
            Enums.Bookmark bk = serviceDataItem.getListItem().getParentDevice();
            ArrayList<DataListItem> list = ((BaseActivity) getContext())
                    .getSimplyshareApplication().getRendersByServerBookmark(bk);
            if (list != null && list.size() != 0) {
                if(list.size()==1){
                    isConnectOnePlayer=true;
                    currentRenderer = ((BaseActivity) getContext())
                            .getSimplyshareApplication().getShareListController(
                                    list.get(0).getListItem().getBookmark(), bk);
                }else{
                    isConnectOnePlayer=false;
                    currentRenderer = ((BaseActivity) getContext())
                    .getSimplyshareApplication().getShareListController(
                            list.get(list.size()-1).getListItem().getBookmark(), bk);
                }
                
                Log.i(TAG, "checkConnectCount:"+list.size());
            }else{
                isConnectOnePlayer=false;
                currentRenderer=null;
            }

            
    }
    
    public void setOnPlayingTitleChickListener(OnPlayingTitleClickListener onPlayingTitleChickListener) {
        this.onPlayingTitleChickListener = onPlayingTitleChickListener;
    }
    
    /**
     * Stores the given list itself as the path and tells the subclass about its last item; an
     * empty list throws.
     */
    public void setUserClickItem(LinkedList<DataListItem> userClickItem) {
        this.userClickItem = userClickItem;
        Log.i(TAG, "setUserClickItem:"+userClickItem.size());
        userClickItemChange(userClickItem.getLast());
    }
    public LinkedList<DataListItem> getUserClickItem(){
        return userClickItem;
    }
    public Enums.Bookmark getServerBookmark(){
        return serviceDataItem.getListItem().getParentDevice();
    }
    
    /**
     * Matches the fixed English titles Music, Photos and Videos, not localized strings. Returns
     * null when isLocal is false or when no title matches.
     */
    public Recent.TYPE getTYPE(DataListItem data){
        Recent.TYPE type=null;
        if (isLocal()) {
            String name = data.getTitle();
            if (name != null && name.equals("Music")) {
                type = Recent.TYPE.MUSIC;
            } else if (name != null && name.equals("Photos")) {
                type = Recent.TYPE.PHOTOS;
            } else if (name != null && name.equals("Videos")) {
                type = Recent.TYPE.VIDEOS;
            }
        }
       return type;
    }

}
