package com.pv.tmslib;

import com.pv.utils.Log;

/**
 * Java side of the native media server library. The server keeps its options and database under
 * the app path, shares the folders of the content dir it is started with, and answers RPC requests
 * on 127.0.0.1 at the port it reports.
 */
final class NativeServer
{
	private static final String LOG_TAG = "TMS_NATIVE";

	/**
	 * Loaded when the class is first used; a missing library fails there with
	 * UnsatisfiedLinkError, before any native call.
	 */
	static
	{
		System.loadLibrary("tms");
	}

	private final String appPath;

	private boolean ready = false;

	NativeServer(TwonkyMobileService service, String appPath)
	{
		this.appPath = appPath;
	}

	/**
	 * Installs the server's files under the app path; isReady() tells whether that worked.
	 */
	final void initialize()
	{
		// The native side reports success as 0; any other code leaves the server not ready.
		ready = nativeInitialize(appPath) == 0;
		Log.d(LOG_TAG, "initialize " + appPath + " ready " + ready);
	}

	final boolean isReady()
	{
		return ready;
	}

	/**
	 * A null contentdir keeps the folders that the server last shared.
	 */
	final boolean start(String contentdir, String language, String privacyFlag)
	{
		Log.d(LOG_TAG, "start contentdir=" + contentdir + " language=" + language);
		// As with initialize, only 0 counts as started.
		return nativeStart(appPath, contentdir, language, privacyFlag) == 0;
	}

	final void stop()
	{
		Log.d(LOG_TAG, "stop");
		nativeStop();
	}

	final void release()
	{
		// Only a running server is stopped, so release() may follow stop() or a failed start.
		if (isRunning()) stop();
	}

	final boolean isRunning()
	{
		return nativeIsRunning();
	}

	/**
	 * Null while the server's RPC service is not up. The URL ends with '/', so an RPC path can be
	 * appended to it.
	 */
	final String getRpcUrl()
	{
		int port = nativeGetRpcPort();
		return port > 0 ? "http://127.0.0.1:" + port + "/rpc/" : null;
	}

	private native int nativeInitialize(String appPath);

	private native int nativeStart(String appPath, String contentdir, String language, String privacyFlag);

	private native void nativeStop();

	private native boolean nativeIsRunning();

	private native int nativeGetRpcPort();
}
