/*
 * Wraps Android's AsyncTask so a subclass implements one single-parameter background method and
 * one success callback. Any exception thrown in the background is caught and returned as the task
 * result, then routed on the UI thread to handleException and onException instead of doOnSuccess.
 * The shared loading dialog of ItemUtil is optionally shown before execution and closed after
 * completion or, when it was shown, on cancellation.
 */
package com.philips.speakers.util;

import android.content.Context;
import android.os.AsyncTask;

import com.gt.common.http.ConnectionException;
import com.gt.common.http.InvalidNetworkException;
import android.util.Log;

/**
 * 異步Task
 */
public abstract class AppAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Object> {

	private final static String tag = "AppAsyncTask";
	private Context context;
	private boolean isShowLoading = false;
	private boolean willFinish = false;
	private Params taskParam;

	public AppAsyncTask(Context context){
		this.context = context;
	}

	public AppAsyncTask(Context context, boolean isShowLoading){
		this.context = context;
		this.isShowLoading = isShowLoading;
	}

	public AppAsyncTask(Context context, boolean isShowLoading, boolean willFinish){
		this.context = context;
		this.isShowLoading = isShowLoading;
		this.willFinish = willFinish;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowLoading)
			ItemUtil.showLoading(context);
	}

	@Override
	protected Object doInBackground(Params... params) {
		// Only the first vararg reaches the subclass; with no arguments or a null array it
		// receives null.
		taskParam = null;
		if (params != null && params.length > 0)
			taskParam = params[0];
		Object object = null;
		try {
			object = doInBackground(taskParam);
		} catch (Exception e) {
			// Returning the exception as the result is why the superclass result type is Object
			// rather than Result.
			object = e;
		}
		return object;
	}

	/**
	 * Default hook; it handles nothing and reports true, and subclasses may override it.
	 */
	protected boolean handleException(Exception exception) {
		boolean isHandle = true;

		return isHandle;
	}


	@Override
	protected void onPostExecute(Object result) {
		try {
			super.onPostExecute(result);
			if (result != null) {
				if (result instanceof Exception) {
					handleException((Exception) result);
					onException(result);
					Log.e(tag, "", (Exception) result);
				} else {
					// Unchecked cast: any non-Exception result is taken to be Result, and a Result
					// that is itself an Exception goes down the exception path.
					Result result_t = (Result) result;
					doOnSuccess(result_t);
				}
			} else {
				// A null result still counts as success.
				doOnSuccess(null);
			}
		} catch (Exception e) {
			Log.e(tag, "", e);
		} finally {
			try {
				// Runs whether or not this task showed the dialog; because the dialog is a shared
				// static, this closes any loading dialog currently open.
				ItemUtil.closeLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (isShowLoading) {
			try {
				ItemUtil.closeLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 有異常時調用
	 * @param result
	 */
	protected void onException(Object result){
	}

	/**
	 * Runs on the worker thread; whatever it throws becomes the result passed to onPostExecute.
	 */
	protected abstract Result doInBackground(Params param)
			throws ConnectionException, InvalidNetworkException;

	protected abstract void doOnSuccess(Result result);
}
