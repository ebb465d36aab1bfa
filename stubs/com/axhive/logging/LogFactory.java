// Stand-in for the maker's logging library (not the real one).
package com.axhive.logging;

import android.util.Log;

/**
 * Stand-in for the maker's logging library: writes to android.util.Log, tagged with the caller's
 * class name.
 */
public class LogFactory {
  private static final LogFactory INSTANCE = new LogFactory();

  public static LogFactory get() {
    return INSTANCE;
  }

  public void i(Class<?> source, String message) {
    Log.i(source.getSimpleName(), message);
  }

  public void e(Class<?> source, String message) {
    Log.e(source.getSimpleName(), message);
  }

  public void e(Class<?> source, String message, Throwable t) {
    Log.e(source.getSimpleName(), message, t);
  }
}
