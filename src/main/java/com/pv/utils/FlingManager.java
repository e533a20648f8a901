/*
 * Drives a Flingable target through a state machine of Modes, holding the current velocity and,
 * while Stopping, the remaining distance to a stop. Subclasses implement the gesture calls and
 * advance. setMode notifies observers and, for moving modes, starts a Handler-posted ticker; each
 * tick feeds the elapsed milliseconds to advance and posts the next one. When the target cannot
 * move, velocity is forced to zero and every mode change becomes Inactive.
 */
package com.pv.utils;

import android.os.Handler;

import java.lang.reflect.Modifier;
import java.util.Set;

public abstract class FlingManager
{
    private static FlingManagerFactory factory;

    /**
     * Called by the ticker: advances the manager by the time elapsed since
     * the last tick and reschedules the ticker.
     */
    static void tick(FlingManager manager)
    {
        // The flag is cleared first so that updateTicker can post the next tick; if the target can
        // no longer move, the manager drops to Inactive and no tick follows.
        manager.callbackScheduled = false;
        if (manager.isMoving())
        {
            if (manager.flingable.canMove())
            {
                long now = System.currentTimeMillis();
                int timeDelta = (int) (now - manager.lastTickTime);
                manager.lastTickTime = now;
                manager.advance(timeDelta);
                manager.updateTicker();
            }
            else
            {
                manager.setMode(Mode.Inactive);
            }
        }
    }

    public static FlingManager create(Flingable target)
    {
        // The factory is built on the first call and reused; its create returns null if reflective
        // construction fails.
        if (factory == null)
            factory = new ReflectiveFlingManagerFactory(BasicFlingManager.class);

        return factory.create(target);
    }

    /**
     * Package-visible so that tick can check canMove directly.
     */
    Flingable flingable;

    private int velocity = 0;
    private int stopDistance = 0; // used by Mode.Stopping mode

    /**
     * state ranks the modes: 0 for Inactive, 1 for Holding, Dragging and Scrolling, and 2 for
     * Flinging and Stopping.
     */
    public enum Mode
    {
        Inactive(0),
        Holding(1),
        Dragging(1),
        Scrolling(1),
        Flinging(2),
        Stopping(2);

        private final int state;

        Mode(int state)
        {
            this.state = state;
        }

        /**
         * Merges two modes by a fixed priority, Dragging > Scrolling > Flinging > Stopping >
         * Holding > Inactive; e.g. combine(Holding, Flinging) is Flinging.
         */
        public static Mode combine(Mode mode1, Mode mode2)
        {
            if (mode1 == Dragging || mode2 == Dragging)
                return Dragging;
            if (mode1 == Scrolling || mode2 == Scrolling)
                return Scrolling;
            else if (mode1 == Flinging || mode2 == Flinging)
                return Flinging;
            else if (mode1 == Stopping || mode2 == Stopping)
                return Stopping;
            else if (mode1 == Holding || mode2 == Holding)
                return Holding;
            else
                return Inactive;
        }

        public final int getState()
        {
            return state;
        }
       };

    /**
     * The last moving state seen by updateTicker; a change resets lastTickTime so the first tick
     * does not count idle time.
     */
    private boolean wasMoving = false;
    private Mode mode = Mode.Inactive;
    private ObserverSet<FlingObserver> observers = new ObserverSet<FlingObserver>(FlingObserver.class, (byte) 0);
    /**
     * True while a ticker post is pending, which prevents duplicate posts.
     */
    boolean callbackScheduled = false;
    long lastTickTime = 0;
    /**
     * A Handler made with no arguments binds to the constructing thread's Looper, so the manager
     * must be built on a Looper thread, and ticks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable ticker = new FlingManagerRunnable(this);

    protected abstract void advance(int timeDelta);

    public abstract void drag(int delta);
    public abstract void hold();
    public abstract void release(int delta);
    public abstract void fling(int velocity);
    public abstract void settle(int stopDistance);
    public abstract void scroll(boolean toward);
    public abstract void stopScrolling();

    public abstract int getUpdateInterval();

    /**
     * The Flingable interface is used to abstract the manager from the target
     * and to avoid the manager from using (and having to check the presence of) the
     * target directly.
     *
     */
    public interface Flingable
    {
        boolean canMove();
        int getMaxMove(boolean toward, int distance);
        int getNextStop(boolean toward, int distance);
        void move(int delta);

        /**
         * Check whether this target is stable.
         * @return
         */
        boolean isStable();
    }

    public interface FlingObserver
    {
        void onChanged2();
    }

    public final Mode getMode()
    {
        return mode;
    }

    public Set<FlingObserver> getObservers()
    {
        return observers;
    }

    /**
     * Relays to the target, or returns 0 if the target can't move.
     * @param toward
     * @param distance
     * @return
     */
    public final int getNextStop2(boolean toward, int distance)
    {
        return flingable.canMove() ? flingable.getNextStop(toward, distance) : 0;
    }

    /**
     * Like getNextStop2, this asks the target how far it may move up to maxDistance, or gives 0
     * when it cannot move.
     */
    public final int getMaxMove2(boolean toward, int maxDistance)
    {
        return flingable.canMove() ? flingable.getMaxMove(toward, maxDistance) : 0;
    }

    public boolean isStable2()
    {
        return flingable.isStable();
    }

    public FlingManager(Flingable target)
    {
        // A null target is rejected at once because every other method dereferences it.
        if (target == null) throw new NullPointerException();
        flingable = target;
    }

    public final int getVelocity()
    {
        return velocity;
    }

    public final void setVelocity(int velocity_)
    {
        // Velocity is forced to zero when the target cannot move. A nonzero velocity set while
        // Inactive switches to Flinging, so setting a velocity alone can start motion and the
        // ticker.
        if (!flingable.canMove())
            velocity_ = 0;

        if (velocity != velocity_)
        {
            velocity = velocity_;

            if (velocity != 0 && mode == Mode.Inactive)
                setMode(Mode.Flinging);
        }
    }

    public final boolean isMoving()
    {
        // Holding and Inactive are the only modes for which no ticks run.
        return mode == Mode.Dragging
        || mode == Mode.Flinging
        || mode == Mode.Scrolling
        || mode == Mode.Stopping;
    }

    public final boolean isSettling()
    {
        // Inactive counts too, and getStopDistance then reports 0, so a settling step aims at the
        // current position.
        return mode == Mode.Inactive
        || mode == Mode.Stopping;
    }

    public final int getStopDistance()
    {
        // The stored distance is reported only in Stopping; other modes see 0, but the field is
        // not cleared.
        return (mode == Mode.Stopping) ? stopDistance : 0;
    }

    protected final void moveBy(int delta)
    {
        // Keeps stopDistance relative to the new position; e.g. a stop 30 away followed by
        // moveBy(12) leaves 18.
        if (flingable.canMove())
        {
            stopDistance -= delta;
            flingable.move(delta);
        }
    }

    protected final void setMode(Mode mode)
    {
        // Entering Holding or Inactive zeroes velocity. Observers and the ticker are only notified
        // on a real change, and only after the field is set, so callbacks see the new mode.
        if (!flingable.canMove())
            mode = Mode.Inactive;
        if (this.mode != mode)
        {
            this.mode = mode;

            if (mode == Mode.Holding || mode == Mode.Inactive)
            {
                setVelocity(0);
            }

            observers.getProxy().onChanged2();
            updateTicker();
        }
    }

    protected final void setStopDistance(int distance)
    {
        stopDistance = distance;
    }

    private void updateTicker()
    {
        // if the wasMoving mode changed, then our ticker is out of sync
        if (wasMoving != isMoving())
        {
            wasMoving = !wasMoving;
            lastTickTime = System.currentTimeMillis();
        }

        // make sure the ticker for our target is running
        if (wasMoving && !callbackScheduled && getUpdateInterval() > 0)
        {
            callbackScheduled = true;
            handler.postDelayed(ticker, getUpdateInterval());
        }
    }

    /**
     * This target never moves and is considered stable.
     *
     */
    public static final class NoOpFlingable implements Flingable
    {
        public static final NoOpFlingable INSTANCE = new NoOpFlingable();

        public final boolean canMove()
        {
            return false;
        }

        public final int getMaxMove(boolean toward, int maxDistance)
        {
            return 0;
        }

        public final int getNextStop(boolean toward, int distance)
        {
            return 0;
        }

        public final boolean isStable()
        {
            return true;
        }

        public final void move(int delta) { }
    }

    /**
     * A FlingManager that does nothing.
     *
     */
    public static final class NoOpFlingManager extends FlingManager
    {
        /**
         * Shared instance over a target that never moves; every gesture call is ignored, and
         * getObservers returns an empty set.
         */
        public static final NoOpFlingManager INSTANCE = new NoOpFlingManager();

        public NoOpFlingManager()
        {
            super(new NoOpFlingable());
        }

        public NoOpFlingManager(Flingable target)
        {
            super(target);
        }

        @Override
        public final Set<FlingObserver> getObservers()
        {
            return EmptySet.getInstance();
        }

        @Override
        public final void drag(int delta) { }

        @Override
        public final void stopScrolling() { }

        @Override
        public final void fling(int velocity) { }

        @Override
        protected final void advance(int timeDelta) { }

        @Override
        public final void hold() { }

        @Override
        public final int getUpdateInterval() { return 0; }

        @Override
        public final void release(int delta) { }

        @Override
        public final void scroll(boolean reverse) { }

        @Override
        public final void settle(int stopDistance) { }
    }

    public interface FlingManagerFactory
    {
        FlingManager create(Flingable target);
    }

    public static final class ReflectiveFlingManagerFactory implements FlingManagerFactory
    {
        private Class<? extends FlingManager> flingManagerClass;

        /**
         * Checks that the class is a concrete FlingManager with a public (Flingable) constructor,
         * so create only has invocation errors left, which it turns into null.
         */
        public ReflectiveFlingManagerFactory(Class<? extends FlingManager> flingManagerClass)
        {
            this.flingManagerClass = flingManagerClass;

            if (!FlingManager.class.isAssignableFrom(flingManagerClass))
                throw new IllegalArgumentException("class is not a FlingManager");

            if (Modifier.isAbstract(flingManagerClass.getModifiers()))
                throw new IllegalArgumentException("class is abstract");

            try
            {
                if (!Modifier.isPublic(flingManagerClass.getConstructor(Flingable.class).getModifiers()))
                    throw new IllegalArgumentException("constructor is not public");
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalArgumentException("no constructor takes a Flingable as the argument");
            }
        }

        @Override
        public final FlingManager create(Flingable target)
        {
            FlingManager manager = null;
            try
            {
                manager = flingManagerClass.getConstructor(Flingable.class).newInstance(target);
            }
            catch (Exception e)
            {
                // the class was checked in the constructor; on failure null is returned
            }

            return manager;
        }
    }
}
