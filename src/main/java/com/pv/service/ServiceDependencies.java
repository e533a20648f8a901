package com.pv.service;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceConnection;
import com.pv.service.provider.ServiceGroupManager;
import com.pv.utils.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the set of service dependencies annotated with the {@link ServiceMember},
 * {@link ServiceGroupDependencies}, etc. annotations.  Each dependency is known by its
 * 0-based index in the set, and class fields annotated with the ServiceMember annotation
 * are ordinally sorted first by their {@link ServiceMember#order()} value, then by their field,
 * name: <code>a_fieldname &lt; a_fieldname2 &lt; b_fieldname &lt; c_fieldname</code>.
 * <p>
 * Dependencies can be created from ServiceGroup classes (simple case),
 * from an instance or class of the object being autowired (more complex), or by
 * creating a new subclass and writing a dependency getter method.
 */
public class ServiceDependencies {
    /**
     * Collection and array fields, finalized in {@link #onDependenciesLoaded()}.
     */
    private List<Field> autowiredFields;
    
    /**
     * A map view over the session IDs or the session data.  Writes go through
     * {@link #setID(String, Object)} or {@link #setData(String, Object)}; removal is not supported.
     */
    private final class SessionMap implements Map<String,Object> {
        private boolean isData;
        private Map<String,Object> backing;
        
        SessionMap(boolean data) {
            isData = data;
            backing = isData ? ServiceDependencies.this.data : ServiceDependencies.this.ids;
        }

        @Override
        public final void clear() { throw new UnsupportedOperationException(); }

        @Override
        public final boolean containsKey(Object key) { return backing.containsKey(key); }
        @Override
        public final boolean containsValue(Object value) { return backing.containsValue(value);}
        @Override
        public final Set<Entry<String,Object>> entrySet() {
            return Collections.unmodifiableSet(backing.entrySet());
        }
        @Override
        public final Object get(Object key) { return backing.get(key); }
        @Override
        public final boolean isEmpty() { return backing.isEmpty(); }
        @Override
        public final Set<String> keySet() { return Collections.unmodifiableSet(backing.keySet()); }
        @Override
        public final Object put(String key, Object value) { 
            // The previous value is read before setting, because setData and setID replace it.
            Object o = backing.get(key);
            if (isData)
                setData(key, value);
            else
                setID(key, value);
            return o; 
        }
        @SuppressWarnings( { "unchecked" })
        @Override
        public final void putAll(Map map) {
            // Each entry goes through setID or setData, so a locked set or a bad field name fails
            // partway, after earlier entries are already stored.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
                if (isData)
                    setData((String) entry.getKey(), entry.getValue());
                else
                    setID((String) entry.getKey(), entry.getValue());
        }
        @Override
        public final Object remove(Object key) { throw new UnsupportedOperationException(); }

        @Override
        public final int size() { return backing.size(); }
        @Override
        public final Collection<Object> values() { return Collections.unmodifiableCollection(backing.values()); }
    };
    
    private final static class FieldBinding implements Comparable<FieldBinding> {
        private Field field;
        
        /**
         * If set, we are using a mutliply-bound field (List or [])
         */
        private ServiceTypeInfo typeInfo;
        
        
        // Public fields of a non-public class, such as a group's manager, need this on the JVM.
        FieldBinding(Field f) { field = f; f.setAccessible(true); }
        FieldBinding(Field f, ServiceTypeInfo t) { this(f); typeInfo = t; }
        
        @Override
        public final int compareTo(FieldBinding b) {
            if (field == b.field)
                return 0;
            ServiceMember af = field.getAnnotation(ServiceMember.class);
            ServiceMember bf = b.field.getAnnotation(ServiceMember.class);
            if (af.order() < bf.order())
                return -1;
            if (af.order() > bf.order())
                return 1;
            return field.getName().compareTo(b.field.getName());
        }
    };
    
    /** Maps field names to session IDs. */
    private final Map<String,Object> ids = new HashMap<String,Object>();
    
    /** Maps field names to session-specific data. */
    private final Map<String,Object> data = new HashMap<String,Object>();
    
    private volatile boolean locked = false;
    
    private SessionMap idView;
    private SessionMap dataView;
    private Class<?>[] dependencyClasses;
    
    private FieldBinding[] bindings;
    private Class<?> targetClass;
    private Object target;
    
    
    public ServiceDependencies() {
        dependencyClasses = new Class<?>[0];
        bindings = new FieldBinding[0];
    }

    /**
     * Create a new dependency set based on an instance we are going to autoload.
     * The public, non-static @ServiceMember fields of the instance are bound.
     */
    public ServiceDependencies(Annotated instance) {
        if (instance == null)
            throw new NullPointerException();
        
        // This validates all dependencies
        validateAnnotated(instance);
        
        target = instance;
        targetClass = instance.getClass();
        dependencyClasses = new Class<?>[] { instance.getClass() };
        resolveBindings();
    }
    
    /**
     * Create a new dependency set based on static dependencies declared for a class.
     */
    private ServiceDependencies(Class<?> clazz) {
        if (clazz == null)
            throw new NullPointerException();
        // Object.class has no dependencies; target is set to the class itself, and with
        // targetClass left null, checkValid treats the set as a group set.
        if (clazz == Object.class) {
            target = clazz;
            dependencyClasses = new Class<?>[0];
            bindings = new FieldBinding[0];
            return;
        }

        this.target = null;        
        this.targetClass = clazz;
        
        Class<?>[] dependencies = null;

        for (Annotation a : targetClass.getDeclaredAnnotations())
            if (a instanceof ServiceGroupDependencies) {
                dependencies = ((ServiceGroupDependencies) a).classes();
                break;
            }
        
        // A superclass annotated with @ServiceGroupDependencies is always a dependency; otherwise
        // it is kept only if it is registered or declares static @ServiceMember fields.
        Class<?> superclass = targetClass.getSuperclass();
        if (!superclass.isAnnotationPresent(ServiceGroupDependencies.class)) {
            Class<?> registered = null;
            for (Class<?> c = superclass; c != Object.class && c != ServiceBase.class; c = c.getSuperclass())
                if (ServiceGroupManager.isRegistered(c)) {
                    registered = c;
                    break;
                }
            // When registered is null, a superclass with no static @ServiceMember fields is
            // replaced by null and contributes no dependency.
            if (registered != superclass) {
                boolean ok = false;
                Field[] fields = superclass.getFields();
                for (int i = 0; i < fields.length; ++i)
                    if (fields[i].isAnnotationPresent(ServiceMember.class) && Modifier.isStatic(fields[i].getModifiers())) {
                        ok = true;
                        
                        break;
                    }
                if (!ok)
                    superclass = registered;
            }
        }
        
        // Now put the superclass in front of our @ServiceGroupDependencies list
        if (superclass != null) {
            if (dependencies != null && dependencies.length > 0) {
                dependencyClasses = new Class<?>[dependencies.length + 1];
                dependencyClasses[0] = superclass;
                System.arraycopy(dependencies, 0, dependencyClasses, 1, dependencies.length);
            } else
                dependencyClasses = new Class<?>[] { superclass };
        } else if (dependencies != null)
            dependencyClasses = dependencies;
        else
            dependencyClasses = new Class<?>[0];
        
        resolveBindings();
    }
    
    /**
     * Create a new dependency set based on ServiceGroup classes
     */
    public ServiceDependencies(Class<? extends ServiceGroup>... groups) {
        if (groups == null)
            throw new NullPointerException();
        for (Class<? extends ServiceGroup> group : groups)
            validateGroup(group);
        // The array is cloned so that later changes by the caller do not alter the dependency
        // list.
        dependencyClasses = groups.clone();
        bindings = new FieldBinding[0];
    }
    
    /**
     * Create the dependency set declared statically by a class.
     */
    public static ServiceDependencies getStaticDependencies(Class<?> containerClass) {
        return new ServiceDependencies(containerClass);
    }
    
    private static void validateGroup(Class<? extends ServiceGroup> groupClass) {
        validateClass(groupClass, false, false);
    }
    
    private static void validateAnnotated(Annotated annotated) {
        validateClass(annotated.getClass(), true, true);
    }
    
    /** The workhorse.  Validate a class recursively for real field dependencies. */
    private static void validateClass(Class<?> clazz, boolean isAnnotated, boolean permitNone) {
        // Group classes must implement ServiceGroup; annotated instances and permitNone callers
        // skip this check.
        if (!isAnnotated && !permitNone)
            if (!ServiceGroup.class.isAssignableFrom(clazz))
                throw new IllegalArgumentException("ServiceGroup dependency does not implement ServiceGroup tag interface.");

        boolean ok = permitNone;
        
        /** Check all dependency group dependencies first */
        ServiceGroupDependencies dependencies = clazz.getAnnotation(ServiceGroupDependencies.class);
        if (dependencies != null) {
            Class<?>[] classes = dependencies.classes();
            
            if (classes.length == 0) {
                String msg = "Empty @ServiceGroupDependencies in " + clazz.getName() + ".";
                Log.e("service", msg);
                throw new IllegalArgumentException(msg);
            }
            
            for (Class<?> subclass : classes) {
                // Will throw/log a reasonably useful error
                try {
                    validateClass(subclass, false, false);
                } catch (IllegalArgumentException e) {
                    String msg = subclass.getName() + " is invalid in the @ServiceGroupDependencies annotation of " + clazz.getName() + ": " + e.getMessage();
                    Log.e("service", msg);
                    throw new IllegalArgumentException(msg, e);
                }
            }
            
            ok = true;
        }
        
        // A registered class counts as a dependency itself
        if (ServiceGroupManager.isRegistered(clazz)) {
            ok = true;
        }
        
        /** See if we contain any @ServiceMember annotations */
        for (Field f : clazz.getFields()) {
            if (f.getAnnotation(ServiceMember.class) != null) {
                int fmods = f.getModifiers();
                // For a group class only static @ServiceMember fields count as dependencies; an
                // annotated instance counts any of them.
                if (isAnnotated || Modifier.isStatic(fmods))
                    ok = true;
                if (Modifier.isFinal(fmods) || !Modifier.isPublic(fmods)) {
                    String msg = "Field " + clazz.getName() + "." + f.getName() + " is annotated with @ServiceMember but is not a public, non-final member.";
                    Log.e("service", msg);
                    throw new IllegalArgumentException(msg);
                }
            }
        }
        
        if (!ok)
            throw new IllegalArgumentException("No dependencies found in " + clazz.getName());
    }
    
    /**
     * Get the element type of a field OR its array/List component type.  Does NOT return
     * the type of the array for [] or List/Set fields: for these, the component type is returned.
     */
    static Class<?> elementType(Field f) {
        Class<?> t = f.getType();
        return t.isArray() ? f.getType().getComponentType() :
            (t == Set.class || t == List.class || t == Collection.class) ? 
            (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : 
            f.getType();
    }

    private static boolean isCollectionField(Field f) {
        Class<?> t = f.getType();
        return t.isArray() || t == Set.class || t == List.class || t == Collection.class;
    }
    
    private static Object newCollection(Field f, int size) {
        Class<?> t = f.getType();
        return f.getType().isArray() ? Array.newInstance(t.getComponentType(), size) :
        (t == List.class || t == Collection.class) ? new ArrayList(size) :
        (t == Set.class) ? new HashSet(size) : null;
    }
    
    /** Validate a ServiceDependencies set to ensure it's runnable */
    public void checkValid(boolean allowEmpty) {
        // Annotated or instance dependencies
        if (targetClass != null)
            validateClass(targetClass, target != null, allowEmpty);
        
        // ServiceGroup or only-explicit dependencies
        else {
            if (dependencyClasses == null || dependencyClasses.length == 0) {
                if (!allowEmpty)
                    throw new IllegalArgumentException("ServiceDependencies has no target.");
            } else
                for (Class<?> c : dependencyClasses)
                    validateGroup((Class<? extends ServiceGroup>) c);
        }
    }

    /**
     * Builds the sorted {@link #bindings} from the @ServiceMember fields of the target
     * instance (non-static fields) or target class (static fields).
     */
    private void resolveBindings() {
        LinkedList<FieldBinding> fd = new LinkedList<FieldBinding>();
        ServiceTypeInfo[] types = null;
        
        
        Field[] fields = target == null ? targetClass.getDeclaredFields() : targetClass.getFields();
        // Fields are walked last to first; the order does not matter because the list is sorted
        // afterwards.
        for (int i = fields.length; --i >= 0;) {
            int f_mods = fields[i].getModifiers();
            // An instance target binds only non-static fields and a class target only static ones;
            // the equality of the two booleans expresses both cases.
            if (fields[i].isAnnotationPresent(ServiceMember.class) && Modifier.isStatic(f_mods) == (target == null)) {
                if (!Modifier.isPublic(f_mods) || Modifier.isFinal(f_mods)){
                    String msg = "Field " + targetClass.getName() + "." + fields[i].getName() + " is annotated with @ServiceMember but is not a public, non-final member.";
                    Log.e("service", msg);
                    throw new IllegalArgumentException(msg);
                }
                
                // Binding for a collection or array requires actually checking the types of all
                // service objects.
                if (isCollectionField(fields[i])) {
                    // The list of services is fetched once, on the first collection field, and
                    // then reused for the others.
                    if (types == null)
                        types = ServiceConnection.listServices();
                    if (autowiredFields == null)
                        autowiredFields = new LinkedList<Field>();
                    autowiredFields.add(fields[i]);
                    ServiceTypeInfo slot = new ServiceTypeInfo(fields[i]);
                    // A collection field gets one binding per matching service, so the same Field
                    // can appear several times in bindings; with no match it gets none and stays
                    // unfilled until onDependenciesLoaded.
                    for (ServiceTypeInfo type : types)
                        if (type.matches(slot))
                            fd.add(new FieldBinding(fields[i], type));
                } else
                    fd.add(new FieldBinding(fields[i]));
            }
        }
        // Sorting makes the index of each binding stable: by order(), then by field name. Bindings
        // of the same collection field compare equal and stay in list order.
        Collections.sort(fd);

        bindings = (FieldBinding[]) fd.toArray(new FieldBinding[fd.size()]);
    }
    
    /**
     * Find a @ServiceInterface annotation by dependency name.
     */
    private ServiceInterface findInterface(String name) {
        if (name == null)
            throw new NullPointerException("Field name is null.");
        else if (name.length() == 0)
            throw new IllegalArgumentException("Field name is \"\".");
        else if (targetClass == null)
            throw new IllegalArgumentException("Cannot set data or id without a target class.");
        else {
            String problem = null;
            // Fields already bound resolve here; an unbound name always ends in an
            // IllegalArgumentException that explains what is wrong with it.
            for (FieldBinding b : bindings)
                if (b.field.getName().equals(name))
                    return elementType(b.field).getAnnotation(ServiceInterface.class);
            try {
                Field f = targetClass.getField(name);
                if (f.getAnnotation(ServiceMember.class) == null)
                    problem = "does not have a @ServiceMember annotation";
                else {
                    int fmods = f.getModifiers();
                    problem = Modifier.isFinal(fmods) ? "is final." :
                        !Modifier.isPublic(fmods) ? "is not public." :
                            Modifier.isStatic(fmods) && target != null ? "is static." :
                                !Modifier.isStatic(fmods) && target == null ? "is not static." :
                                    "has something wrong, but it looks fine.";
                }
            } catch (NoSuchFieldException e) { 
                problem = "does not exist or is not public.";
            }

            String msg = "Field " + targetClass.getName() + "." + name + " " + problem;
            Log.e("service", msg);
            throw new IllegalArgumentException(msg);
        }
        
    }
    
    /**
     * Lock this {@link ServiceDependencies}, filling in the session IDs and data of all
     * bound fields and preventing them from being modified.
     */
    public final void lock() throws ServiceException {
        // Locking happens in finally, so the set is locked even when createInfos throws; later
        // setID and setData calls then fail.
        synchronized (this) {
            try {
                createInfos();
            } finally {
                locked = true;
            }
        }
    }
    
    /**
     * Return true if this {@link ServiceDependencies} is locked; data
     * cannot be modified in a locked {@link ServiceDependencies}.
     */
    public final boolean isLocked() { return locked; }
    
    /**
     * Build the data maps lazily.
     */
    private void ensureMaps() throws ServiceException {
        // Only dataView is tested, but both views are always created together.
        if (dataView == null) {
            idView = new SessionMap(false);
            dataView = new SessionMap(true);
            
            // Filling the maps in createInfos replaces any session ID or data stored earlier under
            // a bound field name.
            createInfos();
        }
    }
    
    /**
     * Get a Data Map corresponding to individual data passed per-service per-session
     * to each ServiceGroup.
     * <p>
     * For the simple case of a static implementation (<code>new ServiceDependencies(Foo.class, Bar.class, ...)</code>), adding data to
     * a map is equivalent to adding it to {@link #setData(String, Object)}.
     */
    @SuppressWarnings( { "unchecked" })
    public Map<String,Object> getDataMap() throws ServiceException {
        ensureMaps();
        return dataView;
    }

    /**
     * Get an ID Map corresponding to the session IDs of each service.
     * <p>
     * For the simple case of a static implementation (<code>new ServiceDependencies(Foo.class, Bar.class, ...)</code>), adding data to
     * a map is equivalent to adding it to {@link #setID(String, Object)}.
     */
    @SuppressWarnings( { "unchecked" })
    public Map<String,Object> getIDMap() throws ServiceException {
        ensureMaps();
        return idView;
    }
    
    /**
     * Set a session ID in the dependency set.
     */
    @SuppressWarnings( { "unchecked" })
    public ServiceDependencies setID(String name, Object data) {
        synchronized (this) {
            if (locked)
                throw new IllegalStateException("locked.");

            ServiceInterface si = findInterface(name);
            if (si != null && data != null) {
                Class<?> dt = si.sessionIDType();
                if (dt == Void.class)
                    throw new IllegalArgumentException("setID(" + name + ", ...): service does not accept a session ID - see its @ServiceInterface annotation.");
                else if (!dt.isInstance(data))
                    throw new IllegalArgumentException("setID(" + name + ", ...): service expected a " + dt + " for session ID, but was passed a " + data.getClass().getName() + " - see its @ServiceInterface annotation.");
            }
            ids.put(name, data);
        }
        return this;
    }

    /**
     * Set a data in the dependency set.
     */
    public ServiceDependencies setData(String name, Object data) {
        synchronized (this) {
            if (locked)
                throw new IllegalStateException("locked.");
    
            ServiceInterface si = findInterface(name);
            if (si != null && data != null) {
                Class<?> dt = si.sessionDataType();
                if (dt == Void.class)
                    throw new IllegalArgumentException("setData(" + name + ", ...): service does not accept session data - see its @ServiceInterface annotation.");
                else if (!dt.isInstance(data))
                    throw new IllegalArgumentException("setData(" + name + ", ...): service expected a " + dt + " for session data, but was passed a " + data.getClass().getName() + " - see its @ServiceInterface annotation.");
            } 

            this.data.put(name, data);
        }
        return this;
    }
    
    /**
     * Get the number of services being instantiated.
     */
    public int size() { 
        return bindings.length + dependencyClasses.length; 
    }
 
    /**
     * Get a dependency by index
     */
    public ServiceInfo getDependency(int i) throws ServiceException {
        // Indexes below dependencyClasses.length are group classes; higher ones map to bindings[i
        // - dependencyClasses.length]. Example: 2 classes and 3 bindings give size 5, and index 3
        // is bindings[1].
        ServiceInfo info;
            if (i < dependencyClasses.length)
                info = ServiceInfo.newServiceGroupInfo((Class<? extends ServiceGroup>) dependencyClasses[i]);
            else
                try {
                    info = new ServiceInfo(bindings[i - dependencyClasses.length].typeInfo, bindings[i - dependencyClasses.length].field, ids, data);
                } catch (Exception e) {
                    throw new ServiceFailedException("Failed to create ServiceInfo for field " + bindings[i - dependencyClasses.length].field.getName(), e);
                }
        return info;
    }
    
    /**
     * Create a ServiceInfo for each binding and store its session ID and data in
     * {@link #ids} and {@link #data}, unless locked.
     */
    private void createInfos() throws ServiceException {
        synchronized (this) {
            if (locked)
                return;
            
            // Each binding adds its own session ID and data under the field name; for a collection
            // field with several bindings the last one written wins.
            for (int i = bindings.length; --i >= 0;) {
                ServiceInfo info;
                try {
                    info = new ServiceInfo(bindings[i].typeInfo, bindings[i].field, ids, data);
                } catch (Exception e) {
                    throw new ServiceException("Failed to create ServiceInfo for field " + bindings[i].field.getName(), e);
                }
                ids.put(bindings[i].field.getName(), info.sessionID);
                data.put(bindings[i].field.getName(), info.sessionData);
            }
        }
    }
    
    /**
     * Store a loaded service into its bound field and call the field's onLoaded method, if any.
     */
    public void onDependencyLoaded(int index, Object service) throws Exception {
        // Group-class indexes fall through with no effect; a negative index reaches the array
        // lookup and throws.
        if (index >= dependencyClasses.length || index < 0) {
            Field f = bindings[index - dependencyClasses.length].field;
            try {
                if (isCollectionField(f)) {
                    Object vals = f.get(target);
                    // The collection is sized by the number of bindings for this field, so an
                    // array has one slot per matching service. Example: 3 bindings give a length-3
                    // array.
                    if (vals == null) {
                        int count = 0;
                        for (FieldBinding b : bindings)
                            if (b.field == f)
                                count++;
                        vals = newCollection(f, count);
                        f.set(target, vals);
                    }
                    if (vals.getClass().isArray()) {
                        Object[] arr = (Object[]) vals;
                        int i = 0;
                        // Each loaded service goes into the first empty slot, so arrays fill in
                        // load order.
                        for (; i < arr.length; ++i)
                            if (arr[i] == null) {
                                arr[i] = service;
                                break;
                            }
                        if (i == arr.length)
                            throw new IllegalStateException("array is full");
                    } else {
                        ((Collection) vals).add(service);
                    }
                } else
                    f.set(target, service);
            } catch (Exception e) {
                Log.e("service", "problem setting field", e);
                throw new ServiceFailedException("Failed to set field " + f.getName(), e);
            }
            try {
                ServiceMember sm = f.getAnnotation(ServiceMember.class);
                if (sm != null) {
                    String m = sm.onLoaded();
                    // An empty onLoaded() name means no callback; otherwise a public no-argument
                    // method of the target class is called on the target.
                    if (m.length() != 0)
                        targetClass.getMethod(m).invoke(target);
                }
            } catch (Exception e) {
                Log.e("service", "problem calling onLoaded method of field " + f.getName(), e);
                throw new ServiceFailedException("Failed call to onLoaded method of field " + f.getName(), e);
            }
        }
    }
    
    /**
     * Log and ignore the failure of an optional field dependency; any other failure
     * is rethrown.
     */
    public void onDependencyFailed(int index, ServiceException e) throws Exception {
        Field f;
        if (index >= dependencyClasses.length || index < 0) {
            f = bindings[index - dependencyClasses.length].field;
            boolean required;
            boolean requiredIfRegistered;
            // Collection fields are always optional; a missing or failing element only leaves that
            // slot empty.
            if (!isCollectionField(f)) {
                ServiceMember a = f.getAnnotation(ServiceMember.class);
                required = a == null || a.required();
                requiredIfRegistered = a != null && a.requiredIfRegistered();
            } else
                required = requiredIfRegistered = false;
    
            // requiredIfRegistered tolerates only a ServiceNotFoundException; any other failure of
            // such a field is rethrown.
            if (!required && (!requiredIfRegistered || e instanceof ServiceNotFoundException)) {
                ServiceNotFoundException e2 = ServiceNotFoundException.find(e);
                if (e2 == null)
                    Log.w("service", "optional service failed for " + targetClass.getName() + "." + f.getName(), e);
                else
                    Log.d("service", "optional service not found for " + targetClass.getName() + "." + f.getName() + ": " + e2.getServiceTypeInfo());
                return;
            }
        }
        throw e;
    }
    
    public boolean shouldStartIfNeeded(int index) {
        ServiceMember a = null;
        // Group-class indexes have no annotation, so they are always started if needed.
        if (index >= dependencyClasses.length || index < 0)
            a = bindings[index - dependencyClasses.length].field.getAnnotation(ServiceMember.class);
        return a == null || a.startIfNeeded();
    }

    /**
     * Finalize collection and array fields once all dependencies are loaded: arrays are
     * compacted to their non-null entries and sets and lists are made unmodifiable.
     */
    public void onDependenciesLoaded() throws Exception {
        if (autowiredFields != null)
            for (Field f : autowiredFields) {
                Object val = f.get(target);
                // A collection field with no loaded element receives an empty array or collection
                // instead of null.
                if (val == null)
                    val = newCollection(f, 0);
                Class<?> cl = val.getClass();
                if (cl.isArray()) {
                    Object[] arr = (Object[]) val;
                    int i = arr.length;
                    int valid = 0;
                    while (--i >= 0)
                        if (arr[i] != null)
                            valid++;
                    // Arrays are compacted only when some slots stay empty; copying from the end
                    // with --valid keeps the original order. Example: [a, null, b] becomes [a, b].
                    if (valid != arr.length) {
                        Object[] newArr = (Object[]) Array.newInstance(val.getClass().getComponentType(), valid);
                        i = arr.length;
                        while (--i >= 0)
                            if (arr[i] != null)
                                newArr[--valid] = arr[i];
                        arr = newArr;
                    }
                    val = arr;
                } else if (Set.class.isAssignableFrom(cl))
                    val = Collections.unmodifiableSet((Set) val);
                else if (List.class.isAssignableFrom(cl))
                    val = Collections.unmodifiableList((List) val);
                f.set(target, val);
            }
    }
    
    
    /**
     * A simple array-based container for explicitly bound ServiceInfo classes.  Instead of
     * getting ServiceInfo out of a class tag or an instance fields, the ServiceInfo objects
     * are provided directly.
     */
    public static class SimpleDependencies extends ServiceDependencies {
        /** Information array */
        private ServiceInfo[] infos;
        
        private Object[] services;
        
        private boolean[] shouldStart;
        private boolean[] required;
        private boolean[] requiredIfRegistered;
        
        /** Create a new SimpleDependencies using the given ServiceInfo array */
        public SimpleDependencies(ServiceInfo... infos) {
            this.infos = new ServiceInfo[infos.length];
            this.services = new Object[infos.length];
            this.shouldStart = new boolean[infos.length];
            this.required = new boolean[infos.length];
            this.requiredIfRegistered = new boolean[infos.length];
            // Every entry defaults to required, started if needed and not requiredIfRegistered.
            for (int i = infos.length; --i >= 0;) {
                this.infos[i] = infos[i];
                if (this.infos[i] == null)
                    throw new NullPointerException("null ServiceInfo");
                this.shouldStart[i] = true;
                this.required[i] = true;
                this.requiredIfRegistered[i] = false;
            }
        }
        
        public SimpleDependencies(Class<?>... classes) {
            this.infos = new ServiceInfo[classes.length];
            this.services = new Object[classes.length];
            this.shouldStart = new boolean[classes.length];
            this.required = new boolean[classes.length];
            this.requiredIfRegistered = new boolean[classes.length];
            for (int i = classes.length; --i >= 0;) {
                this.infos[i] = new ServiceInfo(classes[i]);
                this.shouldStart[i] = true;
                this.required[i] = true;
                this.requiredIfRegistered[i] = false;
            }
        }
        
        public Object getService(int index) { return services[index]; }

        /**
         * Control whether a particular service should be started if needed.
         * 
         * @param index The dependency index
         * @param shouldStart True if services should start. Defaults to true.
         */
        public void setShouldStartIfNeeded(int index, boolean shouldStart) {
            synchronized (this) {
                if (isLocked())
                    throw new IllegalStateException("locked.");
                this.shouldStart[index] = shouldStart;
            }
        }
        
        /**
         * Return whether the service at the specific index is required.
         * 
         * @param index The dependency index
         * @return True if required (default), false if not
         */
        public boolean isRequired(int index) {
            return this.required[index];
        }
        
        /**
         * Set whether the service at the specified index is required.
         * 
         * @param index The dependency index
         * @param required True if required (default), false if not
         */
        public void setRequired(int index, boolean required) {
            synchronized (this) {
                if (isLocked())
                    throw new IllegalStateException("locked.");
                this.required[index] = required;
            }
        }
        
        
        public boolean isRequiredIfRegistered(int index) {
            return this.requiredIfRegistered[index];
        }

        /**
         * Set whether the service at the specified index is required when it is registered;
         * a service that is not found is still tolerated.
         * 
         * @param index The dependency index
         * @param requiredIfRegistered True if a registered service must load (default is false)
         */
        public void setRequiredIfRegistered(int index, boolean requiredIfRegistered) {
            synchronized (this) {
                if (isLocked())
                    throw new IllegalStateException("locked.");
                this.requiredIfRegistered[index] = requiredIfRegistered;
            }
        }

        @Override
        public void checkValid(boolean nullAllowed) {
            if (infos.length == 0 && !nullAllowed)
                throw new IllegalArgumentException("ServiceDependencies.SimpleDependencies is empty.");
        }

        @Override
        public Map<String,Object> getDataMap() {
            return null;
        }

        @Override
        public Map<String,Object> getIDMap() {
            return null;
        }

        @Override
        public ServiceDependencies setID(String name, Object sessionID) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServiceDependencies setData(String name, Object sessionData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return infos.length;
        }

        @Override
        public ServiceInfo getDependency(int index) throws ServiceException {
            return infos[index];
        }

        @Override
        public void onDependencyFailed(int index, com.pv.service.ServiceException e) throws Exception {
            // The rule matches the base class: a required entry always rethrows, and a
            // requiredIfRegistered entry rethrows anything but a ServiceNotFoundException.
            if (isRequired(index) || (isRequiredIfRegistered(index) && !(e instanceof ServiceNotFoundException)))
                throw e;
            ServiceNotFoundException e2 = ServiceNotFoundException.find(e);
            if (e2 == null)
                Log.w("service", "optional service failed: " + infos[index], e);
            else
                Log.d("service", "optional service not found: " + e2.getServiceTypeInfo());
        }

        @Override
        public void onDependencyLoaded(int index, Object client) throws Exception {
            services[index] = client;
        }

        @Override
        public boolean shouldStartIfNeeded(int index) {
            return shouldStart[index];
        }
    }
};
