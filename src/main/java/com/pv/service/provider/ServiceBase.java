/*
 * Base class for services that the service manager creates and drives through a ServiceContext.
 * Each instance builds its dependencies from its own annotations and passes them to the context
 * whenever the context or the dependencies change. ServiceModuleAdapter creates a subclass by
 * reflection in createSession, stores it with setService, and then forwards the start, stop and
 * dependency-failure callbacks to doStart, doStop and onDependenciesFailed. A service reports the
 * outcome through startComplete, startFailed or stopComplete. ServiceGroupDelegate hands these
 * steps to a registered ServiceGroupManager.
 */
package com.pv.service.provider;

import android.content.Context;

import com.pv.service.Annotated;
import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInfo;

import java.lang.reflect.Constructor;

public abstract class ServiceBase
    implements Annotated
{
    /**
     * May be null when a subclass passes null to the constructor. startComplete, startFailed and
     * stopComplete use it without a check, so it must be set before any outcome is reported.
     */
    private ServiceContext serviceContext;
    private ServiceDependencies dependencies;

    /**
        Module that creates the ServiceBase subclass given by the module data
        (a class name or a Class) through its (ServiceContext) constructor,
        and forwards the session callbacks to that service.
    */
    static class ServiceModuleAdapter
        extends ServiceModule
    {
        public ServiceModuleAdapter(Context context, ServiceModuleInfo info)
        {
            super(context, info);
            // The module itself passes null dependencies; the created service hands its own to the
            // context in the ServiceBase constructor.
            super.setDependencies((ServiceDependencies)null);
        }

        @SuppressWarnings("unchecked")
        protected void createSession(ServiceContext serviceContext)
            throws Exception
        {
            final Object data = super.getServiceModuleInfo().moduleData;
            final Class<? extends ServiceBase> c;
            if (data instanceof String)
            {
                // Module data given as a String is taken as a fully qualified class name and
                // loaded with Class.forName.
                c = (Class<? extends ServiceBase>)Class.forName((String)data);
            }
            else if (data instanceof Class<?>)
            {
                c = (Class<? extends ServiceBase>)data;
            }
            else
                throw new IllegalArgumentException("Module data for a ServiceBase.Module is not a String or a Class.");
            // The subclass needs a public constructor that takes exactly one ServiceContext.
            // Otherwise getConstructor throws NoSuchMethodException, which propagates out of
            // createSession.
            Constructor<? extends ServiceBase> ctor = c.getConstructor(ServiceContext.class);
            ServiceBase service = ctor.newInstance(serviceContext);
            // The later callbacks cast getService() to ServiceBase, so the new service must be
            // stored on the context here.
            serviceContext.setService(service);
        }

        @Override
        protected void onSessionDependenciesFailed(
            ServiceContext serviceContext,
            ServiceException e)
        {
            ((ServiceBase)serviceContext.getService()).onDependenciesFailed(e);
        }

        @Override
        protected void startSession(ServiceContext serviceContext)
            throws Exception
        {
            ((ServiceBase)serviceContext.getService()).doStart();
        }

        @Override
        protected void stopSession(ServiceContext serviceContext)
        {
            ((ServiceBase)serviceContext.getService()).doStop();
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append('(');
            sb.append(super.getServiceModuleInfo());
            sb.append(')');

            return sb.toString();
        }
    }

    public ServiceBase(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        // Dependencies come from this object's own annotations, since it implements Annotated.
        // They are sent to the context at once, so the manager knows them before start.
        dependencies = new ServiceDependencies(this);

        if (serviceContext != null)
            serviceContext.setDependencies(dependencies);
    }

    /**
     * Lets code in this package attach a context after the service was constructed with null. The
     * current dependencies are sent again to the new context.
     */
    final void setServiceContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        if (serviceContext != null)
            serviceContext.setDependencies(dependencies);
    }

    protected final ServiceContext getServiceContext()
    {
        return serviceContext;
    }

    protected final Context getContext()
    {
        return serviceContext == null ? null : serviceContext.getContext();
    }

    protected final ServiceInfo getServiceInfo()
    {
        return serviceContext == null ? null : serviceContext.getServiceInfo();
    }

    protected final ServiceModuleInfo getServiceModuleInfo()
    {
        return serviceContext == null ? null : serviceContext.getServiceModuleInfo();
    }

    protected void setDependencies(ServiceDependencies dependencies)
    {
        this.dependencies = dependencies;
        if (serviceContext != null)
            serviceContext.setDependencies(dependencies);
    }

    protected final void setDependencies(Annotated object)
    {
        setDependencies(new ServiceDependencies(object));
    }

    /**
     * If this service's dependencies were set to null, the ID goes to the context's dependencies
     * instead; with neither present, the call does nothing.
     */
    protected final void setDependencyID(String path, Object id)
    {
        if (dependencies != null)
            dependencies.setID(path, id);
        else if (serviceContext != null)
            serviceContext.getDependencies().setID(path, id);
    }

    protected final void setDependencyData(String path, Object data)
    {
        if (dependencies != null)
            dependencies.setData(path, data);
        else if (serviceContext != null)
            serviceContext.getDependencies().setData(path, data);
    }

    protected void onDependenciesFailed(ServiceException e)
    {
    }

    /**
     * By default the service completes its start at once. An override must eventually call
     * startComplete or startFailed.
     */
    protected void doStart()
        throws Exception
    {
        startComplete();
    }

    protected void doStop()
    {
        stopComplete();
    }

    protected final void startComplete()
    {
        serviceContext.onStartComplete();
    }

    /**
        When you need to cause a failure to proceed, just
        call this method.
    */
    protected final void startFailed(Throwable t)
    {
        // Wraps the throwable together with this service's info before reporting it as a start
        // failure.
        serviceContext.onStartFailed(ServiceException.getExceptionForService(t, getServiceInfo()));
    }

    protected final void stopComplete()
    {
        serviceContext.onStopComplete();
    }


    /**
        Service that forwards to the ServiceGroupManager registered for the
        session ID class, or uses that class's static dependencies when no
        manager is registered.
    */
    static class ServiceGroupDelegate
        extends ServiceBase
    {
        private ServiceGroupManager<?,?> groupManager;

        public ServiceGroupDelegate(ServiceContext context)
        {
            super(context);

            // Requires the service info's sessionID to be a Class; any other type throws
            // ClassCastException here.
            Class<?> c = (Class<?>)getServiceInfo().sessionID;
            // getManager first initializes the class so its static registration can run, then
            // looks up the registry.
            groupManager = ServiceGroupManager.getManager(c);
            // The manager receives this delegate's context, so its completion calls report on this
            // session.
            if (groupManager != null)
                groupManager.setServiceContext(getServiceContext());
            else
                setDependencies(ServiceDependencies.getStaticDependencies(c));
        }

        @Override
        protected void doStart()
            throws Exception
        {
            // Without a manager, the class's static dependencies are used and both start and stop
            // complete at once.
            if (groupManager != null)
                groupManager.doStart();
            else
                startComplete();
        }

        @Override
        protected void doStop()
        {
            if (groupManager != null)
                groupManager.doStop();
            else
                stopComplete();
        }

        @Override
        protected void onDependenciesFailed(ServiceException e)
        {
            // When no manager is registered, a dependency failure is ignored.
            if (groupManager != null)
                groupManager.onDependenciesFailed(e);
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder(getClass().getName());
            sb.append('(');
            sb.append(getServiceInfo().sessionID);
            sb.append(')');

            return sb.toString();
        }
    }
}
