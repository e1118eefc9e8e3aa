package com.priraro.android.mms.utils.logger;

/**
 * The SDK's logger: each call is passed to {@link android.util.Log}.
 */
public final class Log {
  /**
   * The tag whose level {@link #isLoggable(int)} asks about.
   */
  public static final String SDK_TAG = "MagnetSDK";

  private Log() {
  }

  /**
   * Tells whether messages of the given level are logged for the SDK's tag.
   *
   * @param level a level of {@link android.util.Log}, e.g. {@link android.util.Log#DEBUG}
   * @return true if the level is logged
   */
  public static boolean isLoggable(int level) {
    return android.util.Log.isLoggable(SDK_TAG, level);
  }

  /** Logs a verbose message. */
  public static void v(String tag, String msg) {
    android.util.Log.v(tag, msg);
  }

  /** Logs a verbose message and a throwable. */
  public static void v(String tag, String msg, Throwable tr) {
    android.util.Log.v(tag, msg, tr);
  }

  /** Logs a debug message. */
  public static void d(String tag, String msg) {
    android.util.Log.d(tag, msg);
  }

  /** Logs a debug message and a throwable. */
  public static void d(String tag, String msg, Throwable tr) {
    android.util.Log.d(tag, msg, tr);
  }

  /** Logs an info message. */
  public static void i(String tag, String msg) {
    android.util.Log.i(tag, msg);
  }

  /** Logs an info message and a throwable. */
  public static void i(String tag, String msg, Throwable tr) {
    android.util.Log.i(tag, msg, tr);
  }

  /** Logs a warning. */
  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }

  /** Logs a warning and a throwable. */
  public static void w(String tag, String msg, Throwable tr) {
    android.util.Log.w(tag, msg, tr);
  }

  /** Logs an error. */
  public static void e(String tag, String msg) {
    android.util.Log.e(tag, msg);
  }

  /** Logs an error and a throwable. */
  public static void e(String tag, String msg, Throwable tr) {
    android.util.Log.e(tag, msg, tr);
  }
}
