/*
 * Annotation kept at runtime that describes how a field maps to a table column, so it can be read
 * by reflection.
 */
package com.philips.simplyshare.db.sql;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMapping {
    public String columnName();

    /**
     * SQL type text as written in the column definition, for example INTEGER, TEXT or varchar(20).
     */
    public String columnType();

    public boolean isPrimary() default false;

    public boolean isAutoincrement() default false;

    public String trueValue() default "";

}
