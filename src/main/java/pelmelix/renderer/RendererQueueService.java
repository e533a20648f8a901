/*
 * Hands out RendererQueueModule renderers keyed by device bookmark and queue type, keeping only
 * weak references in a list so that renderers no caller holds can be collected.
 * getRenderer(bookmark, type) returns a live match or creates and appends a new module that shares
 * one RendererRegistry and this service. The lookup, stop and recovery methods walk the same list
 * and skip cleared references. Cleared entries are never removed, so getCount and index access
 * include renderers that no longer exist. Stopping the service stops every renderer that is
 * playing, and the queue-all limit is forwarded to QueueAllTasks.
 */
package pelmelix.renderer;

import com.pv.rendererqueue.RendererRegistry;
import com.pv.service.ServiceMember;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.Enums.QueueType;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.IRenderer.RendererPlayState;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.utils.Log;
import com.pv.utils.TimeUtils;

import pelmelix.queue.QueueAllTasks;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * This is the Module for Renderer Queue operations. It provides with the renderer objects which do the playback operations.
 */
public class RendererQueueService extends ServiceBase implements RendererQueueMgr
{
    @ServiceMember public Startup startup;

    @ServiceMember public Favorites favorites;

    @ServiceMember public ImageCache imageCache;

    @ServiceMember public TaskManager taskMgr;

    @ServiceMember public UsageStatistics usageStats;

    /**
     * Holds weak references only: a renderer stays reachable here only while some caller still
     * holds it strongly, and entries are appended in creation order.
     */
    protected LinkedList<WeakReference<RendererQueueModule>> renderers = new LinkedList<WeakReference<RendererQueueModule>>();

    /**
     * One registry passed to every renderer created here.
     */
    private RendererRegistry rendererRegistry = new RendererRegistry();

    public RendererQueueService(ServiceContext serviceContext)
    {
        super(serviceContext);
    }

    @Override protected void doStart()
    {
        try
        {
            startComplete();
        }
        catch (Throwable e)
        {
            startFailed(e);
        }
    }

    @Override protected void doStop()
    {
        // Playing renderers are stopped before the stop is reported complete.
        stopAllRenderers(true);
        stopComplete();
    }

    @Override public IRenderer getRenderer(Bookmark bookmark, final QueueType queueType)
    {
        if (bookmark == null)
        {
            // A null bookmark gets no renderer rather than an exception.
            return null;
        }

        // check if renderer has already been created
        RendererQueueModule aRenderer = null;
        try
        {
            // Cleared references are skipped, so a later entry that matches is still found.
            for (WeakReference<RendererQueueModule> wr : renderers)
            {
                RendererQueueModule candidate = wr.get();
                // Both the bookmark and the queue type must match, so one device can have a
                // separate renderer for each queue type.
                if (candidate != null && candidate.getBookmark().matches(bookmark) && candidate.getQueueType() == queueType)
                {
                    aRenderer = candidate;
                    break; // exit loop with found value
                }
            }
        }
        catch (Exception e)
        {
            Log.e("RendererQueueMgr", "Could not add renderer.");
            aRenderer = null;
        }

        if (aRenderer == null)
        {
            // A new module is created when no live match exists, including when an earlier
            // renderer for the same key has been collected; the stale entry stays in the list.
            aRenderer = new RendererQueueModule(bookmark, queueType, rendererRegistry, RendererQueueService.this);
            renderers.add(new WeakReference<RendererQueueModule>(aRenderer));
        }

        return aRenderer;
    }

    @Override public IRenderer getRenderer(int index)
    {
        // The range check uses the list size, which also counts cleared references.
        if ((index < 0) || (index >= renderers.size()))
        {
            return null;
        }

        WeakReference<RendererQueueModule> wr = renderers.get(index);
        if (wr == null)
        {
            return null;
        }

        // May be null when the renderer at that position has been collected.
        return wr.get();
    }

    @Override public int getCount()
    {
        // Counts every entry ever added, whether its renderer is still live or has been collected.
        return renderers.size();
    }

    @Override public boolean stopAllRenderers(boolean fUpdateTwonkyDeviceModel)
    {
        RendererQueueModule aRenderer = null;
        boolean fRet = false;

        try
        {
            for (WeakReference<RendererQueueModule> wr : renderers)
            {
                aRenderer = wr.get();
                // Cleared references are skipped, so later renderers are still checked.
                if (aRenderer != null && aRenderer.getRendererState() == RendererPlayState.RENDERER_PLAYING)
                {
                    aRenderer.stop(fUpdateTwonkyDeviceModel);
                }
            }
            // Set to true only if the whole walk finished; an exception from any renderer ends the
            // walk and leaves false.
            fRet = true;
        }
        catch (Exception e)
        {
            // Empty on purpose
        }

        return fRet;
    }

    @Override public IRenderer findRenderer(Bookmark bookmark)
    {
        RendererQueueModule aRenderer = null;

        try
        {
            for (WeakReference<RendererQueueModule> wr : renderers)
            {
                RendererQueueModule candidate = wr.get();
                // Only renderers reporting active can be found; cleared references are skipped.
                if (candidate != null && candidate.getBookmark().matches(bookmark) == true)
                {
                    // A matching renderer that is not active is passed over and the scan goes on,
                    // so a later active match can still be returned.
                    if (candidate.isActive() == true)
                    {
                        aRenderer = candidate;
                        break; // exit loop with found value
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("RendererQueueMgr", "Could not find the renderer.");
            aRenderer = null;
        }
        return aRenderer;
    }

    public final void recoverPlayback(final Bookmark serverUUID)
    {
        Log.i("RendererQueueMgr", "Recover playback for server " + serverUUID + ".");
        // A null server id does nothing beyond the log line.
        if (serverUUID != null)
        {
            for (WeakReference<RendererQueueModule> wr : renderers)
            {
                RendererQueueModule aRenderer = wr.get();
                // As in the other loops, cleared references are skipped rather than ending the
                // scan.
                if (aRenderer != null && aRenderer.getRendererState() == RendererPlayState.RENDERER_PLAYING)
                {
                    // Every playing renderer is sent to its current play index, even when its
                    // current item belongs to another server.
                    aRenderer.goIndex(aRenderer.getPlayIndex());
                    final Bookmark currentBookmark = aRenderer.getCurrentBookmark();
                    // The item counts as belonging to the server when its bookmark string begins
                    // with the server's id string.
                    if (currentBookmark != null && currentBookmark.toString().startsWith(serverUUID.toString()))
                    {
                        final RendererQueueModule renderer = aRenderer;
                        // The work runs on a new thread, one for each matching renderer, so the
                        // position queries and the restart do not block the caller.
                        new Thread(new Runnable()
                        {
                            @Override public void run()
                            {
                                // Position and duration arrive from the renderer as strings and
                                // are turned into numbers by TimeUtils.parseDuration.
                                int currentVideoPosition = TimeUtils.parseDuration(renderer.getCurrentPosition());
                                int durationOfVideo = TimeUtils.parseDuration(renderer.getDuration());
                                int autoSeekPos = 0;

                                if (durationOfVideo > 0 && currentVideoPosition >= 0)
                                {
                                    // The seek position is a whole percent of the duration: 90
                                    // into a 360-long item gives 0.25 and then 25; it stays 0 when
                                    // the duration parses to 0 or less.
                                    float percentPlayed = (float)currentVideoPosition / (float)durationOfVideo;
                                    autoSeekPos = (int)(percentPlayed * 100);
                                }
                                Log.w("RendererQueueMgr", "Recovering playback of item " + currentBookmark + " on renderer " + renderer.getName() + " at position " + currentVideoPosition
                                        + ".");
                                // A position under 1% gives 0, so playback restarts without an
                                // auto seek.
                                if (autoSeekPos > 0)
                                {
                                    Log.w("RendererQueueMgr", "Setting auto play seek to " + autoSeekPos + ".");
                                    renderer.setAutoPlaySeekPos(autoSeekPos);
                                }

                                boolean result = renderer.play(currentBookmark, true);
                                Log.w("RendererQueueMgr", "Restarted playback, result=" + result + ".");
                            }
                        }).start();
                    }
                }
            }
        }
    }

    @Override public int getQueueAllLimit()
    {
        // The limit is held by QueueAllTasks, not by this service; both accessors only forward to
        // it.
        return QueueAllTasks.getQueueAllLimit();
    }

    @Override public void setQueueAllLimit(int queueAllLimit)
    {
        QueueAllTasks.setQueueAllLimit(queueAllLimit);
    }
}
