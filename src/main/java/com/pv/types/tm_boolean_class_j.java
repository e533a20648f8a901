/*
 * Mutable box around one boolean whose public field a callee can overwrite.
 */
package com.pv.types;

public class tm_boolean_class_j
{
	public boolean Value;
	public tm_boolean_class_j(boolean value)
	{
		Value = value;
	}
}
