package pelmelix.beam;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pv.utils.DebugFlags;
import com.pv.utils.HttpUtils;
import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Beam's proxy facility. Handles the server installation as well as communication and 
 * lifetime management.
 *
 */
public final class BeamProxy {
	
	/**
	 * Proxy server monitor.
	 */
	private ProxyNativeMonitor monitor = null;
	private Context context;
	private String installPath = null;

	public BeamProxy(Context context) {
		Log.d("BeamProxy", "BeamProxy constructor");
		this.context = context;
		// The binary, version.txt and twonkyproxy.info all live under this directory.
		installPath = context.getApplicationInfo().dataDir;
		Log.d("BeamProxy", "Install path is " + installPath);
	}

	/**
	 * Starts the server. If another instance of the proxy server is running,
	 * no additional instance is started.
	 * 
	 * @return True if proxyserver could be started, false otherwise.
	 */
	public final boolean start() {
		Log.d("BeamProxy", "start");
		boolean processStarted = false;

		// isRunning reflects the monitor thread, not the process itself.
		if (isRunning()) {
			Log.d("BeamProxy", "ProxyServer is already running.");
		} 
		else {		
			// Ensure the proxy has been unpacked and is up to date
			if (!isUpToDate()) {
				Log.d("BeamProxy", "installIfNeeded");
				// Repeats the outer check. The second call rereads the version file, which has not
				// changed in between.
				if (!isUpToDate()) {
					// Proxy server binaries are not up-to-date or set up properly.
					// Removing executable and copying it again.
					String proxyPath = installPath + "/twonkyproxy";
					File twonkyProxyExecutable = new File(proxyPath);
					// Both files are removed first, so a failed unpack leaves no version file and
					// the next start retries.
					twonkyProxyExecutable.delete();
					String versionFilePath = installPath + "/version.txt";
					File versionFile = new File(versionFilePath);
					versionFile.delete();
					// Unpacking tp.zip to a directory
					try {
						Log.d("BeamProxy", "Unpacking tp.zip");
						InputStream zip = context.getAssets().open("tp.zip");
						ZipInputStream zis = new ZipInputStream(zip);
						ZipEntry ze;
						while ((ze = zis.getNextEntry()) != null) {
							// Entry names are joined straight onto the directory, so nested paths
							// need their directories to exist already.
							extractEntry(zis, ze.getName(), installPath + "/");
						}
						zis.close();
						// Need to set permissions for the executable
						// after unpacking
						Process p = Runtime.getRuntime().exec(new String[] { "chmod", "700", installPath + "/twonkyproxy" });
						p.waitFor();
						// Initialize valid version
						int thisVersion = getAppVersionCode();
						try {
							BufferedWriter writer = new BufferedWriter(new FileWriter(versionFilePath));
							writer.write(Integer.toString(thisVersion));
							writer.close();
							Log.d("BeamProxy", "setInstalledVersion " + thisVersion);
						} catch (Exception e) {
							Log.e("BeamProxy", "setInstalledVersion exception: ", e);
						}

					} catch (Exception e) {
						Log.e("BeamProxy", "Problem during installation: " + e);
					}
				}
			}
			// Kill process if running and restart
			if (monitor != null) {
				monitor.release();
				monitor = null;
			}
			monitor = new ProxyNativeMonitor();
			// Never true, because constructors do not return null.
			if (monitor == null) {
				Log.d("BeamProxy", "Could not instantiate ProxyNativeMonitor");
			} else {
				// Start server process.
				if (!monitor.startProcess()) {
					Log.d("BeamProxy", "startNativeProcess failed");
					monitor.release();
					monitor = null;
				} else {
					// Server process started successfully.
					// Starting monitoring thread.
					monitor.start();
					// startProcess has already waited for the RPC URL. This call only waits up to
					// 3 s (30 × 100 ms) for the thread to be alive.
					processStarted = waitForStart();
				}
			}
		}
		return processStarted;
	}

	

	/**
	 * Stops the proxy server and waits for the process to finish. If the process is not running,
	 * only releases the monitor.
	 * @param forceStop Flag indicating whether the process is stopped natively instead of by an HTTP stop request.
	 */
	public final void stop(boolean forceStop) {
		// The loop tries an HTTP stop first with a 5 s wait, then falls back to interrupting the
		// monitor with a 3 s wait. It always ends within one fallback pass.
		for(;;) {
			Log.d("BeamProxy", "stop(" + forceStop + ")");
			if (!isRunning()) {
				// server is not running, only release the monitor.
				if (monitor != null) {
					monitor.release();
					monitor = null;
				}
				break;
			}
			// if forcestop is on, fall back to native stop.
			if (forceStop) {
				// Normal stop wasn't successful.
				// Tell monitor thread to destroy process.
				monitor.interrupt();
				// Wait for process to finish.
				if (waitUntilStopped(3)) {
					monitor.release();
					monitor = null;
				}
				break;
			}
			String stopUrl = getRpcUrl();
			if (stopUrl == null) {
				// server not fully started, lets stop it
				forceStop = true;
				continue;
			}
			stopUrl += "/stop";
			String response = HttpUtils.sendRequestWithRetry(stopUrl);
			if (response != null) {
				// Stop request sent, waiting for process to finish.
				if (waitUntilStopped(5)) {
					monitor.release();
					monitor = null;
					break;
				}
			} 
			// stop with forcestop is on the way
			forceStop = true;
		}
	}
	
	
	/**
	 * @return Returns true if the server process is alive.
	 */
	private boolean isRunning() {
		Log.d("BeamProxy", "isRunning");
		if (monitor != null) {
			// It's not server process alive as thread.
			return monitor.isAlive();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the URL needed to send request to the current instance
	 * of twonkyserver proxy.
	 * @return Returns the URL as string if the proxyserver is running
	 * and is ready to receive requests. If not, returns null.
	 */
	public final String getRpcUrl() {
		Log.d("BeamProxy", "getRpcUrl");
		return isRunning() ? monitor.getRpcUrl() : null;
	}

	private boolean isUpToDate() {
		int thisVersion = getAppVersionCode();
		int installedVersion = readInstalledVersion();
		Log.d("BeamProxy", "thisVersion " + thisVersion + " installedVersion " + installedVersion);
		// Requires a positive stored version that equals the app's versionCode. A missing or
		// unreadable file gives -1, which forces a reinstall.
		return installedVersion > 0 && installedVersion == thisVersion;
	}

	private int getAppVersionCode() {
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	private int readInstalledVersion() {
		int version = -1;
		String versionFilePath = installPath + "/version.txt";
		File versionFile = new File(versionFilePath);
		if (!versionFile.exists()) {
			return version;
		}
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(versionFilePath);
			reader = new BufferedReader(new InputStreamReader(inputStream), 128 /* bytes size */);
			String versionString = reader.readLine();
			if (versionString != null) {
				// A non-numeric first line throws NumberFormatException, which neither catch block
				// handles.
				version = Integer.parseInt(versionString);
			}
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					// ignore
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return version;
	}
 		
	private static void extractEntry(final InputStream is, final String name, final String dir) throws IOException {
		byte[] buf = new byte[1024];
		int size;

		String file = dir + name;
		OutputStream fos = new FileOutputStream(file);
		// Reads until end of the current zip entry, where ZipInputStream returns -1.
		while ((size = is.read(buf)) > 0) {
			fos.write(buf, 0, size);
		}
		fos.close();
	}

	private boolean waitUntilStopped(final int waitSeconds) {
		int count = 0;
		// Polls every 100 ms, for example 5 s gives 50 polls.
		final int waitValue = waitSeconds * 10;
		while (isRunning()) {
			if (count < waitValue) {
				count++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			} else {
				break;
			}
		}
		// Reads monitor directly, so the monitor must be non-null on entry.
		return !monitor.isAlive();
	}

	private boolean waitForStart() {
		int count = 0;
		while (!isRunning() && count < 30) {
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		};
		return monitor.isAlive();
	}

	/**
	 * Thread-wrapper-class for the proxyserver process.
	 */
	private final class ProxyNativeMonitor extends Thread {

		/**
		 * Native process.
		 */
		private Process process;

		private String rpcUrl = null;

		/**
		 * Log tag used for this class.
		 */
		private String logTag = "ProxyNativeMonitor";

		/**
		 * Path to the native binary.
		 */
		private String binaryPath = installPath + "/twonkyproxy";


		/**
		 * Path to the Proxy's server info file.
		 */
		private String infoFilePath = installPath + "/twonkyproxy.info";


		/**
		 * Releases the instance. Sends a stop request if process is alive.
		 */
		public final void release() {
			Log.d(logTag, "release");
			if (process != null) {
				// Process is running, stopping it.
				process.destroy();
				process = null;
			}
			// Also sends a stop request to any URL still in the info file, then deletes that file.
			cleanupPreviousRun();
		}

		/**
		 * Returns the rpcUrl of the instance.
		 * Is not running or server info
		 * was not fetched yet, returns null (see runnable).
		 * @return String representation of an URL for the TwonkyServer.
		 */
		public final String getRpcUrl() {
			Log.d(logTag, "getRpcUrl");
			return rpcUrl;
		}

		/**
		 * Starts the native process.
		 * @return True if process was initialized successfully.
		 */
		public final boolean startProcess() {
			Log.d(logTag, "startNativeProcess");
			boolean processStarted = false;

			// Start command.
			String[] commandArray = new String[] { binaryPath, "-appdata", installPath };
			ArrayList<String> command = new ArrayList<String>();
			command.addAll(Arrays.asList(commandArray));

			if (DebugFlags.loggingEnabled) {
				// Verbose native logging goes to stdout only when debug flags are on.
				command.addAll(Arrays.asList("-logfile", "stdout", "-vlevel", "0", "-v", "8191"));
			}

			try {
				// Removes a stale info file so waitForRpcUrl cannot pick up a previous run's port.
				cleanupPreviousRun();
				Log.d(logTag, "Proxy command:" + command.toString());
				// toArray reuses commandArray only when the list fits. With debug arguments added,
				// a new array is allocated.
				process = Runtime.getRuntime().exec(command.toArray(commandArray));
				// The output, verbose with debug flags on, is read to its end so a full pipe
				// never blocks the proxy.
				final InputStream output = process.getInputStream();
				new Thread(new Runnable() {
					public void run() {
						byte[] buf = new byte[4096];
						try {
							while (output.read(buf) != -1) { }
						} catch (IOException e) {
							// the process has ended
						}
					}
				}).start();
				// Up to 25 retries at 200 ms, about 5 s. A null URL counts as a failed start,
				// though the process keeps running.
				String rpcUrl = waitForRpcUrl(25);
				processStarted = rpcUrl != null;
				this.rpcUrl = rpcUrl;
			} catch (IOException ioe) {
				Log.e(logTag, "Failure to launch the native twonkyproxy process: ", ioe);
			}
			return processStarted;
		}

		/**
		 * Tries to stop an already running twonkyproxy by
		 * sending a stop request and removing the lock files.
		 */
		private void cleanupPreviousRun() {
			Log.d(logTag, "cleanupPrevRun");
			String prevProxyRpcUrl = getServerRpcUrl();
			if (prevProxyRpcUrl != null) {
				// Initiate a best effort request to kill previous(?) process
				HttpUtils.sendRequestWithRetry(prevProxyRpcUrl + "/stop");
			}
			// Removing outdated info file.
			File infoFile = new File(infoFilePath);
			infoFile.delete();
		}

		/**
		 * Poll through maxRetries with a 200ms pause for the server's RPC URL to
		 * become available.
		 */
		private String waitForRpcUrl(int maxRetries) {
			Log.d(logTag, "waitForServerRpcUrl");
			String rpcUrl = getServerRpcUrl();
			if (rpcUrl == null) {
				Log.d(logTag, "Waiting on server RPC URL...");
			}
			while (rpcUrl == null && maxRetries > 0) {
				maxRetries--;
				try {
					Thread.sleep(200);
					rpcUrl = getServerRpcUrl();
				} catch (InterruptedException e) {
					Log.e(logTag, e.toString());
					break;
				}
			}
			return rpcUrl;
		}

		/**
		 * Builds the RPC URL for the twonkyproxy. This method reads the server
		 * info file for proxy data.
		 * 
		 * @return Returns the URL as string if the proxyserver is running 
		 * AND is ready to receive requests. If not, return null. 
		 */
		private String getServerRpcUrl() {
			Log.d(logTag, "getServerRpcUrl");
			String serverRpcUrl = null;
			String port = null;
			boolean infoFileExists = false;
			try {
				infoFileExists = new File(infoFilePath).exists();
			} catch (IllegalArgumentException e) {
				Log.e(logTag, e.toString());
			}
			if (!infoFileExists) {
				Log.d(logTag, "Server info file is not ready");
			} else {
				FileInputStream fis = null;
				BufferedReader reader = null;
				try {
					fis = new FileInputStream(infoFilePath);
					reader = new BufferedReader(new InputStreamReader(fis), 4096 /* bytes size */);
					// The first line of the info file is taken as the port, and it is not
					// validated.
					port = reader.readLine();
				} catch (FileNotFoundException e) {
					Log.e(logTag, e.toString());
				} catch (IOException e) {
					Log.e(logTag, e.toString());
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(logTag, e.toString());
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							Log.e(logTag, e.toString());
						}
					}
				}
			}
			if (port == null) {
				Log.d(logTag, "RPC URL is not ready");
			} else {
				// Builds server rpc url string based on server info.
				Log.d(logTag, "RPC URL http://127.0.0.1:" + port + "/rpc/proxy");
				serverRpcUrl = "http://127.0.0.1:" + port + "/rpc/proxy";
			}
			return serverRpcUrl;
		}

		/**
		 * Waits until the native process exits or until
		 * the thread is interrupted.
		 */
		public final void run() {
			try {
				// Blocks until the process exits or the thread is interrupted. Either way the
				// process is then destroyed.
				process.waitFor();
			} catch (InterruptedException e) {
				// fall through
				Log.d(logTag, "Thread interruprted");
			}
			Log.d(logTag, "Native proxyserver is now dead");
			// A NullPointerException is possible here if release() has already cleared process.
			process.destroy();
			process = null;
		}

	} // ProxyNativeMonitor
	
} // BeamProxy
