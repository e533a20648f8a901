/*
 * Holds process-wide state for the app: the list of renderer/server device pairs, one
 * ShareListController per paired renderer (kept in a static map keyed by the renderer bookmark
 * string), cached track lists per server, a single progress dialog, and the system Wi-Fi sleep
 * policy. Play requests look up the renderers paired with an item's server and then fetch their
 * controllers from the map, so addControllerList must run after the pairs are set.
 * keepWifiAlwaysOn is static and acts only after onCreate has stored the instance.
 * showProgressDialog shows nothing until setDialogContext has supplied a context.
 */
package com.philips.simplyshare;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.philips.airstudio.R;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.db.FileDB;
import com.philips.speakers.service.WifiService;
import com.philips.twonky.pojo.DataListItem;
import com.philips.twonky.pojo.DevicePair;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Global data class and instances pool manager
 */
public class SimplyshareApplication extends Application {
	private static final int MSG_KEEP_WIFI = 10;
	private static final int MSG_DONT_KEEP_WIFI = 11;
	private static final String TAG = "SimplyshareApplication";
	/**
	 * 3*60*1000 = 180000 ms, so the Wi-Fi sleep policy is restored three minutes after a release
	 * request.
	 */
	private static final long TIME_DELAY_CONTROL_WIFI_POLICY = 3*60*1000;
	/**
	 * Set in onCreate from the display pixel format. It is static, so it can be read without a
	 * reference to the application.
	 */
	public static boolean mHighQuality = false;
	/**
	 * Assigned in onCreate. Until then keepWifiAlwaysOn does nothing.
	 */
	private static SimplyshareApplication instance = null;
	/**
	 * Static and keyed by the renderer bookmark's toString, so there is at most one controller per
	 * renderer, whichever server it was created with.
	 */
	private static final HashMap<String, ShareListController> shareListControllerList = new HashMap<String, ShareListController>();
	private ArrayList<DevicePair> pairs = new ArrayList<DevicePair>();
	/**
	 * Keyed by the server bookmark's toString.
	 */
	private HashMap<String, LinkedList<DataListItem>> serverTrack;
	private Bitmap bitmap;
	/**
	 * Must be set through setDialogContext before showProgressDialog can create a dialog.
	 */
	private Context context;
	private Locale config;

	private WifiService mWifiService;

	private boolean isFoundPhilipsDevices;
	private boolean setupFoundPhilipsDevices;

	private boolean isLogined = false;

	private ActivityManager mActivityManager;
	private List<ActivityManager.RunningAppProcessInfo> processInfoList;

	public void setDialogContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		android.util.Log.i(TAG, "onCreate");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenFormat = wm.getDefaultDisplay().getPixelFormat();
		// The 32-bit formats and the 24-bit RGB_888 format count as high quality. Every other
		// format leaves the flag false.
		if((screenFormat == PixelFormat.RGBX_8888) || (screenFormat == PixelFormat.RGBA_8888) || (screenFormat == PixelFormat.RGB_888)) {
			android.util.Log.d(TAG, "screenFormat : " + screenFormat + ", decode and rendering in 8888");
			mHighQuality = true;
		} else {
			mHighQuality = false;
		}
		
		serverTrack = new HashMap<String, LinkedList<DataListItem>>();
		// Starts true on each launch; only setSetupFoundPhilipsDevices changes it.
		setupFoundPhilipsDevices = true;
		super.onCreate();
		// Publishes the instance only after super.onCreate, so static callers see a fully created
		// application.
		this.instance = this;
	}

	public Drawable getQualityBackgound(int resources) {
		// The bitmap is decoded once and cached, so later calls ignore their argument. Calling
		// with resource A and then resource B returns A's image both times, each time wrapped in a
		// new drawable.
		if(bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 together with inScaled false decodes at full colour depth and at the
			// resource's own pixel size, whatever the screen density.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			bitmap = BitmapFactory.decodeResource(getResources(), resources, options);
		}

		return new BitmapDrawable(bitmap);
	}

	/**
	 * This method adds the media item to all the renderers paired with its server and plays it immediately
	 * 
	 * @param mediaItem
	 *            : This parameter is where we get the data.
	 */
	public void addAndPlayAll(DataListItem mediaItem) {
		// The codes 2, 5 and 3 are interpreted by MainActivity's handler. Here 2 is sent after 200
		// ms when there are no pairs at all, and 5 is sent at once when pairs exist.
		if (null == pairs || 0 == pairs.size()) {
			MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(2, 200);
			return;
		}

		MainActivity.getInstance().getHandler().sendEmptyMessage(5);
		Enums.Bookmark serverBookmark = mediaItem.getListItem().getParentDevice();
		// Matches pairs by comparing the server bookmark strings.
		ArrayList<DataListItem> renderList = getRendersByServerBookmark(serverBookmark);
		if (null == renderList || 0 == renderList.size()) {
			MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(3, 200);
			return;
		}

		// Each renderer paired with the item's server receives the item. This relies on
		// addControllerList having registered a controller for every such renderer.
		for (DataListItem render : renderList) {
			getShareListController(render.getListItem().getBookmark(), serverBookmark).addAndPlayFirst(mediaItem);
		}
	}

	/**
	 * Adds the media item to the renderer of the last device pair made with its server and plays it immediately
	 * 
	 * @param mediaItem
	 */
	public void addAndPlayLast(DataListItem mediaItem) {
		if (null == pairs || 0 == pairs.size()) {
			MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(2, 200);
			return;
		}

		MainActivity.getInstance().getHandler().sendEmptyMessage(5);
		Enums.Bookmark serverBookmark = mediaItem.getListItem().getParentDevice();
		ArrayList<DataListItem> renderList = getRendersByServerBookmark(serverBookmark);
		// As in addAndPlayAll, message 3 when no renderer is paired with the item's server.
		if (0 == renderList.size()) {
			MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(3, 200);
			return;
		}
		// Picks the renderer of the last matching pair in list order. With pairs [R1-S, R2-S] and
		// an item from server S, only R2 plays it.
		getShareListController(renderList.get(renderList.size() - 1).getListItem().getBookmark(), serverBookmark).addAndPlayFirst(
				mediaItem);
	}

	/**
	 * The lookup uses only the renderer bookmark string and returns null when no controller has
	 * been registered for it.
	 */
	public ShareListController getShareListController(Enums.Bookmark renderBookmark, Enums.Bookmark serverBookmark) {
		return shareListControllerList.get(renderBookmark.toString());
	}

	/**
	 * Creates a controller only for renderers that have none yet, and keeps existing controllers.
	 * A renderer paired with two servers therefore gets the server of the first pair met in list
	 * order.
	 */
	public void addControllerList() {
		for (DevicePair dp : pairs) {
			DataListItem render = dp.getRender();
			DataListItem server = dp.getServer();
			if (indexOfRenderList(render) < 0) {
				Enums.Bookmark renderBm = render.getListItem().getBookmark();
				Enums.Bookmark serverBm = server.getListItem().getBookmark();

				ShareListController controller = new ShareListController(this, renderBm, serverBm);
				shareListControllerList.put(renderBm.toString(), controller);
			}
		}
	}

	/**
	 * Clears the pairs and every controller. Cached server tracks are kept.
	 */
	public void removeAllControllerList() {
		if(pairs != null) 		pairs.clear();
		if(shareListControllerList != null)	shareListControllerList.clear();
	}
	
	/**
	 * Drops the controllers whose renderer no longer appears in any pair. Keys are collected
	 * first, because removing from the map while iterating its keySet would throw
	 * ConcurrentModificationException.
	 */
	public void removeControllerList() {
		Set<String> keySet = shareListControllerList.keySet();
		ArrayList<String> keyBeRemoved = new ArrayList<String>();
		
		for (String key : keySet){
			if(indexOfControllerList(key) < 0){
				keyBeRemoved.add(key);
			}
		}
		for(String key : keyBeRemoved){
			shareListControllerList.remove(key);
			Log.d(TAG, "remove bm=" + key + ";this=" + this);
		}
			
	}

	/**
	 * Returns the renderer key's position in HashMap iteration order, which has no fixed meaning;
	 * callers use only its sign. Any exception, for example from a null item, yields -1.
	 */
	private int indexOfRenderList(DataListItem data) {
		try{
			Enums.Bookmark dataBm = data.getListItem().getBookmark();
			Set<String> keySet = shareListControllerList.keySet();
			int i = 0;
			for (String key : keySet) {
				if (!key.equals(dataBm.toString())) {
					i++;
					continue;
				}
				return i;
			}
			return -1;			
		}catch(Exception e){
			e.printStackTrace();
		}

		return -1;
	}
	

	/**
	 * Returns the index of the first pair whose renderer bookmark string equals key. It returns -1
	 * when there is no match or when any exception occurs.
	 */
	private int indexOfControllerList(String key) {
		try{
			int i = 0;
			for (DevicePair dp : pairs) {
				DataListItem render = dp.getRender();
				String bm = render.getListItem().getBookmark().toString();
				if (!bm.equals(key)) {
					i++;
					continue;
				}
				return i;
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * @return the pairs
	 */
	public ArrayList<DevicePair> getConnections() {
		// Returns the live list itself, so a caller's changes alter this state directly.
		return pairs;
	}

	/**
	 * @param pairs
	 *            the pairs to set
	 */
	public void setConnections(ArrayList<DevicePair> pairs) {
		// Only replaces the list reference. Controllers follow the change only when
		// addControllerList and removeControllerList are called.
		this.pairs = pairs;
	}

	public ArrayList<DataListItem> getRendersByServer(DataListItem serverData) {
		ArrayList<DataListItem> list = new ArrayList<DataListItem>();
		for (DevicePair connections : pairs) {
			// Uses DataListItem.equals, unlike getRendersByServerBookmark, which compares bookmark
			// strings.
			if (connections.getServer().equals(serverData)) {
				list.add(connections.getRender());
			}
		}

		return list;
	}

	public ArrayList<DataListItem> getRendersByServerBookmark(Enums.Bookmark serverBookmark) {
		ArrayList<DataListItem> list = new ArrayList<DataListItem>();
		for (DevicePair connections : pairs) {
			Enums.Bookmark serverBm = connections.getServer().getListItem().getBookmark();
			if (!(serverBm.toString().equals(serverBookmark.toString()))) {
				continue;
			}
			
			list.add(connections.getRender());
		}

		return list;
	}

	/**
	 * The first matching pair wins, and the method returns null when the renderer is unpaired.
	 */
	public DataListItem getServerByRender(DataListItem renderData) {
		for (DevicePair connections : pairs) {
			if (connections.getRender().equals(renderData)) {
				return connections.getServer();
			}
		}

		return null;
	}

	public DataListItem getRendererInDevicePairs(Enums.Bookmark bookmark) {
		for (DevicePair connections : pairs) {
			if (connections.getRender().equalsBookmark(bookmark)) {
				return connections.getRender();
			}
		}

		return null;
	}

	public boolean isRendererInDevicePairs(Enums.Bookmark bookmark) {
		return (getRendererInDevicePairs(bookmark) != null);
	}
	
	/**
	 * Returns true as soon as a paired renderer is active and either playing or paused. Any
	 * exception stops the scan and yields false, even if a later pair is playing.
	 */
	public boolean isAnyRendererPlaying(){
		 IRenderer irenderer;
		 try{
			 for (DevicePair connection :  pairs){
				 Enums.Bookmark bkrenderer = connection.getRender().getListItem().getBookmark();
				 irenderer = TwonkySDK.rendererMgr.getRenderer(bkrenderer, Enums.QueueType.UNKNOWN);
				 if(irenderer.isActive()){
					 IRenderer.RendererPlayState rendererState = irenderer.getRendererState();
					 // For enum constants, compareTo returning 0 means they are the same constant.
					 if ((rendererState.compareTo(IRenderer.RendererPlayState.RENDERER_PLAYING)== 0) || (rendererState.compareTo(IRenderer.RendererPlayState.RENDERER_PAUSED_PLAYBACK) == 0)){
						 return true;
					 }
				 }
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 
		 return false;
	}

	public WifiService getWifiService() {
		// Created lazily on first use and reused afterwards.
		if(mWifiService == null)
			mWifiService = new WifiService(this);
		
		return mWifiService;
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	public void killprocess(){
	  	mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	 	processInfoList = mActivityManager.getRunningAppProcesses(); //get run process list  
	 
	  
	 	// Kills every running process whose name matches. Android lets killProcess end only
	 	// processes the caller may kill, such as those sharing its user ID.
	 	for(int i = 0;i < processInfoList.size();i ++){  
			//find the process need kill
	 		if(processInfoList.get(i).processName.equals("com.pv.tmslib.TwonkyMobileService")){
				System.out.println("processName:" + processInfoList.get(i).processName);
				android.os.Process.killProcess(processInfoList.get(i).pid);
			}
		}
	}
	
	private ProgressDialog progressDialog;
	public void showProgressDialog(boolean isWithText) {
		// The dialog is built only once, and only when a context is set. Later calls just change
		// its message.
		if (progressDialog == null && context != null) {
			progressDialog = new ProgressDialog(context, R.style.loading_dialog) {

				@Override
				public boolean onKeyUp(int keyCode, KeyEvent event) {
					return super.onKeyUp(keyCode, event);
				}
			};
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Log.i(TAG, "showProgressDialog>>111>isWithText="+isWithText);
			// An empty message is shown when isWithText is false.
			progressDialog.setMessage(isWithText?context.getString(R.string.list_too_long):"");
			progressDialog.show();
		}
		
		// Also runs straight after creation, so a new dialog has its message set twice.
		if (progressDialog != null && context != null) {
			Log.i(TAG, "showProgressDialog>>222>isWithText="+isWithText);
			progressDialog.setMessage(isWithText?context.getString(R.string.list_too_long):"");
		}
	}

	public void dismissProgressDialog() {
		// Clearing the reference makes the next showProgressDialog build a fresh dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public boolean isFoundPhilipsDevices() {
		Log.i(TAG, "isFoundPhilipsDevices:" + isFoundPhilipsDevices);
		return isFoundPhilipsDevices;
	}

	public void setFoundPhilipsDevices(boolean isFoundPhilipsDevices) {
		this.isFoundPhilipsDevices = isFoundPhilipsDevices;
	}
	public boolean isSetupFoundPhilipsDevices() {
		return setupFoundPhilipsDevices;
	}

	public void setSetupFoundPhilipsDevices(boolean setupFoundPhilipsDevices) {
		this.setupFoundPhilipsDevices = setupFoundPhilipsDevices;
	}
	
	public void addServerTrack(Enums.Bookmark server, LinkedList<DataListItem> data){
		Log.i(TAG, "addServerTrack: " + server);
		// Recreated when null, although onCreate already creates it.
		if(serverTrack == null){
			serverTrack = new HashMap<String, LinkedList<DataListItem>>();
		}
		// Null or empty lists are ignored, so any earlier list stored for that server stays in
		// place.
		if(data!=null && data.size()>0){
			Log.i(TAG, "put data size:"+data.size());
			serverTrack.put(server.toString(),data);
		}
	}
	
	public LinkedList<DataListItem> getServerTrack(Enums.Bookmark server){
		Log.i(TAG, "getServerTrack: " + server);
   		if(serverTrack == null){
			Log.i(TAG, "serverTrack == null");
			return null;
		}
   		// Returns null when nothing is cached for this server.
   		return serverTrack.get(server.toString());
	}
	
	public void cleanServerTrack(){
		if(serverTrack != null)	serverTrack.clear();
	}

    public void saveLocale(Locale config) {
        this.config = config;
    }

    public Locale getLocale() {
        return this.config;
    }

    public void saveLastDevicePair(String rBookmark, String sBookmark) {
        // FileDB.init is called before each use of getInstance.
        FileDB.init(getApplicationContext());
        Log.i(TAG, "rBookmark:" + rBookmark);
        Log.i(TAG, "pBookmark:" + sBookmark);
        FileDB.getInstance().saveLastDevicePair(rBookmark, sBookmark);
    }

    public void removeSavedLastDevicePair(String rBookmark, String sBookmark) {
        FileDB.init(getApplicationContext());
        FileDB.getInstance().removeSavedLastDevicePair(rBookmark, sBookmark);
    }

    /***
	 * when any perform triggers the data transmission or screen on, 
	 * the wifi should stay on 
	 */
	private Handler handoverWifiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Both codes end in setWifiAlwaysOn on the looper of the thread that created this
			// object. Other codes are ignored.
			switch(msg.what){
			case MSG_KEEP_WIFI:
				setWifiAlwaysOn(true);
				break;
			case MSG_DONT_KEEP_WIFI:
				setWifiAlwaysOn(false);
				break;
			}
		}
	};
	/**
	 * A keep request cancels any pending keep or release and applies keep immediately. A release
	 * request is delayed 180000 ms and is not queued twice. A release at t=0 followed by a keep at
	 * t=60 s cancels the release. Two releases at t=0 and t=90 s give a single release at t=180 s.
	 */
	public static void keepWifiAlwaysOn(boolean isKeep) {
		Log.i(TAG, "keepWifiAlwaysOn>>>isKeep=" + isKeep);
		if(instance != null){
			if(isKeep){
				instance.handoverWifiHandler.removeMessages(MSG_DONT_KEEP_WIFI);
				instance.handoverWifiHandler.removeMessages(MSG_KEEP_WIFI);
				instance.handoverWifiHandler.sendEmptyMessage(MSG_KEEP_WIFI);
			}else{
				if(!instance.handoverWifiHandler.hasMessages(MSG_DONT_KEEP_WIFI)){
					instance.handoverWifiHandler.sendEmptyMessageDelayed(MSG_DONT_KEEP_WIFI, TIME_DELAY_CONTROL_WIFI_POLICY);
				}
			}
		}
	}

	private void setWifiAlwaysOn(boolean iskeep) {
		Log.i(TAG, "setWifiAlwaysOn>>>iskeep=" + iskeep);
		// Writes NEVER to keep Wi-Fi awake, otherwise DEFAULT, into the system settings.
		Settings.System.putInt(super.getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, iskeep?Settings.System.WIFI_SLEEP_POLICY_NEVER:Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		
		try{
			// Reads the value back only so it can be logged. A failure there is logged and
			// otherwise ignored.
			int value = Settings.System.getInt(super.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
			Log.i(TAG, "setWifiAlwaysOn>>>iskeep=" + iskeep+";changed value="+value);
		}catch (Exception e) {
			Log.e(TAG, "setWifiAlwaysOn>>>e="+e.toString());
		}
	}
}
