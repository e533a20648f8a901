/*
 * Exposes usage statistics (play counts, first and last play times, recent and top-played lists)
 * backed by a DBusage store. The constructor builds one UsageStatisticsCursor, doStart creates the
 * database from the StartupData session data and hands it that cursor, and doStop closes the
 * database. Each query or update method checks its arguments, then, only if the database exists,
 * calls open() and delegates with hash codes, bookmarks and object types turned into strings. The
 * three list queries load that one cursor and return it inside a new ListCursorWrapper. Until
 * doStart has created the database the methods return 0, false or a cursor that was not reloaded.
 */
package pelmelix.cache;

import com.pv.cachedb.DBusage;
import com.pv.cachedb.UsageStatisticsCursor;
import com.pv.nmcwrapper.NMCSingleton;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.HashCode;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.ListCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.startup.Startup;
import com.pv.utils.Log;

/**
 * Wrapper for Database UsageStatistics
 */
public class UsageStatisticsService extends ServiceBase implements UsageStatistics
{
    /**
     * Created once in the constructor and shared: DBusage receives it at start, and every list
     * query reloads it.
     */
    private UsageStatisticsCursor usageQuery;

    /**
     * Injected service member; trackPlayed reads the icon width and height from it.
     */
    @ServiceMember public Browse browse;

    @ServiceMember public Startup startup;

    /**
     * Null until doStart succeeds; every method tests it and falls back to a default result
     * instead of touching the database.
     */
    private DBusage usageDb;

    /**
     * Creates the usage statistics service.
     * 
     * @param serviceContext the context of this service
     */
    public UsageStatisticsService(ServiceContext serviceContext)
    {
        super(serviceContext);

        try
        {
            // Built before the database exists so that doStart can hand this same instance to
            // DBusage.
            usageQuery = new UsageStatisticsCursor(NMCSingleton.ITEM_PROPERTY_KEYS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return;
    }

    @Override protected void doStart()
    {
        try
        {
            StartupData sessionData = null;
            if (getServiceInfo() != null)
            {
                // The session data must be a StartupData; any other type makes the cast throw, and
                // the catch below reports that through startFailed.
                sessionData = (StartupData)getServiceInfo().sessionData;
            }

            if (sessionData == null)
            {
                // Thrown on purpose so that missing configuration ends in startFailed rather than
                // a service running without a database.
                throw new NullPointerException("ImageCache startup data can not be null!");
            }

            // Create the usage statistics database
            usageDb = new DBusage(getContext(), sessionData.getDBFileName(), sessionData.getMaxUsageStatisticsDBSize(), usageQuery);

            // Reached only after the database object exists; if the DBusage constructor throws,
            // usageDb is not assigned and the service is reported as failed.
            startComplete();
        }
        catch (Throwable e)
        {
            // Throwable is caught so that errors as well as exceptions are passed to the framework
            // as a failed start.
            startFailed(e);
        }
    }

    @Override protected void doStop()
    {
        // The guard covers a start that failed before the database was created.
        if (usageDb != null)
        {
            usageDb.close();
        }
        stopComplete();
    }

    @Override public boolean deleteStat(HashCode aHashCode)
    {
        if (aHashCode == null)
        {
            throw new NullPointerException("HashCode for the item to be deleted from Usage Statistics can not be null!");
        }

        // Stays false when the database was never created.
        boolean returnValue = false;
        if (usageDb != null)
        {
            // open() is called before each database operation in this class except reset, so
            // callers need no separate open step.
            usageDb.open();
            returnValue = usageDb.removeUsage(aHashCode.toString());
        }

        return returnValue;
    }

    @Override public boolean deleteStatOlderThan(long dateOlderThan, Bookmark parentDevice)
    {
        if (parentDevice == null)
        {
            throw new NullPointerException("Parent Device can not be null!");
        }

        boolean returnValue = false;
        if (usageDb != null)
        {
            usageDb.open();
            returnValue = usageDb.removeStaleUsages(dateOlderThan, parentDevice.toString());
        }

        return returnValue;
    }

    @Override public ListCursor getRecentlyPlayed(ObjectType objectType, int maxRecords, Bookmark parentDevice)
    {
        if (parentDevice == null)
        {
            throw new NullPointerException("Parent Device can not be null!");
        }

        // A null objectType leaves type null, the same value the overloads below always pass.
        String type = null;
        if (objectType != null)
        {
            type = objectType.toString();
        }

        if (usageDb != null)
        {
            usageDb.open();
            // The shared cursor is reloaded with MOST_RECENT ordering; the wrapper below is
            // returned even when the database is absent and no load happened.
            usageQuery.load(type, parentDevice.toString(), maxRecords, DBusage.Query.MOST_RECENT);
        }
        return new ListCursorWrapper(usageQuery);
    }

    @Override public ListCursor getRecentlyPlayed(int limit, Bookmark parentDevice)
    {
        if (parentDevice == null)
        {
            throw new NullPointerException("Parent Device can not be null!");
        }

        if (usageDb != null)
        {
            usageDb.open();
            usageQuery.load(null, parentDevice.toString(), limit, DBusage.Query.MOST_RECENT);
        }
        return new ListCursorWrapper(usageQuery);
    }

    @Override public ListCursor getTopPlayed(int limit, Bookmark parentDevice)
    {
        if (parentDevice == null)
        {
            throw new NullPointerException("Parent Device can not be null!");
        }

        if (usageDb != null)
        {
            usageDb.open();
            // Same flow as the recent-play queries, but with TOP_PLAYED ordering.
            usageQuery.load(null, parentDevice.toString(), limit, DBusage.Query.TOP_PLAYED);
        }
        return new ListCursorWrapper(usageQuery);
    }

    @Override public long getUsageStatFirstPlayed(HashCode hashCode, Bookmark parentDevice)
    {
        if (hashCode == null)
        {
            throw new NullPointerException("HashCode for the item for which time of first play is required can not be null!");
        }

        if (parentDevice == null)
        {
            throw new NullPointerException("parentDevice can not be null!");
        }

        // 0 is returned when the database does not exist.
        long firstPlayed = 0;
        if (usageDb != null)
        {
            usageDb.open();
            firstPlayed = usageDb.getCreateTime(hashCode.toString(), parentDevice.toString());
        }

        return firstPlayed;
    }

    @Override public long getUsageStatLastPlayTime(HashCode hashCode, Bookmark parentDevice)
    {
        if (hashCode == null)
        {
            throw new NullPointerException("HashCode for item for which time of last play is required can not be null!");
        }

        if (parentDevice == null)
        {
            throw new NullPointerException("parentDevice can not be null!");
        }

        long lastPlayed = 0;
        if (usageDb != null)
        {
            usageDb.open();
            lastPlayed = usageDb.getLastPlayTime(hashCode.toString(), parentDevice.toString());
        }

        return lastPlayed;
    }

    @Override public long getUsageStatTotalPlayCount(HashCode hashCode, Bookmark parentDevice)
    {
        if (hashCode == null)
        {
            throw new NullPointerException("HashCode for the item for which play count is required can not be null!");
        }

        if (parentDevice == null)
        {
            throw new NullPointerException("parentDevice can not be null!");
        }

        long playCount = 0;
        if (usageDb != null)
        {
            usageDb.open();
            playCount = usageDb.getPlayCount(hashCode.toString(), parentDevice.toString());
        }

        return playCount;
    }

    @Override public void reset()
    {
        if (usageDb != null)
        {
            // Unlike the other database calls, this one does not call open() first.
            usageDb.reset();
        }
    }

    @Override public boolean setMaxUsageStatisticsDBSize(int aSize)
    {
        boolean isSizeSet = false;
        // Only sizes 1 to 100 reach setMaxSize: 50 is passed on, while 0, -5 or 101, or a missing
        // database, only log and return false.
        if ((aSize > 100) || (aSize <= 0) || (usageDb == null))
        {
            Log.d("UsageStatisticsModule", "Requested UsageStatistics Size is out of bounds. Seting the default size");
        }
        else
        {
            isSizeSet = usageDb.setMaxSize(aSize);
        }
        return isSizeSet;
    }

    /**
     * @param listItem the item that was played
     * @return the value returned by the usage database, 0 if the database is not open, or -1 on invalid input
     */
    @Override public long trackPlayed(ListItem listItem)
    {
        // Stays 0 when the database does not exist, which keeps that case apart from the -1
        // returned for bad input.
        long key = 0;

        if (listItem == null)
        {
            Log.e("UsageStatisticsModule", "trackPlayed ListItem is null");
            return -1;
        }

        if (listItem.getParentDevice() == null)
        {
            Log.e("UsageStatisticsModule", "Device connected to can not be null!");
            return -1;
        }

        // The icon path is looked up for the Browse service's current icon width and height.
        int width = browse.getIconWidth();
        int height = browse.getIconHeight();

        String iconUuid = ListItemConverter.toMetadata(listItem).getPath(Metadata.ICON.toString(), width, height);

        if (usageDb != null)
        {
            usageDb.open();
            // Stores hash code, object type, bookmark, icon path and parent device, all as
            // strings, and returns the database's result unchanged.
            key = usageDb.recordPlay(listItem.getHashCode().toString(), listItem.getType().toString(), listItem.getBookmark().toString(), iconUuid, listItem.getParentDevice().toString());
        }

        return key;
    }
}
