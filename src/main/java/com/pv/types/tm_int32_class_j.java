/*
 * Mutable box around one int whose public field a callee can overwrite.
 */
package com.pv.types;

public class tm_int32_class_j
{
	public int Value;
	public tm_int32_class_j(int value)
	{
		Value = value;
	}
}
