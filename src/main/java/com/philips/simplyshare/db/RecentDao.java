/*
 * Keeps a per-server, per-type history of recent items in a SQLite table, capped at ten rows for
 * each server and type. saveBookMarkByCondition is the main write path. It calls compareWithRecent
 * to look for an existing row with the same title, refreshes a match through updateRecent, and
 * otherwise trims old rows with deleteRecentByMinDate and then inserts through saveBookMark. Each
 * method opens its own writable database from the shared helper and closes it in a finally block.
 * Cursor rows are turned into Recent objects by cursorToBookMark. Errors are printed and turned
 * into empty, zero, null or false results.
 */
package com.philips.simplyshare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.philips.simplyshare.db.sql.SqlTool;
import com.philips.simplyshare.pojo.Recent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDao {
    private static final String TAG = "RecentDao";

    /**
     * The table name comes from the Recent class, so every query here targets the table mapped to
     * that class.
     */
    private static final String tableName = SqlTool.getTableName(Recent.class);
    /**
     * The per-server, per-type cap. saveBookMarkByCondition trims once the count exceeds one less
     * than this.
     */
    private static final int SAVEDATAMAXCOUNT = 10;

    private Context context;

    public RecentDao(Context context) {
        this.context = context;
    }

    /**
     * Query all record.
     *
     * @return Return the total record information.
     */
    public List<Recent> queryAllRecent() {
        // bookMark List
        List<Recent> list = new ArrayList<Recent>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            // Each call gets the database from the helper and closes it in finally; nothing is
            // kept open between calls.
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            // Rows come back newest first, by the stored date string.
            String sql = " select * from " + tableName + " c order by c.date desc";
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                Recent rb = cursorToBookMark(cursor);
                list.add(rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    public int queryRecentCountByCondition(String serverUid, Recent.TYPE type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // The type is stored as its integer value, so it is passed as a string argument to match
        // the type column.
        String[] selectionArgs = {serverUid, String.valueOf(Recent.TYPE.getTYPEValue(type))};
        int result = 0;
        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            String sql = " select count(*) c_count from " + tableName + " c where c.serverBookMark=? and c.type=? "
                    + "order by c.date desc";
            cursor = db.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            // Returns 0 if the query fails, which saveBookMarkByCondition reads as "below the
            // cap".
            result = cursor.getInt(cursor.getColumnIndex("c_count"));
            Log.i(TAG, "queryRecentCountByCondition>>>result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Finds the row for this server, type and title. When several rows share that title, it
     * returns the newest one and deletes the rest. It returns null when there is no match or on
     * any error.
     */
    public Recent compareWithRecent(String serverUid, String title, Recent.TYPE type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        String[] selectionArgs = {serverUid, String.valueOf(Recent.TYPE.getTYPEValue(type)), title};
        Recent entity = null;
        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            String sql = "select * from " + tableName + " c where c.serverBookMark=? and c.type=? and c.title=? " +
                    "order by c.date desc";
            cursor = db.rawQuery(sql, selectionArgs);
            int count = cursor.getCount();
            // Exactly one match: return it as it is.
            if (count > 0 && count <= 1) {
                cursor.moveToFirst();
                entity = cursorToBookMark(cursor);
            } else if (count > 1) {
                //如果有重复相同名称的,则保留第一个,其它全部删掉
                cursor.moveToFirst();
                entity = cursorToBookMark(cursor);
                // The rows are sorted newest first, so the kept entity is the newest, and every
                // later row is removed by its id.
                while (cursor.moveToNext()) {
                    Recent rb = cursorToBookMark(cursor);
                    // Each delete opens and closes its own database connection through the helper
                    // while this cursor is still being read.
                    this.deleteRecentByCondition(rb.getServerBookMark(), rb.getId(), type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return entity;
    }

    /**
     * 根据serverUid查询出最近播放的列表
     */
    public List<Recent> queryRecentByCondition(String serverUid, Recent.TYPE type) {
        // bookMark List
        List<Recent> list = new ArrayList<Recent>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        String[] selectionArgs = {serverUid, String.valueOf(Recent.TYPE.getTYPEValue(type))};
        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            String sql = " select * from " + tableName + " c where c.serverBookMark=? and c.type=? "
                    + "order by c.date desc";
            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                Recent rb = this.cursorToBookMark(cursor);
                Log.i(TAG, "title:" + rb.getTitle() + " date:" + SqlTool.changeDateToCursorString(rb.getDate())
                        + " UUID:" + rb.getBookMark());
                list.add(rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * 删除整个表
     */
    public synchronized void deleteAllRecent() {
        SQLiteDatabase db = null;
        try {
            // delete all
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            // Null where arguments delete every row for every server and type.
            db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Trims this server's and type's history so that one more insert stays within the cap. Rows
     * sharing the ninth-newest date also survive. For example, with 10 rows, only the oldest is
     * deleted. With 9 or fewer rows, the subquery finds no row, the comparison is never true, and
     * nothing is deleted.
     */
    public synchronized boolean deleteRecentByMinDate(String serverUid, Recent.TYPE type) {
        SQLiteDatabase db = null;
        // keeps the 9 newest rows of this server and type
        try {
            // The server and type appear in both the outer delete and the subquery, so the
            // arguments repeat them in that order.
            String sql = "delete from " + tableName + " where serverBookMark=? " +
                    "and type=? and date < " +
                    "(select date from " + tableName + " c where serverBookMark=? " +
                    "and type=? order by c.date desc limit 8,1)";
            String typeValue = String.valueOf(Recent.TYPE.getTYPEValue(type));
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            db.execSQL(sql, new Object[]{serverUid, typeValue, serverUid, typeValue});
            Log.i(TAG, "delete rows By MinDate:" + sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Returns false even when rows were deleted; saveBookMarkByCondition ignores this result.
        return false;
    }
    /**
     * 根据条件删除bookmark
     *
     */
    public synchronized boolean deleteRecentByCondition(String serverUid, Integer rId, Recent.TYPE type) {
        Log.i(TAG, "delete Condition: serverUid=" + serverUid + " id=" + rId);
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            String whereClause = "serverBookMark=? and id=? and type=?";
            String[] whereArgs = {serverUid, String.valueOf(rId), String.valueOf(Recent.TYPE.getTYPEValue(type))};
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            int delNum = db.delete(tableName, whereClause, whereArgs);
            Log.i(TAG, "delete rows:" + delNum);
            if (delNum > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * 保存书签信息
     *
     * @param bookMark 书签信息对象
     */
    public synchronized boolean saveBookMark(Recent bookMark) {
        Log.i(TAG, "start>>saveBookMark~~");
        boolean result = false;
        SQLiteDatabase db = null;
        // A null bookmark returns false without touching the database.
        if (bookMark != null) {
            try {
                // bookmark ContentValues
                db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
                ContentValues cv = new ContentValues();
                SqlTool.putBeanToContentValue("title", bookMark.getTitle(), cv);
                SqlTool.putBeanToContentValue("serverBookMark", bookMark.getServerBookMark(), cv);
                SqlTool.putBeanToContentValue("bookMark", bookMark.getBookMark(), cv);
                SqlTool.putBeanToContentValue("type", Recent.TYPE.getTYPEValue(bookMark.getType()), cv);
                // The stored date is always the time of insertion, not the date carried by the
                // bookmark object.
                SqlTool.putBeanToContentValue("date", SqlTool.changeDateToCursorString(new Date()), cv);
                // insert Bookmark
                long resultInt = db.insert(tableName, null, cv);
                // insert returns -1 on failure, so any other row id counts as success.
                result = (resultInt != -1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        Log.i(TAG, "saveBookMark>>result:" + result);
        return result;
    }

    /**
     * 更新历史纪录表的值
     *
     * @param bm 书签对象
     */
    public synchronized boolean updateRecent(Recent bm, Recent compareBookMark) {
        Log.i(TAG, "updateRecent~~");
        boolean result = false;
        SQLiteDatabase db = null;
        try {

            // Refreshes the matched row's date to now and replaces its bookMark with the new one.
            // Rows are matched by the found row's server, bookMark and type, not by title.
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            ContentValues values = new ContentValues();
            // date values
            values.put("date", SqlTool.changeDateToCursorString(new Date()));
            // bookMark values
            values.put("bookMark", bm.getBookMark());
            // update the DB
            int rows = db.update(tableName, values, "serverBookMark=? and bookMark=? and type=?",
                    new String[]{compareBookMark.getServerBookMark(), compareBookMark.getBookMark(),
                            String.valueOf(Recent.TYPE.getTYPEValue(compareBookMark.getType()))});
            // Success means at least one row was updated.
            result = rows > 0;
            Log.i(TAG, "updateRecent>>>result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * compare & save the BookMark
     */
    public synchronized boolean saveBookMarkByCondition(Recent bm) {
        boolean result = false;
        if (bm != null) {
            // A match is by server, title and type. This call also removes duplicate titles as a
            // side effect.
            Recent compareBookMark = this.compareWithRecent(bm.getServerBookMark(), bm.getTitle(), bm.getType());
            //不存在相同bookmark
            if (compareBookMark == null) {
                //超过最大数量
                if (this.queryRecentCountByCondition(bm.getServerBookMark(), bm.getType()) > (SAVEDATAMAXCOUNT-1)) {
                    // Runs when the count is 10 or more. For example, 10 rows are trimmed to 9, so
                    // the insert below brings the total back to 10.
                    this.deleteRecentByMinDate(bm.getServerBookMark(), bm.getType());
                }
                // The new row's date is set to now by saveBookMark.
                result = this.saveBookMark(bm);
            } else {
                // An existing title is refreshed in place rather than inserted again, so it moves
                // to the top of the date-ordered lists.
                result = this.updateRecent(bm, compareBookMark);
            }
        }
        Log.i(TAG, "saveBookMarkByCondition>>result:" + result);
        return result;
    }

    /**
     * 将Cursor格式化成BookMark
     *
     * @param cursor cursor
     * @return BookMark 书签信息对象。
     */
    private Recent cursorToBookMark(Cursor cursor) {
        Recent bt = new Recent();
        bt.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bt.setBookMark(cursor.getString(cursor.getColumnIndex("bookMark")));
        bt.setServerBookMark(cursor.getString(cursor.getColumnIndex("serverBookMark")));
        bt.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        int tInt = cursor.getInt(cursor.getColumnIndex("type"));
        // Maps the stored integer back to the enum, the reverse of getTYPEValue used when writing.
        bt.setType(Recent.TYPE.getValueToType(tInt));
        String tDate = cursor.getString(cursor.getColumnIndex("date"));
        // Parses the date string in the format written by changeDateToCursorString.
        bt.setDate(SqlTool.changeStringToCursorDate(tDate));
        return bt;
    }


}
