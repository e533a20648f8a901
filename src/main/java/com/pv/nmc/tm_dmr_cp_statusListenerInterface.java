/*
 * Callback contract for status notifications: tm_dmr_cp_j.tm_dmrcp_callback_function_j forwards
 * the context, a play state and a metadata string to the listener registered for that context.
 */
package com.pv.nmc;

/**
 * java interface for dmr_cp network notifications as well as underlying player notifications
 *
 */
public interface tm_dmr_cp_statusListenerInterface {
	
	// Process Data Types
	public static final int STOPPED            = 0;
	public static final int PLAYING            = 1;
	public static final int TRANSITIONING      = 2;
	public static final int PAUSED_PLAYBACK    = 3;
	public static final int PAUSED_RECORDING   = 4;
	public static final int RECORDING          = 5;
	public static final int NO_MEDIA_PRESENT   = 6;
	
	/**
	 * Receives the context the listener was registered under, so one listener registered for
	 * several contexts can tell them apart.
	 */
	public void statusCallback(int context, int playState, String metadata);

	// Event Data Types
	public static final String CHANGED_METADATA        = "DmrChangedMetadata";
	public static final String CHANGED_VOLUME          = "DmrChangedVolume";
	public static final String CHANGED_MUTE            = "DmrChangedMute";
	public static final String CHANGED_BRIGHTNESS      = "DmrChangedBrightness";
	public static final String CHANGED_CONTRAST        = "DmrChangedContrast";
	public static final String CHANGED_LOUDNESS        = "DmrChangedLoudness";
	public static final String CHANGED_STATUS          = "DmrChangedStatus";
	public static final String CHANGED_DURATION        = "DmrChangedDuration";
	public static final String CHANGED_STATE           = "DmrChangedState";
	public static final String CHANGED_ACTIONS         = "DmrChangedActions";

	// SSDP Data Types
	public static final int CONTACT_LOST = 0x4001;
	/**
	 * Together with CONTACT_LOST, these values (16385 and 16386) lie far outside the 0 to 6
	 * play-state range, so the two sets never collide in one int.
	 */
	public static final int DETECTED = 0x4002;
}
