/*
 * Shared constants: the log-tag prefix other helpers put before their class names, plus a debug
 * flag.
 */
package com.briremex.helpers;

public class ApplicationUtils {

	public static final String APP_TAG = "SD";
	
	public static final boolean IS_DEBUG = true;
	
	@SuppressWarnings("unused")
	private static final String TAG = ApplicationUtils.APP_TAG + " " + ApplicationUtils.class.getSimpleName();
	
}
