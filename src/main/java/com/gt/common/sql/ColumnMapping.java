/*
 * Runtime-retained annotation that gives an annotated element a column name and type, flags for
 * autoincrement and primary key, and a true value.
 */
package com.gt.common.sql;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMapping {
    String columnName();

    String columnType();

    boolean isAutoincrement() default false;

    boolean isPrimary() default false;

    String trueValue() default "";
}
