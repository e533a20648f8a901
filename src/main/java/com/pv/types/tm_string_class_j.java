/*
 * Mutable box around one String whose public field a callee can overwrite.
 */
package com.pv.types;

public class tm_string_class_j
{
	public String Value;
	public tm_string_class_j(String value)
	{
		Value = value;
	}
}
