/*
 * Asks the user to confirm leaving the app with yes and no buttons, and routes both through this
 * dialog's own click handler to two optional listeners. The positive button goes to the exit
 * listener, while the negative button and a back key release go to the cancel listener.
 */
package com.philips.simplyshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.philips.airstudio.R;

public class SystemExitDialog extends AlertDialog implements
		android.content.DialogInterface.OnClickListener {
	
	public static final String TAG = "SystemExitDialog";

	public interface SystemExitLinstener {
		public void OnClick(DialogInterface dialog);
	}

	public interface SystemExitCancelListener {
		public void OnClick(DialogInterface v);
	}

	private SystemExitLinstener systemExitLinstener;
	private SystemExitCancelListener systemExitCancelListener;
	private Context mContext;

	public SystemExitDialog(Context context, int theme) {
		// The theme argument is ignored; this constructor only hands off to the one-argument form.
		this(context);
	}

	public SystemExitDialog(Context context) {
		super(context);
		this.mContext = context;
		setUpViews();
	}

	private void setUpViews() {
		setTitle(R.string.app_name);
		setMessage(mContext.getText(R.string.system_exit_text));
		setListener();
	}
	
	@Override
	public void onContentChanged() {
		Log.i(TAG, "onContentChanged~~");
		super.onContentChanged();
	}

	private void setListener() {
		setButton(AlertDialog.BUTTON_POSITIVE,
				mContext.getText(R.string.confirm_dialog_yes), this);
		setButton(AlertDialog.BUTTON_NEGATIVE,
				mContext.getText(R.string.confirm_dialog_no), this);
	}

	public void setSystemExitLinstener(
			SystemExitLinstener systemExitLinstener) {
		this.systemExitLinstener = systemExitLinstener;
	}

	public void setSystemExitCancelListener(
			SystemExitCancelListener systemExitCancelListener) {
		this.systemExitCancelListener = systemExitCancelListener;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && systemExitCancelListener != null) {
			systemExitCancelListener.OnClick(this);
			// The back release is consumed here, and kept from the default handling, only when a
			// cancel listener is set; without one the superclass handles it as usual.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A button whose listener is unset does nothing here; dismissing the dialog on a button
		// click is left to AlertDialog itself.
		switch (which) {
		case BUTTON_POSITIVE:
			if (systemExitLinstener != null) {
				systemExitLinstener.OnClick(dialog);
			}
			break;
		case BUTTON_NEGATIVE:
			if (systemExitCancelListener != null) {
				systemExitCancelListener.OnClick(dialog);
			}
			break;
		}
	}
}
