/*
 * Forwards verbose, error, debug and info messages to android.util.Log, but only while
 * LOGGING_ENABLED is true.
 */
package com.dalnerel.yellowandwhitepages.util;

public class Log {
  
	/**
	 * Because this is a final compile-time constant, setting it to false lets the compiler drop
	 * every guarded call below.
	 */
	private final static boolean LOGGING_ENABLED = true;

  public static void v(String tag, String logMessage) {
	  if (LOGGING_ENABLED) {
		  android.util.Log.v(tag, logMessage);
	  }
  }
  
  public static void e(String tag, String logMessage) {
	  if (LOGGING_ENABLED) {
		  android.util.Log.e(tag, logMessage);
	  }	  
  }
  public static void d(String tag, String logMessage) {
	  if (LOGGING_ENABLED) {
		  android.util.Log.d(tag, logMessage);
	  }
  }
  
  public static void i(String tag, String logMessage) {
	  if (LOGGING_ENABLED) {
		  android.util.Log.i(tag, logMessage);
	  }
  }
}
