/*
 * Kept at runtime on a type; classes names the classes that the annotated service group depends
 * on.
 */
package com.pv.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares dependencies for a ServiceGroup.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceGroupDependencies {
    Class<?>[] classes();
}
