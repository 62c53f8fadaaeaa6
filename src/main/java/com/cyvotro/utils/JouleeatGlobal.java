package com.cyvotro.utils;

/**
 * App-wide holder of the shared database handle; screens create it on first use.
 */
public class JouleeatGlobal {
	/**
	 * Null until the first screen that needs it creates it.
	 */
	public static JouleeatDB jDB;
}
