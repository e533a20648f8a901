/*
 * Follows the state of a local server service by listening to its broadcasts, then passes each
 * event on to registered listeners. The constructor registers a receiver for nine actions.
 * onReceive updates the shared fields (scanning, sharedContent, remember and the static rpcUrl)
 * and calls the matching Listener method. A started event runs on its own thread, which may query
 * the server over RPC, and later broadcasts wait until that thread ends. Scan completion starts a
 * thumbnail thread, and a restart, stop, share change or settings request stops it. The static
 * methods send RPC commands to rpcUrl and return null while it is null.
 */
package com.pv.tmsutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.pv.tmsutil.ShareSettingsHelper.ShareSettings;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

import pelmelix.thumbnail.ThumbnailGenerator;

public final class TMSMonitor {
	private Context context;
	private BroadcastReceiver receiver = null;
	/**
	 * Set only by the scan-complete branch and cleared by stopThumbnailGenerator; while it is
	 * alive, another scan completion only logs.
	 */
	private Thread thumbnailThread;
	/** The thread that hands the last started broadcast to the listeners. */
	private Thread startReport;
	/** The broadcasts held back while it runs, in the order they came. */
	private final LinkedList<Intent> held = new LinkedList<Intent>();
	/**
	 * Holds weak references, so a listener that nothing else references can be collected and is
	 * then skipped; callers must keep their own reference.
	 */
	LinkedList<WeakReference<Listener>> listeners = new LinkedList<WeakReference<Listener>>();
	/**
	 * Null until a started, share-change or settings-required broadcast sets it; a
	 * settings-required broadcast without isEditShare resets it to null.
	 */
	ShareSettings sharedContent = null;
	/**
	 * Set true by a scanning broadcast, a share change, or a started thread whose startState is
	 * started or restarted; only scan completion sets it false.
	 */
	boolean scanning = false;
	boolean remember;

	/**
	 * Static, so all monitors and the static RPC methods share one value. The started thread
	 * writes it, and restart, stop and error broadcasts clear it; each RPC method appends its
	 * command straight after it.
	 */
	static String rpcUrl = null;

	/**
	 * Callbacks run on the thread that delivers broadcasts (the main thread for a receiver
	 * registered without a Handler), except onServerStarted, which runs on the started event's own
	 * thread.
	 */
	public interface Listener {
		void onServerStarted(Intent intent);
		void onServerStopped(Intent intent);
		void onServerError(int errorCode, String errorMsg);
		void onServerRestarted(Intent intent);
		void onScanStarted2(Intent intent);
		void onScanComplete(Intent intent);
		void onShareSettingsRequired2(String oldContent, boolean remember);
		void onShareChanged(String contentPath, boolean remember);
		void onServiceRestarted();
	}
	
	public enum DeviceIdentifierType {
		IP,
		MAC,
		FRIENDLY_NAME,
	}

	/**
	 * Registers the receiver at once, so events can arrive before any listener is added; stop,
	 * which finalize also calls, unregisters it.
	 */
	public TMSMonitor(Context context) {
		this.context = context;
		receiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (intent==null || intent.getAction()==null) {return;}
				// A broadcast sent after a started one waits until its thread has told the
				// listeners, or the end of a quick scan would reach them before the start; one
				// that comes while others wait goes behind them, so all keep their order.
				if ((startReport != null && startReport.isAlive()) || (!held.isEmpty() && held.peek() != intent)) {
					// contains and peek compare against the same Intent object that is re-posted,
					// so each waiting broadcast is queued once and keeps its place.
					if (!held.contains(intent)) {held.add(intent);}
					// new Handler() binds to the looper of the thread running onReceive, so the
					// retry runs there after 10 ms and repeats the check. A held broadcast keeps
					// retrying until the started thread has ended and the broadcast is at the head
					// of held.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							onReceive(context, intent);
						}
					}, 10);
					return;
				}
				// Dequeues this broadcast if it was waiting; for one that was never held, this
				// does nothing.
				held.remove(intent);
                Log.d("TMSMonitor", "Local server " + hashCode() + " event " + intent.getAction());

                if( intent.getAction().equals(ServiceActions.getServerScanningAction(context)) ) {
                    scanning = true;
                    Log.i("TMSMonitor", "Server scanning started.");
					for( int i=0; i<listeners.size(); i ++ ) {
						Listener l = listeners.get(i).get();
						if( l!=null ) {
							l.onScanStarted2(intent);
						}
					}
				}
				else if( intent.getAction().equals(ServiceActions.getServerScanCompleteAction(context)) ) {
                    scanning = false;
                    Log.i("TMSMonitor", "Server scanning complete.");
					for( int i=0; i<listeners.size(); i ++ ) {
						Listener l = listeners.get(i).get();
						if( l!=null ) {
							l.onScanComplete(intent);
						}
					}			
					
					if( thumbnailThread!=null && thumbnailThread.isAlive() ) {
						Log.w("TMSMonitor", "Thumbnail generator thread already running.");
					}
					else {
						thumbnailThread = startThumbnailGenerator(TMSMonitor.this.context);
					}
				}
				else if( intent.getAction().equals(ServiceActions.getServerStartedAction(context)) ) {					
					// Runs apart from the receiver because the RPC fallback below blocks on the
					// network. startReport stays alive until every listener has been told, and
					// that is what onReceive checks before holding later broadcasts.
					startReport = new Thread() {
						public void run() {
							super.run();
			                Log.i("TMSMonitor", "Server started.");
							// Set before the listeners are told, so onServerStarted callbacks can
							// already use the static RPC methods.
							rpcUrl = intent.getExtras().getString("rpcUrl");
		                    Log.d("TMSMonitor", "RPCURL is = " + rpcUrl);
		                    /*
		                     *  A started or restarted message means that the
		                     *  TMS service is scanning.
		                     */
		                    String startedState = intent.getExtras().getString("startState");
		                    Log.i("TMSMonitor", "startState is " + startedState);
		                    if( startedState!=null && (startedState.equals("started") || startedState.equals("restarted")) ) {
			                    Log.i("TMSMonitor", "set mIsScanning = true.");
		                    	scanning = true;
							}
							

							String shareText = intent.getExtras().getString("contentdir");
		                    // If the broadcast does not carry the content directory, it is asked
		                    // for over RPC with a single try. If rpcUrl is null or the call fails,
		                    // ShareSettings is built from null.
		                    if (shareText == null) {
		                    	String reviseShareText = null;
		                    	String url = rpcUrl;
	    					    if( null != url) {
	    		                    reviseShareText = RpcClient.sendRpcWithRetries(url + "get_option?contentdir", RpcClient.defaultTimeOutMs, 1);
	    					    }
	    					    Log.i("TMSMonitor", "Server sharing state updated to " + reviseShareText + ".");
	    					    sharedContent = new ShareSettings(reviseShareText);
	    					  } else {
		                    	sharedContent = new ShareSettings(shareText);
		                    }
		    		        // getBoolean gives false when the extra is missing.
		    		        remember = intent.getExtras().getBoolean("remember");
		                    synchronized( listeners ) {
		                    	for( WeakReference<Listener> lr : listeners ) {
		                    		Listener l = lr.get();
		                    		if( l!=null ) {
		                    			l.onServerStarted(intent);
		                    		}
		                    	}
		                    }
						}
					};
					startReport.start();
				}
				else if( intent.getAction().equals(ServiceActions.getServerRestartingAction(context)) ) {
					// With rpcUrl cleared, every static RPC method returns null until the next
					// started broadcast.
					rpcUrl = null;
					stopThumbnailGenerator();
	                Log.w("TMSMonitor", "Server restarted.");
	                synchronized( listeners ) {
	                	for( WeakReference<Listener> lr : listeners ) {
	                		Listener l = lr.get();
	                		if( l!=null ) {
	                			l.onServerRestarted(intent);
	                		}
	                	}
	                }
				}
				else if( intent.getAction().equals(ServiceActions.getServerStoppedAction(context)) ) {
					rpcUrl = null;
					stopThumbnailGenerator();
	                Log.w("TMSMonitor", "Server stopped.");
	                synchronized( listeners ) {
	                	for( WeakReference<Listener> lr : listeners ) {
	                		Listener l = lr.get();
	                		if( l!=null ) {
	                			l.onServerStopped(intent);
	                		}
	                	}
	                }
				}
				else if( intent.getAction().equals(ServiceActions.getServerErrorAction(context)) ) {
					rpcUrl = null;
					// A missing msg extra gives error code 0, and errorMsg is null when extraMsg
					// is absent.
					int errorCode = intent.getIntExtra("msg", 0x0);
					String errorMsg = intent.getStringExtra("extraMsg");
		            Log.e("TMSMonitor", "Server error: " + errorCode);
	                synchronized( listeners ) {
	    				for( WeakReference<Listener> lr : listeners ) {
	    					Listener l = lr.get();
	    					if( l!=null ) {
		    					l.onServerError(errorCode, errorMsg);
	    					}
	    				}
	                }
				}
				else if( intent.getAction().equals(ServiceActions.getServerShareChangeAction(context)) ) {
					// A share change is treated as the start of a new scan: scanning goes true and
					// the generator stops until the next scan completion restarts it.
					sharedContent = new ShareSettings(intent.getStringExtra("contentdir"));
					remember = intent.getBooleanExtra("remember", false);
					stopThumbnailGenerator();
					scanning = true;
					Log.w("TMSMonitor", "Server shares changed to " + sharedContent + ".");
					synchronized( listeners ) {
						for( WeakReference<Listener> lr : listeners ) {
							Listener l = lr.get();
							if( l!=null ) {
								l.onShareChanged(sharedContent.toString(),remember);
							}
						}
					}
				}
				else if( intent.getAction().equals(ServiceActions.getShareSettingsRequiredAction(context)) ) {
					// With isEditShare, the current share and remember flag come from the
					// broadcast; otherwise both are reset, and the listeners get null as the old
					// content.
					if (intent.getBooleanExtra("isEditShare", false)){
						sharedContent = new ShareSettings(intent.getStringExtra("contentdir"));
						remember = intent.getBooleanExtra("remember", false);			
					} else {
						sharedContent = null;
						remember = false;
					}
					
	                Log.v("TMSMonitor", "Server shares settings required");
					stopThumbnailGenerator();
	                synchronized( listeners ) {
	                	for( WeakReference<Listener> lr : listeners ) {
	                		Listener l = lr.get();
	                		if( l!=null ) {
	                			l.onShareSettingsRequired2(sharedContent!=null?sharedContent.toString():null,remember);	             				
	                		}
	                	}
	                }
				}
				else if( intent.getAction().equals(ServiceActions.getServiceReadyAction(context)) ) {
	                Log.w("TMSMonitor", "TMS service restarted.");
	                synchronized( listeners ) {
	                	for( WeakReference<Listener> lr : listeners ) {
	                		Listener l = lr.get();
	                		if( l!=null ) {
	                			l.onServiceRestarted();
	                		}
	                	}
	                }
				}
				else 
					Log.w("TMSMonitor", "Local server event not handled");
			}
		};
		
		// The actions here must match the branches in onReceive, since only actions in this filter
		// reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceActions.getServerScanningAction(this.context));
		filter.addAction(ServiceActions.getServerScanCompleteAction(this.context));
		filter.addAction(ServiceActions.getServerStartedAction(this.context));
		filter.addAction(ServiceActions.getServerRestartingAction(this.context));
		filter.addAction(ServiceActions.getServerStoppedAction(this.context));
		filter.addAction(ServiceActions.getServerErrorAction(this.context));
		filter.addAction(ServiceActions.getServerShareChangeAction(this.context));
		
		filter.addAction(ServiceActions.getShareSettingsRequiredAction(this.context));
		filter.addAction(ServiceActions.getServiceReadyAction(this.context));
		
		// From API 33 on, the receiver is registered as not exported, so only this app's
		// broadcasts reach it. Older releases do not have the flag: there the sender must hold
		// the app's signature permission (declared in the manifest).
		if( Build.VERSION.SDK_INT >= 33 ) {
			this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.context.registerReceiver(receiver, filter,
					this.context.getPackageName() + ".permission.SERVER_EVENTS", null);
		}
	}

	/**
	 * Returns null and starts nothing below API level 7. The returned thread runs at minimum
	 * priority, and its interrupt cancels the generator before interrupting the thread.
	 */
	private Thread startThumbnailGenerator( Context context ) {
		Thread t = null;
		
		// Thumbnail extraction needs API level 7 or later
		if( Integer.parseInt(Build.VERSION.SDK)>=7 ) {
			Log.v("ServiceHelper", "Generating Thumbnails!");
			final ThumbnailGenerator tNailThread = new ThumbnailGenerator(context);
			t = new Thread(tNailThread) {
				public void interrupt() {
					tNailThread.cancel();
					super.interrupt();
				}				
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		else {
			Log.i("ServiceHelper", "Platform does not support Thumbnails Extraction");
		}
		
		return t;
	}

	/**
	 * Does not wait for the thread to end; because the field is cleared, the next scan completion
	 * starts a new generator even while the old one is still finishing.
	 */
	private void stopThumbnailGenerator() {
		if( thumbnailThread!=null ) {
    		Log.i("TMSMonitor", "Stopping thumbnail generator.");
    		thumbnailThread.interrupt();
    		thumbnailThread = null;
		}
    	else {
            Log.v("TMSMonitor", "Thumbnail generator already stopped.");
    	}
	}

	protected final void finalize() throws Throwable {
		stop();
	}
	
	/**
	 * A second call does not unregister again, because receiver is null after the first.
	 */
	public final void stop() {
		if( receiver!=null ) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;		
	}

	/**
	 * Skips a listener that is already registered, compared by identity. This check runs under
	 * the listeners lock.
	 */
	public final void addListener(Listener listener) {
		synchronized( listeners ) {
		boolean found = false;
		for( int i=0; i<listeners.size(); i++ ) {
			if( listeners.get(i).get()==listener ) {
				found = true;
				break;
			}
		}
		if( !found ) {
			listeners.add(new WeakReference<Listener>(listener));
		}
		}
	}

	/**
	 * Walks backwards so a removal does not skip the following entry, and removes every match;
	 * passing null drops the entries whose listener has been collected.
	 */
	public final void removeListener(Listener listener) {
		synchronized( listeners ) {
			for( int i=listeners.size()-1; i>=0; i-- ) {
				if( listeners.get(i).get()==listener ) {
					listeners.remove(i);
				}
			}
		}
	}

	public final boolean isScanning() {
		return this.scanning;
	}
	
	public final ShareSettings getSharedContent() {
		return this.sharedContent;
	}
	
	public final boolean isRemember() {
		return this.remember;
	}
	
	/**
	 * Changes only the local flag; the next started, share-change or settings-required broadcast
	 * overwrites it.
	 */
	public final void setRemember(boolean remember) {
		this.remember = remember;
	}

	/**
	 * Returns null when id or rpcUrl is null, or when one try brings no 200 body.
	 */
	public static String getPath( String id ) throws HttpException, OutOfMemoryError {
		String reviseShareText = null;
		if( id!=null ) {
			String url = rpcUrl;
			if( null != url) {
	            reviseShareText = RpcClient.sendRpcWithRetries(url + "get_path?id=" + id, RpcClient.defaultTimeOutMs, 1);
			}
		}
		return reviseShareText;		
	}

	/**
	 * The path is appended unchanged as the whole query string.
	 */
	public static String shareLocalFile( String filePath ) throws HttpException, OutOfMemoryError {
		String reviseShareText = null;
		if( filePath!=null ) {
			String url = rpcUrl;
			if( null != url) {
	            reviseShareText = RpcClient.sendRpcWithRetries(url + "share_local_file?" + filePath, RpcClient.defaultTimeOutMs, 1);
			}
		}
		return reviseShareText;		
	}

	public static String getVersion() throws HttpException, OutOfMemoryError {
		String reviseShareText = null;
		String url = rpcUrl;
		if( null != url) {
            reviseShareText = RpcClient.sendRpcWithRetries(url + "version/", RpcClient.defaultTimeOutMs, 1);
		}
		return reviseShareText;
	}

	/**
	 * Sends client_disable when remember is true and client_enable when it is false. sendRequest
	 * makes a single attempt, so the caller gets the raw response to check itself, or null on a
	 * timeout, an I/O failure or a null rpcUrl.
	 */
	public static HttpResponse disableClient( DeviceIdentifierType idType, String identifier, boolean remember  ) throws HttpException, OutOfMemoryError {
		HttpResponse response = null;
		String url = rpcUrl;
		if( null != url) {
			String identifierSpecifier = null;
			switch( idType ) {
			case IP:
				// The flag chooses between blocking the client and letting it in again.
				identifierSpecifier = remember?("client_disable?ip=" + identifier):("client_enable?ip=" + identifier);
				break;
			case MAC:
				identifierSpecifier = remember?("client_disable?mac=" + identifier):("client_enable?mac=" + identifier);
				break;
			case FRIENDLY_NAME:
				identifierSpecifier = remember?("client_disable?fn=" + identifier):("client_enable?fn=" + identifier);
				break;
			default:
				break;
			}
        	response =  RpcClient.sendRequest(url + identifierSpecifier);
		}
		return response;
	}

	/**
	 * Returns the raw response, so the caller checks the status and reads the body itself.
	 */
	public static HttpResponse getConnectedClients() throws HttpException, OutOfMemoryError {
		HttpResponse response = null;
		String url = rpcUrl;
		if( null != url) {
        	response =  RpcClient.sendRequest(url + "info_connected_clients");
		}
		return response;
	}

	public static String getClientInfo() throws HttpException, OutOfMemoryError {
		String response = null;
		String url = rpcUrl;
		if( null != url) {
        	response =  RpcClient.sendRpcWithRetries(url + "info_clients", RpcClient.defaultTimeOutMs, 1);
		}
		return response;
	}

	public static String getRpcUrl() {
		return rpcUrl;
	}
}
