package com.pv.twonkysdk.dmr;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

/**
 * Local player service; its session data is the StartupData below, which sets friendly names,
 * supported protocols and broadcast options.
 */
@ServiceInterface(defaultSessionDataType = LocalPlayer.StartupData.class, sessionDataType = LocalPlayer.StartupData.class)
public interface LocalPlayer {
    /**
     * Callbacks that hand over each local renderer once it is ready, so callers wait for them
     * instead of polling getRenderer.
     */
    public interface RendererReadyListener {
        /**
         * Indicates that the Audio renderer is ready.
         * 
         * @param renderer {@link IRenderer}
         */
        public void onAudioRendererReady(IRenderer renderer);
        
        /**
         * Indicates that the Video renderer is ready.
         * 
         * @param renderer {@link IRenderer}
         */
        public void onVideoRendererReady(IRenderer renderer);
        
        /**
         * Indicates that the Photo renderer is ready.
         * 
         * @param renderer {@link IRenderer}
         */
        public void onPhotoRendererReady(IRenderer renderer);
    }
    
    /**
     * Sets the RendererReadyListener to know when renderers become available.
     * 
     * @param listener {@link RendererReadyListener}
     */
    public void setRendererReadyListener(RendererReadyListener listener);

    /**
     * Playback events for local video; onBufferingProgress reports a percentage.
     */
    public static interface LocalPlayerListener {
        public abstract void onStarted();

        public abstract void onCompletion();

        public abstract void onVideoFrameReady(Bitmap videoFrame);

        public abstract void onBufferingProgress(int percent);
    }

    /**
     * Reports the result of loading an image for display.
     */
    public static interface ImageRendererListener {
        public abstract void onImageLoadFailure();

        public abstract void onImageDownloaded(Bitmap image);
    }

    /**
     * Lets the application accept or refuse incoming play requests, and tells it about the next
     * item.
     */
    public interface BroadcastPlayerListener {
        /**
         * An event is fired when the device receives a request to play an item, the listener can choose to accept or ignore the incoming item
         * 
         * @param item
         *            - ListItem The media to be played
         * @return true - if the listener wants to accept the media item, false otherwise
         */
        public boolean onItemPlay(ListItem item);

        /**
         * An event is fired when the device receives a request to play another item
         * 
         * @param item
         *            - ListItem The next media item
         */
        public void onNextItem(ListItem item);
    }

    /**
     * Startup settings for the local player; the names default to empty strings, so no getter
     * returns null for them.
     */
    public static class StartupData {
        private String avFriendlyName = "";
        private String photoFriendlyName = "";
        // Default set of supported protocols, replaced when a builder is supplied
        private SupportedProtocolBuilder supportedProtocols = new SupportedProtocolBuilder()
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_L16)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_MP3)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_MP4)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_MPEG)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_WAV)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_AIFF)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_FLAC)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_MPEGURL)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_MS_WMA)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_QUICKTIME)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.AUDIO_X_WAV)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_3GPP)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_AVI)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_DLNA_MPEG_TTS)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_DVD)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_MP4)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG2)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG4)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_QUICKTIME)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_X_MOTION_JPEG)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_ASF)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_WMV)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_WVX)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.VIDEO_X_MSVIDEO)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.APPLICATION_OGG)
                .addAVProtocol(Enums.SupportedAudioVideoProtocols.APPLICATION_X_OGG)
                .addImageProtocol(Enums.SupportedImageProtocols.IMAGE_BMP)
                .addImageProtocol(Enums.SupportedImageProtocols.IMAGE_JPEG)
                .addImageProtocol(Enums.SupportedImageProtocols.IMAGE_PNG);
        private String proxyFriendlyName = "";
        private BroadcastIcon broadcastIcon = null;
        private boolean broadcastEnabled = false;

        /**
         * A null argument keeps its default value, so null names become empty strings and a null
         * builder keeps the default protocol list.
         */
        public StartupData(String avFriendlyName, String photoFriendlyName, SupportedProtocolBuilder supportedProtocols) {
            if (avFriendlyName != null) {
                this.avFriendlyName = avFriendlyName;
            }
            if (photoFriendlyName != null) {
                this.photoFriendlyName = photoFriendlyName;
            }
            if (supportedProtocols != null) {
                // The null assignment is overwritten at once by the next line.
                this.supportedProtocols = null;
                this.supportedProtocols = supportedProtocols;
            }
        }

        /**
         * Unlike the other values, a null broadcastIcon is stored as null.
         */
        public StartupData(String avFriendlyName, String photoFriendlyName, SupportedProtocolBuilder supportedProtocols,
                String proxyFriendlyName, BroadcastIcon broadcastIcon, boolean broadcastEnabled) {
            this(avFriendlyName, photoFriendlyName, supportedProtocols);
            if (proxyFriendlyName != null) {
                this.proxyFriendlyName = null;
                this.proxyFriendlyName = proxyFriendlyName;
            }
            this.broadcastIcon = broadcastIcon;
            this.broadcastEnabled = broadcastEnabled;
        }
        
        /**
         * Keeps every default: empty names, the default protocol set, no broadcast icon and
         * broadcasting off.
         */
        public StartupData() {

        }
        
        /**
         * Gets the AV friendly name
         * @return the avFriendlyName
         */
        public String getAvFriendlyName() {
            return avFriendlyName;
        }
        /**
         * Gets the photo friendly name
         * @return the photoFriendlyName
         */
        public String getPhotoFriendlyName() {
            return photoFriendlyName;
        }
        /**
         * Gets the supported protocols
         * @return the supportedProtocols
         */
        public SupportedProtocolBuilder getSupportedProtocols() {
            return supportedProtocols;
        }
        /**
         * @return the proxyFriendlyName
         */
        public String getProxyFriendlyName() {
            return proxyFriendlyName;
        }
        /**
         * @return the broadcastIcon
         */
        public BroadcastIcon getBroadcastIcon() {
            return broadcastIcon;
        }
        /**
         * @return the broadcastEnabled
         */
        public boolean isBroadcastEnabled() {
            return broadcastEnabled;
        }
    }

    /**
     * Icon details for broadcasting; the values are stored as given, with no check for null or for
     * the size.
     */
    public static class BroadcastIcon {
        private String uri = "";
        private String mimeType = "";
        private int width = 0;
        private int height = 0;

        public BroadcastIcon(String uri, String mimeType, int width, int height) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
        }
        /**
         * @return the uri
         */
        public String getUri() {
            return uri;
        }
        /**
         * @return the mimeType
         */
        public String getMimeType() {
            return mimeType;
        }
        /**
         * @return the width
         */
        public int getWidth() {
            return width;
        }
        /**
         * @return the height
         */
        public int getHeight() {
            return height;
        }
    }

    /**
     * @return a renderer from the queue type
     */
    public IRenderer getRenderer(Enums.QueueType q);

    /**
     * @return a renderer for audio/video or photo
     */
    public IRenderer getRenderer(Enums.ObjectType o);

    /**
     * Sets the surface holder and surface view used for video playback
     * 
     * @param surfaceHolder
     * @param surfaceView
     */
    public void setVideoSurface(SurfaceHolder surfaceHolder, SurfaceView surfaceView);

    /**
     * Sets the surface holder used for video playback
     * 
     * @param surfaceHolder
     */
    public void setVideoSurface(SurfaceHolder surfaceHolder);

    /**
     * Sets an optional listener for local video playback events
     * 
     * @param listener
     */
    public void setLocalVideoListener(LocalPlayerListener listener);

    public void setBroadcastPlayerListener(BroadcastPlayerListener listener);

    public void setImageRendererListener(ImageRendererListener listener);

    /**
     * Returns the width of the currently displayed video
     * 
     * @return the video width
     */
    public int getVideoWidth();

    /**
     * Returns the height of the currently displayed video
     * 
     * @return the video height
     */
    public int getVideoHeight();

    /**
     * Supplies the current video frame, or null
     * 
     * @return the current video frame
     */
    public Bitmap getVideoFrame();

    /**
     * Sets the photo view
     * 
     * @param view
     */
    public void setPhotoView(ImageView view);

    /**
     * Enables broadcast
     * 
     * @param enable
     */
    public void enableBroadcast(boolean enable);

    /**
     * Sets the broadcast friendly name for the local player.
     * 
     * @param fname - the friendly name.
     */
    public void setBroadcastFriendlyName(String fname);

    /**
     * Sets the broadcast icon
     * 
     * @param icon
     */
    public void setBroadcastIcon(BroadcastIcon icon);
}
