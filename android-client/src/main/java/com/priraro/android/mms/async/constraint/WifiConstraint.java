/*
 * Permits work only while the active network is a connected Wi-Fi link, checked anew against
 * ConnectivityManager on every isAllowed call. startInBackground enables NetworkStateReceiver, and
 * stopInBackground does nothing.
 */
package com.priraro.android.mms.async.constraint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priraro.android.mms.utils.logger.Log;

import java.io.Serializable;

public class WifiConstraint implements Constraint, Serializable {
   private static final long serialVersionUID = 2913403446219323501L;

   private static final String TAG = "WifiConstraint";

   @Override
   public boolean isAllowed(Context context) {
      boolean allowed = false;
      ConnectivityManager conMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // This is null when no network is active, and the result then stays false.
      NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
      if (nwInfo != null) {
         int type = nwInfo.getType();
         if (type == ConnectivityManager.TYPE_WIFI) {
            // A Wi-Fi network that is still connecting or is disconnected yields false.
            allowed = nwInfo.isConnected();
         }
      }
      Log.d(TAG, "isAllowed() = " + allowed);
      return allowed;
   }

   /**
    * Returns without doing anything, so the receiver stays enabled.
    */
   @Override
   public void stopInBackground(Context appContext) {
       // Ignore stop
   }

   @Override
   public void startInBackground(Context appContext) {
      // register for connectivity changes
      Log.d(TAG, "startInBackground() enable NetworkStateReceiver");
      NetworkStateReceiver.enableReceiver(appContext, true);
   }

}
