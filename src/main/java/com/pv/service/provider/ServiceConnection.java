package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceException;
import com.pv.service.ServiceInfo;
import com.pv.service.ServiceNotFoundException;
import com.pv.service.ServiceTypeInfo;
import com.pv.service.impl.ServiceManager;
import com.pv.utils.Log;

public abstract class ServiceConnection
{
    public static interface Listener
    {
        /**
            Once a connection gets the start command, |onServiceStarted| is called
            when the service has started.
        */
        void onServiceStarted(ServiceConnection connection);

        /**
            If anything ever goes wrong with your connection, this is called.
        */
        void onServiceFailed(ServiceConnection connection, ServiceException e);
    }


    /**
        Interface for bootstrapping service connections.
    */
    public static interface Factory
    {
        /**
            Create a connection to the service matching the request.
        */
        ServiceConnection newServiceConnection(
            ServiceInfo request,
            boolean startIfNeeded,
            Listener listener)
                throws ServiceNotFoundException;

        /**
            List the services supported by this connection factory.
        */
        ServiceTypeInfo[] listServices();
    }


    /**
        Set the factory used by the static methods of this class.
    */
    public static void setFactory(Factory factory)
    {
        // Static and unsynchronized: one factory is shared by the whole process.
        ServiceConnection.factory = factory;
    }

    public static Factory getFactory()
    {
        return ServiceConnection.factory;
    }

    /**
        Ask the factory for a connection to the requested service.  Close
        the returned ServiceConnection when the service is no longer needed.
        @throws IllegalStateException If no factory has been set.
    */
    public static ServiceConnection newServiceConnection(
            ServiceInfo provider,
            boolean startIfNeeded,
            Listener listener)
        throws ServiceNotFoundException
    {
        if (factory == null)
            throw new IllegalStateException("ServiceConnection.Factory never set.");
        return factory.newServiceConnection(provider, startIfNeeded, listener);
    }


    /**
        Enumerate the services supported by the service connection factory.
        @throws IllegalStateException If no factory has been set.
    */
    public static ServiceTypeInfo[] listServices()
    {
        if (factory == null)
            throw new IllegalStateException("ServiceConnection.Factory never set.");
        return factory.listServices();
    }



    /**
        The factory used by the static methods; null until set.
    */
    private static Factory factory;


    /**
        Start the connection's service.
    */
    public abstract boolean start()
        throws ServiceException;

    /**
        Call this to retrieve a reference to the retrieved service.
    */
    public abstract Object getService();

    /**
        Close the connection when the service is no longer needed.
    */
    public abstract void close();



    /**
        Create a ServiceManager with the service group loader module and the
        modules listed in the services.xml resource next to this class.
    */
    public static Factory createDefaultFactory(Context context)
        throws ServiceException
    {
        ServiceManager f = new ServiceManager(context, ServiceManager.TraceMode.NONE);
        // The group loader module goes in before the configuration is loaded.
        f.addModule(ServiceModuleInfo.newServiceGroupLoaderInfo());

        final Class<?> c = ServiceConnection.class;
        try
        {
            Log.i("service", "loading services.xml...");
            // Looked up relative to this class's package; if the resource is missing the stream is
            // null and the failure is wrapped below.
            f.loadConfiguration(c.getResourceAsStream("services.xml"));
            Log.i("service", "services.xml loaded");
        }
        catch (Exception e)
        {
            Log.e("service", "Failed to initialize ServiceManager from services.xml", e);
            throw new ServiceException("Could not load services.xml", e);
        }

        return f;
    }

}
