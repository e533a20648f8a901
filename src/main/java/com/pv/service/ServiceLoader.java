/*
 * Loads a set of service dependencies through ServiceConnection and reports the outcome to a
 * Listener or to a caller blocked in loadSync. load first creates one connection per dependency
 * and then starts them strictly in order. A start that returns true completes at once; otherwise
 * the loop stops, and ConnectionListener resumes it from the shared loadedCount when the
 * connection reports back. Each result goes to the ServiceDependencies object, which may absorb a
 * failure or rethrow it to abort, and an abort unloads by closing connections in reverse order.
 * The state field only moves forward from UNINITIALZED, so a loader can be loaded only once.
 */
package com.pv.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pv.service.provider.ServiceConnection;
import com.pv.utils.Log;

/**
 * Retrieves one or more services and handles dependencies.
 */
public final class ServiceLoader {

    /**
     * Receives the final outcome. The loader clears its own reference before calling, and posts
     * the call to the Looper of the thread that called load when there is one.
     */
    public interface Listener {
        void onServicesLoaded(ServiceLoader initializer);
        void onServicesFailed(ServiceLoader initializer, ServiceException status);
    }

    /**
     * Order enforced by transition. UNLOADED is final, and LOADING goes straight to UNLOADED when
     * connection setup fails.
     */
    private enum State {
        UNINITIALZED, LOADING, LOADED, UNLOADING, UNLOADED
    }

    private Context context;
    private ServiceDependencies dependencies;
    /**
     * Set only by the ServiceInfo constructor; on success it tells the loader to copy the single
     * loaded service into the service field.
     */
    private boolean singleService;

    private Listener listener;
    private ConnectionListener connectionListener = new ConnectionListener();
    /**
     * One slot per dependency, in dependency order. A null slot means creating that connection
     * failed, and the reason is kept at the same index in connectionErrors until the start loop
     * rethrows it.
     */
    private ServiceConnection connections[];
    private Exception connectionErrors[];
    /**
     * blocking is set by loadSync. finished is read and written under this object's monitor, and
     * loadSync waits on it.
     */
    private boolean blocking, finished;
    
    private State state = State.UNINITIALZED;
    /**
     * Number of dependencies whose start has begun, so loadedCount - 1 is the index currently
     * being started; the start loop here and the ConnectionListener callbacks share it.
     */
    private int loadedCount;

    /**
     * An error occurred during loading or unloading.
     */
    private boolean failed;
    /**
     * Holds the exception reported to the listener, or thrown by loadSync, once failed is set.
     */
    ServiceException failure;

    /**
     * The service Java instance (valid if only one service is loaded)
     */
    private Object service;
    
    /**
     * The dependency being handled, used to attach a ServiceInfo to exceptions. It is reset to
     * null before each step so that an error in getDependency is not pinned on the previous
     * dependency.
     */
    private ServiceInfo currentInfo;

    /**
     * Posted to if non-null.
     */
    private Handler handler;

    /**
     * A null or empty array of group classes is rejected before it reaches ServiceDependencies.
     */
    public ServiceLoader(Context context, Class<? extends ServiceGroup>... types) {
        this.context = context;

        if (types == null)
            throw new NullPointerException("null argument in ServiceLoader constructor.");

        if (types.length == 0)
            throw new IllegalArgumentException("types is empty");

        dependencies = new ServiceDependencies(types);
    }

    public ServiceLoader(Context context, Annotated service) {
        this.context = context;
        
        if (service == null) 
            throw new NullPointerException("null argument in ServiceLoader constructor.");

        dependencies = new ServiceDependencies(service);
    }

    /**
     * Only this constructor sets singleService, so only a loader built from one ServiceInfo fills
     * in getService.
     */
    public ServiceLoader(Context context, ServiceInfo type) {
        this.context = context;
        
        if (type == null)
            throw new NullPointerException("null argument in ServiceLoader constructor.");

        dependencies = new ServiceDependencies.SimpleDependencies(type);
        singleService = true;
    }

    public ServiceLoader(Context context, ServiceDependencies dependencies) {
        this.context = context;
        
        if (dependencies == null) 
            throw new NullPointerException("null argument in ServiceLoader constructor.");

        this.dependencies = dependencies;
    }
    
    /**
     * Valid only if a single service was given to the constructor.
     */
    public final Object getService() {
        // Stays null until loading succeeds, and stays null for loaders built from anything other
        // than a single ServiceInfo.
        return service;
    }

    /**
     * Loads the dependencies.
     * 
     * @param listener called after all services have been successfully loaded or an error occurs; can be null.
     * @param useNewThread  if true, loading is done in a new thread
     * @param checkNotEmpty if true, the dependencies must not be empty
     */
    public final void load(Listener listener, boolean useNewThread, boolean checkNotEmpty) {
        int sz;
        
        // With no dependencies, checkNotEmpty chooses between throwing and loading zero
        // connections, which completes at once.
        if (dependencies == null) {
            if (checkNotEmpty) {
                throw new IllegalArgumentException("No dependencies in null.");
            }
            else
                sz = 0;
        }
        else {
            dependencies.checkValid(!checkNotEmpty);
            sz = dependencies.size();
        }
        
        // Throws IllegalStateException on a second load or after unload, before the listener or
        // the arrays are replaced.
        transition(State.UNINITIALZED, State.LOADING);

        this.listener = listener;
        // The arrays are sized once here, and the start loops and unload all index them by
        // dependency position.
        connections = new ServiceConnection[sz];
        connectionErrors = new Exception[connections.length];
        
        if (listener != null) {
            //  forward any events back to the thread that started this initializer
            Looper looper = Looper.myLooper();
            // Without a Looper, as on a plain worker thread, handler stays null and callbacks run
            // on whichever thread finishes loading.
            if (looper != null)
                handler = new Handler(looper);
        }
        
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {
                    //  initialize factory
                    synchronized (ServiceLoader.class) {
                        // The factory is shared by all loaders, so the class lock keeps concurrent
                        // loaders from each creating one.
                        if (ServiceConnection.getFactory() == null)
                            ServiceConnection.setFactory(ServiceConnection.createDefaultFactory(context));
                    }
    
                    int i;
                    
                    // Every connection is created before any is started, and an error for one
                    // dependency is stored instead of thrown so the rest are still created.
                    for (i = 0; i < connections.length; i++) {
                        try {
                            currentInfo = dependencies.getDependency(i);
                            
                            connections[i] = ServiceConnection.newServiceConnection(currentInfo, dependencies.shouldStartIfNeeded(i), connectionListener);
                        }
                        catch (Exception e) {
                            //  rethrown when this connection is started
                            connectionErrors[i] = e;
                        }
                    }
                }
                catch (Exception e) {   //before loading any services
                    // Only the factory setup can fail here, since per-connection errors are caught
                    // inside the loop; no connection was started, so nothing needs closing.
                    failed = true;
                    failure = ServiceException.getExceptionForService(e, null);

                    // Goes straight to UNLOADED without running unload.
                    transition(State.LOADING, State.UNLOADED);

                    //  detach the listener before calling it
                    final Listener finish = ServiceLoader.this.listener;
                    ServiceLoader.this.listener = null;
                    
                    if (finish != null) {
                        try {
                            // Calls directly when there is no handler or this already is the
                            // handler's thread; otherwise it posts, so the listener runs on the
                            // thread that called load.
                            if (handler == null || handler.getLooper().getThread() == Thread.currentThread())
                                finish.onServicesFailed(ServiceLoader.this, failure);
                            else
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            finish.onServicesFailed(ServiceLoader.this, failure);
                                        }
                                        catch (Exception e) {
                                            Log.w("service", "Ignoring exception in onServicesFailed", e);
                                        }
                                    }
                                });
                        }
                        catch (Exception e2) {
                            Log.w("service", "Ignoring exception in onServicesFailed", e2);
                        }
                    }
                    
                    else if (blocking) {
                        // Wakes loadSync, which then throws failure because failed is set.
                        synchronized (ServiceLoader.this) {
                            finished = true;
                            ServiceLoader.this.notifyAll();
                        }
                    }
                    else {
                        Log.e("service", "loading services failed without a listener", failure);
                    }
                    
                    return;
                }
                
                //  start the connections one after the other
                while (loadedCount < connections.length) {
                    currentInfo = null;
                    // loadedCount is advanced before the work, so that if start returns false,
                    // ConnectionListener finds the pending dependency at loadedCount - 1.
                    loadedCount++;

                    try {
                        currentInfo = dependencies.getDependency(loadedCount - 1);

                        ServiceConnection connection = connections[loadedCount - 1];
                        if (connection == null)
                            throw connectionErrors[loadedCount - 1];

                        // true means the service is ready now; false means starting goes on
                        // asynchronously and ConnectionListener is called later.
                        if (connection.start()) {
                            try {
                                dependencies.onDependencyLoaded(loadedCount - 1, connection.getService());
                            }
                            catch (Exception e) {
                                // A service that onDependencyLoaded rejects is closed before the
                                // error is handled as a failure of this dependency.
                                if (connections[loadedCount - 1] != null)
                                    connections[loadedCount - 1].close();
                                throw e;
                            }

                            continue;
                        }
                    }
                    catch (Exception e) {
                        // Clearing the slot keeps unload from closing this connection again.
                        connections[loadedCount - 1] = null;
                        connectionErrors[loadedCount - 1] = null;

                        ServiceException se = ServiceException.getExceptionForService(e, currentInfo);

                        try {
                            // onDependencyFailed decides whether the failure is fatal: returning
                            // moves on to the next dependency, and throwing aborts loading.
                            dependencies.onDependencyFailed(loadedCount - 1, se);
                            continue;
                        }
                        catch (Exception e2) {
                            failed = true;
                            failure = ServiceException.getExceptionForService(e2, currentInfo);
                            
                            // Unloads on this thread; because failed is set, unload reports the
                            // failure to the listener or wakes loadSync.
                            unload(false);
                        }
                        
                        return;
                    }
                    
                    //  start is asynchronous; the connection listener goes on from here
                    return;
                }
                
                try {
                    // Gives the dependencies a last chance to reject the loaded set; an exception
                    // here unloads and reports failure against the last currentInfo.
                    dependencies.onDependenciesLoaded();
                }
                catch (Exception e) {
                    failed = true;
                    failure = ServiceException.getExceptionForService(e, currentInfo);

                    unload(false);
                    return;
                }
                
                transition(State.LOADING, State.LOADED);

                //  detach the listener before calling it
                final Listener finish = ServiceLoader.this.listener;
                // Clearing the field first leaves no listener for a later unload to call.
                ServiceLoader.this.listener = null;
                // The cast holds because singleService is only set together with
                // SimpleDependencies.
                if (singleService)
                    service = ((ServiceDependencies.SimpleDependencies) dependencies).getService(0);
                
                if (finish != null) {
                    try {
                        if (handler == null || handler.getLooper().getThread() == Thread.currentThread())
                            finish.onServicesLoaded(ServiceLoader.this);
                        else 
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        finish.onServicesLoaded(ServiceLoader.this);
                                    }
                                    catch (Exception e) {
                                        Log.w("service", "Ignoring exception in onServicesLoaded", e);
                                    }
                                }
                            });
                    }
                    catch (Exception e) {
                        Log.w("service", "Ignoring exception in onServicesLoaded", e);
                    }
                }
                
                else if (blocking) {
                    synchronized (ServiceLoader.this) {
                        finished = true;
                        ServiceLoader.this.notifyAll();
                    }
                }
                else {
                    Log.i("service", "loading services completed without a listener");
                }
            }
        };
        
        // When useNewThread is false, loading runs on the caller's thread up to the first
        // asynchronous start, and the rest continues on whatever thread calls ConnectionListener.
        if (useNewThread)
            new Thread(runnable).start();
        else 
            runnable.run();
    }
    
    /**
     * Loads the services in a new thread.
     */
    public final void load(Listener listener) {
        load(listener, true, true);
    }
    
    /**
     * Loads the services and blocks until loading has finished.
     */
    public final void loadSync() throws ServiceException {
        // blocking must be set before load so that finishing without a listener notifies the
        // waiter instead of only logging.
        blocking = true;
        // With a Looper, the work moves to a new thread; without one it runs inline and may
        // already have finished before the wait below begins.
        load(null, Looper.myLooper() != null, true);
        
        synchronized (this) {
            while (!finished) {
                try {
                    // Interrupts are swallowed and the wait resumes, so this returns only once
                    // finished is set.
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
        }

        if (failed)
            throw failure;
    }

    public final void unload() {
        // The no-argument form unloads on a new thread.
        unload(true);
    }
    
    /**
     * @param useNewThread  if true, unloading is done in a new thread
     */
    public final void unload(boolean useNewThread) {
        // LOADING and LOADED move to UNLOADING, and UNINITIALZED goes directly to UNLOADED.
        // UNLOADING and UNLOADED match no case, so the call does nothing.
        switch (state) {
        case UNINITIALZED:
            transition(state, State.UNLOADED);
            break;
        case LOADING:
        case LOADED:
            transition(state, State.UNLOADING);
            
            Runnable runnable = new Runnable(){
                @Override
                @SuppressWarnings("synthetic-access")
                public void run() {
                    //  close connections in reverse order to which they were created
                    for (int i = connections.length; --i >= 0; ) {
                        // Lowers loadedCount to the slot being closed, so callbacks that read
                        // loadedCount - 1 see an earlier index; for example, with 3 connections it
                        // becomes 2, then 1, then 0.
                        if (loadedCount >= i)
                            loadedCount = i;
                        
                        try {
                            // Null slots are skipped, whether the connection was never created,
                            // failed, or was already cleared.
                            if (connections[i] != null)
                                connections[i].close();
                        }
                        catch (Exception e) {
                            Log.w("service", "Ignoring exception in call to ServiceConnection.stop", e);
                        }
                        
                        //  free up the values
                        connections[i] = null;
                        connectionErrors[i] = null;
                    }
                
                    transition(State.UNLOADING, State.UNLOADED);
                    
                    // A clean unload drops the listener without calling it; a failure recorded
                    // during load is reported from here.
                    if (!failed) {
                        //  unloaded cleanly
                        listener = null;
                    }
                    else {
                        //  failed during load/unload
                        //  detach the listener before calling it
                        final Listener finish = listener;
                        listener = null;
                        
                        if (finish != null) {
                            try {
                                if (handler == null || handler.getLooper().getThread() == Thread.currentThread())
                                    finish.onServicesFailed(ServiceLoader.this, failure);
                                else 
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                finish.onServicesFailed(ServiceLoader.this, failure);
                                            }
                                            catch (Exception e) {
                                                Log.w("service", "Ignoring exception in onServicesFailed", e);
                                            }
                                        }
                                    });
                            }
                            catch (Exception e) {
                                Log.w("service", "Ignoring exception in onServicesFailed", e);
                            }
                        }
                        
                        else if (blocking) {
                            // Wakes loadSync after a failed load.
                            synchronized (ServiceLoader.this) {
                                finished = true;
                                ServiceLoader.this.notifyAll();
                            }
                        }
                        else {
                            Log.e("service", "loading services failed without a listener", failure);
                        }
                    }
                }
            };
            
            // The internal failure paths pass false, so the failure is reported before the calling
            // loop returns.
            if (useNewThread)
                new Thread(runnable).start();
            else 
                runnable.run();

            break;
        }
    }
    
    /**
     * Any mismatch throws IllegalStateException; for example, load after unload finds UNLOADED
     * where UNINITIALZED is expected.
     */
    private void transition(State from, State to) {
        if (state != from)
            throw new IllegalStateException("ServiceLoader trying to change from " + from + " to " + to + " while in state " + state + ".");
        
        state = to;
    }

    /**
     * Continues loading after an asynchronous start or failure is reported. It repeats the start
     * loop from load, beginning at the dependency that the loader left pending at loadedCount - 1.
     */
    private final class ConnectionListener implements ServiceConnection.Listener {
        @Override
        public void onServiceStarted(ServiceConnection connection) {
            try {
                // The connection reporting back is taken to be the one at loadedCount - 1, because
                // the loop stopped right after starting it.
                dependencies.onDependencyLoaded(loadedCount - 1, connection.getService());
            }
            catch (Exception e) {
                // Hands the failure to onServiceFailed, which may unload or carries on the loop
                // itself.
                connection.close();
                onServiceFailed(connection, ServiceException.getExceptionForService(e, currentInfo));
                return;
            }
            
            // The same start loop as in load, resuming with the next dependency.
            while (loadedCount < connections.length) {
                currentInfo = null;
                loadedCount++;

                try {
                    currentInfo = dependencies.getDependency(loadedCount - 1);

                    ServiceConnection connection2 = connections[loadedCount - 1];
                    if (connection2 == null)
                        throw connectionErrors[loadedCount - 1];

                    if (connection2.start()) {

                        try {
                            dependencies.onDependencyLoaded(loadedCount - 1, connection2.getService());
                        }
                        catch (Exception e) {
                            if (connections[loadedCount - 1] != null)
                                connections[loadedCount - 1].close();
                            throw e;
                        }
                        
                        continue;
                    }
                }
                catch (Exception e) {
                    connections[loadedCount - 1] = null;
                    connectionErrors[loadedCount - 1] = null;

                    ServiceException se = ServiceException.getExceptionForService(e, currentInfo);

                    try {
                        dependencies.onDependencyFailed(loadedCount - 1, se);
                        continue;
                    }
                    catch (Exception e2) {
                        failed = true;
                        failure = ServiceException.getExceptionForService(e2, currentInfo);
                        
                        // Unlike in load, there is no return here; control drops to the return
                        // after the catch, which ends this callback.
                        unload(false);
                    }
                }
                
                //  start is asynchronous; this listener is called again
                return;
            }
            
            try {
                dependencies.onDependenciesLoaded();
            }
            catch (Exception e) {
                failed = true;
                failure = ServiceException.getExceptionForService(e, currentInfo);

                unload(false);
                return;
            }

            transition(State.LOADING, State.LOADED);

            //  detach the listener before calling it
            final Listener finish = ServiceLoader.this.listener;
            ServiceLoader.this.listener = null;
            if (singleService)
                service = ((ServiceDependencies.SimpleDependencies) dependencies).getService(0);
            
            if (finish != null) {
                try {
                    if (handler == null || handler.getLooper().getThread() == Thread.currentThread())
                        finish.onServicesLoaded(ServiceLoader.this);
                    else 
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finish.onServicesLoaded(ServiceLoader.this);
                                }
                                catch (Exception e) {
                                    Log.w("service", "Ignoring exception in onServicesLoaded", e);
                                }
                            }
                        });
                }
                catch (Exception e) {
                    Log.w("service", "Ignoring exception in onServicesLoaded", e);
                }
            }
            
            else if (blocking) {
                synchronized (ServiceLoader.this) {
                    finished = true;
                    ServiceLoader.this.notifyAll();
                }
            }
            else {
                Log.i("service", "loading services completed without a listener");
            }
        }

        @Override
        public void onServiceFailed(ServiceConnection connection, ServiceException status) {
            // Clears the failed slot first so that a later unload does not close it.
            connections[loadedCount - 1] = null;
            connectionErrors[loadedCount - 1] = null;

            // The status is returned as is when it already names currentInfo. If it names no
            // service, it is given currentInfo; a status naming another service is wrapped as a
            // dependency failure.
            ServiceException se = ServiceException.getExceptionForService(status, currentInfo);

            try {
                // Same decision as in the start loop: returning continues with the next
                // dependency, and throwing aborts and unloads.
                dependencies.onDependencyFailed(loadedCount - 1, se);
            }
            catch (Exception e2) {
                failed = true;
                failure = ServiceException.getExceptionForService(e2, currentInfo);
                
                unload(false);
                return;
            }
            
            while (loadedCount < connections.length) {
                currentInfo = null;
                loadedCount++;

                try {
                    currentInfo = dependencies.getDependency(loadedCount - 1);

                    ServiceConnection connection2 = connections[loadedCount - 1];
                    if (connection2 == null)
                        throw connectionErrors[loadedCount - 1];

                    if (connection2.start()) {
                        try {
                            dependencies.onDependencyLoaded(loadedCount - 1, connection2.getService());
                        }
                        catch (Exception e) {
                            if (connections[loadedCount - 1] != null)
                                connections[loadedCount - 1].close();
                            throw e;
                        }

                        continue;
                    }
                }
                catch (Exception e) {
                    connections[loadedCount - 1] = null;
                    connectionErrors[loadedCount - 1] = null;

                    se = ServiceException.getExceptionForService(e, currentInfo);

                    try {
                        dependencies.onDependencyFailed(loadedCount - 1, se);
                        continue;
                    }
                    catch (Exception e2) {
                        failed = true;
                        failure = ServiceException.getExceptionForService(e2, currentInfo);
                        
                        unload(false);
                    }
                }
                
                //  start is asynchronous; this listener is called again
                return;
            }
            
            try {
                dependencies.onDependenciesLoaded();
            }
            catch (Exception e) {
                failed = true;
                failure = ServiceException.getExceptionForService(e, currentInfo);

                unload(false);
                return;
            }

            // Reached only after every dependency was loaded or tolerated, in whichever callback
            // handled the last one.
            transition(State.LOADING, State.LOADED);

            //  detach the listener before calling it
            final Listener finish = ServiceLoader.this.listener;
            ServiceLoader.this.listener = null;
            if (singleService)
                service = ((ServiceDependencies.SimpleDependencies) dependencies).getService(0);
            
            if (finish != null) {
                try {
                    if (handler == null || handler.getLooper().getThread() == Thread.currentThread())
                        finish.onServicesLoaded(ServiceLoader.this);
                    else 
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finish.onServicesLoaded(ServiceLoader.this);
                                }
                                catch (Exception e) {
                                    Log.w("service", "Ignoring exception in onServicesLoaded", e);
                                }
                            }
                        });
                }
                catch (Exception e) {
                    Log.w("service", "Ignoring exception in onServicesLoaded", e);
                }
            }
            
            else if (blocking) {
                synchronized (ServiceLoader.this) {
                    finished = true;
                    ServiceLoader.this.notifyAll();
                }
            }
            else {
                Log.i("service", "loading services completed without a listener");
            }
        }
    }
}
