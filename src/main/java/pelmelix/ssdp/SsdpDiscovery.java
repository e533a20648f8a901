/*
 * Discovers WebDAV servers on the local network over SSDP and reports them to registered
 * ServiceListener objects. start() opens a unicast socket that sends one M-SEARCH and collects
 * HTTP 200 replies for ten seconds, and a multicast socket that keeps listening for announcements;
 * each thread hands its messages to parseHTTPResponse or parseSSDPResponse. Both parsers fill a
 * DeviceInfo from the headers, download the device's LOCATION document to external storage, and
 * read its share paths and server name from it. They then compare by USN against the shared
 * services list to add, update or remove entries and call the listeners. Both parsers are
 * synchronized, so the two threads take turns updating services.
 */
package pelmelix.ssdp;

import android.os.Environment;

import com.pv.contsync.util.AppConstants;
import com.pv.contsync.util.NetworkUtils;
import com.pv.contsync.webdav.WebdavClient;
import com.pv.contsync.webdav.WebdavClientFactory;
import com.pv.contsync.webdav.WebdavException;

import org.slf4j.Logger;

import net.LoggerProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SsdpDiscovery implements Closeable {

	private final static Logger LOG = new LoggerProvider(SsdpDiscovery.class.getPackage().toString(),
			SsdpDiscovery.class.getSimpleName()).createLogger(AppConstants.LOG_CONFIG);

	/**
	 * Devices reported so far, in discovery order; the index from findDiscoveredIndex points into
	 * this list, and entries leave it only on an ssdp:byebye.
	 */
	private ArrayList<DeviceInfo> services = null;
	
	/**
	 * Receivers of add and remove events; a listener added after a device was found is not told
	 * about that device.
	 */
	private ArrayList<ServiceListener> listeners = null;
	
	private InetAddress multicastAddress = null;
	private MulticastSocket multicastSocket = null;
	private Thread listenThread = null;
	/**
	 * The listen loop runs while listening is true and stop() clears it; searching is cleared by
	 * the search thread itself after ten seconds.
	 */
	private Boolean listening = false;
	
	private DatagramSocket searchSocket = null;
	private Thread searchThread = null;
	private Boolean searching = false;
	
	/**
	 * Handles a unicast reply to the M-SEARCH. Only a first line starting with "HTTP/1.1 200 OK"
	 * is accepted; a reply for a USN already in services has its shares fetched but raises no
	 * event.
	 */
	private synchronized void parseHTTPResponse(String message) {
		LOG.debug("parseHTTPResponse()");
        DeviceInfo info = new DeviceInfo();	
		// Splitting on newline runs drops trailing empty strings, so a reply ending "\r\n\r\n"
		// leaves "\r" (the blank line) as the last element; the loop bound length - 1 skips it
		// because it has no colon.
		String [] msgArray = message.split("[\n]+");
		for(int i = 0; i < msgArray.length - 1; i++) {
			String msg = msgArray[i];
			if(i <= 0){
				if(!msgArray[0].startsWith("HTTP/1.1 200 OK"))
					return;
			} else {
				int colon = msg.indexOf(':');
				String SSDP_fieldName = msg.substring(0, colon);
				String SSDP_fieldValue = msg.substring(colon + 1);
				// After splitting on "\n" alone, each header still ends in "\r"; it and any spaces
				// after the colon are removed, so "ST: urn:x\r" gives "urn:x".
				if(SSDP_fieldValue.endsWith("\r"))
					SSDP_fieldValue = SSDP_fieldValue.substring(0, SSDP_fieldValue.length() - 1);
				while (SSDP_fieldValue.length() > 0 && SSDP_fieldValue.charAt(0) == ' ')
					SSDP_fieldValue = SSDP_fieldValue.substring(1);
				if(SSDP_fieldName.equals("LOCATION")) {
					info.location = SSDP_fieldValue;
				} else if(SSDP_fieldName.equals("ST")) {
					info.searchType = SSDP_fieldValue;
				} else if (SSDP_fieldName.equals("USN")) {
					// Only the part before "::" is kept, so
					// "uuid:1234::urn:pv-com:device:WebdavServer:1" becomes "uuid:1234", the key
					// findDiscoveredIndex compares.
					if(SSDP_fieldValue.contains("::")) {
						int start = 0;
						int end = SSDP_fieldValue.indexOf("::");
						info.usn = SSDP_fieldValue.substring(start, end);					
					} else {
						info.usn = SSDP_fieldValue.substring(0);
					}
				} else if (SSDP_fieldName.equals("CACHE-CONTROL")){
					// Takes everything after the first "=", so "max-age=1800" gives 1800.
					info.maxAge = Integer.parseInt(SSDP_fieldValue.substring(SSDP_fieldValue.indexOf("=") + 1, 
							SSDP_fieldValue.length()));
				}
			}
		}
		// Looked up before the download; on a match findDiscoveredIndex copies the stored
		// serverName and hostName into info, which the steps below then overwrite.
		int index = findDiscoveredIndex(info);
		LOG.debug("isServerAlreadyDiscovered() result={}", index);
		try {
			// A device whose description cannot be fetched or lists no share is dropped here
			// without any event.
			if(!retrieveSsdpShares(info)) 
				return;
			info.hostName = NetworkUtils.extractHost(info.location);
			info.rootPath = NetworkUtils.extractPort(info.location);
			info.serverName = resolveServerName(info.serverName);
			if(index < 0) {
				//unique service so will add to listeners
				for(ServiceListener sl: listeners) {
					sl.onServiceAdded(info);
				 }
				services.add(info);
			}
		} catch (WebdavException e) {
			LOG.error("parseHTTPResponse() Exception", e);
		}

	}
	
	/**
	 * Handles a multicast announcement. M-SEARCH requests from other hosts arrive on the same
	 * group and are dropped by the first-line check; NTS chooses between alive and byebye, and NT
	 * fills searchType.
	 */
	private synchronized void parseSSDPResponse(String message) {
		LOG.debug("parseSSDPResponse()");
        DeviceInfo info = new DeviceInfo();	
		String[] SSDP_message = message.split("[\n]+");
		for(int i = 0; i < SSDP_message.length - 1; i++) {
			String msg = SSDP_message[i];
			if(i <= 0){
				if(msg.startsWith("M-SEARCH"))
					return;
			} else {
				int colon = msg.indexOf(':');
				String SSDP_fieldName = msg.substring(0, colon);
				String SSDP_fieldValue = msg.substring(colon + 1);
				if(SSDP_fieldValue.endsWith("\r"))
						SSDP_fieldValue = SSDP_fieldValue.substring(0, SSDP_fieldValue.length() - 1);
				while (SSDP_fieldValue.length() > 0 && SSDP_fieldValue.charAt(0) == ' ')
					SSDP_fieldValue = SSDP_fieldValue.substring(1);
				if(SSDP_fieldName.equals("NTS")) {
					info.notificationSubtype = SSDP_fieldValue;
				} else if(SSDP_fieldName.equals("LOCATION")) {
					info.location = SSDP_fieldValue;
				} else if(SSDP_fieldName.equals("NT")) {
					info.searchType = SSDP_fieldValue;
				} else if (SSDP_fieldName.equals("USN")) {
					if(SSDP_fieldValue.contains("::")) {
						int start = 0;
						int end = SSDP_fieldValue.indexOf("::");
						info.usn = SSDP_fieldValue.substring(start, end);					
					} else {
						info.usn = SSDP_fieldValue.substring(0);
					}					
				} else if (SSDP_fieldName.equals("CACHE-CONTROL")) {
					info.maxAge = Integer.parseInt(SSDP_fieldValue.substring(SSDP_fieldValue.indexOf("=") + 1, 
							SSDP_fieldValue.length()));
				}
			}
		}
		int index = findDiscoveredIndex(info);
		LOG.debug("isServerAlreadyDiscovered() result={}", index);
		Iterator<ServiceListener> sl = listeners.iterator();
		// ssdp:alive: a new USN is reported and stored; a known one has its stored share list
		// brought in line with the freshly downloaded one.
		if (info.notificationSubtype.contains("ssdp:alive")) {
			try {
				info.hostName = NetworkUtils.extractHost(info.location);
				// A failed or empty share download ends handling here, so an alive from a known
				// device whose shares can't be read changes nothing.
				if(!retrieveSsdpShares(info)) 
					return;
				info.serverName = resolveServerName(info.serverName);
				info.rootPath = NetworkUtils.extractPort(info.location);
			} catch (WebdavException e) {
				LOG.error("parseSSDPResponse() Exception", e);
				return;
			}
			if (index < 0) {
				//unique service so will add to listeners
				while(sl.hasNext()) {
					sl.next().onServiceAdded(info);
				}
				services.add(info);
			} else {
				// The stored record keeps its name; only its sharePaths list is edited in place
				// below.
				info.serverName = services.get(index).serverName;
				boolean updateListener = false;
				// Merges in two passes on the stored list: with stored [/a, /b] and announced [/b,
				// /c], the first pass appends /c to give [/a, /b, /c] and the second removes /a to
				// give [/b, /c].
				ArrayList<String> prePaths = services.get(index).sharePaths;
				ArrayList<String> curPaths = info.sharePaths;
				Iterator<String> pps = prePaths.iterator();
				Iterator<String> cps = curPaths.iterator();
				while(cps.hasNext()) {
					String cp = cps.next();
					if(!prePaths.contains(cp)) {
						prePaths.add(cp);
						updateListener = true;
					}
				}
				pps = prePaths.iterator();
				while(pps.hasNext()) {
					String pp = pps.next();
					if(!curPaths.contains(pp)) {
						// Removal goes through the iterator so the list can shrink while it is
						// walked.
						pps.remove();
						updateListener = true;
					}
				}
				// A change is reported through onServiceAdded again, passing the new info object
				// rather than the stored one.
				if(updateListener) {
					sl = listeners.iterator();
					while(sl.hasNext()) {
						sl.next().onServiceAdded(info);
					}
				}
			}
		} else if (info.notificationSubtype.contains("ssdp:byebye")) {
			sl = listeners.iterator();
			// A byebye for an unknown USN is ignored; for a known one the stored name and location
			// are copied into info before removal, so listeners receive the values they saw when
			// the device was added.
			if(index >= 0) {
				info.serverName = services.get(index).serverName;
				info.location = services.get(index).location;
				services.remove(index);
				while(sl.hasNext()) {
					sl.next().onServiceRemoved(info);
				}
			}
		} else {
			LOG.warn("parseSSDPResponse() : Unknown response");
		}

	}

	/**
	 * Both lists must exist before start() runs, since the receive threads use them.
	 */
	public SsdpDiscovery() {
		services = new ArrayList<DeviceInfo>();
		listeners = new ArrayList<ServiceListener>();
	}
	
	public final void addServiceListener(ServiceListener listener) {
		LOG.debug("addServiceListener() Listener:{}", listener);
		listeners.add(listener);
	}	
	
	/**
	 * Opens both sockets, starts the search and listen threads, and returns at once; results
	 * arrive through the listeners on those threads. If an exception stops the setup, sockets not
	 * yet created stay null and the thread needing one returns immediately.
	 */
	public final void start() {
        LOG.debug("start()");
		// The SSDP group and port; the "ssdp.address" setting (host:port) points them elsewhere,
		// such as at this machine. The search socket comes first, so a group that cannot be joined
		// still leaves the search.
		String[] group = System.getProperty("ssdp.address", "239.255.255.250:1900").split(":");
		final int port = Integer.parseInt(group[1]);
	    try {
			searchSocket = new DatagramSocket();
			// With a ten-second timeout, a silent network makes receive throw instead of blocking
			// forever, so the loop can check its time limit.
			searchSocket.setSoTimeout(10000);
            multicastAddress = InetAddress.getByName(group[0]);
			multicastSocket = new MulticastSocket(port);
			multicastSocket.setSoTimeout(10000);
			multicastSocket.joinGroup(multicastAddress);
        } catch (IOException e) {
            LOG.error("start() IOException : ", e);
		} catch (Exception e) {
            LOG.error("start() Exception : ", e);
        }
		searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(searchSocket == null){
                    LOG.error("invalid socket for M-Search");
					return;
				}
				String MSEARCH_MSG = "M-SEARCH * HTTP/1.1\r\n" +
            		"MX:1\r\n"+
		            "ST:urn:pv-com:device:WebdavServer:1\r\n"+
		            "HOST:239.255.255.250:1900\r\n"+
		            "MAN:\"ssdp:discover\"\r\n\r\n";
		        // The message is plain ASCII, so its char count equals its byte count; the packet
		        // goes to the configured group and port.
		        DatagramPacket sendDgPkt = new DatagramPacket(MSEARCH_MSG.getBytes(), MSEARCH_MSG.length());
		        sendDgPkt.setAddress(multicastAddress);
		        sendDgPkt.setPort(port);
		        searching = true;
		        try {
		        	searchSocket.send(sendDgPkt);
		            String msgStr = new String(sendDgPkt.getData(), 0, sendDgPkt.getLength());
                    LOG.debug("M-Search sent data {}\n", msgStr);
		        } catch (IOException e) {
                    LOG.warn("start() IOException : {} Couldn't send discovery message", e.toString());
		        	return;
		        }
   	
			    byte recvBuffer[] = new byte [1024];
		        DatagramPacket recvDatagramPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
				Arrays.fill(recvBuffer, 0, recvBuffer.length, (byte) 0xff);
                long st = Calendar.getInstance().getTimeInMillis();
		        while (searching) {
		        	try {
						long endTime = Calendar.getInstance().getTimeInMillis();
						// After ten seconds the socket is closed and searching cleared; the
						// receive below then throws on the closed socket, the exception is logged,
						// and the loop ends.
						if(endTime - st > 10000) {
                            LOG.info("Discovery Thread time-out occured, stopping discovery");
							searchSocket.close();
							searching = false;
							
						}
						searchSocket.receive(recvDatagramPacket);
						String recvBufferString = new String(recvDatagramPacket.getData(), 0, recvDatagramPacket.getLength());
						// Only 200 replies naming the WebDAV device type are parsed; anything else
						// is ignored.
						if((recvBufferString.startsWith("HTTP/1.1 200 OK")) && 
						(recvBufferString.contains("urn:pv-com:device:WebdavServer:1"))) {
                            parseHTTPResponse(recvBufferString);
						}
                    } catch (IOException e) {
                        LOG.warn("start() IOException : {} ", e.toString());
					}
		        }
			}
		});
	    searchThread.start();
		
		listenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(multicastSocket == null)
					return;
				listening = true;
		        byte recvBuffer[] = new byte [1024];
		        DatagramPacket recvDatagramPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
		        while (listening) {
					// Data and length are reset before each receive because receive sets the
					// packet length to the last datagram's size; without this a short datagram
					// would cut off the next one. Datagrams over 1024 bytes are truncated.
					Arrays.fill(recvBuffer, 0, recvBuffer.length, (byte) 0xff);
					recvDatagramPacket.setData(recvBuffer);
					recvDatagramPacket.setLength(recvBuffer.length);
		        	try {
		        		multicastSocket.receive(recvDatagramPacket);
						String str = new String(recvDatagramPacket.getData(), 0, recvDatagramPacket.getLength());
						if(str.contains("urn:pv-com:device:WebdavServer:1")) {
                            parseSSDPResponse(str);
						}
                    } catch (IOException e) {
                        LOG.warn("start() IOException : {} ", e.toString());
                    }
		        	
		        }
			}
		});
		listenThread.start();
	}
	
	/**
	 * Leaves the group and closes the multicast socket, which makes a blocked receive throw so the
	 * listen loop sees listening is false. The search thread is left to its own ten-second limit.
	 * Returns false only when start() never ran.
	 */
	private boolean stop() {
		boolean ret = false;
        LOG.debug("stop() ");
		if(listenThread == null) {
			listening = false;
		} else {
			if(multicastSocket != null && multicastAddress != null) {
				try {
                    LOG.debug("stop() Leave SSDP Multicast Group");
					multicastSocket.leaveGroup(multicastAddress);
					multicastSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(listenThread.isAlive()) {
				listening = false;
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Linear search by USN; returns -1 when no entry matches or a USN is null. On a match it also
	 * copies the stored serverName and hostName into info.
	 */
	private int findDiscoveredIndex(DeviceInfo info) {
		int i = -1;
		if(services.size() > 0) {
			for(DeviceInfo dev : services) {
				i++;
				if(info.usn != null & dev.usn != null) {
					if(dev.usn.equals(info.usn)) {
						info.serverName = dev.serverName;
						info.hostName = dev.hostName;
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Downloads the description at info.location into a file in external storage, reads it whole,
	 * deletes it and parses it; returns true only if parseXmlResponse found at least one share.
	 */
	private static boolean retrieveSsdpShares(DeviceInfo info) {
		boolean ret = false;
        LOG.debug("retrieveSSDPShares URL:{}", info.location);
		WebdavClient wcl = null;
		String Url = info.location;
		String encUrl = Url.substring(Url.lastIndexOf("."));
		encUrl = NetworkUtils.encryptString2(encUrl);
		File baseDir = Environment.getExternalStorageDirectory();
		String xmlFilePath = baseDir + "/" + encUrl; 
		File xmlFile = new File(xmlFilePath);
		// The name must resolve inside baseDir, so a name that climbs out through ".." is refused
		// before anything is deleted or written.
		if (!isWithinDirectory(baseDir, xmlFile)) {
            LOG.error("retrieveSSDPShares() invalid local file name");
			return ret;
		}
		if (xmlFile.exists()) {
			// Removed first so an older copy is never read in place of this download.
			xmlFile.delete();
		}
		try {
			wcl = WebdavClientFactory.createFrom(null); //for ssdp server, no authentication required 
			wcl.downloadFile(Url, xmlFilePath);
		} catch (WebdavException e1) {
            LOG.error("webdav creation failed");
			return ret;
		} finally {
			// The client is shut down on both paths, including when the download throws.
			if(wcl != null)
				wcl.shutdown();	
		}
		
		File tmpFile = new File(xmlFilePath);
		int length  = (int) tmpFile.length();
		// A missing or empty download counts as no shares.
		if (length <= 0) {
			return ret;
		}
		byte[] data = new byte[length];
		String res = null;
		try {
			FileInputStream in = new FileInputStream(tmpFile);
			try {
				in.read(data, 0, data.length);
			} finally {
				in.close();
			}
			tmpFile.delete();
			res = new String(data);
			ret = parseXmlResponse(res, info);
		} catch (FileNotFoundException e) {
            LOG.error("FileNotFoundException ", e);
        } catch (IOException e) {
            LOG.error("IOException ", e);
        }
		tmpFile.delete();
		return ret;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so base "/sdcard" does not accept "/sdcard2/x"; an I/O error counts as outside.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Walks the XML once; every location element adds a share path and the last servername element
	 * wins. info changes only when at least one share was found; otherwise it is left as it was
	 * and false is returned.
	 */
	private static boolean parseXmlResponse(String xml, DeviceInfo info) {
        LOG.debug("parseXMLResponse()");
		boolean ret = false;
		String serverName = null;
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name, so prefixed tags such as
			// D:location still match.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			ArrayList<String> sharePaths = new ArrayList<String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("location")) {
						// Moves onto the element's text before reading it.
						parser.next();
						String sharePath = NetworkUtils.extractRemotePath(parser.getText());
						// Keeps the part from the first "/", so a result of "x/docs" becomes
						// "/docs".
						sharePath = sharePath.substring(sharePath.indexOf("/"));
						sharePaths.add(sharePath); 
					} else if (parser.getName().equals("servername")) {
						parser.next();
						serverName = parser.getText();
					}
				}
				eventType = parser.next();
			}
			if(sharePaths.size() > 0) {
				info.sharePaths = sharePaths;
				info.serverName = serverName;
				ret = true;
			}
		} catch (XmlPullParserException e) {
            LOG.error("parseXMLResponse() XmlPullParserException ", e);
			return ret;
		} catch (IOException e) {
            LOG.error("parseXMLResponse() IOException ", e);
			return ret;
		}
		return ret;
	}

	/**
	 * Applies only when the description gave no name: with no devices stored it returns
	 * "WebdavServer", with two stored "WebdavServer-2".
	 */
	private String resolveServerName(String serverName) {
		if(serverName == null || serverName.length() <= 0) {
			if(services.size() > 0)
				return "WebdavServer-" + services.size(); 
			else
				return "WebdavServer"; 
		}
		return serverName;
	}

	@Override
	public void close() throws IOException {
		LOG.debug("close()");
        if(!stop())
			throw new IOException();	
	}


}
