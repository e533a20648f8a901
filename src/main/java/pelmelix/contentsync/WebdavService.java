/*
 * Provides WebDAV share discovery, directory browsing and credential checks as a service. Share
 * URLs come from the UPnP descriptor data and feed both the plain cursor and the managed list
 * view. getResourceList and validateWebDAVCredentials return at once and do their network work on
 * a new thread. Their outcomes therefore reach callers only through the WebDAVObserver set, which
 * an observer must join through getWebDAVObserver before calling them. getResourceList also stores
 * the client it builds in a field that each call overwrites.
 */
package pelmelix.contentsync;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.contsync.util.SyncRequest;
import com.pv.contsync.webdav.DavUtils;
import com.pv.contsync.webdav.WebdavClient;
import com.pv.contsync.webdav.WebdavClientFactory;
import com.pv.contsync.webdav.WebdavException;
import com.pv.contsync.webdav.WebdavResource;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.sync.SyncTarget;
import com.pv.twonkysdk.sync.WebDav;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import pelmelix.bitmapcache.ImageCache2;
import net.SecureSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class WebdavService extends ServiceBase implements WebDav {
	
	/**
	 * Shared by both background threads, so observer callbacks run on those threads and not on the
	 * caller's.
	 */
	private ObserverSet<WebDAVObserver> observers = new ObserverSet<WebDAVObserver>(WebDAVObserver.class, (byte) 0);
	
	@ServiceMember
	public Wifi			wifi;

	@ServiceMember
	public Browse		browse;

	/**
	 * Replaced on every getResourceList call, and set to null when creation fails.
	 */
	private WebdavClient webdavClient;
	
	public WebdavService(ServiceContext ctx) {
		super(ctx);
	}

	@Override
	protected void doStart() throws Exception {
		try {
			startComplete();
		} catch(Exception e) {
			// Record exception and fail service start.
			Log.e("Webdav", "Exception occurred creating server cursor: " + e);
			startFailed(e);
		}
	}

	@Override
	public ListCursor getWebDavShareCursor()
	{
		// If construction or reload throws, the wrapper is built around null and the error is only
		// logged, so callers always receive a cursor object.
		WebdavDiscovery cursor = null;
		try {

			// Takes the share paths known at this moment; shares found later need a new cursor.
			cursor = new WebdavDiscovery(WebdavService.this, getSharePaths());
			cursor.reload();
		} catch (Exception e) {
			Log.e("Webdav", "Exception creating WebDAVShareCursor" + e.getLocalizedMessage());
		}
		return new ListCursorWrapper(cursor);
	}

	@Override
	public ManagedList getWebDavShareList(AdapterView<? extends Adapter> view, long timeout, CellInfo cellInfo,
			ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) throws Throwable
	{
		// Every argument is passed straight through to the list view, which takes this service as
		// its source.
		return new WebdavListView(WebdavService.this, view, timeout, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
	}

	/**
	 * Gets the list of known WebDAV share URLs.
	 */
	static String[] getSharePaths() {
		// Copies the collection into an array of exactly its size; for example three known shares
		// give a length-three array, and none give an empty array.
		Collection<String> pathList = pelmelix.upnp.DescriptorEvent.getWebdavSharePaths();		
		String[] sharePaths = (String[])pathList.toArray(new String[pathList.size()]);
		
	    return sharePaths;
	}
	
	/**
	 * Gets the list of resources available for the directory specified in pathToBrowse.
	 * The result is reported to the WebDAV observers.
	 * @param target sync target holding the credentials of the share
	 * @param pathToBrowse url of the directory for which the resource list
	 *  has to be found
	 * @return
	 * true if the request was started,
	 * false on failure to obtain a webdav client
	 * @throws NullPointerException if any input parameter is null
	 */
	@Override
	public boolean getResourceList(final SyncTarget target, final String pathToBrowse) {
		boolean opStarted = true;
		
		Log.d("Webdav", "getResourceList");		
		if((target == null) || (pathToBrowse == null)) {
			//Any of the input parameters are Null, hence throwing NullPointerException
			throw new NullPointerException("No parameter to the method can be null!");
		}
		
		try{
			// The target becomes request data whose file name and type select the client; any
			// failure here is logged and ends in a false return, not an exception.
			SyncRequest webdavShareData = SyncTargetFactory.toSyncTargetData(target);
			webdavClient = WebdavClientFactory.create( webdavShareData.getFileName(),
					webdavShareData.getFileType(), false);
		}catch(Exception e){
			Log.e("Webdav", "Exception: "+e.getLocalizedMessage());
			webdavClient = null;
		}

		if (webdavClient != null) {		
			// Captured in a local so the running thread keeps its own client even if a later call
			// replaces webdavClient.
			final WebdavClient client = webdavClient;
			new Thread(){
				public void run(){
					List<WebdavResource> resourceList = null;
					try {
						// Trims and adds a trailing slash, so listDirectory always gets a
						// directory URL; for example " /photos " becomes "/photos/".
						String pathTobrowse= pathToBrowse.trim();
						if(!(pathTobrowse.endsWith("/"))){
							pathTobrowse += "/";				
						}
						
						resourceList = client.listDirectory(pathTobrowse);
					} catch (WebdavException e) {
						WebDAVBrowseError browseError=WebDAVBrowseError.WEBDAV_ERROR_UNKNOWN;
						// Maps the HTTP status to a browse error: 401 means authentication
						// required, 405 method not allowed, 404 URL not found and 504 host not
						// found; any other status is logged in detail and reported as unknown.
						if(e.getStatusCode()==401)
							browseError=WebDAVBrowseError.WEBDAV_ERROR_HTTP_AUTH_REQUIRED;
						else if(e.getStatusCode()==405)
							browseError=WebDAVBrowseError.WEBDAV_ERROR_HTTP_METHOD_NOT_ALLOWED;
						else if(e.getStatusCode()==404)
							browseError=WebDAVBrowseError.WEBDAV_ERROR_HTTP_URL_NOT_FOUND;
						else if(e.getStatusCode()==504)
							browseError=WebDAVBrowseError.WEBDAV_ERROR_HTTP_HOST_NOT_FOUND;
						else{
							Log.d("Webdav","Error Code = "+e.getStatusCode());
							Log.d("Webdav","Reason Phrase = "+e.getReasonPhrase());
							Log.d("Webdav","URL = "+e.getUrl());
						}
						
						Log.e("Webdav", "WebDAV Exception while getting resource list: " + e );
						observers.getProxy().onError(browseError);
						// Returns after the error notice, so onResourceList is never sent for a
						// failed listing.
						return;
					} catch (Exception e) {
						Log.e("Webdav", "Exception while getting resource list: " + e );
						observers.getProxy().onError(WebDAVBrowseError.WEBDAV_ERROR_UNKNOWN);
						return;
					} 
					
					ArrayList resList = new ArrayList();
					if(resourceList != null){
						for (WebdavResource res : resourceList) {
							Log.d("Webdav","for-each on ResourceList");							
							String resourcename = res.getName();
							
							Log.d("Webdav","for-each on ResourceList name = "+resourcename);
							
							// Entries with an empty name are skipped and do not appear in the
							// reported list.
							if (resourcename.equals("")) {
								Log.d("Webdav","for-each on ResourceList name is null");
								continue;
							}	
							// Each entry becomes a metadata map holding its name under the
							// bookmark key and its type as DIRECTORY or ITEM, wrapped in a
							// ListItemImpl.
							ImageCache2 metaCache = new ImageCache2();
							metaCache.putValue("nmc:bookmark", resourcename);
													
							if (res.isCollection()) {
								Log.d("Webdav","for-each on ResourceList resource is directory");
								metaCache.putValue("ObjectType", Enums.ObjectType.DIRECTORY.toString());								
							}
							else {
								Log.d("Webdav","for-each on ResourceList resource is not a directory");
								metaCache.putValue("ObjectType", Enums.ObjectType.ITEM.toString());
							}
							
							ListItemImpl resource = new ListItemImpl(metaCache);
							resList.add(resource);
						}
						Log.d("Webdav","resList size = "+resList.size());
						Log.d("Webdav","Notify onResourceList");
						// Reports the path exactly as the caller passed it, not the trimmed,
						// slash-terminated form that was listed.
						observers.getProxy().onResourceList(resList, pathToBrowse);	
					}else{
						Log.i("Webdav", "Resource List is null!");
						// A null listing is reported as an empty list, not as an error.
						observers.getProxy().onResourceList(resList, pathToBrowse);
					}
				}
			}.start();
		} else{
			opStarted = false;
		}
		
		return opStarted;
	}
	
	/**
	 *Obtains WebDAV Observers that is used to get the various WebDAV service notifications.
	 *
	 * @return the Set of WebDAV Observers
	 */
	@Override
	public Set<WebDAVObserver> getWebDAVObserver() {
		return observers;
	}
		
	/**
	 * Validates WebDAV credentials; the result is reported to the WebDAV observers.
	 * @param webdavSharePath url of the share to be validated
	 * @param username name of the user
	 * @param password assigned to the user
	 * @param isUseUntrustedCertificate whether an untrusted certificate is to be accepted
	 * @return true once the validation has been started
	 * @throws NullPointerException if any input parameter is null
	 */
	@Override
	public boolean validateWebDAVCredentials(final String webdavSharePath, final String username,
											 final String password, final boolean isUseUntrustedCertificate) {
		boolean opStarted = true;
		Log.d("Webdav","validateWebDAVCredentials");		
		if((webdavSharePath == null) || (username == null) ||(password == null)) {
			//Any of the input parameters are Null, hence throwing NullPointerException
			throw new NullPointerException("No parameter to the method can be null!");
		}	

		new Thread(){
			public void run(){
				Log.d("Webdav","validateWebDAVCredentials - Inside Thread");
				WebDAVCredentialValidationError m_error=WebDAVCredentialValidationError.ERR_SUCCESS;
				DefaultHttpClient client=null;
				
				// Without the flag the default client is used; with it, https on port 443 goes
				// through SecureSocketFactory under a ThreadSafeClientConnManager.
				if(isUseUntrustedCertificate==false){
					Log.d("Webdav","Untrusted cert not accepted");
					client= new DefaultHttpClient();
				} else {
					Log.d("Webdav","Untrusted cert accepted");
					org.apache.http.params.HttpParams params = new org.apache.http.params.BasicHttpParams();
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					try {
						schemeRegistry.register(new Scheme("https", new SecureSocketFactory(), 443));
					} catch (KeyManagementException e) {
					} catch (NoSuchAlgorithmException e) {
					}
			    	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
						client = new DefaultHttpClient(cm, params);				
				}
				
									
				String urlString= webdavSharePath;
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
				HttpResponse response=null;
				try {
					DavUtils.PropFindRequest httprequest=new DavUtils.PropFindRequest(urlString);					
					httprequest.setEntity(DavUtils.propFindBody());

					// The credentials apply to any host, port and realm, so they answer whatever
					// challenge the share's server sends.
					client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), credentials);					
					Log.d("Webdav","Execute the Http request to validate the credentials");
					// A PROPFIND with the standard body tests the credentials and whether the
					// server speaks WebDAV in a single request.
					response = client.execute(httprequest);
					Log.d("Webdav","Http request to validate the credentials completed");					
				}catch (SSLException e) {
					Log.d("SSLException - " + e.toString(),e.getMessage());
					Log.w("Webdav","Server certificate is not trusted for URL: "+urlString);
					WebDAVCredentialValidationError webdavError=WebDAVCredentialValidationError.ERR_UNSECURE_CERT;
					observers.getProxy().onValidateWebDAVCredentials(webdavSharePath, webdavError);
					return;					
				}catch(Exception e){
					Log.e("Webdav","Exception ",e);
					Log.w("Webdav","Authorization-Failed either host not exist or invalid credentials URL: "+urlString);
					WebDAVCredentialValidationError webdavError=WebDAVCredentialValidationError.ERR_INVALID_HOST;
					observers.getProxy().onValidateWebDAVCredentials(webdavSharePath, webdavError);
					return;					
				}
				
				int responsecode=response.getStatusLine().getStatusCode();
				// A non-success status maps 404 to ERR_INVALID_URL, 401 to ERR_INVALID_CREDS, 405
				// to ERR_NON_WEBDAV_SERVER and anything else to ERR_INVALID_HOST.
				if(!DavUtils.isSuccess(responsecode)){			    
					Log.e("Webdav","HTTP Response Code ="+responsecode);
					if(responsecode==404){
						m_error=WebDAVCredentialValidationError.ERR_INVALID_URL;
					}else if(responsecode==401){
						m_error=WebDAVCredentialValidationError.ERR_INVALID_CREDS;
					}else if(responsecode==405){
						m_error=WebDAVCredentialValidationError.ERR_NON_WEBDAV_SERVER;
					}else{
						m_error=WebDAVCredentialValidationError.ERR_INVALID_HOST;
					}
					
					observers.getProxy().onValidateWebDAVCredentials(webdavSharePath, m_error);				
				}else {
					// On a success status, ERR_SUCCESS is reported only when the response carries
					// no WWW-Authenticate header.
					Header[] responseHeaders=response.getHeaders("WWW-Authenticate");
					if((responseHeaders==null||responseHeaders.length==0))
					{
						Log.d("Webdav","Authenticate-Success");
						observers.getProxy().onValidateWebDAVCredentials(webdavSharePath, m_error);
					}
				}								
	        }			
		}.start();
		
		// Always true: the method returns once the thread is started, and every result arrives
		// through the observers.
		return opStarted;
	}
}
