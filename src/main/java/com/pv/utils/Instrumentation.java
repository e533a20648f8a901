/*
 * Collects named timing statistics in a lazily created singleton. A Stopwatch measures an interval
 * while instrumentation is enabled, and on stop records the duration into the Statistics entry for
 * its name, which is created on first use. Each entry keeps count, min, max, a running average, a
 * total and every sample for the median. toString lists all entries in the map's order, each
 * followed by a carriage return, or returns an empty string when instrumentation is disabled.
 */
package com.pv.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public final class Instrumentation
{
    //
    // Data members.
    //

    private static Instrumentation instance = null;

    public final static Instrumentation getInstance()
    {
        // Creates the instance on the first call and returns the same one on every later call.
        if (instance == null)
        {
            instance = new Instrumentation();
        }

        return instance;
    }

    private Instrumentation()
    {
    }

    //
    // Instrumentation Statistics.
    //
    // Use the simplest of Statistics to be easily parsable.
    //

    public final static class Statistics
    {
		Statistics(final String name)
		{
			this(name, (byte)0);
		}

		private Statistics(final String name, byte dummy)
		{
			this.name = name;
		}

		/**
		 * The first value sets min, max and average, and later values fold in; e.g. an average of
		 * 10 over 2 samples plus 40 gives (10*2+40)/3 = 20 in integer arithmetic. Every sample is
		 * also stored, so memory grows with each call.
		 */
		public final void record(final long value)
		{
			if (count > 0)
			{
				min = Math.min(min, value);
				max = Math.max(max, value);
				average = ((average * count) + value) / (count + 1);
			}
			else
			{
				min = max = average = value;
			}

			count++;
			total += value;

			samples.add(new Long(value));
		}

		@Override
		public final String toString()
		{
            // With no samples only the count is printed, because min, max, average and median
            // throw on an empty set.
            if (count <= 0)
                return name + ": count=" + count + ".";
            StringBuilder builder = new StringBuilder();
            builder.append(name);
            builder.append(": count=");
            builder.append(count);
            builder.append(", min=");
            builder.append(min());
            builder.append(", max=");
            builder.append(max());
            builder.append(", average=");
            builder.append(average());
            builder.append(", median=");
            builder.append(median());
            builder.append(", total=");
            builder.append(total);
            builder.append(".");
            return builder.toString();
		}

        private String name;
		private long min = 0, max = 0, total = 0;
		private int count = 0;
		private long average = 0;
        private ArrayList<Long> samples = new ArrayList<Long>();

   		public final long min()
		{
			if (count <= 0)
				throw new IllegalStateException("Can't get minimum value when no values were reported.");
			return this.min;
		}

   		public final long max()
		{
			if (count <= 0)
				throw new IllegalStateException("Can't get maximum value when no values were reported.");
			return this.max;
		}

        public final long average()
		{
			if (count <= 0)
				throw new IllegalStateException("Can't get average value when no values were reported.");
			return this.average;
		}

        public final long median()
		{
			// Sorts the stored samples in place and takes the one at count/2, which for an even
			// count is the upper of the two middle values; e.g. 3,1,4,2 sorts to 1,2,3,4 and gives
			// 3.
			if (count > 1)
			{
				Collections.sort(samples, new Comparator() {
				    public final int compare(Object o1, Object o2)
				    {
				    	Long i1 = (Long)o1, i2 = (Long)o2;
				        return i1.intValue() - i2.intValue();
				    }
				});
				return samples.get(count / 2).longValue();
			}
			else if (count == 1)
			{
				return samples.get(0).longValue();
			}
			else
			{
				throw new IllegalStateException("Can't get average value when no values were reported.");
			}
		}
    }

	/*
		Add a statistic to the instrumentation module.
		Use the simplest of statistics for easy parsing.
	*/
    public final synchronized Statistics getStatistics(String name)
    {
        // Returns the existing entry for the name, or adds an empty one, under the instance lock.
        if (!statistics.containsKey(name))
            statistics.put(name, new Statistics(name));
        return statistics.get(name);
    }

    //
    // Instrumentation Stopwatch.
    //

	/*
		Create a stopwatch to time your stuff.
		Fast.
	*/
    public final static Stopwatch createStopwatch(String name)
    {
        return new Stopwatch(name);
    }

	/*
		The stopwatch itself.
		Must be created using createStopwatch.
		Call start/stop to record times.
	*/
    public static final class Stopwatch 
    {
        public static enum TimeScale 
        {
            SECONDS, MILLISECONDS, NANOSECONDS
        };

        Stopwatch(final String name)
        {
            this(name, (byte)0);
        }

        private Stopwatch()
        {
			this.name = null;
        }

        private Stopwatch(final String name, byte dummy)
        {
			this.name = name;
        }
        
        private String name = null;
        private long startTime = 0;
        private TimeScale timeScale = TimeScale.MILLISECONDS;

        public final Stopwatch start() 
        {
            // The start time is recorded only when instrumentation is enabled; returning this
            // allows createStopwatch(name).start().
            if (DebugFlags.instrumentationEnabled)
                this.startTime = this.now();
            return this;
        }

        private boolean started() 
        {
            // A zero start time means not running, so stop() before start(), or a second stop(),
            // reports 0.
            return (this.startTime > 0);
        }

        public final long stop()
        {
            // Returns the elapsed time in the stopwatch's scale and resets the stopwatch; only a
            // named stopwatch also records into the shared statistics.
            long duration = 0;
            if (DebugFlags.instrumentationEnabled && started()) 
            {
                final long endTime = this.now();
                duration = endTime - this.startTime;
                this.startTime = 0;
                if (name != null && name.length() > 0)
                    Instrumentation.getInstance().getStatistics(name).record(duration);
            }
            return duration;
        }

        private long now()
        {
            // timeScale stays MILLISECONDS as initialised; SECONDS would truncate wall-clock
            // milliseconds, and NANOSECONDS uses the monotonic nanosecond clock.
            return (this.timeScale == Stopwatch.TimeScale.NANOSECONDS ? 
                    System.nanoTime() : (this.timeScale == Stopwatch.TimeScale.SECONDS ? 
                        System.currentTimeMillis() / 1000 : System.currentTimeMillis()));
        }
    }

    //
    // Format
    //
    // Returns all instrumentation data printed out differently 
    // for readability.
    //

    @Override
    public final synchronized String toString()
    {
        // Empty while disabled, even if statistics were recorded earlier.
        if (!DebugFlags.instrumentationEnabled)
            return "";
        final String CR = "\r";
        String formattedOutput = new String();
        Set set = statistics.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext())
            formattedOutput += statistics.get(iter.next()) + CR;
        return formattedOutput;
    }
    
    //
    // Utilities.
    //

    private TreeMap<String, Statistics> statistics = new TreeMap<String, Statistics>(new InstrumentationComparator(this));
}
