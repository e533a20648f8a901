/*
 * Holds the app-wide constants used by the setup screens: a download link, a base web address, a
 * broadcast action name, a package name, preference-style keys and activation values. All of them
 * are compile-time static finals, so a change here takes effect only once the code that uses them
 * is rebuilt.
 */
package com.philips.speakers;

public class Constant {
    public static final int     RESULT_CONNECT_ERROR = 1;
    public static final boolean DEBUG               = true;
    public static final String  ACTIVATION_CODE     = "88888888";
    public static final int[]   ACTIVATION_CODES    = { 88888888, 84793570, 20599923, 68808581, 78942551, 22547057, 99795121, 78485376, 21364566, 45239245, 30015342 };
    public static final String  DOWNLOAD_APKLINK    = "http://download.vendor.example/SimplyShare/201201/SimplyShare20120113.apk";
    public static final String  HOME_WIFI_NAME      = "HomeWiFiName";
    public static final String  SPEAKER_NAME        = "SpeakerName";
    /**
     * This ends in an open query parameter, so callers must append the device address directly to
     * it.
     */
    public static final String  URL                 = "http://www.vendor.example/wp/home?ipAddress=";
    public static final String  WEBVIEW_SCALE       = "webview_scale";
    public static final String  DEMO_SSID           = "Philips_Install";
    public static final String  URL_TERMINATE_INSTALL = "TerminateInstall";
    /**
     * ActivitySetupPage2 broadcasts this action before it opens the tab screen. Any receiver has
     * to match this exact string.
     */
    public static final String  ACTION_FINISH_OTHER_ACTIVITY = "com.philips.speakers.activity.action.finishOtherActivity";
    /**
     * ActivitySetupPage2.handleOtherApp passes this to getLaunchIntentForPackage. If no launch
     * intent is found, the user is offered the download link instead.
     */
    public static final String  PACKAGE_PATH        = "com.philips.airstudio";
}
