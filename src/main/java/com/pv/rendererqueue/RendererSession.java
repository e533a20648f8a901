/*
 * Holds the state of one renderer: its name, a list of queued commands and weakly referenced
 * RendererQueue.EventListener objects. RendererItem describes a media entry with its metadata
 * cache, offset, length, selection and position index. QueuedCommand records a command with its
 * code, target, payload, creation time and a mutable flag. Listeners added through addListener
 * receive each CallbackEvent passed to dispatch, and cleared references are pruned both when a
 * listener is added and while dispatching.
 */
package com.pv.rendererqueue;

import com.pv.twonkysdk.Enums;
import pelmelix.bitmapcache.ImageCache2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class used to manage and store the state pertaining to each renderer within the queue
 *
 */
public final class RendererSession {

    private String name;
    private ArrayList<QueuedCommand> commands;

    /**
     * Returns the session's own list rather than a copy, so additions and removals by callers
     * change the session's commands directly.
     */
    public final ArrayList<QueuedCommand> getCommands() {
        return commands;
    }

    protected LinkedList<WeakReference<RendererQueue.EventListener>> listeners;

    /**
     * Inner class: each item takes the name of the session that created it as its queueName, which
     * setQueueName can later overwrite.
     */
    public final class RendererItem {

        private String name;
        private String queueName;

        private long createdAt;
        private boolean selected;
        private ImageCache2 metadata;
        private boolean active;
        private long offset;
        private long length;
        private int index;

        public RendererItem(final String name, final ImageCache2 cache) {
            // index stays -1 until setIndex is called; offset and length default to 0.
            this.index = -1;
            this.name = name;
            this.queueName = RendererSession.this.name;
            this.createdAt = System.currentTimeMillis();
            this.selected = false;
            this.metadata = cache;
            this.active = false;
        }

        public final String getName() {
            return this.name;
        }

        public final void setQueueName(final String queueName) {
            this.queueName = queueName;
        }

        public final void setSelected(final boolean selected) { this.selected = selected; }

        public final boolean isSelected() {
            return this.selected;
        }

        public final void setOffset(final long offset) {
            this.offset = offset;
        }

        public final long getOffset() {
            return this.offset;
        }

        public final void setLength(final long len) {
            this.length = len;
        }

        public final long getLength() {
            return this.length;
        }

        public final ImageCache2 getMetadata() {
            return metadata;
        }

        public final void setMetadata(final ImageCache2 metadata) {
            this.metadata = metadata;
        }

        /**
         * Does nothing when no metadata cache is attached.
         */
        public final void setBeamContent() {
            if (metadata != null)
                metadata.putValue(Enums.Metadata.ISBEAMCONTENT.toString(), "true");
        }

        public final boolean isBeamContent() {
            boolean res = false;
            if (metadata != null) {
                final String value = metadata.getValue(Enums.Metadata.ISBEAMCONTENT.toString());
                if (value != null) {
                    // matches treats "true" as a regular expression over the whole string, so only
                    // the exact lowercase value "true" counts; a missing cache or key also yields
                    // false.
                    res = value.matches("true");
                }
            }
            return res;
        }

        public final void setIndex(final int index) {
            this.index = index;
        }

        public final int getIndex() {
            return this.index;
        }
    }

    /**
     * Each command gets its creation time in timestamp and a flag of false. The constructor is
     * package-private, and as an inner class it needs an enclosing session instance, e.g.
     * session.new QueuedCommand(...).
     */
    public final class QueuedCommand {

        private RendererQueue.QueueCmds command;
        private int code;
        private Object payload;
        private String target;
        private long timestamp;
        private Boolean flag;

        QueuedCommand(final RendererQueue.QueueCmds command, final int code, final String target, final Object payload) {
            this.flag = false;
            this.command = command;
            this.code = code;
            this.target = target;
            this.payload = payload;
            this.timestamp = System.currentTimeMillis();
        }

        public final RendererQueue.QueueCmds getCommand() {
            return this.command;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getTarget() {
            return this.target;
        }

        public final Object getPayload() {
            return this.payload;
        }

        public final Boolean getFlag() {
            return this.flag;
        }

        public final void setFlag(final Boolean flag) {
            this.flag = flag;
        }
    }

    public RendererSession(final String name) {
        this.name = name;
        listeners = new LinkedList<>();
        commands = new ArrayList<QueuedCommand>();
    }

    public final boolean addListener (final RendererQueue.EventListener l) {
        // Removing first keeps each listener stored once and prunes collected entries. Listeners
        // are held weakly, so the caller must keep its own reference.
        removeListener(l);
        synchronized (listeners) {
            listeners.add(new WeakReference<>(l));
        }
        return true;
    }

    // Removes the given listener and any entries whose listener has been collected
    private boolean removeListener (final RendererQueue.EventListener l) {
        synchronized (listeners) {
            final Iterator<WeakReference<RendererQueue.EventListener>> i = listeners.iterator();
            while (i.hasNext()) {
                final WeakReference<RendererQueue.EventListener> wk = i.next();
                if (l == wk.get() || wk.get() == null) {
                    i.remove();
                }
            }
        }
        return true;
    }

    public final void dispatch(final RendererQueue.CallbackEvent payload) {
        synchronized (listeners) {
            // Unlike RendererRegistry.dispatch, this walks the live list and removes cleared
            // entries through the iterator. A listener must therefore not call addListener from
            // onCallbackEvent, because that changes the list mid-loop and the next iteration step
            // throws ConcurrentModificationException.
            final Iterator<WeakReference<RendererQueue.EventListener>> i = listeners.iterator();
            while (i.hasNext()) {
                final RendererQueue.EventListener listener = i.next().get();
                if (listener != null) {
                    listener.onCallbackEvent(payload);
                } else {
                    i.remove();
                }
            }
        }
    }
}
