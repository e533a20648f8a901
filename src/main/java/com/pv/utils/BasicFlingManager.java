/*
 * Implements fling physics on top of FlingManager: each gesture call sets a mode and a velocity in
 * units per second. advance then steps the motion in fixed updateInterval slices, moving by
 * velocity times interval, clamping to the target's limits and decelerating by acceleration per
 * second. A slow fling becomes a Stopping approach to a stop the target reports, and a settling
 * motion snaps onto that stop once it is within snapDistance. pendingDelta, velocityRemainder and
 * scrollDirection carry step state between ticks, and gestures that restart motion clear them.
 */
package com.pv.utils;

import java.io.Serializable;

/**
 * A basic implementation of FlingManager
 */
public class BasicFlingManager extends FlingManager
{

    /**
     * One static object serves every manager without its own Settings, so editing the object
     * returned by getSettings() on such a manager changes all of them.
     */
    private static Settings DEFAULT_SETTINGS = new Settings();

    private Settings settings = DEFAULT_SETTINGS;

    /**
     * Milliseconds received from ticks but not yet used up by a whole update step.
     */
    private int pendingDelta;
    /**
     * Deceleration carried between steps, in thousandths of a velocity unit.
     */
    private int velocityRemainder;

    private int scrollDirection = 0; // 1 or -1 while scrolling, 0 = none

    /**
     * Settings for a BasicFlingManager.
     *
     */
    public static class Settings implements Serializable, Cloneable
    {
        private static final long serialVersionUID = 1L;

        /** The deceleration applied when in the Flinging mode. */
        public int acceleration = 350;

        /** The highest velocity allowed. */
        public int maxVelocity = 1000;
       
        /** The time between 2 updates. */
        public int updateInterval = 33; // ms

        /** The distance used to determine when it's time to settle. */
        public int snapDistance = 4;

        /** The velocity used to determine when it's time to settle. */
        public int snapVelocity = 350;

        /** The deceleration used to determine when it's time to settle. */
        public int snapAcceleration = 500;

        /** The default scroll velocity. */
        public int scrollVelocity = 300;

        /** With flickOne, only flicks faster than this move to the
         * previous or next stop. */
        public int minFlickVelocity = 100;

        /** If set, a flick will always settle on the previous or next stop
         * instead of an arbitrary stop. */
        public boolean flickOne = false;

        public Settings() { }

        @Override
        public Object clone()
        {
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new IllegalStateException("This should never happened!", e);                
            }
        }
    }

    public BasicFlingManager(Flingable target)
    {
        super(target);
    }

    /**
     * Null restores the shared defaults; the object is kept by reference, so later edits to it
     * apply on the next step.
     */
    public final void setSettings(Settings settings)
    {
        this.settings = (settings != null) ? settings : DEFAULT_SETTINGS;
    }

    public final Settings getSettings()
    {
        return settings;
    }

    @Override
    public final int getUpdateInterval()
    {
        return settings.updateInterval;
    }

    /**
     * Applies the final drag delta, clears the step state and goes Inactive, which also zeroes
     * velocity; no fling or settle follows.
     */
    @Override
    public final void release(int delta)
    {
        moveBy(delta);
        pendingDelta = 0;
        velocityRemainder = 0;
        scrollDirection = 0;
        setMode(Mode.Inactive);
    }

    @Override
    public final void drag(int delta)
    {
        // Moves at once; advance ignores ticks in Dragging mode, so in that mode only these deltas
        // move the target.
        moveBy(delta);
    }

    @Override
    public final void hold()
    {
        // Holding and Dragging are left as they are; any other mode stops, and the change to
        // Holding zeroes velocity.
        if (getMode() != Mode.Holding && getMode() != Mode.Dragging)
        {
            pendingDelta = 0;
            velocityRemainder = 0;
            scrollDirection = 0;
            setMode(Mode.Holding);
        }
    }

    @Override
    public final void fling(int velocity_)
    {
        // With flickOne, a flick faster than minFlickVelocity settles on the next stop in its
        // direction, e.g. velocity 500 with a stop 120 ahead settles toward 120; a slower flick
        // counts as velocity 0. Otherwise, or when no stop lies that way, zero velocity on a
        // stable target ends as Inactive and anything else starts Flinging.
        if (settings.flickOne)
        {
            // flick to either stop that is in the same direction
            // of the velocity's sign
            if (velocity_ > settings.minFlickVelocity)
            {
                int stopDistance = getNextStop2(true, 1);
                if (stopDistance > 0)
                {
                    setVelocity(velocity_);
                    settle(stopDistance);
                    return;
                }
            }
            else if (velocity_ < -settings.minFlickVelocity)
            {
                int stopDistance = getNextStop2(false, -1);
                if (stopDistance < 0)
                {
                    setVelocity(velocity_);
                    settle(stopDistance);
                    return;
                }
            }
            else
            {
                setVelocity(0);
                velocity_ = 0;
            }
        }

        if (velocity_ == 0 && isStable2())
        {
            setMode(Mode.Inactive);
        }
        else
        {
            setVelocity(velocity_);
            pendingDelta = 0;
            velocityRemainder = 0;
            scrollDirection = 0;
            setMode(Mode.Flinging);
        }
    }

    /**
     * We are not stable unless the stop distance is absolute zero.
     */
    @Override
    public final boolean isStable2()
    {
        // Outside Stopping getStopDistance() is 0, so only the snapDistance test and the target's
        // own stability then decide.
        if (getStopDistance() == 0)
        {
            if (settings.snapDistance <= 0)
                return true;

            return super.isStable2();
        }
        return false;
    }

    @Override
    public final void settle(int stopDistance)
    {
        // The starting velocity comes from the braking formula, so the approach decelerates onto
        // the stop; a distance of 0 ends motion at once.
        scrollDirection = 0;
        if (stopDistance == 0)
        {
            setMode(Mode.Inactive);
        }
        else
        {
            setStopDistance(stopDistance);
            setVelocity(computeStopVelocity(stopDistance));
            setMode(Mode.Stopping);
        }
    }

    @Override
    public final void scroll(boolean toward)
    {
        // While scrollDirection is nonzero, advance skips both deceleration and the slow-fling
        // stop search, so the speed stays at scrollVelocity.
        scrollDirection = (toward ? 1 : -1);
        setVelocity(scrollDirection * settings.scrollVelocity);
        setMode(Mode.Scrolling);
    }

    @Override
    public final void stopScrolling()
    {
        // Only a scroll that is still active settles on the next stop in its direction; in any
        // other mode the direction is just cleared.
        if (scrollDirection != 0 && getMode() == Mode.Scrolling)
        {
            // get the next stop and settle there.
            int stopDistance = getNextStop2(scrollDirection > 0, scrollDirection);
            settle(stopDistance);
        }
        scrollDirection = 0;
    }

    /**
     * Gives the speed that brakes to rest over the distance, v = sqrt(2·a·d), signed like the
     * distance; e.g. distance 50 with acceleration 350 gives sqrt(35000) ≈ 187. The result is then
     * kept within snapAcceleration of the distance value and within ±maxVelocity; with the
     * defaults, 187 lies inside [-450, 550] and below 1000, so 187 is returned.
     */
    private int computeStopVelocity(int stopDistance)
    {
        // velocity = sqrt(accel * dist * 2)
        int velocity = (int) Math.sqrt(Math.abs(stopDistance) * settings.acceleration * 2);
        if (stopDistance < 0)
            velocity = -velocity;

        // keep the velocity within snapAcceleration of the stop distance
        if (velocity < stopDistance - settings.snapAcceleration)
            velocity = stopDistance - settings.snapAcceleration;
        else if (velocity > stopDistance + settings.snapAcceleration)
            velocity = stopDistance + settings.snapAcceleration;

        if (velocity > settings.maxVelocity)
            velocity = settings.maxVelocity;
        else if (velocity < -settings.maxVelocity)
            velocity = -settings.maxVelocity;

        return velocity;
    }

    @Override
    protected final void advance(int timeDelta)
    {
        // if we're dragging, then pendingDelta should never be updated
        if (getMode() == Mode.Dragging)
            return;

        // Elapsed time is used in whole updateInterval steps, and the remainder is kept for the
        // next tick; e.g. 80 ms with an interval of 33 runs two steps and carries 14.
        pendingDelta += timeDelta;
        while (pendingDelta >= settings.updateInterval)
        {
            pendingDelta -= settings.updateInterval;

            int velocity = getVelocity();

            // is it possible to brake and come to a settle
            // before getting to the next stop?
            if (getMode() == Mode.Flinging
                    && scrollDirection == 0
                    && velocity <= settings.snapVelocity
                    && velocity >= -settings.snapVelocity)
            {
                boolean ok = true;
                int stopDistance;

                // distance covered while braking: velocity * |velocity| / (2 * acceleration)
                int extrapolation = Math.abs(velocity) * velocity / (settings.acceleration + settings.acceleration);
                // Stops are looked up around the braking distance; e.g. velocity 300 with
                // acceleration 350 gives 300*300/700 = 128 units.
                stopDistance = getNextStop2(true, extrapolation);
                int previousDistance = getNextStop2(false, extrapolation);
                // allow to come to settle before getting to the next stop
                if (stopDistance < previousDistance)
                {
                    // A non-positive extrapolation above stopDistance keeps stopDistance, and a
                    // non-negative one below previousDistance picks previousDistance; in any other
                    // case ok is false and the fling goes on unchanged.
                    if (extrapolation > stopDistance && extrapolation <= 0)
                    {
                        // settle to stopDistance
                    }
                    else if (extrapolation < previousDistance && extrapolation >= 0)
                    {
                        stopDistance = previousDistance;
                    }
                    else
                    {
                        ok = false;
                    }
                }
                else
                {
                    // The stop whose braking velocity is closer to the current velocity wins, so
                    // the speed changes least.
                    int velocity1 = computeStopVelocity(stopDistance);
                    int velocity2 = computeStopVelocity(previousDistance);

                    // pick the option that's closest
                    if (Math.abs(velocity1 - velocity) < Math.abs(velocity2 - velocity))
                        stopDistance = stopDistance;
                    else
                        stopDistance = previousDistance;
                }

                if (ok)
                {
                    if (stopDistance == 0 && velocity == 0)
                    {
                        // well we're done, nothing to move
                        setMode(Mode.Inactive);
                    }
                    else
                    {
                        // Stopping counts as settling, so the step below steers toward this stored
                        // stop at once.
                        setStopDistance(stopDistance);
                        setMode(Mode.Stopping);
                    }
                }
            }

            // While settling, the velocity is recomputed from the remaining distance on every
            // step, so the approach slows as it nears the stop.
            boolean settling = isSettling();
            int stopDistance = getStopDistance();

            int velocity2;
            if (settling)
                velocity2 = computeStopVelocity(stopDistance);
            else
                velocity2 = getVelocity();

            if (velocity2 > settings.maxVelocity)
            {
                velocity2 = settings.maxVelocity;
            }
            else if (velocity2 < -settings.maxVelocity)
            {
                velocity2 = -settings.maxVelocity;
            }

            int delta;

            // see if it's close enough to snap ok
            if (settling && stopDistance >= -settings.snapDistance
                    && stopDistance <= settings.snapDistance
                    && velocity2 >= -settings.snapAcceleration * settings.updateInterval
                    && velocity2 <= settings.snapAcceleration * settings.updateInterval)
            {
                // Within snapDistance, and with a speed below snapAcceleration·updateInterval
                // (500·33 = 16500 by default), the rest of the distance is covered in one jump and
                // the motion stops.
                delta = stopDistance;
                velocity2 = 0;
            }
            else
            {
                // distance = velocity * time, with the time in milliseconds
                delta = (velocity2 * settings.updateInterval) / 1000;
                // The target is asked for its furthest allowed move, one unit beyond the step. If
                // the step reaches that limit, it is cut to the limit and velocity drops to 0;
                // e.g. a step of 20 with a limit of 12 moves 12 and stops.
                if (delta > 0)
                {
                    int maxDelta = getMaxMove2(true, delta + 1);
                    if (delta >= maxDelta)
                    {
                        delta = maxDelta;
                        velocity2 = 0;
                    }
                }
                else if (delta < 0)
                {
                    int maxDelta = getMaxMove2(false, delta - 1);
                    if (delta <= maxDelta)
                    {
                        delta = maxDelta;
                        velocity2 = 0;
                    }
                }
            }

            // This is a local copy; moveBy already reduced the field by the same delta, so both
            // stay relative to the new position.
            stopDistance -= delta;

            moveBy(delta);

            if (scrollDirection == 0)
            {
                // decelerate
                velocityRemainder += ((settings.acceleration * settings.updateInterval)
                        + velocityRemainder);

                // The whole thousandths become this step's velocity change and the rest is
                // carried; e.g. starting from 0, 350·33 = 11550 gives a change of 11 and carries
                // 550.
                int velocityChange;
                if (velocityRemainder >= 0)
                {
                    // take the whole part, keep the remainder
                    velocityChange = velocityRemainder / 1000;
                    velocityRemainder = velocityRemainder % 1000;
                }
                else
                {
                    // round toward zero for a negative remainder
                    velocityChange = -(-velocityRemainder / 1000);
                    velocityRemainder = -(-velocityRemainder % 1000);
                }

                // Velocity moves toward zero by velocityChange. When it is already within that
                // amount, the else branch picks between snapping onto the stop, stopping, or a
                // push toward the stop's side.
                if (velocity2 > velocityChange)
                    velocity2 -= velocityChange;
                else if (velocity2 < -velocityChange)
                    velocity2 += velocityChange;
                else
                {
                    if (settling && stopDistance <= settings.snapDistance
                            && stopDistance >= -settings.snapDistance)
                    {
                        velocity2 = 0;
                        delta = stopDistance;

                        moveBy(delta);

                        pendingDelta = 0;
                        velocityRemainder = 0;
                    }
                    else if (!settling)
                    {
                        velocity2 = 0;
                        pendingDelta = 0;
                        velocityRemainder = 0;
                    }
                    else
                    {
                        if (stopDistance > 0)
                            velocity2 +=  velocityChange;
                        else
                            velocity2 -=  velocityChange;
                    }
                }

                setVelocity(velocity2);

                // Inactive is set only when velocity is zero and isStable2 agrees, so a Stopping
                // motion keeps ticking until its stop distance reaches 0.
                if (velocity2 == 0 && isStable2())
                {
                    setMode(Mode.Inactive);
                }
            }

        }
    }
}
