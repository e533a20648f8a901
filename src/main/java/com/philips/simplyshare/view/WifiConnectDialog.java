/*
 * A confirmation dialog with a Wi-Fi prompt and yes/no buttons that the user can only leave
 * through a button or the back key. Both buttons share one click listener that routes each press
 * to whichever of the two callbacks has been registered. Back is mapped onto the negative button,
 * so it goes the same way as tapping "no". Register the callbacks before the user can press a
 * button, because a press with no registered callback is silently ignored.
 */
package com.philips.simplyshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.philips.airstudio.R;

public class WifiConnectDialog extends AlertDialog {
    private Context mContext;
    private FindWifiListener onFindWifiListener;
    private NotToFindWifiListener onNotToFindWifiListener;

    /**
     * One listener serves both buttons and switches on the button id. Any other button id, such as
     * a neutral one, falls through with no action.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEGATIVE:
                    if (onNotToFindWifiListener != null) {
                        onNotToFindWifiListener.OnClick(dialog);
                    }
                    break;
                case BUTTON_POSITIVE:
                    if (onFindWifiListener != null) {
                        onFindWifiListener.OnClick(dialog);
                    }
                    break;
            }
        }
    };
    
    /**
     * The message and buttons are set up inside the constructor, so they are in place before the
     * caller can show the dialog.
     */
    public WifiConnectDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setUpViews();
    }
    
    private void setUpViews() {
        // Without this, back would dismiss the dialog and neither callback would run. The onKeyUp
        // override brings back into the negative-button path instead.
        setCancelable(false);
        setMessage(mContext.getString(R.string.wifi_string_line));
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.wifi_dialog_yes), onClickListener);
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.wifi_dialog_no), onClickListener);
    }

    /**
     * 
     * @descrition when find a wifi,need to override this listener
     * @param onFindWifiListener
     */
    public void setOnFindWifiListener(FindWifiListener onFindWifiListener) {
        this.onFindWifiListener = onFindWifiListener;
    }

    /**
     * 
     * @descrition when don't want to find a wifi,need to override this listener
     * @param onNotToFindWifiListener
     */
    public void setOnNotToFindWifiListener(NotToFindWifiListener onNotToFindWifiListener) {
        this.onNotToFindWifiListener = onNotToFindWifiListener;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Clicking the real negative button sends back through the same listener as a tap, so the
        // not-to-find callback runs. The null check covers the case where that button has not been
        // created yet.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Button button = getButton(BUTTON_NEGATIVE);
            if (button != null) {
                button.performClick();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public interface FindWifiListener {
        void OnClick(DialogInterface dialog);
    }

    public interface NotToFindWifiListener {
        void OnClick(DialogInterface dialog);
    }
}
