package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInfo;

/**
    Context through which a service talks to the service manager.
*/
public interface ServiceContext
{
    /**
        Return the service object set for this context.
    */
    Object getService();

    /**
        Set the service object for this context.
    */
    void setService(Object service);

    /**
        Return the Android context.
    */
    Context getContext();

    /**
        Retrieve the service info for this service.
    */
    ServiceInfo getServiceInfo();

    /**
        Retrieve the service module information loaded to start this service.
    */
    ServiceModuleInfo getServiceModuleInfo();

    /**
        Tell the service manager which dependencies are used.
    */
    void setDependencies(ServiceDependencies dependencies);

    /**
        Access to the dependencies.
    */
    ServiceDependencies getDependencies();

    /**
        Tell the service manager that you've succeeded.
    */
    void onStartComplete();

    /**
        Tell the service manager that you've failed.
    */
    void onStartFailed(ServiceException t);

    /**
        Tell the service manager that you've stopped.
    */
    void onStopComplete();

}
