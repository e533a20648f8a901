/*
 * Opens the SimplyShare.db SQLite file at schema version 1, creating the Recent and ShareListItem
 * tables from SQL that SqlTool generates for each class. Callers use getInstance and then take a
 * database from the returned helper. genPK builds string keys from the clock plus random letters.
 */
package com.philips.simplyshare.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.philips.simplyshare.db.sql.SqlTool;
import com.philips.simplyshare.pojo.Recent;
import com.philips.simplyshare.pojo.ShareListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class SimplyShareDBHelper extends SQLiteOpenHelper {

    private static final String name = "SimplyShare.db";
    private static SimplyShareDBHelper simplyShareDBHelper;
    private static final int version = 1;

    private SimplyShareDBHelper(Context context) {
        super(context, name, null, version);
    }

    /**
     * Builds a new helper on each call and overwrites the static field with it, so two calls
     * return different objects.
     */
    public static SimplyShareDBHelper getInstance(Context context) {
        simplyShareDBHelper = new SimplyShareDBHelper(context, name, null,
                version);
        return simplyShareDBHelper;
    }

    public SimplyShareDBHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Creates the Recent and the share list tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SqlTool.getCreatSql(Recent.class));
        db.execSQL(SqlTool.getCreatSql(ShareListItem.class));

    }

    /**
     * Drops and recreates both tables, so any stored recents and share list items are lost on a
     * version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when version is raised above the version stored in the file; IF EXISTS lets each
        // drop succeed even when its table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + SqlTool.getTableName(Recent.class)
                + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + SqlTool.getTableName(ShareListItem.class)
                + " ;");
        onCreate(db);
    }


    /**
     * Returns a 22-character key: fourteen digits of the current local time in yyyyMMddHHmmss
     * form, then eight random capital letters, so keys made within the same second differ only in
     * those letters.
     */
    public static String genPK() {
        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Random rand = new Random();
        StringBuffer pk = new StringBuffer("");
        pk.append(sdf.format(today));
        for (int i = 1; i <= 8; i++) {
            // nextInt() % 25 lies in -24..24, abs maps it to 0..24, and adding 65 gives a
            // character from 'A' to 'Y'.
            pk.append((char) (Math.abs(rand.nextInt() % 25) + 65));
        }
        return pk.toString();
    }
}
