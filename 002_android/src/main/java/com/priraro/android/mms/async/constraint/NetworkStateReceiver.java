package com.priraro.android.mms.async.constraint;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priraro.android.mms.async.CallManager;
import com.priraro.android.mms.utils.logger.Log;

public class NetworkStateReceiver extends BroadcastReceiver {
   /**
    * TAG for logging in this class
    */
   private static final String TAG = "NetworkStateReceiver";

   /**
    * Null until the first connectivity broadcast. The identity comparison below works because only
    * the Boolean.TRUE and Boolean.FALSE constants are ever stored.
    */
   private static Boolean wasOnLine;

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive intent=" + intent);

      String action = intent.getAction();

      // With no async requests left, this receiver disables itself, so no further broadcasts are
      // delivered until it is re-enabled.
      if ("com.priraro.android.action.NO_ASYNC_PENDING_REQUESTS".equals(action)) {
         enableReceiver(context, false);
      } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
         // Lost connectivity: record offline without querying the active network.
         if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            wasOnLine = Boolean.FALSE;
            return;
         }
         ConnectivityManager conMgr =
               (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
         boolean isOnline = (nwInfo == null) ? false : nwInfo.isConnected();

         Log.d(TAG, "@@@ onReceive() isOnline=" + isOnline + ", wasOnLine=" + wasOnLine);

         // Pending calls run only on an offline-to-online transition. Null counts as offline, so
         // the first online broadcast triggers a run.
         if (isOnline && (wasOnLine != Boolean.TRUE)) {
            CallManager.getInstance(context).run();
         }
         wasOnLine = isOnline ? Boolean.TRUE : Boolean.FALSE;
      }

   }

   static public void enableReceiver(Context context, boolean enable) {
      Log.d(TAG, "enableReceiver() enable=" + enable);
      // The enabled state persists in PackageManager, and DONT_KILL_APP keeps the process running.
      // Failures are only printed.
      try {
         ComponentName cmpName = new ComponentName(context, NetworkStateReceiver.class);
         context
               .getPackageManager()
               .setComponentEnabledSetting(cmpName,
                     enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                           : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                     PackageManager.DONT_KILL_APP);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
