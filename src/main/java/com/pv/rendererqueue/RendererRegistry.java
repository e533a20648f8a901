/*
 * Keeps a list of weakly held RendererListener objects and forwards each RendererEvent to every
 * listener that is still reachable. register, unregister and dispatch all lock on the listener
 * list. Both unregister and dispatch drop entries whose listener has been garbage collected, so
 * the registry never keeps a listener alive by itself.
 */
package com.pv.rendererqueue;

import com.pv.twonkysdk.Enums;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Acts like a bus that dispatches renderer events to weakly referenced listeners.
 *
 */
public final class RendererRegistry {

    public static enum RendererRegistryCallbackType {
        ePlayActivity,
    }

    public static final class RendererEvent {
        public String name;
        public Enums.QueueType queueType;
        public RendererRegistryCallbackType callbackType;
        public int priority;

        /**
         * priority is not a constructor argument and always starts at 0; callers set the public
         * field afterwards.
         */
        public RendererEvent(final String name, final Enums.QueueType queueType, final RendererRegistryCallbackType callbackType) {
            this.name = name;
            this.queueType = queueType;
            this.callbackType = callbackType;
            this.priority = 0;
        }
    }

    public interface RendererListener {
        public void onEvent(final RendererEvent event);
    }

    protected LinkedList<WeakReference<RendererListener>> listeners;

    public RendererRegistry() {
        listeners = new LinkedList<WeakReference<RendererListener>>();
    }

    /**
     * Unregistering first keeps a listener from being stored twice. The caller must hold its own
     * strong reference, or the entry can be cleared and silently skipped. Always returns true.
     */
    public final boolean register (final RendererListener l) {
        unregister(l);
        synchronized (listeners) {
            listeners.add(new WeakReference<RendererListener>(l));
        }
        return true;
    }

    // Removes the given listener and any entries whose listener has been collected
    public final boolean unregister (final RendererListener l) {
        synchronized (listeners) {
            final Iterator<WeakReference<RendererListener>> i = listeners.iterator();
            while (i.hasNext()) {
                final WeakReference<RendererListener> wk = i.next();
                if (l == wk.get() || wk.get() == null) {
                    i.remove();
                }
            }
        }
        return true;
    }

    public final void dispatch(final RendererEvent event) {
        synchronized (listeners) {
            // The loop walks a copy, so removing cleared entries from listeners below cannot
            // disturb the iteration. A listener may also register or unregister from onEvent on
            // the same thread, because the monitor is reentrant.
            final Iterator<WeakReference<RendererListener>> i = new LinkedList<WeakReference<RendererListener>>(listeners).iterator();
            while (i.hasNext()) {
                final WeakReference<RendererListener> wk = i.next();
                final RendererListener r = wk.get();
                if (r != null) {
                    r.onEvent(event);
                } else {
                    listeners.remove(wk);
                }
            }
        }
    }
}
