package pelmelix.dmr;

final class AppleDevice$1 extends Thread {

    final AppleDevice this$0;
    final boolean val$doEnable;

    @Override
    public final void run() {
        // Runs the enable or disable step on this worker thread with the flag captured at
        // construction, so the starting thread does not wait for it.
        AppleDevice.access$200(this$0, val$doEnable);
    }

    AppleDevice$1(AppleDevice appledevice, boolean flag) {
        this$0 = appledevice;
        val$doEnable = flag;
    }
}
