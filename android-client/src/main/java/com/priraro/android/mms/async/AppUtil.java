package com.priraro.android.mms.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

class AppUtil {
  /**
   * Determines if the target system is offline or not.
   * @param context The {@link Context}.
   * @return <code>true</code> if the device is not online
   * or connected; <code>false</code> otherwise.
   */
  public static boolean isOffline(Context context) {
    boolean bOffline = false;
    ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
    // Having no active network counts as offline, and so does a network that is present but not
    // connected.
    if ((networkInfo == null) || (!networkInfo.isConnected())) {
      bOffline = true;
    }
    
    return bOffline;
  }
  
  /**
   * Joins the values with bare commas, e.g. {"a","b"} gives "a,b". An empty input gives "", and a
   * null element is appended as "null".
   */
  public static String toCommaList(String[] ids) {
    boolean firstToken = true;
    StringBuilder buf = new StringBuilder();
    for (String id : ids) {
      if (!firstToken) {
        buf.append(',');
      }
      firstToken = false;
      buf.append(id);
    }
    return buf.toString();
  }
  
  public static String toCommaList(List<String> ids) {
    boolean firstToken = true;
    StringBuilder buf = new StringBuilder();
    for (String id : ids) {
      if (!firstToken) {
        buf.append(',');
      }
      firstToken = false;
      buf.append(id);
    }
    return buf.toString();
  }
}
