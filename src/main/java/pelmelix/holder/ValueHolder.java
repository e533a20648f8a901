package pelmelix.holder;

/**
 * Simple holder for non-primitive types. Allows to pass non-primitives by reference.
 * 
 * @param <T> Type of the held value.
 */
public final class ValueHolder<T>
{
    /**
     * Starts as null, so getValue() returns null until setValue() is called.
     */
    private T value = null;

    /**
     * Returns held value.
     * 
     * @return Held value.
     */
    public final T getValue()
    {
        return this.value;
    }

    /**
     * Sets new value to hold.
     * 
     * @param value New value.
     */
    public final void setValue(T value)
    {
        this.value = value;
    }

    /** {@inheritDoc} */
    @Override
    public final int hashCode()
    {
        // Uses the identity hash of the held object, matching equals(), which compares by
        // reference. The multiply may overflow and wrap before the divide; the result is still the
        // same for equal holders.
        return System.identityHashCode(this.value) * 23 / 7;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(Object object)
    {
        boolean result = false;

        if (object != null)
        {
            if (object == this)
            {
                result = true;
            }
            else if (object.getClass() == this.getClass())
            {
                // Holders are equal only when they hold the very same instance (or both null), not
                // when the values are equal by equals().
                result = ((ValueHolder<?>) object).value == this.value;
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString()
    {
        return this.value == null ? "null" : this.value.toString();
    }
}
