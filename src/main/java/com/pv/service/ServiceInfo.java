/*
 * Identifies one service to load, adding a session ID and session data to the type, name and
 * version range held by ServiceTypeInfo. Both session values are checked against the
 * @ServiceInterface annotation on the type. That annotation can forbid a value, require a class,
 * or supply a default instance that is created reflectively when none is given. A package-private
 * constructor reads the values from a field's @ServiceMember annotation, and per-field maps can
 * override them. Equality and hashing add only the session ID to the base identity, so two infos
 * that differ only in session data count as the same service.
 */
package com.pv.service;

import com.pv.utils.Log;

import java.lang.reflect.Field;
import java.util.Map;

public final class ServiceInfo extends ServiceTypeInfo {
    public static ServiceInfo newServiceGroupInfo(Class<? extends ServiceGroup> serviceGroup) {
        return new ServiceInfo(Class.class, null, null, null, null, serviceGroup, serviceGroup);
    }

    /**
     * Specifies the session ID of this service.
     */
    public final Object sessionID;
    
    /**
     * Specifies data needed by a session.
     */
    public final Object sessionData;
    
    /**
     * True when session data was given explicitly, even as null. It adds a required marker to the
     * details text but takes no part in equals or hashCode.
     */
    public final boolean sessionDataSpecified;

    /**
     * No session values are resolved here, so no annotation defaults are created and no checks
     * run.
     */
    public ServiceInfo(Class<?> type) {
        super(type, null);
        
        sessionID = null;
        sessionData = null;
        sessionDataSpecified = false;
    }
    
    public ServiceInfo(ServiceTypeInfo serviceTypeInfo) {
        super(serviceTypeInfo);
        
        sessionID = null;
        sessionData = null;
        sessionDataSpecified = false;
    }

    /**
     * Passes null as session data and leaves sessionDataSpecified false, so default data may be
     * created from the annotation.
     */
    public ServiceInfo(Class<?> type, String name, Version minVersion, Version maxVersion, Object reserved) {
        this(type, name, minVersion, maxVersion, reserved, null, null, false);
    }
    
    /**
     * Marks session data as specified even when null is passed.
     */
    public ServiceInfo(Class<?> type, String name, Version minVersion, Version maxVersion, Object reserved, Object sessionID, Object sessionData) {
        this(type, name, minVersion, maxVersion, reserved, sessionID, sessionData, true);
    }
    
    public ServiceInfo(Class<?> type, String name, Version minVersion, Version maxVersion, Object reserved, Object sessionID, Object sessionData, boolean sessionDataSpecified) {
        super(type, name, minVersion, maxVersion, reserved);
        
        // Either call throws IllegalArgumentException when the annotation forbids the value, the
        // value has the wrong class, or a default cannot be built.
        this.sessionID = resolveSessionID(sessionID);
        this.sessionData = resolveSessionData(sessionData);
        this.sessionDataSpecified = sessionDataSpecified;
    }

    /**
     * Builds the info for a field of a service group. The annotation strings give the starting
     * values, with an empty string meaning none, and then entries keyed by the field name in
     * sessionIDs or sessionDatas replace them.
     */
    ServiceInfo(ServiceTypeInfo base, Field field, Map<String, Object> sessionIDs, Map<String, Object> sessionDatas) throws IllegalAccessException, NoSuchFieldException {
        super(base, field);

        ServiceMember p;
        Object sessionID, sessionData;
        
        if ((p = field.getAnnotation(ServiceMember.class)) != null) {
            String s = p.sessionID();
            sessionID = s != null && s.length() != 0 ? s : null;
            
            s = p.sessionData();
            sessionData = s != null && s.length() != 0 ? s : null;
        }
        else sessionID = sessionData = null;
        
        String name = field.getName();
        // A key that is present with a null value still overrides, because containsKey is tested
        // rather than the value.
        if (sessionIDs != null && sessionIDs.containsKey(name))
            sessionID = sessionIDs.get(name);
        
        // Only the sessionDatas map marks data as specified; data taken from the annotation does
        // not.
        this.sessionDataSpecified = sessionDatas != null && sessionDatas.containsKey(name);
        sessionData = this.sessionDataSpecified ? sessionDatas.get(name) : sessionData;
        this.sessionID = resolveSessionID(sessionID);
        this.sessionData = resolveSessionData(sessionData);
    }

    /**
     * A given ID must be permitted and must be an instance of sessionIDType. When no ID is given,
     * a default of defaultSessionIDType is created with its no-argument constructor if one is
     * declared. A null type, or a type without the annotation, passes the value through unchanged.
     */
    private Object resolveSessionID(Object sessionID) {
        if (type != null) {
            ServiceInterface annotation = type.getAnnotation(ServiceInterface.class);
            if (annotation != null) {
                Class<?> c;
                
                if (sessionID != null) {
                    //  check that class matches
                    if ((c = annotation.sessionIDType()) == Void.class)
                        throw new IllegalArgumentException("sessionID cannot be set for a " + type + " - see its @ServiceInterface annotation.");
                    
                    else if (!c.isInstance(sessionID))
                        throw new IllegalArgumentException("sessionID for a " + type + " needs to be a " + c + ", not a " + sessionID.getClass().getName() + " - see its @ServiceInterface annotation.");
                }
                
                else if ((c = annotation.defaultSessionIDType()) != Void.class) {
                    //  use default ID
                    String err;
                    
                    // For example, the default sessionIDType of Object.class accepts any default
                    // class, because Object is assignable from every class.
                    if (!annotation.sessionIDType().isAssignableFrom(c))
                        err = "In the @ServiceInterface annotation for " + type + ", defaultSessionIDType must be assignable to sessionIDType!";
                    else {
                        try {
                            // Class.newInstance needs an accessible no-argument constructor; any
                            // failure becomes the logged IllegalArgumentException below.
                            sessionID = c.newInstance();
                            err = null;
                        } catch (Exception e) {
                            err = "failed to create default sessionID for " + type;
                        }
                    }
                    if (err != null) {
                        Log.e("service", err);
                        throw new IllegalArgumentException(err);
                    }
                }
            }
        }
        return sessionID;
    }

    /**
     * Same rules as resolveSessionID, applied to sessionDataType and defaultSessionDataType.
     */
    private Object resolveSessionData(Object sessionData) {
        if (type != null) {
            ServiceInterface annotation = type.getAnnotation(ServiceInterface.class);
            if (annotation != null) {
                Class<?> c;
                
                if (sessionData != null) {
                    //  check that class matches
                    if ((c = annotation.sessionDataType()) == Void.class)
                        throw new IllegalArgumentException("sessionData cannot be set for a " + type + " - see its @ServiceInterface annotation.");
                    
                    else if (!c.isInstance(sessionData))
                        throw new IllegalArgumentException("sessionData for a " + type + " needs to be a " + c + ", not a " + sessionData.getClass().getName() + " - see its @ServiceInterface annotation.");
                }
                
                else if ((c = annotation.defaultSessionDataType()) != Void.class) {
                    //  use default data
                    String err;
                    
                    if (!annotation.sessionDataType().isAssignableFrom(c))
                        err = "In the @ServiceInterface annotation for " + type + ", defaultSessionDataType must be assignable to sessionDataType!";
                    else {
                        try {
                            sessionData = c.newInstance();
                            err = null;
                        } catch (Exception e) {
                            err = "failed to create default sessionData for " + type;
                        }
                    }
                    if (err != null) {
                        Log.e("service", err);
                        throw new IllegalArgumentException(err);
                    }
                }
            }
        }
        return sessionData;
    }

    @Override
    public final int hashCode() {
        // Adds the session ID's hash times 43 so that infos differing only by ID usually hash
        // apart; session data is left out to stay consistent with equals.
        int h = super.hashCode();
        
        //  sessionDataSpecified is not considered
        
        if (sessionID != null)
            h += sessionID.hashCode() * 43;
        
        return h;
    }

    @Override
    public final boolean equals(Object obj) {
        // The cast below needs obj to be a ServiceInfo whenever super.equals accepts it.
        if (super.equals(obj)) {
            ServiceInfo other = (ServiceInfo) obj;
            
            //  only sessionID is compared, not sessionData
            return sessionID == null ? other.sessionID == null
                    : sessionID.equals(other.sessionID);
        }
        return false;
    }

    @Override
    protected final void addDetails(StringBuilder sb) {
        super.addDetails(sb);

        if (sessionID != null) {
            sb.append("sessionID=");
            sb.append(sessionID);
            sb.append(';');
        }

        // Data is shown when it is present or was given explicitly; for example, a specified null
        // yields "sessionData=null[required];".
        if (sessionData != null || sessionDataSpecified) {
            sb.append("sessionData=");
            sb.append(sessionData);
            if (sessionDataSpecified)
                sb.append("[required]");
            sb.append(';');
        }
    }
}
