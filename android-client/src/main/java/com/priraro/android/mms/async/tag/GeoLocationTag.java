/*
 * Supplies the device's last known position as a geo URI string for the Geolocation key. init must
 * run first to store the application Context. getValue reads the passive provider's cached fix and
 * returns null when there is none or when location access is refused.
 */
package com.priraro.android.mms.async.tag;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Locale;

public class GeoLocationTag implements Tag {

   public static final String TAG_NAME = "Geolocation";
   private static final String TAG = "GeoLocationTag";
   private Context mContext;

   @Override
   public Tag init(Context context) {
      // Holds the application Context rather than the caller's, so the tag does not keep an
      // Activity alive; getValue fails on a null field if init was skipped.
      mContext = context.getApplicationContext();
      return this;
   }

   @Override
   public String getKey() {
      return TAG_NAME;
   }

   @Override
   public String getValue() {
      try {
         LocationManager locMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
         // The passive provider only reports fixes already obtained elsewhere, so this never
         // starts a new location request and may return null.
         Location loc = locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

         if (loc == null) {
            return null;
         }
         return format(loc);
      } catch (SecurityException e) {
         Log.w(TAG, "Unable to get GeoLocation context", e);
         return null;
      }
   }

   public static String format(Location loc) {
      // Locale.US forces '.' as the decimal separator; e.g. latitude 48.1, longitude 11.5,
      // altitude 520 and accuracy 12.4 give "geo:48.100000,11.500000,520.000000,crs=wgs84,u=12".
      return String.format(Locale.US, "geo:%.6f,%.6f,%.6f,crs=wgs84,u=%.0f", loc.getLatitude(),
            loc.getLongitude(), loc.getAltitude(), loc.getAccuracy());
   }

}
