package com.pv.twonkysdk.sync;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.list.CellInfo;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListStateInfo;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Collection;
import java.util.Set;

/**
 * No session data is required; the default session type is Void.
 */
@ServiceInterface(defaultSessionDataType = Void.class, 
sessionDataType = Object.class)

public interface WebDav {
	/**
	 * Statuses associated with WebDAV browse operations.
	 */
	public enum WebDAVBrowseError{
		/**
		 * These constants have no explicit codes, so their ordinals are their only numeric
		 * identity and reordering them changes those numbers.
		 */
		WEBDAV_ERROR_NONE,
		WEBDAV_ERROR_HTTP_AUTH_REQUIRED,           	// Error occurred during browsing because of HTTP Auth required
		WEBDAV_ERROR_HTTP_URL_NOT_FOUND,           	// Error url not found 404.              
		WEBDAV_ERROR_HTTP_METHOD_NOT_ALLOWED,      	// Error method not allowed 405.            
		WEBDAV_ERROR_HTTP_HOST_NOT_FOUND,          	// Could not connect to server.        
		WEBDAV_ERROR_UNKNOWN,                      	// Unknown error during browsing
	}
	
	/**
	 * Status associated with a web DAV credential validation.
	 */
	public enum WebDAVCredentialValidationError{
		/**
		 * ERR_SUCCESS comes last, so it is not ordinal 0. Code that checks for success must
		 * compare against the constant, not against 0.
		 */
		ERR_INVALID_URL,
		ERR_INVALID_HOST,
		ERR_NON_WEBDAV_SERVER,
		ERR_INVALID_CREDS,
		ERR_UNSECURE_CERT,
		ERR_SUCCESS,
	}
	
	public interface WebDAVObserver {
		
		/**
		 * Parsed list of items sent as a response
		 * to a WebDAV request. This data would be 
		 * parsed from an xml document received 
		 * from a server.
		 * 
		 * @param items an unfiltered list of items.
		 * @param itemURI the request URI corresponding to the result set.
		 */
		void onResourceList(Collection<ListItem> items, String itemURI);
		
		/**
		 * Sent when a given WebDAV operation has encountered 
		 * a runtime error.
		 * 
		 * @param browseError
		 */
		void onError(WebDAVBrowseError browseError);
		
		/**
		 * Called as a response to a validation of WebDAVCredentials.
		 * 
		 * @param webDAVPath which is the location of the path to check.
		 * @param validationError in case there is an error from invalid credentials.
		 */
		void onValidateWebDAVCredentials(
				String webDAVPath, WebDAVCredentialValidationError validationError);
	}
	
	/**
	 * The caller receives the set itself; register observers by adding them to it.
	 */
	Set<WebDAVObserver> getWebDAVObserver();
	
	/**
	 * Check if WebDAV credentials are valid. 
	 * Server, username, and password are required. 
	 * <p/>
	 * Only returns true if connection to server using WebDAV and certificate is 
	 * valid or certificate checking disabled
	 * 
	 * @param url The URL to be tested as a web dav resource.
	 * @param username The username.
	 * @param password The password.
	 * @param trustUnknownCerts True if certificate errors should be ignored.
	 * @return true if the user credentials are valid for WebDav.
	 */
	boolean validateWebDAVCredentials(String url, String username, String password, boolean trustUnknownCerts);
	
	/**
	 * Gets the managed list for a share connected via WebDav.
	 * 
	 * @return the managed list of the share
	 * @throws Throwable 
	 */
	ManagedList getWebDavShareList(
			AdapterView<? extends Adapter> adapter,
			long excludeMediaTypes,
			CellInfo cellMapDefinition,
			ListStateInfo pageStateInfo,
			ListStateInfo loadingStateInfo,
			ListStateInfo emptyStateInfo) throws Throwable;
	
	/**
	 * Kept separate from getWebDavShareList, so callers that need a cursor without a list get one
	 * directly.
	 */
	ListCursor getWebDavShareCursor();

	/**
	 * This is a non-blocking function to list WebDAV directory. 
	 * Note: expects that validateWebDAVCredentials has already been called
	 * 
	 * @param syncTarget The sync target to list resources for.
	 * @param requestPath The URI used in the request.
	 * 
	 * @return true if WebDav has successfully passed request and made services available 
	 * for polling again.
	 */
	boolean getResourceList(SyncTarget syncTarget, String requestPath);

}
