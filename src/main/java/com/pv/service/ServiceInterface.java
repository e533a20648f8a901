package com.pv.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an Interface class as being a Service.
 *
 * @see ServiceMember
 * @see ServiceInfo
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceInterface {
    /**
     * Type of session identifier.
     */
    Class<?> sessionIDType() default Object.class;
    
    /**
     * Type of session data;
     */
    Class<?> sessionDataType() default Object.class;
    
    /**
     * Type of default session identifier;
     * Must be assignable to {@link #sessionIDType()}
     */
    Class<?> defaultSessionIDType() default Void.class;

    /**
     * Type of default session data;
     * Must be assignable to {@link #sessionDataType()}
     */
    Class<?> defaultSessionDataType() default Void.class;
}
