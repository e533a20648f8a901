package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The picture of a dragged item, floating in a window of its own above the activity's window.
 * The point (registrationX, registrationY) of the picture stays under the finger.
 */
public class DragView extends View {

	private Bitmap mBitmap;
	private int mRegistrationX;
	private int mRegistrationY;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;

	/**
	 * The picture is the part (left, top, width, height) of the bitmap.
	 */
	public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
			int left, int top, int width, int height) {
		super(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A copy of the given region; the region must lie inside the bitmap or createBitmap
		// throws.
		mBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is exactly the size of the picture.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	/**
	 * Shows the picture over the window of the token, with the registration point at (touchX, touchY).
	 */
	public void show(IBinder windowToken, int touchX, int touchY) {
		// Window origin is the touch minus the registration point: touch (300, 500) with
		// registration (40, 20) gives (260, 480). The window ignores touches, so they keep
		// reaching the window beneath.
		mLayoutParams = new WindowManager.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight(),
				touchX - mRegistrationX, touchY - mRegistrationY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// Left-top gravity makes x and y offsets from the top-left corner.
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// A sub-panel needs the token of the window it floats above.
		mLayoutParams.token = windowToken;
		mWindowManager.addView(this, mLayoutParams);
	}

	public void move(int touchX, int touchY) {
		// Call only after show; before it the layout params do not exist.
		mLayoutParams.x = touchX - mRegistrationX;
		mLayoutParams.y = touchY - mRegistrationY;
		mWindowManager.updateViewLayout(this, mLayoutParams);
	}

	public void remove() {
		mWindowManager.removeView(this);
	}
}
