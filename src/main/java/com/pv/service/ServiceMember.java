package com.pv.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member variable as a service.
 *
 * @see ServiceInterface
 * @see ServiceInfo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServiceMember {
    /**
     * sets the ServiceInfo#name
     */
    String name() default "";

    /**
     * Empty string means no bound.
     */
    String minVersion() default "";
    /**
     * Empty string means no bound.
     */
    String version() default "";

    /**
     * sets the ServiceInfo#sessionID
     */
    String sessionID() default "";
    
    /**
     * sets the ServiceInfo#sessionData
     */
    String sessionData() default "";
    
    /**
     * If true, then the service will be started if needed.
     */
    boolean startIfNeeded() default true;
    
    /**
     * Defines the order in which dependencies should be notified.
     */
    int order() default Integer.MAX_VALUE;

    /**
     * Defines whether service must exist.
     * Defaults to true.
     */
    boolean required() default true;

    /**
     * Defines whether service must exist if it is already registered.
     * Defaults to false.
     */
    boolean requiredIfRegistered() default false;
    
    /**
     * Method invoked after {@link ServiceLoader#load(ServiceLoader.Listener)}
     * has been successfully called.
     */
    String onLoaded() default "";
    
    /**
     * Method invoked after {@link ServiceLoader#unload()}
     */
    String onUnloaded() default "";
}
