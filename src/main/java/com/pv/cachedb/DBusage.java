package com.pv.cachedb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Class for cloud services play statistics db
 * 
 */
public final class DBusage implements SQLiteDatabase.CursorFactory {

	private static final String[] columns =
	{
		"hashcode", "type", "server", "bookmark", "icon", "createtime",	"lastplaytime", "totalplaycount"
	};

	public enum Query 
	{
		TOP_PLAYED,
		MOST_RECENT
	}
		
	public final static Uri usageUri = Uri.parse("content://DBusage/usage");
	private ArrayList<Usage> pendingUsages;
	private Context context;
	private UsageHelper helper;
	private SQLiteDatabase database;
	private String dbName;
	private static long maxSize;
	private UsageStatisticsCursor listener;
	private boolean opened = false;

	/**
	 * Creates the entity, guaranteed to be not null
	 * @param dbname DB filename
	 * @param dbsize DB size in megabytes
	 */
	public DBusage(Context ctx, String dbname, long dbsize, UsageStatisticsCursor obs)
	{
		pendingUsages = new ArrayList<Usage>();
		context = ctx;
				
		if (dbname == null)
			throw new NullPointerException("DBFile name can not be null!");
		// A size of exactly 1 is rejected, so the smallest size accepted is 2 MB.
		if (dbsize <= 1 || dbsize > 100)
			throw new IllegalStateException("Max  DBusage size can only be between 1 - 100 MB");
		if (obs == null)
			throw new NullPointerException("Internal Error! Usage Statistics cursor can not be null!");
		
		dbName = dbname;
		// Stored in bytes, for example 10 MB gives 10 * 1024 * 1024 = 10485760. The field is
		// static, so the last instance built sets the limit for every instance.
		maxSize = dbsize * 1024 * 1024;
		helper = new UsageHelper(ctx, dbName);
		listener = obs;
		obs.usageDb = this;
	}
	
	public final void reset()
	{
		boolean wasOpen = this.opened;
		this.openDatabase();
		// Passing 1 and 1 runs the helper's drop-and-create path, which wipes every usage row
		// whatever the stored schema version is.
		helper.onUpgrade(database, 1, 1);
		if (!wasOpen)
			this.closeDatabase();		
	}
	
	/**
	 * opens the usage database
	 * @exception SQLite exception
	 */
	public final DBusage open() throws SQLException
	{
		this.openDatabase();
		return this;		
	}
	
	private SQLiteDatabase openDatabase()
	{
		// The helper is only asked for a database on the first open. Later calls reuse the handle
		// but still reapply the size limit and the table creation.
		if (!opened) 
		{
			database = helper.getWritableDatabase();			
		}
		opened = true;
		database.setMaximumSize(DBusage.maxSize);
		// Creating the table here keeps it present even after something has dropped it while the
		// file stays at the current version.
		database.execSQL("CREATE TABLE IF NOT EXISTS usage (hashcode VARCHAR, type VARCHAR, "
					+ "server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0, "
					+ "lastplaytime LONG NOT NULL DEFAULT 0, totalplaycount LONG NOT NULL DEFAULT 0, "
					+ "PRIMARY KEY (hashcode, server));");

		return database;
	}
	
	/**
	 * closes the database
	 */
	public final void close()
	{
		this.closeDatabase();		
	}

	// flushes pending play counts before closing
	private void closeDatabase()
	{
		if (opened) 
		{
			// Pending counts must be written before the helper closes, because after close the
			// handle can no longer take updates.
			this.flushPending();
			helper.close();
		}
		opened = false;		
	}

	/**
	 * changes the Usage database size, call on app initialization, before Database opens
	 * @param dbsize DB size in megabytes
	 * @return true if set did not fail
	 */
	public final boolean setMaxSize(int dbsize)
	{
		// The database field stays null until open() has run, so a call before the first open
		// goes straight to setting the size.
		if (database != null && database.isOpen()) 
		{
			throw new IllegalStateException("UsageStatistics DB size can not be set with the DB already open");
		}
		
		// The int multiply overflows for sizes of 2048 MB or more. There is no 1-100 range check
		// here, unlike in the constructor.
		maxSize =  dbsize * 1024 * 1024;
		
		return true;
	}
	
	/**
	 * Records media file play event, increases play count for this user, or creates a new entry. Inserts into database usage cache
	 * @param md5  the hashcode
	 * @param mime - Media Mime type
	 * @param audioName - Artist and track name
	 * @param albumArt - the icon
	 * @param devid - the user's device id
	 * @return - play count
	 */
	public final long recordPlay(String md5, String mime, String audioName, String albumArt, String devid)
	{		
		if (devid == null)
			throw new NullPointerException("device can not be null!");

		// search in the database
		DBusage.Usage usage = findUsage(md5, devid);
		long count = 0;

		// Found Old values
		if (usage != null)	// play count exists
		{
			// increase play count
			usage.setPlayCount(usage.getPlayCount() + 1);
			usage.setLastPlayTime(System.currentTimeMillis());
			count = usage.getPlayCount();
		}
		// New value
		else
		{	// create and insert a new Usage
			// The device id is passed in both the device slot and the server slot. Rows are then
			// looked up by server, so both must match the same devid.
			usage = new Usage(md5, mime, devid, audioName, albumArt, devid);
			count = usage.getPlayCount();
			// A new row is written right away with a count of 1. It is still queued below, so the
			// flush rewrites it with the same values.
			insertUsage(usage, devid);	
		}
		
		// Pending entries are matched by hashcode, ignoring case, and by server.
		Usage pending = findPending(usage.getHashcode(), devid);
		// Set pending playcount
		if (pending != null)
		{
			pending.setLastPlayTime(usage.getLastPlayTime());
			pending.setPlayCount(usage.getPlayCount());
		}
		else 
		{
			this.pendingUsages.add(usage);
		}
		
		// Flush pending playcounts
		this.flushPending();
		
		return count;
	}

	/**
	 * Removing play statistics for a specific file
	 * @param md5 the hashcode
	 * @return true if at least one entry was removed, false otherwise
	 */
	public final boolean removeUsage(String md5)
	{
		Boolean bOk = false;
    	try 
		{
    		// This deletes the hash for every server, unlike removeStaleUsages, which deletes only
    		// the given server's rows.
    		int rows = database.delete("usage", "hashcode= ?", new String[] { md5 });
			if (rows > 0)
				bOk = true;
			if (bOk)
				listener.rebuildCache();
		} 
		catch (Exception e) 
		{
			bOk = false;
		} // swallow the exception if something is locking the DB

    	return bOk;
	}
	
	/**
	 * Removing old statistics events
	 * @param threshold events that are older than this timestamp, will be removed
	 * @return true if at least one entry was removed, false otherwise
	 */
	public final boolean removeStaleUsages(long threshold, String devid)
	{		
		if (devid == null)
			throw new NullPointerException("device can not be null!");
		
		Boolean bOk = false;
    	try 
		{
			// The threshold is a long built into the SQL text. The device id is bound as a
			// parameter.
			int rows = database.delete("usage", "lastplaytime<" + threshold + " AND server= ?", new String[] { devid });
			if (rows > 0)
				bOk = true;
			if (bOk)
				listener.rebuildCache();
		} 
		catch (Exception e) 
		{
			bOk = false;
		} // swallow the exception if something is locking the DB

    	return bOk;
	}
	
	/**
	 * Searches the Usage db for an entry with this hashcode and serverid
	 * @param md5 - the hashcode
	 * @param serverid - the cloud user's device id
	 * @return the Usage entry that was found
	 */
	private Usage findUsage(String md5, String serverid)
	{
		Usage usage = null;
		try
		{
			// Quotes are escaped by doubling them, so names containing ' still match. A null md5
			// or serverid throws and is reported as not found.
			Cursor cursor = database.queryWithFactory(this, true, "usage", columns, 
					"hashcode= \'" + md5.replace("\'", "\'\'") + "\' AND server = \'" + serverid.replace("\'", "\'\'") + "\'", null, null, null, null, null);
			if(cursor != null)
			{
				// With the hashcode and server as primary key there is at most one row, so only the
				// first row is read.
				usage = cursor.moveToFirst() ? readUsage(cursor) : null;
				cursor.close(); cursor = null;
			}
		}
		catch(Exception ex) { usage = null; }
		return usage;
	}
		
	/**
	 * Retrieves the create time of a cloud service streamed track
	 * @param md5  - the hashcode
	 * @param serverid = the cloud user's device id
	 * @return the timestamp in long format
	 */
	public final long getCreateTime(String md5, String serverid)
	{
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		Usage usage = findUsage(md5, serverid);
		// -1 signals that no row exists for this hash and server.
		return (usage != null ? usage.getCreateTime() : -1);
	}
	
	/**
	 * Retrieves the last play time of a cloud service streamed track
	 * @param md5  - the hashcode
	 * @param serverid = the cloud user's device id
	 * @return the timestamp in long format
	 */
	public final long getLastPlayTime(String md5, String serverid)
	{
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		Usage usage = findUsage(md5, serverid);
		return (usage != null ? usage.getLastPlayTime() : -1);		
	}
	
	/**
	 * Retrieves the play count of a cloud streamed track
	 * @param md5  - the hashcode
	 * @param serverid = the cloud user's device id
	 * @return the play count 
	 */
	public final long getPlayCount(String md5, String serverid)
	{
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		Usage usage = findUsage(md5, serverid);
		// An unknown track reports 0 plays, not -1.
		return (usage != null ? usage.getPlayCount() : 0);		
	}
	
	/**
	 * Queries usage ordered by the given order clause
	 * @param order - the ORDER BY clause
	 * @param count the number of result rows max
	 * @param serverid = the cloud user's device id
	 * @return a cursor to iterate over the tracks, null on failure
	 */
	private Cursor queryUsages(String order, int count, String serverid)
	{		
		Cursor cursor = null;
		try
		{
			cursor = database.queryWithFactory(this, true, "usage", columns, "server= \'" + serverid.replace("\'", "\'\'") + "\'",
					null, null, null, order, (count > 0 ? String.valueOf(count) : null));
			// Goes through UsageCursor, which registers an observer so the cursor requeries when
			// flushPending notifies this uri.
			cursor.setNotificationUri(context.getContentResolver(), DBusage.usageUri);
		} 
		catch(Exception ex){ cursor = null; }
		
		return cursor;
	}
	
	/**
	 * Gets the top played cloud service tracks
	 * @param count the number of top played
	 * @param serverid = the cloud user's device id
	 * @return a cursor to iterate over most played tracks
	 */ 
	public final Cursor getMostPlayed(int count, String serverid)
	{
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		return queryUsages("totalplaycount DESC", count, serverid);
	} 

	/**
	 * Gets the most recently played cloud service tracks
	 * @param count the number of most recently played
	 * @param serverid = the cloud user's device id
	 * @return a cursor to iterate over most recently played tracks
	 */ 
	public final Cursor getMostRecent(int count, String serverid)
	{
		if (serverid == null)
			throw new NullPointerException("device can not be null!");

		return queryUsages("lastplaytime DESC", count, serverid);
	} 
	
	/**
	 * Reads a Usage entry from the current cursor row
	 */
	private final Usage readUsage(Cursor cursor)
	{
		Usage u = null;
		try
		{
			String md5 = cursor.getString(cursor.getColumnIndex(columns[0]));
			String mime = cursor.getString(cursor.getColumnIndex(columns[1]));
			String serverid = cursor.getString(cursor.getColumnIndex(columns[2]));
			String audioName = cursor.getString(cursor.getColumnIndex(columns[3]));
			String icon = cursor.getString(cursor.getColumnIndex(columns[4]));
			long created = cursor.getLong(cursor.getColumnIndex(columns[5]));
			long lastplay = cursor.getLong(cursor.getColumnIndex(columns[6]));
			long playCount = cursor.getLong(cursor.getColumnIndex(columns[7]));			
			// This reads the server column a second time, so device and server come out equal on
			// every loaded Usage.
			String devid = cursor.getString(cursor.getColumnIndex(columns[2]));
			u = new Usage(md5, mime, serverid, audioName, icon, devid, created, lastplay, playCount);
		}
		catch (Exception ex) { }
		return u;
		
	}
	
	private long insertUsage(Usage usage, String devid)
	{
		long current = -1;
		try
		{		
			ContentValues initial = new ContentValues();
			initial.put(columns[0], usage.getHashcode());
			initial.put(columns[1], usage.getType());
			initial.put(columns[2], devid);
			initial.put(columns[3], usage.getBookmark());
			initial.put(columns[4], usage.getIcon());
			initial.put(columns[5], usage.getCreateTime());
			initial.put(columns[6], usage.getLastPlayTime());
			initial.put(columns[7], usage.getPlayCount());			
			// The hashcode and the server are the primary key, so this overwrites only this
			// server's row for the hash.
			current = database.replace("usage", null, initial); // replace = delete + insert
			listener.rebuildCache();
		}
		catch (Exception ex) 
		{
			current = -1;
		}
				
		return current;
	}
	
	private boolean updateUsage(String md5, long lastplay, long playCount, String serverid)
	{
		boolean bOk = false;
		try
		{		
			ContentValues initial = new ContentValues();
			initial.put(columns[6], lastplay);
			initial.put(columns[7], playCount);	
			
			// Updates only the time and count columns. If no row matches, it returns false and the
			// pending entry stays queued.
			int rows = this.database.update("usage", initial, 
					"hashcode= \'" + md5.replace("\'", "\'\'") + "\' AND server = \'" + serverid.replace("\'", "\'\'") + "\'", null);
			if (rows > 0)
				bOk = true;
		}
		catch (Exception ex) 
		{}
				
		return bOk;
	}
	
	private Usage findPending(String md5, String serverid)
	{
		if ((this.pendingUsages != null) && !this.pendingUsages.isEmpty())
		{
			for (Usage usage : this.pendingUsages) 
			{
				if (usage.getHashcode().equalsIgnoreCase(md5) && usage.getServer().equals(serverid))
					return usage;
			}
		}			
		
		return null;
	}
	
	private int flushPending()
	{
		int result = 0;
		if ((this.pendingUsages != null) && !this.pendingUsages.isEmpty())
		{
			// All pending updates commit as one transaction, so a crash leaves either all of them
			// applied or none.
			this.database.beginTransaction();
			try
			{
				for (Usage usage : this.pendingUsages) 
				{
					if (updateUsage(usage.getHashcode(), usage.getLastPlayTime(), usage.getPlayCount(), usage.getServer() ))
						result ++;				
				}
				this.database.setTransactionSuccessful();
			} 
			finally 
			{
				this.database.endTransaction();
			}
			
			// Notifies even when no rows were updated, which makes open UsageCursors requery.
			context.getContentResolver().notifyChange(usageUri, null);
		}
		return result;
	}
	
    public final class Usage 
    { 
    	private String hashcode;
    	private String type;
    	private String bookmark;
    	private String icon;
    	private long createTime;
    	private long lastPlayTime;
    	private long playCount;
    	private String device;
    	private String server;
    	
	    Usage(String md5, String mime, String deviceid, String name, String url, String serverid)
	    {
	    	hashcode = md5;
	    	type = mime;
	    	device = deviceid;
	    	bookmark = name;
	    	icon = url;
	    	createTime = System.currentTimeMillis();
	    	lastPlayTime = System.currentTimeMillis();
	    	playCount = 1;	    	
	    	server = serverid;
	    }
	    
	    /**
	     * Used for rows loaded from the database, keeping their stored times and count.
	     */
	    Usage(String md5, String mime, String deviceid, String name, String url, String serverid, long created, long lastPlay, long pcount)
	    {
	    	hashcode = md5;
	    	type = mime;
	    	device = deviceid;
	    	bookmark = name;
	    	icon = url;
	    	server = serverid;
	    	createTime = created;
	    	lastPlayTime = lastPlay;
	    	playCount = pcount;
	    }
	    
	    public final String getHashcode() { return hashcode; }
		public final String getType() { return type; }
		public final String getBookmark() { return bookmark; }
		public final String getIcon() { return icon; }		
		public final String getServer() { return server; }
		public final long getCreateTime() { return createTime; }
		public final long getLastPlayTime(){ return lastPlayTime; }
		public final void setLastPlayTime(long time){ lastPlayTime = time; }
		public final long getPlayCount(){ return playCount; }
		public final void setPlayCount(long value){ playCount = value; }
    }
    
    private static final class UsageHelper extends SQLiteOpenHelper
    {
    	UsageHelper(Context ctx, String name)
    	{ 
    		// Version 3. Opening a file with any other version drops the table and loses its data.
    		super(ctx, name, null, 3); 
    	}
    	
    	/**
    	 * Runs create statements to insert initial state in database (Version 3)
    	 */
    	@Override
    	public final void onCreate(SQLiteDatabase db)
    	{
    		db.execSQL("CREATE TABLE IF NOT EXISTS usage (hashcode VARCHAR, type VARCHAR, " 
    			+ "server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0, "
    			+ "lastplaytime LONG NOT NULL DEFAULT 0, totalplaycount LONG NOT NULL DEFAULT 0, "
    			+ "PRIMARY KEY (hashcode, server));");
    		db.setVersion(3);
    	}
    	
    	@Override
    	public final void onUpgrade(SQLiteDatabase db, int from, int to) 
    	{   
    		
    		// drop current tables
    		db.execSQL("DROP TABLE IF EXISTS usage");
    		
    		// create new ones
    		onCreate(db);
    	}
    }

	// need to overwrite pure abstract method
	@Override
	public final Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) 
    {		
		return new UsageCursor(db, driver, editTable, query);
    }
	
	// cursor that requeries itself when the notification uri changes
	public final class UsageCursor extends SQLiteCursor
	{
		ContentObserver observer;
		
		public UsageCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
		{
			super(db, driver, editTable, query);			
		}
		
		@Override
		public final void setNotificationUri(ContentResolver cr, Uri notifyUri)
		{
			super.setNotificationUri(cr, notifyUri);
			// Handler() binds to the calling thread's Looper, so this must be called on a thread
			// that has one, or it throws.
			Handler handler = new Handler();
			observer = new ContentObserver(handler)
			{
				@Override
				public final void onChange(boolean selfUpdate)
				{
					super.onChange(selfUpdate);
					requery();
				}
			};
			// Observes descendant uris as well. The observer is only removed in close(), so a
			// cursor that is never closed keeps requerying.
			DBusage.this.context.getContentResolver().registerContentObserver(notifyUri, true, observer);
		}
		
		@Override
		public final void close()
		{
			super.close();
			if (this.observer != null)
				DBusage.this.context.getContentResolver().unregisterContentObserver(observer);
		}
	}
}
