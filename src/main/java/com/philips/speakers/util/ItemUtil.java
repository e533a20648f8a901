/*
 * Static dialog helpers: one shared progress dialog kept in a static field, plus one- and
 * two-button alerts and a prompt that opens wireless settings. The alert helpers first close the
 * loading dialog, build an AlertDialog on the top-level activity (the parent when an activity is
 * embedded as a child), and consume the first BACK press so the alert stays up. showLoading reuses
 * the open progress dialog; closeLoading clears the field, so the next showLoading builds a fresh
 * one on the context it is given.
 */
package com.philips.speakers.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import android.util.Log;
import com.philips.airstudio.R;

/**
 * Item操作method工具类
 */
public class ItemUtil {

	/**
	 * Single instance shared by every caller, created lazily in showLoading and set back to null
	 * by closeLoading.
	 */
	private static ProgressDialog progressDialog;

	public static ProgressDialog showLoading(Context context) {
		return showLoading(context,false);
	}

	public static ProgressDialog showLoading(Context context, boolean isCancel) {
		context = getContext(context);
		// An existing dialog is reused as is, so a later call's context does not change its title,
		// message or owner.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.dialog_title));
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// With isCancel false, BACK is consumed so the user cannot dismiss the spinner; with true
		// no listener is set here, but one set by an earlier call on the reused dialog remains.
		if (!isCancel) {
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			});
		}
		try {
			// A failure from show is printed and swallowed, and the dialog is still returned.
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progressDialog;
	}

	/**
	 * 取消進度窗口
	 */
	public static void closeLoading() {
		if (progressDialog != null) {
			try {
				// The field is cleared only after both hide and cancel succeed; if either throws,
				// the old dialog stays referenced.
				progressDialog.hide();
				progressDialog.cancel();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 彈出單按鈕的警告窗口
	 *
	 * @param message
	 */
	public static void showAlert(Context context, String message) {
		showAlert(context, message,null);
	}

	public static void showAlert(Context context, String message, DialogInterface.OnClickListener onClickListener){
		// Only this overload checks for a finishing activity; in that case nothing is shown and
		// the loading dialog is left open.
		if(context instanceof Activity){
			Activity activity = (Activity)context;
			Log.i("Robin", "Activity is Finish:"+activity.isFinishing());
			if(activity.isFinishing()){
				return;
			}
		}

		context = getContext(context);
		closeLoading();
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(
				android.R.drawable.stat_notify_error).setTitle(
				context.getString(R.string.dialog_title)).setMessage(
						message);
		if(onClickListener != null){
			builder.setNeutralButton(context.getString(R.string.ok),
					onClickListener);
		}else{
			// Without a caller listener, the OK button only cancels the alert.
			builder.setNeutralButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		}
		Dialog alert = builder.create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				// The first BACK event (repeat count 0) returns true and is consumed; repeated
				// BACK events and other keys return false and get default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		alert.show();
	}

	public static void showAlert(Context context, String message,
			String okButtonText, DialogInterface.OnClickListener onClickListener) {
		context = getContext(context);
		closeLoading();
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.stat_notify_error)
				.setTitle(context.getString(R.string.dialog_title))
				.setMessage(message);
		// Label and listener are used exactly as passed; unlike the three-argument overload, no
		// default listener or finishing-activity check is added.
		builder.setNeutralButton(okButtonText, onClickListener);
		Dialog alert = builder.create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		alert.show();
	}

	/**
	 * 彈出帶有兩個選項的警告窗口 - 可用於取消或確定等
	 *
	 * @param context
	 * @param message_id
	 * @param onYesButtonClickListener
	 */
	public static void showTowButtonAlert(Context context, int message_id,
			DialogInterface.OnClickListener onYesButtonClickListener) {
		// Resolves the string resource, then delegates to the two-button overload with the default
		// confirm label.
		String message = context.getResources().getString(message_id);
		showTwoButtonAlert(context, message, onYesButtonClickListener);
	}

	public static void showTwoButtonAlert(Context context, String message,
			DialogInterface.OnClickListener onYesButtonClickListener) {
		// The confirm label comes from R.string.confirm.
		showTwoButtonAlert(context, message, context.getString(R.string.confirm), onYesButtonClickListener);
	}

	public static void showTwoButtonAlert(Context context, String message, String yesButtonText,
			DialogInterface.OnClickListener onYesButtonClickListener) {
		context = getContext(context);
		closeLoading();
		// The negative button only cancels; the neutral button runs the caller's listener.
		Dialog alert = new AlertDialog.Builder(context).setIcon(
				android.R.drawable.stat_notify_error).setTitle(
				context.getString(R.string.dialog_title)).setMessage(message)
				.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).setNeutralButton(yesButtonText,
						onYesButtonClickListener).create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		alert.show();
	}

	public static void showTwoButtonAlert(Context context, String message, String yesButtonText,  String cancelButtonText,
			DialogInterface.OnClickListener onYesButtonClickListener) {
		context = getContext(context);
		closeLoading();
		// Same layout as the previous overload, but the cancel button label is supplied by the
		// caller.
		Dialog alert = new AlertDialog.Builder(context).setIcon(
				android.R.drawable.stat_notify_error).setTitle(
				context.getString(R.string.dialog_title)).setMessage(message)
				.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).setNeutralButton(yesButtonText,
						onYesButtonClickListener).create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		alert.show();
	}

	/**
	 * 跳到設定頁面
	 *
	 * @param activity
	 * @param onBackButton
	 */
	public static void showConnectionNotOpenAlert(final Activity activity,
			final DialogInterface.OnClickListener onBackButton) {
		AlertDialog.Builder builder;
		// Picks the parent activity for an embedded child, the same rule as getContext; unlike the
		// other alerts, this one does not close the loading dialog.
		if (activity.isChild()) {
			builder = new AlertDialog.Builder(activity.getParent());
		} else {
			builder = new AlertDialog.Builder(activity);
		}
		builder.setIcon(android.R.drawable.stat_notify_error);
		builder.setTitle(activity.getString(R.string.dialog_title));
		builder.setMessage(activity.getString(R.string.error_network_not_open));
		builder.setNeutralButton(activity.getString(R.string.setting),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Request code 0 routes the settings result back to this activity's
						// onActivityResult.
						activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
					}
				});
		// The caller's listener is bound to the OK button and is also run from the BACK key
		// handler below.
		if (onBackButton != null) {
			builder.setNegativeButton(activity.getString(R.string.ok), onBackButton);
		} else {
			builder.setNegativeButton(activity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
		}
		AlertDialog alert = builder.create();
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				// BACK, on key-up only, runs the caller's listener with button index 0 and still returns false, so
				// the dialog also gets the default BACK handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && onBackButton != null
						&& event.getAction() == KeyEvent.ACTION_UP) {
					onBackButton.onClick(arg0, 0);
					return false;
				} else {
					return false;
				}
			}
		});
		alert.show();
	}

	public static void showConnectionNotOpenAlert(final Activity activity) {
		showConnectionNotOpenAlert(activity, null);
	}

	private static Context getContext(Context context) {
		// Only an Activity is replaced (by its parent when it is a child); any other context is
		// returned unchanged.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isChild()) {
				context = activity.getParent();
			} else {
				context = activity;
			}
		}
		return context;
	}
}
