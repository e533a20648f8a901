/*
 * Handles Android player errors by resetting the player and, unless the error matches one of the
 * filtered codes, notifying every live listener through onError while dropping cleared references.
 */
package com.pv.localplayer;

import android.media.MediaPlayer;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class ErrorListener implements MediaPlayer.OnErrorListener {
    final LocalMediaPlayer owner;

    ErrorListener(final LocalMediaPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("LocalMP", "mp.reset()");
        // Resetting before notifying means listeners see an idle player and must set a data source
        // and prepare again to resume.
        mp.reset();

        // Error -38 and unknown errors with a system or I/O extra are not reported to listeners
        boolean ignoreError = (what == -38)
                || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM)
                || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO);

        // Example: what=MEDIA_ERROR_UNKNOWN with extra=MEDIA_ERROR_IO skips notification, while
        // the same what with any other extra reaches listeners.
        if (!ignoreError) {
            synchronized (owner.listeners) {
                Iterator<WeakReference<ILocalPlayer.PlayerListener>> iter = owner.listeners.iterator();
                while (iter.hasNext()) {
                    ILocalPlayer.PlayerListener listener = iter.next().get();
                    if (listener != null) {
                        listener.onError();
                    } else {
                        iter.remove();
                    }
                }
            }
        }
        // the error was handled
        return true;
    }
}
