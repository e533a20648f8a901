/*
 * Bridges SDK callers and a bound CSService. Sync requests become Messenger messages: each has a
 * what code and a Bundle carrying SYNC_ALIAS and related keys. Callback events from the service
 * are routed to the cached SyncTargetEntry whose bookmark string equals the reported alias.
 * Construction binds to the service, registers the authentication receiver and loads stored
 * targets into syncTargets, but start only completes when onServiceConnected sets the shared
 * messenger and registers this object as listener. New targets wait in pendingTargets until
 * onFileDone reports them added, while whether a target is stored is always checked against
 * SyncTargetStore rather than the caches.
 */
package pelmelix.contentsync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.pv.contsync.util.CSProgessInfo;
import com.pv.contsync.util.CSService;
import com.pv.contsync.util.SyncListener;
import com.pv.contsync.util.SyncRequest;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.sync.ContentSync;
import com.pv.twonkysdk.sync.SyncTarget;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import pelmelix.sync.SyncTargetStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ContentSyncService extends ServiceBase implements SyncListener, ContentSync {

  /**
   * Static, so it is shared by every instance and keeps its value after doStop; it is null until
   * onServiceConnected runs, and sendMessage depends on it.
   */
  private static Messenger messenger = null;

  /**
   * Observers reached through getContentSyncObservers; callbacks fan out to them through
   * getProxy().
   */
  private ObserverSet<ContentSyncObserver> observers = new ObserverSet<ContentSyncObserver>(
      ContentSyncObserver.class, (byte) 0);

  /**
   * Targets known to be stored, loaded by cacheSyncTargets and grown by onFileDone;
   * package-private because SyncTargetReceiver walks it. Every alias callback searches only this
   * list by comparing toString() with the alias, so a target missing here receives no events.
   */
  ArrayList<SyncTargetEntry> syncTargets = new ArrayList<SyncTargetEntry>();

  /**
   * Targets made by createSyncTarget but not yet confirmed saved; they get no sync callbacks until
   * onFileDone moves them to syncTargets.
   */
  private ArrayList<SyncTargetEntry> pendingTargets = new ArrayList<SyncTargetEntry>();

  /**
   * Read only by startAutoSync, which needs it set and reporting a non-null BSSID.
   */
  @ServiceMember
  public Wifi wifi;

  /**
   * Registered in the constructor only after bindService succeeds, and unregistered in doStop.
   */
  private final BroadcastReceiver receiver = new SyncTargetReceiver(this);

  /**
   * Constructor
   * @param context service context
   */
  public ContentSyncService(final ServiceContext context) {
    super(context);

    Log.d("ContentSyncService", "dobindService()");

    final Intent intent = new Intent(getContext(), CSService.class);

    // Binding is asynchronous: true only means the request was accepted, and start completes later
    // in onServiceConnected.
    if (getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) == false) {
      Log.e("ContentSyncService", "Unable to bind to service");
      startFailed(new IllegalStateException(
          "Failed to bind to CSService."));
    } else {
      // register the receiver for authentication requests
      getContext().registerReceiver(receiver,
          new IntentFilter("AUTHENTICATION_REQUIRED"), Context.RECEIVER_NOT_EXPORTED);

      // Runs here so syncTargets is filled before callbacks from the service look targets up.
      cacheSyncTargets();
    }
  }

  /**
   * Left empty because startComplete is called from onServiceConnected once the binder arrives.
   */
  @Override
  protected void doStart() {

  }

  @Override
  protected void doStop() {

    // Unbinding, stopping the service and removing the listener all happen before stopComplete, so
    // no callback is expected once the stop is reported.
    Log.d("ContentSyncService", "doUnBindService()");
    // Detach from the CSService
    getContext().unbindService(serviceConnection);
    getContext().unregisterReceiver(receiver);

    final Intent intent = new Intent(getContext(), CSService.class);
    getContext().stopService(intent);

    // remove the listener
    CSService.removeListener(this);

    stopComplete();

  }

  /**
   * Any exception from send, including the NullPointerException raised while messenger is still
   * null, is logged with the what code and turned into false, so the request methods report
   * delivery failure through their return value instead of throwing.
   */
  private static boolean sendMessage(final Message message) {
    boolean success = true;
    try {
      messenger.send(message);
    } catch (final Exception e) {
      Log.d("ContentSyncService", "SendMessage failed : " + message.what);
      success = false;
    }
    return success;
  }

  // Callbacks from CSService

  @Override
  public final void onFileDone(final String alias, final boolean added) {
    Log.d("ContentSyncService", "syncTargetAdded = " + alias + " " + added);
    // A false added flag leaves both lists untouched.
    if (added) {
      // Move the saved pending target to the cached list
      for (final SyncTargetEntry target : pendingTargets) {
        // The alias is compared as plain text, so the target string must equal it exactly.
        if (target.getSyncTarget().toString().equals(alias)) {
          Log.d("ContentSyncService", "for-each target in Unsaved target list - match found");
          if (!syncTargets.contains(target)) {
            Log
                .d("ContentSyncService",
                    "for-each target in Unsaved target list - add to the cached list");
            syncTargets.add(target);
            // Removing inside the for-each works only because break follows at once; continuing
            // the loop after remove would throw ConcurrentModificationException.
            pendingTargets.remove(target);
          }
          else {
            Log.e("ContentSyncService", "Internal error - target is already cached!");
          }
          break;
        }

      }
      // Notify the cached target that it was saved
      for (final SyncTargetEntry target : syncTargets) {
        // This pass also finds a target that was already cached, so notifySaved still fires after
        // the error branch above.
        if (target.getSyncTarget().toString().equals(alias)) {
          target.notifySaved();
          break;
        }
      }
    }
  }

  @Override
  public final void onFileStart(final String alias) {
    Log.d("ContentSyncService", "syncStarted");
    // As in every alias callback, only the first cached entry whose toString() equals the alias is
    // notified, and an unknown alias is ignored.
    for (final SyncTargetEntry target : syncTargets) {
      if (target.getSyncTarget().toString().equals(alias)) {
        target.notifySyncStarted();
        break;
      }
    }
  }

  @Override
  public final void onFileProgress(final String alias, final int status) {
    Log.d("ContentSyncService", "syncInterrupted");
    // The status reaches the matching cached target as an interruption.
    for (final SyncTargetEntry target : syncTargets) {
      if (target.getSyncTarget().toString().equals(alias)) {
        target.notifySyncInterrupted(status);
        break;
      }
    }
  }

  @Override
  public final void onProgress(final String alias, final int status) {
    Log.d("ContentSyncService", "syncFailed");
    // The status reaches the matching cached target as a failure.
    for (final SyncTargetEntry target : syncTargets) {
      if (target.getSyncTarget().toString().equals(alias)) {
        target.notifySyncFailed(status);
        break;
      }
    }
  }

  @Override
  public final void onError(final String alias, final int status, final String message) {
    Log.d("ContentSyncService", "syncCompleted");

    // A null message leaves the previous last sync time in place, and notifySyncCompleted still
    // runs.
    for (final SyncTargetEntry target : syncTargets) {

      if (target.getSyncTarget().toString().equals(alias)) {
        // Set the last sync time
        if (message != null) {
          target.setLastSyncTime(message);
        }

        target.notifySyncCompleted(status);
        break;
      }
    }
  }

  @Override
  public final void onStart() {
    Log.d("ContentSyncService", "syncServiceStopped");
    // Reset every cached target to idle
    for (final SyncTargetEntry target : syncTargets) {
      target.setSyncState(SyncTarget.SyncState.IDLE);
    }
    // Every cached target is already IDLE when observers hear onSyncQueueEmpty, so an observer
    // reading states in that callback sees them idle.
    if (observers != null) {
      observers.getProxy().onSyncQueueEmpty();
    }
  }

  @Override
  public final void onFileSkipped(final String alias) {
    Log.d("ContentSyncService", "syncTargetDeleted");
    // The target has left the db, so it leaves the cached targets too
    syncTargets.remove(getSyncTarget(Enums.createBookmark(alias)));
    if (observers != null) {
      observers.getProxy().onSyncTargetDeleted(Enums.createBookmark(alias));
    }
  }

  @Override
  public final void onResult(final String alias, final Bundle info) {
    Log.d("ContentSyncService", "syncProgressUpdate");
    // Expects a CSProgessInfo under PROGRESS_INFO; if the entry is absent, the getters below throw
    // NullPointerException.
    final CSProgessInfo syncProgressUpdate = (CSProgessInfo) info.getSerializable("PROGRESS_INFO");

    final SyncProgressData updateInfo = new SyncProgressData();
    updateInfo.setTotalByteCount(syncProgressUpdate.getTotalBytes());
    updateInfo.setTotalFiles(syncProgressUpdate.getTotalFiles());
    updateInfo.setFileName(syncProgressUpdate.getFileName());
    updateInfo.setFileSize(syncProgressUpdate.getFileSize());
    // The bookmark comes from the progress info's own alias, while the lookup below uses the
    // callback alias.
    updateInfo.setSyncTarget(Enums.createBookmark(syncProgressUpdate.getAlias()));
    // Sync mode 0, 1 and 2 become PULL, PUSH and BI_DIRECTIONAL; any other value, for example 5,
    // becomes NONE.
    if (syncProgressUpdate.getSyncMode() == 0) {
      updateInfo.setSyncDirection(SyncTarget.SyncDirection.PULL);
    }
    else if (syncProgressUpdate.getSyncMode() == 1) {
      updateInfo.setSyncDirection(SyncTarget.SyncDirection.PUSH);
    }
    else if (syncProgressUpdate.getSyncMode() == 2) {
      updateInfo.setSyncDirection(SyncTarget.SyncDirection.BI_DIRECTIONAL);
    }
    else {
      updateInfo.setSyncDirection(SyncTarget.SyncDirection.NONE);
    }

    updateInfo.setRemainingBytes(syncProgressUpdate.getRemainingBytes());
    updateInfo.setTimestamp(syncProgressUpdate.getEstimatedRemainingTime());
    updateInfo.setRemainingFiles(syncProgressUpdate.getRemainingFiles());
    updateInfo.setPercent(syncProgressUpdate.getTransferRate());

    // The update is built even when no cached target matches, and is then dropped.
    for (final SyncTargetEntry target : syncTargets) {
      if (target.getSyncTarget().toString().equals(alias)) {
        target.notifySyncProgressUpdate(updateInfo);
        break;
      }
    }
  }

  @Override
  public final void onFinish(final String alias) {
    Log.d("ContentSyncService", "syncAttemptingWakeOnLan Alias = " + alias);
    for (final SyncTargetEntry target : syncTargets) {
      // The matching cached target is told a wake-on-LAN attempt is under way.
      if (target.getSyncTarget().toString().equals(alias)) {
        target.notifyWakeOnLan();
        break;
      }
    }
  }

  @Override
  public boolean isAvailable(final Enums.Bookmark target) {
    Log.d("ContentSyncService", "isAvialable");
    // Queries the store on every call, so a target counts as available only once stored, even
    // while it sits in pendingTargets. Any exception, including a failed open, yields false after
    // the store is closed.
    boolean available = false;
    final SyncTargetStore store = new SyncTargetStore(getContext());
    try {
      store.open();
      final SyncRequest targetData = store.getTargetForAlias(target.toString());
      store.close();
      if (targetData != null) {
        available = true;
      }
    } catch (final Exception e) {
      Log.e("ContentSyncService", "Exception: " + e.getMessage());
      store.close();
    }
    return available;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SyncTarget getSyncTarget(final Enums.Bookmark target) {

    if (target == null) {
      throw new NullPointerException("Sync target can not be null!");
    }

    SyncTargetEntry resultTarget = null;
    // Only syncTargets is searched, so a target from createSyncTarget is not found until
    // onFileDone moves it over; matching uses matches() rather than the string equality the
    // callbacks use.
    for (final SyncTargetEntry entry : syncTargets) {
      if (entry.getSyncTarget().matches(target)) {
        resultTarget = entry;
        break;
      }
    }
    return resultTarget;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean startAutoSync() {
    Log.d("ContentSyncService", "startAutoSync()");
    final Bundle data = new Bundle();
    // Throws before anything is sent when no BSSID is reported; the BSSID then travels under
    // WIFI_BSSID.
    if (wifi.getNetworkBSSID() == null) {
      throw new IllegalStateException(
          "Network BSSID can not be null!");
    }

    data.putString("SYNC_ALIAS", "AUTO_SYNC");
    data.putString("WIFI_BSSID", wifi.getNetworkBSSID());

    Log.d("ContentSyncService", "Wifi bssid = " + wifi.getNetworkBSSID());
    final Message msg = Message.obtain();
    // 101 is the same command that startSync sends for a single target; here the alias is fixed
    // to AUTO_SYNC.
    msg.what = 101;
    msg.setData(data);
    return sendMessage(msg);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean stopSyncOperation() {
    Log.d("ContentSyncService", "stopAllSync()");
    final Bundle data = new Bundle();

    final Message msg = Message.obtain();
    // Same code 109 as stopSync2, but the bundle carries no SYNC_ALIAS.
    msg.what = 109;
    msg.setData(data);
    return sendMessage(msg);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SyncTarget createSyncTarget(final Enums.Bookmark target) {
    Log.d("ContentSyncService", "createSyncTarget");

    if (target == null) {
      throw new NullPointerException("Sync Target can not be null!");
    }

    // A stored bookmark cannot be created again, while one that is only pending passes this check
    // and is reused below.
    if (isAvailable(target)) {
      throw new IllegalStateException("Sync Target already exists. Provide a different bookmark!");
    }

    // Reuse a pending target with the same bookmark or create a new one
    SyncTargetEntry tmpTarget = null;
    for (final SyncTargetEntry entry : pendingTargets) {
      if (entry.getSyncTarget().matches(target)) {
        tmpTarget = entry;
        Log.d("ContentSyncService",
            "Sync Target with the bookmark is already created but never added to DB!");
        break;
      }
    }
    // A second call with the same bookmark returns the same pending object, so this method never
    // adds a bookmark that is already pending.
    if (tmpTarget == null) {
      tmpTarget = new SyncTargetEntry(target, this);
      // The new target stays pending until it is saved
      pendingTargets.add(tmpTarget);
      Log.d("ContentSyncService", "Created a new Sync Target!");
    }
    return tmpTarget;
  }

  @Override
  public boolean deleteSyncTarget(final Enums.Bookmark target) {
    Log.d("ContentSyncService", "deleteSyncTarget");

    if (target == null) {
      throw new NullPointerException("Sync Target can not be null!");
    }

    // A target not in the db is dropped only from memory and observers hear about it through
    // onFileSkipped. A stored target is deleted by the service asynchronously, so a true result only
    // means the request was sent.
    if (!isAvailable(target)) {
      // A target that is not in the db can only be a pending one
      SyncTargetEntry tmpTarget = null;
      for (final SyncTargetEntry entry : pendingTargets) {

        if (entry.getSyncTarget().matches(target)) {
          tmpTarget = entry;
          Log.d("ContentSyncService",
              "Sync Target with the bookmark is already created but never added to DB!");
          break;
        }

      }
      // The pending target is found
      if (tmpTarget != null) {
        // The target was never added to the DB, so drop it locally
        pendingTargets.remove(tmpTarget);
        // Reused so observers get onSyncTargetDeleted just as for a stored target.
        onFileSkipped(tmpTarget.getSyncTarget().toString());
        return true;
      }
      else {
        return false;
      }
    }
    else {
      // Sync Target is in DB so ask the service to delete it
      final Message msg = Message.obtain();
      // DELETE_ALL_TARGETS false limits the request to the SYNC_ALIAS target. This branch leaves
      // syncTargets unchanged; only onFileSkipped removes cached entries.
      msg.what = 106;

      final Bundle targetData = new Bundle();
      targetData.putString("SYNC_ALIAS", target.toString());
      targetData.putBoolean("DELETE_ALL_TARGETS", false);

      msg.setData(targetData);

      return sendMessage(msg);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<SyncTarget> getSyncTargets() {
    // Returns a fresh list, so callers cannot change syncTargets through it; pending targets are
    // not included.
    final ArrayList<SyncTarget> targets = new ArrayList<SyncTarget>();
    if (syncTargets != null) {
      for (final SyncTargetEntry target : syncTargets) {
        targets.add(target);
      }
    }
    return targets;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<ContentSyncObserver> getContentSyncObservers() {
    // Returns the set itself, not a copy.
    return observers;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConflictResolutionStrategy getConflictResolutionStrategy() {
    ConflictResolutionStrategy strategy = ConflictResolutionStrategy.CONFLICT_RESOLUTION_KEEP_LATEST;

    final int strat = CSService.getConflictResolution(getContext());
    // Stored codes map as 1 to KEEP_ALL and 2 to SKIP; 0 or any other value falls back to
    // KEEP_LATEST.
    switch (strat) {
      case 1:
        strategy = ConflictResolutionStrategy.CONFLICT_RESOLUTION_KEEP_ALL;
        break;
      case 2:
        strategy = ConflictResolutionStrategy.CONFLICT_RESOLUTION_SKIP;
        break;
      default:
        break;
    }

    return strategy;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setConflictResolutionStrategy(final ConflictResolutionStrategy strategy) {

    int strat = 0;

    // Inverse of the getter: KEEP_ALL gives 1, SKIP gives 2, and KEEP_LATEST or any other value
    // gives 0, so setting then getting returns the same strategy for these three.
    switch (strategy) {
      case CONFLICT_RESOLUTION_KEEP_ALL:
        strat = 1;
        break;
      case CONFLICT_RESOLUTION_SKIP:
        strat = 2;
        break;
      default:
        break;
    }
    CSService.setConflictResolution(getContext(), strat);

  }

  private void cacheSyncTargets() {
    Log.d("ContentSyncService", "extractAndCacheSyncTargets");
    // Loads only when the list is empty, so a repeated call cannot add duplicates. An exception is
    // logged, and targets added before it stay cached.
    if (syncTargets.isEmpty()) {
      Log.d("ContentSyncService", "Sync Target list empty");

      try {
        // Extract the list from the db
        ArrayList<SyncRequest> targetData = null;
        final SyncTargetStore store = new SyncTargetStore(getContext());
        store.open();
        targetData = store.getAllTargets();
        store.close();
        if (targetData != null) {
          for (final SyncRequest target : targetData) {
            syncTargets.add(SyncTargetFactory.toSyncTarget(target, this));
          }
        }
      } catch (final Exception e) {
        Log.e("ContentSyncService", "Exception during extractAndCacheSyncTargets:" + e.getMessage());
      }
    }
  }

  public final boolean stopSync2(final Enums.Bookmark target) {

    if (target == null) {
      throw new NullPointerException("Sync Target can not be null!");
    }

    Log.d("ContentSyncService", "stopSync()" + target.toString());

    boolean isTargetPresent = false;
    // A cached target is required, not merely a pending one; otherwise IllegalStateException is
    // thrown and nothing is sent.
    for (final SyncTargetEntry cachedTarget : syncTargets) {
      if (cachedTarget.getSyncTarget().matches(target)) {
        isTargetPresent = true;
        break;
      }
    }

    if (!isTargetPresent) {
      throw new IllegalStateException("Sync target is not added yet. No sync operation available!");
    }

    final Bundle data = new Bundle();
    data.putString("SYNC_ALIAS", target.toString());

    final Message msg = Message.obtain();
    msg.what = 109;
    msg.setData(data);
    return sendMessage(msg);
  }

  public final boolean startSync(final Enums.Bookmark target) {

    if (target == null) {
      throw new NullPointerException("Sync Target can not be null!");
    }

    Log.d("ContentSyncService", "startSync()" + target.toString());

    // Same presence check as stopSync2; code 101 then carries the alias.
    boolean isTargetPresent = false;
    for (final SyncTargetEntry cachedTarget : syncTargets) {
      if (cachedTarget.getSyncTarget().matches(target)) {
        isTargetPresent = true;
        break;
      }
    }

    if (!isTargetPresent) {
      throw new IllegalStateException("Sync target is not added yet. No sync operation available!");
    }

    final Bundle data = new Bundle();

    data.putString("SYNC_ALIAS", target.toString());

    final Message msg = Message.obtain();
    msg.what = 101;
    msg.setData(data);
    return sendMessage(msg);
  }

  public final boolean addSyncTarget(final SyncTarget target) {
    Log.d("ContentSyncService", "addSyncTarget");

    if (target == null) {
      throw new NullPointerException("Info can not be null!");
    }

    if (target.getSyncTarget() == null) {
      throw new NullPointerException("Sync Target bookmark can not be null!");
    }

    if (target.getRemoteIP() == null || target.getLocalPath() == null) {
      throw new NullPointerException("Remote IP and Local Path can not be null!");
    }

    // Built from the caller's configuration; the store lookup below decides whether the service is
    // asked to add or edit.
    final SyncRequest targetInfo = SyncTargetFactory.toSyncTargetData(target);

    final Message msg = Message.obtain();
    msg.what = 105;
    final Bundle data = new Bundle();
    // 102 adds a new target, 101 edits an existing one
    int mode = 102;

    try {
      final SyncTargetStore store = new SyncTargetStore(getContext());
      store.open();
      final SyncRequest targetData = store.getTargetForAlias(target.getSyncTarget().toString());
      store.close();
      // Example: if the alias is stored with local path A and the caller passes path B, mode
      // becomes 101 and the message still carries A, because both stored paths replace the new
      // ones.
      if (targetData != null) {
        // Target already exists!
        Log.d("ContentSyncService", "Target Sync point exists!" + " Just Edit it's configuration!");
        mode = 101;
        // points to an existing Target
        data.putString("SYNC_ALIAS", target.getSyncTarget().toString());
        // Keep the stored paths of the existing target
        targetInfo.setDestPath(targetData.getDestPath());
        targetInfo.setLocalPath(targetData.getLocalPath());

      }
    } catch (final Exception e) {
      Log.e("ContentSyncService", "Exception: " + e.getMessage());
      // A store failure sends nothing and returns false.
      return false;
    }

    // In add mode the bundle has no SYNC_ALIAS, so SYNC_TARGET_MODE alone tells the service which
    // case applies.
    data.putParcelable("SYNC_TARGET_INFO", targetInfo);
    data.putInt("SYNC_TARGET_MODE", mode);
    // Set Bundle Data
    msg.setData(data);
    return sendMessage(msg);
  }

  /**
   * Field initializers run before the constructor body, so this is already set when the
   * constructor passes it to bindService.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      Log.d("ContentSyncService", "onServiceDisconnected");
      // Any disconnect is reported through startFailed.
      startFailed(new IllegalStateException(
          "Failed to connect to CSService."));
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      Log.d("ContentSyncService", "onServiceConnected");

      // Stored in the static field so sendMessage can reach the service; the listener is added
      // before startComplete so callbacks can arrive as soon as start is reported.
      messenger = new Messenger(service);

      // Add Listener for a new event
      CSService.addListener(ContentSyncService.this);
      startComplete();
    }
  };

}
