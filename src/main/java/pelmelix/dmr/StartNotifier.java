/*
 * Runs on the main thread once playback shows progress: it clears the surface view background that
 * FrameUpdater may have set, then tells the playback listener that playback started.
 */
package pelmelix.dmr;

import com.pv.utils.Log;

final class StartNotifier implements Runnable {
	final PlaybackStartWatcher watcher;

	StartNotifier(PlaybackStartWatcher r) {
		watcher = r;
	}

	@Override
	public final void run() {
		try {
			if (watcher.renderer.surfaceView != null) {
				watcher.renderer.surfaceView.setBackgroundDrawable(null);
			}
			if (watcher.renderer.playbackListener != null) {
				watcher.renderer.playbackListener.onStarted2();
			}
		} catch (Exception e) {
			Log.e("Video-LDMR", "error notifying started.");
		}
	}
}
