/*
 * Runs the main screen that pairs media servers with renderers. Two pick handlers fill the server
 * and renderer galleries of the main layout, and their clicks open either a browse view of a
 * server or a player panel for a renderer inside one shared popup layout. Connection changes
 * reported by the layout update the application's connection list, its per-pair share list
 * controllers and the saved last pair, and can open the paired server's browse view. Flags and
 * current items (browse showing, panel showing, clicked and selected bookmarks) are shared by the
 * click, scroll and device callbacks and must be kept in step whenever a view is shown or hidden.
 * Numbered messages to the main handler drive dialogs, toasts and a loading layer, while a
 * background thread checks every 30 seconds whether any renderer plays and passes that to
 * keepWifiAlwaysOn.
 */
package com.philips.simplyshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.controller.PlayerPanelController;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.filter.PlayerListFilter;
import com.philips.simplyshare.filter.SourceListFilter;
import com.philips.simplyshare.listener.ConnectChangeListener;
import com.philips.simplyshare.util.AnimateTool;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.DeviceBlacklist;
import com.philips.simplyshare.util.OurLog;
import com.philips.simplyshare.view.Browse;
import com.philips.simplyshare.view.DragGalleryLayout;
import com.philips.simplyshare.view.DragableFrameLayout;
import com.philips.simplyshare.view.DragableRelativeLayout;
import com.philips.simplyshare.view.IData;
import com.philips.simplyshare.view.MainLayout;
import com.philips.simplyshare.view.PadBrowseView;
import com.philips.simplyshare.view.PhoneBrowseView;
import com.philips.simplyshare.view.PlayerPanelLayout;
import com.philips.simplyshare.view.UnConnectPlayerPanel;
import com.philips.twonky.TwonkyManager;
import com.philips.twonky.listenter.PickDeviceHandlerListener;
import com.philips.twonky.pick.PickDeviceHandler;
import com.philips.twonky.pick.device.PickRendererHandler;
import com.philips.twonky.pick.device.PickServerHandler;
import com.philips.twonky.player.PlayerHandler;
import com.philips.twonky.pojo.DataListItem;
import com.philips.twonky.pojo.DevicePair;
import com.pv.beam.BeamInfo;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.task.Task;
import com.pv.task.TaskObserver;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends BaseActivity implements PickDeviceHandlerListener, ConnectChangeListener, View.OnClickListener,
		Runnable
{
	private static final String TAG = "MainActivity";
	/**
	 * Delay in milliseconds before a queued browse view is built, so several show requests within
	 * it collapse into the last one.
	 */
	private static final int BROWSEVIEW_UI_DELAY = 400;
	/**
	 * Message code that browseViewHandler reacts to; it is used only between showBrowseView and
	 * that handler.
	 */
	private static final int SHOWBROWSEVIEW = 1114129;
	/**
	 * Sleep period of the keep-alive loop in run(), in milliseconds (30 seconds).
	 */
	private static final long TIME_SLEEP = 30000;
	private static MainActivity instance;
	private PickServerHandler pickServerHandler;
	private PickRendererHandler pickRendererHandler;
	/**
	 * Saved last connection read in onCreate: index 0 holds the renderer's parent device string
	 * and index 1 the server's, the order saveLastDevicePair is given; when null the restore in
	 * initComponent is skipped.
	 */
	private String[] lastConnectPair;

	private MainLayout mainLayout;
	private PlayerPanelLayout playerPanelView;
	private Browse browse;

	private ImageView scanLoadingView;
	private DragableFrameLayout popupLayout;
	private TextView topGuideText;
	private TextView centerGuideText;
	private TextView bottomGuideText;
	private BeamInfo mBeamInfo;// 接收beam 发送的intent 信息;
	// A BeamInfo is a task that reads the intent; its URIs and mime type are logged once it has.
	private TaskObserver mBeamInfoObserver = new TaskObserver()
	{
		@Override
		public void onFinished(Task t)
		{
			Log.i(TAG, "mBeamInfo>>>" + ((BeamInfo) t).getUris());
			Log.i(TAG, "mBeamInfo>>>" + ((BeamInfo) t).getMimeType());
		}

		@Override
		public void onStarting(Task t)
		{
		}

		@Override
		public void onProgress(Task t, int unit, int total)
		{
		}

		@Override
		public void onCountChanged(Task t, int total)
		{
		}

		@Override
		public void onCanceled(Task t)
		{
		}

		@Override
		public void onError(Task t, Exception e)
		{
		}
	};
	private Button browseBtn;
	private PlayerPanelController playerPanelController;

	// 记录当前点击的server 和render的group Item;
	private DataListItem currentClickedServerItem;
	private DataListItem currentClickedRendererItem;
	// 记录当前显示的browseview 或者playerPanelView
	private DataListItem currentShowingItem;
	/**
	 * True from the moment the delayed browse message is handled until hideBrowseView runs; the
	 * gallery scroll listeners, key handling and message 9 all consult it.
	 */
	private boolean isBrowseShowing;
	/**
	 * Set when a player panel is shown and cleared by hidePlayerPanelView or hideBrowseView;
	 * onRendererItemClick uses it to detach a panel still attached.
	 */
	private boolean isPlayerPanelShowing;
	private View mLoadingLayer;
	private ImageView mLoadingView;
	private boolean isStartLogoAnim;
	// 标记当前显示的playerPanelView;和 BrowsView是相对哪个device ,如果是相同device 则相应展开;
	private Enums.Bookmark selectedServer;
	private Enums.Bookmark selectedRender;

	private UnConnectPlayerPanel unConnectPlayerPanel;
	private DragableRelativeLayout musicPanelCloseButton;
	private Random randomTime = new Random();
	private boolean isStart = false;

	/**
	 * Builds the browse view on the main thread once the delay set by showBrowseView has passed,
	 * taking the clicked server item from the message bundle and recording it as the shown item
	 * and the selected server.
	 */
	private Handler browseViewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == SHOWBROWSEVIEW)
			{
				isBrowseShowing = true;
				final DataListItem dli = (DataListItem) msg.getData().getSerializable("listItem");
				currentShowingItem = dli;
				selectedServer = dli.getListItem().getBookmark();

				if (ComputeTool.isPad(MainActivity.this))
				{
					browse = new PadBrowseView(MainActivity.this, dli);
				} else
				{
					browse = new PhoneBrowseView(MainActivity.this, dli);
				}
				browse.setOnCloseListener(new Browse.OnCloseListener()
				{

					@Override
					public void onClose(View v)
					{
						hideBrowseView();
					}
				});
				browse.setOnPlayingTitleChickListener(new Browse.OnPlayingTitleClickListener()
				{

					@Override
					public void onClick(Enums.Bookmark serverItem, Enums.Bookmark rendererItem)
					{
						setPlayerPanelView(serverItem, rendererItem);
					}
				});

				// The popup holds one browse view at a time, so any previous content, a player
				// panel included, is removed before the new view is added.
				popupLayout.setVisibility(View.VISIBLE);
				popupLayout.removeAllViews();
				popupLayout.addView(browse);
				// Only pads and phones that are not small fade the view in; on small phones it
				// appears at once.
				if (ComputeTool.isPad(MainActivity.this) || !ComputeTool.isSmallPhone(MainActivity.this))
					AnimateTool.fadeIn(browse, null);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Numbered UI requests posted by this activity and handed to share list controllers in
	 * OnConnectStateChange: 1 to 3 report a problem and end loading, 4 says the local server is
	 * still loading, 5 and 7 show the loading layer with 30-second timeouts 6 and 8, and 9
	 * refreshes the browse view.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				// media not supported
				handler.removeMessages(1);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this).setCancelable(true)
						.setMessage(R.string.media_not_supported)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (dialog != null)
									dialog.dismiss();
							}
						});
				Dialog dialog = dialogBuilder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				// Both 6 and 8 are queued to end any loading: 6 finds the fresh 8 still queued and
				// leaves the layer, then 8 cancels a pending timeout 8 and hides it. Example:
				// after 5 and 7, a 1 clears the layer at once instead of after 30 seconds.
				MainActivity.getInstance().getHandler().sendEmptyMessage(6);
				MainActivity.getInstance().getHandler().sendEmptyMessage(8);
			} else if (msg.what == 2)
			{
				// no connection
				MainActivity.getInstance().getHandler().sendEmptyMessage(6);
				MainActivity.getInstance().getHandler().sendEmptyMessage(8);
				handler.removeMessages(2);
				Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
			} else if (msg.what == 3)
			{
				// renderer must be connected first
				MainActivity.getInstance().getHandler().sendEmptyMessage(6);
				MainActivity.getInstance().getHandler().sendEmptyMessage(8);
				handler.removeMessages(3);
				Toast.makeText(MainActivity.this, R.string.request_renderer_connect, Toast.LENGTH_LONG).show();
			} else if (msg.what == 4)
			{
				// local server not ready yet
				handler.removeMessages(4);
				Toast.makeText(MainActivity.this, R.string.local_server_loading, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 6)
			{
				// hide loading unless the other loading request is still pending
				if (!hasMessages(8))
					hideLoadingPanel();
			} else if (msg.what == 5)
			{
				// show loading, hidden automatically after a timeout
				removeMessages(6);
				showLoadingPanel();
				handler.sendEmptyMessageDelayed(6, 30000);
			} else if (msg.what == 7)
			{
				// Like 5, but its timeout is 8, which hides the layer whether or not a 6 is
				// pending.
				removeMessages(8);
				showLoadingPanel();
				handler.sendEmptyMessageDelayed(8, 30000);
			} else if (msg.what == 8)
			{
				// the timeout 8 that a 7 left is dropped, or it would hold off every later 6
				removeMessages(8);
				hideLoadingPanel();
			} else if (msg.what == 9 && browse != null && isBrowseShowing)
			{
				// refresh the browse view
				browse.updateShowContent();
			}
		}
	};

	protected void setGalleryData()
	{
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: findViews must run after setContentView and before registerListener,
		// which uses mainLayout, and the saved pair is read before the launch intent is stored and
		// the keep-alive thread starts.
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		instance = this;
		DeviceBlacklist.init(instance);
		setContentView(R.layout.main);
		findViews();
		registerListener();
		// High quality mode uses a 32-bit window format; otherwise the 16-bit RGB_565 format, half
		// the memory per pixel.
		if (SimplyshareApplication.mHighQuality)
		{
			getWindow().setFormat(PixelFormat.RGBX_8888);
		} else
		{
			getWindow().setFormat(PixelFormat.RGB_565);
		}
		FileDB.init(this);
		lastConnectPair = FileDB.getInstance().getLastDevicePair();
		if (lastConnectPair != null)
		{
			Log.i(TAG, "rBookmark:" + lastConnectPair[0]);
			Log.i(TAG, "pBookmark:" + lastConnectPair[1]);
		} else
		{
			Log.i(TAG, "pair==null");
		}
		// Routes the launch intent through onNewIntent so setIntent stores it, the same path a
		// later intent takes.
		onNewIntent(getIntent());
		startThread();
	}

	@Override
	protected void initComponent()
	{
		// Builds the player panel, both pick handlers with their list filters, the gallery
		// listeners and the pair restore only while playerPanelView and both handlers are null, so
		// repeated calls reuse them; destoryCompontent nulls them to allow a rebuild. The beam
		// intent check runs on every call.
		Log.i(TAG, "initComponent~~");
		if (playerPanelView == null && pickServerHandler == null && pickRendererHandler == null)
		{
			playerPanelView = new PlayerPanelLayout(this);
			musicPanelCloseButton = (DragableRelativeLayout) playerPanelView.findViewById(R.id.play_mainLayout);
			browseBtn = (Button) playerPanelView.findViewById(R.id.playing_panel_browse);
			musicPanelCloseButton.setOnClickListener(this);
			pickServerHandler = new PickServerHandler(this);
			browseBtn.setOnClickListener(this);
			DeviceBlacklist.init(instance);
			DeviceBlacklist.getInstance().loadBlackList();
			// The server list is narrowed by SourceListFilter and the renderer list by
			// PlayerListFilter, each added to a filter the SDK creates for that device type.
			ListFilter listFilter = TwonkySDK.servers.createListFilter();
			listFilter.addFilter(new SourceListFilter());
			pickServerHandler.setListFilter(listFilter);
			pickServerHandler.setPickDeviceHandlerListener(this);
			pickRendererHandler = new PickRendererHandler(this);
			ListFilter listFilter2 = TwonkySDK.renderers.createListFilter();
			listFilter2.addFilter(new PlayerListFilter());
			pickRendererHandler.setListFilter(listFilter2);
			pickRendererHandler.setAllowLocalPlayer(false);
			pickRendererHandler.setPickDeviceHandlerListener(this);
			mainLayout.prepareRenderGallery();
			mainLayout.prepareServerGallery();
			// Scrolling the server gallery to a different server closes the open browse view
			// unless a player panel is over it; the first scroll only records the bookmark.
			// Bookmarks are compared by their string form.
			mainLayout.getServerGallery().setDeviceScrollListener(new DragGalleryLayout.OnDeviceScrollListener()
			{

				@Override
				public void onScroll(Enums.Bookmark bookmark)
				{
					if (selectedServer == null)
					{
						selectedServer = bookmark;
					} else
					{
						String nowServer = bookmark.toString();
						String selectServer = selectedServer.toString();
						if (!nowServer.equals(selectServer))
						{
							if (isBrowseShowing)
							{
								selectedServer = bookmark;
								if (!isPlayerPanelShowing && isBrowseShowing)
								{
									Log.e(TAG, "server onScroll~~bookmark:" + bookmark + ";selectedServer=" + selectedServer);
									hideBrowseView();
								}
							}

						}

					}
				}
			});

			// Scrolling the renderer gallery to another renderer closes an open player panel; the
			// selection is updated only in that case.
			mainLayout.getRenderGallery().setDeviceScrollListener(new DragGalleryLayout.OnDeviceScrollListener()
			{

				@Override
				public void onScroll(Enums.Bookmark bookmark)
				{
					if (selectedRender == null)
					{
						selectedRender = bookmark;
					} else
					{
						String nowRender = bookmark.toString();
						String selectRender = selectedRender.toString();
						if (!nowRender.equals(selectRender))
						{
							if (isPlayerPanelShowing)
							{
								Log.e(TAG, "player onScroll~~bookmark:" + bookmark + ";selectedRender=" + selectedRender);
								selectedRender = bookmark;
								hidePlayerPanelView();
							}

						}

					}
				}
			});

			// A tap on the main layout closes any showing browse view.
			mainLayout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Log.i(TAG, "mainLayout onClick");
					if (isBrowseShowing)
						hideBrowseView();
				}
			});
			// Binds each pick handler to its gallery using the same device item, loading cell and
			// view ids.
			pickRendererHandler.setupList(mainLayout.getRenderGallery(), R.layout.device_item, R.layout.listcell_loading,
					R.id.deviceName, R.id.deviceIcon, R.id.deviceItemLayout);
			pickServerHandler.setupList(mainLayout.getServerGallery(), R.layout.device_item, R.layout.listcell_loading,
					R.id.deviceName, R.id.deviceIcon, R.id.deviceItemLayout);
			// The last saved pair (index 0 the renderer, 1 the server) is restored once the
			// galleries have laid out both of its devices, until a pair is made: a device is found
			// before its gallery shows it, and at a start before the galleries are made.
			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					if (mainLayout.isConnected())
						mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else if (lastConnectPair != null)
						mainLayout.checkConnected(lastConnectPair[0], lastConnectPair[1]);
				}
			});
		}
		// Only with the SDK loaded is the current intent checked for beam data; a BeamInfo found
		// is started with the logging observer attached.
		if (TwonkySDK.isLoaded())
		{
			mBeamInfo = TwonkySDK.browse.getBeamInfo(getIntent());
			if (mBeamInfo != null)
			{
				mBeamInfo.getObservers().add(mBeamInfoObserver);
				mBeamInfo.start();
			} else
			{
				Log.i(TAG, "mBeamInfo>>>NULL");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Storing the intent makes later getIntent calls, such as the beam checks in initComponent
		// and onRestart, read this one.
		Log.i(TAG, "onNewIntent~~~");
		this.setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume()
	{
		// When the application reports found devices and the SDK is not loaded yet, the scan
		// spinner shows for 1.5 seconds and initTwonky is called; otherwise resume just passes on.
		Log.i(TAG, "onResume isStart:" + isStart);
		Log.i(TAG, "TwonkySDK.isLoaded()?? " + TwonkySDK.isLoaded());
		if ((getSimplyshareApplication().isFoundPhilipsDevices()) && !TwonkySDK.isLoaded())
		{
			scanLoadingView.setVisibility(View.VISIBLE);
			Animation ra = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
			scanLoadingView.setAnimation(ra);
			scanLoadingView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					scanLoadingView.clearAnimation();
					scanLoadingView.setVisibility(View.GONE);
					// 关闭加载动画时，如果未连接Player，显示提示文字
					int visibility = mainLayout.isConnected() ? View.GONE : View.VISIBLE;
					topGuideText.setVisibility(visibility);
					centerGuideText.setVisibility(visibility);
					bottomGuideText.setVisibility(visibility);
				}
			}, 1500);
			initTwonky();
		}

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause~~");
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop~~");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the keep-alive thread before the activity goes, so run() no longer calls into the
		// application.
		stopThread();
		isStart = false;
		super.onDestroy();
	}

	private void destoryCompontent()
	{
		// Destroys the browse view and both pick handlers, then nulls them along with the player
		// panel, which lets the guard in initComponent build everything again.
		Log.i(TAG, "destoryCompontent~~");
		if (browse != null)
			browse.destory();
		if (pickServerHandler != null)
			pickServerHandler.destroy();
		if (pickRendererHandler != null)
			pickRendererHandler.destroy();
		browse = null;
		playerPanelView = null;
		pickServerHandler = null;
		pickRendererHandler = null;

	}

	private void findViews()
	{
		mLoadingLayer = findViewById(R.id.loading_layer);
		mLoadingView = (ImageView) findViewById(R.id.loading_layer_loading);
		mainLayout = (MainLayout) findViewById(R.id.mainLayout);
		scanLoadingView = (ImageView) findViewById(R.id.myFrameLayout);
		popupLayout = (DragableFrameLayout) findViewById(R.id.popupLayout);
		topGuideText = (TextView) findViewById(R.id.play_guide_text_top);
		centerGuideText = (TextView) findViewById(R.id.play_guide_text_center);
		bottomGuideText = (TextView) findViewById(R.id.play_guide_text_bottom);
	}

	private void registerListener()
	{
		mainLayout.setConnectStateChangeListener(this);
	}

	/**
	 * @param isLocal 是否是local考话 true 表示是DataLocalList
	 * @param dli
	 */
	private void showBrowseView(boolean isLocal, DataListItem dli)
	{
		// Refreshes the server gallery's scroll timer, then, with nothing connected and the layout
		// in its closer state, animates it far away; hideBrowseView animates it closer again once
		// its fade ends.
		mainLayout.getServerGallery().updataScrollTime();
		if (!mainLayout.isConnected() && mainLayout.isCloser())
		{
			mainLayout.animateFarAway();
		}
		// Only the latest request survives: a show still waiting out its 400 ms delay is dropped.
		// Example: two server taps 100 ms apart build one browse view, for the second server, 400
		// ms after the second tap.
		if (browseViewHandler.hasMessages(SHOWBROWSEVIEW))
		{
			browseViewHandler.removeMessages(SHOWBROWSEVIEW);
		}
		Message msg = browseViewHandler.obtainMessage();
		msg.getData().putSerializable("listItem", dli);
		msg.getData().putBoolean("isLocal", isLocal);
		msg.what = SHOWBROWSEVIEW;
		browseViewHandler.sendMessageDelayed(msg, BROWSEVIEW_UI_DELAY);

	}

	// 隐藏浏览界面
	private void hideBrowseView()
	{
		Log.i(TAG, "hideBrowseView~~");
		// State is cleared at once, before the fade, so clicks and scrolls during the animation
		// already see no browse view; the current view is captured to tell it apart from one shown
		// meanwhile.
		currentShowingItem = null;
		currentClickedServerItem = null;
		isPlayerPanelShowing = false;
		isBrowseShowing = false;
		final Browse hidingBrowse = browse;
		AnimateTool.fadeOut(browse, new AnimateTool.AnimateEndListener()
		{
			@Override
			public void onAnimateEnd()
			{
				// A browse view shown during the fade keeps the popup; only the faded one goes.
				if (isBrowseShowing && browse != hidingBrowse)
				{
					if (hidingBrowse != null)
						hidingBrowse.destory();
					return;
				}
				// Reached when no new browse view took over, so the fields refer to the faded view
				// or to null.
				if (!mainLayout.isConnected())
				{
					mainLayout.animateCloser();
				}
				if (browse != null)
				{
					if (selectedServer != null)
					{
						// Records the browsed server and the item the user clicked in the
						// application before the view is destroyed.
						getSimplyshareApplication().addServerTrack(browse.getServerBookmark(),
							browse.getUserClickItem());
					}

					browse.setVisibility(View.GONE);
					browse.destory();
					browse = null;
				}
				// Clearing all children also detaches a player panel still in the popup, after
				// which the popup is hidden.
				if (popupLayout.getChildCount() > 0)
					popupLayout.removeAllViews();
				if (popupLayout.getChildCount() == 0)
					popupLayout.setVisibility(View.GONE);
			}
		});
	}

	public void setPlayerPanelView(DataListItem dli)
	{
		OurLog.info(TAG, "setPlayerPanelView");
		// 更新定时器
		mainLayout.getRenderGallery().updataScrollTime();

		isPlayerPanelShowing = true;
		if (browse != null)
		{
			browse.setVisibility(View.INVISIBLE);
		}
		if (playerPanelView.getParent() == null)
		{
			popupLayout.addView(playerPanelView);
		}

		DataListItem relatedServer = mainLayout.getServerByRender(dli);
		if (relatedServer == null)
		{
			Log.e(TAG, "can't show player,because server is null!");
		} else
		{

			Enums.Bookmark rBookmark = dli.getListItem().getBookmark();
			Enums.Bookmark sBookmark = relatedServer.getListItem().getBookmark();

			if (playerPanelController == null)
			{
				playerPanelController = new PlayerPanelController(playerPanelView);
			}
			// The controller takes the renderer bookmark first and the server second.
			playerPanelController.setServerAndRenderer(rBookmark, sBookmark);
			popupLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setPlayerPanelView(Enums.Bookmark sBookmark, Enums.Bookmark rBookmark)
	{
		OurLog.info(TAG, "setPlayerPanelView");
		// 更新定时器
		mainLayout.getRenderGallery().updataScrollTime();
		popupLayout.setVisibility(View.VISIBLE);
		isPlayerPanelShowing = true;
		if (browse != null)
		{
			browse.setVisibility(View.INVISIBLE);
		}
		if (playerPanelView.getParent() == null)
		{
			popupLayout.addView(playerPanelView);
		}

		if (sBookmark == null)
		{
			Log.e(TAG, "can't show player,because server is null!");
		} else
		{
			if (playerPanelController == null)
			{
				playerPanelController = new PlayerPanelController(playerPanelView);
			}
			playerPanelController.setServerAndRenderer(rBookmark, sBookmark);
		}
	}

	public void hidePlayerPanelView()
	{
		OurLog.info(TAG, "hidePlayerPanelView");
		isPlayerPanelShowing = false;
		currentClickedRendererItem = null;
		if (popupLayout.indexOfChild(playerPanelView) >= 0)
			popupLayout.removeView(playerPanelView);
		if (isBrowseShowing && browse != null)
		{
			browse.setVisibility(View.VISIBLE);
			browse.updateShowContent();
		} else if (popupLayout.getChildCount() == 0)
		{
			popupLayout.setVisibility(View.GONE);
		}
	}

	public void showUnConnectPlayerPanel(IRenderer renderer)
	{
		if (unConnectPlayerPanel == null)
		{
			unConnectPlayerPanel = new UnConnectPlayerPanel(this, new UnConnectPlayerPanel.OnCloseListener()
			{

				@Override
				public void onClose()
				{
					hideUnConnectPlayerPannel();

				}
			});
		}
		unConnectPlayerPanel.setIRenderer(renderer);
		popupLayout.setVisibility(View.VISIBLE);
		popupLayout.removeAllViews();
		popupLayout.addView(unConnectPlayerPanel);

	}

	public void hideUnConnectPlayerPannel()
	{
		// Empties and hides the whole popup, not only the unconnected panel.
		popupLayout.removeAllViews();
		popupLayout.setVisibility(View.GONE);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.i(TAG, "Main Activity onKeyUp");
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (browse != null && isBrowseShowing)
				browse.onKeyUp(keyCode, event);
		}

		return false;
	}

	public void updateServersAndRenderers()
	{
	}

	@Override
	public void onDeviceFound(ListItem device, boolean isServerDevice)
	{
		super.onDeviceFound(device, isServerDevice);

		updateServersAndRenderers();

		Log.i(TAG, "onDeviceFound:" + device.getProperty(Enums.Metadata.XML));
		if (!mainLayout.isConnected() && !isBrowseShowing)
		{
			mainLayout.centerDevice(isServerDevice);
			IData nowCenterView = (IData) mainLayout.getServerGallery().getSelectedView();
			selectedServer = nowCenterView.getData().getListItem().getBookmark();
		}

	}

	@Override
	public void onDeviceLost(ListItem device, boolean isServerDevice)
	{
		super.onDeviceLost(device, isServerDevice);
		Log.d(TAG, "lost device:BookMark:" + device.getBookmark() + ";isServer:" + isServerDevice + ";isConnected:" + mainLayout.isConnected());
		Log.i(TAG, "lost device:UDN:" +  device.getProperty(Enums.Metadata.UDN));
		Log.i(TAG, "lost device:XML:" +  device.getProperty(Enums.Metadata.XML));
		
		updateServersAndRenderers();
		if (mainLayout.isConnected())
		{
			DevicePair devicePair;
			if (isServerDevice)
			{
				devicePair = mainLayout.getDevicePairByServer(new DataListItem(device));
			} else
			{
				devicePair = mainLayout.getDevicePairByRender(new DataListItem(device));
			}
			if (devicePair != null)
			{
				mainLayout.disConnect(devicePair);
			}
		} else if (!isBrowseShowing)
		{
			mainLayout.centerDevice(isServerDevice);
			IData nowCenterView = (IData) mainLayout.getServerGallery().getSelectedView();
			selectedServer = nowCenterView.getData().getListItem().getBookmark();
		}

	}

	@Override
	public void onDeviceUpdated(ListItem device, boolean isServerDevice)
	{
		super.onDeviceUpdated(device, isServerDevice);
		updateServersAndRenderers();
	}

	@Override
	public void onError(Throwable err, boolean isServerDevice)
	{
		super.onError(err, isServerDevice);
		updateServersAndRenderers();
	}

	public void onServerItemClick(DataListItem dli)
	{
		OurLog.i(TAG, "onServerItemClick currentClickedItem:" + currentClickedServerItem + "; dli:" + dli);

		ListItem li = dli.getListItem();
		if (li == null)
		{
			OurLog.e(TAG, "onServerItemClick>>>listItem is null");
			return;
		}
		selectedServer = li.getBookmark();
		if (currentClickedRendererItem != null)
		{ // player panel showing
			hidePlayerPanelView();
			if (currentClickedServerItem != null)
				return;
		}

		OurLog.i(TAG, "onServerItemClick to show");
		if (dli.isLocal() && TwonkyManager.getInstance().isPreselectFolders())
		{
			boolean isReady = TwonkyManager.isLocalServerReady();
			if (isReady)
			{
				showBrowseView(true, dli);
			} else
			{
				handler.sendEmptyMessageDelayed(4, 200);
			}
		} else
		{ // not local server
			showBrowseView(false, dli);
		}
		currentClickedServerItem = dli;
		selectedServer = dli.getListItem().getBookmark();
	}

	public void onRendererItemClick(DataListItem rendererItem)
	{
		OurLog.i(TAG, "onRendererItemClick");

		selectedRender = rendererItem.getListItem().getBookmark();

		// A panel already in the popup is detached first, so the toggle below starts with no panel
		// attached.
		if (isPlayerPanelShowing && popupLayout.indexOfChild(playerPanelView) >= 0)
			popupLayout.removeView(playerPanelView);
		if (!mainLayout.isRendererConntected(rendererItem))
		{
			IRenderer ren = TwonkySDK.rendererMgr.getRenderer(
				rendererItem.getListItem().getBookmark(), Enums.QueueType.UNKNOWN);
			if (ren.isActive())
			{
				Log.i(TAG, "player:" + rendererItem.getTitle() + " is active, state:" + ren.getRendererDeviceState().name()
						+ " PlayingName:" + IRenderer.RendererPlayState.RENDERER_PLAYING.name());
				// compareTo gives 0 only when the device state is the playing constant itself.
				if (ren.getRendererDeviceState().compareTo(IRenderer.RendererPlayState.RENDERER_PLAYING) == 0)
				{
					Log.e(TAG, "is playing");
					showUnConnectPlayerPanel(ren);
					Log.e(TAG, "list count:" + ren.getQueueList().getCount());
					ListItem li = ren.getTrackMetadataFromRenderer();
					Log.e(TAG, "title:" + li.getProperty(Enums.Metadata.TITLE));
					Log.e(TAG, "after title");
				} else
				{
					Log.i(TAG, "player not playing");
				}

			}

		} else
		{
			if (currentClickedRendererItem != null && currentClickedRendererItem.equals(rendererItem))
			{
				OurLog.i(TAG, "onRendererItemClick to hide");
				hidePlayerPanelView();
			} else
			{
				OurLog.i(TAG, "onRendererItemClick to show");
				setPlayerPanelView(rendererItem);
				currentClickedRendererItem = rendererItem;
			}
			OurLog.i(TAG, "onRendererItemClick end");
		}

	}

	@Override
	public void onError(PickDeviceHandler p, ManagedList l, Throwable err)
	{
	}

	@Override
	public void onItemClicked(PickDeviceHandler handler, ManagedList list, final DataListItem item)
	{
		if (item == null)
			return;
		OurLog.i(TAG, "onItemClicked,it is DragGalleryLayout");
		if (handler == pickServerHandler)
		{
			onServerItemClick(item);
		} else if (handler == pickRendererHandler)
		{
			onRendererItemClick(item);
		}
	}

	@Override
	public void onItemLongClicked(PickDeviceHandler p, ManagedList l, ContextMenu m, DataListItem item)
	{
	}

	@Override
	public void OnConnectStateChange(boolean connectUp, DataListItem relatedRenderListItem, DataListItem relatedServerListItem)
	{

		OurLog.info(TAG, "OnConnectStateChange: connected=" + connectUp + "; isConnected=" + mainLayout.isConnected());
		SimplyshareApplication app = getSimplyshareApplication();
		// On connect the application gets a copy of the layout's connection list, the pair's share
		// list controller gets the server item and this activity's handler, the pair is saved, and
		// the server's browse view opens unless it is already the one shown.
		if (connectUp)
		{
			// clone gives the application its own list object, so later changes to the layout's
			// list do not reach it until the next copy.
			app.setConnections((ArrayList<DevicePair>) mainLayout.getConnections().clone());
			app.addControllerList();
			Log.d(TAG, "new connection! total count: " + mainLayout.getConnections());

			DataListItem dli = mainLayout.getServerByRender(relatedRenderListItem);
			// A connected renderer must have a paired server in the layout; otherwise the method
			// throws instead of going on with a null server.
			if (dli == null)
			{
				Log.e(TAG, "can't find server by render: " + relatedRenderListItem.getListItem().getBookmark());
				throw new NullPointerException("can't find server by render: "
						+ relatedRenderListItem.getListItem().getBookmark());
			}
			Enums.Bookmark renderBookmark = relatedRenderListItem.getListItem().getBookmark();
			Enums.Bookmark serverBookmark = dli.getListItem().getBookmark();
			
			ShareListController shareListController = app.getShareListController(renderBookmark, serverBookmark);
			shareListController.setCurrentClickedServerItem(dli);
			
			shareListController.setHandler(handler);

	        // Saved as renderer then server, the order lastConnectPair is read back in.
	        getSimplyshareApplication().saveLastDevicePair(relatedRenderListItem.getListItem().getParentDevice().toString(),
	        		relatedServerListItem.getListItem().getParentDevice().toString());
			 // 如果是连接同个服务器上的Renderer，并且Server 弹出框正显示，就不显示Server;
			if (!dli.equals(currentShowingItem))
			{
				currentClickedServerItem = relatedServerListItem;
				if (relatedServerListItem.isLocal() && TwonkyManager.getInstance().isPreselectFolders())
				{
					boolean isReady = TwonkyManager.isLocalServerReady();
					if (isReady)
					{
						showBrowseView(true, dli);
					} else
					{
						handler.sendEmptyMessageDelayed(4, 200);
					}
				} else
				{
					showBrowseView(false, dli);
				}
			}

		} else
		// disconnect
		{
			// Disconnect looks the server up through the application instead of the layout, clears
			// the pair's share list and stops its player, then refreshes the connection copy and
			// removes the saved pair. The local PlayerHandler named handler hides the message
			// handler field in this branch.
			Log.d(TAG, "OnConnectStateChange: render " + relatedRenderListItem.getListItem().getBookmark());

			DataListItem dli = app.getServerByRender(relatedRenderListItem);
			if (dli == null)
			{
				Log.e(TAG, "can't find server by render: " + relatedRenderListItem.getListItem().getBookmark());
				throw new NullPointerException("can't find server by render: "
						+ relatedRenderListItem.getListItem().getBookmark());
			}
			
			Enums.Bookmark renderBookmark = relatedRenderListItem.getListItem().getBookmark();
			Enums.Bookmark serverBookmark = dli.getListItem().getBookmark();
			
			ShareListController shareListController = app.getShareListController(renderBookmark, serverBookmark);
			PlayerHandler handler = shareListController.getPlayerHandler();
			shareListController.clearListFirst();
			handler.stopPlayer();
			app.setConnections((ArrayList<DevicePair>) mainLayout.getConnections().clone());
			app.removeControllerList();

			getSimplyshareApplication().removeSavedLastDevicePair(relatedRenderListItem.getListItem().getParentDevice().toString(),
					relatedServerListItem.getListItem().getParentDevice().toString());
		}
		// Guide text shows only after a disconnect that leaves no connection. Example: with two
		// pairs, unpairing one leaves size 1, so the text stays hidden.
		int visibility = (connectUp || mainLayout.getConnections().size() > 0) ? View.GONE : View.VISIBLE;
		topGuideText.setVisibility(visibility);
		centerGuideText.setVisibility(visibility);
		bottomGuideText.setVisibility(visibility);
	}

		@Override
	public void OnConnectMedia(DataListItem serverItem, DataListItem rendererItem, DataListItem mediaItem)
	{
		// Queues a media item for a server and renderer pair: a file is added and played first, a
		// directory is added whole. All three items must be non-null or the call only logs and
		// returns; the controller is pointed at the pair before the list changes.
		OurLog.info(TAG, "OnConnectMedia: serverItem=" + serverItem + "; rendererItem=" + rendererItem + "; mediaItem=" + mediaItem);
		if(mediaItem == null)
		{
			OurLog.error(TAG, "OnConnectMedia>>>mediaItem is null");
			return;
		}
		if(serverItem == null)
		{
			OurLog.error(TAG, "OnConnectMedia>>>serverItem is null");
			return;
		}
		if(rendererItem == null)
		{
			OurLog.error(TAG, "OnConnectMedia>>>rendererItem is null");
			return;
		}
		
		Enums.Bookmark serverBookmark = serverItem.getListItem().getBookmark();
		ShareListController shareListController = getSimplyshareApplication().getShareListController(rendererItem.getListItem().getBookmark(), serverBookmark);
		// The player panel controller is created here if no player panel was opened yet.
		if (playerPanelController == null)
		{
			playerPanelController = new PlayerPanelController(playerPanelView);
		}
		playerPanelController.setServerAndRenderer(rendererItem.getListItem().getBookmark(), serverBookmark);
		if (!mediaItem.getListItem().isDirectory())
		{ // data item

			shareListController.addAndPlayFirst(mediaItem);
		} else
		{// directory
			shareListController.addDirectoryToList(mediaItem);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, requestCode + "");
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v)
	{
		// The panel's main layout closes the panel. The browse button, when no browse view is open
		// and the clicked renderer is still the selected one, opens the browse view of the server
		// the application pairs with that renderer; in every case the panel is then hidden.
		switch (v.getId())
		{
			case R.id.play_mainLayout:
				hidePlayerPanelView();
				break;
			case R.id.playing_panel_browse:
				if (isBrowseShowing == false && selectedRender != null && currentClickedRendererItem != null)
				{
					if (currentClickedRendererItem.getListItem().getBookmark().matches(selectedRender))
					{
						// onServerItemClick already hides the panel because a renderer is clicked,
						// so the hide call after it detaches nothing and hides the empty popup
						// until the delayed browse view makes it visible again.
						onServerItemClick(getSimplyshareApplication().getServerByRender(currentClickedRendererItem));
					}
					hidePlayerPanelView();
				} else
				{
					hidePlayerPanelView();
				}
				break;
			default:
				break;
		}

	}

	public void reStartActivity()
	{
		// Drops checkDevices messages 16 and 32 so they are not handled after the switch, then
		// changes the enclosing tab to ReStartActivity with activities above it cleared; the
		// parent must be a TabActivity for the cast to hold. The application's server tracks are
		// cleared afterwards.
		Log.i(TAG, "reStartActivity");
		checkDevices.removeMessages(16);
		checkDevices.removeMessages(32);
		Intent intent = new Intent(this, ReStartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		((TabActivity) getParent()).changeTab(intent);
		getSimplyshareApplication().cleanServerTrack();
	}

	public void reScan()
	{
		// Asks both the renderer and the server control point to rescan, hides the main layout
		// behind the loading layer (message 5) for 5 seconds, then ends loading with message 6 and
		// shows the layout again; that 6 hides the layer unless a message 8 is pending.
		tm_string_class_j errorMsg = new tm_string_class_j("");
		tm_dmr_cp_j.tm_dmrcp_ioctl_jni(65536, "NMCRescan", 0, errorMsg);
		tm_dms_cp_j.tm_dmscp_ioctl_jni(0, "NMCRescan", 0, errorMsg);
		mainLayout.setVisibility(View.INVISIBLE);
		handler.sendEmptyMessage(5);
		mainLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				handler.sendEmptyMessage(6);
				mainLayout.setVisibility(View.VISIBLE);
			}
		}, 5000);

	}

	@Override
	protected void onRestart()
	{
		// When the local service has been started, the current intent is checked again for beam
		// data as in initComponent.
		Log.i(TAG, "onRestart!");
		if (TwonkyManager.getInstance().isStartLocalService())
		{
			mBeamInfo = TwonkySDK.browse.getBeamInfo(getIntent());
			if (mBeamInfo != null)
			{
				mBeamInfo.getObservers().add(mBeamInfoObserver);
				mBeamInfo.start();
			}
		}
		super.onRestart();
	}

	public void startHelpActivityIntent()
	{

		getWindow().getDecorView().setDrawingCacheEnabled(true);
		getWindow().getDecorView().invalidate();
		Bitmap bitmap = Bitmap.createBitmap(getWindow().getDecorView().getDrawingCache());

		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(50, 255, 255, 255);
		getWindow().getDecorView().setDrawingCacheEnabled(false);
		getWindow().getDecorView().destroyDrawingCache();

		if (bitmap == null)
		{
			OurLog.error(TAG, "startHelpActivityIntent>>>bitmap is null");
			return;
		}
		int state = judgeState();
		startHelpActivityIntent(state, bitmap);
	}

	public void startHelpActivityIntent(int temp_state, Bitmap tempBitmap)
	{

		// A state of -1 opens nothing; otherwise the help activity is given the screenshot and the
		// state as extras and shown in the enclosing tab activity.
		if (temp_state != -1)
		{
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("ScreenShot", tempBitmap);
			intent.putExtra("HelpKey", temp_state);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			((TabActivity) getParent()).changeTab(intent);
		}

	}

	public int judgeState()
	{
		int state = 11;// 主页
		if (isViewDisplaying(playerPanelView) || isViewDisplaying(unConnectPlayerPanel))
		{
			if (!ComputeTool.isPad(this))
			{// 手机
				if (playerPanelView.isFilpToShareList())
				{// playQueue

					state = 15;
				} else
				{
					state = 13;// 主页Player
				}
			} else
			{// pad
				state = 16;
			}
		} else if (isBrowseViewDisplaying(browse))
		{
			if (browse.isHasMediaItem())
			{
				state = 121;// 目录视图
			} else
			{
				state = -1;
			}
		} else if (mainLayout.isConnected())
		{
			state = 14;
		}

		return state;
	}

	private boolean isViewDisplaying(View view)
	{
		// A view counts only when it is attached and VISIBLE; an INVISIBLE browse view under a
		// panel does not.
		return view != null && view.getParent() != null && view.getVisibility() == View.VISIBLE;
	}

	private boolean isBrowseViewDisplaying(View view)
	{
		// Apart from the null check the view is not inspected; the answer is the isBrowseShowing
		// flag.
		return view == null ? false : isBrowseShowing;
	}

	public static MainActivity getInstance()
	{
		return instance;
	}

	public Handler getHandler()
	{
		return handler;
	}

	public boolean browseShowing()
	{
		// False during the show delay, since isBrowseShowing is set only when the view is built.
		if (browse != null && isBrowseShowing)
		{
			return true;
		} else
			return false;
	}

	/**
	 * Keep-alive thread and its loop flag; startThread never replaces an existing thread, so there
	 * is at most one per activity.
	 */
	private Thread thread = null;
	private boolean isRunning = false;

	private void startThread()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	private void stopThread()
	{
		// Clearing the flag before the interrupt makes the loop leave right after the interrupted
		// sleep instead of checking once more.
		isRunning = false;
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	@Override
	public void run()
	{
		isRunning = true;
		while (isRunning)
		{
			try
			{
				Thread.sleep(TIME_SLEEP);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (!isRunning)
			{
				break;
			}
			boolean temp_IsAnyRendererPlaying = getSimplyshareApplication().isAnyRendererPlaying();
			SimplyshareApplication.keepWifiAlwaysOn(temp_IsAnyRendererPlaying);

		}
	}

	private void showLoadingPanel()
	{
		// Starts the spinner only when the layer is hidden, so repeated show requests keep the
		// running animation instead of restarting it.
		if (mLoadingLayer.getVisibility() == View.GONE || mLoadingLayer.getVisibility() == View.INVISIBLE)
		{
			mLoadingLayer.setVisibility(View.VISIBLE);
			mLoadingView.clearAnimation();
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.setImageResource(R.drawable.ico_refreshing);
			Animation ra = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
			mLoadingView.setAnimation(ra);
		}
	}

	private void hideLoadingPanel()
	{
		// Hides without any check; the handler's branches decide whether another loading request
		// still needs the layer.
		mLoadingView.clearAnimation();
		mLoadingView.setVisibility(View.GONE);
		mLoadingLayer.setVisibility(View.GONE);
	}

}
