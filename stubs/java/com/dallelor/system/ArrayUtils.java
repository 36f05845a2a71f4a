/*
 * Stand-in for the device OS's array helpers (com.dallelor.system.ArrayUtils), so that the
 * programs run on this machine: only the members the programs call. Multi-byte values are
 * big-endian.
 */
package com.dallelor.system;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils
{
	private ArrayUtils() {}

	public static int arraycopy(Object src, int srcPos, Object dst, int dstPos, int len)
	{
		System.arraycopy(src, srcPos, dst, dstPos, len);
		return len;
	}

	/** copies between arrays of different primitive types, converting each element */
	public static void arrayCopyUnequal(Object from, int fromPos, Object to, int toPos, int len)
	{
		Class<?> t = to.getClass().getComponentType();
		for (int i = 0; i < len; i++) {
			Object v = Array.get(from, fromPos + i);
			long n = v instanceof Character ? (Character) v : ((Number) v).longValue();
			if (t == byte.class) Array.setByte(to, toPos + i, (byte) n);
			else if (t == short.class) Array.setShort(to, toPos + i, (short) n);
			else if (t == char.class) Array.setChar(to, toPos + i, (char) n);
			else if (t == int.class) Array.setInt(to, toPos + i, (int) n);
			else Array.set(to, toPos + i, v);
		}
	}

	public static boolean arrayComp(Object a1, int off1, Object a2, int off2, int len)
	{
		if (off1 + len > Array.getLength(a1) || off2 + len > Array.getLength(a2)) return false;
		for (int i = 0; i < len; i++)
			if (!Array.get(a1, off1 + i).equals(Array.get(a2, off2 + i))) return false;
		return true;
	}

	public static void arrayFill(byte[] a, int fromIndex, int toIndex, byte value)
	{
		Arrays.fill(a, fromIndex, toIndex, value);
	}

	private static long get(byte[] a, int off, int n)
	{
		long v = 0;
		for (int i = 0; i < n; i++) v = (v << 8) | (a[off + i] & 0xFF);
		return v;
	}

	private static byte[] set(byte[] a, int off, int n, long v)
	{
		for (int i = n - 1; i >= 0; i--, v >>= 8) a[off + i] = (byte) v;
		return a;
	}

	public static byte[] setShort(byte[] a, int off, short v) { return set(a, off, 2, v); }
	public static byte[] setInt(byte[] a, int off, int v) { return set(a, off, 4, v); }
	public static byte[] setLong(byte[] a, int off, long v) { return set(a, off, 8, v); }
	public static short getShort(byte[] a, int off) { return (short) get(a, off, 2); }
	public static int getInt(byte[] a, int off) { return (int) get(a, off, 4); }
	public static long getLong(byte[] a, int off) { return get(a, off, 8); }
	public static short swapEndian(short v) { return Short.reverseBytes(v); }
	public static int swapEndian(int v) { return Integer.reverseBytes(v); }
	public static long swapEndian(long v) { return Long.reverseBytes(v); }
}
