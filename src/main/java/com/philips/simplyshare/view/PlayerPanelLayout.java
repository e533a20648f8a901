/*
 * Hosts the inflated player layout and, on phones only, lets the user switch a flipper between the
 * player page and the share list, either by tapping one of two tab buttons or by flinging
 * sideways. Every touch goes to a gesture detector before normal dispatch. A fling flips the view
 * and marks the gesture so the next intercepted event becomes a cancel for the children, then the
 * selected tab is resynced. On tablets none of these views are looked up, so the flipper and tab
 * paths stay idle and the public query answers false.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;

public class PlayerPanelLayout extends DragableRelativeLayout implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	private static final String TAG = "PlayerPanelLayout";

	private static final int CHILD_PLAYER = 0;
	private static final int CHILD_SHARELIST = 1;

	private DragableRelativeLayout mainLayout;
	private FixedViewFlipper viewFlipper;
	private Button nowPlaying;
	private Button shareList;
	private ImageView volumnIcon;
	private SeekBar volumeProgress;
	private GestureDetector gestureDetector;
	private Context mContext;
	/**
	 * True until both tab buttons share one width; it is only set on phones, so onMeasure never
	 * reaches the null buttons on tablets.
	 */
	private boolean isInitTabButtonWidth;
	/**
	 * Set by a fling and cleared by the next intercepted touch event, which is rewritten as a
	 * cancel.
	 */
	private boolean flipping;

	public PlayerPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setup();
	}

	public PlayerPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup();
	}

	public PlayerPanelLayout(Context context) {
		super(context);
		mContext = context;
		setup();
	}

	private void setup() {
		// Inflated without a parent and then added as the only child of this view, so the page and
		// tab views are found through mainLayout.
		mainLayout = (DragableRelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.music_player_new, null);
		this.addView(mainLayout);

		// the tab buttons and the flipper are only set up on phones
		if (!ComputeTool.isPad(mContext)) {
			// Arms the one-time width matching done in onMeasure.
			this.isInitTabButtonWidth = true;
			this.gestureDetector = new GestureDetector(this);
			this.nowPlaying = (Button) mainLayout
					.findViewById(R.id.playing_panel_now_playing);
			this.shareList = (Button) mainLayout
					.findViewById(R.id.playing_panel_share_list);
			this.volumnIcon = (ImageView) mainLayout
					.findViewById(R.id.volumnIcon);
			this.volumeProgress = (SeekBar) mainLayout
					.findViewById(R.id.volumeProgress);
			this.viewFlipper = (FixedViewFlipper) mainLayout
					.findViewById(R.id.playerViewFlipper);

			// Marks the tab that matches the flipper's first displayed child before any gesture or
			// click.
			updateUi();

			nowPlaying.setOnClickListener(this);
			shareList.setOnClickListener(this);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isInitTabButtonWidth) {
			// calculating largest width of the two buttons
			int maxWidth = Math.max(nowPlaying.getWidth(), shareList.getWidth());

			// Widths are 0 before the first layout, so the flag stays set and a later measure pass
			// tries again; for example, widths of 120 and 96 give both buttons 120, and the flag
			// clears.
			if (maxWidth > 0) {
				nowPlaying.setWidth(maxWidth);
				shareList.setWidth(maxWidth);
				isInitTabButtonWidth = false;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			// The detector's return value is ignored, so children still get every event through
			// the normal dispatch below.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// cancel the running gesture once a fling has flipped the view
		if(flipping){
			ev.setAction(MotionEvent.ACTION_CANCEL);
			// Only the first intercepted event after a fling is rewritten; later events pass
			// unchanged.
			flipping = false;
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches this view, so later events of the same gesture keep
		// arriving here.
		return true;
	}

	// Gesture detector callbacks for the flicker action
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Set for every fling, even one too short to flip, so the next intercepted event is
		// cancelled either way.
		flipping = true;
		
		// Horizontal travel is measured in pixels from the down event. Down at x=300 and up at
		// x=200 gives 100, which is over 60, so the next child is shown with the left animations.
		// From 200 to 300 gives -100 and shows the previous child. Anything within 60 either way
		// flips nothing.
		if ((e1.getX() - e2.getX()) > 60) {
			/* left flicker */
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_left_out));
			viewFlipper.showNext();
		} else if ((e1.getX() - e2.getX()) < -60) {
			/* right flicker */
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_right_out));
			viewFlipper.showPrevious();
		}
		
		// Selection is read back from the flipper rather than toggled, so a fling that flipped
		// nothing leaves the tabs as they were.
		updateUi();
		
		return true;
	}

	private void updateUi() {
		// Any child index other than the two constants leaves both buttons unchanged.
		switch (viewFlipper.getDisplayedChild()) {
		case CHILD_PLAYER:
			shareList.setSelected(false);
			nowPlaying.setSelected(true);
			break;
		case CHILD_SHARELIST:
			shareList.setSelected(true);
			nowPlaying.setSelected(false);
			break;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean isFilpToShareList() {
		if (ComputeTool.isPad(mContext)) {
			return false;
		} else {
			// True only on a phone while the share list page is displayed.
			return viewFlipper.getDisplayedChild() == CHILD_SHARELIST;
		}

	}

	@Override
	public void onClick(View v) {
		if (ComputeTool.isPad(mContext)) {
			return;
		}
		
		// Acts only when the tapped tab is not selected yet and the flipper shows the other page,
		// so repeated taps do nothing; the selection is set directly here instead of through
		// updateUi.
		if (v.getId() == R.id.playing_panel_now_playing
				&& viewFlipper.getDisplayedChild() == CHILD_SHARELIST
				&& !v.isSelected()) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_right_out));
			viewFlipper.showPrevious();
			shareList.setSelected(false);
			nowPlaying.setSelected(true);
		} else if (v.getId() == R.id.playing_panel_share_list
				&& viewFlipper.getDisplayedChild() == CHILD_PLAYER
				&& !v.isSelected()) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.player_left_out));
			viewFlipper.showNext();
			shareList.setSelected(true);
			nowPlaying.setSelected(false);
		}
	}
}
