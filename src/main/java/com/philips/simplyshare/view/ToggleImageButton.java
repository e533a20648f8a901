/*
 * A toggle button that paints its background from two drawable resource ids. In toggle mode,
 * setChecked swaps the background to match the new state. With toggling off, each click instead
 * shows the toggled image for about 200 ms and then restores the untoggled one, while the checked
 * state still flips through the base class.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleImageButton extends ToggleButton {

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both ids start at 0, and a resource id of 0 makes setBackgroundResource clear the
     * background, so callers set them before checking or clicking.
     */
    private int toggledBgImage = 0;
    private int untoggleBgImage = 0;
    private boolean isToggleAble = true;

    public int getToggledBgImage() {
        return toggledBgImage;
    }

    public void setToggledBgImage(int toggledBgImage) {
        this.toggledBgImage = toggledBgImage;
    }

    public int getUntoggleBgImage() {
        return untoggleBgImage;
    }

    public void setUntoggleBgImage(int untoggleBgImage) {
        this.untoggleBgImage = untoggleBgImage;
    }

    @Override
    public boolean performClick() {

        // non-toggling buttons flash the toggled image for a short moment
        if (!isToggleAble) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    ToggleImageButton.this.setBackgroundResource(toggledBgImage);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    // The 200 ms pause runs on a worker thread so it does not block the UI thread;
                    // the pre and post steps run on the UI thread, where the background may be
                    // changed.
                    SystemClock.sleep(200);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    ToggleImageButton.this.setBackgroundResource(untoggleBgImage);
                    super.onPostExecute(result);
                }
            }.execute();
        }

        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        if (isToggleAble) {
            if (checked) {
                super.setBackgroundResource(toggledBgImage);
            } else {
                super.setBackgroundResource(untoggleBgImage);
            }
        }
    }

    public void setToggleAble(boolean isToggleButton) {
        this.isToggleAble = isToggleButton;
    }

}
