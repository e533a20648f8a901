package com.pv.pvplayerservice;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The PVPlayer class controls playback of media files and streams
 * through the native player service, either locally or on AirTunes clients.
 * Call release() once you are done with the PVPlayer to free up resources.
 * Set the listeners to receive information about playback progress and errors.
 */
public class PVPlayer
{
	public interface OnProgressChangeListener
	{
		/**
		 * Called to report the current playback position.
		 * @param mp the PVPlayer
		 * @param position the current playback position
		 */
		void onProgressChanged(PVPlayer mp, int position);
	}
	
	public interface OnInfoEventListener
	{
		/**
		 * Called to indicate an information event.
		 * @param mp the PVPlayer
		 * @param what event type
		 * @param arg parameter associated with the info event
		 */
		 void onInfoEventReceived(PVPlayer mp, int what, int arg);
	}
	
	public interface OnErrorEventListener
	{
		/**
		 * Called to indicate an error event.
		 * @param mp the PVPlayer
		 * @param what event type
		 * @param arg parameter associated with the error event
		 */
		 void onErrorEventReceived(PVPlayer mp, int what, int arg);
	}
	
	public interface OnSeekCompletionListener
	{
		/**
		 * Called to indicate the completion of a seek operation.
		 * @param mp the PVPlayer that issued the seek operation
		 */
		public void onSeekCompleted(PVPlayer mp);
	}
	
	public interface OnPlaybackCompletionListener
	{
		/**
		 * Called to indicate the completion of playback when
		 * end of the media source has been reached.
		 * @param mp the PVPlayer
		 */
		void onPlaybackCompleted(PVPlayer mp);
	}

	/**
	 * Unspecified media player info.
	 * @see PVPlayer.OnInfoEventListener
	 */
	public static final int MEDIA_INFO_UNKNOWN = 100;
	/*
	 * Reported duration
	 */
	public static final int MEDIA_INFO_DURATION = 101;
	
	/*
	 * Connection to an AirTunes client was lost
	 */
	public static final int AIRTUNES_CLIENT_CONNECTION_LOST = -1100;
	
	/*
	 * Unspecified media player error.
	 * @see PVPlayer.OnErrorEventListener
	 */
	public static final int MEDIA_ERROR_UNKNOWN = -100;
	
	// Renderer types
	public static final int RENDERER_TYPE_LOCAL = 0;
	public static final int RENDERER_TYPE_APPLE = 1;
	
	//================================================================================
    // Debug logging functions
    //--------------------------------------------------------------------------------
	private static final Boolean DEBUG = false;
	
	// whether the native libraries were loaded
    private static Boolean librariesLoaded = false;
    
    //0 is local, 1 is apple
    private static int rendererType = RENDERER_TYPE_LOCAL;
	      
    static {
        // Starts true and is cleared if either library fails, so create() returns null if any one
        // of them is missing.
        librariesLoaded = true;

        try {
            System.loadLibrary("airtunes");
        } catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();
        	String message = e.getMessage();
            Log.e("PVPlayer", "WARNING: Could not load libairtunes.so");
            if(message != null)
                Log.e("PVPlayer", "Error msg: " + message);
            librariesLoaded = false;
        }

        try {
            System.loadLibrary("pvplayerservice");
        } catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();
        	String message = e.getMessage();
            Log.e("PVPlayer", "WARNING: Could not load libpvplayerservice.so");
            if(message != null)
                Log.e("PVPlayer", "Error msg: " + message);
            // create() returns null when the libraries are missing
            librariesLoaded = false;
        }
    }

    /**
     * Constructor for creating a PVPlayer for the selected renderer type.
     */
    private PVPlayer(Context context) {
        this.context = context;

        // Events are delivered on the creating thread's looper if it has one, otherwise on the
        // main looper; with neither, native events are dropped in notify().
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        String packageName = this.context.getPackageName();
        // The native side keeps the weak self reference and passes it back to notify(), so the
        // native code does not keep this player alive.
        instantiate(selfRef, packageName, Build.VERSION.SDK_INT, Build.MODEL, rendererType);
        if(DEBUG)
        {
        	Log.e ("PVPlayer", "Build version: "+Build.VERSION.SDK_INT);
        	Log.e ("PVPlayer", "Build model: "+Build.MODEL);
        	Log.e("PVPlayer", "Renderer type: "+rendererType);
        }
        
        if(rendererType == RENDERER_TYPE_APPLE)
        {
        	WifiManager wim= (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        	int ip = wim.getConnectionInfo().getIpAddress();    
        	int BYTE_MASK = 0xFF;
        	int x0 = ip >> 0 & BYTE_MASK;
        	int x1 = ip >> 8 & BYTE_MASK;
        	int x2 = ip >> 16 & BYTE_MASK;
        	int x3 = ip >> 24 & BYTE_MASK;   	
        	String ralocalhost = x0+"."+x1+"."+x2+"."+x3;    	
        	try
        	{
        		// A rejected address is ignored; the player is still constructed.
        		setLocalHost(ralocalhost);
        	}
        	catch (IllegalArgumentException e)
        	{}       	
        }
    }
    
    public void setOnInfoEventListener(OnInfoEventListener listener) {
        infoListener = listener;
    }
    
    public void setOnErrorEventListener(OnErrorEventListener listener) {
        errorListener = listener;
    }
    
    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressListener = listener;
    }
    
    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        seekListener = listener;
    }
    
    public void setOnPlaybackCompletionListener(OnPlaybackCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Creates a PVPlayer for the given renderer type.
     * @param context the context for the Android Activity
     * @param rendererType RENDERER_TYPE_LOCAL or RENDERER_TYPE_APPLE
     * @return the PVPlayer, or null if the native libraries could not be loaded
     */
    public static PVPlayer create(Context context, int rendererType){
    	// The renderer type is static and read by the constructor, so it applies to this player
    	// and to any later create() call that does not set it again.
    	PVPlayer.rendererType = rendererType;
    	if(DEBUG)
    		Log.e("PVPlayer", "Renderer type: "+PVPlayer.rendererType);
    	if (librariesLoaded) {
    		return new PVPlayer(context);
    	} else {
            return null;
        }
    }

    /**
     * Sets the data source as a content Uri. Not supported; does nothing.
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to play
     */
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, IllegalStateException 
    {
    	//no-op
    }
    
    /**
     * Sets the data source (file-path or http URL) to use.
     * @param path the path of the file, or the http URL
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void setDataSource(String path) throws IOException, 
    	IllegalArgumentException, IllegalStateException {
        nativesetDataSource(path, null, null, null, null, null);
    }
    
    /**
     * Sets the data source (file-path or http URL) to use.
     * @param path the path of the file, or the http URL
     * @param useragenturl the value for the http header field User-Agent
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void setDataSource(String path, String useragenturl) throws IOException, 
    	IllegalArgumentException, IllegalStateException {
        nativesetDataSource(path, null, null, null, null, useragenturl);
    }

    /**
     * Sets the data source together with media metadata such as artist and album art.
     * @param path the path of the file, or the http URL
     * @param artist media artist
     * @param song media item
     * @param album media album
     * @param artworkData media album art data as a byte array
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void setDataSource(String path, String artist, String song, String album, byte[] artworkData) 
    		throws IOException, IllegalArgumentException, IllegalStateException {
        nativesetDataSource(path, artist, song, album, artworkData, null);
    } 

    /**
     * Prepares the player for playback. Call it after setting the data source.
     * Play doesn't happen until start() is invoked.
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void prepare() throws IOException, IllegalStateException {
    	nativeprepare();
    }

    /***
     * Starts/resumes playback after invoking prepare().
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void start() throws IOException, IllegalStateException {
    	nativestart();
    }
    
    /**
     * Releases resources associated with this PVPlayer object.
     * Resets the player and shuts down the native player.
     */
    public void release() {
        // The cached values are cleared before reset, and reset errors are swallowed so that
        // destroy() always runs.
        duration = 0;
        position = 0;
        try 
        {
        	reset();
        }
        catch (IllegalStateException e)
        {  	
        }
        destroy();
    }

    /**
     * Stops playback.  
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void stop() throws IOException, IllegalStateException {
    	// Cleared before the native stop, so getDuration and getCurrentPosition return 0 even if
    	// the stop throws.
    	duration = 0;
    	position = 0;
    	nativestop();
    }
    
    /**
     * Pauses playback.
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void pause() throws IOException, IllegalStateException {
    	nativepause();
    }
    
    /**
     * Resets the player.
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void reset() throws IllegalStateException {
    	duration = 0;
    	position = 0;
    	nativereset();
    }

    /**
     * Seeks playback to the specified time.
     * @param pos position to seek to
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void seekTo(int pos) throws IOException, IllegalStateException {
    	nativeseek(pos);    
    }
    
    /**
     * Returns the duration last reported by the player.
     * @return the duration, or 0 if none has been reported since the last stop/reset
     */
    public int getDuration() {
    	// Cached from the last duration event and not queried from native code.
    	return duration;
    }
    
    /**
     * Returns the position last reported by the player.
     * @return the position, or 0 if none has been reported since the last stop/reset
     */
    public int getCurrentPosition(){
    	return position;
    }
    
    /**
     * Changes the volume level associated with a channel
     * @param channel to change
     * @param volume the volume level
     */
    public native void setVolume(int channel, int volume);
    
    /**
     * Changes a parameter of the PVPlayer
     * @param param the parameter
     * @param value the value of the parameter
     */
    public native void setParameter(int param, int value);
    
    //================================================================================
    // Below methods are used for Apple AirTunes only
    //--------------------------------------------------------------------------------  
    
    // Passes the device's Wi-Fi address to the native code
    private native void setLocalHost(String localhostaddr); 
    
    /**
     * Adds a client to play on.
     * @param clientAddr ipaddr of the client
     * @param clientPort port of the client
     * @param clientType type of client
     * @return the id of the added client
     */
    public native int addClient(String clientAddr, int clientPort, int clientType) throws IllegalArgumentException, IllegalStateException;
              
    /**
     * Removes a specific client as tracked through the instance.
	 * @param clientId id of the specific client to be removed
     */
    public native void removeClient(int clientId) throws IllegalStateException;
    
    //================================================================================
    // Notification and callback functions
    //--------------------------------------------------------------------------------
    private OnInfoEventListener infoListener;
    private OnErrorEventListener errorListener;
    private OnProgressChangeListener progressListener;
    private OnSeekCompletionListener seekListener;
    private OnPlaybackCompletionListener completionListener;

    //================================================================================
    // Player members for bookkeeping
    //--------------------------------------------------------------------------------
    private int duration = 0;
    private int position = 0;
    private Context context;
    private EventHandler eventHandler = null;
    
    //================================================================================
    // Event processing class for MediaPlayer
    //--------------------------------------------------------------------------------
    private final class EventHandler extends Handler {
        private PVPlayer player;

        public EventHandler(PVPlayer p, Looper looper) {
            super(looper);
            this.player = p;
        }

        @Override
        public final void handleMessage(Message msg) {
            // The message what is the native event code: 4 is position, 5 is seek complete and 6
            // is playback complete; unknown codes are ignored.
            switch(msg.what) {
            case MEDIA_INFO_DURATION:
            	if(DEBUG)
            		Log.e("PVPlayer", "duration: " + msg.arg1);
            	if (infoListener != null)
            		infoListener.onInfoEventReceived(player, MEDIA_INFO_DURATION, msg.arg1);
            	// The cached duration is updated after the listener runs, so a listener calling
            	// getDuration here still sees the old value.
            	duration = msg.arg1;
            	break;
            case 4:
            	if(DEBUG)
            		Log.e("PVPlayer", "position: " + msg.arg1);
            	if (progressListener != null)
            		progressListener.onProgressChanged(player, msg.arg1);
            	// The position is updated after the progress listener, just as duration is.
            	position = msg.arg1;
            	break;   	
            case AIRTUNES_CLIENT_CONNECTION_LOST:
            	if(DEBUG)
            		Log.e("PVPlayer", "Lost connection for client with Id "+msg.arg1);	
            	if (errorListener != null)
            		errorListener.onErrorEventReceived(player, AIRTUNES_CLIENT_CONNECTION_LOST, msg.arg1);
            	break;
            case MEDIA_ERROR_UNKNOWN:
            	if(DEBUG)
            		Log.e("PVPlayer", "Unknown error event: " + msg.arg1);	
            	if (errorListener != null)
            		errorListener.onErrorEventReceived(player, MEDIA_ERROR_UNKNOWN, msg.arg1);
            	break;
            case MEDIA_INFO_UNKNOWN:
            	if(DEBUG)
            		Log.e("PVPlayer", "Unknown info event: " + msg.arg1);
            	if (infoListener != null)
            		infoListener.onInfoEventReceived(player, MEDIA_INFO_UNKNOWN, msg.arg1);
            	break;
            case 6:
            	if(DEBUG)
            		Log.e("PVPlayer", "Playback complete");
            	if (completionListener != null)
            		completionListener.onPlaybackCompleted(player);
            	break;
            case 5:
            	if(DEBUG)
            		Log.e("PVPlayer", "Seek complete");
            	if (seekListener != null)
            		seekListener.onSeekCompleted(player);
            	break;
            default:
                break;
            }
        }
    }
    
    private synchronized void destroy() 
    { 
    	shutdown();	
    }
    
    // Called from native code to post an event to the event handler
    private static void notify(Object mplayer_ref, int arg1, int arg2)
    {
    	@SuppressWarnings("unchecked")
		PVPlayer player = ((WeakReference<PVPlayer>)mplayer_ref).get();
    	if (player == null){
    		Log.e("PVPlayer", "Null object");
    	} else if (player.eventHandler != null) {
    		if(DEBUG)
    			Log.e("PVPlayer", "notify: what="+arg1+", val="+arg2);
    		// arg1 becomes the message what and arg2 becomes msg.arg1, which the handler reads as
    		// the value.
    		Message m = player.eventHandler.obtainMessage(arg1, arg2, 0);
    		player.eventHandler.sendMessage(m);
    	}
    }
    
    //================================================================================
    // Native functions needed by the Java classes (Implemented in JNI)
    //--------------------------------------------------------------------------------
    private native void instantiate(Object mplayer_ref, String packagename, int sdkVersion, String buildModel, int envType); 
    private native void nativesetDataSource(String path, String artist, String song, String album, byte[] artworkData, String useragenturl);
    private native void nativestart();
    private native void nativeprepare();
    private native void nativestop();
    private native void nativepause();
    private native void nativereset();
    private native void nativeseek(int msec);
    private native void shutdown();

    //================================================================================
    // Member variables to hold pointers to C++ objects
    //--------------------------------------------------------------------------------   
    /**
     * Accessed by native methods
     */
    @SuppressWarnings("unused")
    private int mNativeContext;
    @SuppressWarnings("unused")
    private int mNativeListenerContext;
    /**
     * Accessed by native airtunes client methods
     */
    @SuppressWarnings("unused")
    private int mNativeAirtunesContext;
    /**
     * Created at field initialisation, before the constructor body runs, so it is ready when
     * instantiate receives it.
     */
    private WeakReference<PVPlayer> selfRef = new WeakReference<PVPlayer>(this);
}
