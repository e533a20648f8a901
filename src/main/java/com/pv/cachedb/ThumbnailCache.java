/*
 * Stores thumbnail bitmaps in an SQLite table keyed by hash code. Each image is compressed to JPEG
 * or PNG, and its size, creation time, last fetch time and fetch count are stored with it. Loads
 * record usage both in the row and in an in-memory pending list, and that list is written back in
 * one transaction when the database is closed. When a write fails or the database is full, the
 * least recently fetched rows are deleted by shrink. The byte limit and shrink percentage are
 * static, so they are shared by every instance.
 */
package com.pv.cachedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import pelmelix.bitmapcache.BitmapStore;

public final class ThumbnailCache implements BitmapStore {

	private static final String BASE_NAME = "uri";
	private static final String MIME_TYPE = "type";
	private static final String BITS      = "image";
	private static final String BYTE_SIZE = "bytecount";
	private static final String TOTAL_GETS   = "totalgetcount";
	private static final String LAST_GET     = "lastgettime";
	private static final String CREATE_TIME  = "createtime";
	/**
	 * max_size and shrink_pct are static, so a constructor call or setter on one instance changes
	 * them for all instances.
	 */
	private static long max_size;
	public static int shrink_pct;

	public static final String[] COLUMNS = new String[] {
		BASE_NAME,
		BITS,
		MIME_TYPE,
		BYTE_SIZE,
		CREATE_TIME, 
		LAST_GET,
		TOTAL_GETS
	};
	
	private boolean opened = false;
	// usage statistics waiting to be written to the db
	private ArrayList<ThumbUsage> pendingUsage;
	
	private final Context context;
	private SQLiteDatabase db;
	private DbHelper helper;
	private String dbName;
	private int thumbWidth = 0;
	private int thumbHeight = 0;
	
	/**
	 * constructor receives a valid context, validates the size limits
	 * and prepares the db helper for the cache file.
	 */
	public ThumbnailCache(Context ctx, String dbFile,
	 long mByteSize, int width, int height, int shkPercent) {
		pendingUsage = new ArrayList<ThumbUsage>();
		context = ctx;
		if(dbFile==null)
			throw new NullPointerException("DBFile name can not be null!");
		// Example: mByteSize 5 gives max_size 5 * 1024 * 1024 = 5242880 bytes, which ensureOpen
		// applies as the database maximum size.
		if(mByteSize <=1 || mByteSize >100)
			throw new IllegalStateException("Max Thumbs DB size can only be between 1 - 100 MB");
		if(width < 0 || height < 0)
			throw new IllegalStateException("Preferred Thumb width or Height can not be less than 0");
		if(shkPercent <=1 || shkPercent >100)
			throw new IllegalStateException("DB Shrink percentage can be between 1 - 100 only");
		dbName = dbFile;
		max_size = mByteSize * 1024 * 1024;
		thumbWidth = width;
		thumbHeight = height;
		shrink_pct = shkPercent;
		helper = new DbHelper(context, dbName);
	}
	
	/**
	 * recreate cache
	 */
	public void recreate() {
		// Calls onUpgrade directly, which drops and recreates the thumbs table, so every cached
		// bitmap is lost. The database is left closed.
		ensureOpen();
		helper.onUpgrade(db, 2, 2);
		closeDb();
	}
	
	/**
	 * opens the cache for writes
	 */
	public ThumbnailCache open() throws SQLException {
		ensureOpen();
		return this;
	}
	
	/**
	 * ensures that the cache is open and writable
	 * @return db
	 */
	private SQLiteDatabase ensureOpen() {
		// The writable database is fetched only on the first call after a close. The size limit
		// and the table check run on every call.
		if(!opened)
			db = helper.getWritableDatabase();
		opened = true;
		db.setMaximumSize(max_size);
		db.execSQL("CREATE TABLE IF NOT EXISTS thumbs ("
				+ "uri VARCHAR PRIMARY KEY, "
				+ "image BLOB NOT NULL, "
				+ "type TEXT NOT NULL, "
				+ "tag VARCHAR, "
				+ "bytecount LONG NOT NULL DEFAULT 0, "
				+ "createtime LONG NOT NULL DEFAULT 0, "
				+ "lastgettime LONG NOT NULL DEFAULT 0, "
				+ "totalgetcount LONG NOT NULL DEFAULT 0"
				+ ");");
		return db;
	}
	
	/**
	 * shrink cache to a specified percentage of the
	 * cache size
	 * @param pct
	 */
	public void shrink(final int pct) {
		// At 100 the whole cache is recreated and closed, then opened again so db stays usable.
		if(pct==100) {
			recreate();
			// recreate leaves the database closed, so it is reopened here for later reads and
			// writes.
			ensureOpen();
		} else if(pct>0 && pct<100){
			// Example: 200 rows with pct 25 gives 50. The row at index 50 in newest-first order
			// supplies the cutoff time. Rows fetched before that time are deleted, which keeps
			// about the 51 most recent plus any with an equal time.
			int percentCount = (count()*pct) / 100;
			try{
			    String[] projection = new String[]{LAST_GET};
			    Cursor last = db.query("thumbs",
				    			projection,
								null, 
								null, 
								null,
								null,
								"lastgettime DESC");
				last.moveToPosition(percentCount);
				// fetch time stamp of percentCount most recently
				// fetched item
				long lastGet = last.getLong(last.getColumnIndex(LAST_GET));
				// discard any bitmaps least recently fetched before
				// the percentCount most resently fetched item time stamp
				int purged = db.delete("thumbs", "lastgettime < " + lastGet, null);
				last.close();	
				Log.w("DBthumbs", "Database shrunk, " + purged +" oldest bitmaps purged.");
			} catch(Exception e){
			}
		}
	}
	
	@Override
	public boolean saveBitmap(String hashCode, String type, Bitmap icon) {
		ThumbImage img = new ThumbImage(icon, hashCode, type);
		// insert returns the row id, or -1 on failure, so a failed write gives false.
		return insert(img) > 0;
	}

	@Override
	public Bitmap loadBitmap(String hashCode) throws Throwable {
		ThumbImage image = loadThumb(hashCode);
		return image != null ? image.getBitmap() : null;
	}

	@Override
	public boolean exists(String hashCode) throws Throwable {
		ThumbImage image = loadThumb(hashCode);
		return image != null;
	}
	
	/**
	 * A multiply in int overflows above 2047 MB. This setter has no 1 to 100 check.
	 */
	public boolean setMaxSize(int mByteSize) {
		if(db != null && db.isOpen())
			throw new IllegalStateException
				("ImageCache size can not be set with the Cache already open");
		// The new limit is applied by ensureOpen the next time the database is opened.
		max_size =  mByteSize * 1024 * 1024;
		return true;
	}
	
	public static void setShrinkPercent(final int pct) {
		// This setter accepts values from 1 to 100.
		if(pct>0 && pct<=100)
			shrink_pct = pct;
		else
			throw new IllegalStateException
				("Shrink percentage can only be between 1 - 100");
	}
	
	/**
	 * No range check is made here, and the new sizes are returned at once by getWidthLimit and
	 * getHeightLimit.
	 */
	public void setThumbSize(int width, int height) {
		thumbWidth = width;
		thumbHeight = height;
	}
	
	
	@Override
	public int getWidthLimit() {
		return thumbWidth;
	}

	@Override
	public int getHeightLimit() {
		return thumbHeight;
	}
	
	/**
	 * get entry count
	 */
	public int count() {
		int count = 0;
		Cursor groupedCursor = null;
		try {
			// Counts rows with COUNT(*) instead of loading them. The method returns 0 if the query
			// fails.
			String[] projection = new String[] { "COUNT(*) AS n" };
		    groupedCursor = db.query("thumbs",
				    			projection,
								null, 
								null, 
								null,
								null,
								null,
								null);
			if(groupedCursor.moveToFirst())
				count = groupedCursor.getInt(groupedCursor.getColumnIndex("n"));
			groupedCursor.close();
		} catch (Exception e) {
			if(groupedCursor!=null)
				groupedCursor.close();
		}
		return count;
	}
	
	public void close() {
		closeDb();	
	}
	/**
	 * closes the bitmap cache db.
	 */
	private void closeDb() {
		if (opened) {
			// Pending usage is flushed before the helper closes, because flushUsage writes through
			// db.
			flushUsage();
			helper.close();			
		}
		opened = false;
	}
	
	/**
	 * Inserts thumbail image in cache
	 */
	private long insert(ThumbImage image) {
		ContentValues values = new ContentValues();
		ByteArrayOutputStream compObj =
			new ByteArrayOutputStream();
		// A type of "jpg", in any case, is stored as JPEG. Every other type is stored as PNG. Both
		// use quality 100.
		if(image.getType().toLowerCase().equals("jpg")) {
			image.getBitmap().compress
				(Bitmap.CompressFormat.JPEG, 100, compObj);
			values.put(MIME_TYPE, "jpg");
		} else {
			image.getBitmap().compress
			(Bitmap.CompressFormat.PNG, 100, compObj);
			values.put(MIME_TYPE, "png");
		}	
		values.put(BASE_NAME, image.getUri()); //hashcode key
		values.put(BITS, compObj.toByteArray());
		values.put(BYTE_SIZE, compObj.size());
		values.put(CREATE_TIME, System.currentTimeMillis());
		values.put(LAST_GET, System.currentTimeMillis());
		long retVal = -1;
		try {
		// replace overwrites any existing row with the same uri primary key. On failure it shrinks
		// the table but does not retry, so this call still returns -1.
		retVal = db.replace("thumbs", null, values);
		if(retVal<0){
			shrink(shrink_pct);
		}
		}catch(Exception e){
			retVal = -1;
		}
		return retVal;
	}
	
	/**
	 * Sums the stored byte counts. The result is 0 for an empty table, because queryAll returns
	 * null then, and -1 if reading fails.
	 */
	public long totalSize() {
		ThumbMergeCursor results = null;
		long mBytes = 0;
		try {
			results = queryAll();
			if (results != null) {
				if (results.moveToFirst()) {
					do {
						mBytes += results.getLong(results.getColumnIndex(BYTE_SIZE));
					} while (results.moveToNext());
				}
				results.close();
			}
		} catch (Exception e) {
			mBytes = -1;
		}
		return mBytes;
	}
	/**
	 * gets all images in cache
	 * @throws SQLException
	 */
	private ThumbMergeCursor queryAll() throws SQLException {
		ThumbMergeCursor mergeCursor = null;
		Cursor cur = null;
		try {
			cur = db.query(true, "thumbs",
					COLUMNS, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null);
			if(cur.moveToFirst()){
				Cursor[] cursorArray = new Cursor[]{ cur };
				mergeCursor = new ThumbMergeCursor(cursorArray);
			}
		} catch (Exception e) {
			
		}
		return mergeCursor;
	}
	
	/**
	 * loads a thumb image from the cache and records its usage
	 * @throws Throwable 
	 */
	private ThumbImage loadThumb(String hashCode) throws Throwable {
		ThumbImage image = null;
		if(hashCode!=null){
			// Single quotes in the key are doubled so that they stay inside the SQL string
			// literal. The query returns at most one row.
			Cursor cur = db.query(true, "thumbs",
					COLUMNS, 
					"uri=" + "'" + hashCode.replace("'", "''") + "'", 
					null, 
					null, 
					null, 
					null, 
					"1"); // limit
			if(cur.moveToFirst()){
				byte[] b = cur.getBlob(cur.getColumnIndex(BITS));
				Bitmap backingImg =
					BitmapFactory.decodeByteArray(b, 0, b.length);
				String uri = cur.getString(cur.getColumnIndex("uri"));
				String tag = cur.getString(cur.getColumnIndex("type"));
				long size = b.length;
				long created = cur.getLong(cur.getColumnIndex("createtime"));
				
				long now = System.currentTimeMillis();
				ThumbUsage items = findPending(uri);
				long totalGetCount = 0;
				
				// A pending entry already counts earlier loads, so its count is increased. Without
				// one, the stored count plus one starts a new entry.
				if(items!=null) {
					items.setCount(items.getCount() + 1);
					items.setTime(now);
					totalGetCount = items.getCount();
				} else {
					totalGetCount = cur.getLong(cur.getColumnIndex(TOTAL_GETS)) + 1;
					items = new ThumbUsage(uri, now, totalGetCount);
				}
				ThumbUsage existing = findPending(items.getUri());
				if(existing!=null) {
					existing.setTime(items.getTime());
					existing.setCount(items.getCount());
				} else 
					pendingUsage.add(items);
				
				image = new ThumbImage(backingImg, uri, tag, size, created, now, totalGetCount);
				
				// update in db
				ContentValues values = new ContentValues();
				values.put(LAST_GET, System.currentTimeMillis());
				values.put(TOTAL_GETS, image.getTotalGetCount() + 1);
				try{
				db.update("thumbs", values, 
								"uri = '" + hashCode.replace("'", "''") + "'", 
								null);
				} catch(SQLiteFullException sfe){
					shrink(shrink_pct);
				}
			}
			cur.close();
		}
			// Returns null for a null key or when no row matches.
			return image;
	}
	
	private boolean updateUsage(String uri, long time, long count) {
		boolean success = false;
		try {
			ContentValues args = new ContentValues();
			args.put(LAST_GET, time);
			args.put(TOTAL_GETS, count);
			int numUpdated = db.update("thumbs", 
					args,
					"uri= '" + uri.replace("'", "''") + "'", null);
			// Succeeds only when a row with that uri still exists. Errors count as failure.
			success = (numUpdated>0) ? true : false; 
		} catch (Exception e) {
			// ignore
		}
		return success;
	}
	
	private ThumbUsage findPending(String uri) {
		// The match ignores case, so keys that differ only in case share one pending entry.
		if(pendingUsage==null || pendingUsage.isEmpty())
			return null;
		
		synchronized (pendingUsage) {
			for(ThumbUsage item : pendingUsage) {
				if(item!=null)
					if(item.getUri()!=null)
						if(item.getUri().equalsIgnoreCase(uri))
							return item;
			}
		}
		
		return null;
	}
	
	private int flushUsage() {
		int touched = 0;
		if(pendingUsage==null || pendingUsage.isEmpty())
			return touched;
		
		// All pending updates run in one transaction. It is marked successful only if the loop
		// finishes without throwing, and endTransaction always runs.
		db.beginTransaction();
		try {
			synchronized (pendingUsage) {
				for(ThumbUsage usage : pendingUsage) {
					boolean success = true;
					success = updateUsage(
							usage.getUri(), 
									usage.getTime(), 
									usage.getCount());
					if(success)
						touched++;
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("DBthumbs", "Error writing thumbnail usage statitics.  "
					+ e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e("DBthumbs", "Error writing thumbnail usage statitics.  "
					+ e.getLocalizedMessage());
		} finally {
			db.endTransaction();
		}
		
		// Returns how many pending entries matched a row.
		return touched;
	}
	
	private static final class DbHelper extends SQLiteOpenHelper {
		/**
		 * onUpgrade drops the table and recreates it, so any version change empties the cache.
		 */
		private final static int DB_VERSION = 2;
		DbHelper(Context context, String dbFileName) {
			super(context, dbFileName, null, DB_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS thumbs ("
					+ "uri VARCHAR PRIMARY KEY, "
					+ "image BLOB NOT NULL, "
					+ "type TEXT NOT NULL, "
					+ "tag VARCHAR, "
					+ "bytecount LONG NOT NULL DEFAULT 0, "
					+ "createtime LONG NOT NULL DEFAULT 0, "
					+ "lastgettime LONG NOT NULL DEFAULT 0, "
					+ "totalgetcount LONG NOT NULL DEFAULT 0"
					+ ");");
			db.setVersion(DB_VERSION); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS thumbs");
			onCreate(db);
		}		
	}
	
	/**
	 * Last fetch time and fetch count for one uri, kept until flushUsage writes them.
	 */
	private final class ThumbUsage {
		private String uri;
		private long time;
		private long count;
		
		ThumbUsage(String uri, long time, long count) {
			this.uri = uri;
			this.time = time;
			this.count = count;
		}
		
		public final String getUri() {
			return uri;
		}
		public final long getTime() {
			return time;
		}
		
		public final void setTime(long time) {
			this.time = time;
		}
		
		public final long getCount() {
			return count;
		}
		public final void setCount(long count) {
			this.count = count;
		}
		
	}

}
