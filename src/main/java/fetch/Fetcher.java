/*
 * Runs one unit of background work and reports how it ended to observers held by weak reference. A
 * subclass puts the work in fetch(), and run() calls it and then reports finished or canceled. The
 * thread comes from start() or from a FetcherQueue. Cancellation only sets a flag, so fetch() has
 * to poll isCanceled() to stop early. The finished flag latches completion, so observers hear
 * onFinished at most once, even if fetch() already called finish() itself.
 */
package fetch;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * An abstract fetcher that fetches and notifies observers. Extend and implement fetch();
 * observers are notified when the work is finished, canceled or fails.
 */
public abstract class Fetcher implements Runnable {

    /**
     * Callbacks arrive on the thread executing run(), not on the thread that called cancel(),
     * because cancel only flips a flag.
     */
    public static interface Observer2 {
        public void onFinished(Fetcher fetcher);
        public void onCanceled(Fetcher fetcher);
        public void onError(Fetcher fetcher, Throwable e);
    }
    
    private boolean started = false;
    private boolean finished = false;
    private boolean canceled = false;
    /**
     * Cleared by cancelWithNotify(false). That silences onFinished and onCanceled but not onError,
     * which reportError sends regardless.
     */
    private boolean notifyObservers = true;
	private boolean running = false;
    
	/**
	 * Observers can be garbage collected while still registered. Cleared entries are skipped
	 * during notification but stay in the list until removed or cleared.
	 */
	private LinkedList<WeakReference<Observer2>> observers = new LinkedList<WeakReference<Observer2>>();
	private int priority = Thread.NORM_PRIORITY;
    
    abstract protected void fetch();

    @Override
    public void run() {
    	
    	// if we were canceled before the thread starts, only notify cancellation
    	if (!canceled) {
        	
            try {
            	running = true;
            	Log.v("Fetcher", "Fetcher " + hashCode() + " fetching.");
                fetch();
                running = false;
            } catch (Throwable e) {
                // A failure still falls through to finish() below unless canceled, so observers
                // receive onError and then onFinished.
                reportError(e);
            }
            
    		// finish, or notify canceled observers
        	if (!canceled)
        		finish();
        	else notifyCanceled();
        	
    	// notify canceled observers
    	} else notifyCanceled();
    }

    public final Thread start() {
    	
    	Thread fetcher = null;
    	// Only the first call creates a thread, and later calls return null. setPriority must be
    	// called before this to affect the thread.
    	if (!started) {
        	started = true;
        	fetcher = new Thread(this);
        	fetcher.setPriority(priority);
        	fetcher.start();
        	Log.v("Fetcher", "Fetcher " + hashCode() + " started.");
    	}
    	
    	return fetcher;
    }
    
    public final boolean cancel() {
    	return cancelWithNotify(true);
    }
    
    /**
     * Only flags the fetcher. The return value is the canceled flag itself, so it stays false when
     * the fetcher had already finished without an earlier cancel.
     */
    public final boolean cancelWithNotify(boolean notify) {
        notifyObservers = notify;
    	if (!finished) {
            Log.w("Fetcher", "Fetcher " + hashCode() + " canceling, notify = " + notify + ".");
            canceled = true;
    	} else {
    		Log.w("Fetcher", "Fetcher " + hashCode() + " already finished, couldn't be canceled.");
    	}
    	return canceled;
    }
    
    protected final void finish() {
        if (!finished) {
            Log.v("Fetcher", "Fetcher " + hashCode() + " done.");
            finished = true;
            notifyFinished();
        }
    }
    
    public final boolean isStarted() {
    	return started;
    }
    
    public final boolean isFinished() {
    	return finished;
    }

    public final boolean isCanceled() {
    	return canceled;
    }
    
    public final void setPriority(int priority) {
    	this.priority = priority;
    }

    public final void addObserver(Observer2 o) {
    	synchronized (observers) {
	        if (!hasObserver(o))
	            observers.add(new WeakReference<Observer2>(o));
    	}
    }
    
    public final void clearObservers() {
        observers.clear();
    }
    
    public final void removeObserver(Observer2 o) {
    	synchronized (observers) {
	        // Walks backwards so that removing an entry does not shift the indexes still to be
	        // visited.
	        for (int i = observers.size() - 1; i >= 0; i--)
	            if (observers.get(i).get() == o) {
	                observers.remove(i);
	                Log.v("Fetcher", "Observer " + o.hashCode() + " unregistered for Fetcher " + hashCode() + ".");
	            }
    	}
    }

    private boolean hasObserver(Observer2 o) {
    	synchronized (observers) {
	        for (int i = 0; i < observers.size(); i++)
	            if (observers.get(i).get() == o)
	                return true;
    	}
        return false;
    }

    protected final void reportError(Throwable e) {
        Log.e("Fetcher", "Fetcher " + hashCode() + " error: " + e);
    	synchronized (observers) {
	        for (WeakReference<Observer2> o : observers) {
	            Observer2 the = o.get();
	            if (the != null)
	                the.onError(this, e);
	        }
    	}
    }

    private void notifyFinished() {
        if(notifyObservers){
           	synchronized (observers) {
        		for (int i = 0; i < observers.size(); i++) {
        			final Observer2 o = observers.get(i).get();
        			if (o != null)
        				o.onFinished(this);
        		}
        	}
        }
    }
    
    protected final void notifyCanceled() {
        if(notifyObservers){
	    	synchronized (observers) {
	    		for (int i = 0; i < observers.size(); i++) {
	    			final Observer2 o = observers.get(i).get();
	    			if (o != null)
	    				o.onCanceled(this);
	    		}
	    	}
        }
    }
    
}
