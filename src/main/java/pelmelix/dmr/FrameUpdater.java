/*
 * Runs on the main thread after setPlayinfo has extracted a preview frame: it shows the renderer's
 * currentFrame as the surface view's background, then passes that frame to the playback listener,
 * logging instead of throwing on failure.
 */
package pelmelix.dmr;

import android.graphics.drawable.BitmapDrawable;

import com.pv.utils.Log;

final class FrameUpdater implements Runnable {
	final LocalMediaRenderer renderer;

	FrameUpdater(LocalMediaRenderer r) {
		renderer = r;
	}

	@Override
	public final void run() {
		try {
			if (renderer.surfaceView != null) {
				renderer.surfaceView.setBackgroundDrawable(new BitmapDrawable(renderer.currentFrame));
			}
			Log.i("Video-LDMR", "send video frame with playstate " + renderer.getPlayState());
			renderer.playbackListener.onFrame(renderer.currentFrame);
		} catch (Exception e) {
			Log.e("Video-LDMR", "error updating video frame.");
		}
	}
}
