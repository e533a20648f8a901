/*
 * Restart screen shown inside the TabActivity. It clears the application's controller list and
 * shuts TwonkyManager down without ending the process. A loading animation plays for 3500 after
 * that. Then, if this screen is still the current tab activity, the parent switches back to the
 * main view; otherwise the parent only records a restart flag.
 */
package com.philips.simplyshare;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.view.MainLayout;
import com.philips.twonky.TwonkyManager;

public class ReStartActivity extends BaseActivity {

    private static final String TAG = "ReStartActivity";

    private LinearLayout splashLayout;
    private MainLayout mainLayout;
    private ImageView frame;
    private boolean flag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.main);

        // The pixel format follows the application's quality flag: RGBX_8888 when true, RGB_565
        // otherwise.
        if (SimplyshareApplication.mHighQuality) {
            getWindow().setFormat(PixelFormat.RGBX_8888);
        } else {
            getWindow().setFormat(PixelFormat.RGB_565);
        }
        getSimplyshareApplication().removeAllControllerList();
        frame = (ImageView) findViewById(R.id.myFrameLayout);
        frame.setVisibility(android.view.View.VISIBLE);
        // The shutdown runs while the animation plays, so the delayed switch comes after it has
        // been requested.
        TwonkyManager.getInstance().shutDownNotKillPid();
        frame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_anim));
        frame.postDelayed(new Runnable() {
            @Override
            public void run() {
                frame.clearAnimation();
                frame.setVisibility(android.view.View.GONE);
                TabActivity ta = (TabActivity) getParent();
                // When the user has already moved to another tab, switching now would pull them
                // away, so only the flag is set.
                if (ta.currentActivityIsInstanceofClass(ReStartActivity.class)) {
                    ta.changeSimplyShare(true);
                    Log.i(TAG, "changeSimplyShare");
                } else {
                    Log.i(TAG, "set restart flag");
                    ta.setRestartSimplyShare(true);
                }
            }

        }, 3500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
