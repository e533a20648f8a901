/*
 * Drives a music player panel: it binds the panel's views, mirrors a renderer queue's state into
 * them, and turns button, list and slider input into calls on a PlayerHandler and a
 * ShareListController. setServerAndRenderer must run first, because it fetches the share list
 * controller and player handler for a renderer/server pair, registers this object for their
 * callbacks, and calls prepareData to build the list adapter and fill the panel. Player callbacks
 * store position, duration and state in fields and post UI work through postHandler. Previous,
 * next, shuffle and volume changes are delayed through two Handlers that drop queued duplicates,
 * and clicks closer than 500 ms apart are ignored.
 */
package com.philips.simplyshare.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.adapter.ShareListAdapter;
import com.philips.simplyshare.controller.ShareListController.OnShareListUpdateListener;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.DragableListView;
import com.philips.simplyshare.view.DragableListView.OnReorderListener;
import com.philips.simplyshare.view.PlayerPanelLayout;
import com.philips.twonky.listenter.PlayerHandlerListener;
import com.philips.twonky.player.PlayerHandler;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer.RendererPlayState;
import com.pv.twonkysdk.rendererqueue.IRenderer.RendererQueueError;

import java.util.Vector;

/**
 * One instance is the listener for player callbacks, every clickable view, both seek bars and
 * share list updates; registerListener and setServerAndRenderer register it in each of those
 * roles.
 */
public class PlayerPanelController implements PlayerHandlerListener, OnClickListener, OnSeekBarChangeListener,
OnShareListUpdateListener{
	private static final String TAG = "PlayerPanelController";
	private PlayerPanelLayout playerPanelLayout;
	private boolean isSilent;
	private ImageView singerImage;
	private ImageView randomImage;
	private ImageView repeatImage;
	private TextView mediaText;
	private TextView artistText;
	private SeekBar playingProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageView volumnIcon;
	private TextView totalSongsLabel;		
	private ImageView removeAllButton;
	private TextView removeAllLabel;
		
	private ImageButton play_back;
	private ImageButton playOrPause;
    private ImageButton playerStop;
	private ImageButton play_next;
	private SeekBar volumeProgress;
	
	private DragableListView shareListView;
	private static final boolean isHideUseless = false;
	private static final boolean IS_SHUFFLE_DISPLAY_LIST = true;
	private static final int TIME_MSG_DELAY = 400;
	private static final int TIME_MSG_VOLUME_DELAY = 700;
	private static final int MSG_SHUFFLE = 100;
	private static final int MSG_PREVIOUS = 201;
	private static final int MSG_NEXT = 202;
	private static final int MSG_VOLUME_UPDATE = 2000;
	private static final int WHAT_SET_VOLUMN = 1;
	private static final boolean isChangeVolumeWhenMoving = true;
	private static final int VOLUME_CHANGE_STEP = 5;
	private int volumnPercent;
	private boolean isPlaying;
	private Bitmap mediaBitmap;
	private boolean isShuffle;
	private boolean isRepeat;
	private boolean isPressedStopButton = false;
	private PlayerHandler playerHandler;
	/**
	 * Bookmarks of the renderer and media server this panel controls; prepareData hands them to
	 * the list adapter.
	 */
	private Enums.Bookmark render, server;
	/**
	 * Starts at construction time, so any click within the first 500 ms after the panel is built
	 * is rejected by the debounce in onClick.
	 */
	private long lastClickTime = System.currentTimeMillis();
	/**
	 * Bound to the looper of the thread that constructs this controller; runOnUiThread posts
	 * through it, so callbacks arriving on other threads touch views only from that looper.
	 */
	private Handler postHandler = new Handler();
	private long previousUpdatePositionTime = 0;
	private static final long LIMIT_UPDATE_POSITION_INTERVAL = 3 * 1000;
	private static final long LIMIT_lastDisplayControlTime = (long) (1.5 * 1000);
	private String currentPosition = "";
	private String duration = "";
	private int progressPrecent = 0;
	private SimplyshareApplication myApplication = null;
	private boolean isfirst = false;
	private static final String STR_MAO = ":";
	private static final String STR_DIAN = ".";
	/**
	 * Starting at 0 makes the first position callback always pass the 1.5 s throttle and refresh
	 * the previous/next buttons.
	 */
	private long lastDisplayControlTime = 0;
	private String lastHandlePlayingSongName = null;
	/**
	 * Copies the position, percent and duration last stored by onPlayPositionChange into the
	 * views; it reads the fields when it runs, so several quick callbacks show only the newest
	 * values.
	 */
	Runnable UI_RUNNABLE = new Runnable() {
		public void run() {			
		    currentTimeText.setText(formatTime(currentPosition));
		    playingProgress.setProgress(progressPrecent);
		    totalTimeText.setText(checkDurationTime(duration));
		}
	};	
    /**
     * While true, checkDurationTime reads the duration from item metadata;
     * resetFindDurationTimeStatus sets it back to true and zeroes the counter whenever a track is
     * (re)loaded.
     */
    private boolean isNeedDurationTime = true;
    private static final int findDurationTimeLimit = 12;
    private int findDurationTimeCount = 0;
	private ShareListAdapter adapter;
	/**
	 * Volume percent most recently queued for sending to the device; onProgressChanged measures
	 * slider movement against it to decide whether another update is worth sending.
	 */
	private int lastUpdateVolumnPercent = 0;
	private ShareListController shareListController;
	
	/**
	 * The layout's context is cast to BaseActivity to reach the application object, so the panel
	 * can only be hosted by such an activity; views are bound before listeners are attached
	 * because registerListener uses the bound fields.
	 */
	public PlayerPanelController(PlayerPanelLayout playerPanelLayout) {
		this.playerPanelLayout = playerPanelLayout;
		myApplication =  ((BaseActivity)playerPanelLayout.getContext()).getSimplyshareApplication();
		findViews();
		registerListener();
	}

	/**
	 * When the application has no share list controller for this pair, the method returns with the
	 * bookmarks already replaced but the old player handler and adapter left in place.
	 * updateTotalSongsCount runs after prepareData because it needs the adapter that prepareData
	 * creates on first use.
	 */
	public void setServerAndRenderer(Bookmark rendererBookmark, Bookmark serverBookmark) {
		render = rendererBookmark;
		server = serverBookmark;
		shareListController = ((BaseActivity)playerPanelLayout.getContext()).getSimplyshareApplication().getShareListController(rendererBookmark, serverBookmark);
		if (shareListController == null) {
			return;
		}
		playerHandler = shareListController.getPlayerHandler();
		playerHandler.setPlayerHandlerListener(this);
		shareListController.setOnRemoveListener(this);
		prepareData();		
		updateTotalSongsCount();
	}
	
	private void findViews() {
		volumnIcon = (ImageView) playerPanelLayout.findViewById(R.id.volumnIcon);//这里需要指明是playerPanelLayout
		volumeProgress = (SeekBar) playerPanelLayout.findViewById(R.id.volumeProgress);
		singerImage = (ImageView) playerPanelLayout.findViewById(R.id.singerImage);
		randomImage = (ImageView) playerPanelLayout.findViewById(R.id.randomImage);
		repeatImage = (ImageView) playerPanelLayout.findViewById(R.id.repeatImage);
		 mediaText = (TextView) playerPanelLayout.findViewById(R.id.songNameText1);
		artistText = (TextView) playerPanelLayout.findViewById(R.id.songNameText2);
		playingProgress = (SeekBar) playerPanelLayout.findViewById(R.id.playingProgress);
		// Consuming every touch keeps the user from dragging the position bar; it moves only when
		// position callbacks set its progress.
		playingProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;//with return true to forbid the drag action.
			}
		});
		currentTimeText = (TextView) playerPanelLayout.findViewById(R.id.currentTimeText);
		totalTimeText = (TextView) playerPanelLayout.findViewById(R.id.totalTimeText);
		play_back = (ImageButton) playerPanelLayout.findViewById(R.id.play_back);
		playOrPause = (ImageButton) playerPanelLayout.findViewById(R.id.pause);
		playerStop = (ImageButton) playerPanelLayout.findViewById(R.id.stop);
		play_next = (ImageButton) playerPanelLayout.findViewById(R.id.play_next);
		shareListView = (DragableListView) playerPanelLayout.findViewById(R.id.musicList);
		Log.e(TAG, "findViews in PlayPanelControll .....");
		totalSongsLabel = (TextView) playerPanelLayout.findViewById(R.id.sharelist_total_songs_label);
		removeAllButton = (ImageView) playerPanelLayout.findViewById(R.id.sharelist_remove_all_btn);
		removeAllLabel = (TextView) playerPanelLayout.findViewById(R.id.sharelist_remove_all_label);
	}

	private void registerListener() {
		volumnIcon.setOnClickListener(this);
		volumeProgress.setOnSeekBarChangeListener(this);
		playingProgress.setOnSeekBarChangeListener(this);
		randomImage.setOnClickListener(this);
		repeatImage.setOnClickListener(this);
		play_back.setOnClickListener(this);
		playOrPause.setOnClickListener(this);
		playerStop.setOnClickListener(this);
		play_next.setOnClickListener(this);		
		// The clicked position is used as an index into the share list controller's data list, so
		// the adapter rows must stay in the same order as that list; the row is marked as playing
		// and message 5 is sent to the main activity's handler.
		shareListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Log.v(TAG, "shareList onItemClick>> " + position);
				ShareListAdapter adapter = (ShareListAdapter) parent.getAdapter();
				parent.setSelection(position);
				adapter.setPlaying(shareListController.getDataList().get(position));
				MainActivity.getInstance().getHandler().sendEmptyMessage(5);
			}
		});
		removeAllButton.setOnClickListener(this);
		removeAllLabel.setOnClickListener(this);
	}
    
	/**
	 * Rebuilds the panel from the player: it ensures an adapter exists, decides which queue entry
	 * to mark as playing by comparing titles, then fills the name, artist, times, play button,
	 * progress, repeat state, volume, cover image and navigation buttons.
	 */
	private void prepareData() {
		Log.e(TAG, "onPrepareData ...");
		ListItem item = playerHandler.getCurrentPlayMediaItem();
		ListItem devicePlayItem = playerHandler.getCurrentPlayMediaItemFromDevice();
		// The adapter is created once and wired to the list view and drag-to-reorder; later calls
		// only point it at the current server and renderer.
		if (adapter == null) {
			adapter = new ShareListAdapter(playerPanelLayout.getContext(), render, server);
			shareListController.setAdapter(adapter);
			shareListView.setAdapter(adapter);
			shareListView.setSelector(R.drawable.categorylist_selector);
			shareListView.setReorderListener(new OnReorderListener() {
				@Override
				public void reorder(int from, int to) {
					adapter.sort(from, to);
				}
			});
		} else {
			adapter.setServer(server);
			adapter.setRender(render);
		}
		// Reconciles three sources by title: the queue's current item, the device's current item
		// and the adapter's highlighted row. Whenever the queue item's title matches the device's,
		// that item is marked playing; otherwise the share list is searched below.
		if (adapter != null && item != null && devicePlayItem != null) {
			if (adapter.getPlaying() != null
					&& !adapter.getPlaying().getTitle().equals(devicePlayItem.getProperty(Enums.Metadata.TITLE))
					&& item.getProperty(Enums.Metadata.TITLE).equals(devicePlayItem.getProperty(Enums.Metadata.TITLE))) {
				Log.v(TAG, "update playing item>>" + item.getProperty(Enums.Metadata.TITLE));
				adapter.updatePlaying(new DataListItem(item));
			} else if (adapter.getPlaying() == null
					&& item.getProperty(Enums.Metadata.TITLE).equals(devicePlayItem.getProperty(Enums.Metadata.TITLE))) {
				Log.v(TAG, "irenderer playing item>>" + item.getProperty(Enums.Metadata.TITLE));
				adapter.updatePlaying(new DataListItem(item));
			} else if (item.getProperty(Enums.Metadata.TITLE).equals(
					devicePlayItem.getProperty(Enums.Metadata.TITLE))) {
				adapter.updatePlaying(new DataListItem(item));
			} else {
				// The first share list entry whose title equals the device's title is marked
				// playing, and its list item replaces item so the name and cover image shown come
				// from that entry.
				if (shareListController != null) {
					for (int i = 0; i < shareListController.getItemCount(); i++) {
						DataListItem dataListItemTemp = shareListController.getItem(i);
						if (dataListItemTemp != null) {
							if (dataListItemTemp.getTitle().equals(
									devicePlayItem.getProperty(Enums.Metadata.TITLE))) {
								adapter.updatePlaying(dataListItemTemp);
								item = dataListItemTemp.getListItem();								
								Log.i(TAG, "update infor from share list item >>" + dataListItemTemp);
								break;
							}
						}
					}					
				}
			}
		}
		resetFindDurationTimeStatus();
		// Only a positive device volume replaces the cached percent, so a muted or unreported
		// device keeps the last known level for when it is unmuted.
		int devicePercent = playerHandler.getVolumePercent();
		if (devicePercent > 0) {
			volumnPercent = devicePercent;
		}
		int playPositionPercent = playerHandler.getMediaPlayedPercent();
		String mediaName 	= playerHandler.getMediaNameByListItem(item);		
		String artistName = playerHandler.getMediaArtistByListItem(devicePlayItem);
		String totalTime	= playerHandler.getMediaDuration();		
		String durTime = checkDurationTime(totalTime);
		if (durTime != null){
	        totalTime = durTime;
		}else{
			totalTime = " ";
		}
		String currentTime = playerHandler.getMediaPosition();		
		isPlaying	= playerHandler.isPlaying();
		if(!isPlaying){
				isPlaying = playerHandler.isPlayingFromDevice();
		}
		Log.i(TAG, "isPlaying>>>" + isPlaying);
		if (isPlaying) {
			playOrPause.setBackgroundResource(R.drawable.btn_player_pause);
		} else {
			playOrPause.setBackgroundResource(R.drawable.btn_player_play);
		}
		// If the position text contains a nonzero digit but the player reports 0 percent, the last
		// percent from onPlayPositionChange is shown instead of snapping the bar back to the
		// start.
		if(isDurationTimeValid(currentTime) && playPositionPercent == 0){
		   playPositionPercent = progressPrecent;
		}
		playingProgress.setProgress(playPositionPercent);
		mediaText.setText(mediaName);
		artistText.setText(artistName);
		setButtonState();
		currentTimeText.setText(formatTime(currentTime));
		totalTimeText.setText(formatTime(totalTime));
		prepareSomeData(item);
		displayControl();
	}
	
	/**
	 * Copies shuffle and repeat modes from the player; only repeat is reflected in a view, shuffle
	 * is just stored.
	 */
	private void setButtonState() {
		setShuffle(playerHandler.isShuffleMode());
		setRepeat(playerHandler.isRepeatMode());
	}
	private void setShuffle(boolean isShuffleMode) {
		isShuffle = isShuffleMode;
	}
	private void setRepeat(boolean isRepeatMode) {
		isRepeat = isRepeatMode;
		if(repeatImage != null){
		      repeatImage.setSelected(isRepeat);
		}
	}
	/**
	 * Enables previous/next from the current queue item's index in the adapter. Example: with 3
	 * items and index 2, previous is enabled and next disabled; with one item, or an item not
	 * found, both are disabled.
	 */
	private void displayControl() {
		ListItem item = playerHandler.getCurrentPlayMediaItem();
		if (adapter != null) {
			int index = adapter.indexOf(item);
			int count = adapter.getCount();
			if(index != -1 && count != 0) {
				if(index == 0 && count == 1) {
					play_back.setEnabled(false); play_next.setEnabled(false);
				} else if(index == 0) {
					play_back.setEnabled(false);  play_next.setEnabled(true);
				} else if(index == count - 1) {
					play_back.setEnabled(true);  play_next.setEnabled(false);
				} else {
					play_back.setEnabled(true);  play_next.setEnabled(true);
				}
			} else {
				play_back.setEnabled(false); play_next.setEnabled(false);
			}
		} else {
			Log.e(TAG, "adapter is null.");
			play_back.setEnabled(false); play_next.setEnabled(false);
		}		
	}
	
	/**
	 * Resets turn off immediately, but the visible clearing runs 500 ms later on the play button's
	 * queue, so it also overrides anything set on the panel in that interval, including the repeat
	 * state set right after it by the stop button.
	 */
	public void resetUI() {
		resetFindDurationTimeStatus();
		playOrPause.postDelayed(new Runnable() {
			public void run() {
				playOrPause.setBackgroundResource(R.drawable.btn_player_play);
			    playingProgress.setProgress(0);
			    mediaText.setText(null);
				artistText.setText(null);				
				setShuffle(false);
				setRepeat(false);				
				currentTimeText.setText(null);				
				totalTimeText.setText(null);
				if (singerImage != null) {
					singerImage.setImageResource(R.drawable.image);
				}
            }
		}, 500);
	}
	
	/**
	 * A device volume of 0 or below marks the panel silent; otherwise the cached percent is kept.
	 */
	private void prepareSomeData(ListItem item) {
		int devicePercent = playerHandler.getVolumePercent();
		if (devicePercent > 0) {
			volumnPercent = devicePercent;
		}
        Log.d(TAG,"prepareSomeData>>>>volumnPercent="+volumnPercent);
        if(devicePercent <= 0){
                isSilent = true;
        }else{
                isSilent = false;
        }
        // Passing false refreshes the slider and icon without sending a nonzero volume back to the
        // device, though a silent state still sends 0.
        updateVolumnControll(false);
        playerHandler.setupCurrentPlayMediaImage(singerImage, item);
	}
	
	public void destory() {
		if (mediaBitmap != null && !mediaBitmap.isRecycled()) {
			mediaBitmap.recycle();
		}
	}
	public PlayerPanelLayout getPlayerPanelLayout() {
		return playerPanelLayout;
	}	
	/**
	 * Posts to postHandler rather than running directly, so even a caller already on that thread
	 * has the task run later, after the current message.
	 */
	private void runOnUiThread(Runnable taskOnUiThread) {
		postHandler.post(taskOnUiThread);		
	}	
	private void updateVolumnControll() {
		updateVolumnControll(true);
	}	
	/**
	 * Builds the label as prefix, ": ", the adapter's row count, a space and suffix; for 12 rows
	 * it reads "<prefix>: 12 <suffix>". It needs a non-null adapter.
	 */
	private void updateTotalSongsCount() {
		Log.e(TAG, "onUpdateTotalSongsCount ...");
		Resources res = playerPanelLayout.getResources();
		int songsCount = adapter.getCount();
		String totalSongsStr = new StringBuilder().append(res.getString(R.string.sharelist_total_songs_pre)).append(": ").append(songsCount).append(" ").append(res.getString(R.string.sharelist_total_songs_suf)).toString();
		totalSongsLabel.setText(totalSongsStr);		
	}
	
	/**
	 * A silent state or a cached volume of 0 or less always sends 0 to the device and shows the
	 * muted icon; otherwise the cached percent is sent only when isSetNonZeroVolume is true, and
	 * the slider and icon are updated either way.
	 */
	private void updateVolumnControll(boolean isSetNonZeroVolume) {
		if (isSilent || volumnPercent <= 0) {
			long start = System.currentTimeMillis();
			playerHandler.setVolumePercent(0);
			Log.w("usetime", "playerHandler.setVolumePercent(0) -> " + (System.currentTimeMillis() - start));
			volumeProgress.setProgress(0);			
			volumnIcon.setBackgroundResource(R.drawable.btn_mute_pressed);
		} else {
			long start = System.currentTimeMillis();
			if(isSetNonZeroVolume){
				playerHandler.setVolumePercent(volumnPercent);
			}			
			Log.w("usetime", "playerHandler.setVolumePercent("+volumnPercent+") -> " + (System.currentTimeMillis() - start));
			volumeProgress.setProgress(volumnPercent);			
			volumnIcon.setBackgroundResource(R.drawable.btn_mute_common);
		}
	}
	
	@Override
	public void onError(PlayerHandler playerHandler, RendererQueueError error) {
		Log.e(TAG, "onError");
	}
	
	@Override
	public void onMetadataChange(PlayerHandler playerHandler, DataListItem DataListItem) {
		Log.d(TAG, "onMetadataChange DataListItem:" + DataListItem);
	}
	
	/**
	 * The values are stored in fields before UI_RUNNABLE is posted, so the runnable shows whatever
	 * the newest callback stored when it finally runs.
	 */
	@Override
	public void onPlayPositionChange(PlayerHandler playerHandler, final String currentPosition,	final String duration, final float percentComplete) {
		Log.i(TAG, "currentPosition>>>" + currentPosition + " duration>>>" + duration);
		this.currentPosition = currentPosition;
	    this.duration = duration;
	    progressPrecent = (int)percentComplete;
	    runOnUiThread(UI_RUNNABLE);
	    long currentTime = System.currentTimeMillis();
	    // Throttles button refreshes to one per 1.5 s: callbacks at T, T+400 ms and T+1600 ms
	    // refresh at T and T+1600 ms only.
	    if(currentTime - lastDisplayControlTime > LIMIT_lastDisplayControlTime){ 
	    	lastDisplayControlTime = currentTime;
	       runOnUiThread(new Runnable() {
	    	   public void run() {
	    		   displayControl();
	    	   }
	       });
	    }
	}
	
	/**
	 * When the device's title differs from the adapter's highlighted title, the highlighted item
	 * is played again through the share list controller. lastHandlePlayingSongName limits this to
	 * one attempt per distinct highlighted title, so a device that keeps disagreeing does not
	 * trigger repeated plays.
	 */
	private void checkAndUpdateCurrentPlayingTrack(){
		if(playerHandler != null && adapter != null ){
			ListItem item = playerHandler.getCurrentPlayMediaItemFromDevice();
			DataListItem dli = adapter.getPlaying();
			if(item != null && dli != null){
				String nameFromDevice = item.getProperty(Metadata.TITLE);
				String nameFromList = dli.getTitle();
				if(nameFromDevice != null && nameFromList != null){
					if(!nameFromDevice.equals(nameFromList)){
						Log.i(TAG, "checkAndUpdateCurrentPlayingTrack>>>different!nameFromDevice=" + nameFromDevice
								+ ";nameFromList=" + nameFromList);
						if(!nameFromList.equals(lastHandlePlayingSongName)){
							Log.i(TAG, "checkAndUpdateCurrentPlayingTrack>>>different!>>>setPlaying");
							lastHandlePlayingSongName = nameFromList;
							if(shareListController != null){
								shareListController.play(dli);
							}
						}
					}else{
						Log.i(TAG, "checkAndUpdateCurrentPlayingTrack>>>same song>>>nameFromDevice=" + nameFromDevice);
					}
				}
			}
		}
	}
	
	private void resetFindDurationTimeStatus(){
        isNeedDurationTime = true;
        findDurationTimeCount = 0;        
	}
	
	/**
	 * Valid means non-null and containing a digit 1 to 9 after trimming; "00:00:00" and "" are
	 * invalid, "00:03:25" is valid.
	 */
	private boolean isDurationTimeValid(String time){
		boolean result = false;
		if(time != null){
			String temp = time.toLowerCase().trim();
		      if(!temp.equals("")){
		    	   for(int i = 1; i <= 9; i++){
		    		   if(temp.contains(String.valueOf(i))){
		         		   result = true;
		        	       break;
		    		    }
		    	    }
		        }
		}
        return result;
	}
	
	/**
	 * The argument only has to be non-null; the value returned comes from the current queue item's
	 * duration metadata. It returns null when the gate is off, the argument, handler or item is
	 * null, or the metadata holds no nonzero digit.
	 */
	private String checkDurationTime(String time){
		String result = null;
		Log.i(TAG, "checkDurationTime>>>time="+time);
	    if(isNeedDurationTime){
		   if(time != null){
	    	   if(playerHandler != null){
	    		  ListItem item = playerHandler.getCurrentPlayMediaItem();
	    		  if(item != null){
	    			  String temp = item.getProperty(Metadata.RESOURCE_DURATION);
	    			  Log.i("time", "original time:" + temp);
	    			  result = null;
	    			  if(isDurationTimeValid(temp)){
	    				  // A 15-character value is cut to the eight characters at indexes 2 to 9;
	    				  // values of any other length are returned whole.
	    				  if(temp.length() == 15){
	    					  result = temp.substring(2, 10);
	    				  }else{
	    					  result = temp;
	    				  }
	    			  }	    			  
	    		  }
	    	   }
		   }	   
	    }
	    return result;
	}
	
	/**
	 * The state is handled on postHandler's thread. Only callbacks from the handler this panel is
	 * bound to change the play button, highlight and Wi-Fi setting, but prepareData runs for every
	 * callback.
	 */
	@Override
	public void onPlayStateChange(PlayerHandler playerHandler, final int playindex, final RendererPlayState newstate) {
		OurLog.info(TAG, "onPlayStateChange>>>playindex="+playindex+";newstate="+newstate);
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				OurLog.info(TAG, "onPlayStateChange>>>run >>>>playindex="+playindex+";newstate="+newstate);
				String status = "";
				int count = playerHandler.getIRenderer().getCount();
				status += "count=" + count;
				boolean isAutoPlay = playerHandler.getIRenderer().autoPlayEnabled();
				status += ";isAutoPlay=" + isAutoPlay;	
				// Paused or stopped clears the highlighted row and shows the play icon; stopped
				// also lets Wi-Fi go idle once no renderer in the application is playing, while
				// playing keeps it on.
				if(PlayerPanelController.this.playerHandler == playerHandler){
					OurLog.info(TAG, "onPlayStateChange>>>run >>>>playindex="+playindex+";equals;status>>> " + status);
					if (newstate.equals(RendererPlayState.RENDERER_PAUSED_PLAYBACK) ||	newstate.equals(RendererPlayState.RENDERER_STOPPED)) {
						isPlaying = false;
						playOrPause.setBackgroundResource(R.drawable.btn_player_play);
						adapter.updatePlaying(null);
						if (newstate.equals(RendererPlayState.RENDERER_STOPPED)) {
							if (myApplication != null && !myApplication.isAnyRendererPlaying()) {
								SimplyshareApplication.keepWifiAlwaysOn(false);
							}
						}
						MainActivity.getInstance().getHandler().sendEmptyMessage(6);
					} else if (newstate.equals(RendererPlayState.RENDERER_PLAYING)) {
						isPlaying = true;
						playOrPause.setBackgroundResource(R.drawable.btn_player_pause);
						MainActivity.getInstance().getHandler().sendEmptyMessage(6);
						SimplyshareApplication.keepWifiAlwaysOn(true);
					} else if (newstate.equals(RendererPlayState.RENDER_QUEUE_ITEM_REMOVED)) {
						ListItem item = playerHandler.getCurrentPlayMediaItemFromDevice();
						Log.v(TAG, "playing>>" + (item != null ? item.getProperty(Enums.Metadata.TITLE) : null));
						MainActivity.getInstance().getHandler().sendEmptyMessage(6);
					}
					// A negative index skips the button refresh here; prepareData below refreshes
					// them anyway.
					if(playindex >= 0){
						displayControl();
					}
				}
				prepareData();
				Log.d(TAG, "onPlayStateChange isPlaying="+isPlaying);
			}
		});
	}

	/**
	 * Callbacks from a handler other than the bound one are only logged; otherwise the whole panel
	 * is rebuilt on postHandler's thread.
	 */
	@Override
	public void onTrackChange(PlayerHandler playerHandler, final int playindex) {		
		Log.d(TAG, "onTrackChange playindex="+playindex);
		if(this.playerHandler != playerHandler){
			Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!onTrackChangethis.playerHandler!=playerHandler");
		}else{
            runOnUiThread(new Runnable() {				
				@Override
				public void run() {					
					prepareData();
				    displayControl();
				}
			});
		}
	}

	/**
	 * A percent of 0 or less is ignored, so a device-side mute leaves the slider and cached volume
	 * at their previous level.
	 */
	@Override
	public void onVolumeChange(PlayerHandler playerHandler, int percent) {
		Log.d(TAG, "onVolumeChange percent="+percent);
		if(percent > 0){
		   volumnPercent = percent;
		   drawVolume(volumnPercent);
		}
	}

	/**
	 * Only the slider is moved; the icon and silent flag are left as they are.
	 */
	protected void drawVolume(final int volume) {
		Log.i(TAG, "volume:"+volume);
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(volumeProgress != null){
				   volumeProgress.setProgress(volume);
				}
			}
		});
	}


	/**
	 * A click within 500 ms of the previous accepted or rejected click is dropped and restarts the
	 * timer, so steady rapid tapping is ignored until a 500 ms pause. Transport and mute buttons
	 * need a non-empty queue, while repeat, shuffle and remove-all are handled below even when it
	 * is empty.
	 */
	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - lastClickTime < 500) {
			lastClickTime = System.currentTimeMillis();
			Log.d(TAG, "click too quick !");
			return;
		}
		if (playerHandler == null) {
			return;
		}
		if (playerHandler.isEmptyQueue()) {
			Toast.makeText(playerPanelLayout.getContext(), playerPanelLayout.getResources().getString(R.string.player_empty), 200).show();
		} else {
			long start;
			switch (v.getId()) {
			case R.id.play_back:
				start = System.currentTimeMillis();
				MainActivity.getInstance().getHandler().sendEmptyMessage(5);	
				// Previous and next are not played at once: a message is queued for 400 ms later
				// and controlHandler drops any duplicates still queued when one fires.
				controlHandler.sendEmptyMessageDelayed(MSG_PREVIOUS, TIME_MSG_DELAY);
				Log.w("usetime", "playerHandler.playPrevious(); -> " + (System.currentTimeMillis() - start));
				break;
			case R.id.pause:
				if (isPlaying) {
					start = System.currentTimeMillis();
					playerHandler.pausePlayer();
					Log.w("usetime", "playerHandler.pausePlayer(); -> " + (System.currentTimeMillis() - start));
					isPlaying = false;
					playOrPause.setBackgroundResource(R.drawable.btn_player_play);

				} else {
					 start = System.currentTimeMillis();
					 // From a stopped state the queue is started with playPlayer; from a paused
					 // one it is resumed. The icon is switched at once rather than waiting for the
					 // state callback.
					 if (playerHandler.isStateStopped()) {
						 MainActivity.getInstance().getHandler().sendEmptyMessage(5);	
						 playerHandler.playPlayer();
					 } else {
						 playerHandler.resumePlayer();
					 }
					 Log.w("usetime", "playerHandler.resumePlayer(); -> " + (System.currentTimeMillis() - start));
					 isPlaying = true;
					 playOrPause.setBackgroundResource(R.drawable.btn_player_pause);
				}
				break;
			case R.id.stop:								
				MainActivity.getInstance().getHandler().sendEmptyMessage(5);
				playerHandler.stopPlayer();
				resetUI();
				setButtonState();
				break;
			case R.id.play_next:					
				MainActivity.getInstance().getHandler().sendEmptyMessage(5);
				start = System.currentTimeMillis();
				controlHandler.sendEmptyMessageDelayed(MSG_NEXT, TIME_MSG_DELAY);
				Log.w("usetime", "playerHandler.playNext(); -> " + (System.currentTimeMillis() - start));
				break;
			case R.id.volumnIcon:
				isSilent = !isSilent;
				updateVolumnControll();
				break;
			}
		}
		
		// Repeat asks the player to switch mode and updates the local flag and icon from the old
		// value; shuffle is deferred through controlHandler to ShuffleQueueAsynTask.
		switch (v.getId()) {
		case R.id.repeatImage:
			playerHandler.setRepeatMode(!isRepeat);
			setRepeat(!isRepeat);
			break;
		case R.id.randomImage:
			controlHandler.sendEmptyMessageDelayed(MSG_SHUFFLE, TIME_MSG_DELAY);
		}		
		
		// Clearing the adapter, stopping the player, recounting and resetting the panel happen in
		// this order so the count label reads zero before the panel is cleared; message 9 is then
		// sent to the main activity.
		if (v.getId() == R.id.sharelist_remove_all_btn || v.getId() == R.id.sharelist_remove_all_label) {
			adapter.clearList();			
			playerHandler.stopCurrentPlayer();
			updateTotalSongsCount();
			resetUI();
			MainActivity.getInstance().getHandler().sendEmptyMessage(9);
		}		
		
		
		Log.d(TAG, "onPlayStateChange isPlaying="+playerHandler.isPlaying());
		lastClickTime = System.currentTimeMillis();
	}

	/**
	 * Only the volume slider is handled here, because the position bar cannot be dragged. Any move
	 * to 0 mutes and any move above 0 unmutes, but the device is told only via volumeHandler after
	 * 700 ms.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar != playingProgress){
		   if (progress <= 0) {
			isSilent = true;
		   } else {
			isSilent = false;
		   }
			
		   if (isChangeVolumeWhenMoving) {
			if (fromUser) {
				int oldVolumnPercent = volumnPercent;
				volumnPercent = progress;
				boolean needUpdate = false;
				// An update is queued when the volume crosses zero or drifts more than 5 points
				// from the last queued level. Example: last queued 40, dragging to 44 queues
				// nothing, reaching 46 queues one and sets the reference to 46.
				if (oldVolumnPercent == 0 && progress > 0 || oldVolumnPercent > 0 && progress == 0) {
					needUpdate = true;
				} else if (progress - lastUpdateVolumnPercent > VOLUME_CHANGE_STEP || lastUpdateVolumnPercent - progress > VOLUME_CHANGE_STEP) {
					needUpdate = true;
				}
				if (needUpdate) {
					lastUpdateVolumnPercent = volumnPercent;
					volumeHandler.sendEmptyMessageDelayed(MSG_VOLUME_UPDATE, TIME_MSG_VOLUME_DELAY);
				}
			}
		   }			
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		default:
			break;
		}
	}
	
	public Bookmark getServer() {
		return server;
	}

	public Bookmark getRender() {
		return render;
	}
	
	/**
	 * Uses the adapter's item before the highlighted one; with none, nothing happens, which
	 * matches the previous button being disabled at index 0.
	 */
	public void playPreviousBySharelist() {
		if (shareListController != null && adapter != null) {
			DataListItem dli = adapter.getPreviousItemOfPlayingOne();
			if (dli != null) {
				shareListController.play(dli);
			}
		}
	}
	
	public void playNextBySharelist() {
		if (shareListController != null && adapter != null) {
			DataListItem dli = adapter.getNextItemOfPlayingOne();
			if (dli != null) {
				shareListController.play(dli);
			}
		}
	}	
	
	/**
	 * The shuffle and re-read of the queue run on a background thread, and the share list is
	 * emptied and refilled from the fetched queue so its order matches the shuffled queue.
	 */
	class ShuffleQueueAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			playerHandler.shuffleQueueSync();			
			Vector<DataListItem> queueList = playerHandler.fetchQueueList();
			shareListController.clearItems();			
			if (queueList != null) {
				for (DataListItem dli : queueList) {
					shareListController.addItemByData(dli);
				}
			}
			
			return null;
		}

		/**
		 * The adapter is notified only on the main thread after the list has been rebuilt, then
		 * the navigation buttons are recomputed for the new order.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter.notifyDataSetChanged();
			if (playerPanelLayout != null && playerPanelLayout.getContext() != null) {
				Toast.makeText(playerPanelLayout.getContext(), R.string.sharelist_shuffled, Toast.LENGTH_LONG).show();
			}
			displayControl();			
		}

	}	

	/**
	 * Share list changes only update the count label and navigation buttons; the current track
	 * display is left alone.
	 */
	@Override
	public void onUpdate(DataListItem item) {
		updateTotalSongsCount();
		displayControl();
	}

	@Override
	public void onPileItemsAddedFinished() {
		updateTotalSongsCount();
		displayControl();
	}
		
	/**
	 * Each handled message removes any copies still queued, so several delayed shuffle, previous
	 * or next requests of one kind collapse into a single action.
	 */
	private Handler controlHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			if(msg.what == MSG_SHUFFLE){
				controlHandler.removeMessages(msg.what);
				new ShuffleQueueAsynTask().execute();
			}else if(msg.what == MSG_PREVIOUS){
				controlHandler.removeMessages(msg.what);
				playPreviousBySharelist();
			}else if(msg.what == MSG_NEXT){
				controlHandler.removeMessages(msg.what);
				playNextBySharelist();
			}
		}
	};
	
	/**
	 * The first due volume message drops the rest and sends the cached percent at that moment, so
	 * a quick drag results in one device call with the latest level.
	 */
	private Handler volumeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_VOLUME_UPDATE) {
				volumeHandler.removeMessages(msg.what);
				if (playerHandler != null)
					updateVolumnControll();
			}
		}
	};	
	
	/**
	 * With two colons, a two-character leading field loses its first character and anything from
	 * the first dot on is dropped. Example: "00:03:25.000" becomes "0:03:25.000" and then
	 * "0:03:25". With fewer than two colons the text is returned untouched and untrimmed.
	 */
	private String formatTime(String timeText){
        if(timeText == null){
           return null;
        }
        String result = timeText;
        timeText = timeText.trim();
        int maoHao1 = timeText.indexOf(STR_MAO);
        if(maoHao1 != -1 ){
        	 int maoHao2 = timeText.indexOf(STR_MAO, (maoHao1 + 1));
 		if(maoHao2 != -1){
 		    String subText = timeText.substring(0, maoHao1);
 		   if(subText.length() == 2){
 			  result = timeText.substring(1);
 		   }
 		   int dian = result.indexOf(STR_DIAN);
  		   if(dian != -1){
  			  result = result.substring(0, dian);
   		    }
 	     }
        }
        return result;
	}
}
