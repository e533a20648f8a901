/*
 * Shared constants for the app's screens. They hold result codes, Handler message codes, timing
 * values, and preference and intent-extra keys. Several groups reuse the same small integers, so a
 * code has meaning only inside the handler or switch that reads its group.
 */
package com.philips.simplyshare;

public class Constant {
	/**
	 * The values 2 and 10001 are distinct result codes. BaseActivity.exitApp passes
	 * SYSTEM_EXIT_RESULT to setResult.
	 */
	public static final int RESULT_FINISH_PARENTS = 10001;
	public static final boolean TEST_EMULATOR = false;
	public static final boolean isOnlyAllowShuffleOrRepeat = false;

	/**
	 * These four values are not consecutive: 4354 is skipped between F2 and F3.
	 */
	public static final int LOGOANIM_F1 = 4352;
	public static final int LOGOANIM_F2 = 4353;
	public static final int LOGOANIM_F3 = 4355;
	public static final int LOGOANIM_F4 = 4356;

	public static final int TIMEOUT_LOGOANIM = 8000;
	public static final int LOGOANIM_DELAY = 600;

	public static final String CONTENT_FOLDER = "ContentFolder2";
	public static final boolean SKIP_TO_SPEAKER = true;

	/**
	 * IntroductionActivity uses VERSION_SHOWHELP as a SharedPreferences file name. It reads the
	 * int under SHOW_TIME, defaulting to 0, and shows speaker setup only while that count is below
	 * MAX_SHOW_HELP_TIMES (5) and setup isn't done.
	 */
	public static final String VERSION_SHOWHELP = "1.0_ShowHelpTime";
	public static final String TAG_USETIME = "usetime";
	public static final String SHOW_TIME = "times";
	public static final int MAX_SHOW_HELP_TIMES = 5;
	public static final String SEEK_HELP = "seek_help";

	/**
	 * HELP_KEY carries the int state that HelpActivity uses to choose its panels. SCREEN_SHOT
	 * carries the Bitmap it draws as the background.
	 */
	public static final String HELP_KEY = "HelpKey";
	public static final String NEED_REFRESH = "NeedRefresh";
	public static final String SHOW_SPEAKER_SETUP = "isShowSpeakerSetup";
	public static final int LINE_POINTS_PHONE = 10;
	public static final int LINE_POINTS_PAD = 14;
	public static final int LINE_POINTS_HINT = 6;
	public static final String SCREEN_SHOT = "ScreenShot";
	public static final int SYSTEM_EXIT_RESULT = 2;
	public static final int LONGING_TIMEOUT = 30000;

	public static final int TIME_MSG_DELAY = 200;
	/**
	 * Codes 1 to 9 overlap CONTROL_ADD_AND_PLAY (1) and the 1/2 codes that BaseActivity's
	 * checkDevices handler reads. Send them only to handlers that decode this group.
	 */
	public static final int MSG_PROMPT_MEDIA_NOT_SUPPORT = 1;
	public static final int MSG_PROMPT_NO_CONNECTED = 2;
	public static final int MSG_PROMPT_CONNECT_RENDERER = 3;
	public static final int MSG_PROMPT_LOCAL_SERVER_LOADING = 4;
	public static final int MSG_PLAY_LOADING = 5;
	public static final int MSG_STOP_LOADING = 6;
	public static final int MSG_PLAY_ALL_LOADING = 7;
	public static final int MSG_STOP_ALL_LOADING = 8;
	public static final int MSG_UPDATE_BROWSE = 9;

	public static final int ACTION_ADD = 100;
	public static final int ACTION_DELETE = 101;
	public static final int ACTION_CLEAR = 102;
	public static final String CONTROL_ITEM_KEY = "CONTROL_ITEM_KEY";

	/**
	 * 1<<4 is 16 and 1<<5 is 32: single distinct bits, so both can be combined in one int and
	 * tested with a mask.
	 */
	public static final int WIFI_IS_START = 1<<4;
	public static final int WIFI_IS_STOP = 1<<5;

	public static final int CONTROL_ADD_AND_PLAY = 1;
	public static final int TIME_CONTROL_DELAY = 1000;
	public static final int LONGPRESS_TIMEOUT = 200;
	public static final int CONTROL_PLAY = 201;	
	public static final int CONTROL_PAUSE = 202;


	public static final int TIME_QUEUE_DELAY = 200;
	public static final int QUEUE_ADD = 301;
	public static final String QUEUE_ITEM_KEY = "QUEUE_ITEM_KEY";

	public static final int TIME_ORDER_DELAY = 1000;
	/**
	 * Queue modes 1001 to 1004 sit apart from the play/pause codes 201 and 202 and from queue add
	 * 301.
	 */
	public static final int CONTROL_QUEUE_ORDERED = 1001; //列表顺序
	public static final int CONTROL_QUEUE_SHUFFLE = 1002; //随机播放
	public static final int CONTROL_QUEUE_REPEAT = 1003; //重复播放
	public static final int CONTROL_QUEUE_NO_REPEAT = 1004; //不重复播放

	public static final int DOUBLECLICK_MAXCOUNT = 100;
	/**
	 * Android ARGB ints. The top byte 0x9F gives both colors the same partial alpha.
	 */
	public static final int COLOR_YELLOW = 0x9FFFFF00;
	public static final int COLOR_HIGH_LIGHT = 0x9FFF8C00;
}
