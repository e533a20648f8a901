/*
 * Static helpers for the sync code. They build a WebDAV base URL from a sync request and split
 * such URLs back into host, port and path. They wrap AesHexCipher so that a failure comes back as
 * an empty string, and they report free external-storage bytes. They also look up the MAC address
 * for an IP in the kernel ARP table and send a Wake-on-LAN packet to it. extractRemotePath and
 * extractPort both call extractHost first and then work on the text after the host; sendWakeOnLan
 * relies on macToBytes to parse the address.
 */
package com.pv.contsync.util;

import android.os.Environment;
import android.os.StatFs;

import com.pv.contsync.webdav.WebdavException;

import net.ErrorCode;
import net.LoggerProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetworkUtils
{
    private static final org.slf4j.Logger LOG = new LoggerProvider(NetworkUtils.class.getPackage().toString(),
            NetworkUtils.class.getSimpleName() ).createLogger(AppConstants.LOG_CONFIG);

    public static String buildRemoteUrl(SyncRequest syncConfig) throws WebdavException {
        String remoteURL = syncConfig.getRemotePath();
        // matches("") is true only for the exact empty string, and the check runs before trimming.
        if (remoteURL.matches("")) {
            ErrorCode error = new ErrorCode(ErrorCode.GENERIC_ERROR, 102,"");
            throw new WebdavException(error, syncConfig.getRemotePath());
        }
        remoteURL = remoteURL.trim();

        String baseUrl = syncConfig.getBssid();
        String httpURL;
        // isWifiOnly picks the scheme: true gives https, false gives http.
        if (syncConfig.isWifiOnly())
            httpURL = "https://" + remoteURL;
        else
            httpURL = "http://" + remoteURL;

        if (baseUrl != null && baseUrl.length() > 0) {
            String url = baseUrl.trim();

            // A value starting with a colon is treated as a port suffix and appended with no slash
            // in between.
            if (url.startsWith(":"))
                httpURL += url;
            else {
                if (!httpURL.endsWith("/"))
                    httpURL += "/";
                // Exactly one leading slash is dropped, so the join produces a single slash
                // between the parts.
                httpURL += ((url.startsWith("/")) ? url.substring(1, url.length())
                        : url);
            }
        }

        // Callers append resource names directly to this URL, so it has to end in a slash.
        if (!httpURL.endsWith("/"))
            httpURL += "/";

        return httpURL;
    }

    public static String extractHost(String httpURL) throws WebdavException {

        httpURL = httpURL.trim();

        int beginIndex = 0;
        if (httpURL.startsWith("http://"))
            beginIndex += "http://".length();
        else if (httpURL.startsWith("https://"))
            beginIndex += "https://".length();
        String host = httpURL.substring(beginIndex, httpURL.length());

        if (host.length() <= 0) {
            ErrorCode error = new ErrorCode(ErrorCode.GENERIC_ERROR, 102,"");
            throw new WebdavException(error, httpURL);
        }

        if (host.contains(":"))
            host = host.substring(0, host.indexOf(":"));
        else {
            int endIndex = host.indexOf('/');
            // No slash, or a slash at index 0, keeps the whole remainder; for example, "nas" with
            // no slash stays "nas".
            if (endIndex <= 0)
                endIndex = host.length();
            host = host.length() > 0 ? host.substring(0, endIndex) : "";
        }

        return host;
    }

    public static String extractRemotePath(String url) {
        int beginIndex = 0;
        String remotePath;
        String hostName;

        try {
            hostName = extractHost(url);
        }
        catch (Exception e) {
            LOG.error("extractRemoteShare() Exception:", e);
            return "";
        }

        beginIndex = url.indexOf(hostName);
        remotePath = url.substring(beginIndex+hostName.length(), url.length());

        return remotePath;
    }

    public static String extractPort(String url) {
        int host = 0;
        String tempUrl;
        String hostName;

        try {
            hostName = extractHost(url);
        }
        catch (Exception e) {
            LOG.error("extractRemoteShare() Exception:", e);
            return "";
        }

        host = url.indexOf(hostName);
        tempUrl = url.substring(host+hostName.length());
        if (tempUrl.startsWith(":")) {
            tempUrl = tempUrl.substring(1,(tempUrl.indexOf('/')));
        }
        else tempUrl="";

        return tempUrl;
    }
	
	/**
	 * Delegates to AesHexCipher.encrypt; on any exception the error is logged and "" is returned
	 * in place of a result.
	 */
	public static String encryptString2(String text) {
		String encrypted = "";
		try {
			encrypted = AesHexCipher.encrypt(text);
		} catch (Exception e) {
			LOG.error("encryptString() Exception : ",e);
		}
		LOG.debug("encryptString() Done");
		return encrypted;
	}

	/**
	 * Delegates to AesHexCipher.decrypt; on any exception the error is logged and "" is returned.
	 */
	public static String decryptString2(String text) {
		String decrypted = "";
        try {
            decrypted = AesHexCipher.decrypt(text);
        } catch (Exception e1) {
            LOG.error("decryptString() Exception : ",e1);
        }


        LOG.debug("decryptString() Done");
		return decrypted;
	}
	
	/**
	 * Reports free space on the external storage volume as available blocks times block size.
	 * processQueue2 compares this value with the size of the next download.
	 */
	public static long getFreeSdcardBytes() {
		File sdcardFile = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs (sdcardFile.getPath());
		// Both StatFs getters return int, so the double cast keeps their product from overflowing
		// 32-bit arithmetic before it is turned into a long.
		long bytesAvailable = (long)((double)stat.getAvailableBlocks()
				  * stat.getBlockSize());
		LOG.debug("Free sdcard bytes {}", bytesAvailable);
		return bytesAvailable;
	}

    /**
     * Scans /proc/net/arp for a line whose first column equals ip and returns its fourth column
     * when that column has the colon-separated form of six two-character pairs. Returns null for
     * an empty ip, for no match, for a failed check, or when the file can't be read.
     */
    public static String getMacFromArpCache2(String ip) {
        String ret = null;
        LOG.debug("getMacFromArpCache()");
        if (ip.matches("")) {
            return null;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are split on runs of spaces; in this table the first column is the IP
                // address and the fourth is the hardware address.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4 && ip.equals(splitted[0])) {
                    // Basic sanity check
                    String device = splitted[3];
                    if (device.matches("..:..:..:..:..:.."))
                        ret = device;
                    // The first line with a matching IP ends the scan, even when its MAC fails the
                    // format check.
                    break;
                }
            }
            br.close();
        } catch (Exception _exception) {
            _exception.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends a magic packet by UDP to port 9: six 0xff bytes followed by the six-byte MAC repeated
     * sixteen times. Returns true only when the send call completes. A null MAC, or any parse or
     * network exception, gives false.
     */
    public static boolean sendWakeOnLan(String macStr) {
        boolean result = false;

        LOG.debug("wakeUP() mac address {}", macStr);
        if (macStr == null) {
            LOG.error("Mac address null. Failed to send Wake-on-LAN packet");
        } else {
            try {
                byte[] macBytes = macToBytes(macStr);
                // 6 + 16 * 6 = 102 bytes.
                byte[] bytes = new byte[6 + 16 * macBytes.length];

                for (int i = 0; i < 6; i++) {
                    bytes[i] = (byte) 0xff;
                }
                // Each step copies one MAC starting at offset 6, so the copies land at 6, 12, and
                // so on up to 96.
                for (int i = 6; i < bytes.length; i += macBytes.length) {
                    System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
                }

                // the "wol.address" setting points the packet elsewhere, such as at this machine
                InetAddress address = InetAddress.getByName(System.getProperty("wol.address", "255.255.255.255"));
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                        address, 9);
                DatagramSocket socket = new DatagramSocket();
                socket.send(packet);
                socket.close();

                result = true;
            } catch (Exception e) {
                LOG.error("Failed to send Wake-on-LAN packet: ", e);
            }

            return result;
        }

        return result;
    }

    /**
     * Accepts exactly six hex groups separated by colons or hyphens, for example
     * "00-1A-2B-3C-4D-5E". Any other group count, or a group that isn't hex, throws
     * IllegalArgumentException.
     */
    private static byte[] macToBytes(String macStr)
            throws IllegalArgumentException {

        byte[] bytes = new byte[6];
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                // The byte cast keeps the low eight bits, so "ff" (255) is stored as -1 but still
                // goes out on the wire as 0xff.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
