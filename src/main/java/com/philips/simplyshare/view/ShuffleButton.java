/*
 * Sets up the toggle image button as a shuffle control with no text and with the shuffle on and
 * off drawables, then turns toggling off so each click only flashes the on image for a moment.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;

import com.philips.airstudio.R;

public class ShuffleButton extends ToggleImageButton {
    public ShuffleButton(Context context) {
        super(context);
        setup();
    }

    public ShuffleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        super.setTextOn("");
        super.setTextOff("");

        super.setToggledBgImage(R.drawable.btn_shuffle_on);
        super.setUntoggleBgImage(R.drawable.btn_shuffle_off);

        // This runs before toggling is turned off, so the off image is applied once as the
        // starting background.
        super.setChecked(false);

        super.setToggleAble(false);
    }
}
