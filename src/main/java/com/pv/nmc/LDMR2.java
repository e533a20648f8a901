package com.pv.nmc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class LDMR2 {

	private int nmcInstance;

	// Maps the NMC instance of each enabled renderer to its Java instance.
	private static Map<Integer, LDMR2> instancesByNmcRef = Collections
			.synchronizedMap(new HashMap<Integer, LDMR2>());
	private boolean enabledState;
	private String rendererName;

	public LDMR2(String rendererName) {
		if (rendererName == null) {
			throw new Error("rendererName must be provided.");
		}
		synchronized (this) {
			this.rendererName = rendererName;
		}
		// 255 is the instance value held until native enable_() runs; enable() logs and registers
		// whatever value nmcInstance holds at that point.
		nmcInstance = 255;
	}

	/**
	 * Runs delete_() on collection even if delete() was already called, so delete_() may run twice
	 * for one instance.
	 */
	protected void finalize() throws Throwable {
		delete_();
		super.finalize();
	}

	public abstract int play();

	public abstract int setPause(boolean enabled);

	public abstract int stop();

	public abstract int seekBytes(long seek_bytes);

	public abstract int seekTime(long seek_time);

	public abstract long getDurationMs();

	public abstract long getPositionMs();

	public abstract long getPositionBytes();

	public abstract long getContentLength();

	public abstract int getVolumePercent();

	public abstract int setVolumePercent(int percent);

	public abstract int getVolumeDb();

	public abstract int getMinVolumeDb();

	public abstract int getMaxVolumeDb();

	public abstract int setVolumeDb(int volume_vb);

	public abstract boolean getMute();

	public abstract int setMute(boolean newValue);

	public abstract int getPlayState();

	/**
	 * @return A String[] with two elements. element [0] is the Content
	 *         Information URI. element [1] is the content metadata DIDL-Lite
	 *         XML.
	 */
	public abstract String[] getPlayinfo();

	/**
	 * @return A String[] with two elements. element [0] is the Content
	 *         Information URI. element [1] is the content metadata DIDL-Lite
	 *         XML.
	 */
	public abstract String[] getNextPlayinfo();

	public abstract int setPlayinfo(String contentInformationUri,
			String contentMetadataDidlXml);

	public abstract int setNextPlayinfo(String contentInformationUri,
			String contentMetadataDidlXml);

	/**
	 * @param name
	 *            the property name.
	 * @param index
	 *            0 for all cases that do not explicitly note other semantics.
	 */
	public abstract String getProperty(String name, int index);

	/**
	 * @param name
	 *            the property name.
	 * @param index
	 *            0 for all cases that do not explicitly note other semantics.
	 * @param value
	 */
	public abstract int setProperty(String name, int index, String value);

	public abstract int shutdown();

	public abstract byte[] getIcon(int nmcInstance, int index);

	public abstract String getIconMimeType(int index);

	public abstract int getIconHeight(int index);

	public abstract int getIconWidth(int index);

	public abstract int getIconCount();

	public abstract String getIconUrl(int index);

	public abstract String getProtocolInfo();

	public abstract String getDeviceInfo();

	public abstract int skipToNext();

	public abstract int skipToPrev();

	public abstract String ioctl(String xml);

	private native int enable_();

	private native int disable_();

	/**
	 * Called from delete() and from the finalize() method.
	 */
	private native int delete_();

	public native void eventAvailableActions(int nmcInstance, String actions);

	public native void eventState(int nmcInstance);

	public native void eventPlayinfo(int nmcInstance, String uri,
			String metadata);

	public int enable() {
		// Returns 14 when native enable fails and 0 on success; the map is only updated on
		// success.
		int retval = 14;
		if (enable_() == 0) {
			System.out.println(this + ": nmc-instance: " + nmcInstance);
			instancesByNmcRef.put(nmcInstance, this);
			retval = 0;
		}
		return retval;
	}

	public int disable() {
		return disable_();
	}

	public int delete() {
		// The disable result is ignored; the map entry is removed before native delete so lookups
		// stop finding this renderer first.
		disable();
		instancesByNmcRef.remove(nmcInstance);
		return delete_();
	}

	public boolean isEnabled() {
		// enabledState is never assigned in this class, so this returns false unless set natively.
		return enabledState;
	}

	public String getLdmrPrivates() {
		return rendererName + ": " + nmcInstance + ": " + isEnabled();
	}

	public static LDMR2 getLdmrByNmcRef(int nmcInstance) {
		// Returns null when no enabled renderer has this instance number.
		final LDMR2 retval = instancesByNmcRef.get(nmcInstance);
		return retval;
	}

	public native void eventVolume(int nmcInstance, int volumeDb,
			int volumePercent);

	public native void eventMute(int nmcInstance, boolean value);

	public native void eventBrightness(int nmcInstance, int value);

	public native void eventContrast(int nmcInstance, int value);

	public native void eventLoudness(int nmcInstance, boolean value);

	public native void eventDuration(int nmcInstance, long newValue);

	public native void eventStatus(int nmcInstance, String newValue);

	public native void eventAvailableActionsBitfield(int nmcInstance,
			int newValue);

	public native void eventNextPlayinfo(int nmcInstance, String uri,
			String metadata);

	public static native void enableLdmrAsUpnp();

	public static native void disableLdmrAsUpnp();

}
