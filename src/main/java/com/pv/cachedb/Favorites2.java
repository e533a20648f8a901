package com.pv.cachedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;

import com.pv.utils.Log;

/**
 * connection entity to the favorites database, initializes the table if necessary
 */
public final class Favorites2 implements SQLiteDatabase.CursorFactory
{
	/**
	 * Defined but never notified in this class, so nothing here signals changes to favorites.
	 */
	public final static Uri contentUri = Uri.parse("content://DBFavorites/favorites");
	private SQLiteDatabase database;
	private FavoritesHelper helper;
	private String dbName;
	/**
	 * Static and shared by all instances. The last constructor or setMaxSize call sets the limit,
	 * stored in bytes (5 MB = 5242880).
	 */
	private static long maxSize;

	private static final String[] columns =
	{
		"hashcode", "type", "server", "bookmark", "icon", "createtime"
	};
	private boolean opened = false;
	
	/**
	 * Creates the entity, guaranteed to be not null
	 * @param dbname DB filename
	 * @param dbsize DB size in megabytes
	 */
	public Favorites2(Context context, String dbname, long dbsize)
	{
		if (dbname == null)
			throw new NullPointerException("DBFile name can not be null!");
		// Only sizes from 2 to 100 MB are accepted. A value of 1 is rejected.
		if (dbsize <= 1 || dbsize > 100)
			throw new IllegalStateException("Max  DBFavorites size can only be between 1 - 100 MB");
		
		this.dbName = dbname;
		maxSize = dbsize * 1024 * 1024;
		this.helper = new FavoritesHelper(context, this.dbName);
	}
	
	public final void reset()
	{
		boolean wasOpen = this.opened;
		this.openDatabase();
		// Drops and recreates the table, erasing all favorites.
		helper.onUpgrade(database, 1, 1);	// drops and recreates the table
		if (!wasOpen)
			this.closeDatabase();		
	}
	
	/**
	 * opens the favorites database, to be called by the consumer
	 * @exception SQLite exception
	 */
	public final Favorites2 open() throws SQLException
	{
		this.openDatabase();
		return this;		
	}
	
	private SQLiteDatabase openDatabase()
	{
		if (!opened) 
		{
			database = this.helper.getWritableDatabase();			
		}
		opened = true;
		database.setMaximumSize(Favorites2.maxSize);
		// The table is recreated on every open, so it exists even after a reset dropped it.
		database.execSQL("CREATE TABLE IF NOT EXISTS favorites (hashcode VARCHAR, type VARCHAR, " 
				+ "server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0, "
				+ "PRIMARY KEY (hashcode, server));");
		return database;
	}
	
	/**
	 * closes the favorites database, exposed publicly to be callable
	 */
	public final void close()
	{
		this.closeDatabase();		
	}

	private void closeDatabase()
	{
		if (opened) 
		{
			this.helper.close();
		}
		opened = false;		
	}

	/**
	 * changes the Favorites database size, call on app initialization, before Database opens
	 * @param dbsize DB size in megabytes
	 * @return true if set did not fail
	 */
	public final boolean setMaxSize(int dbsize)
	{
		// Before the first open the database field is still null, and the size can be set.
		// The int product overflows from 2048 MB upward.
		if (this.database != null && this.database.isOpen()) 
		{
			throw new IllegalStateException("Favorites DB size can not be set with the DB already open");
		}
		
		maxSize =  dbsize * 1024 * 1024;
		return true;
	}
		
	/**
	 * Adds an entry to the Database if it does not exist yet.
	 * @param hashcode  the hashcode
	 * @param type - Media Mime type
	 * @param audioName - Artist and track name
	 * @return the row id, 0 if the entry exists already, -1 on failure
	 */
	public final long addFavorite(String hashcode, String type, String audioName, String icon, String serverid)
	{
		Log.d("DBFavorites", "addfavorite");
		
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		// check to see if it exists already, if it does, nothing is added
		Cursor data = this.findFavorite(hashcode, serverid);
		
		long current = 0;		
		try
		{
			// A failed lookup (null) is treated as not found, so a row is still attempted.
			if (data == null || data.getCount() == 0)
			{
				ContentValues initial = new ContentValues();
				initial.put(columns[0], hashcode);				
				initial.put(columns[2], serverid);				
				initial.put(columns[1], type);
				initial.put(columns[3], audioName);
				if (icon != null)
					initial.put(columns[4], icon);
				initial.put(columns[5], System.currentTimeMillis());
				// The hashcode and the server are the primary key, so replace removes only this
				// server's row with this hash. Returns -1 if the insert fails.
				current = this.database.replace("favorites", null, initial); // replace = delete + insert
			}
		}
		catch (Exception ex) 
		{
			current = -1;
			Log.e("DBFavorites", "addfavorite failed");
		}
		
		// The lookup cursor is closed on every path, including after a failure.
		if (data != null)
			data.close();
		return current;
	}

	/**
	 * Removes an entry from the Database. If it exists, it removes it. 
	 * @param hashcode  the hashcode
	 * @return if removing is successful
	 */
	public final boolean removeFavorite(String hashcode, String serverid)
	{
		Log.d("DBFavorites", "deleteFavorite");
		
		boolean removed = false;
    	try 
		{
			// A null hashcode or serverid throws inside the try and is reported as not removed.
			removed = (database.delete("favorites", 
					"hashcode= \'" + hashcode.replace("\'", "\'\'") + "\' AND server = \'" + serverid.replace("\'", "\'\'") + "\'", null)
					> 0);
		} 
		catch (Exception e) 
		{
			Log.e("DBFavorites", "deleteFavorite failed");
		} // swallow the exception if something is locking the DB

    	return removed;
	}
	
	/**
	 * Queries the favorites table default
	 * @param serverid = the cloud user's device id
	 * @return a cursor to iterate over the favorites ordered by create time, null on failure
	 */
	public final Cursor getFavorites(final String serverid)
	{
		Log.d("DBFavorites", "getFavorites");
		Cursor data = null;
		try
		{
			// Results come in ascending creation order. The caller owns and must close the cursor.
			data = database.queryWithFactory(null, true, "favorites", columns, "server= \'" + serverid.replace("\'", "\'\'") + "\'",
					null, null, null, "createtime", null);
		} 
		catch(Exception ex)
		{
			Log.d("DBFavorites", "getFavorites failed");
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Retrieves the favorites row with this hashcode and serverid
	 * @param hashcode  - media item hashcode
	 * @param serverid = the cloud user's device id
	 * @return a Cursor over the matching rows, null on failure
	 */
	public final Cursor findFavorite(final String hashcode, final String serverid)
	{
		Cursor data = null;
		
		try
		{
			// The caller must close the returned cursor. addFavorite does so.
			data =  database.queryWithFactory(null, true, "favorites", columns, 
					"hashcode= \'" + hashcode.replace("\'", "\'\'") + "\' AND server = \'" + serverid.replace("\'", "\'\'") + "\'", null, null, null, null, null);
		}
		catch (Exception ex) 
		{ 
			data = null;  
		}
		
		return data;
	}

	// need to overwrite pure abstract method
	@Override
	public final Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) 
    {		
		// Both queries here pass a null factory, so this method is never reached through them.
		return null;
    }
	
    private static final class FavoritesHelper extends SQLiteOpenHelper
    {
    	FavoritesHelper(Context ctx, String name)
    	{ 
    		super(ctx, name, null, 3); 
    	}
    	
    	/**
    	 * Runs create statements to insert initial state in database (Version 3)
    	 */
    	@Override
    	public final void onCreate(SQLiteDatabase db)
    	{
    		db.execSQL("CREATE TABLE IF NOT EXISTS favorites (hashcode VARCHAR, type VARCHAR, " 
    			+ "server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0, "
    			+ "PRIMARY KEY (hashcode, server));");
    		db.setVersion(3);
    	}
    	
    	@Override
    	public final void onUpgrade(SQLiteDatabase db, int from, int to)
    	{   
    		// drop current tables
    		db.execSQL("DROP TABLE IF EXISTS favorites");
    		
    		// create new ones
    		onCreate(db);
    	}
    }

}
