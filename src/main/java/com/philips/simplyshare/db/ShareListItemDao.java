/*
 * Stores ShareListItem rows in one SQLite table and reads them back. Each method gets a writable
 * database from SimplyShareDBHelper.getInstance, runs one query, insert or delete, and closes that
 * database in its finally block, so nothing stays open between calls. Exceptions are caught and
 * printed, never thrown: reads return whatever was collected before the failure, and writes end
 * silently. cursorToBookMark rebuilds items from the same column names that saveBookMark writes.
 * The write methods are synchronized on the DAO instance; the two reads are not.
 */
package com.philips.simplyshare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.philips.simplyshare.db.sql.SqlTool;
import com.philips.simplyshare.pojo.ShareListItem;

import java.util.ArrayList;
import java.util.List;

public class ShareListItemDao {

    /**
     * Resolved once, when the class is initialised, by SqlTool from ShareListItem, so every
     * statement here targets the same table.
     */
    private static final String tableName = SqlTool
            .getTableName(ShareListItem.class);
    private Context context;

    private static final String TAG = "ShareListItemDao";

    public ShareListItemDao(Context context) {
        this.context = context;
    }

    /**
     * Returns every row, highest id first; the list is empty, not null, when the table is empty or
     * the query fails.
     */
    public List<ShareListItem> queryAllShareListItem() {
        List<ShareListItem> shareListItemList = new ArrayList<ShareListItem>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            // The alias c only qualifies id in the ordering; with the autoincrement id, the most
            // recently inserted rows come first.
            String sql = " select * from " + tableName + " c order by c.id desc";
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                ShareListItem shareListItem = cursorToBookMark(cursor);
                shareListItemList.add(shareListItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before its database; each null check covers getWritableDatabase
            // or rawQuery throwing before the variable was assigned.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();

        }
        return shareListItemList;
    }

    /**
     * Takes no arguments and runs the same unfiltered, id-descending query as
     * queryAllShareListItem, so it returns the same list.
     */
    public List<ShareListItem> queryShareListItemByCondition() {
        List<ShareListItem> shareListItemList = new ArrayList<ShareListItem>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            String sql = " select * from " + tableName + " c order by c.id desc";
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                ShareListItem shareListItem = cursorToBookMark(cursor);
                shareListItemList.add(shareListItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();

        }
        return shareListItemList;
    }

    /**
     * A null where clause matches every row, so the whole table is emptied.
     */
    public synchronized void deleteAllShareListItem() {
        SQLiteDatabase db = null;
        try {
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Deletes only rows where all three uids equal the given values, bound as selection arguments
     * in that order; the count removed is logged.
     */
    public synchronized void deleteShareListItemByCondition(String rendererUid, String serverUid, String listItemUid) {
        Log.i(TAG, "delete Condition: rendererUid=" + rendererUid + " serverUid=" + serverUid + " listItemUid=" + listItemUid);
        SQLiteDatabase db = null;
        try {
            String[] values = {rendererUid, serverUid, listItemUid};
            db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
            int rows = db.delete(tableName, "rendererUid=? and serverUid=? and listItemUid=?", values);
            Log.i(TAG, "delete rows:" + rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Inserts one row from the item's five fields; id is not written, leaving it to the database,
     * and a null item returns without opening the database.
     */
    public synchronized void saveBookMark(ShareListItem shareListItem) {
        if (shareListItem != null) {
            SQLiteDatabase db = null;
            try {
                db = SimplyShareDBHelper.getInstance(context).getWritableDatabase();
                // The inner catch covers building the values and the insert; the outer one covers
                // obtaining the database, and both paths reach the same close.
                try {
                    ContentValues cv = new ContentValues();
                    SqlTool.putBeanToContentValue("rendererUid", shareListItem.getRendererUid(), cv);
                    SqlTool.putBeanToContentValue("serverUid", shareListItem.getServerUid(), cv);
                    SqlTool.putBeanToContentValue("listItemUid", shareListItem.getListItemUid(), cv);
                    SqlTool.putBeanToContentValue("listItemName", shareListItem.getListItemName(), cv);
                    // The column is named index, which is an SQL keyword; insert does not quote
                    // column names, so the key is quoted here, as raw SQL that uses it must be.
                    SqlTool.putBeanToContentValue("\"index\"", shareListItem.getIndex(), cv);
                    // The returned row id is discarded, so callers cannot tell whether the insert
                    // succeeded.
                    db.insert(tableName, null, cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }


    /**
     * Maps the cursor's current row onto a new item by column name; the caller must already have
     * positioned the cursor with moveToNext.
     */
    private ShareListItem cursorToBookMark(Cursor cursor) {
        ShareListItem shareListItem = new ShareListItem();
        shareListItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
        shareListItem.setRendererUid(cursor.getString(cursor.getColumnIndex("rendererUid")));
        shareListItem.setServerUid(cursor.getString(cursor.getColumnIndex("serverUid")));
        shareListItem.setListItemUid(cursor.getString(cursor.getColumnIndex("listItemUid")));
        shareListItem.setListItemName(cursor.getString(cursor.getColumnIndex("listItemName")));
        shareListItem.setIndex(cursor.getInt(cursor.getColumnIndex("index")));
        return shareListItem;

    }
}
