/*
 * Sets up the toggle image button as a repeat control with no text and with the repeat on and off
 * drawables, then unchecks it; because toggling stays enabled, this at once applies the off
 * background.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.util.AttributeSet;

import com.philips.airstudio.R;

public class RepeatButton extends ToggleImageButton {

    public RepeatButton(Context context) {
        super(context);
        setup();
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        super.setTextOn("");
        super.setTextOff("");

        super.setToggledBgImage(R.drawable.btn_repeat_on);
        super.setUntoggleBgImage(R.drawable.btn_repeat_off);

        super.setChecked(false);
    }
}
