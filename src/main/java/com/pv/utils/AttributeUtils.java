/*
 * Reads layout attributes from an AttributeSet. It turns an enum name into its constant, and a
 * gravity string such as "top|left" into OR-ed Gravity flag bits. Text that cannot be resolved is
 * logged as a warning, and the caller's default is returned.
 */
package com.pv.utils;

import android.util.AttributeSet;
import android.view.Gravity;

import java.util.Iterator;
import java.util.StringTokenizer;

public final class AttributeUtils
{
	private AttributeUtils() { }
	
	/**
	 * Splits on '|' and trims each token, then resolves it first as a static int field of
	 * enumClass by reflection and then as a decimal integer; resolved values are OR-ed, so "top|1"
	 * gives Gravity.TOP | 1. A token that fails both is skipped with a warning. The default is
	 * returned only when no token resolved, which includes null or empty input.
	 */
	private static int parseFlags(String flags, Class<?> enumClass, int defaultValue, String tag, String message)
	{
		int value = 0;
		boolean found = false;
		
		if (flags != null && flags.length() != 0)
		{
            StringTokenizer tokens = new StringTokenizer(flags, "|");
            
            for (Iterator iter = new EnumerationIterator<>(tokens).iterator(); iter.hasNext(); )
            {
            	String flag = (String) iter.next();
            	flag = flag.trim();
            	try
            	{
            		int v = enumClass.getField(flag).getInt(null);
            		found = true;
            		value |= v;
            	}
            	catch (Exception ex)
            	{
            		try
            		{
            			int v = Integer.parseInt(flag);
                		found = true;
                		value |= v;
            		}
            		catch (Exception ex2)
            		{
            			if (tag != null)
            				Log.w(tag, message);
            		}
            	}
            }
		}

		return (found) ? value : defaultValue;
	}

   public static <E extends Enum<E>> E getEnumAttribute(AttributeSet set, String name, Class<E> enumClass, E defaultValue)
   {
	   E value = null;
	   
	   // Attributes are looked up with a null namespace, so only unqualified attribute names
	   // match.
	   String s = set.getAttributeValue(null, name);
	
	   if (s != null && s.length() != 0)
	   {
		   // Enum.valueOf throws on an unknown name instead of returning null, so the
		   // exception is caught and the warning below is logged.
		   try
		   {
			   value = Enum.valueOf(enumClass, s);
		   }
		   catch (IllegalArgumentException ex)
		   {
			   value = null;
		   }
		   if (value == null)
			   Log.w("AttributeUtils", invalidValueMessage(set, name, s));
	   }
	   
       return (value != null) ? value : defaultValue;
   }

   public static int getGravityAttribute(AttributeSet set, String name, int defaultValue)
   {
       String s = set.getAttributeValue(null, name);

	   return parseFlags(s, Gravity.class, defaultValue, "AttributeUtils", invalidValueMessage(set, name, s));
   }

   private static String invalidValueMessage(AttributeSet set, String name, String value)
   {
	   return "Invalid value for attribute \"" + name + "\" in object " + set.getIdAttribute() + ": " + value;
   }
}
