/*
 * Blocks a background task until a local server's media scan finishes, or until the server stops
 * or restarts. The constructor registers the task as a server observer. performWork then waits on
 * the task's own monitor. The synchronized callbacks onScanCompleted, onStopped and onRestart
 * change state and call notify under that same lock to wake it. Once the loop ends, the task
 * removes itself from the observer set. The other callbacks do nothing.
 */
package app.localserver;

import android.content.Intent;

import com.pv.task.BackgroundTask;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Log;

/**
 * Executes while a local server's media scan performs.
 */
public final class ScanTask extends BackgroundTask implements LocalServer.ServerObserver
{
    /**
     * Construct a new instance.
     *
     * @param server The server observed by this task. Must not be null.
     */
    ScanTask (LocalServer server)
    {
        if (server == null) {
            throw new NullPointerException("Local server can't be null.");
        }
        // If no scan is running at construction, the task is already finished, so performWork
        // returns without ever waiting.
        if (!server.isScanning()) {
            markFinished();
        }
        this.server = server;
        this.server.getServerObservers().add(this);
    }

    @Override
    protected final synchronized void performWork ()
    {
        Log.i("ServerScanTask", "Scan task starting.");
        try {
            // The condition is checked again after every wake-up, so a wake that changed neither
            // flag just returns to waiting.
            while (!finished && !isCancelled()) {
                Log.i("ServerScanTask",
                      "Scan task waiting for notification.");
                // wait releases the monitor, which lets the synchronized callbacks run and call
                // notify.
                wait();
            }
        }
        catch (InterruptedException e) {
            Log.e("ServerScanTask", "Scan task interrupted.");
            e.printStackTrace();
            // An interrupt is handled the same way as cancellation, and the code then falls
            // through to deregistration.
            cancel();
        }
        // Deregistration runs on every exit path: finished, cancelled or interrupted.
        server.getServerObservers().remove(this);
        Log.i("ServerScanTask", "Scan task finished.");
    }

    @Override
    public final boolean canCancel () { return false; }

    @Override
    public final synchronized void onStopped (LocalServer server,
                                              Intent      intent)
    {
        Log.w("ServerScanTask",
              "Scan task received server stopped: canceling.");
        // The task is cancelled before it is notified, so the woken loop sees isCancelled and
        // exits.
        cancel();
        notify();
    }

    @Override
    public final void onError (LocalServer              server,
                               LocalServer.ServerException err)
    { /* nop */ }

    @Override
    public final synchronized void
    onScanCompleted (LocalServer server, Intent intent)
    {
        Log.i("ServerScanTask", "Scan task received scan completed.");
        // Setting finished before notify makes the loop condition false when the waiting thread
        // wakes.
        markFinished();
        notify();
    }

    @Override
    public final void
    onScanStarted (LocalServer server, Intent intent)
    { /* nop */ }

    @Override
    public final synchronized void
    onRestart (LocalServer server, Intent intent)
    {
        Log.w("ServerScanTask", "Scan task received server restart: canceling.");
        // A restart ends this wait in the same way as a stop.
        cancel();
        notify();
    }

    @Override
    public final void
    onShareChange (LocalServer server, LocalServer.ShareSettings settings)
    { /* nop */ }

    @Override
    public final void
    onShareSettingsCanceled (LocalServer server)
    { /* nop */ }

    @Override
    public final void
    onShareSettingsRequired (LocalServer server, LocalServer.ShareSettings current)
    { /* nop */ }

    @Override
    public final void
    onStarted (LocalServer server, Intent intent)
    { /* nop */ }

    /**
     * Marks the scan operation as finished.
     */
    private void markFinished ()
    {
        Log.i("ServerScanTask", "Scan task setting completion flag.");
        finished = true;
    }

    /**
     * Server monitored by this instance.
     */
    private LocalServer server;

    /**
     * Signals whether the scan operation has finished.
     */
    private boolean     finished;

}
