/*
 * Runtime-retained annotation naming a table; with @Inherited, subclasses also report a
 * superclass's table mapping.
 */
package com.gt.common.sql;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface TableMapping {
    String tableName();
}
