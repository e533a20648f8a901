package pelmelix.contentsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pv.contsync.util.SyncRequest;
import com.pv.utils.Log;

/**
 * Tells the cached target named in an AUTHENTICATION_REQUIRED broadcast that it needs
 * authentication.
 */
final class SyncTargetReceiver extends BroadcastReceiver {

  final ContentSyncService service;

  SyncTargetReceiver(final ContentSyncService service) {
    super();
    this.service = service;
  }

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    Log.d("ContentSyncService", "BroadcastReceiver: onReceive()");
    final Bundle data = intent.getExtras();
    final SyncRequest targetInfo = (SyncRequest) data.getParcelable("SYNC_TARGET_INFO");

    for (final SyncTargetEntry target : service.syncTargets) {

      // The target's description is compared to the alias as plain text; only the first cached match
      // is notified, and pending targets are never checked.
      if (target.getSyncTarget().toString().equals(targetInfo.getDescription())) {
        target.notifyAuthenticationRequired();
        break;
      }

    }

  }

}
