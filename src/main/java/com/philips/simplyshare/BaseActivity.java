/*
 * Common base for the app's screens. Each onCreate makes the window full screen with no title and
 * locks orientation: landscape on a pad, portrait otherwise. It also caches the package version
 * name and registers the activity with TwonkyManager as context and device listener. initTwonky
 * starts the manager and hands it the checkDevices handler. Message 1 on that handler runs
 * onTwonkySDKReady and then the initComponent hook; message 2 shows a load-failure dialog whose
 * click exits the app. The device callbacks here only log.
 */
package com.philips.simplyshare;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.ServiceLoadFailDialog;
import com.philips.twonky.TwonkyManager;
import com.philips.twonky.listenter.DevicesListener;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;
import com.pv.utils.Log;

public class BaseActivity extends Activity implements DevicesListener{

	private static final String TAG = "BaseActivity";

	/**
	 * Static, so all instances share the last value read. It stays "" if the package lookup
	 * throws.
	 */
	private static String showVersionName = "";
	private boolean isCalledInit = false; 

	private SimplyshareApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (ComputeTool.isPad(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		initShowVersion();
		init();
	}

	private void init() {
		Log.i(TAG, "init");
		// Called from every onCreate, so each new subclass instance registers itself with the
		// manager.
		TwonkyManager.getInstance().setContext(this);
		TwonkyManager.getInstance().setDeviceListener(this);
	}

	/**
	 * Empty hook that subclasses fill in. It runs from checkDevices once the SDK reports ready.
	 */
	protected void initComponent() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void initTwonky() {
		// Guarded so that repeated calls from several screens start the manager only once. The
		// handler is attached only on that first start.
		if (!TwonkyManager.isLoaded()) {
			Log.e(TAG, "TwonkySDK.isLoaded()?? " + TwonkySDK.isLoaded());
			TwonkyManager.getInstance().initTwonkyManager();
			TwonkyManager.getInstance().setDeviceHandler(checkDevices);
		}
	}

	private void initShowVersion() {
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			showVersionName = pinfo.versionName;
			OurLog.info(TAG, "initShowVersion>>>" + showVersionName);
		} catch (Exception e) {
			OurLog.error(TAG, "initShowVersion>>>" + e.toString());
		}
	}

	public static String getShowVersionName() {
		return showVersionName;
	}

	/**
	 * Subclasses may extend this. The shown version registers for local server notifications
	 * before initComponent runs.
	 */
	protected void onTwonkySDKReady() {
		OurLog.info(TAG, "onTwonkySDKReady~~");
		TwonkyManager.getInstance().registerFullSharableLocalServerNotifications();
	}

	/**
	 * Renderers are stopped before the manager shuts down. setResult(2) lets a caller that started
	 * this screen for a result see an app exit. System.exit then ends the process.
	 */
	protected void exitApp() {
		OurLog.info(TAG, "exitApp");
		TwonkyManager.getInstance().stopAllRenderers();
		OurLog.info(TAG, "exitApp stopCurrentRenderer() is called.");
		setResult(Constant.SYSTEM_EXIT_RESULT);
		finish();
		TwonkyManager.getInstance().shutDown();
		System.exit(0);
	}

	/**
	 * Shuts the manager down but leaves the process running, unlike exitApp.
	 */
	protected void exitNotKillPid(){
		Log.i(TAG, "exitNotKillPid");
		TwonkyManager.getInstance().shutDownNotKillPid();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy~~");
		super.onDestroy();
	}

	// what == 1: SDK ready, what == 2: service failed to load
	protected Handler checkDevices = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				onTwonkySDKReady();
				// Runs after onTwonkySDKReady, so components are built once server notifications
				// are registered.
				initComponent();
			} else if (msg.what == 2) {
				ServiceLoadFailDialog slfd = new ServiceLoadFailDialog(BaseActivity.this, R.style.dialog);
				slfd.setServiceLoadFailLinstener(new ServiceLoadFailDialog.ServiceLoadFailLinstener() {
					@Override
					public void OnClick(View v) {
						exitApp();
					}
				});
				slfd.show();
			}
			// Messages other than 1 and 2 reach only the default handling.
			super.handleMessage(msg);
		}
	};

	/**
	 * Lazily caches the Application. The cast throws ClassCastException unless the manifest's
	 * application class is SimplyshareApplication.
	 */
	public final SimplyshareApplication getSimplyshareApplication() {
		if (application == null) {
			application = (SimplyshareApplication) this.getApplication();
		}
		return application;
	}

	@Override
	public void onDeviceFound(ListItem device, boolean isServerDevice) {
		OurLog.i(TAG, "onDeviceFound>>>isServerDevice:" + isServerDevice);
	}

	@Override
	public void onDeviceLost(ListItem device, boolean isServerDevice) {
		OurLog.i(TAG, "onDeviceLost>>>isServerDevice:" + isServerDevice);
	}

	@Override
	public void onDeviceUpdated(ListItem device, boolean isServerDevice) {
		OurLog.i(TAG, "onDeviceUpdated>>>isServerDevice:" + isServerDevice);
	}

	@Override
	public void onError(Throwable err, boolean isServerDevice) {
		OurLog.i(TAG, "onError>>>");
	}
}
