/*
 * Starts queued fetchers on new threads in first-in, first-out order, keeping at most maxActive
 * running at once. The constructor starts a dispatcher thread that runs the loop in run(). That
 * loop moves fetchers from queued to active and then waits on the queue's monitor. The queue
 * registers itself as an observer of each fetcher it starts. onFinished and onCanceled, arriving
 * on fetcher threads, then drop the fetcher from active and wake the loop to start the next one.
 * All changes to both lists happen under that same monitor.
 */
package fetch;

import com.pv.utils.Log;
import com.pv.utils.ObserverSet;

import java.util.LinkedList;
import java.util.Set;

/**
 * Fetcher queue. Fetchers added to the queue are executed in enqueued order,
 * while maintaining a maximum number of concurrently active Fetchers
 * (default = 1, i.e. execute serially).
 */
public class FetcherQueue implements Runnable, Fetcher.Observer2 {
    
    /* --------------------------------------------
     * Inner classes
     * -------------------------------------------- */
    // listener interface
    public static interface Listener {
        /**
         * Called by the FetcherQueue when the queue is empty.
         */
        public void onIdle();
    }
    
    /* --------------------------------------------
     * Members
     * -------------------------------------------- */
	private LinkedList<Fetcher> queued = new LinkedList<Fetcher>();
	private LinkedList<Fetcher> active = new LinkedList<Fetcher>();
	private ObserverSet<Listener> listeners = new ObserverSet<Listener>(Listener.class, (byte) 0);
	private boolean paused = false;
	private boolean running = false;
	private boolean draining = false;
    /**
     * Package-visible limit on concurrently running fetchers. With the default of 1, fetchers run
     * strictly one after another.
     */
    int maxActive = 1;

    /* --------------------------------------------
     * Concurrency
     * -------------------------------------------- */
    public FetcherQueue() {
        Log.v("FetcherQueue", "Fetcher queue " + hashCode() + " starting.");
        // run() is synchronized but releases the monitor inside wait(), so enqueue and the fetcher
        // callbacks can still enter.
        new Thread(this).start();
    }
    
    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }
    
    public synchronized final void cancelAll() {
        Log.v("FetcherQueue", "Clearing " + queued.size() + " queued Fetchers in queue " + hashCode() + ".");
    	queued.clear();
        Log.v("FetcherQueue", "Canceling " + active.size() + " active Fetchers in queue " + hashCode() + ".");
    	for (Fetcher f : active) {
    		// The queue detaches before canceling, so these fetchers never call onCanceled here
    		// and are removed from the active list below.
    		f.removeObserver(this);
    		f.cancel();
    	}
    	active.clear();
    	if (active.size() == 0 && queued.size() == 0)
    		notifyIdle();;
    	// Wakes the dispatcher so it re-checks its loop conditions against the now empty lists.
    	notify();
    }
    
    public synchronized final void stop() {
        Log.w("FetcherQueue", "Fetcher queue " + hashCode() + " stopping.");
        running = false;
        cancelAll();
        // With running false, the woken dispatcher leaves its outer loop and its thread ends.
        notify();
    }
    
    public synchronized final void enqueue(Fetcher fetcher) {
    	queued.add(fetcher);
        Log.v("FetcherQueue", "Fetcher " + fetcher.hashCode() + " added to queue: " +
        		queued.size() + " queued, " + active.size() + " active.");
    	// Wakes the dispatcher, which starts this fetcher at once if fewer than maxActive are
    	// running.
    	notify();
    }

    @Override
    public synchronized void run() {
        Log.d("FetcherQueue", "Fetcher queue " + hashCode() + " running.");
        try {
        	running = true;
			while (running && !(draining && queued.size() == 0 && active.size() == 0)) {
		    	while (queued.size() > 0 && running && !paused && active.size() < maxActive) {
		    		Fetcher f = queued.getFirst();
		    		queued.removeFirst();
		    		active.add(f);
		    		f.addObserver(this);
		    		// Uses a plain thread rather than Fetcher.start(), so the fetcher's
		    		// setPriority value is not used here and isStarted() stays false.
		    		new Thread(f).start();
		            Log.v("FetcherQueue", "Fetcher queue " + hashCode() + " starting Fetcher " + f.hashCode() + ": " +
		            		queued.size() + " queued, " + active.size() + " active.");
		    	}
		    	wait();
			}
		} catch (InterruptedException e) {
	    	Log.w("FetcherQueue", "Fetcher queue " + hashCode() + " caught InterruptedException: " + e);
		}
    	Log.d("FetcherQueue", "Fetcher queue " + hashCode() + " finished.");
    }

    /* --------------------------------------------
     * Fetcher.Observer2 interface implementation
     * -------------------------------------------- */
    @Override
    public final synchronized void onFinished(Fetcher fetcher) {
        Log.v("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " done.");
    	active.remove(fetcher);
    	if (active.size() == 0 && queued.size() == 0)
    		notifyIdle();
    	notify();
    }
    
    @Override
    public final synchronized void onCanceled(Fetcher fetcher) {
    	Log.w("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");
    	active.remove(fetcher);
    	if (active.size() == 0 && queued.size() == 0)
    		notifyIdle();
    	notify();
    }
    
    @Override
    public final void onError(Fetcher fetcher, Throwable e) {
        // Only logs. The failed fetcher still leaves active through onFinished or onCanceled,
        // because Fetcher.run() reports one of those after the error.
        Log.e("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " error: " + e);
    }
    
    /* --------------------------------------------
     * Getters & Setters
     * -------------------------------------------- */
    public final Set<Listener> getListeners() {
        return listeners;
    }

    /* --------------------------------------------
     * Listener invocation
     * -------------------------------------------- */
    private void notifyIdle() {
    	listeners.getProxy().onIdle();
    }

}
