/*
 * Keeps a playback queue on one named renderer through a native control-point context
 * (contextHandle), and mirrors that queue's order in the Java list queueItems. Most operations
 * come in pairs. An Async variant appends a QueuedCommand to the RendererSession and starts a
 * thread running commandProcessor, which executes pending commands under the contextHandle lock. A
 * Now variant calls the same private helper on the caller's thread. The native queue and status
 * callbacks update the shared PlayerState, forward CallbackEvents through the session's dispatch
 * and notify an optional RendererListener. RendererRegistry play-activity events let another queue
 * type on the same renderer suspend this one, and its items are re-added on the next play, skip or
 * export.
 */
package com.pv.rendererqueue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_queueListenerInterface;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.rendererqueue.RendererSession.QueuedCommand;
import com.pv.rendererqueue.RendererSession.RendererItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;
import com.pv.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import pelmelix.bitmapcache.ImageCache2;
import fetch.BitmapPreloader;
import fetch.FetcherQueue;
import pelmelix.renderer.PlaylistTransfer;
import pelmelix.upnp.ServerContext;

/**
 * Registers for four kinds of callback: native queue and status callbacks in attachRenderer,
 * registry events in setRegistry, and the preloader's idle notice in the constructor. All of them
 * can arrive on threads other than the one that built the object.
 */
public final class RendererQueue implements tm_dmr_cp_queueListenerInterface, tm_dmr_cp_statusListenerInterface, RendererRegistry.RendererListener, FetcherQueue.Listener {

   /**
    * Says which payload field of CallbackEvent is filled. RENDERER uses rendererInfo, QUEUE uses
    * queueInfo, METADATA uses trackInfo and PLAYSTATE uses playStateInfo. ERROR carries no
    * payload, so the error itself is read from getLastError.
    */
   public enum RendererCallbackType{
      CALLBACK_RENDERER,
      CALLBACK_QUEUE,
      CALLBACK_PLAYSTATE,
      CALLBACK_METADATA,
      CALLBACK_ERROR
   }

   /**
    * Command codes handled by the switch in commandProcessor. Each QueuedCommand carries an int
    * code, a string target and an object payload, and their meaning depends on the command: the
    * code is the index for ADD_QUEUE_INDEX, DELETE_QUEUE and PLAY_INDEX, the target is the
    * bookmark for PLAY_BOOKMARK, and SEEK uses the target as a time string or else the code as a
    * percent.
    */
   public enum QueueCmds{
      CMD_ADD_QUEUE,
      CMD_ADD_QUEUE_INDEX,
      CMD_DELETE_QUEUE,
      CMD_CLEAR_QUEUE,
      CMD_EXPORT_QUEUE,
      CMD_STOP,
      CMD_PAUSE,
      CMD_RESUME,
      CMD_PLAY,
      CMD_PLAY_INDEX,
      CMD_PLAY_BOOKMARK,
      CMD_PLAY_SKIP,
      CMD_GET_TRACKINFO,
      CMD_GET_PLAYSTATE,
      CMD_SEEK,
      CMD_TRANSFER_QUEUE,
      CMD_SET_SLIDESHOW_DELAY,
      CMD_ADD_METADATA_QUEUE
   }
   /**
    * Covers both renderer transport states and queue change events in one type. toPlayState
    * produces only nine of these values, so RENDERER_DETECTED, RENDERER_LOST,
    * RENDERER_PAUSED_RECORDING and RENDERER_RECORDING are never produced by it.
    */
   public enum RendererPlayState{
      RENDER_QUEUE_CLEARED,
      RENDER_QUEUE_ITEM_ADDED,
      RENDER_QUEUE_ITEM_MOVED,
      RENDER_QUEUE_ITEM_REMOVED,
      RENDER_QUEUE_SHUFFLED,
      RENDERER_DETECTED,
      RENDERER_LOST,
      RENDERER_STOPPED,
      RENDERER_PLAYING,
      RENDERER_TRANSITIONING,
      RENDERER_PAUSED_PLAYBACK,
      RENDERER_PAUSED_RECORDING,
      RENDERER_RECORDING,
      RENDERER_NO_MEDIA_PRESENT}

   /**
    * Snapshot of one queueCallback. state is the mapped value, while playState keeps the raw
    * native code, so listeners can still see the number behind the mapped state.
    */
   public static final class QueueCallbackInfo{
      public final RendererPlayState state;
      public final int playState;
      public final int playIndex;
      public final int remaining;

      public QueueCallbackInfo(RendererPlayState aState, int nPlayState, int nPlayIndex, int nRemaining){
         state = aState;
         playState = nPlayState;
         playIndex = nPlayIndex;
         remaining = nRemaining;
      }
   }
   /**
    * Pairs a mapped renderer state with the raw strMetadata string that statusCallback received,
    * for example "DmrChangedStatus".
    */
   public static final class RendererCallbackInfo{
      public final RendererPlayState state;
      public final String metadata;
      public RendererCallbackInfo(RendererPlayState aState, String aMetadata){
         state = aState;
         metadata = aMetadata;
      }
   }

   /**
    * Filled by fetchTrackInfo from the native queue's current item, plus the renderer volume
    * percent and the current bookmark. Each string starts as an empty string before its native
    * call, so a field the native side does not set arrives as "".
    */
   public static final class TrackInfo{
      public final String artist;
      public final String album;
      public final String title;
      public final String albumArtUri;
      public final String objectType;
      public final int volume;
      public final String bookmark;
      public TrackInfo(String artist, String album, String title, String albumArtUri, String objectType, int volume, String bookmark){
         this.artist = artist;
         this.album = album;
         this.title = title;
         this.albumArtUri = albumArtUri;
         this.objectType = objectType;
         this.volume = volume;
         this.bookmark = bookmark;
      }
   }

   /**
    * time and duration are duration strings. They are either extrapolated locally by
    * fetchPlayState or copied from the renderer's report.
    */
   public static final class PlayStateInfo{
      public final RendererQueue.RendererPlayState state;
      public String time;
      public String duration;
      public PlayStateInfo(RendererQueue.RendererPlayState aState, String aTime, String aDuration){
         state = aState;
         time = aTime;
         duration = aDuration;
      }
   }

   /**
    * Only the payload that matches type is non-null; the other three are null.
    */
   public static final class CallbackEvent{
      public final RendererCallbackType type;
      public final RendererCallbackInfo rendererInfo;
      public final QueueCallbackInfo queueInfo;
      public final TrackInfo trackInfo;
      public final PlayStateInfo playStateInfo;

      public CallbackEvent(RendererCallbackType eventType, RendererCallbackInfo data1,  QueueCallbackInfo data2,  TrackInfo data3,   PlayStateInfo data4){
         type = eventType;
         rendererInfo = data1;
         queueInfo = data2;
         trackInfo = data3;
         playStateInfo = data4;
      }
   }

   public static interface EventListener{
      public void onCallbackEvent(CallbackEvent event);
   }

   /**
    * A thread that runs its own Looper so that delayed tasks can be posted to it. handler is
    * assigned inside run, so it stays null from start() until the new thread reaches that line.
    * exportQueue and ExportObserver post to it and remove tasks from it.
    */
   private static final class CommandThread extends Thread {
      public Handler handler;
      public void run(){
         Looper.prepare();

         handler = new Handler();

         Looper.loop();
      }
   }

   private static boolean autoPlayEnabled = false;

   /**
    * Preloads artwork for added items under the "nmc:icon" key at iconWidth by iconHeight. This
    * object is one of its listeners, which is how onIdle is reached. clearQueueAsync cancels its
    * pending loads and finalize stops it.
    */
   private BitmapPreloader eventNotifier;

   /**
    * Holds the pending QueuedCommand list that commandProcessor drains. It also dispatches
    * CallbackEvents to its listeners, among them miniPlayer, and creates the inner RendererItem
    * and QueuedCommand instances.
    */
   private RendererSession commandQueue;
   /**
    * Java mirror of the native queue. Position i is meant to hold the item at native index i,
    * because goToIndex, deleteIndex and playIndexNative use the same indexes for both. resortCache
    * realigns the list after a shuffle.
    */
   private ArrayList<RendererItem> queueItems = new ArrayList<RendererItem>();
   /**
    * Holds the native context id, where 0 means no context yet. It is also the lock shared by
    * commandProcessor, playIndexNative, goToIndex and fetchTrackInfo. It is assigned once in the
    * constructor and only its Value changes, so every thread locks the same object.
    */
   protected tm_int32_class_j contextHandle;
   private Runnable commandProcessor, exportTimeoutTask;
   CommandThread workerThread;
   private MiniPlayer miniPlayer = null;

   private String rendererName = null;
   String friendlyName = "";

   private Enums.QueueType queueType;
   /**
    * Set by attachRenderer, but commandProcessor also overwrites it with the result of each
    * command. A failed command therefore makes the next processor run call attachRenderer again
    * before it continues.
    */
   public boolean contextReady;
   /**
    * When true, startTransferRequest plays the requested bookmark and the ITEM_ADDED branch of
    * queueCallback starts playback of the pending bookmark.
    */
   private boolean autoPlay;
   private boolean autoPlayPending;
   private boolean isLocalDevice;
   private RendererQueueError lastError;
   /**
    * Set by onEvent when another queue type reports activity on the same renderer. requeuePending
    * clears it after emptying the native queue and re-adding every item.
    */
   private boolean suspended;

   RendererRegistry registry = null;

   private PlayerState playerState = null;
   /**
    * Volume saved before muting for a resume jump; -1 means nothing is saved. seekPercent and
    * seekTime restore it, and restoreResume restores it when the renderer reports no seek support.
    */
   private int savedVolume = -1;
   /**
    * Set after a successful setVolume. The next DmrChangedVolume status event is then not reported
    * as an outside change, and that event resets the flag.
    */
   private boolean volumeChanged;

   /**
    * Playlist name handed to ExportObserver. It is also used as the server bookmark that the
    * upload goes to.
    */
   private String exportName = null;

   private RendererListener listener = null;

   public enum RendererQueueError{ERROR_STOP_FAILED, ERROR_PLAY_FAILED, ERROR_PAUSE_FAILED, ERROR_ADD_FAILED, ERROR_GO_INDEX_FAILED, ERROR_RENDERER_LOST, ERROR_UNKNOWN, ERROR_FORMAT_NOT_SUPPORTED}

   /**
    * Error reported by commandProcessor when a play command fails. playNative sets it to
    * FORMAT_NOT_SUPPORTED when the current queue item is not marked "Supported", and back to
    * PLAY_FAILED otherwise.
    */
   private RendererQueueError playError = RendererQueueError.ERROR_PLAY_FAILED;

   /**
    * Parameters of one transfer. name is the bookmark to start playing. The first constructor sets
    * index as a resume position; the second leaves index at -1 and sets secondName as a resume
    * bookmark. startTransferRequest copies these into playerState.
    */
   private final class TransferRequest{
      ArrayList<RendererItem> items;
      String name = null;
      String secondName = null;
      int index = -1;

      public TransferRequest(ArrayList<RendererItem> aItems, String aName, int aIndex){
         items = aItems;
         name = aName;
         index = aIndex;
      }
      public TransferRequest(ArrayList<RendererItem> aItems, String aName, String secondaryName){
         items = aItems;
         name = aName;
         secondName = secondaryName;
      }
   }

   /**
    * Builds the session and preloader, then PlayerState and MiniPlayer, before starting a
    * background attach. It then starts the worker looper and creates commandProcessor last. Async
    * methods start commandProcessor threads, so they need a fully built object.
    */
   public RendererQueue(String aRendererName, Enums.QueueType qType){
      Log.d("Queue", "Creating RenderQueue based on "+aRendererName+" with QueueType "+qType.toString());
      lastError = RendererQueueError.ERROR_UNKNOWN;
      rendererName = aRendererName;
      queueType = qType;
      autoPlay = true;
      autoPlayPending = false;
      commandQueue = new RendererSession(rendererName);
      eventNotifier = new BitmapPreloader();
      eventNotifier.getListeners().add(this);
      isLocalDevice = false;
      contextHandle = new tm_int32_class_j(0);
      contextReady = false;
      suspended = false;
      playerState = new PlayerState();
      miniPlayer = new MiniPlayer();
      commandQueue.addListener(miniPlayer);
      miniPlayer.setRendererQueue(this);

      attachRendererAsync();

      workerThread = new CommandThread();
      workerThread.start();

      // One run takes the contextHandle lock, attaches if needed and executes every unflagged
      // command in list order. Each Async call starts its own thread, but a single run drains all
      // pending commands, so later threads often find nothing left to do.
      commandProcessor = new Runnable(){
         @Override
         public void run(){
            QueueCmds cmd = QueueCmds.CMD_ADD_QUEUE;
            synchronized(contextHandle){
               if(!contextReady){
                  contextReady = attachRenderer();
               }
               Iterator<QueuedCommand> cmdQueue = commandQueue.getCommands().iterator();
               // The try wraps the whole loop, so an exception ends this run. Commands not yet
               // flagged stay in the list for the next run.
               try{
                  while (cmdQueue.hasNext()){
                     QueuedCommand nextCmd = cmdQueue.next();
                     // The command is flagged before it runs, so the cleanup loop below removes it
                     // even if running it throws, and a later run does not execute it a second
                     // time.
                     if(!nextCmd.getFlag()){
                        nextCmd.setFlag(true);
                        cmd = nextCmd.getCommand();
                        switch(cmd){
                           case CMD_CLEAR_QUEUE:{
                              contextReady = clearQueueNative();
                              break;
                           }
                           case CMD_ADD_QUEUE:{
                              if(nextCmd.getPayload() instanceof RendererItem){
                                 // Integer.MAX_VALUE tells enqueueItem to append rather than
                                 // insert.
                                 contextReady = enqueueItem((RendererItem) nextCmd.getPayload(), Integer.MAX_VALUE);
                                 if(!contextReady){
                                    reportError(RendererQueueError.ERROR_ADD_FAILED);
                                 }
                              }
                              else{
                                 Log.e("Queue", "Could not add item to queue- invalid object type !");
                                 contextReady = false;
                              }
                              break;
                           }
                           case CMD_ADD_QUEUE_INDEX:{
                              if(nextCmd.getPayload() instanceof RendererItem){
                                 // The command's code carries the insert position that addItemAt
                                 // supplied.
                                 contextReady = enqueueItem((RendererItem) nextCmd.getPayload(), nextCmd.getCode());
                                 if(!contextReady){
                                    reportError(RendererQueueError.ERROR_ADD_FAILED);
                                 }
                              }
                              else{
                                 Log.e("Queue", "Could not add item to queue- invalid object type !");
                                 contextReady = false;
                              }
                              break;
                           }
                           case CMD_DELETE_QUEUE:{
                              contextReady = deleteIndex(nextCmd.getCode());
                              break;
                           }
                           case CMD_TRANSFER_QUEUE:{
                              if(nextCmd.getPayload() instanceof TransferRequest){
                                 contextReady = startTransferRequest((TransferRequest) nextCmd.getPayload());
                              }
                              else{
                                 contextReady = false;
                              }
                              break;
                           }
                           case CMD_STOP:{
                              contextReady = stopNative();
                              if(!contextReady){
                                 reportError(RendererQueueError.ERROR_STOP_FAILED);
                              }
                              break;
                           }
                           case CMD_RESUME:{
                              contextReady = resumeNative();
                              break;
                           }
                           case CMD_PLAY:{
                              // Plays whatever index the native queue reports as current.
                              // getPlayIndex falls back to the cached index if that query fails.
                              contextReady = playIndexNative(getPlayIndex());
                              if(!contextReady){
                                 reportError(playError);
                              }
                              break;
                           }
                           case CMD_PLAY_INDEX:{
                              contextReady = playIndexNative(nextCmd.getCode());
                              if(!contextReady){
                                 reportError(playError);
                              }
                              break;
                           }
                           case CMD_PLAY_BOOKMARK:{
                              contextReady = playBookmarkNative(nextCmd.getTarget());
                              if(!contextReady){
                                 reportError(playError);
                              }
                              break;
                           }
                           case CMD_PAUSE:{
                              contextReady = pauseNative();
                              if(!contextReady){
                                 reportError(RendererQueueError.ERROR_PAUSE_FAILED);
                              }
                              break;
                           }
                           case CMD_EXPORT_QUEUE:{
                              if(nextCmd.getPayload() instanceof Observer){
                                 // The target is the session id and the payload the caller's
                                 // observer. The export result is not stored in contextReady; it
                                 // reaches the observer.
                                 runExport(nextCmd.getTarget(), (Observer) nextCmd.getPayload());
                              }
                              else{
                                 Log.e("Queue", "Could not export queue - invalid object type !");
                              }
                              break;
                           }
                           case CMD_PLAY_SKIP:{
                              skipNative(nextCmd.getCode());
                              break;
                           }
                           case CMD_SEEK:{
                              // seekTimeAsync fills the target with a time string.
                              // seekPercentAsync leaves it null and puts the percent in the code.
                              String time = nextCmd.getTarget();
                              if(time != null){
                                 contextReady = seekTime(time);
                              }
                              else{
                                 contextReady = seekPercent(nextCmd.getCode());
                              }
                              break;
                           }
                           case CMD_GET_TRACKINFO:{
                              TrackInfo info = fetchTrackInfo();
                              // The result is not returned to the requester; it reaches session
                              // listeners as a CALLBACK_METADATA event.
                              commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_METADATA, null, null, info, null));
                              break;
                           }
                           case CMD_GET_PLAYSTATE:{
                              PlayStateInfo info = fetchPlayState();
                              commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_PLAYSTATE, null, null, null, info));
                              break;
                           }
                           case CMD_SET_SLIDESHOW_DELAY:{
                              contextReady = setSlideshowDelay(nextCmd.getTarget());
                              break;
                           }
                           case CMD_ADD_METADATA_QUEUE:{

                              // addMetadataMap sends a map as payload. addMetadataQueueAsync sends
                              // none, and then the target string alone is used as the item's
                              // bookmark.
                              if(nextCmd.getPayload() instanceof HashMap<?,?>){
                                 @SuppressWarnings("unchecked")
                                 HashMap<String, String> map = (HashMap<String, String>) nextCmd.getPayload();
                                 addMetadataItem(nextCmd.getTarget(), map);
                              }
                              else{
                                 addMetadataItem(nextCmd.getTarget(),null);
                              }
                              break;

                           }
                           default:{
                              break;
                           }
                        }
                     }
                  }
               }
               catch (Exception e){
                  Log.e("Queue", "Failed to process queue command.  "+e.getLocalizedMessage());
               }
               // Walks the list backwards so that removing position x-1 does not shift entries
               // still to be visited. With three commands it checks positions 2, 1 and 0, and
               // removes only the flagged ones.
               for(int x = commandQueue.getCommands().size(); x>0; x--){
                  QueuedCommand c = commandQueue.getCommands().get(x-1);
                  if(c != null && c.getFlag()){
                     commandQueue.getCommands().remove((x-1));
                  }
               }
            }

         }
      };
   }

   /**
    * Releases the native context and zeroes the handle. It then detaches from the preloader and
    * the registry and quits the worker looper, which only happens if that looper had started.
    */
   @Override
   protected final void finalize(){
      tm_dmr_cp_j.tm_dmrcp_delete_context_jni(contextHandle.Value);
      contextHandle.Value = 0;
      if(eventNotifier != null){
         eventNotifier.stop();
         eventNotifier.getListeners().remove(this);
         eventNotifier = null;
      }
      if(registry != null){
         registry.unregister(this);
      }
      if(workerThread != null && workerThread.handler != null){
         workerThread.handler.getLooper().quit();
         workerThread = null;
      }

   }

   /**
    * Creates a native context only while Value is 0. When creation fails, Value becomes
    * Integer.MIN_VALUE, which is not 0, so later calls do not retry creation. The context is then
    * pointed at the renderer by name, and a failure there is logged rather than passed to the
    * caller.
    */
   private void resetContext(){
      Log.i("Queue","ResetContext");
      try{
         if(contextHandle.Value == 0){
            final int result = tm_dmr_cp_j.tm_dmrcp_create_context_jni(contextHandle);
            if(result == 0){
               Log.d("Queue", "context "+contextHandle.Value+" created");
            }
            else{
               Log.d("Queue", "context assigned to MIN_VALUE?!");
               contextHandle.Value = Integer.MIN_VALUE;
            }
         }

         final int bresult = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(contextHandle.Value, rendererName);
         if(bresult != 0){
            throw(new NMCException("Error navigating to renderer "+this.rendererName+" "+bresult, bresult));
         }
         Log.d("Queue", "bookmark set on "+rendererName);
      }
      catch (NMCException e){
         Log.e("Queue", e.getMessage());
         Log.e("Queue", "RendererQueue Failed to create.");
      }
   }

   /**
    * Does nothing once contextReady is set. Otherwise it runs attachRenderer on a new thread and
    * returns at once.
    */
   private void attachRendererAsync(){
      if(!contextReady){
         Thread t = new Thread(){
            public void run(){
               try{ 
                  contextReady = attachRenderer();
               }
               catch(Exception e){
                  Log.e("Queue", "Error attaching to renderer");
               }
            }
         };
         t.start();
      }
   }
   /**
    * Returns true whenever it completes. Before that it (re)creates the context, reads the device
    * flags and friendly name, registers this object for native callbacks and seeds the cached play
    * state and index from the renderer. A PHOTOS queue also gets a slideshow delay of "15".
    */
   public final boolean attachRenderer(){
      resetContext();
      tm_string_class_j pLocal = new tm_string_class_j("");
      tm_string_class_j pRemote = new tm_string_class_j("");
      tm_string_class_j pFriendly = new tm_string_class_j("");

      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "isLocalDevice", 0, 0, pLocal);
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "isRemoteDevice", 0, 0, pRemote);
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "friendlyName", 0, 0, pFriendly);
      boolean isRemote = pRemote.Value.equals("true");
      // A device counts as local only when it reports isLocalDevice "true" and does not also
      // report isRemoteDevice "true". isLocalDevice is only ever set to true here.
      boolean isLocal = (pLocal.Value.equals("true") && !isRemote);
      friendlyName = pFriendly.Value;

      if(isLocal){
         Log.d("Queue", "isLocalDevice: "+pLocal.Value);
         isLocalDevice = true;
      }
      tm_dmr_cp_j.tm_dmrcp_register_callback_j(contextHandle.Value, this);
      tm_dmr_cp_j.tm_queue_register_callback_j(contextHandle.Value, this);

      playerState.playState = fetchPlayState().state;
      playerState.playIndex = getPlayIndex();
      if(Enums.QueueType.PHOTOS == queueType){
         setSlideshowDelay("15");
      }
      return true;
   }

   public final String getRendererName(){
      return rendererName;
   }

   public final RendererSession getCommandQueue(){
      return commandQueue;
   }

   /**
    * Default artwork size passed to every preload until setIconSize changes it.
    */
   private int iconWidth = 114;
   private int iconHeight = 171;
   public final void setIconSize(int iconWidth, int iconHeight){
      this.iconWidth = iconWidth;
      this.iconHeight = iconHeight;
   }

   public final ArrayList<RendererItem> getQueueItems(){
      return queueItems;
   }
   /**
    * Uses the cached play index without asking the renderer. Returns null when the queue is empty,
    * the index is -1 or out of range, or the item is null.
    */
   public final ImageCache2 getCurrentMetadata(){
      final int count = queueItems.size();
      final int index = playerState.playIndex;

      if(count > 0 && index >=0 && index < count){
         RendererItem item = queueItems.get(index);
         if(item != null){
            return(queueItems.get(index).getMetadata());
         }
      }
      return null;
   }

   /**
    * Only queues the transfer; the return value is whether the command was added. The clearing and
    * re-adding run later on a processor thread.
    */
   public final boolean startTransfer(ArrayList<RendererItem> items, String bookmark, int index){
      boolean success = false;
      try{
         TransferRequest req = new TransferRequest(items, bookmark, index);
         success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_TRANSFER_QUEUE, 0, null, req));
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      catch(Exception e){
         success = false;
      }
      return success;
   }
   /**
    * Runs the same transfer on the caller's thread and returns startTransferRequest's result.
    */
   public final boolean startTransferAtIndex(ArrayList<RendererItem> items, String bookmark, int index){
      TransferRequest req = new TransferRequest(items, bookmark, index);
      return startTransferRequest(req);
   }
   /**
    * Uses the constructor that keeps index at -1 and stores sourceUri as the resume bookmark, so
    * any resume happens by time rather than by percent.
    */
   public final boolean startTransferUri(ArrayList<RendererItem> items, String currentUri, String sourceUri){
      boolean success = false;
      try{
         TransferRequest req = new TransferRequest(items, currentUri, sourceUri);
         success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_TRANSFER_QUEUE, 0, null, req));
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      catch(Exception e){
         success = false;
      }
      return success;
   }
   public final boolean startTransferUriNow(ArrayList<RendererItem> items, String currentUri, String sourceUri){
      TransferRequest req = new TransferRequest(items, currentUri, sourceUri);
      return startTransferRequest(req);
   }

   /**
    * Replaces the native queue and the mirror with the request's items. The items are first marked
    * unselected so that requeuePending re-adds every one. It returns true once all items have been
    * marked, whatever happens to playback.
    */
   private boolean startTransferRequest(TransferRequest req){
      boolean success = false;
      clearQueueNative();
      queueItems.clear();
      playerState.pendingBookmark = req.name;
      playerState.resumeIndex = req.index;
      playerState.resumeBookmark = req.secondName;
      Iterator<RendererItem> iter = req.items.iterator();
      try{
         while(iter.hasNext()){
            RendererItem i=iter.next();
            i.setSelected(false);
            i.setQueueName(rendererName);
         }
         success = true;
      }
      catch(Exception e){

      }
      // requeuePending ends in enqueueItem, whose updatePlaying can overwrite pendingBookmark with
      // an item name. The request's bookmark is written again afterwards for that reason.
      requeuePending(req.items);
      playerState.pendingBookmark = req.name;
      playerState.resumeIndex = req.index;
      // A null or empty name leaves no pending bookmark, so playback starts at index 0 instead.
      // For example, a request whose name is "" ends in playIndexAsync(0).
      if(hasPendingBookmark()){
         if(autoPlay){
            // When a resume position exists, the volume is saved and muted so that the jump to the
            // resume point is silent. The cached volume is used unless it is -1, in which case it
            // is fetched first.
            if((playerState.resumeIndex > 0) || (playerState.resumeBookmark != null)){
               savedVolume = (playerState.volume != -1) ? playerState.volume : fetchVolume();
               setVolume(0);
            }
            playBookmarkNative(playerState.pendingBookmark);
         }
         // Cleared so that later ITEM_ADDED callbacks do not start playback a second time.
         playerState.pendingBookmark = "";
      }
      else{
         playIndexAsync(0);
      }
      return success;
   }

   public final Enums.QueueType getQueueType(){
      return queueType;
   } 
   public final String getFriendlyName(){
      return friendlyName;
   }

   /**
    * May start a background attach and returns the current flag straight away. It can therefore
    * report false before that attach completes.
    */
   public final boolean isLocalDevice(){
      attachRendererAsync();
      return isLocalDevice;
   }

   /**
    * Registering lets onEvent receive play-activity events, and lets notifyActivity broadcast this
    * queue's own activity.
    */
   public final void setRegistry(RendererRegistry aRegistry){
      registry = aRegistry;
      aRegistry.register(this);
      Log.d("Queue", "SetRegistry for "+queueType+" this="+this);
   }

   /**
    * A bookmark already in the mirror (matched case-insensitively) is skipped, and the method
    * still returns true. Otherwise the add is queued and artwork preloading starts at once, before
    * the add executes.
    */
   public final boolean addItem(String name, ImageCache2 data) throws NMCException{
      boolean success = false;
      try{
         if(indexOfItem(name) == -1){
            RendererItem item = commandQueue.new RendererItem(name, data);
            commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_ADD_QUEUE, 0, null, item));
            Thread t = new Thread(commandProcessor);
            t.start();
            eventNotifier.preload(data, "nmc:icon", iconWidth, iconHeight);
         }
         success = true;
      }
      catch(Exception e){

      }
      return success;
   }
   /**
    * Adds on the caller's thread with no duplicate check. The result is enqueueItem's success.
    */
   public final boolean addItemNow(String name, ImageCache2 data) throws NMCException{
      boolean success = false;
      try{
         RendererItem item = commandQueue.new RendererItem(name, data);
         success = enqueueItem(item, Integer.MAX_VALUE);
         eventNotifier.preload(data, "nmc:icon", iconWidth, iconHeight);
      }
      catch(Exception e){
         success = false;
      }
      return success;
   }

   /**
    * Same as addItem, but the item is inserted at index. An index of count or more appends, as
    * enqueueItem decides.
    */
   public final boolean addItemAt(String name, ImageCache2 data, int index) throws NMCException{
      boolean success = false;
      try{
         if(indexOfItem(name) == -1){
            RendererItem item = commandQueue.new RendererItem(name, data);
            commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_ADD_QUEUE_INDEX, index, null, item));
            Thread t = new Thread(commandProcessor);
            t.start();
            eventNotifier.preload(data, "nmc:icon", iconWidth, iconHeight);
         }
         success = true;
      }
      catch(Exception e){

      }
      return success;
   }
   public final boolean addItemAtNow(String name, ImageCache2 data, int index) throws NMCException{
      boolean success = false;
      try{
         RendererItem item = commandQueue.new RendererItem(name, data);
         success = enqueueItem(item, index);
         eventNotifier.preload(data, "nmc:icon", iconWidth, iconHeight);
      }
      catch(Exception e){
         success = false;
      }
      return success;
   }

   /**
    * The item has no metadata, so no artwork is preloaded. Metadata may later come from
    * checkAddMetadata when the native queue reports the add.
    */
   public final boolean addBookmark(String name) throws NMCException{
      boolean success = false;
      try{
         if(indexOfItem(name) == -1){
            RendererItem item = commandQueue.new RendererItem(name, null);
            commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_ADD_QUEUE, 0, null, item));
            Thread t = new Thread(commandProcessor);
            t.start();
         }
         success = true;
      }
      catch(Exception e){

      }
      return success;
   }
   public final boolean addBookmarkNow(String name) throws NMCException{
      boolean success = false;
      try{
         RendererItem item = commandQueue.new RendererItem(name, null);
         success = enqueueItem(item, Integer.MAX_VALUE);
      }
      catch(Exception e){

      }
      return success;
   }

   /**
    * Has two paths. Beam content goes through addMetadataItem with a map built from the item's
    * metadata. Other items are added to the native queue by bookmark, and the mirror is updated
    * first. Returns true only when the native add succeeded and the item was not already selected.
    */
   private boolean enqueueItem(RendererItem item, int index){
      boolean success = false;
      int cursor = -1;

      // Broadcasts play activity, so queues of other types on the same renderer mark themselves
      // suspended.
      notifyActivity();

      if(item.isBeamContent()){
         String bookmark = item.getName();
         ImageCache2 data = item.getMetadata();
         String AlbumArtUri = null;
         // Lowercase keys match the ones addMetadataItem reads back, for example "albumArtURI" and
         // "duration". The "class" value is chosen from the queue type, not from the item.
         HashMap<String, String> item_data = new HashMap<String, String>();
         if(data != null){
            item_data.put("title",data.getValue(Enums.Metadata.TITLE.toString()));
            item_data.put("artist",data.getValue(Enums.Metadata.ARTIST.toString()));
            Enums.QueueType type = queueType;
            switch(type){
               case PHOTOS:
                  item_data.put("class","photo");
                  break;
               case VIDEOS:
                  item_data.put("class","video");
                  break;
               case MUSIC:
                  item_data.put("class","audio");
                  break;
               default:
                  item_data.put("class","Unknown");
                  break;
            }
            item_data.put("album",data.getValue(Enums.Metadata.ALBUM.toString()));
            item_data.put("genre",data.getValue(Enums.Metadata.GENRE.toString()));
            item_data.put("date",data.getValue(Enums.Metadata.DATE.toString()));
            item_data.put("duration",data.getValue(Enums.Metadata.RESOURCE_DURATION.toString()));

            AlbumArtUri = data.getValue(Enums.Metadata.ALBUMARTURI.toString());
            item_data.put("albumArtURI",AlbumArtUri);
            item_data.put("AlbumArtURI.Count",data.getValue(Enums.Metadata.ALBUMARTURI_COUNT.toString()));

         }

         success = addMetadataItem(bookmark, item_data);
      }
      else{
         boolean added = false;
         // An empty mirror means the native queue is cleared too, so both start empty.
         if(queueItems.size() == 0){
            clearQueueNative();
         }
         // Works out the mirror position. With count 4, index 2 gives cursor 2, while index 7 or
         // Integer.MAX_VALUE gives cursor 4, which is an append.
         final int count = queueItems.size();
         if(Integer.MAX_VALUE != index && index < count){
            cursor = index;
         }
         else{
            cursor = count > 0 ? count : 0;
         }

         // Moves the native cursor to the last item before the native add. If that move fails, the
         // cursor falls back to count-1.
         if(!goToIndex((count > 0 ? (count-1) : 0))){
            cursor = (count -1);
            goToIndex(cursor);
         }

         // May record this item as the pending bookmark that autoplay will start.
         updatePlaying(item);

         //add the item to the queue
         if(Integer.MAX_VALUE == index){
            if(!queueItems.contains(item)){
               added = queueItems.add(item);
            }
            if(added){
               Log.d("Queue", "Item added to internal queue list");
            }
         }
         else{
            try{
               if(!queueItems.contains(item)){
                  queueItems.add(cursor, item);
               }
               Log.d("Queue", "inserted playlist item at position "+cursor);
               added = true;

            }
            catch(IndexOutOfBoundsException t){
               Log.e("Queue", "Cannot insert playlist item at position "+cursor);

               cursor = (count -1);
               goToIndex(cursor);
               if(!queueItems.contains(item)){
                  queueItems.add(item);
               }
               added = false;
            }
         }

         // Records the first position the item was given. Later re-adds keep that original order
         // value.
         if(item.getIndex() == -1){//first time
            item.setIndex(cursor);
            Log.v("Queue", "storing original order "+cursor);
         }

         int result = 0;
         result = tm_dmr_cp_j.tm_queue_add_bookmark_jni(contextHandle.Value, item.getName());
         Thread.yield();

         Log.d("Queue", "result = "+result+"  tm_queue_add_bookmark_jni(context:="+contextHandle.Value+" bookmark:= "+item.getName());

         // On success, a positional insert also calls moveItem(cursor) to line the native order up
         // with the mirror. The item is then marked selected so that requeuePending skips it
         // later.
         if(result == 0){
            if(!item.isSelected()){
               if(Integer.MAX_VALUE != index){
                  if(added){
                     moveItem(cursor);
                  }
               }
               item.setSelected(true);
               success = true;
            }
         }
         else{
            Log.e("Queue", "Unable to add bookmark to queue");
            //remove item from internal queue if it is there.
            if(queueItems.contains(item)){
               queueItems.remove(item);
            }
            Log.e("Queue", "Removed item from internal queue list.");
         }
      }
      return success;
   }
   /**
    * While suspended, this clears the native queue and re-adds every item. Otherwise it re-adds
    * only items not yet selected. An exception stops the loop early. suspended is cleared in every
    * case.
    */
   private void requeuePending(ArrayList<RendererItem> items){
      Iterator<RendererItem> iter =  items.iterator();
      try{
         if(suspended){
            clearQueueNative();
         }
         while(iter.hasNext()){
            RendererItem i = iter.next();
            if(!i.isSelected() || suspended){
               enqueueItem(i,Integer.MAX_VALUE);
            }
         }
      }
      catch (Exception e){
         Log.e("Queue", "Failed to Queue Item.  "+e.getLocalizedMessage());
      }
      suspended = false;
   }

   /**
    * Returns the first case-insensitive match or null. A null bookmark matches nothing.
    */
   public final RendererItem findItem(String bookmark){
      Iterator<RendererItem> iter = queueItems.iterator();
      try{
         while(iter.hasNext()){
            RendererItem item = iter.next();
            if(item.getName().equalsIgnoreCase(bookmark)){
               return item;
            }
         }
      }
      catch (Exception e){
         Log.e("Queue", "Failed to find Item");
      }
      return null;
   }

   public final boolean isSuspended(){
      return suspended;
   }

   /**
    * Does nothing until setRegistry has been called. The event names this renderer and queue type,
    * so onEvent in this same object ignores it.
    */
   private void notifyActivity(){
      if(registry != null){
         Log.v("Queue", "NotifyActivity for "+queueType);
         registry.dispatch(new RendererRegistry.RendererEvent(rendererName, queueType, 
               RendererRegistry.RendererRegistryCallbackType.ePlayActivity));
      }
   }

   /**
    * Same matching as findItem, but returns the position, or -1 when the bookmark is absent or the
    * scan fails.
    */
   public final int indexOfItem(String bookmark){
      int index = -1;
      try{
         for(int i =0; i < queueItems.size(); i++){
            if(queueItems.get(i).getName().equalsIgnoreCase(bookmark)){
               index = i;
               break;
            }
         }
      }
      catch (Exception e){
         Log.e("Queue", "Failed to find Item");
         index = -1;
      }
      return index;
   }


   /**
    * Empties only the mirror; the native queue keeps its items.
    */
   public final void clearLocalQueue(){
      queueItems.clear();
   }
   public final boolean clearQueue(){
      return clearQueueNative();
   }
   /**
    * Also cancels pending artwork preloads at once, before the clear runs on the processor thread.
    */
   public final boolean clearQueueAsync(){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_CLEAR_QUEUE, 0, null, null));
      Thread t = new Thread(commandProcessor);
      t.start();
      eventNotifier.cancelAll();
      return success;
   }

   /**
    * Stops playback before clearing and ignores the stop result. The result reports only the
    * clear. On success the cached state becomes NO_MEDIA_PRESENT.
    */
   private  boolean clearQueueNative(){
      boolean bResult = true;
      stopNative();

      Log.d("Queue", "clearingQ");

      int res = tm_dmr_cp_j.tm_queue_clear_jni(contextHandle.Value);
      Log.d("Queue", "Renderer Queue Cleared OK="+(res == 0)+"with code "+res);
      if(res == 0){
         playerState.playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
      }
      if(res == 0)
         bResult = true;
      else
         bResult = false;
      return bResult;
   }

   /**
    * Runs the deletion on the caller's thread and returns deleteIndex's result.
    */
   public final boolean deleteItemAt(int index){
      return (deleteIndex(index));
   }
   public final boolean deleteItem(String name) throws NMCException{
      try {
         deleteIndex(indexOfItem(name));
      }
      catch (Exception e)
      {
      }
      return false;
   }
   /**
    * The bookmark is turned into an index when the request is made. The queued command deletes
    * whatever sits at that position when it runs.
    */
   public final boolean deleteItemAsync(String name) throws NMCException{
      try {
         int index = indexOfItem(name);

         if(index >= 0 && index < queueItems.size()){
            commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_DELETE_QUEUE, index, null, null));
            Thread t = new Thread(commandProcessor);
            t.start();
         }
         else{
            Log.e("Queue", "Request to Remove invalid index.  index="+index+"  mQueue.size()="+queueItems.size());
         }
      }
      catch (Exception e)
      {
      }
      return false;
   }

   /**
    * Stops playback first if the item to delete is the one playing. It then moves the native
    * cursor to the item, removes it from the mirror, deletes the native current item and moves the
    * cursor back to the old play index. Playback restarts only when the deleted item was playing
    * and the cached state is still PLAYING.
    */
   private boolean deleteIndex(int index){
      boolean result = false;
      int initIndex = getPlayIndex();
      boolean wasRemover = false;
      if(initIndex == index){
         stopNative();
         wasRemover = true;
      }
      if(index == -1 || goToIndex(index)){
         RendererItem item = queueItems.remove(index);
         if(item != null){
            Log.d("Queue", "Item removed from internal queue list");
         }
         result = tm_dmr_cp_j.tm_queue_delete_item_jni(contextHandle.Value) == 0;
         boolean check = goToIndex(initIndex);

         if(check && wasRemover){
            if(playerState.playState == RendererPlayState.RENDERER_PLAYING){
               playNative();
            }
         }
      }
      return result;
   }

   /**
    * On success it refreshes the cached play index from the renderer, since the move can change
    * it.
    */
   public final boolean moveItem(int index){
      boolean result = false;
      int res = tm_dmr_cp_j.tm_queue_move_to_jni(contextHandle.Value, index);
      if(res == 0){
         getPlayIndex();
         result = true;
      }
      return result;
   }

   /**
    * A processor thread is started only when the command was added.
    */
   public final boolean addMetadataQueueAsync(String metadataXML){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_ADD_METADATA_QUEUE, 0, metadataXML, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean addMetadataQueueNow(String metadataXML){
      return addMetadataItem(metadataXML,null);
   }
   public final boolean addMetadataMap(String bookmark, HashMap<String,String> item_data){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_ADD_METADATA_QUEUE, 0, bookmark, item_data));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }

   public final boolean addMetadataMapNow(String bookmark, HashMap<String,String> item_data){
      return addMetadataItem(bookmark,item_data);
   }

   /**
    * Adds one item whose identity is a bookmark string and whose data comes from a map or from the
    * bookmark itself. An item already in the mirror is reused; otherwise a new beam-content item
    * is built. The native cursor is moved to the last item before the native add. A failed native
    * add takes a new item out of the mirror again.
    */
   private boolean addMetadataItem(String bookmark, HashMap<String,String> item_data){
      int result = 0;
      String itemId = null;
      boolean itemIsNew = false;
      // The lookup uses the bookmark as given, while a new item stores the unescaped form.
      RendererItem item = this.findItem(bookmark);
      String newbookmark = bookmark;
      // XML entities are replaced with their characters; "&amp;" is replaced last so that text
      // like "&amp;lt;" becomes "&lt;" rather than "<".
      if(bookmark != null && bookmark.contains("&")){
         newbookmark = bookmark.replace("&quot;","\"").replace("&apos;", "'").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
      }
      Log.d("Queue", "Xml unescaped URI = "+newbookmark);
      if(item == null){
         ImageCache2 data = null;
         if(item_data != null){
            HashMap<String, String> xml_data = new HashMap<String, String>();
            xml_data.put("Title", item_data.get("title"));
            xml_data.put("Artist", item_data.get("artist"));

            // The class string is matched by substring, in order: "photo", "music", "audio",
            // "video". For example, "object.item.audioItem.musicTrack" contains "music" and
            // becomes AUDIO; a null class becomes UNKNOWN.
            String objectType = item_data.get("class");
            if(objectType == null){
               xml_data.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());
            }
            else{
               if(objectType.contains("photo")){
                  xml_data.put("ObjectType", Enums.ObjectType.IMAGE.toString());
               }
               else if(objectType.contains("music")){
                  xml_data.put("ObjectType", Enums.ObjectType.AUDIO.toString());
               }
               else if(objectType.contains("audio")){
                  xml_data.put("ObjectType", Enums.ObjectType.AUDIO.toString());             
               }
               else if(objectType.contains("video")){
                  xml_data.put("ObjectType", Enums.ObjectType.VIDEO.toString());
               }
               else{
                  xml_data.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());
               }
            }
            xml_data.put("nmc:bookmark", item_data.get("nmc:bookmark"));
            xml_data.put("Album",item_data.get("album"));
            xml_data.put("Genre",item_data.get("genre"));
            xml_data.put("Date",item_data.get("date"));
            xml_data.put("Resource@Duration",item_data.get("duration"));
            xml_data.put("AlbumArtURI", item_data.get("albumArtURI"));
            xml_data.put("AlbumArtURI.Count", "1");
            data = new ImageCache2(xml_data);
            data.setValue("nmc:icon", item_data.get("albumArtURI"));
         }
         if(data == null){
            String title = newbookmark.substring(newbookmark.lastIndexOf('/')+1);
            title = Uri.decode(title);

            data = new ImageCache2(null);
            data.putValue("Title", title);
            data.putValue("nmc:bookmark", newbookmark);
            data.putValue("nmc:icon", "nmc:icon");  
         }
         // Marks the item as beam content. When requeuePending re-adds it, enqueueItem sends it
         // back through this method rather than through the bookmark path.
         data.putValue(Enums.Metadata.ISBEAMCONTENT.toString(), "true");
         item = commandQueue.new RendererItem(newbookmark, data);
         item.setBeamContent();
         itemIsNew = true;
      }
      try{
         // Attaches here because the Now variants can call this method before any attach has
         // succeeded.
         if(!contextReady){
            contextReady = attachRenderer();
         }
         Log.d("Queue", "AddMetadataToQueue "+item.getName()+" context= "+contextHandle.Value);
         final int count = queueItems.size();
         if(count > 0){
            goToIndex((count -1));
         }
         else{
            goToIndex(0);
         }
      }
      catch(Throwable e){
         Log.e("Queue", "Add metadata failed with "+e.getMessage());
         return false;
      }

      updatePlaying(item);
      // The item is marked selected before the native add, so requeuePending does not queue it a
      // second time.
      item.setSelected(true);

      if(itemIsNew){
         queueItems.add(item);
      }


      if(item_data != null){
         Log.v("Queue", "Adding custom metadata: "+item_data.toString());

         tm_string_class_j pItemId = new tm_string_class_j("");
         tm_string_class_j pDidlMetadata = new tm_string_class_j("");

         // The duration is converted to milliseconds. For example, "00:03:25" is 205 seconds,
         // which gives 205000.
         int duration_ms = TimeUtils.parseDuration(item_data.get("duration")) * 1000;

         result = tm_dmr_cp_j.tm_dmrcp_create_metadata_jni(contextHandle.Value, item_data.get("title"), null, duration_ms, 
               item_data.get("artist"), item_data.get("album"), item_data.get("genre"), null, item_data.get("albumArtURI"), item_data.get("date"), null, pItemId, pDidlMetadata);
         if(result == 0){
            itemId = pItemId.Value;
         }
      }
      // itemId stays null when no map was given or metadata creation failed. The item's name is
      // passed twice, in the last two argument positions.
      final int res = tm_dmr_cp_j.tm_queue_add_metadata_jni(contextHandle.Value, itemId, item.getName(), item.getName());
      Thread.yield();
      if(res != 0){
         Log.e("Queue", "add to render queue failed with "+res);
         tm_nmc_common_j.castBoolReturn(res);
         int i = indexOfItem(item.getName());
         //remove item we just added to internal queue as it wound up being no good.
         if(-1 != i ){
            queueItems.remove(i);
            Log.e("Queue", "Removed item from internal queue list.");
         }
      }
      else{
         Log.d("Queue", "added "+item.getName()+" to Q");
         int i = indexOfItem(item.getName());
         // Overwrites the item's metadata fields with the track info the renderer now reports for
         // its current queue item.
         checkAddMetadata(i, true);
         return true;
      }
      return false;
   }

   public final int getResumeIndex(){
      return playerState.resumeIndex;
   }
   public final void setResumeIndex(int idx){
      playerState.resumeIndex = idx;
   }

   public final String getResumeBookmark(){
      return playerState.resumeBookmark;
   }
   public final void setResumeBookmark(String bmk){
      playerState.resumeBookmark = bmk;
   }

   /**
    * Runs only when a resume index or bookmark is set. If the renderer reports seek capabilities
    * above 0, a seek is queued: by bookmark time if one is set, otherwise by percent, using
    * resumeIndex as the percent. Without seek support, the muted volume is restored at once. Both
    * resume fields are then cleared so the resume happens once.
    */
   public final void restoreResume(){
      if((playerState.resumeIndex > 0) || (playerState.resumeBookmark != null)){
         int seekCaps = getSeekCapabilities();
         if(seekCaps > 0){
            if(playerState.resumeBookmark != null){
               seekTimeAsync(playerState.resumeBookmark);
            }
            else{
               seekPercentAsync(playerState.resumeIndex);
            }
         }
         else{
            if(savedVolume != -1){
               setVolume(savedVolume);
               savedVolume = -1;
            }
         }

         playerState.resumeIndex = -1;
         playerState.resumeBookmark = null;
      }
   }

   /**
    * Wall-clock milliseconds of the last real state query. A value of 0 makes the next estimate
    * stale, which forces a query; seeks and stop events reset it for that purpose.
    */
   private long lastPositionTime = 0;

   public final String getElapsedTime(){
      // Estimates elapsed time as seconds since the last renderer query (while playing) plus the
      // last reported position; for example 4 s after a report of "00:01:30" this gives 94. When
      // more than 10 s have passed since that query a fresh play state is requested and the last
      // reported time is returned instead.
      int elapsed = (playerState.playState == RendererPlayState.RENDERER_PLAYING ? (int) (((System.currentTimeMillis() - lastPositionTime)/1000)) : 0);
      int time = elapsed + TimeUtils.parseDuration(playerState.currentTime);
      if(elapsed > 10){
         requestPlayState();
         return playerState.currentTime;
      }
      return TimeUtils.formatDuration(time);
   }

   public final String getDuration(){
      return playerState.currentDuration;
   }

   /**
    * Offset and length are wall-clock stamps: queueCallback sets the offset at PLAYING and the
    * length at STOPPED. Starting at T and stopping at T+180000 gives 180000. While length minus
    * offset is negative and the state is PLAYING, now minus offset is used instead. Returns -1 for
    * an index out of range.
    */
   public final long getItemDuration(int index){
      if(queueItems.size() > 0){
         if(index >= 0 && index < queueItems.size()){
            RendererItem item = queueItems.get(index);
            if(item != null){
               long duration = item.getLength() - item.getOffset();
               if(duration < 0 && playerState.playState == RendererPlayState.RENDERER_PLAYING){
                  duration = System.currentTimeMillis() - item.getOffset();
               }
               return duration;
            }
         }
      }
      return -1;
   }

   /**
    * Posts a timeout of 10 s plus 1 s per item; for example, 5 items gives 15000 ms. The timeout
    * reports SERVER_COM_TIMEOUT unless ExportObserver cancels it first. The worker looper must be
    * running, because handler is dereferenced here.
    */
   public final boolean exportQueue(String playlistName, final String sessionId, final Observer observer){
      exportName = playlistName;
      exportTimeoutTask = new Runnable(){
         @Override
         public void run(){
            Log.d("Queue", "Server communication timed out !");
            observer.update(null, new TransferQueueStatus(true, TransferQueueStatus.TransferStatusCode.SERVER_COM_TIMEOUT, "Server communication timed out !", null));
         }
      };
      int i = queueItems.size();
      workerThread.handler.postDelayed(exportTimeoutTask, 10000 + (i * 1000) );

      boolean success =  commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_EXPORT_QUEUE, 0, sessionId, observer));
      Thread t = new Thread(commandProcessor);
      t.start();
      return success;
   }

   public final boolean exportQueueNow(String playlistName, final String sessionId, final Observer observer){
      exportName = playlistName;
      return runExport(sessionId, observer);
   }
   /**
    * Re-adds pending items first, so the native queue holds everything being exported.
    * Notifications are chained: PlaylistTransfer reports to ExportObserver, which relays to the
    * caller's observer. A native export failure is reported straight to the caller.
    */
   private boolean runExport(final String sessionId, final Observer observer){
      boolean success = false;
      notifyActivity();
      requeuePending(queueItems);
      ExportObserver expObserver = this.new ExportObserver(exportName, sessionId);
      expObserver.addObserver(observer);
      PlaylistTransfer transfer = new PlaylistTransfer();	
      transfer.addObserver(expObserver);
      int retcode = tm_dmr_cp_j.tm_dmrcp_export_queue_j(contextHandle.Value, 0, transfer);
      if(!tm_nmc_common_j.castBoolReturn(retcode)){
         Log.e("Queue", "OnExportQueue error: " + Integer.toString(retcode));
         observer.update(null, new TransferQueueStatus(
               true, 
               TransferQueueStatus.TransferStatusCode.PLAYLIST_SAVE_FAILED, 
               "save playlist failed", 
               null));
      }
      else{
         success = true;
      }
      return success;
   }

   /**
    * Works in two phases. The first update reports the export of the queue and triggers the upload
    * to the server. The next update reports the upload and is relayed to the caller, after which
    * this observer detaches.
    */
   private final class ExportObserver extends Observable implements Observer {

      private String playlistName;
      private String sessionId;
      private boolean first = true;

      ExportObserver(final String name, final String id) {
         // Null values become empty strings, and double quotes are stripped from the session id
         // before it is used in the upload.
         playlistName = name == null ? "" : name;
         sessionId = id == null ? "" : id;
         sessionId = sessionId.replace("\"", "");
      }

      @Override
      public final void update(Observable observable, Object data) {

         if(!(data instanceof TransferQueueStatus) || !(observable instanceof PlaylistTransfer)){
            Log.e("Queue", "Callback from unknown Observable: " + observable.toString());
            notifyError(TransferQueueStatus.TransferStatusCode.PLAYLIST_SAVE_FAILED, "save playlist failed");
            observable.deleteObserver(this);
         }
         TransferQueueStatus status = (TransferQueueStatus)data;
         PlaylistTransfer transfer = (PlaylistTransfer)observable;

         if(first){
            first = false;
            if(!status.mErrorOccured){				
               int nUpload_type;
               Enums.QueueType q = getQueueType();
               // Maps the queue type to the numeric upload type that the upload call expects.
               switch(q){
                  case MUSIC:
                     nUpload_type = 1;
                     break;
                  case VIDEOS:
                     nUpload_type = 4;	
                     break;
                  case PHOTOS:
                     nUpload_type = 2;		
                     break;
                  default:
                     nUpload_type  = 8;
                     break;
               }

               String oname = this.playlistName;
               String oid = this.sessionId;

               int nResult = -1;

               //Now upload the playlist
               try{
                  ServerContext server = new ServerContext();
                  // The server context is pointed at the bookmark given as the playlist name
                  // before uploading.
                  server.goToBookmark(oname, false);

                  nResult = tm_dms_cp_j.tm_dmscp_upload_playlist_jni(server.getHandle(), transfer, oid, nUpload_type, 0, 4096, 0, null); 
                  if(!tm_nmc_common_j.castBoolReturn(nResult)){
                     Log.e("Queue", "uploadToServer error: " + Integer.toString(nResult));
                     notifyError(TransferQueueStatus.TransferStatusCode.PLAYLIST_UPLOAD_FAILED, "upload error"); 
                  }
               }
               catch(NMCException e){	
                  Log.e("Queue", "uploadToServer exception: " + e.toString());
                  notifyError(TransferQueueStatus.TransferStatusCode.PLAYLIST_UPLOAD_FAILED, "upload error");
               }
            }	
            else{
               Log.e("Queue", "Could not download playlist- aborting due to error: " + status.mStatusCode);
               notifyError(status.mStatusCode, status.mMessage);
               observable.deleteObserver(this);
            }	
         }
         else{
            if(status.mErrorOccured){
               Log.e("Queue", "Could not upload playlist- aborting due to error: " + status.mStatusCode);
            }
            observable.deleteObserver(this);
            setChanged();
            notifyQueueListeners(data);
         }

      }
      /**
       * Cancels the export timeout before notifying, so the caller does not also receive
       * SERVER_COM_TIMEOUT.
       */
      private void notifyQueueListeners(Object obj){
         if(exportTimeoutTask != null){
            workerThread.handler.removeCallbacks(exportTimeoutTask);
            exportTimeoutTask = null;
         }
         notifyObservers(obj);
      }
      private void notifyError(TransferQueueStatus.TransferStatusCode code, String message){
         setChanged();
         notifyQueueListeners(new TransferQueueStatus(true, code, message, null));
      }
   }

   public final boolean pauseAsync(){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_PAUSE, 0, null, null));
      Thread t = new Thread(commandProcessor);
      t.start();
      return success;
   }

   public final boolean pauseNow(){
      return pauseNative();
   }

   /**
    * Pause and resume use the same native call: false here pauses and true in resumeNative
    * resumes. A nonzero result or an exception gives false.
    */
   private boolean pauseNative(){
      boolean bResult = false;

      try{
         int res = tm_dmr_cp_j.tm_dmrcp_pause_jni(contextHandle.Value, false);
         if(res == 0)
            bResult = true;
         else
            bResult = false;
         Log.d("Queue", "Renderer Queue Paused OK="+bResult);

      }
      catch(Exception e){
         bResult = false;
      }
      return bResult;
   }
   public final boolean resumeAsync(){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_RESUME, 0, null, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean resumeNow(){
      return resumeNative();
   }
   private boolean resumeNative(){
      boolean bResult = false;
      try{
         int res = tm_dmr_cp_j.tm_dmrcp_pause_jni(contextHandle.Value, true);
         if(res == 0)
            bResult = true;
         else
            bResult = false;
         Log.d("Queue", "Renderer Queue Resumed OK="+bResult);
      }
      catch(Exception e){
         bResult = false;
      }
      return bResult;
   }
   public final boolean stopAsync(){
      boolean success = false;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_STOP, 0, null, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean stopNow(){
      return stopNative();
   }
   private boolean stopNative(){
      boolean btest = false;
      try{
         int res = tm_dmr_cp_j.tm_dmrcp_stop_jni(contextHandle.Value);
         if(res == 0)
            btest = true;
         else
            btest = false;
         Log.d("Queue", "Renderer Queue Stopped OK="+btest);
      }
      catch(Exception e){
         btest = false;
      }
      return btest;
   }

   public final boolean skipAsync(int direction){
      boolean success = false;

      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_PLAY_SKIP, direction, null, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean skipNow(int direction){
      return skipNative(direction);
   }
   /**
    * Re-adds pending items before skipping. The direction is passed to the native queue unchanged,
    * and the two output values it fills are not used.
    */
   private boolean skipNative(int direction){

      notifyActivity();
      requeuePending(queueItems);

      tm_int32_class_j ph1 = new tm_int32_class_j(0);
      tm_int32_class_j ph2 = new tm_int32_class_j(0);

      return tm_dmr_cp_j.tm_queue_skip_jni(contextHandle.Value, direction, ph1, ph2)  == 0;
   }

   /**
    * The cached state is set to TRANSITIONING at once, so readers see pending playback before the
    * command runs.
    */
   public final boolean playAsync(){
      playerState.playState = RendererPlayState.RENDERER_TRANSITIONING;
      boolean success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_PLAY, 0, null, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean playNow(){
      return playNative();
   }
   /**
    * Returns false without calling the renderer when the mirror is empty. It plays only if the
    * current queue item reports "Supported" as "true", and sets playError to match. On failure the
    * cached state is refreshed from the renderer.
    */
   private boolean playNative(){
      int res = 0;
      boolean btest = false;
      try{
         Log.d("Queue", "OnPlay() QueueType="+queueType.toString());
         if(queueItems.size() > 0){
            playerState.playState = RendererPlayState.RENDERER_TRANSITIONING;
            tm_string_class_j pStr = new tm_string_class_j("");
            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Supported", 0, pStr);
            if(pStr.Value.equalsIgnoreCase("true")){
               res = tm_dmr_cp_j.tm_dmrcp_play_jni(contextHandle.Value, playMode);
               Log.d("Queue", " PLAY REQUEST result = " +res+"  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, tm_dmr_cp_j.PLAY_NORMAL);");
               if(res == 0){
                  btest = true;
               }
               else{
                  btest = false;
               } 
               playError = RendererQueueError.ERROR_PLAY_FAILED;
            }
            else{
               Log.e("Queue", "PLAY REQUEST format not supported.");
               playError = RendererQueueError.ERROR_FORMAT_NOT_SUPPORTED;
               btest = false;
            }
            if(!btest){
               playerState.playState = this.fetchPlayState().state;
            }
         }
      }
      catch (Exception e){
         Log.e("Queue", " PLAY REQUEST result = EXCEPTION  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, tm_dmr_cp_j.PLAY_NORMAL);");
         btest = false;
      }
      return btest;
   }
   /**
    * The index is checked against the mirror when the request is made. An out-of-range index is
    * logged and returns false.
    */
   public final boolean playIndexAsync(int index){
      boolean success = false;
      if(index >= 0 && index < queueItems.size()){
         Log.v("Queue", " Send play command");
         playerState.playState = RendererPlayState.RENDERER_TRANSITIONING;
         success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_PLAY_INDEX, index, null, null));
         if(success){
            Thread t = new Thread(commandProcessor);
            t.start();
         }
      }
      else{
         Log.e("Queue", "Request to Play invalid index.  index="+index+"  mQueue.size()="+queueItems.size());
      }
      return success;
   }
   public final boolean playIndexNow(int index){
      return playIndexNative(index);
   }
   /**
    * Re-adds pending items, then plays the given mirror index under the context lock. The lock is
    * reentrant, so calling this from commandProcessor, which already holds it, does not block.
    * When bit 2 of playMode is set, it clears bit 2 of the extra mode and sets the main mode to 0
    * just for the play call, then restores both.
    */
   private boolean playIndexNative(int index){      
      notifyActivity();
      requeuePending(queueItems);
      synchronized(contextHandle){
         try{
            boolean tst = false;
            if(index >= 0 && index < queueItems.size()){
               if(goToIndex(index)){
                  int currentPlayMode = playModeMain;
                  int currentPlayModeExtra = playModeExtra;
                  if((playMode & 2) == 2){
                     playModeExtra = currentPlayModeExtra & ~2;
                     this.setPlayModeMain(0);
                  }
                  tst = playNative();
                  // Restores and resends the mode only when it was changed. For example, with main
                  // 2 and extra 0, playMode is 0 during play and 2 again afterwards.
                  if(currentPlayMode != playModeMain || currentPlayModeExtra != playModeExtra){
                     playModeExtra = currentPlayModeExtra;
                     setPlayModeMain(currentPlayMode);
                  }      
               }
               else{
                  Log.e("Queue", "Unable to go to play index");
               }
            }
            else{
               Log.e("Queue", "Request to Play invalid index.  index="+index+"  mQueue.size()="+queueItems.size());
            }
            return tst;
         }
         catch(Exception e){

         }
         return false;
      }
   }

   public final boolean playBookmarkAsync(String bookmark){
      playerState.playState = RendererPlayState.RENDERER_TRANSITIONING;
      boolean success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_PLAY_BOOKMARK, 0, bookmark, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean playBookmarkNow(String bookmark){
      return playBookmarkNative(bookmark);
   }
   /**
    * A beam-content item found in the mirror is played by its mirror index. Any other bookmark is
    * located in the native queue and played there with the same temporary play-mode change as
    * playIndexNative.
    */
   private boolean playBookmarkNative(String bookmark){

      notifyActivity();
      requeuePending(queueItems);

      boolean result = false;
      try{
         RendererItem i = findItem(bookmark);
         if(i != null && i.isBeamContent()){
            int index = indexOfItem(i.getName());
            result = playIndexNative(index);            
         }
         else if(goToBookmark(bookmark)){
            int currentPlayMode = playModeMain;
            int currentPlayModeExtra = playModeExtra;
            if((playMode & 2) == 2){
               playModeExtra = currentPlayModeExtra & ~2;
               this.setPlayModeMain(0);
            }
            result = playNative();
            if(currentPlayMode != playModeMain || currentPlayModeExtra != playModeExtra){
               playModeExtra = currentPlayModeExtra;
               setPlayModeMain(currentPlayMode);
            }      
         }
      }
      catch(Exception e){
         result = false;
      }
      return result;
   }

   /**
    * Asks the renderer for the play index and the remaining count and caches both. If the query
    * fails, it returns the last cached index, which is -1 before any success.
    */
   public final int getPlayIndex(){
      tm_int32_class_j pIndex = new tm_int32_class_j(0);
      tm_int32_class_j pRemain = new tm_int32_class_j(0);
      try{
         int result = tm_dmr_cp_j.tm_queue_get_playindex_jni(contextHandle.Value, pIndex, pRemain);
         if(result == 0){
            playerState.playIndex = pIndex.Value;
            lastRemaining = pRemain.Value;
         }
      }
      catch(Exception e){

      }
      return playerState.playIndex;
   }
   /**
    * Asks the renderer only while the cached index is negative.
    */
   public final int getCurrentIndex(){
      if(playerState.playIndex >= 0){
         return playerState.playIndex;
      }
      return getPlayIndex();
   }

   public final int getStoredIndex(){
      return playerState.playIndex;
   }

   public final int getQueueSize(){
      return queueItems.size();
   }
   /**
    * Refreshes queueCount from the renderer. On failure it returns the last count, which
    * queueCallback also adjusts on add and remove events.
    */
   private int fetchQueueCount(){
      tm_int32_class_j pCount = new tm_int32_class_j(0);
      try{
         int result = tm_dmr_cp_j.tm_queue_get_count_jni(contextHandle.Value, pCount);
         if(result == 0){
            queueCount = pCount.Value;
         }
      }
      catch(Exception e){

      }
      return queueCount;
   }
   /**
    * Returns "" when the current index has no mirror entry, for example -1 on an empty queue,
    * because the lookup exception is caught.
    */
   public final String getCurrentBookmark(){
      try{
         final int index = getCurrentIndex();
         RendererItem item = queueItems.get(index);
         if(item != null){
            return item.getName(); 
         }
      }
      catch(Exception e){
         Log.e("Queue", "Error retrieving current bookmark. "+e.getLocalizedMessage());
      }
      return "";
   }
   /**
    * Holds the context lock so that moving the native cursor does not interleave with a command
    * run.
    */
   public final boolean goToIndex(int i){
      boolean btest = false;
      Log.d("Queue", "GoIndex "+i);
      synchronized(contextHandle){
         try{
            btest = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_queue_go_index_jni(contextHandle.Value, i));
            Log.d("Queue", "tm_queue_go_index_jni("+i+") OK="+btest);
         }
         catch(Exception e){
            btest = false;
         }
      }
      return btest;
   }

   public final boolean goToBookmark(String currentBookmark){
      boolean btest = false;
      try{
         btest = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_queue_go_bookmark_jni(contextHandle.Value, currentBookmark));
      }
      catch(Exception e){

      }
      return btest;
   }

   public final RendererPlayState getPlayState(){
      return playerState.playState;
   }
   public final PlayStateInfo getPlayStateInfo(){
      return fetchPlayState();
   }

   /**
    * The result arrives later as a CALLBACK_PLAYSTATE event rather than as a return value.
    */
   public final void requestPlayState(){
      commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_GET_PLAYSTATE, 0, null, null));
      Thread t = new Thread(commandProcessor);
      t.start();
   }
   /**
    * Either extrapolates the position locally or queries the renderer, as the comment below
    * describes. A real query updates the cached state, time and duration and notifies the listener
    * about changes. The result is null if the renderer reports a state code that toPlayState does
    * not map.
    */
   private PlayStateInfo fetchPlayState(){
      PlayStateInfo info = null;
      int offset = (int)((System.currentTimeMillis() - lastPositionTime) / 1000);
      // While playing, within 10 seconds of the last renderer query the position is extrapolated
      // locally instead of calling the renderer; for example 3 s after "00:00:20" the stamp is
      // 23 s. A reported time of zero always forces a real query.
      if((playerState.playState == RendererPlayState.RENDERER_PLAYING) && (offset <= 10) && ((TimeUtils.parseDuration(playerState.currentTime) ) != 0)){

         offset += (TimeUtils.parseDuration(playerState.currentTime));
         String stamp = TimeUtils.formatDuration(offset);
         Log.v("Queue", "estimated time stamp "+stamp);
         if(listener != null){
            listener.onTimeChanged(stamp, playerState.currentDuration);
         }
         info = new PlayStateInfo(playerState.playState, stamp, playerState.currentDuration);

      }
      else{
         lastPositionTime = System.currentTimeMillis();

         tm_int32_class_j pState = new tm_int32_class_j(0);
         tm_string_class_j pTime = new tm_string_class_j("");
         tm_string_class_j pDuration = new tm_string_class_j("");

         int result = tm_dmr_cp_j.tm_dmrcp_get_state_jni(contextHandle.Value, pState, 0, pTime, 0, pDuration);		
         tm_nmc_common_j.castBoolReturn(result);
         try{
            RendererPlayState old = playerState.playState;
            RendererPlayState p = toPlayState(pState.Value);
            if(old != p){
               playerState.playState = p;
               if(listener != null){
                  listener.onPlayStateChanged(playerState.playIndex, playerState.playState);
               }
            }
            // String.matches treats the new time as a regular expression; times made only of
            // digits and colons compare as plain equality. A STOPPED state stores "00:00:00"
            // rather than the reported time.
            if(!playerState.currentTime.matches(pTime.Value)){
               if(p == RendererPlayState.RENDERER_STOPPED){
                  playerState.currentTime = "00:00:00";
               }
               else{
                  playerState.currentTime = pTime.Value;
               }
               playerState.currentDuration = pDuration.Value;
               if(listener != null){
                  listener.onTimeChanged(playerState.currentTime, pDuration.Value);
               }
            }
            Log.v("Queue", "dmr time stamp "+playerState.currentTime);

            info = new PlayStateInfo(p, pTime.Value, pDuration.Value);

         }
         catch(Exception e){

         }
      }
      return info;
   }

   /**
    * Reads all fields under the context lock, so the native current item cannot change between the
    * reads. pTemp is reset to "" before each call so that one field's value cannot leak into the
    * next.
    */
   private TrackInfo fetchTrackInfo(){
      TrackInfo info = null;
      try{
         synchronized(contextHandle){

            tm_string_class_j pTemp = new tm_string_class_j("");
            tm_int32_class_j pVal = new tm_int32_class_j(0);

            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Artist", 0, pTemp);
            String artist = pTemp.Value;
            pTemp.Value = "";
            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Album", 0, pTemp);
            String album = pTemp.Value;
            pTemp.Value = "";
            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Title", 0, pTemp);
            String title = pTemp.Value;
            pTemp.Value = "";
            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "AlbumArtURI", 0, pTemp);
            String artUri = pTemp.Value;
            Log.d("Queue", "AlbumArtURI="+pTemp.Value);
            pTemp.Value = "";
            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "ObjectType", 0, pTemp);
            String objectType = pTemp.Value;
            pTemp.Value = "";
            tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(contextHandle.Value, pVal);
            int volume = pVal.Value;
            pTemp.Value = "";
            tm_dmr_cp_j.tm_queue_get_bookmark_jni(contextHandle.Value, 8192, pTemp);
            String bookmark = pTemp.Value;
            Log.d("Queue", "bookmark="+pTemp.Value);
            info = new TrackInfo(artist, album, title, artUri, objectType, volume, bookmark);
         }
      }
      catch(Exception e){
         info = null;
      }

      return info;
   }
   /**
    * Reads the same seven keys as getQueueMetadata, but through tm_dmrcp_extract_metadata_jni
    * rather than tm_queue_extract_metadata_jni.
    */
   public final ImageCache2 getDmrMetadata(){
      tm_string_class_j value = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "Title", 0, 0, value);
      tm_string_class_j artist = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "Artist", 0, 0, artist);
      tm_string_class_j type = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "ObjectType", 0, 0, type);
      tm_string_class_j date = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "Date", 0, 0, date);
      tm_string_class_j size = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "Resource@Size", 0, 0, size);
      tm_string_class_j duration = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "Resource@Duration", 0, 0, duration);
      tm_string_class_j uri = new tm_string_class_j("");
      tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "AlbumArtURI", 0, 0, uri);
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("Title",value.Value);
      data.put("Artist",artist.Value);
      data.put("ObjectType",type.Value);
      data.put("Date",date.Value);
      data.put("Resource@Size",size.Value);
      data.put("Resource@Duration",duration.Value);
      data.put("AlbumArtURI",uri.Value);
      return(new ImageCache2(data));
   }
   public final ImageCache2 getQueueMetadata(){
      tm_string_class_j value = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Title", 0, value);
      tm_string_class_j artist = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Artist", 0, artist);
      tm_string_class_j type = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "ObjectType", 0, type);
      tm_string_class_j date = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Date", 0, date);
      tm_string_class_j size = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Resource@Size", 0, size);
      tm_string_class_j duration = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "Resource@Duration", 0, duration);
      tm_string_class_j uri = new tm_string_class_j("");
      tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHandle.Value, "AlbumArtURI", 0, uri);
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("Title",value.Value);
      data.put("Artist",artist.Value);
      data.put("ObjectType",type.Value);
      data.put("Date",date.Value);
      data.put("Resource@Size",size.Value);
      data.put("Resource@Duration",duration.Value);
      data.put("AlbumArtURI",uri.Value);
      return(new ImageCache2(data));
   }

   /**
    * Clears both the mirror and the native queue. It then keeps one beam-content item built from
    * the given metadata, without adding it to the native queue, and records and reports that
    * metadata.
    */
   public final boolean replaceQueueWith(ImageCache2 metadata){
      queueItems.clear();
      tm_dmr_cp_j.tm_queue_clear_jni(contextHandle.Value);
      RendererItem item = commandQueue.new RendererItem(metadata.getValue("nmc:bookmark"), metadata);
      item.setBeamContent();
      queueItems.add(item);
      playerState.metadata = metadata;
      if(listener != null){
         listener.onMetadataChanged(metadata);
      }
      return true;
   }
   public final ImageCache2 getLastMetadata(){
      return playerState.metadata;
   }

   /**
    * Changes only the mirror; the native queue is not touched.
    */
   public final boolean appendItem(ImageCache2 metadata){
      RendererItem item = commandQueue.new RendererItem(metadata.getValue("nmc:bookmark"), metadata);
      item.setBeamContent();
      queueItems.add(item);
      return true;
   }
   /**
    * A volume equal to the cached one returns true without a native call. The cache and
    * volumeChanged are updated only when the renderer accepts the new value.
    */
   public final boolean setVolume(int volume){
      boolean btest = true;
      try{
         if(volume != playerState.volume){
            btest = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_set_volume_percent_jni(contextHandle.Value, volume));
            if(btest){
               playerState.volume = volume;
               volumeChanged = true;
            }
         }
      }
      catch(Exception e){
         btest = false;
      }
      return btest;
   }
   /**
    * Caches the result; a failed call caches and returns 0.
    */
   public final int fetchVolume(){
      tm_int32_class_j pInt = new tm_int32_class_j(0);
      try{
         tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(contextHandle.Value, pInt);
      }
      catch(Exception e){
         pInt.Value = 0;
      }
      playerState.volume = pInt.Value;
      return pInt.Value;
   }

   /**
    * Returns the cached volume when it is known. Otherwise it returns 50 at once and fetches the
    * real value on a background thread, then reports it through onVolumeChanged.
    */
   public final int getVolume(){
      if(playerState.volume != -1){
         return playerState.volume;
      }
      else{
         Thread t = new Thread(){
            public void run(){
               playerState.volume = fetchVolume(); 
               if(listener != null){
                  listener.onVolumeChanged(playerState.volume);
               }
            }
         };
         t.start();
      }
      return 50;
   }
   /**
    * Returns 0 when the query throws. restoreResume treats 0 as no seek support.
    */
   public final int getSeekCapabilities(){
      tm_int32_class_j pCaps = new tm_int32_class_j(0);
      try{
         tm_dmr_cp_j.tm_dmrcp_get_seek_capabilities_jni(contextHandle.Value, pCaps);
      }
      catch(Exception e){
         pCaps.Value = 0;
      }
      return pCaps.Value;
   }
   public final boolean seekPercentAsync(int percent){
      boolean success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_SEEK, percent, null, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean seekPercentNow(int percent){
      return seekPercent(percent);
   }
   /**
    * Resets lastPositionTime so the next play-state read goes to the renderer. The volume muted
    * for a resume is restored whether or not the seek succeeded. A successful seek also resumes
    * playback if the cached state is paused.
    */
   private boolean seekPercent(int percent){
      lastPositionTime = 0;
      boolean btest = false;
      try{
         btest = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_seek_percent_jni(contextHandle.Value, percent));
         Log.d("Queue", "Seek request "+percent+"% OK="+btest);

         if(savedVolume != -1){
            setVolume(savedVolume);
            savedVolume = -1;
         }
         if(btest){
            if(playerState.playState == RendererPlayState.RENDERER_PAUSED_PLAYBACK){
               resumeNative();
            }
         }
      }
      catch(Exception e){
         btest = false;
         Log.e("Queue", "unable to seek.");
      }
      return btest;
   }

   public final boolean seekTimeAsync(String time){
      boolean success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_SEEK, 0, time, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean seekTimeNow(String time){
      return seekTime(time);
   }

   private boolean seekTime(String time){
      lastPositionTime = 0;
      boolean btest = false;
      try{
         // The lookup throws when no mirror item exists at the current index, which ends in the
         // catch and returns false without seeking.
         queueItems.get(getCurrentIndex());

         // The time is converted to milliseconds; "00:01:30" is 90 seconds, which gives 90000.
         long duration_ms = TimeUtils.parseDuration(time) * 1000;
         btest = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_seek_time_jni(contextHandle.Value, duration_ms));
         Log.d("Queue", "Seek request "+time+"% OK="+btest);

         if(savedVolume != -1){
            setVolume(savedVolume);
            savedVolume = -1;
         }
         if(btest){
            if(playerState.playState == RendererPlayState.RENDERER_PAUSED_PLAYBACK){
               resumeNative();
            }
         }

      }
      catch(Exception e){
         btest = false;
         Log.e("Queue", "unable to seek.");
      }
      return btest;
   }


   public final String getSlideshowDelay(){
      tm_string_class_j pString = new tm_string_class_j("");
      try{
         tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(contextHandle.Value, "DMRGetSlideshowDelay", 0, pString));
      }
      catch (Exception e){

      }
      return pString.Value;
   }
   public final boolean setSlideshowDelayAsync(String newValue){
      boolean success;
      success = commandQueue.getCommands().add(commandQueue.new QueuedCommand(QueueCmds.CMD_SET_SLIDESHOW_DELAY, 0, newValue, null));
      if(success){
         Thread t = new Thread(commandProcessor);
         t.start();
      }
      return success;
   }
   public final boolean setSlideshowDelayNow(String newValue){
      return setSlideshowDelay(newValue);
   }
   /**
    * Stops playback while the delay changes and then replays the index that was current before.
    * The delay travels as part of the command string, so "15" sends "DMRSetSlideshowDelay 15". An
    * empty queue skips both the stop and the replay.
    */
   private boolean setSlideshowDelay(String newValue){
      boolean result = false;
      tm_string_class_j pString = new tm_string_class_j("");
      try{
         int index = getCurrentIndex();
         int count = queueItems.size();
         if(count > 0){
            stopNative();
         }
         result = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(contextHandle.Value, "DMRSetSlideshowDelay " + newValue, 0, pString));
         Log.d("Queue", "onSetSlideShowInterval to "+newValue+" OK="+result);
         if(count > 0){
            playIndexNative(index);
         }
      }
      catch(Exception e){
         Log.e("Queue", "onSeltSlideShowInterval failed");
         result = false;
      }
      return result;
   }

   /**
    * playMode always holds the bitwise OR of the two parts, and each setter recomputes it and
    * pushes it to the renderer. For example, main 1 and extra 4 give 5.
    */
   private int playModeMain=0;
   private int playModeExtra=0;
   private int playMode = (playModeMain | playModeExtra);

   public final boolean setPlayModeMain(int mode){
      playModeMain = mode;
      playMode = (playModeMain | playModeExtra);
      tm_dmr_cp_j.tm_dmrcp_set_playmode_jni(contextHandle.Value, playMode);
      return true;
   }
   public final int getPlayMode(){
      return playMode;
   }
   public final boolean setPlayModeExtra(int mode){
      playModeExtra = mode;
      playMode = (playModeMain | playModeExtra);
      tm_dmr_cp_j.tm_dmrcp_set_playmode_jni(contextHandle.Value, playMode);
      return true;
   }
   public final int getPlayModeExtra(){
      return playModeExtra;
   }
   public final boolean clearPlayHistory(){
      boolean result = false;
      tm_string_class_j pString = new tm_string_class_j("");
      try{
         result = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(contextHandle.Value, "DMRClearPlayHistory", 0, pString));
      }
      catch(Exception e){
      }
      return result;
   }

   /**
    * Records the error for getLastError, dispatches a payload-free CALLBACK_ERROR event and passes
    * the error to the listener.
    */
   private void reportError(RendererQueueError error){
      lastError = error;
      commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_ERROR, null, null, null, null));
      if(listener != null){
         listener.onError2(error);
      }
   }
   public final RendererQueueError getLastError(){
      return lastError;
   }
   public final void setAutoPlay(boolean enable){
      autoPlay = enable;
   }
   public final boolean isAutoPlay(){
      return autoPlay;
   }
   /**
    * lastRemaining stores the remaining count from the latest play-index query or queue callback.
    * queueCount is refreshed by fetchQueueCount and adjusted by add and remove callbacks in
    * between.
    */
   private int lastRemaining = -1;
   private int queueCount = 0;
   /**
    * Decides whether the item becomes the pending bookmark for autoplay. Nothing changes when a
    * pending bookmark already exists or the first mirror item is selected. Beam content, and any
    * item on a non-local renderer, always qualify. On a local device, an item qualifies only with
    * metadata whose ObjectType is "Audio", or in a MUSIC queue.
    */
   private void updatePlaying(RendererItem item){
      boolean isPlaying = hasPendingBookmark();
      if(queueItems.size() != 0 && queueItems.get(0).isSelected()){
         isPlaying = true;
      }
      if(!isPlaying){
         if(!item.isBeamContent() && this.isLocalDevice()){
            ImageCache2 metadata = item.getMetadata();
            if(metadata != null){
               String objectType = metadata.getValue("ObjectType");
               if(objectType != null && objectType.equalsIgnoreCase("Audio")){
                  playerState.pendingBookmark = item.getName();
               }
               else if (queueType == Enums.QueueType.MUSIC){
                  playerState.pendingBookmark = item.getName();
               }
            }
         }
         else{
            playerState.pendingBookmark = item.getName();

         }
      }
   }


   /**
    * Only "DmrChangedStatus" events are checked. They count as errors when the renderer's
    * DmrPropStatus reads "ERROR_OCCURRED".
    */
   private boolean isErrorStatus(String metadata){
      boolean isErrorCall = false;
      if(metadata.equalsIgnoreCase("DmrChangedStatus")){
         tm_string_class_j value = new tm_string_class_j("");
         tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHandle.Value, "DmrPropStatus", 0, 0, value);
         String status = value.Value;
         if(status != null && status.equalsIgnoreCase("ERROR_OCCURRED")){
            isErrorCall = true;
         }
      }

      return isErrorCall;
   }

   /**
    * An index beyond the mirror is ignored. An item without metadata gets a new empty set and is
    * always overwritten. Fields come from the renderer's current queue item, and its album art is
    * then preloaded. Metadata is attached to the item only if it had none, and only then is the
    * item checked for autoplay.
    */
   private void checkAddMetadata(int index, boolean override){
      Log.d("Queue", "checkAddMetadata");
      if(index < queueItems.size()){
         RendererItem item = queueItems.get(index);
         if(item != null){
            ImageCache2 metadata = item.getMetadata();
            if(metadata == null){
               metadata = new ImageCache2(null);
               override = true;
            }
            TrackInfo trackInfo = fetchTrackInfo();
            if(trackInfo != null && metadata != null){
               if(override){
                  Log.d("Queue", "checkAddMetadata update");
                  metadata.putValue("Title", trackInfo.title);
                  metadata.putValue("Album", trackInfo.album);
                  metadata.putValue("Artist", trackInfo.artist);
                  metadata.putValue("nmc:icon", "nmc:icon");
                  metadata.putValue("ObjectType", trackInfo.objectType);
                  if(item.getName().equals(playerState.pendingBookmark)){
                     playerState.pendingBookmark = item.getName();
                  }
                  metadata.putValue("nmc:bookmark", item.getName());
                  try{
                     metadata.setValue("nmc:icon", trackInfo.albumArtUri);
                     eventNotifier.preload(metadata, "nmc:icon", iconWidth, iconHeight);
                  }
                  catch(Throwable t){
                     Log.e("Queue", "Unable to fetch bitmap. : "+t.getLocalizedMessage() );
                  }
               }
            }
            if(item.getMetadata() == null){
               item.setMetadata(metadata);
               updatePlaying(item);
            }
         }
      }
   }

   /**
    * Realigns the mirror with the native order by reading the bookmark at each native position and
    * moving the matching mirror item there. For example, native [B,A,C] and mirror [A,B,C]: at i=0
    * B is found at 1 and moved to 0, and A and C already match. The native cursor is then moved to
    * the index found for the old current bookmark.
    */
   private void resortCache(){
      try{
         int resetIndex = indexOfItem(getCurrentBookmark());
         int count = fetchQueueCount();
         for(int i = 0; i< count; i++){
            goToIndex(i);
            tm_string_class_j pBookmark = new tm_string_class_j("");
            tm_dmr_cp_j.tm_queue_get_bookmark_jni(contextHandle.Value, 8192, pBookmark);
            String bookmark = pBookmark.Value;
            int index = indexOfItem(bookmark);
            if(index >= 0 && index != i){
               Log.i("Queue", "Resorting to position "+i+".  bookmark "+bookmark);
               RendererItem item = queueItems.remove(index);
               if(i != count){
                  queueItems.add(i, item);
               }
               else{
                  queueItems.add(item);
               }
            }
         }
         goToIndex(resetIndex);
      }
      catch (Exception e){
         Log.e("Queue", "Error during resort cache.  "+e.getLocalizedMessage());
      }
   }
   /**
    * Null or an empty string both mean no pending bookmark.
    */
   private boolean hasPendingBookmark(){
      if(playerState.pendingBookmark != null && playerState.pendingBookmark.length() > 0){
         return true;
      }
      return false;
   }

   /**
    * Returns true when either side is null, or when any key of the new metadata is missing from
    * the old set or has a different value; the loop stops at the first such key. Metadata with no
    * keys also returns true, because the loop never runs.
    */
   private boolean isMetadataChanged(ImageCache2 item){
      boolean btest = true;
      final ImageCache2 old = playerState.lastMetadata;
      if(item == null || old == null){
         return btest;
      }
      for(String key : item.keys()){
         btest = true;
         if(old.contains(key) && old.getValue(key).equals(item.getValue(key))){
            btest = false;
         }
         else{
            break;
         }
      }
      return btest;
   }

   /**
    * Handles native queue events. Each mapped state updates the cached state and index, and the
    * event is dispatched as CALLBACK_QUEUE. An unmapped code makes toPlayState throw, so that
    * event is only logged. onPlayStateChanged fires only when the cached state actually changed.
    */
   @Override
   public final void queueCallback(int nContext, int nPlayState, int nPlayIndex, int nRemaining){
      RendererPlayState original = playerState.playState;
      lastRemaining = nRemaining;
      Log.d("Queue", "queueCallback>>> nContext: " + nContext + " nPlayState: " + nPlayState + " nPlayIndex: " + nPlayIndex +  " nRemaining: " + nRemaining);
      try{
         RendererPlayState p = toPlayState(nPlayState);
         if(p == RendererPlayState.RENDER_QUEUE_ITEM_ADDED){

            Log.d("Queue", "RENDER_QUEUE_ITEM_ADDED");
            queueCount++;
            checkAddMetadata(nPlayIndex, false);
            Log.d("Queue", "mIsAutoPlay is "+autoPlayEnabled);
            Log.d("Queue", "mIsAutoPlayPending is "+autoPlayPending);
            // Autoplay only starts when nothing is playing, autoPlay is on and a bookmark is
            // pending. With bit 2 of playMode set it plays the current item; otherwise it plays
            // the pending bookmark's mirror index and clears the pending bookmark.
            if(playerState.playState != RendererPlayState.RENDERER_PLAYING){
               playerState.playState = p;
               if(autoPlay && hasPendingBookmark()){
                  Log.d("Queue", "Automatic Play");
                  if((playMode & 2) == 2){
                     Log.d("Queue", "Automatic Play random item");
                     playAsync();
                  }
                  else{
                     int index = indexOfItem(playerState.pendingBookmark);
                     Log.d("Queue", "Automatic Play index = "+index);
                     if(index >= 0){
                        Log.d("Queue", "Automatic Play start playback.");
                        playerState.pendingBookmark = "";
                        playIndexAsync(index);
                     }
                  }
               }
            }
         }
         else if(p == RendererPlayState.RENDER_QUEUE_ITEM_REMOVED){
            Log.d("Queue", "RENDER_QUEUE_ITEM_REMOVED");
            queueCount--;
            playerState.playState = p;
         }
         else if(p == RendererPlayState.RENDERER_PLAYING){
            playerState.playState = p;
            playerState.playIndex = nPlayIndex;
            Log.d("Queue", "RENDERER_PLAYING");
            if(nPlayIndex >= 0 && nPlayIndex < queueItems.size()){
               if(queueItems.size() > 0){
                  RendererItem item = queueItems.get(nPlayIndex);
                  if(item != null){
                     // Stamps the wall-clock start time that getItemDuration subtracts.
                     item.setOffset(System.currentTimeMillis());
                     if(this.listener != null){
                        listener.onIndexChanged(nPlayIndex);
                     }
                  }
               }
            }
         }
         else if(p == RendererPlayState.RENDERER_STOPPED){
            playerState.playState = p;
            playerState.currentTime = "00:00:00";
            lastPositionTime = 0;
            Log.d("Queue", "RENDERER_STOPPED");
            if(nPlayIndex < queueItems.size() && nPlayIndex >= 0){
               RendererItem item = queueItems.get(nPlayIndex);
               if(item != null){
                  if(item.getOffset() > 0){
                     // A length is stamped only for items that actually started. An offset of 0
                     // means the item was never playing.
                     item.setLength(System.currentTimeMillis());
                  }
               }
            }
         }
         else if(p == RendererPlayState.RENDER_QUEUE_CLEARED){
            playerState.playState = p;
            Log.d("Queue", "RENDER_QUEUE_CLEARED");
         }
         else if(p == RendererPlayState.RENDERER_NO_MEDIA_PRESENT){
            playerState.playState = p;
            Log.d("Queue", "RENDERER_NO_MEDIA_PRESENT");
         }
         else if(p == RendererPlayState.RENDERER_PAUSED_PLAYBACK){
            playerState.playState = p;
            Log.d("Queue", "RENDERER_PAUSED_PLAYBACK");
         }
         else if(p == RendererPlayState.RENDER_QUEUE_SHUFFLED){
            Log.d("Queue", "RENDERER_QUEUE_SHUFFLED");
            resortCache();
         }
         else{
            Log.d("Queue", "state is "+p);
         }

         commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_QUEUE,
               null,
               new QueueCallbackInfo(toPlayState(nPlayState), 
                     nPlayState, nPlayIndex,nRemaining),
                     null,
                     null));
         if(original != playerState.playState && listener != null){
            listener.onPlayStateChanged(playerState.playIndex, playerState.playState);
         }
      }
      catch (Exception e){
         Log.e("Queue", "queueCallback Exception: context="+nContext+"  "+e.getLocalizedMessage());
      }
   }

   /**
    * Discovery events reset the context. A lost-contact event whose metadata equals this
    * renderer's name also reports ERROR_RENDERER_LOST. Other event codes use the same numbering as
    * toPlayState. Stop, play and pause first check whether the status is an error, and
    * TRANSITIONING starts any pending resume.
    */
   @Override
   public final void statusCallback(int nContext, int nRendererEvent, String strMetadata){
      Log.d("Queue", "statusCallback>>> nContext: " + nContext + " nRendererEvent: " + nRendererEvent + " strMetadata: " + strMetadata);
      RendererPlayState original = playerState.playState;
      // events with bit 0x4000 set come from renderer discovery
      if((nRendererEvent & 0x4000) == 16384){
         switch(nRendererEvent){
            case 16385:{
               Log.i("Queue", "NMC renderer status callback CONTACT_LOST. Context=" + nContext + " Metadata=" + strMetadata);
               onRendererListChanged();
               if(strMetadata != null && rendererName != null){
                  if(strMetadata.contentEquals(rendererName)){
                     reportError(RendererQueueError.ERROR_RENDERER_LOST);
                  }
               }
               break;
            }
            case 16386:{
               Log.i("Queue", "NMC renderer status callback DETECTED. Context=" + nContext + " Metadata=" + strMetadata);
               onRendererListChanged();
               break;
            }
            default:{
               break;
            }
         }
      }
      else{
         switch(nRendererEvent){
            case 0:{
               if(this.isErrorStatus(strMetadata)){
                  reportError(RendererQueueError.ERROR_STOP_FAILED);
               }
               else{
                  playerState.playState = RendererPlayState.RENDERER_STOPPED;
                  playerState.currentTime = "00:00:00";
                  lastPositionTime = 0;
                  commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                        new RendererCallbackInfo(RendererPlayState.RENDERER_STOPPED, strMetadata),
                        null,
                        null,
                        null));
               }
               break;
            }
            case 1:{
               if(this.isErrorStatus(strMetadata)){
                  reportError(RendererQueueError.ERROR_PLAY_FAILED);
               }
               else{
                  lastPositionTime = 0;
                  playerState.playState = RendererPlayState.RENDERER_PLAYING;
                  commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                        new RendererCallbackInfo(RendererPlayState.RENDERER_PLAYING, strMetadata),
                        null,
                        null,
                        null));
               }
               break;
            }
            case 2:{
               playerState.playState = RendererPlayState.RENDERER_TRANSITIONING;
               commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                     new RendererCallbackInfo(RendererPlayState.RENDERER_TRANSITIONING, strMetadata),
                     null,
                     null,
                     null));
               // Restoring the resume position while the renderer is still transitioning starts
               // the queued seek as playback begins.
               if((playerState.resumeIndex > 0) || (playerState.resumeBookmark != null)){
                  restoreResume();
               }
               break;
            }
            case 3:{
               if(this.isErrorStatus(strMetadata)){
                  reportError(RendererQueueError.ERROR_PAUSE_FAILED);
               }
               else{
                  playerState.playState = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
                  commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                        new RendererCallbackInfo(RendererPlayState.RENDERER_PAUSED_PLAYBACK, strMetadata),
                        null,
                        null,
                        null));
               }
               break;
            }
            case 6:{
               playerState.playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
               commandQueue.dispatch(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                     new RendererCallbackInfo(RendererPlayState.RENDERER_NO_MEDIA_PRESENT, strMetadata),
                     null,
                     null,
                     null));
               break;
            }
            default:{
               break;
            }
         }
      }
      if(original != playerState.playState){
         if(listener != null){
            listener.onPlayStateChanged(playerState.playIndex, playerState.playState);
         }
      }
      // Used as an exact string comparison, since the pattern has no regex metacharacters.
      if(strMetadata.matches("DmrChangedMetadata")){
         ImageCache2 item = getQueueMetadata();
         if(isMetadataChanged(item)){
            playerState.lastMetadata = item;
            if(listener != null){
               listener.onMetadataChanged(item);
            }
            Log.v("Queue", "Sent metadata for "+item.getValue("Title"));
         }
      }
      else if(strMetadata.matches("DmrChangedVolume")){
         // Skips exactly one volume event after this object's own setVolume, then resets the flag
         // whatever happened.
         if(!volumeChanged){
            if(listener != null){
               listener.onVolumeChanged(fetchVolume());     
            }
         }
         volumeChanged = false;
      }
   }


   /**
    * Sentinels: pendingBookmark "" means none, resumeIndex -1 and a null resumeBookmark mean no
    * resume, and playIndex and volume -1 mean unknown. Times start at "00:00:00".
    */
   private final class PlayerState{
      public String pendingBookmark = "";	
      public String currentTime = "";
      public String currentDuration = "";
      public String resumeBookmark = null;
      public ImageCache2 metadata = null;
      public ImageCache2 lastMetadata = null;
      public int resumeIndex = -1;
      public RendererPlayState playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
      public int playIndex = -1;
      public int volume = -1;

      public PlayerState(){
         currentTime = "00:00:00";
         currentDuration = "00:00:00";
      }
   }

   

   /**
    * Called directly on whichever thread produced the event: native callback threads, command
    * threads or the background threads started here. Nothing is posted to a Looper.
    */
   public interface RendererListener{
      public void onPlayStateChanged(int playIndex, RendererPlayState newState);
      public void onMetadataChanged(ImageCache2 metadata);
      public void onIndexChanged(int index);
      public void onTimeChanged(String current, String duration);
      public void onVolumeChanged(int volume);
      public void onError2(RendererQueueError error);
   }

   public final void setListener(RendererListener listener){
      this.listener = listener;
   }

   /**
    * Suspends only for play activity on the same renderer name (matched case-insensitively) from a
    * different queue type, so this queue's own notifyActivity never suspends itself.
    */
   @Override
   public final void onEvent(RendererRegistry.RendererEvent event){
      if(event.callbackType == RendererRegistry.RendererRegistryCallbackType.ePlayActivity){
         if(event.name.equalsIgnoreCase(rendererName)){
            if(event.queueType != this.queueType){
               if(!suspended){
                  suspended = true;
                  Log.d("Queue", "Suspended " + this.queueType);
               }
            }
         }
      }
   }

   // maps the native queue play state codes
   private static RendererPlayState toPlayState(int state) throws Exception{
      RendererPlayState p = null;
      switch(state){
         case 0:{
            p = RendererPlayState.RENDERER_STOPPED;
            break;
         }
         case 1:{
            p = RendererPlayState.RENDERER_PLAYING;
            break;
         }
         case 2:{
            p = RendererPlayState.RENDERER_TRANSITIONING;
            break;
         }
         case 3:{
            p = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
            break;
         }
         case 6:{
            p = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
            break;
         }
         case 1001:{
            p = RendererPlayState.RENDER_QUEUE_CLEARED;
            break;
         }
         case 1002:{
            p = RendererPlayState.RENDER_QUEUE_SHUFFLED;
            break;
         }
         case 1003:{
            p = RendererPlayState.RENDER_QUEUE_ITEM_REMOVED;
            break;
         }
         case 1004:{
            p = RendererPlayState.RENDER_QUEUE_ITEM_ADDED;
            break;
         }
         case 1005:{
            p = RendererPlayState.RENDER_QUEUE_ITEM_MOVED;
            break;
         }
         // Codes such as 4 or 5 are not mapped. queueCallback and fetchPlayState catch the
         // exception and skip their updates.
         default:{
            throw(new Exception("RenderPlayState unknown"));
         }
      }
      return p;
   }

   /**
    * Creates a context only if none exists, then points it at the renderer by name again.
    */
   private void onRendererListChanged(){
      Log.i("Queue", "HandleRendererListChange");
      resetContext();
   }
   /**
    * Runs on a new thread once artwork preloading finishes. It reads the current queue metadata
    * and reports it only when it differs from the last reported set.
    */
   @Override
   public final void onIdle(){
      Log.i("Queue", "Done caching artwork for queued items.");
      Thread t = new Thread(){
         public void run(){
            if(listener != null){
               ImageCache2 item = getQueueMetadata();
               if(isMetadataChanged(item)){
                  playerState.lastMetadata = item;
                  listener.onMetadataChanged(item);
               }
            }
         }
      };
      t.start();
   }
}
