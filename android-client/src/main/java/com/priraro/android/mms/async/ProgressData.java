package com.priraro.android.mms.async;

/**
 * Progress of an executing call: bytes sent so far out of the request body's length.
 */
public class ProgressData {

  private final long mCurrent;
  private final long mTotal;

  /**
   * @param current bytes sent so far.
   * @param total length of the request body in bytes.
   */
  public ProgressData(long current, long total) {
    mCurrent = current;
    mTotal = total;
  }

  /**
   * @return bytes sent so far.
   */
  public long getCurrent() {
    return mCurrent;
  }

  /**
   * @return length of the request body in bytes.
   */
  public long getTotal() {
    return mTotal;
  }

  public String toString() {
    return "[progress " + mCurrent + "/" + mTotal + "]";
  }
}
