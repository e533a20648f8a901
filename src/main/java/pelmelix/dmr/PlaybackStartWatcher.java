/*
 * Busy-polls the renderer's player after prepareAndPlay until its position passes zero, then
 * clears awaitingStart and posts a StartNotifier to the main thread; it also ends after
 * PLAYBACK_START_TIMEOUT milliseconds or when another caller clears awaitingStart.
 */
package pelmelix.dmr;

final class PlaybackStartWatcher extends Thread {
	final LocalMediaRenderer renderer;
	final long startTime;

	PlaybackStartWatcher(LocalMediaRenderer _r, long _start) {
		renderer = _r;
		startTime = _start;
	}

	@Override
	public final void run() {
		// wait until the player reports a position past the start
		while (renderer.awaitingStart) {
			if (renderer.player != null
					&& renderer.player.getCurrentPosition() > 0) {
				renderer.awaitingStart = false;
				renderer.runOnUiThread(new StartNotifier(this));
				return;
			} else {
				long time = System.currentTimeMillis();
				if ((time - startTime) > LocalMediaRenderer.PLAYBACK_START_TIMEOUT) {
					renderer.awaitingStart = false;
					break;
				}
			}
		}
	}
}
