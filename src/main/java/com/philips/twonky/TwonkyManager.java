/*
 * Singleton that loads the Twonky SDK on a background thread, tracks media servers and renderers
 * found on the network, remembers the chosen server and renderer across launches, and configures
 * the device's own local media server with the folders and media types to share. Callers use
 * getInstance, then setContext (which fixes the context and resolves the share folders),
 * setDeviceHandler, then initTwonkyManager. The ServiceLoader then calls onServicesLoaded or
 * onServicesFailed, each of which posts a result code to the devices handler. Most shared state is
 * static: the context, the loader, the current selections, the share-folder arrays and the
 * local-server ready flag. When registerFullSharableLocalServerNotifications is called, it hooks a
 * server observer. That observer's scan and start callbacks rewrite share settings, rename the
 * server, clear or set the ready flag and send broadcasts, while a 20-second timer reports failure
 * if startup stalls.
 */
package com.philips.twonky;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.SettingsProxy;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.listenter.DevicesListener;
import com.philips.twonky.provider.PhilipsIconProvider;
import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.server.LocalShareSettings;
import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class TwonkyManager implements ServiceLoader.Listener {
	public static final String TAG = "TwonkyManager";
	public final static String BROADCAST_LOCAL_SERVER_FAIL = "BROADCAST_LOCAL_SERVER_FAIL";

	/**
	 * Message codes posted to devicesHandler: ONLOAD after the SDK services load, ONFAIL when
	 * loading fails.
	 */
	public static final int TWONKYMANAGER_SERVICELOADER_ONLOAD = 1;
	public static final int TWONKYMANAGER_SERVICELOADER_ONFAIL = 2;
	public static final int TWONKYMANAGER_LOCALSERVER_SCANSTART = 3;
	/**
	 * Event codes for updateDevice; only LOST and FOUND change the device lists, while UPDATE
	 * falls to the default case and is ignored.
	 */
	public static final int DeviceObserver_LOST = 1;
	public static final int DeviceObserver_FOUND = 2;
	public static final int DeviceObserver_UPDATE = 3;

	public static final boolean isAllowLocalPlayer = false;

	private static final boolean isCheckLocalServerTimeOut = true;
	private static final long LIMIT_TIMEOUT = 20 * 1000;
	/**
	 * What codes for timeOutHandler: MSG_STARTING arms the timer, and MSG_FAIL, delivered 20
	 * seconds later unless cancelled, broadcasts BROADCAST_LOCAL_SERVER_FAIL.
	 */
	private static final int MSG_STARTING = 10;
	private static final int MSG_FAIL = 11;

	private static final boolean isChangeLocalName = true;

	private static final boolean isSetCustomDirectory = true;

	/**
	 * SharedPreferences file and keys that persist the selected server and renderer as bookmark
	 * strings plus device names, so the getters can restore them after a restart.
	 */
	private static final String DEVICE_PREFERENCES = "TwonkyDevicePreferences";
	private static final String CURRENT_SERVER_BOOKMARK = "CurrentServerBookmark";
	private static final String CURRENT_SERVER_NAME = "CurrentServerName";
	private static final String CURRENT_RENDERER_BOOKMARK = "CurrentRendererBookmark";
	private static final String CURRENT_RENDERER_NAME = "CurrentRendererName";

	private static TwonkyManager instance = null;
	private static ServiceLoader mLoader;
	private static Context mContext;
	/**
	 * Observers told of every renderer change by setCurrentRenderer; the copy-on-write set ignores
	 * duplicate adds and lets an observer add or remove itself while being notified.
	 */
	private static Set<Observer> mObservers = new CopyOnWriteArraySet<Observer>();

	private static final long CHECK_INTERVAL = 1 * 1000;

	static private String localPlayerAvName = "My Phone";

	static private String localPlayerPhotoName = "My Photo";

	public static final String BROADCAST_SCAN_COMPLETED = "com_philips_twonky_scan_completed";

	/**
	 * Root of external storage, read once when the class loads; every candidate share folder is
	 * built from it.
	 */
	private static final String SdCardPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Requested share folders. This starts as a fixed list of common media folder names.
	 * setContext may replace it with every top-level folder on storage, and
	 * refreshShareDirectories replaces it with the folders ticked in the ContentFolder2
	 * preferences.
	 */
	private static String[] shareDirectoriesRequest = { SdCardPath + "/media",
			SdCardPath + "/Movies", SdCardPath + "/Music",
			SdCardPath + "/Pictures", SdCardPath + "/gallery",
			SdCardPath + "/photo", SdCardPath + "/photos",
			SdCardPath + "/Video", SdCardPath + "/Videos",
			SdCardPath + "/My Photos", SdCardPath + "/My Pictures",
			SdCardPath + "/My Videos", SdCardPath + "/ReceivedFiles",
			SdCardPath + "/Downloads",
			SdCardPath + "/Camera",
			SdCardPath + "/DCIM",
			SdCardPath + "/Download",
			SdCardPath + "/sdcard",
			SdCardPath + "/extStorages"
			};

	/**
	 * Folders actually applied to the local server, spelled as they are on disk; null means none
	 * were ticked, so the server is given no shares. After refreshShareDirectories it is the same
	 * array object as shareDirectoriesRequest.
	 */
	private static String[] shareDirectories = shareDirectoriesRequest;

	/**
	 * Set after a completed scan finds the shares already correct (or, without preselection, after
	 * any completed scan); cleared on scan start, on start under preselection, and by restart and
	 * share updates.
	 */
	private static boolean isLocalServerReady = false;

	/**
	 * Lock held by the init thread around the SDK load.
	 */
	private Object obj = new Object();

	/**
	 * Optional listener told of each server (flag true) and renderer (flag false) that is found,
	 * lost or reports an error.
	 */
	private DevicesListener deviceListener = null;

	public void setDeviceListener(DevicesListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	private static Handler devicesHandler;

	public void setDeviceHandler(Handler devicesHandler) {
		// Null is ignored, so a handler once set can be replaced but not cleared. onServicesLoaded
		// and onServicesFailed post to it without a null check, so it must be set before
		// initTwonkyManager.
		if (devicesHandler != null) {
			TwonkyManager.devicesHandler = devicesHandler;
		}
	}

	/**
	 * Devices seen so far: servers in serviceList and renderers in renderList. Both stay null
	 * until the first matching device event, so their getters can return null.
	 */
	private LinkedList<ListItem> renderList, serviceList;

	/**
	 * Returns the list for the given device kind, creating it on first use.
	 */
	private LinkedList<ListItem> getUpdateList(boolean isService) {
		LinkedList<ListItem> linkedList;
		if (isService) {
			if (serviceList == null) {
				serviceList = new LinkedList<ListItem>();
			}
			linkedList = serviceList;

		} else {
			if (renderList == null) {
				renderList = new LinkedList<ListItem>();
			}
			linkedList = renderList;
		}
		return linkedList;
	}

	/**
	 * Applies a device event to the matching list. A lost device is removed by ListItem equality;
	 * a found one is appended without a check, so a device reported twice appears twice.
	 */
	private void updateDevice(boolean isService, int what, ListItem newItem) {
		Log.i(TAG, "updateDevice");
		switch (what) {
		// device lost
		case DeviceObserver_LOST:
			getUpdateList(isService).remove(newItem);
		
			break;
		// device found
		case DeviceObserver_FOUND:

			getUpdateList(isService).add(newItem);
			
			
			break;
		default:
			break;
		}

	}

	/**
	 * False whenever the SDK is not loaded, since TwonkySDK.localServer is only queried after the
	 * load.
	 */
	public boolean isStartLocalService() {
		boolean b = false;
		if (isLoaded()) {
			b = TwonkySDK.localServer.isRunning();
		}
		return b;
	}

	/**
	 * Server observer: passes each found or lost event to deviceListener with true, then mirrors
	 * it into serviceList; errors are logged and forwarded only.
	 */
	private Devices.DeviceObserver mServerObserver = new Devices.DeviceObserver() {
		public void onDeviceUpdated(ListItem device) {
			updateDevice(true, DeviceObserver_UPDATE, device);

		}

		public void onDeviceFound(ListItem device) {
			if (deviceListener != null) {
				deviceListener.onDeviceFound(device, true);
			}
			updateDevice(true, DeviceObserver_FOUND, device);
		
		}

		public void onDeviceLost(ListItem device) {
			if (deviceListener != null) {
				deviceListener.onDeviceLost(device, true);
			}
			updateDevice(true, DeviceObserver_LOST, device);

		}

		public void onError(Throwable err) {
			OurLog.error("TwonkyManager", err.toString());
			if (deviceListener != null) {
				deviceListener.onError(err, true);
			}
		}
	};

	/**
	 * Renderer counterpart of mServerObserver, passing false to deviceListener and updating
	 * renderList.
	 */
	private Devices.DeviceObserver mRendererObserver = new Devices.DeviceObserver() {
		public void onDeviceUpdated(ListItem device) {
			updateDevice(false, DeviceObserver_UPDATE, device);

		}

		public void onDeviceFound(ListItem device) {
			if (deviceListener != null) {
				deviceListener.onDeviceFound(device, false);
			}
			updateDevice(false, DeviceObserver_FOUND, device);

		}

		public void onDeviceLost(ListItem device) {
			if (deviceListener != null) {
				deviceListener.onDeviceLost(device, false);
			}
			updateDevice(false, DeviceObserver_LOST, device);

		}

		public void onError(Throwable err) {
			OurLog.error("TwonkyManager", err.toString());
			if (deviceListener != null) {
				deviceListener.onError(err, false);
			}
		}
	};

	public static TwonkyManager getInstance() {
		if (instance == null) {
			instance = new TwonkyManager();
		}
		return instance;
	}

	/**
	 * Cached current selections; null until chosen, or until lazily restored from
	 * DEVICE_PREFERENCES by the getters.
	 */
	private static ListItem mCurrentServer;
	private static ListItem mCurrentRenderer;

	/**
	 * Only the first call takes effect; later calls are ignored even with another context. Without
	 * preselection, the request list is first widened to every top-level folder on storage.
	 * refreshShareDirectories then merges it with the saved folder choices.
	 */
	public void setContext(Context ctx) {
		if (mContext == null) {
			mContext = ctx;
			if (isPreselectFolders() == false) {
				initShareDirectoriesRequest2AllFolders();
			}

			refreshShareDirectories();

		}
	}

	/**
	 * Replaces shareDirectoriesRequest with the absolute path of each directory directly under
	 * SdCardPath. If storage is not mounted, the listing returns null or there are no folders, the
	 * fixed default list is kept.
	 */
	private void initShareDirectoriesRequest2AllFolders() {
		if (isExternalMemoryAvailable()) {
			File file = new File(SdCardPath);
			File[] folders = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if (folders != null && folders.length > 0) {
				shareDirectoriesRequest = new String[folders.length];
				for (int i = 0; i < folders.length; i++) {
					shareDirectoriesRequest[i] = folders[i].getAbsolutePath();
				}
			}
		}
	}

	private static boolean isExternalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Size in bytes is block count times block size. For example, 4,194,304 blocks of 4096 bytes
	 * give 17,179,869,184 bytes, exactly 16 GiB. Returns 0 when storage is not mounted.
	 */
	private static long getTotalExternalMemorySize() {
		long totalSize = 0;
		if (isExternalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalSize = totalBlocks * blockSize;
		}
		return totalSize;
	}

	/**
	 * When true, the app shares only chosen folders and watches local-server startup with the
	 * timeout and the directory checks. When false, scans only sync the server name.
	 */
	private boolean isPreselectFolders = false;

	/**
	 * @return the isPreselectFolders
	 */
	public boolean isPreselectFolders() {
		return isPreselectFolders;
	}

	/**
	 * @param isPreselectFolders
	 *            the isPreselectFolders to set
	 */
	public void setPreselectFolders(boolean isPreselectFolders) {
		this.isPreselectFolders = isPreselectFolders;
	}

	/**
	 * Default media types for shares, used when SettingsProxy holds no value; the constructor
	 * switches all three on for large storage.
	 */
	public static boolean DEFAULT_isShareMusic = true;
	public static boolean DEFAULT_isSharePhoto = false;
	public static boolean DEFAULT_isShareVideo = false;

	/**
	 * Chooses preselection from storage size. Above 16 GiB (strictly greater), folders are not
	 * preselected and music, photo and video all default on. At or below it, for example on an 8
	 * GiB card, preselection is on and only music defaults on. Runs on the first getInstance,
	 * before any context is set.
	 */
	private TwonkyManager() {
		long GIGA_BYTE = (long) 1024 * 1024 * 1024;
		long LIMIT_MEMORY_SIZE = GIGA_BYTE * 16;
		long totalMemorySize = getTotalExternalMemorySize();
		Log.i(TAG, TAG + ">>>totalMemorySize=" + totalMemorySize);
		Log.i(TAG, TAG + ">>>      limitSize=" + LIMIT_MEMORY_SIZE);
		if (totalMemorySize > LIMIT_MEMORY_SIZE) {
			isPreselectFolders = false;
			DEFAULT_isShareMusic = true;
			DEFAULT_isSharePhoto = true;
			DEFAULT_isShareVideo = true;
			Log.i(TAG, TAG + ">>>isPreselectFolders=" + isPreselectFolders);
		} else {
			isPreselectFolders = true;
		}

	}

	/**
	 * Init thread started by initTwonkyManager.
	 */
	Thread thread1;

	/**
	 * Requires setContext first, since FileDB and the loader both use mContext. The work runs on a
	 * new thread, so loading the SDK does not block the caller; if the SDK is already loaded, the
	 * thread does nothing.
	 */
	public void initTwonkyManager() {
		FileDB.init(mContext);
		thread1 = new Thread() {
			public void run() {
				// Load and initialize the twonky sdk
				if (!TwonkySDK.isLoaded()) {
					synchronized (obj) {
						OurLog.info(TAG,
								"startUp Local Server:"
										+ FileDB.getInstance().isFlagPassed(
												"isSetting.db", true));
						// When the FileDB flag for isSetting.db passes, local server startup data
						// is registered before load() is called, so it is in place when the loader
						// brings the services up.
						if (FileDB
								.getInstance()
								.isFlagPassed(
										"isSetting.db",
										true)) {
							startUpLocalServer();

						}

					
						// The loader reports back through onServicesLoaded or onServicesFailed on
						// this object.
						mLoader = new ServiceLoader(mContext,
								TwonkySDK.class);
						mLoader.load(TwonkyManager.this);
				
						
					}
				}
			};
		};
		thread1.start();
	}

	/**
	 * With preselection, restarts the 20-second failure timer; stale messages are removed first,
	 * so only one MSG_FAIL can be pending. An IllegalStateException from registering the startup
	 * data is logged, and the init thread goes on to load the SDK.
	 */
	private void startUpLocalServer() {
		OurLog.info(TAG, "startUpLocalServer");
		try {
			if (isPreselectFolders()) {
				cancelTimeOutCounter();
				timeOutHandler.sendEmptyMessage(MSG_STARTING);
			}

			TwonkySDK.startupData().put(
					TwonkySDK.ServiceID.LOCAL_SERVER,
					new LocalServer.StartupData(
							R.string.supported_server_languages));


		} catch (IllegalStateException e) {
			Log.e(TAG, "##" + TAG + " IllegalStateException");
			e.printStackTrace();
			
		}
	}

	private static void initLocalPlayerData() {

	}

	/**
	 * The old queue is stopped before its contents are imported into the new one.
	 */
	public static void transferQueue(IRenderer oldQ, IRenderer newQ) {

		oldQ.stop(false);
		newQ.importQueue(oldQ, true, false);
	}

	/**
	 * Rebuilds the persisted bookmark with Enums.createBookmark, or returns null if none was
	 * saved. Needs mContext, so setContext must have run; the other saved-value getters share this
	 * rule.
	 */
	public static Enums.Bookmark getSavedServerBookmark() {
		String savedServerBookmark = mContext.getSharedPreferences(
				DEVICE_PREFERENCES, Context.MODE_PRIVATE).getString(
				CURRENT_SERVER_BOOKMARK, null);
		return savedServerBookmark != null ? Enums
				.createBookmark(savedServerBookmark) : null;
	}

	public static String getSavedServerName() {
		String savedServerName = mContext.getSharedPreferences(
				DEVICE_PREFERENCES, Context.MODE_PRIVATE).getString(
				CURRENT_SERVER_NAME, null);
		return savedServerName != null ? savedServerName : null;
	}

	public static Enums.Bookmark getSavedRendererBookmark() {
		String savedRendererBookmark = mContext.getSharedPreferences(
				DEVICE_PREFERENCES, Context.MODE_PRIVATE).getString(
				CURRENT_RENDERER_BOOKMARK, null);
		return savedRendererBookmark != null ? Enums
				.createBookmark(savedRendererBookmark) : null;
	}

	public static String getSavedRendererName() {
		String savedRendererName = mContext.getSharedPreferences(
				DEVICE_PREFERENCES, Context.MODE_PRIVATE).getString(
				CURRENT_RENDERER_NAME, null);
		return savedRendererName != null ? savedRendererName : null;
	}

	/**
	 * Lazily restores the saved selection the first time it is asked for. Restoring needs the SDK
	 * loaded and the server known to it; otherwise null is returned and the restore is tried again
	 * on the next call.
	 */
	public static ListItem getCurrentServer() {
		if (mCurrentServer == null && getSavedServerBookmark() != null) {
			setCurrentServer(getSavedServerBookmark());
		}
		return mCurrentServer;
	}

	public static ListItem getCurrentRenderer() {
		if (mCurrentRenderer == null && getSavedRendererBookmark() != null) {
			setCurrentRenderer(getSavedRendererBookmark());
		}
		return mCurrentRenderer;
	}

	/**
	 * Selects a server by bookmark and returns whether one is current afterwards. With a null
	 * bookmark or an unloaded SDK, nothing changes. Choosing the server that is already current
	 * returns false without touching state. A bookmark the SDK cannot resolve sets mCurrentServer
	 * to null, dropping the previous choice, and nothing is saved.
	 */
	public static boolean setCurrentServer(Enums.Bookmark bm) {
		boolean ret = false;
		if (bm != null && TwonkySDK.isLoaded()) {
			if (mCurrentServer == null
					|| !bm.matches(mCurrentServer.getBookmark())) {
				mCurrentServer = TwonkySDK.servers.getServer(bm);
				if (mCurrentServer != null) {
					SharedPreferences prefs = mContext.getSharedPreferences(
							DEVICE_PREFERENCES, Context.MODE_PRIVATE);
					// commit() writes synchronously, so the choice is on disk before a process
					// kill such as the one in shutDownAsync.
					prefs.edit()
							.putString(CURRENT_SERVER_BOOKMARK,
									mCurrentServer.getBookmark().toString())
							.putString(
									CURRENT_SERVER_NAME,
									mCurrentServer
											.getProperty(Enums.Metadata.DEVICENAME))
									.commit();
				}

			} else {
				return ret;
			}
		}
		ret = mCurrentServer != null;
		return ret;
	}

	/**
	 * Same rules as setCurrentServer, and every registered Observer is told of the new renderer,
	 * which is null when the lookup failed. Reselecting the current renderer notifies no one.
	 */
	public static boolean setCurrentRenderer(Enums.Bookmark bm) {
		boolean ret = false;
		if (bm != null && TwonkySDK.isLoaded()) {
			if (mCurrentRenderer == null
					|| !bm.matches(mCurrentRenderer.getBookmark())) {
				mCurrentRenderer = TwonkySDK.renderers.getRenderer(bm);
				if (mCurrentRenderer != null) {
					SharedPreferences prefs = mContext.getSharedPreferences(
							DEVICE_PREFERENCES, Context.MODE_PRIVATE);
					prefs.edit()
							.putString(CURRENT_RENDERER_BOOKMARK,
									mCurrentRenderer.getBookmark().toString())
							.putString(
									CURRENT_RENDERER_NAME,
									mCurrentRenderer
											.getProperty(Enums.Metadata.DEVICENAME))
											.commit();
				}

				for (Observer ob : mObservers) {
					ob.update(null, mCurrentRenderer);
				}
			} else {
				return ret;
			}
		}
		ret = mCurrentRenderer != null;
		return ret;
	}

	public static void addObserver(Observer observer) {
		mObservers.add(observer);
	}

	public static void removeObserver(Observer observer) {
		mObservers.remove(observer);
	}

	/**
	 * Convenience overloads; item must not be null, since its bookmark is read directly.
	 */
	public void setCurrentServer(ListItem item) {
		setCurrentServer(item.getBookmark());
	}

	public void setCurrentRenderer(ListItem item) {
		setCurrentRenderer(item.getBookmark());
	}

	ActivityManager mActivityManager;

	@Override
	public void onServicesLoaded(ServiceLoader loader) {
		Log.i(TAG, "onServicesLoaded~~~");

		startWatchingDevices();

		TwonkySDK.browse.setImageCache(TwonkySDK.imageCache);

		// Hook our icon provider into the sdk
		setupIcons();

		if (!FileDB.getInstance().isFlagPassed(
				"isSetting.db", true)) {
			if (TwonkySDK.localServer.isRunning()) {
				stopLocalServer();
			}
		} else if (TwonkySDK.localServer.startServer() == false) {
			Toast.makeText(mContext,
					mContext.getString(R.string.error_no_server),
					Toast.LENGTH_LONG).show();
		}

		devicesHandler.sendEmptyMessage(TWONKYMANAGER_SERVICELOADER_ONLOAD);
	}

	@Override
	public void onServicesFailed(ServiceLoader loader, ServiceException exception) {
		Log.i(TAG, "onServicesFailed~~~");

		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ServiceException", exception);
		devicesHandler.sendEmptyMessage(TWONKYMANAGER_SERVICELOADER_ONFAIL);

	}

	/**
	 * Keeps the SDK's own vendor icons and appends the app's icon provider to the SDK's device
	 * icon providers when that list exists. It then maps each object type to a generic drawable
	 * and sets a last-resort fallback icon.
	 */
	private static void setupIcons() {

		TwonkySDK.browse.overrideVendorIcons(false);
		PhilipsIconProvider.initInstance(mContext);
		// Add icon provider to load vendor specific device icons
		List<Browse.IconProvider> list = TwonkySDK.browse.getDeviceIconProviders();
		if (list == null) {
			OurLog.info(TAG, "setupIcons>>>list is null");
		} else {
			OurLog.info(TAG, "setupIcons>>>list.size()="+list.size());
			list.add(new PhilipsIconProvider(mContext.getResources()));
		}
		
		// Specify more generic icons
		TwonkySDK.browse.addIcon(Enums.ObjectType.VIDEO,
				R.drawable.placeholder_icon_video);
		TwonkySDK.browse.addIcon(Enums.ObjectType.AUDIO, R.drawable.image);
		TwonkySDK.browse.addIcon(Enums.ObjectType.IMAGE,
				R.drawable.placeholder_icon_photos);
		TwonkySDK.browse.addIcon(Enums.ObjectType.SERVER,
				R.drawable.device_art_generic_server);
		TwonkySDK.browse.addIcon(Enums.ObjectType.RENDERER,
				R.drawable.device_art_generic_laptop);
		// Set the last resort fallback icon
		TwonkySDK.browse
				.addFallbackIcon(R.drawable.generic_art_list_placeholder);

	}

	/** stops the twonky sdk from searching the lan */
	public void stopWatchingDevices() {
		// Removing the same observer objects that startWatchingDevices added stops found and lost
		// events from reaching this class.
		if (TwonkySDK.isLoaded()) {
			if (mRendererObserver != null) {
				TwonkySDK.renderers.getDeviceObservers().remove(mRendererObserver);
			}
			if (mServerObserver != null) {
				TwonkySDK.servers.getDeviceObservers().remove(mServerObserver);
			}
		}
	}

	/** Start the twonky sdk looking for devices on the lan */
	public void startWatchingDevices() {
		// Does nothing until the SDK is loaded; onServicesLoaded calls it once loading is done.
		if (TwonkySDK.isLoaded()) {
			if (mServerObserver != null) {
				TwonkySDK.servers.getDeviceObservers().add(mServerObserver);
			}
			if (mRendererObserver != null) {
				TwonkySDK.renderers.getDeviceObservers().add(mRendererObserver);
			}
		}
	}

	public static boolean isLoaded() {
		return TwonkySDK.isLoaded();
	}

	/**
	 * Stops discovery, then stops the server, unloads the SDK and kills the process on a
	 * background thread. If the SDK is not loaded, nothing happens and the process keeps running.
	 */
	public void shutDown() {
		if (TwonkySDK.isLoaded()) {
			stopWatchingDevices();
			Thread thread = new Thread() {
				public void run() {
					shutDownAsync();
				};
			};
			thread.start();
			
		}
	}

	/**
	 * Stops the local server, waits 500 ms, unloads the SDK services, waits 1 s more, then kills
	 * the current process. Any exception is logged and the kill still happens.
	 */
	private static void shutDownAsync() {
		Log.i(TAG, "shutDownAsync~~");
		try {
			if (TwonkySDK.isLoaded()) {
				if (TwonkySDK.localServer.isRunning()) {
					TwonkySDK.localServer.stopServer();
				}
				Thread.sleep(500);
				mLoader.unload(false);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			OurLog.error(TAG, "shutDownAsync>>>" + e.toString());
		}

		int mPid = android.os.Process.myPid();
		android.os.Process.killProcess(mPid);

	}

	
	
	/**
	 * Like shutDownAsync, but it waits 3 s after stopping the server and leaves the process alive
	 * after unloading.
	 */
	private static void shutDownAsyncNotKillPid() {
		Log.i(TAG, "shutDownAsyncNotKillPid~~");
		try {
			if (TwonkySDK.isLoaded()) {
				if (TwonkySDK.localServer.isRunning()) {
					TwonkySDK.localServer.stopServer();
				}
				Thread.sleep(3000);
				mLoader.unload(false);
			}
		} catch (Exception e) {
			OurLog.error(TAG, "shutDownAsync>>>" + e.toString());
		}

	}
	
	/**
	 * Unlike shutDown, this always starts the thread; shutDownAsyncNotKillPid checks for itself
	 * whether the SDK is loaded.
	 */
	public void shutDownNotKillPid() {
		stopWatchingDevices();
		Thread thread = new Thread() {
			public void run() {
				shutDownAsyncNotKillPid();
			};
		};
		thread.start();
		
	}
	
	/**
	 * No-op when there is no current renderer or the SDK has no queue for it.
	 */
	public void stopCurrentRenderer() {
		IRenderer iRenderer = getCurrentIRenderer();
		if (iRenderer != null) {
			OurLog.info(TAG, "stopCurrentRenderer>>>start");
			iRenderer.stop(false);
			OurLog.info(TAG, "stopCurrentRenderer>>>end");
		}
	}
	
	public void stopAllRenderers() {
		if (TwonkySDK.isLoaded()) {
			TwonkySDK.rendererMgr.stopAllRenderers(false);
		}
	}

	/**
	 * Result of the last setServerName call.
	 */
	private boolean success = true;
	private boolean isLocalServerNameCorrected = false;
	private String mOriginalServerName;

	public static final String localServerName = "My Local Server";
	private static final String PREFERENCES_LOCAL_SERVER = "PREFERENCES_LOCAL_SERVER";
	private static final String KEY_LOCAL_SERVER_NAME = "KEY_LOCAL_SERVER_NAME";

	/**
	 * Renames the local server to the saved name (the device model by default) when the two
	 * differ, then restarts the server. A rename that fails causes no restart and leaves success
	 * false.
	 */
	private void setupLocalServerName(LocalServer localServer) {
		boolean needsRestart = false;

		String deviceName = getSavedLocalServerName();

		mOriginalServerName = localServer.getServerName();

		if (!mOriginalServerName.equals(deviceName)) {
			success = localServer.setServerName(deviceName);
			if (success) {
				needsRestart = true;
			}
		}

		if (needsRestart) {
			OurLog.error(TAG, "setupLocalServerName>>>to restartServer");
			localServer.restartServer();
		}
	}

	

	
	/**
	 * Renames without restarting and records that the name was corrected; a null current name also
	 * counts as different.
	 */
	private void setupLocalServerNameNotRestart__DELETE(LocalServer localServer) {
		String deviceName = getSavedLocalServerName();

		mOriginalServerName = localServer.getServerName();
		OurLog.info(TAG, "setupLocalServerNameOne>>> deviceName="
				+ deviceName + ";mOriginalServerName=" + mOriginalServerName);

		if (mOriginalServerName == null
				|| !mOriginalServerName.equals(deviceName)) {
			success = localServer.setServerName(deviceName);
			isLocalServerNameCorrected = true;
			OurLog.info(TAG, "setupLocalServerNameOne>>>success="
					+ success);
		}

	}

	

	private boolean isLocalDirectoryCalled = false;

	/**
	 * Decides whether the server's current shares already match shareDirectories. It answers true
	 * without looking once setupLocalServerDirectory has rewritten the shares, or when there is
	 * nothing to share. Otherwise the counts must match and the paths must be equal position by
	 * position, case-sensitively: wanted [/a, /b] against shares [/b, /a] gives false.
	 */
	private boolean isLocalServerDirectoryCorrect(LocalServer localServer) {
		boolean isDirectoryCorrect = true;
		if (!isLocalDirectoryCalled && shareDirectories != null
				&& shareDirectories.length != 0) {
			isDirectoryCorrect = false;
			LocalShareSettings shareSettings = localServer
					.getCurrentShareSettings();
			int count = shareSettings.getShareCount();
			if (count != shareDirectories.length) {
				isDirectoryCorrect = false;
			} else if (count > 0) {
				isDirectoryCorrect = true;
				for (int ii = 0; ii < count; ii++) {
					LocalShareSettings.LocalShare share = shareSettings.getShare(ii);
					if (!share.getSharePath().equals(shareDirectories[ii])) {
						isDirectoryCorrect = false;
						break;
					}
				}
			}
		}
		return isDirectoryCorrect;
	}

	private void printLocalServerSharedDirectory(LocalServer localServer) {
		LocalShareSettings shareSettings = localServer.getCurrentShareSettings();
		int count = shareSettings.getShareCount();
		for(int ii = 0;ii < count;ii++){
			LocalShareSettings.LocalShare share = shareSettings.getShare(ii);
			OurLog.error(TAG, ii + "," + share.getSharePath());
		}
	}
	
	/**
	 * Rebuilds shareDirectoriesRequest from the ContentFolder2 preferences, whose keys are folder
	 * paths and whose values say whether to share them, then resolves shareDirectories. On first
	 * run the file is empty, so every requested folder is stored ticked and the request list is
	 * kept. Requires mContext.
	 */
	public void refreshShareDirectories() {
		OurLog.error(TAG, "refreshShareDirectories");
		File file = new File(SdCardPath);
		File[] folders = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		SharedPreferences spPreferences = mContext.getSharedPreferences(
				"ContentFolder2", Context.MODE_PRIVATE);
		Map<String, ?> map = spPreferences.getAll();
		Set<String> keys = map.keySet();
		Vector<String> shareFolders = new Vector<String>();
		if (keys.size() > 0) {
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String pathName = iterator.next();
				// Every value in ContentFolder2 is read as a Boolean.
				boolean isToShare = ((Boolean) map.get(pathName))
						.booleanValue();
				if (isToShare) {
					shareFolders.add(pathName);
				}
			}

			// Fewer ticked folders than requested means a partial choice, so preselection is
			// switched on.
			if (shareFolders.size() < shareDirectoriesRequest.length) {
				setPreselectFolders(true);
			}

			shareDirectoriesRequest = new String[shareFolders.size()];
			shareFolders.toArray(shareDirectoriesRequest);
			printlnArray(shareDirectoriesRequest);
			// Nothing ticked: shareDirectories becomes null, so the server is given no shares, and
			// the folder resolution below is skipped.
			if (shareDirectoriesRequest.length == 0) {
				shareDirectories = null;
				return;
			}
		} else {
			// Keys are stored lowercased, so later loads read lowercase paths; the
			// case-insensitive match below restores the spelling used on disk.
			SharedPreferences.Editor edi = spPreferences.edit();
			for (String folder : shareDirectoriesRequest) {
				edi.putBoolean(folder.toLowerCase(), true);
			}
			edi.commit();
		}

		// Creates the first requested folder; mkdir simply returns false when it already exists.
		try {
			File internalMountedTwonkyFolder = new File(
					shareDirectoriesRequest[0]);
			internalMountedTwonkyFolder.mkdir();
		} catch (Exception e) {
			e.printStackTrace();
			OurLog.error(TAG, "refreshShareDirectories>>>Exception="+ e.toString());
		}
		
		OurLog.error(TAG, "shareDirectories=shareDirectoriesRequest;");
		
		// Same array object from here on, so the corrections below also change
		// shareDirectoriesRequest.
		shareDirectories = shareDirectoriesRequest;
		// Case-insensitive match against the real folders under the storage root: a saved key
		// ending in /music, with a folder /Music on disk, becomes .../Music. Entries with no match
		// keep their requested text, and nothing is corrected when listing fails.
		if (folders != null && folders.length > 0) {
		OurLog.error(TAG, "folders != null && folders.length > 0");
			for (int ii = 0; ii < shareDirectoriesRequest.length; ii++) {
				boolean isFound = false;
				for (File folder : folders) {
					if (folder.getAbsolutePath().toLowerCase()
							.equals(shareDirectoriesRequest[ii].toLowerCase())) {
						isFound = true;
						shareDirectories[ii] = folder.getAbsolutePath();
					}
							}
				if (!isFound) {
					shareDirectories[ii] = shareDirectoriesRequest[ii];
				}
			}
		}

		printlnArray(shareDirectories);
		
		OurLog.error(TAG, "refreshShareDirectories End << - - >>");
	}

	private static void printlnArray(String[] array) {
		if (array == null) {
			OurLog.error(TAG, "texts is null");
		} else if (array.length == 0) {
			OurLog.error(TAG, "texts.length is zero");
		} else {
			StringBuffer sb = new StringBuffer();
			OurLog.error(TAG, "texts.length is " + array.length);
			for (String a : array) {
				sb.append(a);
				sb.append(";");
			}
			String ss = sb.toString();
			OurLog.info(TAG, ss);
		}
	}

	/**
	 * Returns the internal array itself, not a copy, so a caller's changes to it reach this class.
	 */
	public String[] getCurrentShareDirectories() {
		return shareDirectoriesRequest;
	}

	/**
	 * Clears the ready flag, so it stays false until the restarted server completes a scan with
	 * correct shares.
	 */
	public void restartLocalServer() {
		if (isLocalSourceAvalid()) {
			isLocalServerReady = false;
			TwonkySDK.localServer.restartServer();
		}
	}

	/**
	 * Re-reads the folder choices, then clears isLocalDirectoryCalled. That must happen before
	 * applyContentFolders; otherwise isLocalServerDirectoryCorrect would answer true and the new
	 * folders would not be written.
	 */
	public final void updateShareDirectories() {
		OurLog.error(TAG, "onUpdateShareDirectories ..");
		refreshShareDirectories();
		if (isLocalSourceAvalid()) {
			OurLog.d(TAG, "updateShareDirectories"
					+ ">>>isLocalSourceAvalid ..");
			isLocalServerReady = false;
			isLocalDirectoryCalled = false;
			applyContentFolders();
		} else {
			isLocalDirectoryCalled = false;
			OurLog.d(TAG, "updateShareDirectories"
					+ ">>>setLocalSourceProperties>>>no");
		}
	}

	private SettingsProxy mSettingProxy;

	/**
	 * Writes shareDirectories to the local server when they differ from its current shares. Each
	 * folder gets the music, video and photo flags from SettingsProxy, falling back to the DEFAULT
	 * values. A null shareDirectories clears all shares. Unlike setupLocalServerDirectory, it
	 * neither rescans nor sets isLocalDirectoryCalled.
	 */
	private void applyContentFolders() {
		if (isLocalSourceAvalid()) {
			LocalServer localServer = TwonkySDK.localServer;
			if (shareDirectories == null || !isLocalServerDirectoryCorrect(localServer)) {
				if (shareDirectories != null) {
					LocalShareSettings shareSettings = localServer
							.getCurrentShareSettings();
					shareSettings.removeAllShares();

					mSettingProxy = SettingsProxy.getInstance(mContext);
					mSettingProxy.loadConfig();
					boolean musicSelected = (Boolean) mSettingProxy
							.getProperty("LocalSourceMusic",
									DEFAULT_isShareMusic);
					boolean videoSelected = (Boolean) mSettingProxy
							.getProperty("LocalSourceVideo",
									DEFAULT_isShareVideo);
					boolean picturesSelected = (Boolean) mSettingProxy
							.getProperty("LocalSourcePhoto",
									DEFAULT_isSharePhoto);

			

					for (int ii = 0; ii < shareDirectories.length; ii++) {
						shareSettings.addShare(shareDirectories[ii],
								musicSelected, videoSelected, picturesSelected);
					}
					
					localServer.saveShareSettings(shareSettings);
				} else {
					LocalShareSettings shareSettings = localServer
							.getCurrentShareSettings();
					shareSettings.removeAllShares();
					localServer.saveShareSettings(shareSettings);
				}
			}
		}
	}

	/**
	 * Overload that always rescans after rewriting shares.
	 */
	private boolean setupLocalServerDirectory(LocalServer localServer) {
		return setupLocalServerDirectory(localServer, true);
	}

	/**
	 * Returns true when the shares were already correct or there is nothing to share, and false
	 * when it had to rewrite them. After a rewrite it sets isLocalDirectoryCalled, so the next
	 * check answers true, and with isNeedScanServer it starts a rescan. Trace: a scan ends with
	 * wrong shares, which are rewritten and rescanned, and false is returned, so the server is not
	 * ready. The next completed scan then gets true and marks the server ready.
	 */
	private boolean setupLocalServerDirectory(LocalServer localServer, boolean isNeedScanServer) {
		boolean correct = true;
		if (shareDirectories == null) {
			LocalShareSettings shareSettings = localServer
					.getCurrentShareSettings();
			shareSettings.removeAllShares();
			localServer.saveShareSettings(shareSettings);
		} else {
			if (!isLocalServerDirectoryCorrect(localServer)) {
				OurLog.error(TAG, "setupLocalServerDirectory>>>");
				LocalShareSettings shareSettings = localServer
						.getCurrentShareSettings();
				shareSettings.removeAllShares();

				mSettingProxy = SettingsProxy.getInstance(mContext);
				mSettingProxy.loadConfig();
				boolean musicSelected = (Boolean) mSettingProxy.getProperty(
						"LocalSourceMusic", DEFAULT_isShareMusic);
				boolean videoSelected = (Boolean) mSettingProxy.getProperty(
						"LocalSourceVideo", DEFAULT_isShareVideo);
				boolean picturesSelected = (Boolean) mSettingProxy.getProperty(
						"LocalSourcePhoto", DEFAULT_isSharePhoto);
				for (int ii = 0; ii < shareDirectories.length; ii++) {
					shareSettings.addShare(shareDirectories[ii],
							musicSelected, videoSelected, picturesSelected);
				}

				localServer.saveShareSettings(shareSettings);
				
				printLocalServerSharedDirectory(localServer);
				
				if(isNeedScanServer){
					OurLog.info(TAG, "setupLocalServerDirectory>>>"+ "to reScanServer");
					localServer.rescanServer();
				}
				isLocalDirectoryCalled = true;
				correct = false;
			}
		}
		return correct;
	}

	private static int debugCount = 0;

	/**
	 * Increments a counter for log messages and wraps it to 0 once it passes Integer.MAX_VALUE -
	 * 100, so it never overflows.
	 */
	private static int getDebugCount() {
		debugCount++;
		if (debugCount > Integer.MAX_VALUE - 100) {
			debugCount = 0;
		}
		return debugCount;
	}
	
	/**
	 * Told after each completed scan under preselection, whether or not the server became ready.
	 */
	public LocalServiceCompleteListener localServiceCompleteListener;
	
	/**
	 * Adds a new server observer on each call, so calling twice makes every event run twice. It
	 * adds nothing when the SDK's local server or its observer list is null, or when the FileDB
	 * flag for isSetting.db does not pass.
	 */
	public  void registerFullSharableLocalServerNotifications() {
		Log.i(TAG, "registerFullSharableLocalServerNotifications>>>");
		if (TwonkySDK.localServer != null
				&& TwonkySDK.localServer.getServerObservers() != null) {
			if (!FileDB.getInstance().isFlagPassed(
					"isSetting.db", true)) {
				return;
			}
			TwonkySDK.localServer.getServerObservers().add(
					new LocalServer.ServerObserver() {

			
						@Override
						public void onScanCompleted(LocalServer localServer,
								Intent intent) {

							OurLog.info(
									TAG,
									"localServer onScanCompleted>>>"
											+ getDebugCount());

							// Without preselection, a completed scan only syncs the server name
							// and marks the server ready; no broadcast or listener call follows.
							if (!isPreselectFolders()) {
								setupLocalServerName(localServer);
								isLocalServerReady = true;

							} else {
								// A completed scan ends the startup wait, so the pending failure
								// timer is dropped.
								cancelTimeOutCounter();
								
								if (setupLocalServerDirectory(localServer)) {
									isLocalServerReady = true;
								}
								if(localServiceCompleteListener != null){
									localServiceCompleteListener.localServiceComplete();
								}

								OurLog.info(
										TAG,
										"localServer onScanCompleted>>>END"
												+ getDebugCount());

								// BROADCAST_SCAN_COMPLETED is sent only when the shares were
								// already correct; a scan that led to a rewrite sends nothing.
								if (isLocalServerReady) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_SCAN_COMPLETED);
									mContext.sendBroadcast(broadcastIntent);
								}

							}

						}

			

						@Override
						public void onScanStarted(LocalServer localServer,
								Intent intent) {
							// A running scan means the share index may be incomplete, so the
							// server is not ready.
							isLocalServerReady = false;
							OurLog.info(TAG,
									"localServer onScanStarted>>>"
											+ getDebugCount());
						}

				
						@Override
						public void onStarted(LocalServer localServer,
								Intent intent) {
							OurLog.info(
									TAG,
									"localServer onStarted>>>"
											+ getDebugCount());

							
							// Each start under preselection re-arms the 20-second timer and clears
							// the ready flag before the server name is checked.
							if (isPreselectFolders()) {
								cancelTimeOutCounter();
								timeOutHandler.sendEmptyMessage(MSG_STARTING);

								isLocalServerReady = false;

								setupLocalServerName(localServer);

							}
						}

						@Override
						public void onShareChange(LocalServer localServer,
								LocalServer.ShareSettings newShares) {
							OurLog.info(
									TAG,
									"localServer onShareChange>>>"
											+ getDebugCount());

						}

						@Override
						public void onShareSettingsCanceled(LocalServer localServer) {
							OurLog.info(TAG,
									"localServer onShareSettingsCanceled>>>");
						}

						@Override
						public void onShareSettingsRequired(
								LocalServer localServer, LocalServer.ShareSettings share) {
							OurLog.info(TAG,
									"localServer onShareSettingsRequired>>>");
							/**
							 * We only provide a default content folder, but with
							 * full tick(sharePictures, shareVideos,
							 * shareMusic.) So when onShareSettingsRequired, we
							 * just save the full tick setting to server. The
							 * function: saveShareSettings(inetworkInfo,
							 * ishareSettings, iautoApply);
							 */
							saveFullSharableShareSetting();
						}

						@Override
						public void onStopped(LocalServer localServer, Intent intent) {
							OurLog.info(TAG, "localServer onStopped>>>");
						}

				
						@Override
						public void onRestart(LocalServer localServer, Intent intent) {
							OurLog.info(TAG,
									"localServer onRestart>>>"
											+ getDebugCount());
						}

						@Override
						public void onError(LocalServer localServer,
								LocalServer.ServerException err) {

							// Errors are reported only under preselection, using the same
							// broadcast the timeout sends.
							if (isPreselectFolders()) {
								OurLog.info(
										TAG,
										"localServer onError>>>"
												+ (err == null ? "null" : err
														.toString()));
								if (err != null) {
									err.printStackTrace();
								}

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOCAL_SERVER_FAIL);
								mContext.sendBroadcast(broadcastIntent);
							}

						}
					});
		}
	}

	/**
	 * With no current settings, saves a fresh setting with every flag on for the current network.
	 * Otherwise, if the shares differ from shareDirectories, it rebuilds them with music, video
	 * and photo all on.
	 */
	private void saveFullSharableShareSetting___TESTING(){
		LocalShareSettings shareSettings = TwonkySDK.localServer
				.getCurrentShareSettings();
		
		if (shareSettings == null) {
			OurLog.error(
					TAG,
					"saveFullSharableShareSetting>>>localShareSettings is null");
			LocalServer.ShareSettings lss = TwonkySDK.localServer
					.createShareSettings(true, true, true, true);
			LocalServer.NetworkInfo lni = TwonkySDK.localServer
					.getNetworkInfo();
			OurLog.info(
					TAG,
					"TwonkySDK.localServer.isRunning()="
							+ TwonkySDK.localServer.isRunning()
							+ ";isScanning="
							+ TwonkySDK.localServer.isScanning());
			OurLog.info(TAG, "networkInfo.getNetworkName()="
					+ lni.getNetworkName());
			TwonkySDK.localServer.saveShareSettings(lni, lss,
					true);
	
		} else if (!isLocalServerDirectoryCorrect(TwonkySDK.localServer)) {
			shareSettings.removeAllShares();
			for (int ii = 0; ii < shareDirectories.length; ii++) {
				shareSettings.addShare(shareDirectories[ii], true,
						true, true);
			}
			TwonkySDK.localServer.saveShareSettings(shareSettings);
			printLocalServerSharedDirectory(TwonkySDK.localServer);

		}
	}

	/**
	 * always slect all supported folders. 1. Music 2. Photo 3. Video
	 */

	private void saveFullSharableShareSetting() {
		LocalServer.ShareSettings lss = TwonkySDK.localServer
				.createShareSettings(true, true, true, true);
		// The settings are saved together with the network info that getNetworkInfo returns; the
		// final true argument is the auto-apply flag.
		LocalServer.NetworkInfo lni = TwonkySDK.localServer.getNetworkInfo();
		OurLog.info(TAG, "TwonkySDK.localServer.isRunning()="
				+ TwonkySDK.localServer.isRunning() + ";isScanning="
				+ TwonkySDK.localServer.isScanning());
		OurLog.info(TAG, "networkInfo.getNetworkName()=" + lni.getNetworkName());
		TwonkySDK.localServer.saveShareSettings(lni, lss, true);
	}

	/**
	 * Null when the SDK is not loaded; otherwise the current renderer, possibly restored from
	 * preferences.
	 */
	public ListItem getCurrentRendererListItem() {
		ListItem iRenderer = null;
		if (TwonkySDK.isLoaded()) {
			iRenderer = getCurrentRenderer();
		}
		return iRenderer;
	}

	/**
	 * Turns the current renderer's bookmark into the SDK's queue object with an UNKNOWN queue
	 * type. Returns null when the SDK is not loaded, no renderer is selected or the SDK has no
	 * queue for it.
	 */
	public IRenderer getCurrentIRenderer() {
		IRenderer iRenderer = null;
		if (TwonkySDK.isLoaded()) {
			ListItem item = getCurrentRenderer();
			if (item != null) {
				iRenderer = TwonkySDK.rendererMgr.getRenderer(
						item.getBookmark(), Enums.QueueType.UNKNOWN);

				if (iRenderer == null) {
					OurLog.error(TAG, "getCurrentIRenderer>>>"
							+ "no irenderer");
				}

			}
		} else {
			OurLog.error(TAG, "getCurrentIRenderer>>>"
					+ "TwonkySDK.isLoaded() is false");
		}

		return iRenderer;
	}

	/**
	 * True only when both a server and a renderer are selected; each getter may restore its choice
	 * from preferences along the way.
	 */
	public boolean isConnectedServerAndPlayer() {
		boolean isConnected = false;
		if (getCurrentServer() != null && getCurrentRenderer() != null) {
			isConnected = true;
		}
		return isConnected;
	}

	/**
	 * Falls back to Build.MODEL when no name has been saved.
	 */
	public String getSavedLocalServerName() {
		SharedPreferences sp = mContext.getSharedPreferences(
				PREFERENCES_LOCAL_SERVER, Context.MODE_PRIVATE);
		return sp.getString(KEY_LOCAL_SERVER_NAME, Build.MODEL);
	}

	/**
	 * Returns the commit result. This only stores the name; setupLocalServerName applies it to the
	 * server when it next runs.
	 */
	public boolean setSavedLocalServerName(String newName) {
		SharedPreferences sp = mContext.getSharedPreferences(
				PREFERENCES_LOCAL_SERVER, Context.MODE_PRIVATE);
		return sp.edit().putString(KEY_LOCAL_SERVER_NAME, newName).commit();
	}

	public LinkedList<ListItem> getRenderList() {
		return renderList;
	}

	public LinkedList<ListItem> getServiceList() {
		return serviceList;
	}

	public static boolean isLocalServerReady() {
		return isLocalServerReady;
	}

	/**
	 * start & stop LocalServer
	 */

	public void startLocalServer() {
		// Start, stop and restart go through a service intent whose action comes from
		// ServiceActions; setPackage keeps each intent inside this app, as startService requires
		// on newer Android versions.
		Intent intent = new Intent();
		intent.setAction(ServiceActions.getStartTmsAction(mContext)).setPackage(mContext.getPackageName());
		mContext.startService(intent);
	}

	/**
	 * Sends the stop request only when the SDK is loaded and the server is running.
	 */
	public void stopLocalServer() {
		if (TwonkySDK.isLoaded()) {
			if (TwonkySDK.localServer.isRunning()) {
				Intent intent = new Intent();
				intent.setAction(ServiceActions.getStopTmsAction(mContext)).setPackage(mContext.getPackageName());
				mContext.startService(intent);
			}
		}

	}

	
	   /**
	    * Skipped while a restart is already in progress.
	    */
	   public void reStartLocalServer() {
		        if (TwonkySDK.isLoaded()) {
		            if (!TwonkySDK.localServer.isRestarting()) {
		                Intent intent = new Intent();
		                intent.setAction(ServiceActions.getRestartTmsAction(mContext)).setPackage(mContext.getPackageName());
		                mContext.startService(intent);
		            }
		        }
		    }

	/**
	 * True once the SDK is loaded and exposes a local server.
	 */
	public boolean isLocalSourceAvalid() {
		return TwonkySDK.isLoaded() && TwonkySDK.localServer != null;
	}

	/**
	 * Applies the same three media-type flags to every existing share, saves them and restarts the
	 * server; with the SDK not loaded it only logs. The ready flag is cleared first, so it waits
	 * for the next good scan.
	 */
	public final void setLocalSourceProperties(boolean isShareMusic, boolean isSharePhoto, boolean isShareVideo) {
		if (isLocalSourceAvalid()) {
			Log.d(TAG, "isLocalSourceAvalid ..");
			isLocalServerReady = false;
			LocalShareSettings shareSettings = TwonkySDK.localServer
					.getCurrentShareSettings();
			for (int ii = 0; ii < shareSettings.getShareCount(); ii++) {
				LocalShareSettings.LocalShare share = shareSettings.getShare(ii);
				share.shareMusic(isShareMusic);
				share.sharePictures(isSharePhoto);
				share.shareVideos(isShareVideo);
			}
			TwonkySDK.localServer.saveShareSettings(shareSettings);
			TwonkySDK.localServer.restartServer();
			return;
		}
		Log.d(TAG, "setLocalSourceProperties>>>no");
	}
	   
	/**
	 * Callback for the end of each local server scan under preselection.
	 */
	public interface LocalServiceCompleteListener{
		public void localServiceComplete();
	}

	/**
	 * Two-step timer on the looper of the thread that created this object: MSG_STARTING posts
	 * MSG_FAIL 20 seconds later, and MSG_FAIL broadcasts BROADCAST_LOCAL_SERVER_FAIL.
	 * cancelTimeOutCounter, called when a scan completes and before each re-arm, stops it.
	 */
	private Handler timeOutHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_STARTING) {
				timeOutHandler.sendEmptyMessageDelayed(MSG_FAIL, 20 * 1000);
			} else if (msg.what == MSG_FAIL) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_LOCAL_SERVER_FAIL);
				mContext.sendBroadcast(intent);
			}

		}
	};
	
	/**
	 * Removes both steps, so neither a queued MSG_STARTING nor a pending MSG_FAIL can fire.
	 */
	private void cancelTimeOutCounter() {
		timeOutHandler.removeMessages(MSG_FAIL);
		timeOutHandler.removeMessages(MSG_STARTING);
	}

	final class MonitorStartingStatusThread extends Thread {
		private long countTime = 0;

		public MonitorStartingStatusThread() {
		}

		public void run() {

			while (true) {
			}
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns the notifications off.
	 */
	public void setLocalServiceCompleteListener(LocalServiceCompleteListener listener) {
		localServiceCompleteListener = listener;
		
	}

}
