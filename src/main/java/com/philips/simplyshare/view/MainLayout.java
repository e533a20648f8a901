/*
 * Hosts two galleries of device views, renderers in the top one and servers in the bottom one, and
 * keeps a list of renderer–server pairs that it draws as filled white paths between the views'
 * connect points. A drag of a device onto another device, or of a media item onto a renderer, ends
 * in setTargetViewInfo, which calls connectDevice to add a pair and then tells the listener about
 * the new state or asks it to play. A fling whose path crosses a drawn line removes that pair
 * through disConnect. After each change to the pair list, a short background task slides the
 * galleries together once no pair remains, or apart when pairs appear while they are close.
 * prepareRenderGallery and prepareServerGallery must run before any drawing, touch or connect
 * call, since those use both galleries and their cached rectangles.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.philips.airstudio.R;
import com.philips.simplyshare.listener.ConnectChangeListener;
import com.philips.simplyshare.listener.Draggable;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.GeometryUtil;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.TwonkyManager;
import com.philips.twonky.listenter.ShorterLongClickListener;
import com.philips.twonky.pojo.DataListItem;
import com.philips.twonky.pojo.DevicePair;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the drop host for its galleries, which report drags and drops to it through the
 * Draggable methods. It also acts as the gesture listener whose onFling cuts lines. It reports
 * drag type -1 for itself.
 */
public class MainLayout extends RelativeLayout implements Draggable, GestureDetector.OnGestureListener {
	private static final String TAG = "MainLayout";
	/**
	 * Area codes returned by getAreaByPoint, which uses -1 for a point inside neither gallery.
	 */
	private static final int AREA_GALLERY_TOP = 1;
	private static final int AREA_GALLERY_BOTTOM = 2;

	private ImageButton topMoveLeftButton;
	private ImageButton topMoveRightButton;
	private ImageButton bottomMoveLeftButton;
	private ImageButton bottomMoveRightButton;

	/**
	 * Current connections. Through isPaired, connectDevice drops a renderer's earlier pair before
	 * adding a new one. A server can keep several pairs, one per renderer.
	 */
	private final ArrayList<DevicePair> pairs = new ArrayList<DevicePair>();
	private Vibrator vibrator;
	/**
	 * Set only through setDragging. While true, drops do not connect anything and onDraw draws the
	 * line that follows the finger.
	 */
	private boolean isDragging;

	/**
	 * The dragged device or item, the current drop target and the latest drag point, all as passed
	 * to setDragingViewInfo and setTargetViewInfo.
	 */
	private Draggable draggingObj;
	private Draggable targetObj;
	private Point currentDragging;

	private Paint paintNormal;
	private Paint paintHightLight;
	private Context mContext;
	private GestureDetector gestureDetector;

	/**
	 * Redraw pump started by touches on a gallery while a pair exists, so the lines keep up with
	 * scrolling device views.
	 */
	private RefreshTask refreshTask;
	/**
	 * Set to true by animateCloser and to false by animateFarAway. DeviceAnimateTask reads it to
	 * choose the next animation.
	 */
	private boolean isCloser;
	private boolean isPad;
	/**
	 * closer or far aways
	 */
	private static int UNCONNECT_PADDING;
	/**
	 * Translation distances in pixels, read from dimension resources in setup. Because these
	 * fields are static, each new instance overwrites them for every instance.
	 */
	private static int CONNECT_PADDING;
	private ConnectChangeListener connectChangeListener;
	private DeviceAnimateTask animateTask;

	private DragGalleryLayout topGallery;
	private DragGalleryLayout bottomGallery;
	
	/**
	 * Gallery bounds from getRect, captured once in the prepare methods and tested against raw
	 * touch coordinates in getAreaByPoint.
	 */
	private Rect topGalleryRect;
	private Rect bottomGalleryRect;
	
	/**
	 * Time of the last connectDevice attempt that got past the one-second limit; it starts at 0,
	 * so the first attempt always passes.
	 */
	private long limitTime;

	public MainLayout(Context context) {
		super(context);
		mContext = context;
		setup();

	}

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup();
	}

	public MainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setup();
	}

	/**
	 * Called by every constructor. setWillNotDraw(false) is needed because a view group skips
	 * onDraw by default, and all the lines are drawn there.
	 */
	private void setup() {
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		this.setWillNotDraw(false);
		
		paintNormal = new Paint();
		paintNormal.setAntiAlias(true);
		paintNormal.setColor(Color.WHITE);
		paintNormal.setDither(true);
		paintNormal.setStyle(Paint.Style.FILL);
		paintNormal.setStrokeJoin(Paint.Join.ROUND);
		paintNormal.setStrokeCap(Paint.Cap.ROUND);
		paintNormal.setStrokeWidth(2);

		paintHightLight = new Paint();
		paintHightLight.setAntiAlias(true);
		// The orange paint is used only for the line from the finger to a device target during a
		// device-to-device drag.
		paintHightLight.setColor(mContext.getResources().getColor(R.color.orange));
		paintHightLight.setDither(true);
		paintHightLight.setStyle(Paint.Style.FILL);
		paintHightLight.setStrokeJoin(Paint.Join.ROUND);
		paintHightLight.setStrokeCap(Paint.Cap.ROUND);
		paintHightLight.setStrokeWidth(2);

		// With the single-argument constructor the detector reports gestures to this class's
		// OnGestureListener methods. Only onFling does anything.
		gestureDetector = new GestureDetector(this);

		isPad = ComputeTool.isPad(mContext);
		UNCONNECT_PADDING = (int) mContext.getResources().getDimension(R.dimen.UNCONNECT_PADDING);
		CONNECT_PADDING = (int) mContext.getResources().getDimension(R.dimen.CONNECT_PADDING);
		Log.i(TAG, "UNCONNECT_PADDING:" + UNCONNECT_PADDING);
	}

	private void findViews() {

	}

	/**
	 * Draws three layers in order: every stored pair, then the line from the dragged device to the
	 * finger, then, during a device drag over a target, a highlighted line from the finger to that
	 * target. Each layer sits in its own try block, so a failed cast or a null point in one layer
	 * still lets the others draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path connectingLinePath = null;

		try {
			if (pairs.size() > 0) {
				// Copies each view's current connect point into its pairs before drawing, because
				// the galleries scroll and the stored points go stale.
				updateDeviceStyle();

				Iterator<DevicePair> iterator = pairs.iterator();
				while (iterator.hasNext()) {
					DevicePair connection = iterator.next();
					Point firstPoint = connection.getLineFirstPoint();
					Point endPoint = connection.getLineEndPoint();
					// The value passed to the path helper is 14 on a pad and 10 on a phone.
					connectingLinePath = GeometryUtil.calculatePathBy2Point(firstPoint, endPoint, isPad ? 14 : 10);
					if (connectingLinePath != null) {
						canvas.drawPath(connectingLinePath, paintNormal);
					}

				}
			}

		} catch (Exception e) {
		}

		try {
			if (draggingObj != null && currentDragging != null && isDragging) {

				// The dragged object must be a DeviceItemView. Otherwise the cast throws, the
				// exception is swallowed and no drag line is drawn.
				Point point1 = ((DeviceItemView) draggingObj).getConnectPoint();
				Point point2 = currentDragging;

				connectingLinePath = GeometryUtil.calculatePathBy2Point(point1, point2, isPad ? 14 : 10);
				if (connectingLinePath != null) {
					canvas.drawPath(connectingLinePath, paintNormal);
				}

			}
		} catch (Exception e) {
		}

		try {
			// drag type 1: device dragged onto a play target
			if (targetObj != null && isDragging && draggingObj.getDragType() == 1) {
				DeviceItemView matTarget = (DeviceItemView) targetObj;
				Point point2 = matTarget.getConnectPoint();
				// The highlighted line uses a fixed 6 instead of the pad or phone value.
				connectingLinePath = GeometryUtil.calculatePathBy2Point(currentDragging, point2, 6);
				if (connectingLinePath != null) {
					canvas.drawPath(connectingLinePath, paintHightLight);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Moves the top gallery down and the bottom gallery up by UNCONNECT_PADDING over 300 ms with
	 * deceleration. When the bottom animation ends, both animations are cleared and both galleries
	 * get setMaring(UNCONNECT_PADDING).
	 */
	public void animateCloser() {
		isCloser = true;
		long duration = 300;
		AnimationSet serverAnimationSet = new AnimationSet(true);
		AnimationSet rendererAnimationSet = new AnimationSet(true);
		serverAnimationSet.setFillAfter(true);
		rendererAnimationSet.setFillAfter(true);

		serverAnimationSet.setInterpolator(new DecelerateInterpolator());
		rendererAnimationSet.setInterpolator(new DecelerateInterpolator());
		// A negative y delta moves the bottom gallery upward.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -UNCONNECT_PADDING);

		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(duration);
		serverAnimationSet.addAnimation(translateAnimation);
		serverAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.d(TAG, "animateCloser onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.d(TAG, "animateCloser onAnimationRepeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "animateCloser onAnimationEnd");
				topGallery.clearAnimation();
				bottomGallery.clearAnimation();
				topGallery.setMaring(UNCONNECT_PADDING);
				bottomGallery.setMaring(UNCONNECT_PADDING);
			}
		});

		// A positive delta moves the top gallery downward, toward the bottom one.
		TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, 0, UNCONNECT_PADDING);

		translateAnimation2.setFillAfter(true);
		translateAnimation2.setDuration(duration);
		rendererAnimationSet.addAnimation(translateAnimation2);
		topGallery.startAnimation(rendererAnimationSet);
		bottomGallery.startAnimation(serverAnimationSet);

	}

	/**
	 * Reverses animateCloser over 500 ms, moving the top gallery up and the bottom gallery down by
	 * CONNECT_PADDING. At the end, both margins become 0 on a pad and CONNECT_PADDING on a phone.
	 */
	public void animateFarAway() {
		isCloser = false;

		long duration = 500;
		AnimationSet serverAnimationSet = new AnimationSet(true);
		AnimationSet rendererAnimationSet = new AnimationSet(true);
		serverAnimationSet.setFillAfter(true);
		rendererAnimationSet.setFillAfter(true);

		serverAnimationSet.setInterpolator(new DecelerateInterpolator());
		rendererAnimationSet.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, CONNECT_PADDING);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(duration);
		serverAnimationSet.addAnimation(translateAnimation);

		TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, 0, -CONNECT_PADDING);
		translateAnimation2.setFillAfter(true);
		translateAnimation2.setDuration(duration);
		rendererAnimationSet.addAnimation(translateAnimation2);
		serverAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.d(TAG, "animateFarAway onAnimationStart");

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				Log.d(TAG, "animateFarAway onAnimationRepeat");

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "animateFarAway onAnimationEnd");
				topGallery.clearAnimation();
				bottomGallery.clearAnimation();
				topGallery.setMaring(isPad ? 0 : CONNECT_PADDING);
				bottomGallery.setMaring(!isPad ? CONNECT_PADDING : 0);
			}
		});

		topGallery.startAnimation(rendererAnimationSet);
		bottomGallery.startAnimation(serverAnimationSet);

	}

	/**
	 * Linear search that returns the index of the first pair whose renderer equals item, or -1. It
	 * calls equals on the stored renderer, and connectDevice never stores a null renderer.
	 */
	private int indexOfRenderPairList(DataListItem item) {
		Iterator<DevicePair> iterator = pairs.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();
			DataListItem r = connection.getRender();
			if (r.equals(item)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public boolean isRendererConntected(DataListItem render_Data) {
		int pairPosition = indexOfRenderPairList(render_Data);
		if (pairPosition > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same search as indexOfRenderPairList, matching on the server side of each pair.
	 */
	private int indexOfServerPairList(DataListItem item) {
		Iterator<DevicePair> iterator = pairs.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();
			DataListItem s = connection.getServer();
			if (s.equals(item)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public boolean isServerConntected(DataListItem server_Data) {
		int pairPosition = indexOfServerPairList(server_Data);
		if (pairPosition > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks the current children of both galleries and treats every child as a DeviceItemView.
	 * Connected views are marked connected and their connect point is written into their pairs.
	 * Unconnected views are dimmed to alpha 100 while any pair exists and shown at 255 otherwise.
	 * The second setConnected argument is false for renderer views and true for server views.
	 */
	private void updateDeviceStyle() {
		int topGalleryChildCount = topGallery.getChildCount();
		int i = 0;
		for (i = 0; i < topGalleryChildCount; i++) {
			DeviceItemView deviceView = (DeviceItemView) topGallery.getChildAt(i);
			int containIndex = indexOfRenderPairList(deviceView.getData());
			if (containIndex >= 0) {
				DevicePair dp = pairs.get(containIndex);
				// A renderer sits in at most one pair, so only that pair's line end is updated.
				dp.setLineEndPoint(deviceView.getConnectPoint());
				deviceView.setConnected(true, false);

			} else {
				if (isConnected()) {
					deviceView.setIconAlpha(100);
				} else
					deviceView.setIconAlpha(255);
				deviceView.setConnected(false, false);
			}
		}

		int bottomGalleryChildCount = bottomGallery.getChildCount();
		for (i = 0; i < bottomGalleryChildCount; i++) {
			DeviceItemView serverView = (DeviceItemView) bottomGallery.getChildAt(i);
			int containIndex = indexOfServerPairList(serverView.getData());
			if (containIndex >= 0) {
				serverView.setConnected(true, true);
				// One server can feed several renderers, so every pair with this server gets the
				// same start point.
				ArrayList<DevicePair> serverWithMultRender = getMultRenderServers(serverView);
				if (serverWithMultRender.size() > 0) {
					for (DevicePair connection : serverWithMultRender) {
						connection.setLineFirstPoint(serverView.getConnectPoint());
					}
				} else {
					DevicePair dp = pairs.get(containIndex);
					dp.setLineFirstPoint(serverView.getConnectPoint());				
				}
			} else {
				serverView.setConnected(false, true);
				if (isConnected()) {
					serverView.setIconAlpha(100);
				} else
					serverView.setIconAlpha(255);
			}

		}
	}

	public boolean isCloser() {
		return isCloser;
	}

	/**
	 * Returns every pair whose server equals the view's data, in list order. The list is empty for
	 * a null view or when nothing matches.
	 */
	private ArrayList<DevicePair> getMultRenderServers(DeviceItemView serverView) {
		ArrayList<DevicePair> servers = new ArrayList<DevicePair>();
		if (serverView != null) {
			int i = 0;
			Iterator<DevicePair> iterator = pairs.iterator();
			while (iterator.hasNext()) {
				DevicePair connection = iterator.next();
				if (connection.getServer().equals(serverView.getData())) {
					servers.add(connection);
				}
				i++;

			}
		}
		return servers;

	}

	/**
	 * Sees every touch before the children do. While not dragging and with at least one pair, a
	 * touch inside either gallery starts a RefreshTask. If one is still running, the touch instead
	 * resets its countdown to the full 2000 ms, so lines are redrawn for as long as the user keeps
	 * scrolling. The event is then dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!isDragging && isConnected()) {
			Point p = new Point((int) event.getRawX(), (int) event.getRawY());
			int area = this.getAreaByPoint(p);
			if (area == AREA_GALLERY_TOP || area == AREA_GALLERY_BOTTOM) {
				if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
					refreshTask.tmp = RefreshTask.invokeTime;
				} else {
					refreshTask = new RefreshTask();
					refreshTask.execute();
				}

			}
		}

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Returning true claims the gesture from ACTION_DOWN onward, so the detector receives the
	 * later events it needs to recognise a fling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		this.gestureDetector.onTouchEvent(event);

		return true;
	}

	/**
	 * Treats the fling's start and end as a segment and removes each pair whose line crosses it.
	 * Matches are collected first and removed in a second loop because disConnect removes from
	 * pairs, and removing during the first iteration would make its iterator throw. A fling across
	 * two lines cuts both, with one listener callback each.
	 */
	private void cutLine(Point p1, Point p2) {
		int size = pairs.size();
		try {
			if (size > 0) {
				ArrayList<DevicePair> needToRemove = new ArrayList<DevicePair>();
				Iterator<DevicePair> iterator = pairs.iterator();
				while (iterator.hasNext()) {
					DevicePair connection = iterator.next();
					Point fp = connection.getLineFirstPoint();
					Point ep = connection.getLineEndPoint();
					boolean isCross = GeometryUtil.isCrossing(p1, p2, fp, ep);
					if (isCross) {
						needToRemove.add(connection);
					}
				}
				iterator = needToRemove.iterator();
				while (iterator.hasNext()) {
					
					DevicePair connection = iterator.next();
					Log.d(TAG, "---->cut: " + connection);
					disConnect(connection);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes the pair, reports false with its renderer and server to the listener, restarts the
	 * animation task, and refreshes gallery state, view styles and drawing. A null pair does
	 * nothing. The restarted task slides the galleries together only if the list is now empty.
	 */
	public void disConnect(DevicePair connection) {
		if (connection != null) {
			pairs.remove(connection);
			if(connectChangeListener != null){
				//two device disconnected
				connectChangeListener.OnConnectStateChange(false, connection.getRender(), connection.getServer());
			}

			// A cancelled AsyncTask does not run onPostExecute, so only the newest task picks an
			// animation.
			if (animateTask != null && animateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				animateTask.cancel(true);
			}
			animateTask = new DeviceAnimateTask();
			animateTask.execute();
			topGallery.setConnected(isConnected());
			bottomGallery.setConnected(isConnected());
			updateDeviceStyle();
			invalidate();
		}
	}

	/**
	 * Checks the top rectangle first, so a point in both rectangles counts as top. Both rectangles
	 * come from the prepare methods and are otherwise null.
	 */
	private int getAreaByPoint(Point p) {

		if (topGalleryRect.contains(p.x, p.y)) {
			return AREA_GALLERY_TOP;
		}
		if (bottomGalleryRect.contains(p.x, p.y)) {
			return AREA_GALLERY_BOTTOM;
		}
		return -1;

	}

	/**
	 * 将draggingObj 和targetObj连接起来
	 * 
	 * 
	 */
	private boolean connectDevice() {
		// An attempt within one second of the last accepted one is rejected and does not move the
		// clock. For example, with attempts at 0, 600 and 1200 ms, the first passes, the second
		// fails (600 < 1000) and the third passes (1200 − 0 ≥ 1000).
		if (System.currentTimeMillis() - limitTime < 1000) {
			Log.e(TAG, "connect too quick");
			return false;
		}
		limitTime = System.currentTimeMillis();
		
		DevicePair newPair = null;
		try {
			Log.d(TAG, "draggingObj=" + draggingObj + ";targetObj=" + targetObj);

			// The dragged view is the server side and the target view is the renderer side;
			// updateDeviceStyle later uses the server's point as the line start.
			Point point1 = ((DeviceItemView) draggingObj).getConnectPoint();
			Point point2 = ((DeviceItemView) targetObj).getConnectPoint();

			if (targetObj instanceof DeviceItemView && draggingObj instanceof DeviceItemView) {
				DataListItem render = ((DeviceItemView) targetObj).getData();
				DataListItem server = ((DeviceItemView) draggingObj).getData();
				Log.d(TAG, "isPaired(connectedRenderData,connectedServerData)??" + this.isPaired(render, server));
				// Calling isPaired can disconnect the renderer's old pair. A true result means
				// this exact pair already exists, so nothing is added.
				if (render == null || server == null || this.isPaired(render, server)) {
					OurLog.e(TAG, "connect failed !");
					return false;
				}

				newPair = new DevicePair(render, server, point1, point2);
				pairs.add(newPair);
				// The manager's current renderer and server are set only when both list items
				// exist.
				ListItem r = render.getListItem();
				ListItem s = server.getListItem();
				if (r != null && s != null) {
					TwonkyManager.getInstance().setCurrentRenderer(r);
					TwonkyManager.getInstance().setCurrentServer(s);

					Log.d(TAG, "add connection Render:" + render.getTitle() + "; Server:" + server.getTitle());
				}

			}
			// Both views are selected in their galleries before the manager check, whatever its
			// outcome.
			bottomGallery.smoothlySelect((View) draggingObj);
			topGallery.smoothlySelect((View) targetObj);
			
			// The pair is already in the list at this point. If the manager reports no server and
			// player connected, this returns false and removes the pair again.
			if(TwonkyManager.getInstance().isConnectedServerAndPlayer()){
				invalidate();
				if (connectChangeListener != null) {
					// The listener receives the renderer's data first and the server's data
					// second.
					connectChangeListener.OnConnectStateChange(true, ((IData) targetObj).getData(), ((IData) draggingObj).getData());
				}
				
				if (animateTask != null && animateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					animateTask.cancel(true);
				}
				animateTask = new DeviceAnimateTask();
				animateTask.execute();
				Log.d(TAG, "connect success");
				return true;
			}
			pairs.remove(newPair);
			invalidate();
			Log.d(TAG, "connect failed");

		} catch (Exception e) {
			OurLog.e(TAG, "Exception: connect failed !!");
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Returns true only when the renderer is already paired with this same server. When the
	 * renderer is paired elsewhere, its old pair is disconnected and false is returned; a server
	 * paired elsewhere keeps that pair. With pairs {R1–S1}: isPaired(R1, S2) disconnects R1–S1 and
	 * returns false; isPaired(R2, S1) keeps it and returns false; isPaired(R1, S1) returns true.
	 * With no pairs it returns false at once.
	 */
	private boolean isPaired(DataListItem render, DataListItem server) {
		if (isConnected()) {
			DevicePair connectedPair_Render = this.getDevicePairByRender(render);
			DevicePair connectedPair_Server = this.getDevicePairByServer(server);
			if (connectedPair_Render == null && connectedPair_Server == null) {
				Log.d(TAG, "renderData *not* connected,serverData *not* connected");
			} else if (connectedPair_Render == null && connectedPair_Server != null) {
				Log.d(TAG, "renderData *not* connected,serverData connected");
			} else if (connectedPair_Render != null && connectedPair_Server == null) {
				Log.d(TAG, "renderData connected,serverData *not* connected");
				this.disConnect(connectedPair_Render);
			} else {
				if (connectedPair_Render.getServer().equals(server)) {
					Log.d(TAG, "the same connection");
					return true;
				} else {
					Log.d(TAG, "*not* the same connection");
					this.disConnect(connectedPair_Render);
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Records the drag source and point, then forwards the drag to the gallery that can take the
	 * drop. An item of type 2 goes to the top gallery; a type 1 device goes to the gallery
	 * opposite its parent. invalidate runs before the null check, so even a call with a null point
	 * redraws.
	 */
	@Override
	public void setDragingViewInfo(View view, Point point) {
		try {
			if (view instanceof Draggable) {
				invalidate();
				if (view == null || point == null) {
					return;
				}
				this.currentDragging = point;
				this.draggingObj = (Draggable) view;
				switch (draggingObj.getDragType()) {
				case 2:
					topGallery.setDragingViewInfo(view, point);
					break;

				case -1:
					Log.i(TAG, "DRAG_TYPE_NONE");
					break;

				case 1:
					// Clearing the target stops onDraw's highlighted line until a new target is
					// reported.
					this.targetObj = null;

					if (topGallery.equals(view.getParent())) {
						bottomGallery.setDragingViewInfo(view, point);
					} else if (bottomGallery.equals(view.getParent())) {
						topGallery.setDragingViewInfo(view, point);
					}

					break;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Always stores the target, which onDraw uses for the highlight. Connecting or playing happens
	 * only when isDragging is false, so setDragging(false) must come before the drop is reported.
	 * For device on device, it connects the two. For an item on a renderer, it finds the server
	 * view holding the item's parent device, makes sure that server and the renderer are paired,
	 * then asks the listener to play.
	 */
	@Override
	public void setTargetViewInfo(View v, Point p) {
		if (v == null || p == null) {
			return;
		}
		this.targetObj = (Draggable) v;
		DataListItem targetData = ((IData) v).getData();
		// Captured now because draggingObj is replaced by the server view further down.
		DataListItem mediaItem = ((IData) draggingObj).getData();

		if (draggingObj.getDragType() == 1 && targetObj.getDragType() == 1) {
			if (!isDragging) {
				boolean connectResult = this.connectDevice();
				topGallery.setConnected(connectResult);
				bottomGallery.setConnected(connectResult);

			}
		} else if ((draggingObj.getDragType() == 2) && (!isDragging)) {
			// play
			Enums.Bookmark resParentBookmark;
			// Keeps the dragged item, because draggingObj becomes the server view so that
			// connectDevice sees the server as the source.
			Draggable resDraggingObj = this.draggingObj;
			try {
				Draggable d = (Draggable) resDraggingObj;
				resParentBookmark = ((IData) d).getData().getListItem().getParentDevice();

			} catch (Exception e) {
				Log.e(TAG, "can't get ParentDevice by dragging resources");
				e.printStackTrace();
				return;
			}

			boolean isConnectSuccess = false;
			if (bottomGallery != null) {
				// The server view is found by the bookmark of the item's parent device; if no
				// server view matches, the drop is ignored.
				this.draggingObj = bottomGallery.getChildByBookmark(resParentBookmark);

				if (draggingObj == null) {
					Log.e(TAG, "can't get draggingObj from bottomGallery by resParentBookmark");
					return;
				}
				DataListItem serverData = ((IData) bottomGallery.getSelectedView()).getData();

				if (!isPaired(targetData, serverData)) {

					OurLog.d(TAG, "Pairing.....");
					isConnectSuccess = connectDevice();
					OurLog.d(TAG, "isConnectSuccess??" + isConnectSuccess);
				} else {
					isConnectSuccess = true;
					OurLog.d(TAG, "Paired");
				}

			}

			if (isConnectSuccess) {
				Draggable d = (Draggable) resDraggingObj;
				DataListItem data = ((IData) d).getData();
				if (data != null) {
					if(connectChangeListener != null){
						Log.d(TAG, "try to play: title=" + data.getTitle());
						// The listener receives the server's data, the renderer's data and the
						// dropped item's data, in that order.
						connectChangeListener.OnConnectMedia(((IData)draggingObj).getData(),targetData, mediaItem);
						
					}
				} else {
					OurLog.e(TAG, " no resource data");
				}

			} else {
				Log.e(TAG, "last connecting is failed!");
			}

		}

	}

	@Override
	public int getDragType() {

		// -1 marks this layout as something that is never dragged itself.
		return -1;
	}

	public boolean isDragging() {
		return isDragging;
	}

	public void setDragging(boolean isDraggingChild) {
		this.isDragging = isDraggingChild;
	}

	/**
	 * Must run after inflation so that findViewById finds the gallery. The rectangle is cached
	 * once, so getAreaByPoint keeps using the bounds from this moment.
	 */
	public void prepareRenderGallery() {
		topGallery = (DragGalleryLayout) this.findViewById(R.id.topGallery);
		if(topMoveLeftButton == null || topMoveRightButton == null || bottomMoveLeftButton == null || bottomMoveRightButton == null){
			this.findViews();	
		}
		topGallery.setLeftButton(topMoveLeftButton);
		topGallery.setRightButton(topMoveRightButton);
		topGallery.setType(1);
		
		topGalleryRect = topGallery.getRect();
	}

	/**
	 * Besides the gallery set-up, it installs the long-press handler that starts server drags. If
	 * no animation task is running, it starts one; with no pairs yet, that task ends in
	 * animateCloser.
	 */
	public void prepareServerGallery() {
		bottomGallery = (DragGalleryLayout) this.findViewById(R.id.bottomGallery);
		if(topMoveLeftButton == null || topMoveRightButton == null || bottomMoveLeftButton == null || bottomMoveRightButton == null){
			this.findViews();
		}
		bottomGallery.setLeftButton(bottomMoveLeftButton);
		bottomGallery.setRightButton(bottomMoveRightButton);
		bottomGallery.setType(2);
		bottomGallery.setMyLongClickListener(new ShorterLongClickListener(){

			@Override
			public boolean onItemLongClick(View v, int position) {
				vibrator.vibrate(50);
				bottomGallery.setDragingView(v);
				bottomGallery.showDragView(v, v.getMeasuredWidth()/2, v.getMeasuredHeight()/2);
				int x = 0, y = 0;
				int[] location = new int[2];
				v.getLocationInWindow(location);
				x = location[0] + v.getMeasuredWidth()/2;
				y = location[1] + v.getMeasuredHeight()/2;
				bottomGallery.getFatherDragable().setDragingViewInfo(v, new Point(x, y));
				return false;
			}
			
		});
		
		bottomGalleryRect = bottomGallery.getRect();
		if (animateTask != null && animateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			animateTask.cancel(true);
		} else {
			animateTask = new DeviceAnimateTask();
			animateTask.execute();
		}

	}

	public DragGalleryLayout getRenderGallery() {
		
		return topGallery;
	}

	public DragGalleryLayout getServerGallery() {
		
		return bottomGallery;
	}

	/**
	 * A non-empty pair list is the one test for "connected" used throughout this class.
	 */
	public boolean isConnected() {
		return pairs.size() > 0;
	}

	/**
	 * Returns the renderers paired with serverData in list order, or an empty list when there are
	 * none.
	 */
	public ArrayList<DataListItem> getRendersByServer(DataListItem serverData) {
		ArrayList<DataListItem> list = new ArrayList<DataListItem>();
		Iterator<DevicePair> iterator = pairs.iterator();
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();

			if (connection.getServer().equals(serverData)) {
				list.add(connection.getRender());
			}
		}
		return list;
	}

	/**
	 * Returns the server of the first pair with this renderer, or null when the renderer is not
	 * paired.
	 */
	public DataListItem getServerByRender(DataListItem renderData) {
		Iterator<DevicePair> iterator = pairs.iterator();
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();
			DataListItem r = connection.getRender();
			if (r.equals(renderData)) {
				return connection.getServer();
			}
		}
		return null;
	}

	/**
	 * Returns the live list itself, so a caller's changes affect drawing and every lookup here.
	 */
	public ArrayList<DevicePair> getConnections() {
		return pairs;
	}

	public DevicePair getDevicePairByRender(DataListItem renderData) {
		Iterator<DevicePair> iterator = pairs.iterator();
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();
			DataListItem r = connection.getRender();
			if (r.equals(renderData)) {
				return connection;
			}
		}
		return null;
	}

	public DevicePair getDevicePairByServer(DataListItem serverData) {
		Iterator<DevicePair> iterator = pairs.iterator();
		while (iterator.hasNext()) {
			DevicePair connection = iterator.next();
			DataListItem s = connection.getServer();
			if (s.equals(serverData)) {
				return connection;
			}
		}
		return null;
	}

	public void setConnectStateChangeListener(ConnectChangeListener connectStateChangeListener) {
		this.connectChangeListener = connectStateChangeListener;
	}

	/**
	 * Selects the middle position by integer division. For example, 5 or 4 items select index 2,
	 * and no adapter or no items select 0.
	 */
	public void centerDevice(boolean isServerDevice) {
		Adapter adapter = isServerDevice ? bottomGallery.getAdapter() : topGallery.getAdapter();
		int length = adapter == null ? 0 : adapter.getCount();
		int centerPosition = length / 2;
		(isServerDevice ? bottomGallery : topGallery).setSelection(centerPosition);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "OnGestureListener onDown");
		return false;
	}

	/**
	 * Uses raw screen coordinates for both ends. Every fling that reaches this layout is reported
	 * as handled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Point p1 = new Point((int) e1.getRawX(), (int) e1.getRawY());
		Point p2 = new Point((int) e2.getRawX(), (int) e2.getRawY());
		this.cutLine(p1, p2);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	public DragGalleryLayout getTopGallery() {
		return topGallery;
	}

	public DragGalleryLayout getBottomGallery() {
		return bottomGallery;
	}

	/**
	 * Restores a pair from two bookmarks by running the normal connect path, with the server view
	 * as source and the renderer view as target. Nothing happens if either view is missing. The
	 * one-second limit in connectDevice applies here as well.
	 */
	public void checkConnected(String rBookmark, String sBookmark) {
		DeviceItemView reader = topGallery.getChildByBookmark(rBookmark);
		DeviceItemView server = bottomGallery.getChildByBookmark(sBookmark);
		if (reader != null && server != null) {
			Log.i(TAG, "checkConnected: find play and server view");
			draggingObj = server;
			targetObj = reader;
			boolean connectResult = connectDevice();
			topGallery.setConnected(connectResult);
			bottomGallery.setConnected(connectResult);
		}
	}

	/**
	 * Counts down off the UI thread, publishing progress every 100 ms, so onProgressUpdate
	 * invalidates on the UI thread about 20 times over 2000 ms. When tmp is set above 0, the
	 * countdown restarts from that value on the next pass.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {
		private static final int interval = 100;
		private static final int invokeTime = 2000;
		int tmp = 0;

		@Override
		protected Void doInBackground(Void... params) {

			int count = invokeTime;
			while (count > 0) {
				// For example, if tmp is set to 2000 when 500 ms remain, count jumps back to 2000
				// and about 20 more redraws follow.
				if (tmp > 0) {
					count = tmp;
					tmp=0;
				}

				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress();
				count -= interval;

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			invalidate();
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Waits 200 ms off the UI thread, then picks an animation on it. If the galleries are close
	 * and pairs exist, they move apart. If no pairs exist, animateCloser runs, even when the
	 * galleries are already close. Otherwise nothing happens.
	 */
	class DeviceAnimateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCloser && pairs.size() > 0) {
				animateFarAway();
			} else if (pairs.size() == 0) {
				animateCloser();
			}
		}

	}

}
