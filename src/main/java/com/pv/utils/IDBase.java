/*
 * Base for identifiers backed by a string; equality and hash depend on both the text and the
 * concrete subclass, so two ID types with the same text stay distinct. The constructor rejects
 * null or empty text unless emptyAllowed is set, in which case both become the empty string.
 */
package com.pv.utils;

import java.io.Serializable;

public abstract class IDBase implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String string;

	protected IDBase(String string)
	{
		this(string, false);
	}
	
	protected IDBase(String string, boolean emptyAllowed)
	{
		if (emptyAllowed && (string == null || string.length() == 0))
		{
			this.string = "";
		}
		else
		{
			if (string == null)
				throw new NullPointerException();
			if (string.length() == 0)
				throw new IllegalArgumentException();
			this.string = string;
		}	
	}

	@Override
	public String toString()
	{
		return this.string;
	}

	@Override
	public int hashCode()
	{
		return this.string.hashCode() ^ this.getClass().hashCode();
	}
	
    @Override
    public boolean equals(Object obj)
	{
    	return (obj == this) ? true : (obj == null || obj.getClass() != this.getClass()) ? false : ((IDBase)obj).string.equals(this.string);
	}
}
