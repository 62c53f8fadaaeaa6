/*
 * Wraps android.util.Log under the same method names so callers in this package log through one
 * switch. Because LOG is a compile-time constant false, every call here does nothing.
 */
package com.cyvotro;

public class Log
{
	static final boolean LOG = false;

	public static void i(String tag, String string) {
		if (LOG) android.util.Log.i(tag, string);
	}
	
	public static void e(String tag, String string) {
		if (LOG) android.util.Log.e(tag, string);
	}
	
	public static void d(String tag, String string) {
		if (LOG) android.util.Log.d(tag, string);
	}
	
	public static void v(String tag, String string) {
		if (LOG) android.util.Log.v(tag, string);
	}
	
	public static void w(String tag, String string) {
		if (LOG) android.util.Log.w(tag, string);
	}
	public static void e(String tag, String string,Exception e) {
		if (LOG) Log.e(tag, string, e);
	}

}
