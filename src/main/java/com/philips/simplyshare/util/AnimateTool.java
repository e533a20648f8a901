package com.philips.simplyshare.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.philips.airstudio.R;

/**
 * Fades a view in or out, and tells a listener when the fade has ended.
 */
public class AnimateTool {

	/**
	 * Called when the fade ends, or at once when there is no view.
	 */
	public interface AnimateEndListener {
		void onAnimateEnd();
	}

	public static void fadeIn(View view, AnimateEndListener listener) {
		animate(view, R.anim.fade_in, listener);
	}

	public static void fadeOut(View view, AnimateEndListener listener) {
		animate(view, R.anim.fade_out, listener);
	}

	/**
	 * With no view there is nothing to fade, so the listener is told at once.
	 */
	private static void animate(View view, int animId, final AnimateEndListener listener) {
		if (view == null) {
			if (listener != null) {
				listener.onAnimateEnd();
			}
			return;
		}
		// Loaded fresh for each call, so every fade carries its own listener.
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Runs once when the fade ends; a null listener is allowed here too.
			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onAnimateEnd();
				}
			}
		});
		view.startAnimation(animation);
	}
}
