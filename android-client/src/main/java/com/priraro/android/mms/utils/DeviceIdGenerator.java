package com.priraro.android.mms.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the id of this device: a random UUID made on first use and kept in the app's
 * SharedPreferences, so it stays the same for the app's whole install.
 */
public final class DeviceIdGenerator {
  static final String PREFS_NAME = "com.priraro.android.mms.device";
  static final String KEY_DEVICE_ID = "device_id";

  private DeviceIdGenerator() {
  }

  /**
   * @param context a Context of the app
   * @return the id of this device, the same on every call
   */
  public static synchronized String getUniqueDeviceId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String id = prefs.getString(KEY_DEVICE_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(KEY_DEVICE_ID, id).commit();
    }
    return id;
  }
}
