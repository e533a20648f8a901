/*
 * Lets a subclass compute a single integer position from a Range, then stores it in that Range as
 * the current value when the fetcher runs. The Range is shared by reference with whoever
 * constructed the fetcher, so callers read the result through range.getCurrent() after the
 * finished notification.
 */
package fetch;

/**
 * Fetcher for an abstract resize function, generic in that it specifies nothing
 * about what is resized. Implementations must provide the computePosition()
 * method to provide the actual computations performed by the Fetcher.
 */
public abstract class ResizeFetcher extends Fetcher {
    
    /* --------------------------------------------
     * Members
     * -------------------------------------------- */
	private ResizeFetcher.Range range;
	private int position = 0;

    /* --------------------------------------------
     * Construction
     * -------------------------------------------- */
    public ResizeFetcher(Range range) {
        this.range = range;
    }

    /* --------------------------------------------
     * Fetcher interface implementation
     * -------------------------------------------- */
	@Override
	public final void fetch() {
		int current = computePosition(range);
		range.setCurrent(current);
	}
	
    /* --------------------------------------------
     * Abstract functions
     * -------------------------------------------- */
	public abstract int computePosition(Range range);

    /* --------------------------------------------
     * Getters & Setters
     * -------------------------------------------- */
	public final Range getRange() {
		return range;
	}
	
	public final int getPosition() {
		return position;
	}
	
    /* --------------------------------------------
     * Nested classes
     * -------------------------------------------- */
	
	// range container
	public static final class Range {
	    
		private int start;
		private int length;
		private int current;
		
		public Range() {
			start = -1;
			length = 0;
			current = 0;
		}
		
		public Range(int start, int length) {
			this.start = start;
			this.length = length;
			current = 0;
		}
		
		public final boolean isValid() {
			// Both start and length must be strictly positive. The no-argument range (-1, 0) is
			// invalid, and so is any range starting at 0.
			return(start > 0 && length > 0);
		}
		
		/**
		 * Leaves current unchanged, so a previous result survives a new range until the next
		 * fetch.
		 */
		public final void setRange(int start, int length) {
			this.start = start;
			this.length = length;
		}
		
		public final int getStart() {
			return start;
		}
		
		public final int getEnd() {
			// Inclusive last index: start 10 and length 5 give 14.
			return (start + length - 1);
		}

		public final int getCurrent() {
			return current;
		}

		public final void setCurrent(int current) {
			this.current = current;
		}
		
		public final boolean contains(int value) {
			// Half-open test that matches getEnd(): with start 10 and length 5, 14 is inside and
			// 15 is not.
			return (value >= start && value < (start + length));
		}
		
		public final boolean containsWithin(int value, int offset) {
			// Widens both sides by offset: start 10, length 5 and offset 2 accept 8 through 16.
			return (value >= (start - offset) && value < (start + length + offset));
		}
		
		public final int getLength() {
			return length;
		}
	}

}
