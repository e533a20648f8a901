/*
 * Builds the action strings for intents exchanged with the server service: the application's
 * package name, then ".ServiceActions.", then a fixed suffix. Because of the package prefix, two
 * apps that include this code use different action names.
 */
package com.pv.tmsutil;

import android.content.Context;

public final class ServiceActions {

	/**
	 * Uses the application context's package, so any Context from the same app yields the same
	 * prefix; for a package a.b, every action begins "a.b.ServiceActions.".
	 */
	private static String getActionPrefix(Context context) {
		return context.getApplicationContext().getPackageName()+".ServiceActions.";
	}
	
	/**
	 * Neither installation action is in TMSMonitor's filter, and neither are the not-running and
	 * scan-error actions below, so a monitor never receives them.
	 */
	public static String getInstallationStartedAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_INSTALLATION_STARTED";
	}
	public static String getInstallationCompletedAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_INSTALLATION_COMPLETED";
	}
	public static String getServiceReadyAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVICE_READY";
	}
	public static String getServerStoppedAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_STOPPED";
	}
	public static String getServerStartedAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_STARTED";
	}
	public static String getServerErrorAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_ERROR";
	}
	public static String getServerNotRunningAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_NOT_RUNNING";
	}
	public static String getServerShareChangeAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_SHARE_CHANGE";
	}
	public static String getServerRestartingAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_RESTARTING";
	}
	public static String getServerScanningAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_SCANNING";
	}
	public static String getServerScanCompleteAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_SCAN_COMPLETE";
	}
	public static String getServerScanErrorAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SERVER_SCAN_ERROR";
	}
	public static String getShareSettingsRequiredAction(Context context) {
		return getActionPrefix(context)+"BROADCAST_SHARE_SETTINGS_REQUIRED";
	}
	/**
	 * The ACTION_ names from here on are not among those TMSMonitor registers for; its filter
	 * lists only BROADCAST_ actions.
	 */
	public static String getStartTmsAction(Context context) {
		return getActionPrefix(context)+"ACTION_START_TMS";
	}	
	public static String getRestartTmsAction(Context context) {
		return getActionPrefix(context)+"ACTION_RESTART_TMS";
	}	
	public static String getStopTmsAction(Context context) {
		return getActionPrefix(context)+"ACTION_STOP_TMS";
	}
	public static String getWifiChangeAction(Context context) {
		return getActionPrefix(context)+"ACTION_WIFI_CHANGE";
	}
	public static String getMediaChangeAction(Context context) {
		return getActionPrefix(context)+"ACTION_MEDIA_CHANGE";
	}
	public static String getEditSettingsAction(Context context) {
		return getActionPrefix(context)+"ACTION_EDIT_SETTINGS";
	}
	public static String getNativeErrorAction(Context context) {
		return getActionPrefix(context)+"ACTION_NATIVE_ERROR";
	}
	public static String getShutdownAction(Context context) {
		return getActionPrefix(context)+"ACTION_SHUTDOWN";
	}
	public static String getScanStatusAction(Context context) {
		return getActionPrefix(context)+"ACTION_SCAN_STATUS";
	}
	public static String getShareSettingsAvailableAction(Context context) {
		return getActionPrefix(context)+"ACTION_SHARE_SETTINGS_AVAILABLE";
	}	
	public static String getShareSettingsCanceledAction(Context context) {
		return getActionPrefix(context)+"ACTION_SHARE_SETTINGS_CANCELED";
	}
	/**
	 * Like every getter here, the result depends only on the package name, so it can be computed
	 * anew for each comparison.
	 */
	public static String getShareSettingsErrorAction(Context context) {
		return getActionPrefix(context)+"ACTION_SHARE_SETTINGS_ERROR";
	}
}
