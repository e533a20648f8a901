package com.pv.rendererqueue;

/***
 * Runnable task that reports a validation timeout while a play delay is still active
 */
final class ValidationTimeoutTask implements Runnable {

    final MiniPlayerHelper helper;

    ValidationTimeoutTask(MiniPlayerHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // Checking the shared static flag lets a play delay cleared earlier make this run a no-op,
        // so a timeout is reported at most once per delay.
        if (MiniPlayerHelper.playDelayActive) {
            // Cleared before notifying so listeners see the delay already ended.
            MiniPlayerHelper.clearPlayDelay();
            final MiniPlayerHelper.MiniPlayerEvent event = new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eValidationTimeOut, 0);
            helper.notifyListeners(event);
        }
    }
}
