/*
 * Hosts two tabs, SimplyShare and MyRemote, as child activities embedded in one ActivityGroup
 * screen, with a top bar, a pop-up menu, a settings panel and a loading overlay. Each tab switch
 * builds an Intent and passes it to changeTab, which starts the child under its class name as id
 * and swaps its window into the content frame. Because of that id rule,
 * currentActivityIsInstanceofClass can tell which child is showing. A ScanDeviceManager and a
 * background wait task decide whether the loading overlay stays up. The first discovered device
 * switches to SimplyShare, and a Wi‑Fi receiver opens a dialog when Wi‑Fi goes off.
 */
package com.philips.airstudio;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.airstudio.item.TabMenuItemClickListener;
import com.philips.airstudio.item.TabMenuItemView;
import com.philips.airstudio.settings.SettingsDialog;
import com.philips.myremote.BrowserActivity;
import com.philips.myremote.MyRemoteMainActivity;
import com.philips.myremote.ScanDeviceListener;
import com.philips.myremote.ScanDeviceManager;
import com.philips.simplyshare.HelpActivity;
import com.philips.simplyshare.IntroductionActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.ReStartActivity;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.WifiStatusReceiver;
import com.philips.simplyshare.view.WifiConnectDialog;
import com.philips.twonky.TwonkyManager;
import com.pv.twonkysdk.TwonkySDK;

import java.lang.reflect.Field;
import java.util.Locale;

import philips.myremote.Device;

public class TabActivity extends ActivityGroup implements WifiStatusReceiver.WifiStatusListener, ScanDeviceListener {
	private static final String TAG = "TabActivity";
	private ScanDeviceManager mScanDeviceManager;
	private WifiStatusReceiver wsr;

	private SettingsDialog settingsDialog;
	private TabMenuItemView menuItemView;
	private RelativeLayout topBar;
	private Button btn_simplyShare, btn_myRemote, btn_menu;
	private FrameLayout contextView;
	private RelativeLayout menuView;
	/**
	 * Id of the child that was showing when the user last left each tab, so a later tab click can
	 * bring back that same screen.
	 */
	private String lastMyRemoteActivityName;
	private String lastSimplyShareActivityName;
	/**
	 * Set by changeMyRemote(true); the next back-key release consumes it and skips the exit dialog
	 * once.
	 */
	private boolean intervalKeyUp = false;
	private android.content.SharedPreferences sp;
	/**
	 * How many times the introduction has been shown, persisted under "times"; at 5 or more it is
	 * skipped.
	 */
	private int showHelpTimes = 0;
	private FrameLayout loadingView;
	private WifiConnectDialog wcd;
	private AlertDialog exitDialog;
	private ProgressBar progressBar;
	private TextView errorText;
	/**
	 * True when the launching intent asked to skip the help, from the "seek_help" extra.
	 */
	private boolean seek_introduce = false;
	/**
	 * One-shot request for the next changeSimplyShare(boolean) to clear the child stack; it is
	 * reset once used.
	 */
	private boolean isRestartSimplyShare = false;
	/**
	 * The running device-wait task; non-null blocks startControlLoading from starting a second
	 * one.
	 */
	private AsyncTask controlAsy;
	/**
	 * Set in onPause only when a scan manager exists, so onResume knows to restart the loading
	 * wait.
	 */
	private boolean onPause = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ComputeTool.isPad(TabActivity.this)) {
			Log.i(TAG,
					"onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_LANDSCAPE");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i(TAG,
					"onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		Log.e(TAG, "Running >> " + ComputeTool.countRunningActivities(this));
		SimplyshareApplication.keepWifiAlwaysOn(false);
		TwonkyManager.getInstance().setContext(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (ComputeTool.isPad(TabActivity.this)) {
			Log.i(TAG,
					"onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_LANDSCAPE");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i(TAG,
					"onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.tab_activity);

		topBar = (RelativeLayout) findViewById(R.id.tab_activity_top);
		btn_simplyShare = (Button) findViewById(R.id.tab_activity_btn_simplyshare);
		btn_myRemote = (Button) findViewById(R.id.tab_activity_btn_myremote);
		btn_menu = (Button) findViewById(R.id.tab_activity_btn_menu);
		contextView = (FrameLayout) findViewById(R.id.tab_activity_content);
		menuView = (RelativeLayout) findViewById(R.id.tab_activity_menu_parent);
		menuItemView = (TabMenuItemView) findViewById(R.id.tab_ativity_menu);
		loadingView = (FrameLayout) findViewById(R.id.tab_activity_loading);
		progressBar = (ProgressBar) findViewById(R.id.tab_activity_progressbar);
		errorText = (TextView) findViewById(R.id.tab_activity_error_text);

		settingsDialog = (SettingsDialog) findViewById(R.id.tab_settings_dialog);
		settingsDialog.setTabActivity(this);

		setupListener();
		wsr = new WifiStatusReceiver();
		registerWifiStatusReceiver(wsr);
		((SimplyshareApplication) this.getApplication()).setDialogContext(this);
		WifiStatusReceiver.setWifiStatusListener(this);
		sp = this.getSharedPreferences("1.0_ShowHelpTime", 0);
		showHelpTimes = sp.getInt("times", 0);

		// Startup path. With a help count of 0 and no skip extra, the introduction shows and the
		// count becomes 1. Otherwise, if the saved language matches, scanning and loading begin
		// and SimplyShare restarts. If it doesn't match, only the SimplyShare button is selected,
		// and onResume then exits.
		seek_introduce = getIntent().getBooleanExtra("seek_help", false);
		initScanDeviceManager();
		if (!seek_introduce && showHelpTimes < 5)
			startIntroduce();
		else { // show simplyShare first
			if (compareLanguage()) {
				startControlLoading();
				changeSimplyShare(true);
			} else
				setSelectButton(true);
		}

	}

	private void initScanDeviceManager() {
		if (mScanDeviceManager == null) {
			mScanDeviceManager = new ScanDeviceManager(this);
			mScanDeviceManager.setScanDeviceListener(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent ...");
		if (intent.getBooleanExtra("NeedRefresh", false)) {
			Log.e(TAG, "need refresh ....");
			settingsDialog.dismiss();
		}

		if (intent.getBooleanExtra("seek_help", false)) {
			Log.e(TAG, "skip help view...");
			if (TwonkySDK.isLoaded()) {
				changeSimplyShare(false);
			} else {
				if (!getSimplyshareApplication().isFoundPhilipsDevices()) {
					startControlLoading();
					changeSimplyShare(true);
				} else
					changeSimplyShare(true);
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// Sends the current Wi‑Fi state at once so the Wi‑Fi dialog matches it after every resume.
		WifiStatusReceiver.sendWifiStatusBroastcast(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com_philips_twonky_scan_completed");
		filter.addAction("BROADCAST_LOCAL_SERVER_FAIL");
		// Registered here and unregistered in onPause; the two calls must stay paired or the
		// second unregister would fail.
		registerReceiver(
				settingsDialog.getShareView().mTwonkyServerReceiver, filter);
		super.onResume();

		if (onPause
				&& !getSimplyshareApplication().isFoundPhilipsDevices())
			startControlLoading();
		// check system language is change?
		if (!compareLanguage()) {
			Log.i(TAG, "locale has change");
			getSimplyshareApplication().saveLocale(
					getResources().getConfiguration().locale);
			exitSystem();
		}

		onPause = false;
	}

	/**
	 * Same as the one-argument form, but it passes the caller's skip-help flag to MainActivity and
	 * ignores the pending restart request.
	 */
	public void changeSimplyShare(boolean skipHelp, boolean isRestart) {
		Intent intent = getSimplyShareIntent();
		if (isRestart)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("seek_help", skipHelp);
		changeTab(intent);
	}

	public void changeSimplyShare(boolean isRestart) {

		Intent intent = getSimplyShareIntent();
		if (isRestart)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A pending request from setRestartSimplyShare forces the clear-top flag even when
		// isRestart is false, and is consumed here.
		if (isRestartSimplyShare) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			isRestartSimplyShare = false;
		}
		// A plain switch, not a restart, puts the loading overlay back when no device has been
		// found.
		if (!isRestart)
			onHelpModeHide();

		changeTab(intent);
	}

	@Override
	protected void onDestroy() {
		unRegisterWifiStatusReceiver(wsr);
		super.onDestroy();
	}

	/**
	 * Also selects the SimplyShare button, which hides the menu overlay and shows the Setting
	 * item.
	 */
	public Intent getSimplyShareIntent() {
		setSelectButton(true);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		return intent;
	}

	public void changeMyRemote(boolean isNeedRestart) {
		Intent intent = getMyRemoteIntent();
		// The back-key release that follows a forced restart must not open the exit dialog.
		if (isNeedRestart) {
			intervalKeyUp = true;
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		changeTab(intent);
	}

	public void changeMyRemote() {
		changeTab(getMyRemoteIntent());
	}

	/**
	 * Also selects the MyRemote button and hides the Setting menu item.
	 */
	public Intent getMyRemoteIntent() {
		setSelectButton(false);
		Intent intent = new Intent();
		intent.setClass(this, MyRemoteMainActivity.class);
		return intent;
	}

	private void setupListener() {
		// tab button
		btn_simplyShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing.
				if (!btn_simplyShare.isSelected()) {
					// Remembers the MyRemote child that was showing so switching back can restore
					// it.
					lastMyRemoteActivityName = getLocalActivityManager()
							.getCurrentId();

					setSelectButton(true);
					// Brings back the last SimplyShare screen: the introduction, or
					// ReStartActivity unless a restart is pending; anything else goes to
					// MainActivity.
					if (lastSimplyShareActivityName != null
							&& lastSimplyShareActivityName
									.equals(IntroductionActivity.class
											.getName())) {
						Intent intent = new Intent();
						intent.setClass(TabActivity.this,
								IntroductionActivity.class);
						changeTab(intent);
					} else if (lastSimplyShareActivityName != null
							&& lastSimplyShareActivityName
									.equals(ReStartActivity.class.getName())
							&& !isRestartSimplyShare) {
						Intent intent = new Intent();
						intent.setClass(TabActivity.this, ReStartActivity.class);
						changeTab(intent);
						Log.i(TAG, "restart activity");
					} else {
						changeSimplyShare(false);
						Log.i(TAG, "simplyshare activity");
					}

				}
			}
		});

		btn_myRemote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!btn_myRemote.isSelected()) {
					hideSettingsDialog();
					setSelectButton(false);
					// Remembers the SimplyShare child so its screen can be restored later;
					// BrowserActivity is the only MyRemote screen restored as is.
					lastSimplyShareActivityName = getLocalActivityManager()
							.getCurrentId();
					if (lastMyRemoteActivityName != null
							&& lastMyRemoteActivityName.equals(BrowserActivity.class.getName())) {
						Intent intent = new Intent(TabActivity.this,
								BrowserActivity.class);
						changeTab(intent);
					}else 
						changeMyRemote();
				}

			}
		});

		// menu view button
		btn_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the item list: a hidden overlay, or an overlay showing only the settings
				// panel, opens it, and a visible list closes.
				if (menuView.getVisibility() != View.VISIBLE) {
					showMenu();
				} else {
					if (menuItemView.getVisibility() == View.VISIBLE) {
						hideMenu();
					} else {
						showMenu();
					}
				}

			}
		});

		// click EMPTY area , the menu view will dismiss
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap outside the items closes the list first; if the list is not showing, it
				// closes the settings panel and the overlay.
				if (menuItemView.getVisibility() == View.VISIBLE) {
					hideMenu();
				} else {
					hideSettingsDialog();
				}
			}
		});

		menuItemView
				.setTabMenuItemClickListener(new TabMenuItemClickListener() {

					@Override
					public void onClick(TabMenuItemView.TabItem item) {
						// Help depends on the state. On the MyRemote tab it only closes the menu.
						// On MainActivity it hides the loading overlay and opens help. On
						// HelpActivity it returns to MainActivity.
						if (item.equals(TabMenuItemView.TabItem.Help)) {
							Log.i(TAG, "help");

							if (!btn_simplyShare.isSelected()) {
								hideSettingsDialog();
							}
							else if(currentActivityIsInstanceofClass(
											MainActivity.class)) {
								hideMenu();
								onHelpModeShow();
								startHelpActivity();
							}
							else if(currentActivityIsInstanceofClass(
									HelpActivity.class)) {
								changeSimplyShare(false);
							}
						} else if (item.equals(TabMenuItemView.TabItem.Refresh)) {
							Log.i(TAG, "refresh");
							// With no device found yet, Refresh restarts the scan and loading wait
							// and returns early; hideSettingsDialog has already closed the item
							// list.
							if(!getSimplyshareApplication()
									.isFoundPhilipsDevices()){
								startControlLoading();
								hideSettingsDialog();
								return;
							}
							// With a device found, MyRemote refreshes its device list, and
							// SimplyShare restarts MainActivity only once the SDK is loaded.
							if (!btn_simplyShare.isSelected()) {
								if (currentActivityIsInstanceofClass(MyRemoteMainActivity.class)) {
									((MyRemoteMainActivity) getCurrentActivity())
											.refreshDevices();
								}
							} else {
								if (getSimplyshareApplication()
										.isFoundPhilipsDevices()
										&& currentActivityIsInstanceofClass(MainActivity.class)
										&& TwonkySDK.isLoaded())
									((MainActivity) getCurrentActivity())
											.reStartActivity();
							}
							hideSettingsDialog();
						} else if (item.equals(TabMenuItemView.TabItem.Setting)) {
							Log.i(TAG, "setting");
							// Settings open only on the SimplyShare tab while MainActivity is
							// current.
							if (btn_simplyShare.isSelected()
									&& currentActivityIsInstanceofClass(MainActivity.class))
								settingsDialog.show();
						}
						menuItemView.setVisibility(View.GONE);
					}
				});
	}

	private void setSelectButton(boolean isSimpleShareSelect) {
		// Does nothing until the buttons are bound in onCreate.
		if (btn_myRemote != null && btn_simplyShare != null) {
			// hide the menu
			menuView.setVisibility(View.GONE);
			if (isSimpleShareSelect) {
				btn_simplyShare.setSelected(true);
				btn_myRemote.setSelected(false);
				menuItemView.showSetting(true);
			} else {
				btn_simplyShare.setSelected(false);
				btn_myRemote.setSelected(true);
				menuItemView.showSetting(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "key down");

		// Back is passed to the current child, and false is returned so onKeyUp still gets the
		// release.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getCurrentActivity() != null) {
				getCurrentActivity().onKeyDown(keyCode, event);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "Tab Activity key up");

		// BrowserActivity handles back itself and gets the event in the else branch below.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !currentActivityIsInstanceofClass(BrowserActivity.class)) {

			// With the overlay open, back closes the item list, or else the settings panel,
			// instead of exiting.
			if (menuView.getVisibility() == View.VISIBLE) {
				if (menuItemView.getVisibility() == View.VISIBLE) {
					hideMenu();
				} else {
					hideSettingsDialog();
				}
			} else {
				
				// While MainActivity reports a browse view showing, back is left to it and no exit
				// dialog opens.
				if (currentActivityIsInstanceofClass(MainActivity.class)&&
						((MainActivity)getCurrentActivity()).browseShowing())
					return false;
				
				// The exit dialog is built only once and reused on later back presses.
				if (exitDialog == null) {
					exitDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.system_exit_text)
							.setPositiveButton(R.string.confirm_dialog_yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// Clears the private mShowing flag through
												// reflection so the dialog stays on screen after
												// this click and can switch to the progress layout;
												// any failure is only printed.
												Field field = dialog
														.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e) {
												e.printStackTrace();
											}
											TwonkyManager.getInstance()
													.shutDownNotKillPid();
											// The dialog shows a progress layout while the
											// shutdown runs, and the process exits 2000 ms later.
											exitDialog
													.setContentView(R.layout.progress_view);
											exitDialog
													.getWindow()
													.getDecorView()
													.postDelayed(
															new Runnable() {

																@Override
																public void run() {
																	exitSystem();
																}
															}, 2000);

										}
									})
							.setNegativeButton(R.string.confirm_dialog_no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
				}
				// A back press right after a forced MyRemote restart only clears the flag.
				if (intervalKeyUp) {
					intervalKeyUp = false;
				} else {
					exitDialog.show();
				}
			}
		} else {
			if (getCurrentActivity() != null && currentActivityIsInstanceofClass(BrowserActivity.class))
				getCurrentActivity().onKeyUp(keyCode, event);
		}

		return false;
	}

	private void exitSystem() {
		// Order: it releases Wi‑Fi, destroys the embedded children, lets the application end its
		// own work, then kills this process; finish and System.exit follow.
		SimplyshareApplication.keepWifiAlwaysOn(false);
		getLocalActivityManager().removeAllActivities();
		((SimplyshareApplication) getApplication()).killprocess();
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		finish();
		System.exit(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the current child as well, and this activity's own result is returned.
		if (getCurrentActivity() != null) {
			getCurrentActivity().onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(settingsDialog.getShareView().mTwonkyServerReceiver);
		// Scanning stops only while paused; onResume may start it again through
		// startControlLoading.
		if(mScanDeviceManager != null){
		mScanDeviceManager.stop();
		onPause = true;
		}
		super.onPause();
	}

	public void changeTab(Intent intent) {
		Log.i(TAG,
				"changeTab-->" + intent.getComponent().getShortClassName()
						+ "");
		// Children are started with their class name as id. Starting an existing id reuses that
		// child unless the intent's flags clear it, which is how CLEAR_TOP restarts a tab.
		LocalActivityManager activityManager = getLocalActivityManager();
		Window window;
		try {
			window = activityManager.startActivity(intent.getComponent()
					.getClassName(), intent);

			// Only the introduction hides the top bar; every other child shows it.
			if (intent.getComponent().getClassName()
					.equals(IntroductionActivity.class.getName())) {
				showTopBar(false);
			} else
				showTopBar(true);

			if (window == null)
				Log.i(TAG, "changeTab window ==null ");
			View view = window.getDecorView();
			// The content frame always holds exactly one child window, filling it.
			contextView.removeAllViews();
			contextView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void destoryActivity(Intent intent) {
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LocalActivityManager activityManager = getLocalActivityManager();
			// Destroys the embedded child whose id is the component's class name, the same id
			// changeTab used.
			activityManager.destroyActivity(intent.getComponent()
					.getClassName(), true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void destoryAllActivity() {
		try {
			// Destroys every embedded child as finishing; errors are only printed.
			getLocalActivityManager().dispatchDestroy(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean currentActivityIsInstanceofClass(Class clz) {
		// Works because changeTab uses the class name as the child's id; a child started under
		// another id never matches.
		return clz.getName().equals(
				getLocalActivityManager().getCurrentId());
	}

	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}

	@Override
	public void wifiStatusChange(boolean isOpen) {

		// Wi‑Fi on closes the Wi‑Fi dialog; Wi‑Fi off shows it.
		if (isOpen) {
			dismissDialog();
			Log.i(TAG, "wifi open");
		} else {
			showWifiDialog();
			Log.i(TAG, "wifi close");
		}
	}

	public void showWifiDialog() {

		// Built once and reused. "Find" opens the system Wi‑Fi settings; "not to find" closes the
		// dialog and finishes this activity.
		if (wcd == null) {
			wcd = new WifiConnectDialog(this, R.style.dialog);
			wcd.setOnFindWifiListener(new WifiConnectDialog.FindWifiListener() {

				@Override
				public void OnClick(DialogInterface dialog) {
					wcd.dismiss();
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			});

			wcd.setOnNotToFindWifiListener(new WifiConnectDialog.NotToFindWifiListener() {

				@Override
				public void OnClick(DialogInterface dialog) {
					wcd.dismiss();
					finish();
				}
			});
		}
		wcd.show();
	}

	public void dismissDialog() {
		if (wcd != null)
			wcd.dismiss();
	}

	public String getCurrentActivityId() {
		return getLocalActivityManager().getCurrentId();
	}

	public void registerWifiStatusReceiver(WifiStatusReceiver wsr) {
		// Listens for both supplicant connection and Wi‑Fi state changes; the receiver reports
		// them through the static listener set in onCreate.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wsr, intentFilter);
	}

	public void unRegisterWifiStatusReceiver(WifiStatusReceiver wsr) {
		// Clears the static listener before unregistering, so no later broadcast reaches this
		// destroyed activity.
		WifiStatusReceiver.setWifiStatusListener(null);
		unregisterReceiver(wsr);
	}

	public void showTopBar(boolean isShow) {
		if (topBar != null) {
			if (isShow) {
				topBar.setVisibility(View.VISIBLE);
				btn_simplyShare.setVisibility(View.VISIBLE);
				btn_myRemote.setVisibility(View.VISIBLE);
				btn_menu.setVisibility(View.VISIBLE);
			} else {
				topBar.setVisibility(View.GONE);
				btn_simplyShare.setVisibility(View.GONE);
				btn_myRemote.setVisibility(View.GONE);
				btn_menu.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Must only run while MainActivity is current, because of the cast; the Help menu branch
	 * checks this.
	 */
	private void startHelpActivity() {
		MainActivity mainActivity = (MainActivity) getCurrentActivity();
		if (settingsDialog.getVisibility() == View.VISIBLE) {
			// While inside a settings sub-page, help does not open at all.
			if (settingsDialog.isInsideSubSettings()) {
				return;
			}

			// Captures the overlay with the settings panel as a bitmap background for help,
			// lightened by a white wash of alpha 50 out of 255.
			menuView.setDrawingCacheEnabled(true);
			Bitmap bgBitmap = Bitmap.createBitmap(menuView.getDrawingCache());
			menuView.invalidate();
			Canvas canvas = new Canvas(bgBitmap);
			int alpha = 50;
			canvas.drawARGB(alpha, 255, 255, 255);// setting the transparent
													// value
			menuView.setDrawingCacheEnabled(false);
			menuView.destroyDrawingCache();
			mainActivity.startHelpActivityIntent(
					Gravity.CENTER, bgBitmap);
		} else
			mainActivity.startHelpActivityIntent();
		// The overlay is hidden in both cases once help has started.
		if (menuView != null)
			menuView.setVisibility(View.GONE);
	}

	public void showMenu() {
		if (menuView.getVisibility() != View.VISIBLE) {
			menuView.setVisibility(View.VISIBLE);
		}
		if (menuItemView.getVisibility() != View.VISIBLE) {
			menuItemView.setVisibility(View.VISIBLE);
		}
	}

	public void hideMenu() {
		if (menuItemView.getVisibility() == View.VISIBLE) {
			menuItemView.setVisibility(View.GONE);
		}
		// The overlay stays while the settings panel is visible, since the panel lives inside it.
		if (settingsDialog.getVisibility() != View.VISIBLE) {
			menuView.setVisibility(View.GONE);
		}
	}

	public void showSettingsDialog() {
		if (menuView.getVisibility() != View.VISIBLE) {
			menuView.setVisibility(View.VISIBLE);
		}
		if (settingsDialog.getVisibility() != View.VISIBLE) {
			settingsDialog.setVisibility(View.VISIBLE);
		}
	}

	public void hideSettingsDialog() {
		// Closes item list, settings panel and overlay together; each is touched only if visible.
		if (menuItemView.getVisibility() == View.VISIBLE) {
			menuItemView.setVisibility(View.GONE);
		}
		if (settingsDialog.getVisibility() == View.VISIBLE) {
			settingsDialog.setVisibility(View.GONE);
		}
		if (menuView.getVisibility() == View.VISIBLE) {
			menuView.setVisibility(View.GONE);
		}
	}

	private void startIntroduce() {
		// Each time the introduction shows, the count goes up by one and is written synchronously
		// with commit.
		Intent intent = new Intent(this, IntroductionActivity.class);
		changeTab(intent);
		showHelpTimes++;
		SharedPreferences.Editor se = sp.edit();
		se.putInt("times", showHelpTimes);
		se.commit();
	}

	public void showLoading(boolean isShow) {
		if (isShow) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	public void showLoadingIcon(boolean isShow) {
		// The spinner and the error text are exclusive: one is shown while the other is gone.
		if (isShow) {
			progressBar.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
		}

	}

	public SimplyshareApplication getSimplyshareApplication() {
		return (SimplyshareApplication) getApplication();
	}

	public void setRestartSimplyShare(boolean isRestartSimplyShare) {
		this.isRestartSimplyShare = isRestartSimplyShare;
	}

	public boolean compareLanguage() {
		Locale currentLocale = getResources().getConfiguration().locale;
		Locale lastSaveLocale = getSimplyshareApplication().getLocale();
		// The first call saves the current locale and returns true. Later calls return false only
		// when the display language differs from the saved one.
		if (lastSaveLocale == null)
			getSimplyshareApplication().saveLocale(currentLocale);
		else if (!(currentLocale.getDisplayLanguage()
				.equals(lastSaveLocale.getDisplayLanguage())))
			return false;
		return true;
	}

	public void onHelpModeShow() {
		showLoading(false);
	}

	public void onHelpModeHide() {
			// The loading overlay returns when no device has been found yet.
			if(!getSimplyshareApplication().isFoundPhilipsDevices())
				showLoading(true);
	}
	
	public void startControlLoading(){
		// At most one wait task runs. Scanning starts every time this runs while no task exists,
		// even when devices were already found.
		if(controlAsy == null){
			initScanDeviceManager();
			mScanDeviceManager.start();
			if(!getSimplyshareApplication().isFoundPhilipsDevices()){
				showLoading(true);
				showLoadingIcon(true);
				controlAsy =  new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(
							Void... params) {
						// Polls every 100 ms for up to 10000 ms. It ends early only when the
						// manager exists, its list has at least one device and the application
						// flag is still false.
						long startTime = System
								.currentTimeMillis();
						while ((mScanDeviceManager == null
								|| mScanDeviceManager.getDeviceList().size() <= 0 || getSimplyshareApplication().isFoundPhilipsDevices())
								&& System.currentTimeMillis() <= startTime + 10000) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(
							Void result) {
						// Devices found hides the overlay. Otherwise the overlay stays with the
						// error text in place of the spinner. Clearing controlAsy then allows
						// another start.
						if (mScanDeviceManager
								.getDeviceList()
								.size() > 0)
							showLoading(false);
						else {
							showLoading(true);
							showLoadingIcon(false);
						}
						controlAsy = null;
						super.onPostExecute(result);
					};
				}.execute();
			}
			else
				showLoading(false);
		}
	}
	
	/**
	 * Runs on the first discovery: SimplyShare restarts, the overlay hides and scanning stops
	 * until startControlLoading starts it again.
	 */
	private void findPhilipsDevice(){
		Log.i(TAG, "findPhilipsDevice>>>");
		changeSimplyShare(true);
		showLoading(false);
		mScanDeviceManager.stop();
	}

	@Override
	public void onDeviceDiscovered(Device device) {
		Log.i(TAG, "onDeviceDiscovered");
		// Only the first device after the flag was false switches tabs and cancels the wait task.
		// Each discovery still refreshes the MyRemote list when that screen is current.
		if(!getSimplyshareApplication().isFoundPhilipsDevices()){
			getSimplyshareApplication().setFoundPhilipsDevices(true);
			showLoading(false);
			findPhilipsDevice();
			if(controlAsy != null)
				controlAsy.cancel(true);
		}
		if (currentActivityIsInstanceofClass(MyRemoteMainActivity.class))
			((MyRemoteMainActivity) getCurrentActivity())
					.refreshDevices();
	}

	@Override
	public void onDeviceLost(Device device) {
		Log.i(TAG, "onDeviceLost");
		// Losing a device only refreshes the MyRemote list when that screen is current.
		if (currentActivityIsInstanceofClass(MyRemoteMainActivity.class))
			((MyRemoteMainActivity) getCurrentActivity())
					.refreshDevices();
	}

	public ScanDeviceManager getScanDeviceManager() {
		return mScanDeviceManager;
	}

}
