/*
 * Stores sync targets as rows of a SQLite table keyed by the sync_alias column, and keeps a
 * per-alias history table of status messages. open() must run before any other method, because it
 * sets the database handle they all use. addTarget and updateTargetForAlias map SyncRequest fields
 * onto columns, readTargetFromCursor maps the same columns back, and the file-filter list is
 * joined with a "====" separator and split again on read. Target edits and sync results append
 * history rows through addHistoryRecord, which keeps at most 20 per alias, and deleting targets
 * also deletes their history.
 */
package pelmelix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pv.contsync.util.AppConstants;
import com.pv.contsync.util.CSService;
import com.pv.contsync.util.NetworkUtils;
import com.pv.contsync.util.SyncRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.slf4j.Logger;

import net.LoggerProvider;

public class SyncTargetStore {

	private static final Logger logger = new LoggerProvider(SyncTargetStore.class
			.getPackage().toString(), SyncTargetStore.class.getSimpleName())
			.createLogger(AppConstants.LOG_CONFIG);

	private final Context fContext;
	private SyncDbHelper fDbHelper;
	/**
	 * Null until open() is called; every query, insert, update and delete below goes through this
	 * handle.
	 */
	private SQLiteDatabase fSQLiteDb;

	private static final String SYNC_TABLE_NAME = "sync_point_table";
	private static final String HISTORY_TABLE_NAME = "sync_history_table";

	public SyncTargetStore(Context pContext) {
		this.fContext = pContext;
		this.fDbHelper = new SyncDbHelper(this.fContext);
	}

	/**
	 * getWritableDatabase runs SyncDbHelper.onCreate when the database file does not exist yet,
	 * and onUpgrade when its stored version differs from DATABASE_VERSION.
	 */
	public final SyncTargetStore open() throws SQLException {
		this.fSQLiteDb = this.fDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes the database it handed out, so open() has to be called again
	 * before any further use of this store.
	 */
	public final void close() {
		this.fDbHelper.close();
	}

	// joins the filter entries, each one followed by the "====" separator
	private static String encodeFilter(SyncRequest pSync) {
		String vSyncFilter = "";

		// An empty list gives "", which readTargetFromCursor reads back as an empty list.
		int vNumFilter = pSync.getFileList().size();

		if (0 >= vNumFilter) {
			return vSyncFilter;
		}
		// Every entry gets a trailing separator, so ["a", "b"] becomes "a====b====", and the split
		// on read drops the final empty piece.
		Iterator<String> it = pSync.getFileList().iterator();
		while (it.hasNext()) {
			vSyncFilter += it.next().toString();
			vSyncFilter += "====";
		}
		return vSyncFilter;

	}

	/**
	 * Inserts a new row and returns its row ID, or -1 if the insert fails (for example a null
	 * value in a not-null column). No check is made for an existing row with the same sync_alias,
	 * so duplicates are possible and getTargetForAlias returns only the first match.
	 */
	public final long addTarget(SyncRequest pSync) {
		logger.debug("addRecord() IP: {} \nSharePath: {}",pSync.getRemotePath(), pSync.getBssid());

		ContentValues vRecord = new ContentValues();
		// sync_point_table column names
		vRecord.put("sync_alias", pSync.getDescription());
		vRecord.put("server_name", pSync.getAlias());
		vRecord.put("remote_ip", pSync.getRemotePath());
		vRecord.put("remote_share", pSync.getBssid());
		vRecord.put("remote_mac", pSync.getLocalPath());
		vRecord.put("bssid", pSync.getDestPath());
		vRecord.put("user_name", pSync.getFileName());
		// Stored through encryptString2; readTargetFromCursor reverses it with decryptString2 into
		// the file type.
		vRecord.put("password", NetworkUtils.encryptString2(pSync.getFileType()));
		// Boolean values are bound as integers 1 or 0, which readTargetFromCursor turns back into
		// booleans by comparing with 1.
		vRecord.put("secure_conn", pSync.isWifiOnly());
		vRecord.put("use_untrusted_cert",pSync.isChargingOnly());
		vRecord.put("local_share", pSync.getSsid());
		vRecord.put("scheduled_sync", pSync.isEnabled());
		vRecord.put("scheduled_time", pSync.getUsername());
		vRecord.put("last_sync_time", pSync.getServerAddress());
		vRecord.put("sync_depth_recurse", pSync.isRecursiveAllowed());
		vRecord.put("sync_all_mods", pSync.isOverwriteAllowed());
		vRecord.put("sync_mode", pSync.getPriority());
		vRecord.put("enable_auto_sync", pSync.isDeleteAfter());
		vRecord.put("sync_status_code", pSync.getRetryCount());
		vRecord.put("sync_filter", encodeFilter(pSync));
		return this.fSQLiteDb.insert(SYNC_TABLE_NAME, null, vRecord);
	}

	/**
	 * Returns the first row whose sync_alias matches, or null when nothing matches or the query
	 * throws.
	 */
	public final SyncRequest getTargetForAlias(String pAlias) {
		logger.debug("getRecordForAlias() alias: {}", pAlias);
		Cursor vCursor;
		String[] vColumns = { "_id", "sync_alias", "server_name", "remote_ip",
				"remote_share", "remote_mac", "bssid", "user_name", "password",
				"secure_conn", "use_untrusted_cert", "local_share",
				"scheduled_sync", "scheduled_time", "last_sync_time",
				"sync_depth_recurse", "sync_all_mods", "sync_mode",
				"enable_auto_sync", "sync_status_code", "sync_filter" };

		try {
			vCursor = this.fSQLiteDb.query(SYNC_TABLE_NAME,
					vColumns, "sync_alias=?", new String[] { String.valueOf(pAlias) }, null,
					null, null, null);
			if (null == vCursor) {
				return null;
			}
		} catch (Exception e) {
			logger.error("getRecordForAlias() Exception occured ", e);
			return null;
		}
		SyncRequest vSync = null;
		if (vCursor.getCount() > 0) {
			logger.debug("getRecordForAlias() query success: {}", pAlias);
			vCursor.moveToFirst();
			// readTargetFromCursor reads the row the cursor is on, so the cursor must be moved to
			// the first row before the call.
			vSync = readTargetFromCursor(vCursor);
		}
		vCursor.close();
		return vSync;

	}

	/*
	 * scans for the auto-sync targets having a remote IP whose bssid matches
	 * the given one (or, when requested, whose bssid is NULL)
	 */
	public final ArrayList<String> getAutoSyncAliases(String pTargetBSSID,
			boolean pMatchNullOnly) {
		// Returns null, not an empty list, when no row matches or the query fails; callers must
		// check for null.
		logger.debug("getTargetListForAutoSync()");

		Cursor vCursor;
		ArrayList<String> vAliasList = null;
		String vSelection;
		// enable_auto_sync has text affinity, so a stored boolean true becomes the text '1' and
		// matches the "1" written here.
		vSelection = "enable_auto_sync=\"1\" and (remote_ip!= \"\") and ";
		// When true, targets whose bssid is NULL are returned as well as those whose bssid equals
		// the argument; when false, only exact matches are returned.
		if (true == pMatchNullOnly) {
			vSelection += "(bssid= ? or bssid is null)";
		} else {
			vSelection += "(bssid= ?)";
		}

		try {
			vCursor = this.fSQLiteDb.query(SYNC_TABLE_NAME,
					new String[] { "sync_alias" }, vSelection, new String[] { String.valueOf(pTargetBSSID) }, null,
					null, null, null);
			if (null == vCursor) {
				return null;
			}
		} catch (Exception e) {
			logger.error("getRecordForAlias() Exception occured ", e);
			return null;
		}

		if (vCursor.getCount() > 0) {
			vCursor.moveToFirst();
			logger.debug("getTargetListForAutoSync NumRecord : {}", vCursor.getCount());
			vAliasList = new ArrayList<String>();

			// The count never changes inside the loop, so it ends only through the isLast break,
			// after each row's alias has been added once.
			while (vCursor.getCount() > 0) {

				vAliasList.add(vCursor.getString(vCursor.getColumnIndex("sync_alias")));
				if (true == vCursor.isLast()) {
					break;
				}
				vCursor.moveToNext();
			}
		}
		vCursor.close();
		return vAliasList;

	}

	/**
	 * Returns every stored target in the order SQLite yields them, or null when the table is empty
	 * or the query fails.
	 */
	public final ArrayList<SyncRequest> getAllTargets() {
		String[] vColumns = { "_id", "sync_alias", "server_name", "remote_ip",
				"remote_share", "remote_mac", "bssid", "user_name", "password",
				"secure_conn", "use_untrusted_cert", "local_share",
				"scheduled_sync", "scheduled_time", "last_sync_time",
				"sync_depth_recurse", "sync_all_mods", "sync_mode",
				"enable_auto_sync", "sync_status_code", "sync_filter" };

		Cursor vCursor;

		try {
			vCursor = this.fSQLiteDb.query(SYNC_TABLE_NAME,
					vColumns, null, null, null, null, null);
			if (null == vCursor) {
				return null;
			}
		} catch (Exception e) {
			logger.error("getAllRecords() Exception occured ", e);
			return null;
		}

		ArrayList<SyncRequest> vTargetList = null;
		SyncRequest vRecord = null;

		if (vCursor.getCount() > 0) {
			vCursor.moveToFirst();
			logger.debug("getAllTargets() NumRecord : {}",vCursor.getCount());
			vTargetList = new ArrayList<SyncRequest>();

			while (vCursor.getCount() > 0) {
				// get all record for the criteria
				vRecord = readTargetFromCursor(vCursor);
				vTargetList.add(vRecord);
				if (true == vCursor.isLast())
					break;
				vCursor.moveToNext();
			}
		}
		vCursor.close();

		return vTargetList;
	}

	/**
	 * Builds a SyncRequest from the cursor's current row, pairing each column with the same field
	 * that addTarget and updateTargetForAlias write into it, so a stored target reads back with
	 * the same values.
	 */
	private static SyncRequest readTargetFromCursor(Cursor pCursor) {
		logger.debug("getTargetInfoFromCursor()");

		SyncRequest vSync = new SyncRequest();

		vSync.setDescription(pCursor.getString(pCursor.getColumnIndex("sync_alias")));
		vSync.setAlias(pCursor.getString(pCursor.getColumnIndex("server_name")));
		vSync.setRemotePath(pCursor.getString(pCursor.getColumnIndex("remote_ip")));
		vSync.setBssid(pCursor.getString(pCursor.getColumnIndex("remote_share")));
		vSync.setLocalPath(pCursor.getString(pCursor.getColumnIndex("remote_mac")));
		vSync.setDestPath(pCursor.getString(pCursor.getColumnIndex("bssid")));
		vSync.setFileName(pCursor.getString(pCursor.getColumnIndex("user_name")));

		String vPassword = pCursor.getString(pCursor.getColumnIndex("password"));
		// getString returns null for a NULL column, so this dereference requires the password
		// column to be non-null. Rows written by addTarget and updateTargetForAlias hold the
		// value returned by encryptString2. An empty string leaves the file type unset.
		if (vPassword.length() > 0) {
			vSync.setFileType(NetworkUtils.decryptString2(vPassword));

		}

		// Only the stored integer 1 maps to true; any other value maps to false.
		vSync.setWifiOnly(pCursor.getInt(pCursor.getColumnIndex("secure_conn")) == 1 ? true:false);
		vSync.setChargingOnly(pCursor.getInt(pCursor.getColumnIndex("use_untrusted_cert")) == 1 ? true:false);
		vSync.setDeleteAfter(pCursor.getInt(pCursor.getColumnIndex("enable_auto_sync")) == 1 ? true: false);
		vSync.setServerAddress(pCursor.getString(pCursor.getColumnIndex("last_sync_time")));
		vSync.setSsid(pCursor.getString(pCursor.getColumnIndex("local_share")));
		vSync.setEnabled(pCursor.getInt(pCursor.getColumnIndex("scheduled_sync")) == 1 ? true: false);
		vSync.setUsername(pCursor.getString(pCursor.getColumnIndex("scheduled_time")));
		vSync.setOverwrite(pCursor.getInt(pCursor.getColumnIndex("sync_all_mods")) == 1 ? true : false);
		vSync.setRecursive(pCursor.getInt(pCursor.getColumnIndex("sync_depth_recurse")) == 1 ? true : false);
		vSync.setPriority(pCursor.getInt(pCursor.getColumnIndex("sync_mode")));
		vSync.setRetryCount(pCursor.getInt(pCursor.getColumnIndex("sync_status_code")));

		String vSyncFilterStr = pCursor.getString(pCursor.getColumnIndex("sync_filter"));
		ArrayList<String> vFileList = new ArrayList<String>();
		// The stored filter must not be NULL, since its length is read directly; rows written by
		// addTarget and updateTargetForAlias always hold the result of encodeFilter.
		if (vSyncFilterStr.length() > 0) {
			// String.split removes trailing empty strings, so "a====b====" yields ["a", "b"].
			String[] vStrArray = vSyncFilterStr.split("====");

			if (vStrArray != null) {
				for (int i = 0; i < vStrArray.length; i++) {
					vFileList.add(vStrArray[i]);
				}
			}
		}
		vSync.setFileList(vFileList);
		logger.debug("getTargetInfoFromCursor() Out");
		return vSync;
	}

	/**
	 * Deletes the alias's history first and then its target rows, and returns the number of target
	 * rows removed (0 when the alias is unknown).
	 */
	public final int deleteTargetForAlias(String pAlias) {
		logger.debug("deleteRecordForAlias() alias {}", pAlias);

		deleteHistory(pAlias);

		return this.fSQLiteDb.delete(SYNC_TABLE_NAME,
				"sync_alias=?", new String[] { String.valueOf(pAlias) });
	}

	/**
	 * While CSService reports a sync in progress, the target and history of the alias currently
	 * being synced are kept and every other row is deleted; otherwise both tables are emptied.
	 */
	public final int deleteAllTargets() {
		int vResult = 0;
		// keep the target that is currently being synced
		if (CSService.isSyncInProgress()) {
			String vCurrentSyncAlias = CSService.getCurrentAlias();

			deleteAllHistory2(true, vCurrentSyncAlias);

			vResult = this.fSQLiteDb.delete(SYNC_TABLE_NAME,
					"sync_alias!=?", new String[] { String.valueOf(vCurrentSyncAlias) });
			return vResult;
		}
		// otherwise, this request at non-sync time
		deleteAllHistory2(false, null);

		// Passing "1" as the where clause deletes every row and still returns how many rows were
		// removed, whereas a null where clause would return 0.
		vResult = this.fSQLiteDb.delete(SYNC_TABLE_NAME, "1", null);
		logger.debug("deleteAllRecords() Records Deleted : {}",vResult);
		return vResult;
	}

	public final boolean resetLastSyncDate() {
		// clears last_sync_time for the sync targets having sync mode 2
		ContentValues vRecord = new ContentValues();
		// sync_point_table column names
		vRecord.put("last_sync_time", (String) null);
		// Matches rows whose sync_mode is 2 and sets their last_sync_time to NULL; the method
		// returns true only if at least one row changed.
		int vRows = this.fSQLiteDb.update(SYNC_TABLE_NAME, vRecord, "sync_mode=\""
						+ 2 + "\"", null);
		logger.debug("resetLastSyncDateForSyncMode() Rows Updated: {}", vRows);

		return (vRows > 0);
	}

	/**
	 * Needs a stored row for pAlias with non-null ssid, remote path and bssid values, because that
	 * row is loaded and its fields are compared before anything is written.
	 */
	public final boolean updateTargetForAlias(String pAlias, SyncRequest pSync) {

		boolean vIsReUseLastBasis = true;
		SyncRequest vSyncRequest = getTargetForAlias(pAlias);

		// If any of these six fields differs from the stored copy, for example the priority
		// changing from 1 to 2, the server address is cleared, so last_sync_time is written as
		// NULL below.
		if (vSyncRequest.isOverwrite() != pSync.isOverwrite()
				|| vSyncRequest.getPriority() != pSync.getPriority()
				|| vSyncRequest.isRecursive() != pSync.isRecursive()
				|| !(vSyncRequest.getSsid().equals(pSync.getSsid()))
				|| !(vSyncRequest.getRemotePath().equals(pSync.getRemotePath()))
				|| !(vSyncRequest.getBssid().equals(pSync.getBssid()))) {

			vIsReUseLastBasis = false;
		}

		if (vIsReUseLastBasis == false) {
			// To set new anchor for next initial sync.
			pSync.setServerAddress(null);
		}

		ContentValues vRecord = new ContentValues();
		// The new sync_alias comes from the request's description while the where clause uses
		// pAlias, so an update can rename the row; history rows stay under pAlias.
		vRecord.put("sync_alias", pSync.getDescription());
		vRecord.put("server_name", pSync.getAlias());
		vRecord.put("remote_ip", pSync.getRemotePath());
		vRecord.put("remote_share", pSync.getBssid());
		vRecord.put("remote_mac", pSync.getLocalPath());
		vRecord.put("bssid", pSync.getDestPath());
		vRecord.put("user_name", pSync.getFileName());
		vRecord.put("password", NetworkUtils.encryptString2(pSync.getFileType()));
		vRecord.put("secure_conn", pSync.isWifiOnly());
		vRecord.put("use_untrusted_cert",pSync.isChargingOnly());
		vRecord.put("local_share", pSync.getSsid());
		vRecord.put("scheduled_sync", pSync.isEnabled());
		vRecord.put("scheduled_time", pSync.getUsername());
		vRecord.put("last_sync_time", pSync.getServerAddress());
		vRecord.put("sync_depth_recurse", pSync.isRecursiveAllowed());
		vRecord.put("sync_all_mods", pSync.isOverwriteAllowed());
		vRecord.put("sync_mode", pSync.getPriority());
		vRecord.put("enable_auto_sync", pSync.isDeleteAfter());
		vRecord.put("sync_status_code", pSync.getRetryCount());
		vRecord.put("sync_filter", encodeFilter(pSync));

		int vRows = this.fSQLiteDb.update(SYNC_TABLE_NAME, vRecord,
				"sync_alias=?", new String[] { String.valueOf(pAlias) });
		logger.debug("updateTargetForAlias() Records Updated : {}",vRows);

		// record the modification in the history
		String vSyncTime = new Timestamp(Calendar.getInstance()
				.getTimeInMillis()).toString();
		// A history row with mode 101 and code 1 is appended even when the update matched no row.
		addHistoryRecord(pAlias, vSyncTime, "Sync Target Modified", 101, 1);

		return (vRows > 0);
	}

	/**
	 * A retry count of 1 also stores the current time as last_sync_time together with the code;
	 * every call appends a history row using the target's sync mode, which is -1 when the alias is
	 * not found.
	 */
	public final void updateSyncStatusForAlias(String pAlias,
			String pResultString, int pRetryCount) {
		// Update the last successful sync time
		String vSyncTime = new Timestamp(Calendar.getInstance().getTimeInMillis()).toString();
		if (1 == pRetryCount) {
			ContentValues vRecordSyncSuccess = new ContentValues();
			// sync_point_table column names
			vRecordSyncSuccess.put("last_sync_time", new String(vSyncTime));
			vRecordSyncSuccess.put("sync_status_code", pRetryCount);
			int vRows0 = this.fSQLiteDb.update(SYNC_TABLE_NAME, vRecordSyncSuccess, "sync_alias=?", new String[] { String.valueOf(pAlias) });
			logger.debug("updateSyncHistoryForAlias() Target {} Rows Updated: {}", pAlias, vRows0);

		}
		// Update the Sync Result
		addHistoryRecord(pAlias, vSyncTime, pResultString, getSyncModeForAlias(pAlias),pRetryCount);
	}

	/**
	 * Replaces only the user name and the encrypted password, and adds no history row.
	 */
	public final void updateCredentialsForAlias2(String pAlias,String pUsername, String pPassword) {

		ContentValues vRecord = new ContentValues();
		vRecord.put("user_name", pUsername);
		vRecord.put("password", NetworkUtils.encryptString2(pPassword));
		int vRows = this.fSQLiteDb.update(SYNC_TABLE_NAME, vRecord,
				"sync_alias=?", new String[] { String.valueOf(pAlias) });
		logger.debug("updateCredentialsForAlias() Target {} Rows Updated: {}",pAlias, vRows);

	}

	/**
	 * Returns the stored sync_mode of the first matching row, or -1 when the query throws or no
	 * row matches.
	 */
	private int getSyncModeForAlias(String pAlias) {
		Cursor vCursor;
		try {
			vCursor = this.fSQLiteDb.query(SYNC_TABLE_NAME,new String[] { "sync_alias", "sync_mode" },"sync_alias=?", new String[] { String.valueOf(pAlias) }, null, null, null, null);
		} catch (Exception e) {
			logger.error("getHistoryForSyncAlias() Exception occured ", e);
			return -1;
		}

		if (vCursor != null) {
			int vSyncMode = -1;

			if (vCursor.getCount() > 0) {
				vCursor.moveToFirst();
				vSyncMode = vCursor.getInt(vCursor.getColumnIndex("sync_mode"));
				vCursor.close();
				return vSyncMode;
			}
			vCursor.close();
		}

		return -1;
	}

	/**
	 * Returns null when no row matches, when the query fails, and when the stored last_sync_time
	 * is NULL, for example after resetLastSyncDate or after an update that cleared the anchor.
	 */
	public final String getLastSyncTime(String pSyncAlias) {

		String vWhere = "sync_alias=?";

		Cursor vCursor;
		try {
			vCursor = this.fSQLiteDb.query(SYNC_TABLE_NAME,
					new String[] { "last_sync_time" }, vWhere, new String[] { String.valueOf(pSyncAlias) }, null,
					null, null, null);
			if (vCursor == null) {
				return null;
			}
		} catch (Exception e) {
			logger.error("getHistoryForSyncAlias() Exception occured ", e);
			return null;
		}

		String vLastSyncTime = null;

		if (vCursor.getCount() > 0) {
			vCursor.moveToFirst();
			vLastSyncTime = vCursor.getString(vCursor.getColumnIndex("last_sync_time"));
		}

		vCursor.close();
		return vLastSyncTime;
	}

	private static final class SyncDbHelper extends SQLiteOpenHelper {

		// current version,to know whether to run onCreate/onUpgrade.
		private static final int DATABASE_VERSION = 1;

		SyncDbHelper(Context pContext) {
			// Database file "pvcsdb"; raising DATABASE_VERSION makes onUpgrade run on the next
			// open.
			super(pContext, "pvcsdb", null, DATABASE_VERSION);
		}

		@Override
		public final void onCreate(SQLiteDatabase pDb) {
			// sync_alias, remote_ip and local_share are not null, so inserting a target that lacks
			// any of them fails and addTarget returns -1.
			pDb.execSQL("create table "
					+ SYNC_TABLE_NAME
					+ "(_id integer primary key autoincrement,"
					+ "sync_alias text not null,"
					+ "server_name text,"
					+ "remote_ip text not null,"
					+ "remote_share text ,"
					+ "remote_mac text ,"
					+ "bssid text ,"
					+ "user_name text,"
					+ "password text, secure_conn boolean , use_untrusted_cert boolean, local_share text not null,"
					+ "scheduled_sync boolean, scheduled_time text, last_sync_time text, "
					+ "sync_depth_recurse boolean, sync_all_mods boolean, sync_mode integer,enable_auto_sync text,"
					+ "sync_status_code integer,sync_filter text,target_verified boolean);");

			// The primary key on (sync_alias, history_time) means two history rows for one alias
			// with an identical timestamp string conflict, and the second insert returns -1.
			pDb.execSQL("create table "
					+ HISTORY_TABLE_NAME
					+ "(sync_alias text,"
					+ "history_time text,sync_status_msg text,sync_status_code integer,sync_mode integer, primary key (sync_alias,history_time));");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase pDb, int oldVersion, int newVersion) {
			// Every version change drops both tables and recreates them empty, so stored targets
			// and history are lost.
			logger.warn("Upgrading database from version {} to {} which will destroy all old data",oldVersion, newVersion);
			pDb.execSQL("DROP TABLE IF EXISTS " + SYNC_TABLE_NAME);
			pDb.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
			onCreate(pDb);
		}
	}

	private long addHistoryRecord(String pAlias, String pTime,String pStatus, int pMode, int pRetryCount) {
		logger.debug("addHistoryRecordForSyncAlias() Alias: {} \nSync Time: {} \nSync Status: {}", pAlias, pTime, pStatus);

		ContentValues vHistoryRecord = new ContentValues();
		vHistoryRecord.put("sync_alias", pAlias);
		vHistoryRecord.put("history_time", pTime);
		vHistoryRecord.put("sync_status_msg", pStatus);
		// The history code column receives the retry count passed by the caller.
		vHistoryRecord.put("sync_status_code", pRetryCount);
		vHistoryRecord.put("sync_mode", pMode);

		// keep at most 20 history entries per alias
		if (getHistoryCount(pAlias) >= 20) {
			deleteOldestHistoryForAlias(pAlias);
		}

		return this.fSQLiteDb.insert(HISTORY_TABLE_NAME, null, vHistoryRecord);
	}

	/**
	 * Counts the alias's history rows through the cursor size, and returns 0 when the query fails.
	 */
	private int getHistoryCount(String pAlias) {
		logger.debug("getNumHistoryForSyncAlias() Alias: {}", pAlias);
		Cursor vHistoryCursor;
		try {
			vHistoryCursor = this.fSQLiteDb.query(HISTORY_TABLE_NAME,
					new String[] { "sync_alias", "history_time" },
					"sync_alias=?", new String[] { String.valueOf(pAlias) }, null, null, null,
					null);
			if (vHistoryCursor == null) {
				return 0;
			}
		} catch (Exception e) {
			logger.error("getNumHistoryForSyncAlias() Exception occured ", e);
			return 0;
		}

		int vNumHistory = vHistoryCursor.getCount();

		vHistoryCursor.close();
		return vNumHistory;
	}

	private boolean deleteOldestHistoryForAlias(String pAlias) {
		boolean vOldestEntryFound = false;
		logger.debug("deleteOldestHistoryForSyncAlias() Alias: {}", pAlias);

		Cursor vHistoryCursor;
		try {
			vHistoryCursor = this.fSQLiteDb.query(HISTORY_TABLE_NAME,
					new String[] { "sync_alias", "history_time" },
					"sync_alias=?", new String[] { String.valueOf(pAlias) }, null, null, null,
					null);
			if (vHistoryCursor == null)
				return vOldestEntryFound;
		} catch (Exception e) {
			logger.error("deleteOldestHistoryForSyncAlias() Exception occured ",e);
			return vOldestEntryFound;
		}
		String vOldestEntry = null;

		if (vHistoryCursor.getCount() > 0) {

			vHistoryCursor.moveToFirst();
			// parse each history_time and keep the oldest one
			Timestamp vRestoreTimeStamp = null;
			// The search starts from the current time, so only entries earlier than now can be
			// chosen; if none are, the delete below matches nothing and false is returned.
			Timestamp vOldestTimeStamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
			String vTimeStampString;

			for (int i = 0; i < vHistoryCursor.getCount(); i++) {
				vTimeStampString = vHistoryCursor.getString(vHistoryCursor
						.getColumnIndex("history_time"));
				// Every stored history_time must be in Timestamp format, otherwise valueOf throws
				// IllegalArgumentException, which is not caught in this method.
				vRestoreTimeStamp = Timestamp.valueOf(vTimeStampString);
				if (vRestoreTimeStamp.before(vOldestTimeStamp)) {
					vOldestTimeStamp = vRestoreTimeStamp;
				}
				vHistoryCursor.moveToNext();

			}
			// The chosen timestamp is turned back into text and used in the delete, which relies
			// on toString reproducing the stored string exactly.
			vOldestEntry = vOldestTimeStamp.toString();

			vHistoryCursor.close();

			int vRows = this.fSQLiteDb.delete(HISTORY_TABLE_NAME,
					"sync_alias=? and "
							+ "history_time=?", new String[] { String.valueOf(pAlias), vOldestEntry });
			if (vRows > 0) {
				vOldestEntryFound = true;
			}
		}

		return vOldestEntryFound;
	}

	/**
	 * With pIsProtected true, history rows of every alias other than pSyncAliasExclusive are
	 * removed; otherwise all history rows go. It returns false when nothing was deleted, including
	 * when the table was already empty.
	 */
	private boolean deleteAllHistory2(boolean pIsProtected,
			String pSyncAliasExclusive) {

		boolean vIsResult = true;
		logger.debug("deleteAllHistory()");
		if (pIsProtected) {
			int vRows = this.fSQLiteDb.delete(HISTORY_TABLE_NAME,
					"sync_alias!= ?", new String[] { String.valueOf(pSyncAliasExclusive) });
			if (vRows <= 0)
				vIsResult = false;
		} else {
			int vRows = this.fSQLiteDb.delete(HISTORY_TABLE_NAME, "1", null);
			if (vRows <= 0)
				vIsResult = false;
		}
		return vIsResult;
	}

	/**
	 * Returns true only when at least one history row for the alias was removed.
	 */
	private boolean deleteHistory(String pAlias) {
		logger.debug("deleteHistory() Alias: {}", pAlias);

		int vRows = this.fSQLiteDb.delete(HISTORY_TABLE_NAME,
				"sync_alias=?", new String[] { String.valueOf(pAlias) });
		if (vRows <= 0)
			return false;
		return true;
	}

}
