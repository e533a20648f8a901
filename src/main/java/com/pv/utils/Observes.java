/*
 * Deprecated marker annotation for types, with no members.
 */
package com.pv.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Deprecated
@Target(ElementType.TYPE)
public @interface Observes
{
}
