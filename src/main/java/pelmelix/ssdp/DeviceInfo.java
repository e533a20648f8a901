/*
 * Plain mutable holder for device details; fields start null or zero.
 */
package pelmelix.ssdp;

import java.util.ArrayList;

public final class DeviceInfo {
	public String searchType = null;
	public String notificationSubtype = null;
	public String location = null;
	public String usn = null;
	public String serverName = null;
	public String hostName = null;
	/**
	 * Starts empty rather than null, so paths can be added directly.
	 */
	public ArrayList<String> sharePaths = new ArrayList<String>();
	public String rootPath = null;
	public int maxAge = 0;
	
	public DeviceInfo() {}
	
}
