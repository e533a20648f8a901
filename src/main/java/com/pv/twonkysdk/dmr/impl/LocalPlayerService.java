/*
 * Builds the device's local media renderers and exposes them through the renderer queue manager.
 * doStart reads StartupData from the session data and creates three devices that share one
 * monitor: a LocalMediaRenderer for audio and video, filled with a player from each
 * LocalPlayerFactory; an ImageLdmr for photos; and a FullLdmrProxy that forwards to both. doStop
 * shuts them down. When the LocalDmrListener reports that local or remote renderers were found,
 * renderer objects are fetched once and handed to the ready listener on the main thread. Playback
 * events from the A/V renderer and play info from the proxy are passed on to app listeners, and
 * the play info is first turned into ListItem objects.
 */
package com.pv.twonkysdk.dmr.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.pv.localdmr.LocalDmrListener;
import com.pv.localdmr.LocalPhoto;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.Enums.QueueType;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemImpl;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Log;
import com.pv.utils.MainThreadRunner;

import java.util.HashMap;

import pelmelix.bitmapcache.ImageCache2;
import pelmelix.dmr.FullLdmrProxy;
import pelmelix.dmr.ImageLdmr;
import pelmelix.dmr.LocalMediaRenderer;
import fetch.BitmapPreloader;
import app.localserver.TmsServerInfo;
import pelmelix.renderer.RendererQueueModule;

public class LocalPlayerService extends ServiceBase implements LocalPhoto.PhotoCallback,
         LocalDmrListener.LocalDmrCallback, LocalPlayer, LocalMediaRenderer.PlaybackListener
{
   /**
    * Plays audio and video. It is created in doStart and set to null in doStop, so the methods
    * below that call it directly need the service to be started.
    */
   private LocalMediaRenderer avRenderer;
   private ImageLdmr photoBroadcast;
   /**
    * Proxy device in front of both renderers. doStart adds each renderer as a target with its own
    * protocol list, and it reports what it plays through broadcastCallback.
    */
   private FullLdmrProxy broadcastDevice;
   /**
    * Supplies the two bookmarks: getRemoteBookmark for the A/V side and getLocalBookmark for the
    * photo side. It is constructed with this service as its callback.
    */
   private LocalDmrListener localMediaSource;

   /**
    * Injected service members. Each factory in players contributes at most one player to
    * avRenderer in doStart.
    */
   @ServiceMember
   public LocalPlayerFactory[] players;
   @ServiceMember
   public RendererQueueMgr rendererQueueMgr;
   /**
    * When present it must be a TmsServerInfo, whose monitor is shared with all three devices;
    * without it they all receive a null monitor.
    */
   @ServiceMember(required = false) //allow for nulls; server isn't strictly required
   public LocalServer localServer;

   /**
    * Shows downloaded photos in an ImageView. It is created in the constructor with this service
    * as its PhotoCallback, so its results arrive in onBitmapLoaded and onBitmapFailed.
    */
   private LocalPhoto localPhoto;
   private BroadcastCallback broadcastCallback;

   /**
    * Cached renderers, each filled once by onLocalFound or onRemoteFound; doStop does not reset
    * them.
    */
   private IRenderer videoRenderer;
   private IRenderer audioRenderer;
   private IRenderer photoRenderer;

   /**
    * All optional; every callback checks its listener for null before calling it.
    */
   private LocalPlayer.ImageRendererListener imageListener = null;
   private LocalPlayer.RendererReadyListener rendererListener = null;
   private LocalPlayer.BroadcastPlayerListener broadcastListener = null;
   private LocalPlayer.LocalPlayerListener localVideoListener = null;

   public LocalPlayerService(ServiceContext context)
   {
      super(context);
      localPhoto = new LocalPhoto(getContext(), this);
   }

   @Override
   protected void doStart()
   {
      // All startup work sits inside one try, so any Throwable, including the NullPointerException
      // for missing startup data, goes to startFailed; startComplete is reached only when every
      // step has succeeded.
      try
      {
         StartupData aStartData = null;
         if (getServiceInfo() != null)
         {
            aStartData = (StartupData) getServiceInfo().sessionData;
         }
         if (aStartData == null)
            throw new NullPointerException("LocalPlayer startup data can not be null!");

         String supportedAVProtocols = aStartData.getSupportedProtocols().getSupportedAVProtocols();
         String supportedImageProtocols = aStartData.getSupportedProtocols().getSupportedImageProtocols();
         // The proxy accepts both protocol sets while each downstream device gets only its own;
         // for example A/V "a,b" and image "c" give the proxy "a,b,c".
         String supportedProtocols = supportedAVProtocols + "," + supportedImageProtocols;

         String avFriendlyName = aStartData.getAvFriendlyName();
         String photoFriendlyName = aStartData.getPhotoFriendlyName();
         String proxyFriendlyName = aStartData.getProxyFriendlyName();
         BroadcastIcon broadcastIcon = aStartData.getBroadcastIcon();
         boolean enableBroadcast = aStartData.isBroadcastEnabled();
         
         TMSMonitor monitor = null;
         // Without a local server the monitor stays null, and that null is passed to all three
         // setMonitor calls below.
         if(localServer != null)
            monitor = ((TmsServerInfo)localServer).getMonitor();

         Log.d("LocalPlayerModule", "create new LDMRs");
         localMediaSource = new LocalDmrListener("Local Photo", "My Phone", this);

         broadcastCallback = new BroadcastCallback();
         // Each friendly name falls back to a fixed default when StartupData returns null; here it
         // is "Local Player".
         broadcastDevice = new FullLdmrProxy(broadcastCallback, "Local Player",
                  (proxyFriendlyName == null ? "Local Player" : proxyFriendlyName), supportedProtocols);
         if (broadcastIcon != null)
            broadcastDevice.setIcon(broadcastIcon);

         // create a/v player
         avRenderer = new LocalMediaRenderer(getContext(), "My Phone", (avFriendlyName == null ? "My Phone"
                  : avFriendlyName), supportedAVProtocols);
         // A factory that fails is logged and skipped, so the renderer can start with fewer
         // players or none.
         for(LocalPlayerFactory f : players)
         {
            try
            { avRenderer.addPlayer(f.createPlayer()); }
            catch(Exception ex) 
            { Log.e("LocalPlayerModule", "failed to create/add a local player", ex); }
         }

         // create image/photo player
         photoBroadcast = new ImageLdmr(localMediaSource, "Local Photo",
                  (photoFriendlyName == null ? "Local Photo" : photoFriendlyName), supportedImageProtocols);

         // The proxy routes to each device by that device's protocol list, and both devices are
         // pointed back at the proxy, through setDownstream and setTarget.
         broadcastDevice.addTarget(avRenderer, supportedAVProtocols);
         broadcastDevice.addTarget(photoBroadcast, supportedImageProtocols);
         avRenderer.setDownstream(broadcastDevice);

         photoBroadcast.setTarget(broadcastDevice);

         broadcastDevice.setMonitor(monitor);
         avRenderer.setMonitor(monitor);
         photoBroadcast.setMonitor(monitor);
         
         // setUpnpEnabled is called only when broadcast is requested; with false nothing is called
         // here, and enableBroadcast can change it later.
         if (enableBroadcast) 
            broadcastDevice.setUpnpEnabled(enableBroadcast);

         startComplete();
      }
      catch (Throwable ex)
      { startFailed(ex); }
   }

   @Override
   protected void doStop()
   {
      // localPhoto is cleaned up every time. Each device is shut down only if it exists and is
      // then cleared, so a second stop, or a stop after a failed start, skips it.
      localPhoto.cleanup();

      if (avRenderer != null)
      {
         avRenderer.shutdown();
         avRenderer = null;
      }
      if (photoBroadcast != null)
      {
         photoBroadcast.shutdown();
         photoBroadcast = null;
      }
      if (broadcastDevice != null)
      { 
         broadcastDevice.shutdown();
         broadcastDevice = null;
      }

      stopComplete();
   }

   public IRenderer getRenderer(QueueType type)
   {
      Enums.Bookmark bm;
      // MUSIC and VIDEOS share the remote bookmark and PHOTOS uses the local one; any other type
      // throws IllegalStateException.
      switch (type)
      {
      case MUSIC:
      case VIDEOS:
         bm = Enums.createBookmark(localMediaSource.getRemoteBookmark());
         break;
      case PHOTOS:
         bm = Enums.createBookmark(localMediaSource.getLocalBookmark());
         break;
      default:
         Log.d("LocalPlayerModule", "No other Queue Type is allowed");
         throw new IllegalStateException("Not a valid QueueType for the LocalPlayer");
      }

      // A null bookmark means localMediaSource has not yet reported that renderer, so callers get
      // null rather than a renderer.
      if (bm == null) // renderer not yet available
      {
         Log.e("LocalPlayerModule", "Requested Local Renderer is not yet ready!");
         return null;
      }

      return rendererQueueMgr.getRenderer(bm, type);
   }

   /**
    * Maps AUDIO to MUSIC, VIDEO to VIDEOS and IMAGE to PHOTOS, then proceeds like
    * getRenderer(QueueType). Any other type throws, which is why BroadcastCallback filters out
    * UNKNOWN before calling this.
    */
   public IRenderer getRenderer(ObjectType objectType)
   {
      Enums.Bookmark bm = null;
      QueueType type = null;

      switch (objectType)
      {
      case AUDIO:
         bm = Enums.createBookmark(localMediaSource.getRemoteBookmark());
         type = QueueType.MUSIC;
         break;
      case VIDEO:
         bm = Enums.createBookmark(localMediaSource.getRemoteBookmark());
         type = QueueType.VIDEOS;
         break;
      case IMAGE:
         bm = Enums.createBookmark(localMediaSource.getLocalBookmark());
         type = QueueType.PHOTOS;
         break;
      default:
         Log.d("LocalPlayerModule", "No other ObjectType is allowed");
         throw new IllegalStateException("Not a valid ObjectType for the LocalPlayer");
      }

      if (bm == null) // renderer not yet available
      {
         Log.e("LocalPlayerModule", "Requested Local Renderer is not yet ready!");
         return null;
      }

      return rendererQueueMgr.getRenderer(bm, type);
   }

   /**
    * A null listener stops photo downloads and gives image events back to localMediaSource. A
    * non-null listener resumes downloads and routes events through localPhoto, whose results reach
    * the listener via onBitmapLoaded and onBitmapFailed.
    */
   public void setImageRendererListener(LocalPlayer.ImageRendererListener aListener)
   {
      imageListener = aListener;
      Log.d("LocalPlayerModule", "setImageRendererListener");
      if (aListener == null)
      {
         Log.d("LocalPlayerModule", "Listener is null");
         localPhoto.setDownloadStopped(true);
         photoBroadcast.setListener(localMediaSource);
      }
      else
      {
         Log.d("LocalPlayerModule", "Set LocalPhoto as Listener");
         localPhoto.setDownloadStopped(false);
         photoBroadcast.setListener(localPhoto);
      }
   }

   public void setPhotoView(ImageView aView)
   {
      Log.d("LocalPlayerModule", "setPhotoView");
      localPhoto.setImageView(aView);
   }

   /**
    * Delegates straight to avRenderer, which exists only between doStart and doStop.
    */
   public void setVideoSurface(SurfaceHolder aSurf)
   {
      avRenderer.setSurfaceHolder(aSurf);
   }

   public void setVideoSurface(SurfaceHolder surf, SurfaceView view)
   {
      avRenderer.attachSurface(surf, view);
   }

   @Override
   public void onBitmapLoaded(Bitmap bitmap)
   {
      Log.d("LocalPlayerModule", "onImageDownloaded");
      if (imageListener != null)
         imageListener.onImageDownloaded(bitmap);
   }

   @Override
   public void onBitmapFailed()
   {
      Log.d("LocalPlayerModule", "onImageLoadFailure");
      if (imageListener != null)
         imageListener.onImageLoadFailure();
   }

   @Override
   public void onLocalFound()
   {
      // Runs on the main thread. The null check fetches and announces the photo renderer only
      // once, and a listener set after that is not told about the cached renderer.
      runOnMainThread(new Runnable()
      {
         public void run()
         {
            if (photoRenderer == null)
            {
               photoRenderer = rendererQueueMgr.getRenderer(Enums.createBookmark(localMediaSource
                        .getLocalBookmark()), QueueType.PHOTOS);
               if (rendererListener != null)
               {
                  rendererListener.onPhotoRendererReady(photoRenderer);
               }
            }
         }
      });
   }

   @Override
   public void onRemoteFound()
   {
      // Audio and video renderers come from the same remote bookmark but different queue types;
      // each one is created and announced once.
      runOnMainThread(new Runnable()
      {
         public void run()
         {
            if (audioRenderer == null)
            {
               audioRenderer = rendererQueueMgr.getRenderer(Enums.createBookmark(localMediaSource
                        .getRemoteBookmark()), QueueType.MUSIC);
               if (rendererListener != null)
               {
                  rendererListener.onAudioRendererReady(audioRenderer);
               }
            }

            if (videoRenderer == null)
            {
               videoRenderer = rendererQueueMgr.getRenderer(Enums.createBookmark(localMediaSource
                        .getRemoteBookmark()), QueueType.VIDEOS);
               if (rendererListener != null)
               {
                  rendererListener.onVideoRendererReady(videoRenderer);
               }
            }
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public int getVideoWidth()
   {
      return avRenderer.getVideoWidth();
   }

   /**
    * {@inheritDoc}
    */
   public int getVideoHeight()
   {
      return avRenderer.getVideoHeight();
   }

   /**
    * {@inheritDoc}
    */
   public void enableBroadcast(boolean isEnabled)
   {
      if(broadcastDevice != null)
         broadcastDevice.setUpnpEnabled(isEnabled);
   }

   /**
    * {@inheritDoc}
    */
   public void setBroadcastFriendlyName(String friendlyname)
   {
      if(broadcastDevice != null)
         broadcastDevice.resolveUrl(friendlyname);
   }

   public void setBroadcastIcon(BroadcastIcon aIcon)
   {
      if(broadcastDevice != null)
         broadcastDevice.setIcon(aIcon);
   }

   /**
    * Called from another thread, it posts the runnable to the main looper and returns before the
    * runnable runs. On the main thread, or when no main looper exists, it runs the runnable
    * synchronously.
    */
   private void runOnMainThread(final Runnable runnable)
   {
      if (Looper.getMainLooper() != null && Looper.getMainLooper() != Looper.myLooper())
      {
         Handler mainHandler = new Handler(Looper.getMainLooper());
         mainHandler.post(new Runnable()
         {
            public void run()
            {
               runnable.run();
            }
         });
      }
      else
      {
         Log.i("LocalPlayerModule", "Executing Runnable " + runnable.hashCode()
                  + " directly on UI thread.");
         runnable.run();
      }
   }

   public void setRendererReadyListener(RendererReadyListener listener)
   {
      this.rendererListener = listener;
   }

   /**
    * broadcastCallback is created in doStart, so this must be called after the service has
    * started.
    */
   public void setBroadcastPlayerListener(BroadcastPlayerListener listener)
   {
      this.broadcastListener = listener;
      broadcastCallback.setListener(broadcastListener);
   }

   public Bitmap getVideoFrame()
   {
      return avRenderer.getCurrentFrame();
   }

   public void setLocalVideoListener(LocalPlayerListener listener)
   {
      // Registers this service as avRenderer's PlaybackListener so that the relays below are
      // called; it needs avRenderer, so call it after start.
      avRenderer.setPlaybackListener(this);
      this.localVideoListener = listener;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onProgress(final int progress)
   {
      // Each relay hands the listener call to MainThreadRunner.runBlockingOnMainThread and reads
      // localVideoListener inside the runnable, so an event that arrives while no listener is set
      // is dropped.
      MainThreadRunner.runBlockingOnMainThread(new Runnable(){
         @Override
         public void run()
         {
            if(localVideoListener != null)
               localVideoListener.onBufferingProgress(progress);
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onFrame(final Bitmap frame)
   {
      MainThreadRunner.runBlockingOnMainThread(new Runnable(){
         @Override
         public void run()
         {
            if(localVideoListener != null)
               localVideoListener.onVideoFrameReady(frame);
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onResumed()
   {
      MainThreadRunner.runBlockingOnMainThread(new Runnable(){
         @Override
         public void run()
         {
            if(localVideoListener != null)
               localVideoListener.onCompletion();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onStarted2()
   {
      MainThreadRunner.runBlockingOnMainThread(new Runnable(){
         @Override
         public void run()
         {
            if(localVideoListener != null)
               localVideoListener.onStarted();
         }
      });
   }

   /**
    * Receives play info maps from broadcastDevice and turns them into ListItem objects for the
    * BroadcastPlayerListener; while no listener is set, every event is ignored.
    */
   private final class BroadcastCallback implements FullLdmrProxy.PlayinfoListener
   {
      private BroadcastPlayerListener broadcastListener = null;

      public BroadcastCallback()
      { }

      public void setListener(BroadcastPlayerListener listener)
      {
         this.broadcastListener = listener;
      }

      public void onPlayinfo(HashMap<String, String> playinfo)
      {
         if (broadcastListener != null)
         {
            Log.v("LocalPlayerModule", playinfo.toString());
            ListItem item = toListItem(playinfo);
            // A null queue, from a not-yet-ready renderer or an unknown type, skips the metadata
            // step but still notifies the listener.
            RendererQueueModule queue = item.getType() == ObjectType.UNKNOWN ? null
                     : (RendererQueueModule) getRenderer(item.getType());
            if (queue != null)
               queue.addMetadataItem(item);
            // If the listener returns false, the item is rejected and the proxy's playback is
            // stopped.
            if (!broadcastListener.onItemPlay(item))
               broadcastDevice.stop();
         }
      }

      public void onNextPlayinfo(HashMap<String, String> playinfo)
      {
         if (broadcastListener != null)
         {
            Log.v("LocalPlayerModule", playinfo.toString());
            ListItem item = toListItem(playinfo);
            RendererQueueModule queue = item.getType() == ObjectType.UNKNOWN ? null
                     : (RendererQueueModule) getRenderer(item.getType());
            // Metadata for the next item is added asynchronously, and no return value from the
            // listener is checked, so nothing is stopped here.
            if (queue != null)
               queue.addMetadataItemAsync(item);
            broadcastListener.onNextItem(item);
         }
      }

      /**
       * Renames play info keys to the metadata keys of the list item and classifies the class
       * string by substring, checking photo, music, audio and video in that order. For example,
       * "object.item.audioItem.musicTrack" matches music and becomes AUDIO; a null or unmatched
       * class becomes UNKNOWN.
       */
      private static ListItem toListItem(HashMap<String, String> playinfo)
      {
         HashMap<String, String> musicInfo = new HashMap<String, String>();

         musicInfo.put("Title", playinfo.get("title"));
         musicInfo.put("Artist", playinfo.get("artist"));
         String type = playinfo.get("class");
         if (type == null)
            musicInfo.put("ObjectType", ObjectType.UNKNOWN.toString());
         else if(type.contains("photo"))
            musicInfo.put("ObjectType", ObjectType.IMAGE.toString());
         else if(type.contains("music"))
            musicInfo.put("ObjectType", ObjectType.AUDIO.toString());
         else if(type.contains("audio"))
            musicInfo.put("ObjectType", ObjectType.AUDIO.toString());
         else if(type.contains("video"))
            musicInfo.put("ObjectType", ObjectType.VIDEO.toString());
         else
            musicInfo.put("ObjectType", ObjectType.UNKNOWN.toString());
         musicInfo.put("nmc:bookmark", playinfo.get("nmc:bookmark"));
         musicInfo.put("Album", playinfo.get("album"));
         musicInfo.put("Genre", playinfo.get("genre"));
         musicInfo.put("Date", playinfo.get("date"));
         musicInfo.put("Resource@Duration", playinfo.get("duration"));
         musicInfo.put("AlbumArtURI", playinfo.get("albumArtURI"));
         // One album art entry is declared even when albumArtURI is absent.
         musicInfo.put("AlbumArtURI.Count", "1");

         ListItemImpl newItem = new ListItemImpl(new ImageCache2(musicInfo));

         ImageCache2 imageInfo = newItem.getMetadata();
         // The same album art URI is also stored as nmc:icon and preloaded at 160 by 160 for the
         // item's icon.
         imageInfo.setValue("nmc:icon", playinfo.get("albumArtURI"));
         new BitmapPreloader().preload(imageInfo, "nmc:icon", 160, 160);

         return newItem;
      }
   }
}
