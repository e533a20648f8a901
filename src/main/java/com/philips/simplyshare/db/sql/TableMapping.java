/*
 * Annotation kept at runtime that names the database table for a class, as tbl_sharelists on
 * ShareListItem.
 */
package com.philips.simplyshare.db.sql;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface TableMapping {
    public String tableName();
}
