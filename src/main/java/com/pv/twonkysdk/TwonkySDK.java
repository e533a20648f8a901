/*
 * Declares the SDK's service group: a static, non-instantiable facade whose public static fields
 * carry the same names as the ServiceID strings and the SdkManager fields, one per service such as
 * browse, servers or localPlayer. A private SdkManager subclass of ServiceGroupManager lists the
 * members with @ServiceMember annotations that give startup order and whether each member is
 * required, and the class static initializer registers TwonkySDK with that manager. isLoaded and
 * startupData delegate to the manager.
 */
package com.pv.twonkysdk;

import com.pv.service.ServiceGroup;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceGroupManager;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.dmr.ProxyPlayer;
import com.pv.twonkysdk.library.Library;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.sync.ContentSync;
import com.pv.twonkysdk.sync.WebDav;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.wifi.Wifi;
import pelmelix.contract.ServiceMarker;

import java.util.Map;

public class TwonkySDK implements ServiceGroup
{
	/**
	 * Identifiers whose strings equal the member field names; matches compares case-insensitively
	 * and forString resolves a string through Enums.getEnum.
	 */
	public static enum ServiceID implements Enums.StringUID
	{
		STARTUP("startup"),
		BROWSE("browse"),
		RENDERERS("renderers"),
		SERVERS("servers"),
		IMAGE_CACHE("imageCache"),
		LIBRARY("library"),
		USAGE_STATISTICS("usageStatistics"),
		FAVORITES("favorites"),
		RENDERERMGR("rendererMgr"),
		MEDIATRANSFER("mediaTransfer"),
		LOCAL_SERVER("localServer"),
		LOCAL_PLAYER("localPlayer"),
		TASK_MANAGER("taskManager"),
		PROXY_PLAYER("proxyPlayer"),
		WIFI("wifi"),
		SYNC("sync"),
		WEBDAV("webdav"),
		RECORDING("recording");
		
		private String string;
		private ServiceID(String string) { this.string = string; }
		@Override public final String toString() { return string; }
		@Override public final boolean matches(String val) { return string.equalsIgnoreCase(val); }
		public static ServiceID forString(String string) 
		{ return Enums.getEnum(string, ServiceID.class); }
		
	}
	
	/**
	 * Created before the static block registers it, since static initializers run in textual
	 * order.
	 */
	private static final SdkManager manager = new SdkManager();
	
	static { ServiceGroupManager.register(TwonkySDK.class, manager); }
	
	public static boolean isLoaded() { return manager.isLoaded(); }
	
	/**
	 * Per-session data keyed by service identifier, taken straight from the manager.
	 */
	public static Map<ServiceID, Object> startupData() { return manager.sessionData(); }

	public static Startup startup;
	
	/**
	 * Content repository.
	 */
	public static Browse browse;
	
	public static ContentSync sync;

	public static WebDav webdav;

	public static TaskManager taskManager;
	
	public static MediaTransfer mediaTransfer;
	
	public static LocalServer localServer;
	
	public static ProxyPlayer proxyPlayer;
	
	public static LocalPlayer localPlayer;
	
	public static Servers servers;

	public static Renderers renderers;
	
	public static RendererQueueMgr rendererMgr; 
	
	public static Wifi wifi;
	
	public static ServiceMarker recording;
	
	/**
	 * User-data repository.
	 */
	public static Library library;

	/**
	 * Caches images.
	 */
	public static ImageCache imageCache;
	
	/**
	 * Keeps user usage statistics.
	 */
	public static UsageStatistics usageStatistics;
	
	/**
	 * Content that was marked as favorite by user.
	 */
	public static Favorites favorites;
	
	/**
	 * Private so the class is used only through its static members.
	 */
	private TwonkySDK() {}
	
	/**
	 * Startup, browse, taskManager and localServer carry explicit orders 1 to 4; the remaining
	 * members give no order.
	 */
	private static class SdkManager extends ServiceGroupManager<TwonkySDK, ServiceID>
	{
		SdkManager() { super(TwonkySDK.class, ServiceID.class); }
		
		/**
		 * The only member that keeps the annotation's default required setting.
		 */
		@ServiceMember(order = 1) public Startup startup;
		@ServiceMember(order = 2, required = false, requiredIfRegistered = true) public Browse browse;
		@ServiceMember(order = 3, required = false, requiredIfRegistered = true) public TaskManager taskManager;
		@ServiceMember(order = 4, required = false, requiredIfRegistered = true) public LocalServer localServer;
		
		@ServiceMember(required = false, requiredIfRegistered = true) public MediaTransfer mediaTransfer;

		@ServiceMember(required = false, requiredIfRegistered = true) public Servers servers;
		@ServiceMember(required = false, requiredIfRegistered = true) public Renderers renderers;
		
		@ServiceMember(required = false, requiredIfRegistered = true)  public Wifi wifi;
		/**
		 * Recording, sync and webdav set only required = false, without requiredIfRegistered,
		 * unlike the other optional members.
		 */
		@ServiceMember(required = false) public ServiceMarker recording;
		@ServiceMember(required = false) public ContentSync sync;
		@ServiceMember(required = false) public WebDav webdav;
		
		@ServiceMember(required = false, requiredIfRegistered = true) public Library library;
		@ServiceMember(required = false, requiredIfRegistered = true) public ImageCache imageCache;
		@ServiceMember(required = false, requiredIfRegistered = true) public UsageStatistics usageStatistics;
		@ServiceMember(required = false, requiredIfRegistered = true) public Favorites favorites;
		
		@ServiceMember(required = false, requiredIfRegistered = true) public ProxyPlayer proxyPlayer;
		@ServiceMember(required = false, requiredIfRegistered = true) public LocalPlayer localPlayer;
		
		/**
		 * Last optional member, marked the same way as the player and persistence members above.
		 */
		@ServiceMember(required = false, requiredIfRegistered = true ) public RendererQueueMgr rendererMgr;
	}
}
