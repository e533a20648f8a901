/*
 * Builds the phone browse screen as a stack of "floors" tracked in the inherited userClickItem
 * list, whose size decides how clicks, back presses and title taps are handled. setupViews
 * inflates the layout, then setupListener wires the list, back button, close areas and now-playing
 * panel. The first floor and the remote second floor load through HoldDataCursor callbacks. The
 * local second floor is filled from type data, and deeper floors go through sendSetUpViewMsg and
 * the BrowseContentHandler. Each time addSubViewContent swaps in a new list, setupListener must
 * run again. showLoadingPanel and hideLoadingPanel bracket every load, and hideLoadingPanel is
 * what re-enables the back button.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.builder.BrowseStyleManager;
import com.philips.simplyshare.builder.Order;
import com.philips.simplyshare.pojo.DataListPoJo;
import com.philips.simplyshare.pojo.OffsetFloor;
import com.philips.simplyshare.pojo.Recent;
import com.philips.twonky.HoldDataCursor;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.listenter.BrowseHandlerListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.LinkedList;

/**
 * phone version of browse class
 */
public class PhoneBrowseView extends Browse {
    /**
     * Log tag used by every Log call in this view.
     */
    public static final String TAG="PhoneBrowse";
    private TextView emptyText;
    /**
     * The list currently shown inside subView. addSubViewContent replaces it with a freshly
     * inflated AdapterView, so listeners set on an earlier instance no longer apply to the visible
     * list.
     */
    private AdapterView contextAdapterView;
    /**
     * Created anew by each setupListener call and released in destory; deeper floors and refreshes
     * go through it.
     */
    private BrowseContentHandler browseHandler;
    /**
     * Tapping this background closes the view through onCloseListener, the same as tapping
     * bottomView.
     */
    private DragableRelativeLayout background;
    private LinearLayout bottomView;
    private Button backBtn;//back button
    private Button nowPlayingPanel;//bottom panel in phone version
    private DragableLinearLayout subView;// browse sub content is set here
    /**
     * Both cursors are kept in fields so destory can release them; each init call replaces the
     * reference with a new cursor.
     */
    private HoldDataCursor firstFloorCursor;
    private HoldDataCursor secondFloorCursor;
    private RelativeLayout extraLayout;
    private TextView titleView;
    private ImageView playingState;
    private LinearLayout playingTitleBg;
    private TextView playingTitle;
    private View mLoadingLayer;
    private ImageView mLoadingView;
    private ImageView mBackLoading;
    private LayoutInflater mLayoutInflater;
    private RelativeLayout addAll;
    private ImageView addAllImageView;//this imageView can play all playlist of current dir
    private DragableRelativeLayout panelView;


    /**
     * construction of class
     * @param context
     * @param data
     */
    public PhoneBrowseView(Context context,DataListItem data) {
        // showExtraLayout dereferences extraLayout, so this call relies on setupViews having
        // assigned it by the time the superclass constructor returns.
        super(context, false, data);
        showExtraLayout(false);
    }

    /**
     * setup views required for the component,here only view inflation and component find is done
     */
    @Override
    public void setupViews() {
        mLayoutInflater = (LayoutInflater) super.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the parent, so the findViewById lookups below resolve against
        // the inflated children.
        mLayoutInflater.inflate(R.layout.browse_content_view, this);
        background = (DragableRelativeLayout) this.findViewById(R.id.browse_content_view_background);
        backBtn = (Button)this.findViewById(R.id.browse_content_view_back_btn);
        nowPlayingPanel = (Button)this.findViewById(R.id.browse_content_view_playingPanel_btn);
        subView = (DragableLinearLayout)this.findViewById(R.id.browse_content_listview_sub_view);
        emptyText = (TextView)this.findViewById(R.id.browse_content_emptyText);
        extraLayout =(RelativeLayout) this.findViewById(R.id.browse_content_extral_layout);
        titleView = (TextView)this.findViewById(R.id.browse_context_view_title);
        addAll = (RelativeLayout)this.findViewById(R.id.browse_content_add_all);
        addAllImageView = (ImageView)this.findViewById(R.id.play_all_image);
        playingState = (ImageView)this.findViewById(R.id.browse_context_view_progressbar);
        playingTitleBg = (LinearLayout)this.findViewById(R.id.browse_context_view_top);
        playingTitle = (TextView)this.findViewById(R.id.browse_context_view_playing_title);
        bottomView = (LinearLayout)this.findViewById(R.id.browse_context_view_bottom);
        playingTitle = (TextView)this.findViewById(R.id.browse_context_view_playing_title);
        panelView = (DragableRelativeLayout)this.findViewById(R.id.browse_context_view_panel);
        mLoadingLayer = this.findViewById(R.id.loading_layer);
        mLoadingView = (ImageView) this.findViewById(R.id.loading_layer_loading);
        mBackLoading = (ImageView) this.findViewById(R.id.browse_content_view_back_loading);

        // Starts with the plain list layout; contextAdapterView is only non-null after this, and
        // setupListener depends on it.
        addSubViewContent(R.layout.browse_content_list, R.id.browse_content_listview1);
        // Shows or hides the now-playing title according to whether exactly one player is
        // connected.
        showPlayingTitle(isConnectOnePlayer);
    }

    /**
     * when a new browse start up ,it will show the root directory.
     */
    @Override
    public void showAtFristTime(){
        // The first show always starts at the root floor, whatever the stack holds.
        initFirstFloor();
    }

    /**
     * show first floor only for the -1, local music and others
     * when click -1,it will show the files and the directorys in the device.
     * when user click 'local music' or other title it show the related pojo items
     */
    private void initFirstFloor() {
        // The spinner stays up until onSucess hides it, or until the 30-second fallback in
        // showLoadingPanel does.
        showLoadingPanel();
        //get first floor data
        firstFloorCursor=new HoldDataCursor(super.getContext(), serviceDataItem, isLocal());
        firstFloorCursor.setOnRetrievalDataSucessListener(new HoldDataCursor.OnRetrievalDataSucessListener() {
            @Override
            public void onSucess(LinkedList<ListItem> listItems) {
                Log.i(TAG, "FirstFloor onSucess");
                hideLoadingPanel();
                // An empty result hides the list and shows emptyText instead of attaching an empty
                // adapter.
                if(listItems.size()>0){
                    showEmptyText(false);
                    firstFloorAdapter.setListItems(listItems);
                    contextAdapterView.setAdapter(firstFloorAdapter);
                }else{
                    showEmptyText(true);
                }
            }
        });
    }

    /**
     * show second floor only for the music(pojo),videos(pojo) and pictures(pojo)
     * when user click one of the data as listed above,it will show the music or videos or pictures
     * related directory in the device.
     * @param dataListItem  user click one of music(pojo),vidoes(pojo),pictuers(pojo)
     */
    private void initSecondFloor(DataListItem dataListItem){
        showLoadingPanel();
        secondFloorCursor=new HoldDataCursor(super.getContext());
        secondFloorCursor.setDataListItem(dataListItem);
        secondFloorCursor.setOnRetrievalDataSucessListener(new HoldDataCursor.OnRetrievalDataSucessListener() {
            @Override
            public void onSucess(LinkedList<ListItem> listItems) {
                Log.i(TAG, "SecondFloor onSucess");
                hideLoadingPanel();
                // Same empty handling as the first floor, but the rows go to secondFloorAdapter as
                // list item data.
                if(listItems.size()>0){
                    showEmptyText(false);
                    secondFloorAdapter.setListItemDatas(listItems);
                    contextAdapterView.setAdapter(secondFloorAdapter);
                }else{
                    showEmptyText(true);
                }
            }
        });
    }

    /**
     * Setup listener for componet
     * here listeners include list's item click listener,panel buttons's listener
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setupListener() {
        // Depth is read when the click happens. One entry means the root list is showing, and two
        // means a second-floor list is showing. Deeper clicks are not handled here; they go
        // through the browse handler listener set further down.
        contextAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: at the root the stack holds only the device entry, so the size is 1.
                // After a click on a row, add_last pushes that row and the size becomes 2.
                int floorNumbers=userClickItem.size();
                showExtraLayout(false);
                switch(floorNumbers){
                    case 1:{
                        //如果显示第一楼层
                        if(view instanceof DragableLinearLayout){
                            DataListItem dataListItem =((DragableLinearLayout) view).getData();
                            followUserClickItem(OffsetFloor.add_last, dataListItem);
                            //当点击本地视频、音乐、图片时
                            if(isLocal()){
                                // For local content the row tag carries the media type. If the tag
                                // is not a Recent.TYPE, null is passed on to getTypeData.
                                Recent.TYPE currentType=null;
                                if(view.getTag() instanceof Recent.TYPE){
                                    currentType=(Recent.TYPE) view.getTag();
                                }
                                //显示相对应的数据
                                secondFloorAdapter.setPojoDatas(getTypeData(currentType));
                                contextAdapterView.setAdapter(secondFloorAdapter);
                                //当点击遥控器名称时
                            }else{
                                // Clears the old rows before the asynchronous load, so the
                                // previous floor's items are not shown while the cursor is
                                // fetching.
                                secondFloorAdapter.setListItemDatas(null);
                                contextAdapterView.setAdapter(secondFloorAdapter);
                                initSecondFloor(dataListItem);
                            }
                        }
                    }break;
                    case 2:{
                        // Second-floor clicks move on to the third floor. Local rows pass their
                        // DataListPoJo tag through serviceDataItem with the flag set to true,
                        // while remote rows pass their own DataListItem with it set to false.
                        showLoadingPanel();
                        if (isLocal()) {
                            if (view.getTag() instanceof DataListPoJo) {
                                serviceDataItem.setDataListPoJo((DataListPoJo) view.getTag());
                                sendSetUpViewMsg(true, OffsetFloor.add_last, serviceDataItem, browseHandler);
                            }
                        } else {
                            DataListItem dataListItem = ((DragableLinearLayout) view).getData();
                            if (dataListItem != null) {
                                sendSetUpViewMsg(false, OffsetFloor.add_last, dataListItem, browseHandler);
                            }
                        }
                    }break;
                    default:break;
                }
            }
        });

        // A new handler is made on every call. destory releases only the one held last.
        browseHandler=new BrowseContentHandler(getContext());
        browseHandler.setOnManageViewHasPrepare(new BrowseHandler.OnManageViewHasPrepare() {
            @Override
            public void isPrePare(boolean ready, DataListItem needCreateData) {

                // The prepare callback may arrive off the UI thread, so hiding the spinner is
                // posted to this view.
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingPanel();
                    }
                });

            }

            @Override
            public void onEmptyOrError() {
                hideLoadingPanel();
            }
        });
        browseHandler.setBrowseHandlerListener(new BrowseHandlerListener() {
            @Override
            public void onMediaItemClicked(BrowseHandler browseHandler, DataListItem dataListItem) {

                // Compares names case-insensitively by lowercasing both sides. When the previous
                // floor is the large-view entry, a media click shows the big image instead of
                // starting playback.
                if(getPreviousItemName().toLowerCase().equals(getString(R.string.large_view).toLowerCase())){
                    setLargeViewBigImage(dataListItem);
                }else {
                    // After playMedia starts playback, setPlayingState(false) shows the refreshing
                    // icon and schedules a re-read of the playing data 6 seconds later.
                    playMedia(dataListItem, browseHandler);
                    setPlayingState(false);
                }
            }

            @Override
            public void onDirectoryClicked(BrowseHandler browseHandler, DataListItem dataListItem) {
                showLoadingPanel();
                // The qualified name is needed because the callback parameter named browseHandler
                // shadows the field.
                sendSetUpViewMsg(false, OffsetFloor.add_last, dataListItem, PhoneBrowseView.this.browseHandler);
            }

            @Override
            public void foundMediaItem() {
                Log.i(TAG, "foundMediaItem");
                // Delays the panel reveal by one second; see showExtraLayout.
                showExtraLayout(true);
                //make sure the size is suitable for animation
                panelView.forceLayout();
            }
        });
        nowPlayingPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPlayingTitle(false) makes this panel INVISIBLE, so the visibility check
                // blocks taps while nothing is playing. A null currentRenderer, as after destory,
                // also blocks them.
                if(v.getVisibility()==VISIBLE&&currentRenderer!=null){
                    if(onPlayingTitleChickListener != null && playingTitle.getVisibility() == VISIBLE){
                        // Hands the parent device and the renderer's bookmark to the outside
                        // listener.
                        onPlayingTitleChickListener.onClick(serviceDataItem.getListItem().getParentDevice(),currentRenderer.getPlayerHandler().getIRenderer().getBookmark());
                    }
                }
            }
        });
        // Passes the inherited mvec to the handler; this must happen after the handler above is
        // created.
        browseHandler.setManagedViewController(this.mvec);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBackButton(v);
            }
        });
        bottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCloseListener != null){
                    onCloseListener.onClose(v);
                }
            }
        });
        addAll.setOnClickListener(addAllListener);
        addAllImageView.setOnClickListener(addAllListener);
        background.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "background onClick");
                if(onCloseListener != null)
                    onCloseListener.onClose(v);
            }

        });
        // The song listener is attached only if a renderer exists when setupListener runs, and
        // setPlayingData fills the panel right away.
        if(currentRenderer !=null){
            currentRenderer.getPlayerHandler().setPlayingSongListener(new PlayingSongChangeListener() {
                @Override
                public void onChange() {
                    Log.i(TAG, "onChange");
                    // Player callbacks are posted to this view before the UI is touched, and they
                    // update the title only when a single player is connected.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            if(isConnectOnePlayer){
                                setPlayingData();
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(isConnectOnePlayer){
                                showPlayingTitle(false);
                            }
                            // On error the title is hidden and message code 6 is sent to the main
                            // activity's handler.
                            MainActivity.getInstance().getHandler().sendEmptyMessage(6);
                        }
                    });
                }

                @Override
                public void onStateChange(IRenderer.RendererPlayState newState) {
                    // Only paused, stopped and playing states send message code 6; every other
                    // state is ignored.
                    if(newState.equals(IRenderer.RendererPlayState.RENDERER_PAUSED_PLAYBACK)
                            ||newState.equals(IRenderer.RendererPlayState.RENDERER_STOPPED)
                            ||newState.equals(IRenderer.RendererPlayState.RENDERER_PLAYING)){
                        MainActivity.getInstance().getHandler().sendEmptyMessage(6);
                    }
                }
            });

            setPlayingData();
        }

        playingTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View sourceView) {
                if(currentRenderer != null && onPlayingTitleChickListener != null && playingTitle.getVisibility() == VISIBLE){
                    onPlayingTitleChickListener.onClick(serviceDataItem.getListItem().getParentDevice(),currentRenderer.getPlayerHandler().getIRenderer().getBookmark());
                }
            }
        });
        // Makes sure taps reach the listener set just above.
        playingTitle.setClickable(true);
    }

    /**
     * remove previous added sub content view,it is same for all
     */
    @Override
    public void removeSubViewContent() {
        if(subView!=null){
            subView.removeAllViews();
            subView.setVisibility(VISIBLE);
        }
    }

    /**
     * add sub content view,it is same for all
     */
    @Override
    public void addSubViewContent(int laviewId, int needToUpdateResId) {
        // Clears subView first, so the new list replaces the old one instead of stacking below it.
        this.removeSubViewContent();
        if(mLayoutInflater!=null){
            ViewGroup viewGroup=(ViewGroup)mLayoutInflater.inflate(laviewId, null);
            contextAdapterView=(AdapterView)viewGroup.findViewById(needToUpdateResId);
            contextAdapterView.setVisibility(VISIBLE);
            // needToUpdateView and contextAdapterView always point to the same list after this.
            this.needToUpdateView=contextAdapterView;
            subView.addView(viewGroup,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void addSubViewContent(int laviewId, int needToUpdateResId,int largeViewId) {
        // Unlike the two-argument form, this one neither clears subView nor forces the list
        // visible. It also looks up the large-view item and the big ImageView in the inflated
        // layout.
        if(mLayoutInflater!=null){
            ViewGroup viewGroup=(ViewGroup)mLayoutInflater.inflate(laviewId, null);
            contextAdapterView=(AdapterView)viewGroup.findViewById(needToUpdateResId);
            this.needToUpdateView=contextAdapterView;
            largeViewImageItem = (LargeViewImageItemLayout) viewGroup.findViewById(R.id.BrowseContent_Photo_Gallery_LargeView_Item);
            largeView_BigImage = (ImageView)viewGroup.findViewById(largeViewId);
            subView.addView(viewGroup,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * the core method to build the sub content
     * will call setup view message and manage view message to build the content
     */
    @Override
    public void buildContent(boolean isDLNA,Order order,DataListItem data,OffsetFloor offset) {
        showExtraLayout(false);
        // Builds the style from the inherited setup handler and update view, then records the
        // floor; the title refreshes after the style is built.
        BrowseStyleManager.buildStyle(this,order,super.needToSetUpViewHandler,super.needToUpdateView,data,isDLNA);
        followUserClickItem(offset,data);
        if(super.needToSetUpViewHandler!=null){
            // Re-marks selected items against the current device's parent device once the content
            // is built.
            super.needToSetUpViewHandler.checkSelectedItems(serviceDataItem.getListItem().getParentDevice());
        }
    }

    /**
     * logical to follow and change the follow-user-click-item,head text
     */
    @Override
    public void followUserClickItem(OffsetFloor offset,DataListItem data) {
        Log.i(TAG,"fllow user click :" + offset.toString());
        // add_last pushes one floor and remove_last pops one. clear_and_add restarts the stack
        // with data alone. Any other offset, such as none, leaves the stack unchanged and only
        // refreshes the title.
        if(offset.equals(OffsetFloor.add_last)){
            userClickItem.add(data);
        }else if(offset.equals(OffsetFloor.remove_last)){
            if(userClickItem!=null){
                userClickItem.removeLast();
            }
        }
        else if(offset.equals(OffsetFloor.clear_and_add)){
            userClickItem=new LinkedList<DataListItem>();
            userClickItem.add(data);
        }
        // Only logs each floor's title. The root floor and entries without a pojo use getTitle;
        // deeper pojo entries use the pojo text.
        for(int i=0;i<userClickItem.size();i++){
            String title="";
            DataListItem tmp=userClickItem.get(i);
            if(tmp!=null){
                if(i==0||tmp.getDataListPoJo()==null){
                    title=tmp.getTitle();
                }else{
                    title=tmp.getDataListPoJo().getText();
                }
            }
            Log.i(TAG, "floor " + i + ", title:" + title);
        }
        if(titleView!=null){
            if(isLocal()){
                // For local content the third floor is a pojo entry, so its pojo text becomes the
                // heading. Example: a stack of [device, music item, pojo entry] has size 3 and
                // shows the pojo text. Every other depth shows the last entry's title.
                if(userClickItem.size()==3){
                    titleView.setText(userClickItem.getLast().getDataListPoJo().getText());
                }else{
                    titleView.setText(userClickItem.getLast().getTitle());
                }
            }else{
                titleView.setText(userClickItem.getLast().getTitle());
            }
        }
      }

    /**
     * @ClickBackBtn,i let out a onClickListener for the back btn,also can just call this method in the onClickListener
     */
    @Override
    public void clickBackButton(View view) {
        //when i set setEnable(false) i can't set setEnable(true) here,so...
        if(view.isEnabled()){
            // The button stays disabled until hideLoadingPanel re-enables it, which makes repeated
            // taps during a load do nothing.
            showLoadingPanel();
            view.setEnabled(false);
            int floorNumbers=userClickItem.size();

            // The stack size is the current depth. Two floors go back to the root, three go back
            // to the second floor, and four or more go through the setup message.
            switch(floorNumbers){
                case 0:
                case 1:break;
                case 2:{//回到根路径
                    // Pending setup messages are dropped before the list is rebuilt, so a late
                    // message cannot draw over the restored floor.
                    removeSetUpViewMsg();
                    addSubViewContent(R.layout.browse_content_list, R.id.browse_content_listview1);
                    DataListItem covertItem=userClickItem.getFirst();
                    initFirstFloor();//显示一级目录
                    // Example: a stack of [device, music] becomes [device] through clear_and_add
                    // with the saved first entry.
                    followUserClickItem(OffsetFloor.clear_and_add, covertItem);
                    // The list was re-inflated above, so its click listener has to be attached
                    // again.
                    setupListener();
                }break;
                case 3:{//从已经达到次级目录
                    showExtraLayout(false);
                    removeSetUpViewMsg();
                    addSubViewContent(R.layout.browse_content_list, R.id.browse_content_listview1);
                    // Index size-2 is the second floor; with 3 floors that is index 1. Local
                    // content refills it from type data at once, while remote content reloads
                    // through a cursor.
                    DataListItem dataLisiItem=userClickItem.get(floorNumbers-2);
                    if(isLocal()){
                        secondFloorInstall(dataLisiItem);
                    }else{
                        initSecondFloor(dataLisiItem);
                    }
                    // The pop comes after the reload starts, so at this point the stack still has
                    // 3 entries.
                    followUserClickItem(OffsetFloor.remove_last, userClickItem.getLast());
                    setupListener();

                }break;
                default:{//默认都可以通过setup view message达成数据刷新
                    showExtraLayout(false);
                    //回到倒数第二层
                    DataListItem covertItem=userClickItem.get(floorNumbers-2);
                    // The flag is true only when going from four local floors back to the local
                    // third floor, where entries carry pojo data.
                    boolean isMark=false;
                    //在二级目录中是否有书签
                    if(floorNumbers==4&&isLocal()){
                        isMark=true;
                    }
                    // remove_last is handed to the setup message, which pops the stack when the
                    // content is built.
                    sendSetUpViewMsg(isMark, OffsetFloor.remove_last, covertItem, browseHandler);
                }
            }
        }
    }

    /**
     *dispose the component,need null point checker
     */
    @Override
    public void destory() {
        // Each resource is checked for null, because destory may run before setupListener or
        // before any floor has loaded.
        if(firstFloorCursor!=null){
            firstFloorCursor.destory();
        }
        if(secondFloorCursor!=null){
            secondFloorCursor.destory();
        }
        if( browseHandler!=null){
            browseHandler.destroy();
        }
        if (currentRenderer != null){
            // Detaches the song listener and drops the renderer. After this, the title and panel
            // click handlers see null and do nothing.
            currentRenderer.getPlayerHandler().setPlayingSongListener(null);
            currentRenderer = null;
        }
    }

    /**
     * update the showing content(sub content),will call manage view message
     */
    @Override
    public void updateShowContent() {
        if( browseHandler!=null){
            // Re-marks selected items for the current device before refreshing the handler's
            // content.
            browseHandler.checkSelectedItems(serviceDataItem.getListItem().getParentDevice());
            browseHandler.refresh();
        }
    }

    /**
     *show or disable the empty view
     * @param isSHow  a boolean value,if you want to show the empty view set it true,otherwise set it false
     */
    public void showEmptyText(boolean isSHow){
        // Showing the empty text also hides the extra layout and the list; hiding it brings the
        // list back.
        if(isSHow){
            showExtraLayout(false);
            emptyText.setVisibility(VISIBLE);
            subView.setVisibility(GONE);
        }else{
            emptyText.setVisibility(GONE);
            subView.setVisibility(VISIBLE);
        }
    }

    /**
     * show or disable the extra layout bellow the sub content
     * @param isSHow a boolean value,if you want to show the extra layout set it true,otherwise set it false
     */
    public void showExtraLayout(boolean isSHow){
        if(isSHow){
            hasMediaItem = true;
            // The reveal runs one second later and happens only if hasMediaItem is still true. A
            // showExtraLayout(false) within that second, for example on navigation, clears the
            // flag and cancels the reveal.
            extraLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // panelView is re-laid out even when the reveal was cancelled.
                    if(hasMediaItem){
                        extraLayout.setVisibility(VISIBLE);

                    }
                    panelView.requestLayout();

                }
            }, 1000);
        }else{
            // Hiding takes effect at once and clears the flag that any pending reveal checks.
            extraLayout.setVisibility(GONE);
            hasMediaItem = false;
        }
    }

    /**
     * user press hardware btn to interval kill the activity
     */
    @Override
    public void intervalKeyBack() {
        // The hardware back key acts only when the on-screen back button is visible.
        // hideLoadingPanel keeps that button hidden below two floors.
        if(backBtn.getVisibility()==VISIBLE){
            clickBackButton(backBtn);
        }
    }

    /**
     * show or disable playing title
     * @param isShow a boolean value,if you want to show the extra layout set it true,otherwise set it false
     */
    public void showPlayingTitle(boolean isShow){
        Log.i(TAG, "showPlayingTitle:" + isShow);
        if(isShow){
            playingTitleBg.setBackgroundResource(R.drawable.bg_browse_playing_title);
            playingState.setVisibility(VISIBLE);
            playingTitle.setTextColor(Color.BLACK);
            //In Phone version
            nowPlayingPanel.setVisibility(VISIBLE);
        }else{
            playingState.clearAnimation();
            playingState.setVisibility(INVISIBLE);
            playingTitleBg.setBackgroundColor(Color.TRANSPARENT);
            // The title is hidden by a transparent text color, not by visibility, so playingTitle
            // itself stays VISIBLE.
            playingTitle.setTextColor(Color.TRANSPARENT);
            //In Phone version
            nowPlayingPanel.setVisibility(INVISIBLE);
        }
        // Redraws and re-lays out so the colour and visibility changes show at once.
        invalidate();
        requestLayout();
    }

    /**
     * fetch the data need to show in the playing panel
     */
    public void setPlayingData() {
        Log.i(TAG, "setPlayingData");
        //如果是连接一个音响
        if(isConnectOnePlayer){
            // The title is shown only when the renderer, its player handler and a current media
            // item all exist; otherwise the panel is hidden.
            if(currentRenderer != null && currentRenderer.getPlayerHandler() != null&&currentRenderer.getPlayerHandler().getCurrentPlayMediaItem()!=null){
                showPlayingTitle(true);
                setPlayingState(true);
                playingTitle.setText(currentRenderer.getPlayerHandler().getCurrentPlayMediaName());
                requestLayout();
            }else{
                showPlayingTitle(false);
            }
        }
    }

    /**
     * we get the data from the media render,here for slow or abnormal network
     * we set the timeout handler, after 6s the playing data is fetched again
     */
    public void loadingTimeOut(){
        // A one-shot re-read 6000 ms later that sets the title if a media item has appeared by
        // then. Each call schedules its own runnable.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "loadingTimeOut");
                setPlayingData();
            }
        }, 6000);
    }

    /**
     * show different playing state when you want to change back and forth the state
     * @param isPlaying a boolean value,if you want to show playing state set it true,otherwise set it false
     */
    public void setPlayingState(boolean isPlaying){
        // Does nothing unless exactly one player is connected. In that case the title area is
        // always made visible first.
        if(isConnectOnePlayer){
            showPlayingTitle(true);
            if(isPlaying){
                playingState.clearAnimation();
                playingState.setImageResource(R.drawable.bg_browse_playing);
                invalidate();
            }else{
                // The waiting state clears the title, shows the spinning refresh icon and starts
                // the 6-second re-read. If playback has started by then, setPlayingData restores
                // the playing icon.
                loadingTimeOut();
                playingTitle.setText("");
                playingState.setImageResource(R.drawable.ico_refreshing);
                playingState.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim));
            }
        }
    }

    /**
     * this view will respond to users finger to show different data and it make the sub content easy understand
     */
    @Override
    public void userClickItemChange(DataListItem data) {
        showLoadingPanel();
        Log.i(TAG, "title:" + data.getTitle());
        // Reacts to the user picking a floor heading at the current depth. Every branch passes
        // OffsetFloor.none, so the stack size stays the same and only the content and title are
        // rebuilt.
        int floorNumbers=userClickItem.size();
        switch(floorNumbers){
            case 0:break;
            case 1://在更目录中点击一下目录,由于浏览速度太快，所以需要强制关闭具有耗时操作的情况
            {
                // At the root, pending setup messages are dropped and the first floor is reloaded,
                // so a slow earlier load cannot replace the new list.
                removeSetUpViewMsg();
                addSubViewContent(R.layout.browse_content_list, R.id.browse_content_listview1);

                initFirstFloor();
                setupListener();
                followUserClickItem(OffsetFloor.none, data);
            }break;
            case 2:{
                showExtraLayout(false);
                // A local second floor is refilled in place from type data. A remote one needs a
                // new list, a cursor load and new listeners.
                if(isLocal()){
                    secondFloorInstall(data);
                    followUserClickItem(OffsetFloor.none, data);
                }else{
                    removeSetUpViewMsg();
                    addSubViewContent(R.layout.browse_content_list, R.id.browse_content_listview1);
                    initSecondFloor(data);
                    setupListener();
                    followUserClickItem(OffsetFloor.none, data);
                }
            }break;
            default:{
                showExtraLayout(false);
                // Only the local third floor sends the flag as true, which matches how third-floor
                // clicks pass pojo data.
                if(isLocal()&&floorNumbers==3){//本地三级目录
                    sendSetUpViewMsg(true, OffsetFloor.none, data, browseHandler);
                }else{
                    sendSetUpViewMsg(false, OffsetFloor.none, data, browseHandler);
                }
            }break;
        }
    }

    /**
     * show the pojo items of the type the given item belongs to
     * @param data the dataListItem which puts in a secondFloorInstall
     */
    private void secondFloorInstall(DataListItem data){
        // The local data is set directly without an async cursor, so the spinner is hidden first.
        // If the item yields no type, the current adapter is left unchanged.
        hideLoadingPanel();
        Recent.TYPE currentType=getTYPE(data);
        if(currentType!=null){
            secondFloorAdapter.setPojoDatas(getTypeData(currentType));
            contextAdapterView.setAdapter(secondFloorAdapter);
        }
    }

    //feature functions
    private void showLoadingPanel(){

        // With two or more floors, the back button is swapped for a spinner, but only when
        // enableBackLoading is set. With fewer floors the back button is just hidden.
        if (userClickItem.size() >= 2) {
            if (enableBackLoading) {
                backBtn.setVisibility(GONE);
                mBackLoading.setVisibility(View.VISIBLE);
                mBackLoading.setImageResource(R.drawable.ico_refreshing);
                mBackLoading.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim));
            }
        }else{
            backBtn.setVisibility(GONE);
        }
        mLoadingLayer.setVisibility(View.VISIBLE);
        // Clearing the animation first restarts the spinner cleanly when loads overlap.
        mLoadingView.clearAnimation();
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setImageResource(R.drawable.ico_refreshing);
        mLoadingView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim));
        // A 30-second fallback hides the panel and re-enables the back button even if no load
        // callback arrives. Each call posts its own fallback, which is not cancelled.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                hideLoadingPanel();
            }
        }, 30000);
    }
    private void hideLoadingPanel(){

        // The back button is always re-enabled here, but it is visible only with at least two
        // floors.
        if(userClickItem.size()>=2){
            backBtn.setEnabled(true);
            backBtn.setVisibility(VISIBLE);
        }else{

            backBtn.setVisibility(GONE);
            backBtn.setEnabled(true);
        }
        mLoadingView.clearAnimation();
        // The back-button spinner is cleared only when that feature is on, which mirrors
        // showLoadingPanel.
        if(enableBackLoading){
            mBackLoading.clearAnimation();
            mBackLoading.setVisibility(GONE);
        }
        mLoadingView.setVisibility(View.GONE);
        mLoadingLayer.setVisibility(View.GONE);
    }

}
