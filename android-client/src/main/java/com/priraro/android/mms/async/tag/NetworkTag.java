/*
 * Describes the active network as a "name=value; name=value" string under the Network-Info key,
 * and parses such strings back into a map. The instance getValue uses the Context stored by init
 * and passes it to the static getValue. That method writes the type, an optional subtype, and an
 * id that is the mobile operator code or the Wi-Fi SSID. Any failure ends in null instead of an
 * exception.
 */
package com.priraro.android.mms.async.tag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NetworkTag implements Tag {

   public static final String TAG_NAME = "Network-Info";

   public static final String ATTR_TYPE = "type";
   public static final String ATTR_SUBTYPE = "stype";
   public static final String ATTR_ID = "id";

   private static final String TAG = "NetworkTag";
   private Context mContext;

   @Override
   public Tag init(Context context) {
      mContext = context.getApplicationContext();
      return this;
   }

   @Override
   public String getKey() {
      return TAG_NAME;
   }

   @Override
   public String getValue() {
      return getValue(mContext);
   }

   public static String getValue(Context context) {
      ConnectivityManager conMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      try {
         StringBuilder sb = new StringBuilder();
         // With no active network there is nothing to describe, so the tag value is null.
         NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
         if (networkInfo == null) {
            return null;
         }
         // The type and subtype names are uppercased; e.g. a mobile LTE link yields "type=MOBILE;
         // stype=LTE; id=" plus the operator code.
         sb.append(ATTR_TYPE).append('=').append(networkInfo.getTypeName().toUpperCase());
         String subtype = networkInfo.getSubtypeName();
         if (!TextUtils.isEmpty(subtype)) {
            sb.append("; ").append(ATTR_SUBTYPE).append('=').append(subtype.toUpperCase());
         }
         int networkType = networkInfo.getType();
         if (networkType == ConnectivityManager.TYPE_MOBILE) {
            try {
               TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
               sb.append("; ").append(ATTR_ID).append('=').append(telMgr.getNetworkOperator());
            } catch (Throwable e) {
               Log.w(TAG, "Unable to get Telephony info", e);
            }
         } else if ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_WIMAX)) {
            try {
               WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
               WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
               if (wifiInfo != null) {
                  // This branch covers both Wi-Fi and WiMAX and reads the SSID from WifiManager;
                  // no id is written when no connection info is available.
                  sb.append("; ").append(ATTR_ID).append('=').append(wifiInfo.getSSID());
               }
            } catch (Throwable e) {
               Log.w(TAG, "Unable to get WiFi info", e);
            }

         }

         return sb.toString();
      } catch (Throwable e) {
         Log.w(TAG, "Unable to get Network context", e);
         return null;
      }
   }

   /**
    * Parses strings in the format getValue produces; e.g. "type=MOBILE; stype=LTE" becomes
    * {type=MOBILE, stype=LTE}. A repeated name keeps its last value, and an empty input gives a
    * single empty key.
    */
   public static Map<String, String> parseValue(String value) {
      Map<String, String> map = new HashMap<String, String>();
      // A limit of 0 drops trailing empty tokens, so a final ';' adds no entry, but ";;" in the
      // middle adds an empty key.
      String[] tokens = value.split(";", 0);
      for (String token : tokens) {
         // only the first '=' separates, so a value may hold '=' itself
         String[] nv = token.trim().split("=", 2);
         // a token without '=' leaves no second element after split
         map.put(nv[0], nv.length > 1 ? nv[1] : "");
      }
      return map;
   }
}
