/*
 * Shows a three-page tutorial inflated from a layout, paged by horizontal flings (and by left and
 * right arrow buttons wired in setSwitchListener), with a page indicator image kept in step. A
 * shared counter from 0 to 2 tracks the current page, and each page change updates it, redraws the
 * indicator through showSwitchButton and then moves the flipper. The skip button, or a leftward
 * fling on the last page, calls the SkipListenter with code -1 when one is set. A MSG_ENTER_MAIN
 * message makes the handler run enterMain, which can open the speaker setup screen.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.CheckActivationCodeUtil;
import com.philips.speakers.activity.ActivitySetupPage2;

public class HelpView extends LinearLayout {
	public static final String FLAG = "MY_FLAG";
	public static final String NUMBER_FLAG = "MY_NUMBER_FLAG";
	private static final String TAG = "HelpView";
	/**
	 * Message code that myHandler turns into a call to enterMain.
	 */
	private static final int MSG_ENTER_MAIN = 10;
	private View mainView;
    private EditText numberEditText;
    private TextView checkDialogTextView;
    private TextView checkDialogTextView1;
    private Button confirm_button;
    private Button cancel_button;
    private ImageView errorImageView;
	private CloseListener closeListener;
	private SkipListenter skipListenter;
	private MyGestureListener listener;
	private TextView showVersionView = null;
	private FixedViewFlipper flipper;
	private Button skip;
	private GestureDetector detector;
	private ImageView switchButtonLeft;
	private ImageView switchButtonRight;
	private Context mContext;
	private ImageView countNumber;
	/**
	 * Index of the page the flipper shows, from 0 to 2; the fling handler and both arrow listeners
	 * check its bounds before changing it.
	 */
	private int counter = 0;
	/**
	 * Built on the thread that creates this view, so enterMain runs on that thread's looper; any
	 * other msg.what is only logged.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Log.i(TAG, "handleMessage>>>>msg.what=" + msg.what);
			switch (msg.what) {
				case HelpView.MSG_ENTER_MAIN:
					HelpView.this.enterMain();
					break;
			}
		};
	};

	public HelpView(Context context) {
		super(context);
		// mContext has to be set before setUpViews, which inflates the layout with it.
		mContext = context;
		setUpViews();
	}

	public HelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setUpViews();
	}

	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	public void setSkipListenter(SkipListenter skipListenter) {
		this.skipListenter = skipListenter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent");
		// Every touch goes to the gesture detector; because onDown returns true, the rest of each
		// gesture keeps coming to this view.
		return detector.onTouchEvent(event);
	}

	/**
	 * Inflates the tutorial layout at full size into this view, builds the gesture detector and
	 * looks up the flipper, skip button and page indicator.
	 */
	public void setUpViews() {
		mainView = LayoutInflater.from(mContext).inflate(R.layout.introduction,
				null);
		addView(mainView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		listener = new MyGestureListener();
		detector = new GestureDetector(listener);
		Log.i(TAG, "Listener===>");
		
	    flipper = (FixedViewFlipper) mainView.findViewById(R.id.viewFlipper);
		skip = (Button) mainView.findViewById(R.id.skip);
		
		countNumber = (ImageView)mainView.findViewById(R.id.number);
		// The indicator starts on the first tip so it matches counter 0.
		countNumber.setBackgroundResource(R.drawable.tutorial_page_tip1);
		skip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isPass(v);
			}
		});
		// Version text is set only when the layout has a showVersion view.
		showVersionView = (TextView) mainView.findViewById(R.id.showVersion);
		if (showVersionView != null) {
			showVersionView.setText(BaseActivity.getShowVersionName());
		}
	}

	/**
	 * Reads the pass flag stored under isPass1.db, which is false when nothing is stored.
	 */
	private static boolean isFlagPassActCode(Context context) {
		return FileDB.getInstance()
				.isFlagPassed("isPass1.db", false);
	}

	/**
	 * Writes true to the isPass1.db flag.
	 */
	private static void setFlagActCodeToDB(Context context, boolean isPass) {
		FileDB.getInstance().saveFlagPass("isPass1.db", true);
	}
	
	public void findAndSetAlertDialogView() {
	}
	
	/**
	 * Leaves the activation-code check to CheckActivationCodeUtil.
	 */
	public boolean checkNumber(int n) {
    	return CheckActivationCodeUtil.isActivationCodeValid(n);
	}
	
	/**
	 * Wires the right arrow to page forward and the left arrow to page back; both arrow fields
	 * must be assigned before this call.
	 */
	public void setSwitchListener(){
		switchButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only three pages
				if(counter < 2){
					// The animations are set before showNext so that the move uses them; counter
					// and indicator change first so the indicator shows the target page.
					flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				                R.anim.push_left_in));
				        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				                R.anim.push_left_out));
						counter++;
						showSwitchButton(counter);
					flipper.showNext();
				}
			}
		});
		switchButtonLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops at page 0; otherwise it runs the same steps as the right arrow, mirrored,
				// with right-moving animations.
				if(counter > 0){
					flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
			                R.anim.push_right_in));
			        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
			                R.anim.push_right_out));
					counter--;
					showSwitchButton(counter);
					flipper.showPrevious();
				}
			}
		});
	}
	
	public void showSwitchButton(int counter){
		// Clearing first means any value outside 0 to 2 leaves the indicator blank.
		countNumber.setBackgroundDrawable(null);
		switch (counter) {
		case 0:
			countNumber.setBackgroundResource(R.drawable.tutorial_page_tip1);
			break;
		case 1:
			countNumber.setBackgroundResource(R.drawable.tutorial_page_tip2);
			break;
		case 2:
			countNumber.setBackgroundResource(R.drawable.tutorial_page_tip3);
			break;
		default:
			break;
		}
	}

	/**
	 * The local flag is fixed at true, so this reduces to calling the skip listener, if one is
	 * set, with -1; v is null when the call comes from a fling.
	 */
	private void isPass(View v) {
		boolean isPass = true;
		Log.i(TAG, "setUpViews isPass=" + isPass);
		if (isPass && skipListenter != null) {

			Log.i(TAG, "isPass>>>to onClick");
			skipListenter.onClick(v, -1);
		}
		
	}

	private void enterMain() {
		Log.i(TAG, "enterMain>>>");
		// A missing flag reads as false, so a device with nothing stored counts as not set up.
		boolean isSpeakerSetup = FileDB.getInstance().isFlagPassed(
				"isSetting.db", false);
		SharedPreferences test = super.getContext().getSharedPreferences("1.0_ShowHelpTime", Context.MODE_PRIVATE);
		// A missing times key reads as 0, which passes the check below; nothing in this method
		// writes times.
		int value = test.getInt("times", 0);
		// Open the speaker setup while help was shown fewer than five times and no speaker is set up
		if (value < 5 && !isSpeakerSetup) {
			Intent intent = new Intent(super.getContext(), ActivitySetupPage2.class);
			super.getContext().startActivity(intent);
		}
	}

	/**
	 * Only onDown and onFling change behavior; the other callbacks only log, and those that return
	 * a value return false.
	 */
	public class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			Log.i(TAG, "onDown===>");
			// Returning true here lets the detector go on to report the fling for this gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i(TAG, "onFlipingFirst===>");

			// The difference is start X minus end X, so a leftward swipe is positive: start 300
			// and end 200 give 100, which advances unless already on page 2; velocity is not used.
			if (e1.getX() - e2.getX() > 60 && counter < 2) {
				Log.i(TAG, "onFliping>>>>1111");
				flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
		                R.anim.push_left_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
		                R.anim.push_left_out));
				counter++;
				showSwitchButton(counter);
				flipper.showNext();
			} else if (e1.getX() - e2.getX() < -60 && counter > 0) {
				// A rightward swipe of more than 60 pixels (a difference below -60) goes back
				// unless already on page 0.
				Log.i(TAG, "onFliping>>>>2222");
				flipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
		                R.anim.push_right_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
		                R.anim.push_right_out));
				counter--;
				showSwitchButton(counter);
				flipper.showPrevious();
			} else if (e1.getX() - e2.getX() > 60 && counter == 2) {
				// Flinging past the last page skips the help
				Log.i(TAG, "onFliping>>>>3333");
				// Marks the fling as consumed once the skip listener has run.
				isPass(null); 
				return true;
			}
			// Page changes also end here, so only the skip branch reports the fling as handled;
			// swipes of 60 pixels or less change nothing.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			Log.i(TAG, "onLongPress======");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.i(TAG, "onScroll======");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i(TAG, "onShowPress===>");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i(TAG, "onSingleTapUp===>");
			return false;
		}
	}

	public interface CloseListener {
		void onClick(View view);
	}

	/**
	 * Receives the clicked view, which is null after a fling, and an activation code; the only
	 * call in this class passes -1.
	 */
	public interface SkipListenter {
		void onClick(View view, int activationCode);
	}

}
