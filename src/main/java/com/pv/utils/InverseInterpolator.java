/*
 * Inverts a rising delegate interpolator by bisecting [0,1] until the bracket is narrower than
 * 0.0001, then returns its midpoint. A delegate must be set before use.
 */
package com.pv.utils;

import android.view.animation.Interpolator;

public final class InverseInterpolator implements Interpolator {
	private Interpolator delegate = null;
	private float precision = 0.0001f;
	public final void setDelegate(Interpolator newDelegate) { delegate = newDelegate; }
	public final Interpolator getDelegate() { return delegate; }
	public final float getInterpolation(float input) {
		float min = 0;
		float max = 1;

		while (max - min > precision) {
			float mid = (max+min)/2;
			if (delegate.getInterpolation(mid) > input) {
				max = mid;
			} else {
				min = mid;
			}
		}
		return (max+min)/2;
	}
}
