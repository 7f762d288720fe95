/*
 * Holds a coder's output buffer and its running output count.
 */
package cn.sybedor.android.utils;

abstract class Base64Coder
{
	// Output bytes.
	public byte[] output;
	public int opState;
}
