package com.philips.simplyshare.db.sql;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds a table's SQL from the TableMapping and ColumnMapping annotations of a class, and
 * converts values for the database. Dates are stored as text that sorts in time order.
 */
public class SqlTool {

    /**
     * Fixed-width fields, largest unit first, on a 24-hour clock: comparing two such texts
     * compares the times.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The class must carry TableMapping; without it getAnnotation gives null and this throws.
     */
    public static String getTableName(Class<?> clazz) {
        return clazz.getAnnotation(TableMapping.class).tableName();
    }

    /**
     * CREATE TABLE with one column for each annotated field, in the order the fields are declared.
     * Column names are quoted, so a name such as "index" can be used.
     */
    public static String getCreatSql(Class<?> clazz) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName(clazz) + " (");
        // Empty before the first column, so the list gets no leading comma.
        String separator = "";
        for (Field field : clazz.getDeclaredFields()) {
            ColumnMapping column = field.getAnnotation(ColumnMapping.class);
            if (column == null) {
                continue;
            }
            sql.append(separator).append('"').append(column.columnName()).append("\" ").append(column.columnType());
            if (column.isPrimary()) {
                sql.append(" PRIMARY KEY");
            }
            if (column.isAutoincrement()) {
                sql.append(" AUTOINCREMENT");
            }
            separator = ", ";
        }
        // A column reads e.g. "_id" INTEGER PRIMARY KEY AUTOINCREMENT; a class with no annotated
        // field gives an empty "()" list.
        return sql.append(")").toString();
    }

    public static void putBeanToContentValue(String key, Object value, ContentValues cv) {
        if (value == null) {
            cv.putNull(key);
        } else if (value instanceof Integer) {
            cv.put(key, (Integer) value);
        } else {
            // Anything else, Long and Date included, is stored as its toString text; pass dates
            // through changeDateToCursorString first to keep them sortable.
            cv.put(key, value.toString());
        }
    }

    public static String changeDateToCursorString(Date date) {
        // A new formatter per call, since SimpleDateFormat keeps state and must not be shared
        // across threads.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Null when the text is no date of that form.
     */
    public static Date changeStringToCursorDate(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
