/*
 * Shows a help overlay drawn over a screenshot that arrives as an intent extra. The HELP_KEY state
 * decides which help panels become visible. onCreate reads the extras before it finds the views,
 * because initComponent sets the background built from the bitmap. A touch release hides the
 * panels and tells the hosting TabActivity to switch back, reopening settings when settings help
 * was shown. It then detaches and recycles the bitmap. The parent must be a TabActivity.
 */
package com.philips.simplyshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;

public class HelpActivity extends Activity
{
    private static final String TAG = "HelpActivity";
    /**
     * The state codes are not contiguous. STATE_MAIN is the default when the intent has no
     * HELP_KEY.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_MAIN = 11;
    public static final int STATE_MAIN_BROWSE = 121;
    public static final int STATE_MAIN_LINE = 14;
    public static final int STATE_MAIN_PLAYER = 13;
    public static final int STATE_MAIN_PLAYER_LIST = 15;
    public static final int STATE_MAIN_PLAYER_AND_LIST = 16;
    public static final int STATE_SETTINGS = 17;
    private FrameLayout mTotalLayout;
    private ViewGroup mDeviceConnectContent;
    private ViewGroup mBrowserContent;
    private ViewGroup mNowPlayingContent;
    private ViewGroup mShareListContent;
    private ViewGroup mSettingsContent;

    private Bitmap backgroundBitmap;
    /**
     * Stays null when the passed bitmap is already recycled. The layout then gets a null
     * background.
     */
    private BitmapDrawable backgroundImage = null;
    private int state = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpview);
        getIntentExtras();
        initComponent();
        showContent();
    }

    private void initComponent()
    {
        mTotalLayout = (FrameLayout)findViewById(R.id.helpview_total_layout);
        mDeviceConnectContent = (ViewGroup)findViewById(R.id.helpview_devices_connect);
        mBrowserContent = (ViewGroup)findViewById(R.id.helpview_browser);
        mNowPlayingContent = (ViewGroup)findViewById(R.id.helpview_now_playing);
        mShareListContent = (ViewGroup)findViewById(R.id.helpview_share_list);
        mSettingsContent = (ViewGroup)findViewById(R.id.helpview_settings);

        mTotalLayout.setBackgroundDrawable(backgroundImage);

        // Starts with every panel hidden. showContent then shows only the panels for the current
        // state.
        setAllContentVisibility(View.GONE);
    }

    private void getIntentExtras()
    {
        backgroundBitmap = (Bitmap) getIntent().getParcelableExtra(Constant.SCREEN_SHOT);
        state = getIntent().getIntExtra(Constant.HELP_KEY, STATE_MAIN);

        // Wraps only a bitmap that hasn't been recycled, since drawing a recycled bitmap throws.
        if(!backgroundBitmap.isRecycled())
        {
            backgroundImage = new BitmapDrawable(backgroundBitmap);
        }
    }

    private void showContent()
    {
        // Clearing first means a repeated call never leaves panels from an earlier state showing.
        setAllContentVisibility(View.GONE);
        switch (state)
        {
        // This case falls through, so STATE_MAIN (11) and STATE_MAIN_LINE (14) both show the
        // device-connect panel.
        case STATE_MAIN:
        case STATE_MAIN_LINE:
            mDeviceConnectContent.setVisibility(View.VISIBLE);
            break;
        case STATE_MAIN_PLAYER:
            mNowPlayingContent.setVisibility(View.VISIBLE);
            break;
        case STATE_MAIN_PLAYER_LIST:
            mShareListContent.setVisibility(View.VISIBLE);
            break;
        case STATE_MAIN_BROWSE:
            mBrowserContent.setVisibility(View.VISIBLE);
            break;
        // The one state that shows two panels at once.
        case STATE_MAIN_PLAYER_AND_LIST:
        mNowPlayingContent.setVisibility(View.VISIBLE);
        mShareListContent.setVisibility(View.VISIBLE);
        break;
        case STATE_SETTINGS:
            mSettingsContent.setVisibility(View.VISIBLE);
            break;
        // STATE_NONE, or any unknown value, leaves every panel hidden.
        default:
            break;
        }
    }

    private void setAllContentVisibility(int visibility)
    {
        mDeviceConnectContent.setVisibility(visibility);
        mBrowserContent.setVisibility(visibility);
        mNowPlayingContent.setVisibility(visibility);
        mShareListContent.setVisibility(visibility);
        mSettingsContent.setVisibility(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only ACTION_UP closes the help. Down and move events go on to the default handling.
        if (event.getAction() != MotionEvent.ACTION_UP)
        {
            return super.onTouchEvent(event);
        }
        setAllContentVisibility(View.GONE);
        dismiss();
        if (backgroundBitmap != null)
        {
            // The background is detached before recycle() so the layout never draws the freed
            // bitmap.
            mTotalLayout.setBackgroundDrawable(null);
            backgroundBitmap.recycle();
        }
        return super.onTouchEvent(event);
    }

    private void dismiss()
    {
        // The cast needs the activity to run inside a TabActivity. Elsewhere getParent() returns
        // null or another type and this line throws.
        TabActivity ta = (TabActivity) getParent();

        // false here, while IntroductionActivity and ReStartActivity pass true.
        ta.changeSimplyShare(false);
        if (state == STATE_SETTINGS)
        {
            // Leaving settings help reopens the settings dialog, after the switch hid the menu layer.
            ta.showSettingsDialog();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
