/*
 * Mutable box around one long whose public field a callee can overwrite.
 */
package com.pv.types;

public class tm_int64_class_j
{
	public long Value;
	public tm_int64_class_j(long value)
	{
		Value = value;
	}
}
