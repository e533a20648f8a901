package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceException;
import com.pv.service.ServiceTypeInfo;
import com.pv.service.Version;

/**
 * A ServiceModuleInfo is a ServiceTypeInfo that describes a ServiceModule or
 * ServiceBase class to be instantiated.
 */
public final class ServiceModuleInfo extends ServiceTypeInfo {
    /** Generates a loader for ServiceGroups. */
    public static ServiceModuleInfo newServiceGroupLoaderInfo() {
        // The group delegate class is stored as moduleData, so the adapter knows which ServiceBase
        // to wrap.
        return new ServiceModuleInfo(
                Class.class,
                null,
                null,
                null,
                null,
                ServiceBase.ServiceModuleAdapter.class,
                ServiceBase.ServiceGroupDelegate.class);
    } // newServiceGroupLoaderInfo

    /**  The ClassLoader to be used to load this ServiceModule's class. */
    public final ClassLoader classLoader;
    
    /** If present, the class to be loaded as a ServiceModule. */
    public final Class<?> moduleClass;
    
    /** The full name of the class to be loaded as a ServiceModule. */
    public final String moduleClassName;
    
    /** The group-specific configuration data for the loaded ServiceModule. */
    public final Object moduleData;
    
    /** Copy constructor. */
    public ServiceModuleInfo(ServiceModuleInfo copyInfo, Object creator) {
        // Copies the class name and loader but not moduleClass, so the copy always reloads the
        // class by name.
        this(copyInfo.type,
                copyInfo.name,
                copyInfo.version,
                copyInfo.minVersion,
                creator,
                copyInfo.classLoader,
                copyInfo.moduleClassName,
                copyInfo.moduleData);
    } // constructor
    
    /** Constructor for holding a class. */
    public ServiceModuleInfo(
            Class<?> t, 
            String name, 
            Version version,
            Version minVersion, 
            Object creator, 
            Class<?> moduleClass, 
            Object moduleData) {
        // moduleClass must be non-null; a null here throws NullPointerException at the check
        // below.
        super(t, name, version, minVersion, creator);
        // A ServiceModule must be a ServiceModule or a ServiceBase
        if (!ServiceModule.class.isAssignableFrom(moduleClass) && !ServiceBase.class.isAssignableFrom(moduleClass)) {
            // Checked at construction so an unusable class fails here rather than later at load
            // time.
            throw new IllegalArgumentException(moduleClass.getName() + " is not a ServiceModule or ServiceBase!");
        }
        // A class from the bootstrap loader gives null here; createServiceModule then falls back
        // to Class.forName.
        this.classLoader = moduleClass.getClassLoader();
        this.moduleClassName = moduleClass.getName();
        this.moduleClass = moduleClass;
        this.moduleData = moduleData;
    } // constructor

    /** Constructor for holding named class and classLoader. */
    public ServiceModuleInfo(
            Class<?> t, 
            String name, 
            Version version,
            Version minVersion, 
            Object creator, 
            ClassLoader classLoader,
            String moduleClassName, 
            Object moduleData) {
        super(t, name, version, minVersion, creator);
        // An empty name is rejected as well as null, since neither can be loaded.
        if (moduleClassName == null || moduleClassName.length() == 0)
            throw new IllegalArgumentException("no moduleClass!");
        // A null loader is allowed and means Class.forName with the caller's loader.
        this.classLoader = classLoader;
        this.moduleClassName = moduleClassName;
        // Leaving moduleClass null makes createServiceModule resolve the class by name each time.
        this.moduleClass = null;
        this.moduleData = moduleData;
    } // constructor

    /**
     * The cast to a ServiceModule subclass is unchecked; the ServiceBase branch handles the other
     * allowed kind first.
     */
    @SuppressWarnings("unchecked")
    public final ServiceModule.Controller createServiceModule(
            Context appContext, 
            ServiceModule.Listener loaderListener) throws ServiceException {
        try {
            Class<?> c;
            // First try to load the class.
            if (moduleClass != null)
                c = moduleClass;
            else if (classLoader != null)
                c = classLoader.loadClass(moduleClassName);
            else
                c = Class.forName(moduleClassName);

            // Next instantiate the class.
            ServiceModule.Controller currModule;
            // A ServiceBase is not itself a ServiceModule, so it is wrapped: a new info points at
            // the adapter class and passes the ServiceBase class as moduleData.
            if (ServiceBase.class.isAssignableFrom(c)) {
                ServiceModuleInfo info = new ServiceModuleInfo(
                        type, 
                        name, 
                        version, 
                        minVersion, 
                        null,
                        ServiceBase.ServiceModuleAdapter.class,
                        c);
                // The recursive call takes the direct-class path, since the adapter is a
                // ServiceModule and not a ServiceBase.
                currModule = info.createServiceModule(appContext, loaderListener);
            }
            else
                currModule = ServiceModule.createController((Class<? extends ServiceModule>) c, appContext, this, loaderListener);
            return currModule;
        }
        catch (ServiceException e) {
            // Rethrown unchanged so errors from the recursive call are not wrapped twice.
            throw e;
        }
        catch (Exception e) {
            // Covers class-not-found and reflection failures, reported against this info.
            throw ServiceException.getExceptionForService(e, this);
        }
    } // createServiceModule
    
    @Override
    protected final void addDetails(StringBuilder b) {
        super.addDetails(b);
        // The label tells whether the class was held directly or is loaded by name; the value is
        // the name either way.
        if (moduleClass != null)
            b.append("moduleClass=");
        else
            b.append("moduleClassName=");
        b.append(moduleClassName);
        b.append(';');
        // Data is shown only when present, so an entry ends with either one or two "key=value;"
        // pairs.
        if (moduleData != null) {
            b.append("moduleData=");
            b.append(moduleData);
            b.append(';');
        }
    }
} // class ServiceModuleInfo
