/*
 * Keeps a registry of service modules and serves each request through a shared session, loading
 * modules and dependencies as sessions need them and unloading them when the last user leaves.
 * newServiceConnection finds or makes the Session for a request, and Connection.start drives it:
 * the first start asks the Module to load, the Module calls Session.create once loaded, and the
 * module's controller reports back through onStartComplete or onStartFailed, which end in finish.
 * The modules list, the sessions map and every State, user count and pending list are guarded by
 * the ServiceManager lock. Calls out to controllers, loaders and listeners are made after that
 * lock is released, with values copied out first.
 */
package com.pv.service.impl;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceFailedException;
import com.pv.service.ServiceInfo;
import com.pv.service.ServiceLoader;
import com.pv.service.ServiceNotFoundException;
import com.pv.service.ServiceTypeInfo;
import com.pv.service.Version;
import com.pv.service.provider.ServiceConnection;
import com.pv.service.provider.ServiceContext;
import com.pv.service.provider.ServiceModule;
import com.pv.service.provider.ServiceModuleInfo;
import com.pv.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
    Serves each request from the first added module whose ServiceModuleInfo
    matches it.  A module is created and loaded once for all its sessions, and
    unloaded when its last session stops.  A session is shared by the requests
    with an equal ServiceInfo: it is created, its dependencies are loaded
    through a ServiceLoader, then it is started; it stops when its last
    started connection closes.
*/
public class ServiceManager
    implements ServiceConnection.Factory
{
    /**
     * NONE turns trace off; any other value logs every lifecycle step through Log.d under the tag
     * "service".
     */
    public enum TraceMode
    {
        NONE,
        ALL
    }

    /**
     * A Session's lifecycle: NEW until the first start, STARTING while the module or session
     * loads, then STARTED or FAILED. STOPPED follows the last close or a start that completes with
     * no users left; a STOPPED session is no longer in the sessions map.
     */
    private enum State
    {
        NEW, STARTING, STARTED, FAILED, STOPPED
    }

    private final Context context;
    private final TraceMode traceMode;
    /**
     * Kept in the order added, which sets priority: sessionFor takes the first module whose info
     * matches.
     */
    private final List<Module> modules = new ArrayList<Module>();
    /**
     * Keyed by the request, so lookups depend on ServiceInfo equality. An entry goes when its
     * session stops or fails retryably, so the next equal request builds a new Session.
     */
    private final Map<ServiceInfo, Session> sessions = new HashMap<ServiceInfo, Session>();

    public ServiceManager(Context context, TraceMode traceMode)
    {
        this.context = context;
        this.traceMode = traceMode;
    }

    public synchronized void addModule(ServiceModuleInfo info)
    {
        modules.add(new Module(info));
    }

    /**
        Add a module for each &lt;service type="interface" class="implementation"/&gt;
        element; name, version, minVersion and data are optional attributes.
    */
    public void loadConfiguration(InputStream in)
        throws Exception
    {
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(in, null);
        // Every "service" start tag counts, whatever its depth; all other events are skipped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("service"))
            {
                String version = parser.getAttributeValue(null, "version");
                String minVersion = parser.getAttributeValue(null, "minVersion");
                // A missing type class makes Class.forName throw, which ends parsing with an
                // exception; modules added before that point stay registered.
                addModule(new ServiceModuleInfo(
                    Class.forName(parser.getAttributeValue(null, "type")),
                    parser.getAttributeValue(null, "name"),
                    version == null ? null : new Version(version),
                    minVersion == null ? null : new Version(minVersion),
                    null,
                    getClass().getClassLoader(),
                    parser.getAttributeValue(null, "class"),
                    parser.getAttributeValue(null, "data")));
            }
        }
    }

    public synchronized ServiceTypeInfo[] listServices()
    {
        // A snapshot in priority order; later addModule calls do not change the returned array.
        ServiceTypeInfo[] list = new ServiceTypeInfo[modules.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = modules.get(i).info;
        return list;
    }

    public synchronized ServiceConnection newServiceConnection(
        ServiceInfo request,
        boolean startIfNeeded,
        ServiceConnection.Listener listener)
            throws ServiceNotFoundException
    {
        // Only finds or creates the session; nothing is loaded or started until the connection's
        // start() is called.
        return new Connection(sessionFor(request), startIfNeeded, listener);
    }

    /** The caller holds the lock. */
    private Session sessionFor(ServiceInfo request)
        throws ServiceNotFoundException
    {
        // An equal earlier request shares its session; only when none exists are the modules
        // scanned, and the loop ends at the first match.
        Session session = sessions.get(request);
        for (int i = 0; session == null && i < modules.size(); i++)
        {
            if (modules.get(i).info.matches(request))
            {
                session = new Session(request, modules.get(i));
                sessions.put(request, session);
            }
        }
        if (session == null)
            throw new ServiceNotFoundException(request);
        return session;
    }

    private void trace(String what, Object o)
    {
        // The message is built only when tracing, so the toString calls cost nothing under NONE.
        if (traceMode != TraceMode.NONE)
            Log.d("service", what + " " + o);
    }


    private final class Module
        implements ServiceModule.Listener
    {
        /**
         * controller is set on the first load and cleared on failure; loader holds the module's
         * own dependencies. loading is true from the first request until load or failure, loaded
         * after onModuleLoaded, and users counts requests not yet released.
         */
        final ServiceModuleInfo info;
        ServiceModule.Controller controller;
        ServiceLoader loader;
        boolean loading, loaded;
        int users;
        final List<Session> pending = new ArrayList<Session>();

        Module(ServiceModuleInfo info)
        {
            this.info = info;
        }

        /**
            Create the session once this module is loaded; the first request
            creates the module, loads its dependencies, then loads it.
        */
        void request(Session session)
        {
            boolean now, first = false;
            synchronized (ServiceManager.this)
            {
                // Every session that asks counts as a user, whether it joins a loaded module or
                // waits for the load.
                users++;
                now = loaded;
                if (!now)
                {
                    pending.add(session);
                    // Only the first request while unloaded starts the load; later ones just queue
                    // in pending. With two sessions asking, the first loads, the second returns at
                    // once, and onModuleLoaded creates both.
                    first = !loading;
                    loading = true;
                }
            }
            // The module is created and loaded outside the lock, so the callbacks below, which
            // take the lock, are not held up by it.
            if (now)
                session.create();
            else if (first)
            {
                trace("loading", info);
                try
                {
                    controller = info.createServiceModule(context, this);
                    ServiceDependencies d = controller.getDependencies();
                    // Without dependencies the module loads at once; otherwise controller.load
                    // waits for the ServiceLoader to report that the dependencies are loaded.
                    if (d == null)
                        controller.load();
                    else
                    {
                        loader = new ServiceLoader(context, d);
                        loader.load(new ServiceLoader.Listener()
                        {
                            public void onServicesLoaded(ServiceLoader l)
                            {
                                try
                                {
                                    controller.load();
                                }
                                catch (Throwable t)
                                {
                                    // A load that throws after the dependencies loaded takes the
                                    // same failure path, which also unloads those dependencies.
                                    onModuleFailed(controller, ServiceException.getExceptionForService(t, info));
                                }
                            }

                            public void onServicesFailed(ServiceLoader l, ServiceException e)
                            {
                                // The controller hears of the dependency failure before the module
                                // failure is reported to the pending sessions.
                                controller.notifyDependenciesFailed(e);
                                onModuleFailed(controller, ServiceException.getExceptionForService(e, info));
                            }
                        }, false, false);
                    }
                }
                catch (Throwable t)
                {
                    // If createServiceModule itself threw, controller is still null here and
                    // onModuleFailed receives null.
                    onModuleFailed(controller, ServiceException.getExceptionForService(t, info));
                }
            }
        }

        /** A session of this module has stopped or failed. */
        void release()
        {
            ServiceLoader l;
            ServiceModule.Controller c;
            synchronized (ServiceManager.this)
            {
                // Each stopped or failed session gives back one use; the module unloads only when
                // the count reaches zero while it is loaded.
                if (--users > 0 || !loaded)
                    return;
                loaded = false;
                c = controller;
                l = loader;
                loader = null;
            }
            trace("unloading", info);
            // The module is unloaded before the services it depends on.
            c.unload();
            if (l != null)
                l.unload(false);
        }

        public void onModuleLoaded(ServiceModule.Controller module)
        {
            List<Session> list;
            synchronized (ServiceManager.this)
            {
                loading = false;
                loaded = true;
                // The pending list is copied and cleared under the lock, and the sessions are
                // created outside it; a request arriving after this sees loaded and creates its
                // own session.
                list = new ArrayList<Session>(pending);
                pending.clear();
            }
            for (Session s : list)
                s.create();
        }

        public void onModuleUnloaded(ServiceModule.Controller module)
        {
            trace("unloaded", info);
        }

        public void onModuleFailed(ServiceModule.Controller module, ServiceException e)
        {
            List<Session> list;
            ServiceLoader l;
            synchronized (ServiceManager.this)
            {
                loading = false;
                // Clearing controller lets finish drop the failed sessions from the map, and
                // clearing loading lets the next request try a fresh load. users is left as is;
                // each failed session gives back its use through finish and release.
                controller = null;
                l = loader;
                loader = null;
                list = new ArrayList<Session>(pending);
                pending.clear();
            }
            if (l != null)
                l.unload(false);
            for (Session s : list)
                s.onStartFailed(e);
        }
    }


    private final class Session
        implements ServiceContext
    {
        /**
         * state and users are guarded by the manager lock. failure is kept so a later start() on a
         * FAILED session rethrows it, and waiting holds connections that called start() while
         * STARTING.
         */
        final ServiceInfo info;
        final Module module;
        State state = State.NEW;
        ServiceException failure;
        int users;
        final List<Connection> waiting = new ArrayList<Connection>();
        /**
         * Set by the module through setService; connections read it, and it stays null until then.
         */
        private Object service;
        private ServiceDependencies dependencies;
        private ServiceLoader loader;

        Session(ServiceInfo info, Module module)
        {
            this.info = info;
            this.module = module;
        }

        /** Create the session, load its dependencies, then start it. */
        void create()
        {
            trace("starting", info);
            try
            {
                // createSession may call setDependencies; only after it returns is it known
                // whether dependencies must load before startSession.
                module.controller.createSession(this);
                if (dependencies == null)
                {
                    module.controller.startSession(this);
                    return;
                }
                loader = new ServiceLoader(context, dependencies);
                loader.load(new ServiceLoader.Listener()
                {
                    public void onServicesLoaded(ServiceLoader l)
                    {
                        try
                        {
                            // The module then reports the outcome through onStartComplete or
                            // onStartFailed.
                            module.controller.startSession(Session.this);
                        }
                        catch (Throwable t)
                        {
                            onStartFailed(ServiceException.getExceptionForService(t, info));
                        }
                    }

                    public void onServicesFailed(ServiceLoader l, ServiceException e)
                    {
                        module.controller.notifySessionDependenciesFailed(Session.this, e);
                        onStartFailed(ServiceException.getExceptionForService(e, info));
                    }
                }, false, false);
            }
            catch (Throwable t)
            {
                onStartFailed(ServiceException.getExceptionForService(t, info));
            }
        }

        /** Report the end of a start to the connections whose start() already returned. */
        private void finish(ServiceException e)
        {
            List<Connection> notify = new ArrayList<Connection>();
            boolean stop;
            synchronized (ServiceManager.this)
            {
                // Only the first outcome of a start counts; a second report, or one arriving after
                // stop, returns here.
                if (state != State.STARTING)
                    return;
                state = e == null ? State.STARTED : State.FAILED;
                failure = e;
                // All connections closed while starting, so a successful start is stopped at once.
                stop = e == null && users == 0;
                if (stop)
                    state = State.STOPPED;
                // A failed session leaves the map when its module is gone or allows retries, so
                // the next request gets a new session; otherwise it stays mapped and every later
                // start() rethrows the stored failure.
                if (stop || (e != null && (module.controller == null || module.controller.canRetryFailedSessions())))
                    sessions.remove(info, this);
                // Only connections whose start() already returned false are notified here; one
                // still inside start() stays in waiting and reads the outcome from state itself.
                for (Connection c : waiting)
                    if (c.pending)
                        notify.add(c);
                waiting.removeAll(notify);
            }
            trace(e == null ? "started" : "failed", info);
            if (stop)
                stop();
            else if (e != null)
            {
                // A failure gives back the session's dependencies and its use of the module; a
                // success that stops goes through stop and onStopComplete instead.
                if (loader != null)
                    loader.unload(false);
                module.release();
            }
            // Listeners are called outside the lock and at most once per start, since each
            // notified connection has left waiting.
            for (Connection c : notify)
            {
                if (c.listener == null)
                    continue;
                if (e == null)
                    c.listener.onServiceStarted(c);
                else
                    c.listener.onServiceFailed(c, e);
            }
        }

        void stop()
        {
            trace("stopping", info);
            // Unloading follows only when the module answers with onStopComplete.
            module.controller.stopSession(this);
        }

        public Object getService()
        {
            return service;
        }

        public void setService(Object service)
        {
            this.service = service;
        }

        public Context getContext()
        {
            return context;
        }

        public ServiceInfo getServiceInfo()
        {
            return info;
        }

        public ServiceModuleInfo getServiceModuleInfo()
        {
            return module.info;
        }

        public void setDependencies(ServiceDependencies dependencies)
        {
            this.dependencies = dependencies;
        }

        public ServiceDependencies getDependencies()
        {
            return dependencies;
        }

        public void onStartComplete()
        {
            finish(null);
        }

        public void onStartFailed(ServiceException e)
        {
            // A failure reported without an exception still ends the start, with a generic
            // ServiceFailedException.
            finish(e == null ? new ServiceFailedException(info) : e);
        }

        public void onStopComplete()
        {
            trace("stopped", info);
            // Frees the session's dependencies, then its use of the module, which unloads the
            // module when no other session uses it.
            if (loader != null)
                loader.unload(false);
            module.release();
        }
    }


    private final class Connection
        extends ServiceConnection
    {
        /**
         * Replaced in start() when the session has stopped since. started tells whether this
         * connection counts in session.users, and pending whether start() returned false and the
         * listener awaits the outcome.
         */
        Session session;
        final boolean startIfNeeded;
        final ServiceConnection.Listener listener;
        boolean started, pending;

        Connection(Session session, boolean startIfNeeded, ServiceConnection.Listener listener)
        {
            this.session = session;
            this.startIfNeeded = startIfNeeded;
            this.listener = listener;
        }

        /**
            True when the service has started by the time this returns;
            otherwise the listener hears of the outcome once.
        */
        public boolean start()
            throws ServiceException
        {
            boolean begin;
            synchronized (ServiceManager.this)
            {
                // A session that stopped since this connection was made is asked for again.
                if (session.state == State.STOPPED)
                    session = sessionFor(session.info);
                // A failed start is rethrown without counting this connection as a user.
                if (session.state == State.FAILED)
                    throw session.failure;
                // startIfNeeded matters only when nobody has started the session; a connection
                // without it may still join a session that is STARTING.
                if (session.state == State.NEW && !startIfNeeded)
                    throw new ServiceFailedException(session.info, "Service not started: " + session.info);
                // A repeated start() on the same connection counts its user only once.
                if (!started)
                    session.users++;
                started = true;
                if (session.state == State.STARTED)
                    return true;
                // Only the call that moves the session out of NEW asks the module; later callers
                // just wait in waiting.
                begin = session.state == State.NEW;
                session.state = State.STARTING;
                session.waiting.add(this);
            }
            // The request may finish synchronously, so the state is checked again under the lock.
            if (begin)
                session.module.request(session);
            synchronized (ServiceManager.this)
            {
                // Still starting: the listener is told later by finish. Otherwise the outcome is
                // already known, so this connection leaves waiting and returns or throws it
                // directly.
                if (session.state == State.STARTING)
                {
                    pending = true;
                    return false;
                }
                session.waiting.remove(this);
                if (session.state == State.FAILED)
                    throw session.failure;
                return true;
            }
        }

        public Object getService()
        {
            return session.service;
        }

        public void close()
        {
            synchronized (ServiceManager.this)
            {
                if (!started)
                    return;
                started = false;
                // Only the last user of a STARTED session stops it. A STARTING session left with
                // no users is stopped by finish, and a FAILED one needs nothing.
                if (--session.users > 0 || session.state != State.STARTED)
                    return;
                session.state = State.STOPPED;
                // Removed from the map under the lock, so a new request for the same info builds a
                // fresh session while this one stops.
                sessions.remove(session.info, session);
            }
            session.stop();
        }
    }
}
