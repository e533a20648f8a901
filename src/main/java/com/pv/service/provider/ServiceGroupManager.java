package com.pv.service.provider;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceMember;
import com.pv.utils.Log;
import com.pv.utils.TranslatingMap;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
    Manager for a group of services.  Public fields of a subclass annotated
    with ServiceMember are its dependencies; when it starts, each of them is
    copied to the static field of the same name in the service group class,
    and when it stops those static fields are set to null.
*/
public abstract class ServiceGroupManager<SERVICE_GROUP_CLASS, SERVICE_KEY>
    extends ServiceBase
{
    /**
     * Weak keys let a group class be unloaded without the registry holding it.
     */
    private static WeakHashMap<Class<?>, ServiceGroupManager<?,?>> registry
        = new WeakHashMap<Class<?>, ServiceGroupManager<?,?>>();

    /**
        Put the given ServiceGroupManager in the registry for the given
        service group class.
        @throws NullPointerException If any argument is null.
        @throws IllegalStateException If another service manager is
            already in the registry for this class.
    */
    public static void register(
        Class<?> serviceGroupClass,
        ServiceGroupManager<?,?> serviceGroupManager)
    {
        if (serviceGroupClass == null || serviceGroupManager == null)
            throw new NullPointerException("null argument in ServiceGroupManager.register()");
        // Each class gets one manager; registering again throws instead of replacing.
        if (registry.containsKey(serviceGroupClass))
        {
            throw new IllegalStateException(
                "ServiceGroupManager already registered for " + serviceGroupClass);
        }
        registry.put(serviceGroupClass, serviceGroupManager);
    }

    /**
        Initialize the class so its static registration runs, then return
        true if a manager is registered for it.
    */
    public static boolean isRegistered(Class<?> serviceGroupClass)
    {
        try
        {
            // Initializing the class runs its static initializer, which is expected to call
            // register(); a class that does not register is reported as not registered.
            Class.forName(serviceGroupClass.getName(), true, serviceGroupClass.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            Log.e("service", "This shouldn't happen.", e);
        }
        return registry.containsKey(serviceGroupClass);
    }

    static ServiceGroupManager<?,?> getManager(Class<?> serviceGroupClass)
    {
        try
        {
            Class.forName(serviceGroupClass.getName(), true, serviceGroupClass.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            Log.e("service", "This shouldn't happen.", e);
        }
        return registry.get(serviceGroupClass);
    }

    private Map<SERVICE_KEY, Object> sessionDataMap;

    private Map<SERVICE_KEY, Object> sessionIdMap;

    private boolean loaded = false;

    private Class<SERVICE_GROUP_CLASS> serviceGroupClass;

    /**
        Create a manager whose service keys are converted to names by
        <b>keyNames</b>.
        @throws NullPointerException If any argument is null.
    */
    public ServiceGroupManager(
        Class<SERVICE_GROUP_CLASS> serviceGroupClass,
        TranslatingMap.Converter<SERVICE_KEY, String> keyNames)
    {
        // No context yet; the ServiceGroupDelegate supplies it through setServiceContext.
        super(null);
        if (serviceGroupClass == null || keyNames == null)
            throw new NullPointerException("null argument in ServiceGroupManager constructor");
        this.serviceGroupClass = serviceGroupClass;
        this.keyNames = keyNames;
    }

    /**
        Utility for use when service keys are enumerations or strings.
        @throws NullPointerException If <b>serviceGroupClass</b> is null.
        @throws IllegalArgumentException If <b>keyType</b> is neither
            String.class, an enum class, nor null.
    */
    public ServiceGroupManager(
        Class<SERVICE_GROUP_CLASS> serviceGroupClass,
        Class<SERVICE_KEY> keyType)
    {
        super(null);
        if (serviceGroupClass == null)
            throw new NullPointerException("null serviceGroupClass argument in ServiceGroupManager constructor");
        this.serviceGroupClass = serviceGroupClass;
        // With a null or String key type, keyNames stays null and the dependency maps are used
        // directly with string keys.
        if (keyType != null && keyType != String.class)
        {
            if (!keyType.isEnum())
            {
                throw new IllegalArgumentException(
                    "enumClass must be String.class, an enum Class, or null.");
            }
            keyNames = (TranslatingMap.Converter<SERVICE_KEY, String>)new TranslatingMap.EnumConverter(keyType);
        }
    }

    private TranslatingMap.Converter<SERVICE_KEY, String> keyNames;
    private ServiceDependencies dependencies2;

    protected void resetDependencies()
    {
        // Rebuilds the dependencies from this object's ServiceMember fields through the Annotated
        // overload.
        setDependencies(this);
    }

    public final ServiceDependencies getDependencies()
    {
        if (dependencies2 == null)
            resetDependencies();
        return dependencies2;
    }

    /**
     * The override keeps dependencies2 in step with the base class copy, so getDependencies()
     * returns what the context holds.
     */
    protected void setDependencies(ServiceDependencies d)
    {
        dependencies2 = d;
        super.setDependencies(d);
    }

    /**
        Return true once the services have been transferred in doStart(),
        until doStop().
    */
    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
        The data map of the dependencies, keyed by SERVICE_KEY.
        @throws IllegalStateException If the data map can't be created.
    */
    public final Map<SERVICE_KEY, Object> sessionData()
    {
        try
        {
            if (sessionDataMap == null)
            {
                if (keyNames != null)
                    sessionDataMap = new TranslatingMap<SERVICE_KEY, Object, String, Object>(
                        getDependencies().getDataMap(),
                        keyNames, new TranslatingMap.IdentityConverter<Object>());
                else
                    sessionDataMap = (Map<SERVICE_KEY, Object>)getDependencies().getDataMap();
            }
            return sessionDataMap;
        }
        catch (ServiceException ex)
        {
            Log.e("service", "error creating the data map", ex);
            throw new IllegalStateException("error creating the data map", ex);
        }
    }

    /**
        The ID map of the dependencies, keyed by SERVICE_KEY.
        @throws IllegalStateException If the ID map can't be created.
    */
    public final Map<SERVICE_KEY, Object> sessionIDs()
    {
        try
        {
            if (sessionIdMap == null)
            {
                if (keyNames != null)
                    sessionIdMap = new TranslatingMap<SERVICE_KEY, Object, String, Object>(
                        getDependencies().getIDMap(),
                        keyNames, new TranslatingMap.IdentityConverter<Object>());
                else
                    sessionIdMap = (Map<SERVICE_KEY, Object>)getDependencies().getIDMap();
            }
            return sessionIdMap;
        }
        catch (ServiceException ex)
        {
            Log.e("service", "error creating the ID map", ex);
            throw new IllegalStateException("error creating the ID map", ex);
        }
    }


    @Override
    protected void doStart()
        throws Exception
    {
        // Dependencies are locked before transfer so IDs and data cannot change while services are
        // live.
        this.getDependencies().lock();

        // Copy each annotated public field to the static field of the same
        // name in the service group class.
        for (Field field : getClass().getFields())
        {
            if (field.isAnnotationPresent(ServiceMember.class))
            {
                try
                {
                    // The group class needs a public static field with the same name and a
                    // compatible type, or the start fails with ServiceException.
                    field.setAccessible(true);
                    serviceGroupClass.getField(field.getName()).set(
                        null,
                        field.get(this));
                }
                catch (Exception e)
                {
                    final String s = "unable to transfer service for field " +
                        field.getName() + ".";
                    Log.e("service", s, e);
                    throw new ServiceException(s, e);
                }
            }
        }

        loaded = true;
        this.startComplete();
    }

    /**
        Null the static fields of the service group class and reset the
        dependencies.
    */
    @Override
    protected void doStop()
    {
        // The cached maps wrap the old dependencies, so they are dropped here to be rebuilt
        // against fresh ones.
        loaded = false;
        sessionDataMap = null;
        sessionIdMap = null;
        dependencies2 = null;

        for (Field field : getClass().getFields())
        {
            if (field.isAnnotationPresent(ServiceMember.class))
            {
                try
                {
                    serviceGroupClass.getField(field.getName()).set(null, null);
                }
                catch (Exception e)
                {
                    // Failures only log, so one bad field does not stop the rest from being
                    // cleared or the stop from completing.
                    Log.e(
                        "service",
                        "unable to null service for field " +
                            field.getName() + ".", e);
                }
            }
        }

        // Fresh, unlocked dependencies let the group be configured and started again.
        resetDependencies();
        stopComplete();
    }
}
