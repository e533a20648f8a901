package com.pv.service.provider;

import android.content.Context;

import com.pv.service.Annotated;
import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;

import java.lang.reflect.InvocationTargetException;

/**
 * A ServiceModule can be loaded and unloaded as a single unit, once the
 * dependencies it requires are available.
 */
public abstract class ServiceModule implements Annotated {
    /** Listens for events about a loading ServiceModule. */
    public interface Listener {
        /**
         * A ServiceModule has been loaded successfully.
         * @param module the loaded ServiceModuleController.
         */
        void onModuleLoaded(Controller module);

        /**
         * A ServiceModule has been unloaded successfully.
         * @param module the unloaded ServiceModuleController.
         */
        void onModuleUnloaded(Controller module);

        /**
         * A ServiceModule failed while loading.
         * @param module the failed ServiceModuleController.
         * @param e the exception that was thrown while loading.
         */
        void onModuleFailed(Controller module, ServiceException e);
    }

    /** An object created by ServiceModule that can load or unload it. */
    public interface Controller {
        /**
         * Obtains the Dependencies to be loaded before this ServiceModule.
         * After this call the dependencies can no longer be replaced.
         * @return an configuration that, when completed, indicates this service is ready.
         * @throws ServiceException
         */
        ServiceDependencies getDependencies() throws ServiceException;

        /** Loads this ServiceModule.
         * @throws ServiceException
         */
        void load() throws ServiceException;

        /** Unloads this ServiceModule.
         */
        void unload();

        /** Notifies this ServiceModule its dependencies have failed.
         * @param e the error that has occurred during loading.
         */
        void notifyDependenciesFailed(ServiceException e);

        /**
         * Creates a ServiceSession for this service.
         * @param session the ServiceSession to create.
         * @throws ServiceException 
         */
        void createSession(ServiceContext session) throws ServiceException;

        /**
         * Starts a ServiceSession for this service.
         * @param session the ServiceSession to start.
         * @throws ServiceException 
         */
        void startSession(ServiceContext session) throws ServiceException;

        /**
         * Stops a ServiceSession for this service.
         * @param session the ServiceSession to stop.
         */
        void stopSession(ServiceContext session);

        /** Reports to this ServiceModule a Service's dependencies have failed.
         * @param session the ServiceSession with the Service with failed dependencies.
         * @param e the error that has occurred during loading.
         */
        void notifySessionDependenciesFailed(ServiceContext session, ServiceException e);

        /**
         * Determines whether service sessions should be retried when they fail.
         * @return true if sessions requesting this service should be retried.
         * @see ServiceModule#canRetryFailedSessions()
         */
        boolean canRetryFailedSessions();
    }

    /**
     * Instantiates a ServiceModule and creates its controller.
     * 
     * @param c the class of the ServiceModule.
     * @param context an Android Context.
     * @param info the associated ServiceModuleInfo.
     * @param listener a Listener for this ServiceModule.
     * @return a controller that can load/unload the ServiceModule.
     * 
     * @throws NoSuchMethodException if the class does not have a (Context, ServiceModuleInfo) constructor.
     * @throws InstantiationException if the class could not be instantiated.
     * @throws IllegalAccessException if the class does not have a public constructor.
     * @throws InvocationTargetException if the constructor threw an exception.
     */
    static Controller createController(
            Class<? extends ServiceModule> c,
            Context context,
            ServiceModuleInfo info,
            Listener listener) 
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Construct
        ServiceModule module = c.getConstructor(Context.class, ServiceModuleInfo.class).newInstance(context, info);
        // Set up controller
        module.controller = module.new ModuleController();
        // The listener is set after construction, so a loadComplete or loadFailed call made from
        // the constructor reaches no one; events only flow once this method returns.
        module.listener = listener;
        // The same controller instance is handed out here and passed to every Listener callback,
        // so callers can match events by identity.
        return module.controller;
    } // createController

    /** Tells module to retry failed sessions. */
    private boolean retryFailedSessions = true;
    
    /**
     * Implements package-private methods as public, for a calling ServiceBase.
     */
    private final class ModuleController implements Controller {
        /**
         * Only createController builds this, which makes it the single controller bound to its
         * module.
         */
        ModuleController() {
        }

        /**
         * Locking happens on first read, so any setDependencies call after the loader has asked
         * for them throws IllegalStateException.
         */
        public final ServiceDependencies getDependencies() throws ServiceException {
            // Dependencies can no longer be replaced after this
            dependenciesLocked = true;
            // This may be null if the module called setDependencies with a null Annotated.
            return dependencies;
        } // getDependencies
        
        /**
         * Any exception from doLoad, checked or not, is wrapped with this module's info so the
         * caller always sees a ServiceException.
         */
        public final void load() throws ServiceException {
            try {
                // doLoad may return before loading is done; completion is signalled separately
                // through loadComplete or loadFailed.
                doLoad();
            }
            catch (Exception e) {
                // Only synchronous failures arrive here; asynchronous failures must go through
                // loadFailed to reach the listener.
                throw ServiceException.getExceptionForService(e, info);
            }
        } // load
        
        public final void unload() {
            // Completion is reported through unloadComplete, not by this call returning.
            doUnload();
        } // unload

        public final void notifyDependenciesFailed(ServiceException e) {
            onDependenciesFailed(e);
        } // notifyDependenciesFailed

        public final void createSession(ServiceContext session) throws ServiceException {
            try {
                ServiceModule.this.createSession(session);
            }
            catch (Exception e) {
                // The failure is attributed to the session's service info, not to the module's own
                // info.
                throw ServiceException.getExceptionForService(e, session.getServiceInfo());
            }
        } // createSession

        public final void startSession(ServiceContext session) throws ServiceException {
            try {
                ServiceModule.this.startSession(session);
            }
            catch (Exception e) {
                // As with createSession, the error carries the session's service info.
                throw ServiceException.getExceptionForService(e, session.getServiceInfo());
            }
        } // startSession
        
        public final void stopSession(ServiceContext session) {
            ServiceModule.this.stopSession(session);
        } // stopSession

        public final void notifySessionDependenciesFailed(ServiceContext session, ServiceException e) {
            onSessionDependenciesFailed(session, e);
        } // notifySessionDependenciesFailed
        
        public final boolean canRetryFailedSessions() {
            // Reads the module's flag at call time, so a later setCanRetryFailedSessions takes
            // effect for subsequent failures.
            return ServiceModule.this.canRetryFailedSessions();
        }
    } // class ModuleController
    
    /** The core notification center for listening to events on this module. */
    private Listener listener;
    /**
     * Set once by createController and never changed; it is null only if the module was built some
     * other way.
     */
    private Controller controller;
    /**
     * Defaults to dependencies on this module itself; replaceable until the controller's
     * getDependencies locks them.
     */
    private ServiceDependencies dependencies;
    /** The Android context. */
    private Context context;
    /** The info this module was created from. */
    private ServiceModuleInfo info;
    /** Set after dependencies have been locked. */
    private boolean dependenciesLocked;
    
    /**
     * Subclasses must keep a public constructor with exactly this signature, since
     * createController finds it by reflection.
     */
    public ServiceModule(Context context, ServiceModuleInfo info) {
        this.context = context;
        this.info = info;
        // Passing this means the module's own annotations describe its dependencies unless a
        // subclass replaces them.
        this.dependencies = new ServiceDependencies(this);
    }
    
    // Protected methods

    protected final Context getContext() {
        // Returns whatever Context the loader passed in; no application context is derived here.
        return context;
    }

    protected final ServiceModuleInfo getServiceModuleInfo() {
        return info;
    }

    protected final void setDependencies(ServiceDependencies v) {
        // Replacing dependencies is allowed only before the loader reads them; after that the
        // loader would be waiting on a stale object.
        if (dependenciesLocked) throw new IllegalStateException("Trying to set dependencies after they have been locked.");
        this.dependencies = v;
    } // setDependencies
    
    /**
     * A null argument clears dependencies rather than building a ServiceDependencies from null.
     */
    protected final void setDependencies(Annotated d) {
        if (dependenciesLocked) throw new IllegalStateException("Trying to set dependencies after they have been locked.");
        if (d == null)
            dependencies = null;
        else
            dependencies = new ServiceDependencies(d);
    } // setDependencies
    
    /**
     * Not guarded by the lock, so IDs can still be changed on the locked object; throws if
     * dependencies were set to null.
     */
    protected final void setDependencyID(String typeServiceName, Object v) {
        dependencies.setID(typeServiceName, v);
    } // setDependencyID
    
    /**
     * Same as setDependencyID: edits the current object in place and fails if dependencies is
     * null.
     */
    protected final void setDependencyData(String typeServiceName, Object v) {
        dependencies.setData(typeServiceName, v);
    } // setDependencyData
    
    /**
     * Loads anything needed by this ServiceModule.  Notify loadComplete when
     * done.  Default calls loadComplete immediately.
     */
    protected void doLoad() throws Exception {
        // Overrides that load asynchronously must not call super, or loading is reported complete
        // too early.
        loadComplete();
    }

    /**
     * Unloads anything maintained by this ServiceModule.  Default calls
     * unloadComplete immediately.
     */
    protected void doUnload() {
        // Asynchronous overrides must call unloadComplete themselves once resources are released.
        unloadComplete();
    }

    /** Notification that dependencies have failed.  Default does nothing. */
    protected void onDependenciesFailed(ServiceException e) {
    } // onDependenciesFailed

    /**
     * Notification that a ServiceSession is being created.  Default sets this
     * module as the session's service.
     * @param session the ServiceSession to create.
     * @throws Exception if service creation fails.
     */
    protected void createSession(ServiceContext session) throws Exception {
        // Overrides that supply a different service object must call setService themselves.
        session.setService(this);
    } // createSession

    /**
     * Requests a ServiceSession be started.  Default calls onStartComplete
     * on the given ServiceSession immediately.
     * @param session the ServiceSession to start.
     * @throws Exception if service creation fails.
     */
    protected void startSession(ServiceContext session) throws Exception {
        // Overrides that start asynchronously must eventually call onStartComplete, or the session
        // never reports started.
        session.onStartComplete();
    } // startSession
    
    /**
     * Notification that a ServiceSession is being stopped.  Default calls
     * onStopComplete on the given ServiceSession immediately.
     * @param session the ServiceSession to stop.
     */
    protected void stopSession(ServiceContext session) {
        // Overrides must eventually call onStopComplete so the session can finish stopping.
        session.onStopComplete();
    } // stopSession

    /**
     * A service could not be provided because the dependency group failed
     * loading.  Default does nothing.
     */
    protected void onSessionDependenciesFailed(ServiceContext session, ServiceException e) {
    } // onSessionDependenciesFailed
    
    /**
     * Whether sessions that failed should be retried.  The default returns true.
     * @return true if module should be retried, false otherwise.
     */
    public final boolean canRetryFailedSessions() {
        // Defaults to true until the module turns it off.
        return retryFailedSessions;
    }

    /**
     * Determine whether sessions should be retried if this module fails.
     * By default this is true.  Modules may wish to set this false if they
     * know that sessions cannot be satisfied by retrying.
     * @param retry true if failed sessions should be retried.
     */
    public final void setCanRetryFailedSessions(boolean retry) {
        // Can be changed at any time; the controller reads it on each query.
        retryFailedSessions = retry;
    }
    
    /** Notification that ServiceModule includes all needed resources. */
    protected final void loadComplete() {
        // Calls before createController has attached a listener are silently dropped.
        if (listener != null) listener.onModuleLoaded(controller);
    }

    /** Notification that ServiceModule released all needed resources. */
    protected final void unloadComplete() {
        // Like loadComplete, this does nothing until a listener is attached.
        if (listener != null) listener.onModuleUnloaded(controller);
    }

    /** Notification that ServiceModule could not load. */
    protected final void loadFailed(Throwable f) {
        // Any Throwable is turned into a ServiceException tagged with this module's info before it
        // reaches the listener.
        if (listener != null)
            listener.onModuleFailed(controller, ServiceException.getExceptionForService(f, info));
    }
} // class ServiceModule
