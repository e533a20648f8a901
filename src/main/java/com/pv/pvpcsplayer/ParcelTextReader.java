/*
 * Unmarshals a byte array into an Android Parcel and decodes it at once in the constructor. The
 * parcel holds two version ints, an encoding code, one ignored int, and a byte array decoded as
 * UTF-8 or UTF-16 text. If parsing fails the constructor throws IllegalArgumentException, so a
 * constructed instance always has its versions and text set, read through the getters.
 */
package com.pv.pvpcsplayer;

import android.os.Parcel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class ParcelTextReader
{
	public ParcelTextReader(byte [] parcelbytes)
	{
		mparcel = Parcel.obtain();
		// A null array fails with NullPointerException at .length rather than with
		// IllegalArgumentException.
		mparcel.unmarshall(parcelbytes, 0, parcelbytes.length);
		if (!parse())
		{
			throw new IllegalArgumentException("parseParcel() fails");
		}
	}
	
	private boolean parse() 
	{
		int ii;
		
		// Rewinding makes the reads start at the first byte, whatever position unmarshall left.
		mparcel.setDataPosition(0);
		if (mparcel.dataAvail() == 0) 
		{
			return false;
		}
		
		mmajorVersion = mparcel.readInt();
		mminorVersion = mparcel.readInt();
		
		// text encoding: 0 = UTF-8, 1 = UTF-16
		int encoding = mparcel.readInt(); 
		String enc = null;
		if (encoding == 0)
		{
			enc = "UTF8";
		}
		else if (encoding == 1)
		{
			enc = "UTF-16";
		}	
		else
		{
			return false;
		}
		
		// skipped value, not used
		mparcel.readInt();
		    	
    	// A null array makes ByteArrayInputStream throw, and the catch turns that into a failed
    	// parse.
    	byte [] textarray = mparcel.createByteArray();
    	Reader textReader;
		try 
		{
			textReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(textarray), enc));
	    	StringBuffer st = new StringBuffer();
	    	// read() returns one char at a time and -1 at the end, so a UTF-16 surrogate pair is
	    	// appended as two chars and stays intact.
	    	while ((ii = textReader.read()) >= 0)
	    	{
	    		st.append((char)ii);
	    	}
	    	textReader.close();
	    	mparceltext = st.toString();		
		} 
		catch (Exception e) 
		{
			// Any exception, such as an unsupported charset or a malformed stream, gives false, so
			// the constructor throws.
			return false;
		}
    	return true;
	}
	
	public final int getMajorVersion()
	{
		return mmajorVersion;
	}
	
	public final int getMinorVersion()
	{
		return mminorVersion;
	}
	
	public final String getText()
	{
		return mparceltext;
	}
		
	private Parcel mparcel = null;
	private int  mmajorVersion = 0;
	private int mminorVersion = 0;
	private String mparceltext = null;
}
