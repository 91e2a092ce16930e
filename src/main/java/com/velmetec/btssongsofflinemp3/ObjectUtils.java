/*
 * Compares two references for equality, counting two nulls as equal.
 */
package com.velmetec.btssongsofflinemp3;

public class ObjectUtils
{
	public static boolean equal(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
