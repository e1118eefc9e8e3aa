/*
 * Permits work only on a connected mobile broadband or WiMAX link, with roaming allowed or refused
 * by a flag set at construction. isAllowed reads the active network from ConnectivityManager on
 * each call and stores nothing. startInBackground enables NetworkStateReceiver, and
 * stopInBackground leaves it enabled.
 */
package com.priraro.android.mms.async.constraint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.priraro.android.mms.utils.logger.Log;

import java.io.Serializable;

public class WWANConstraint implements Constraint, Serializable {
   private static final long serialVersionUID = 6723499637584510774L;

   private static final String TAG = WWANConstraint.class.getSimpleName();

   /**
    * Defaults to false, so the no-argument constructor rejects roaming networks.
    */
   private boolean mAllowRoaming;

   public WWANConstraint() {

   }

   public WWANConstraint(boolean allowRoaming) {
      mAllowRoaming = allowRoaming;
   }

   @Override
   public boolean isAllowed(Context context) {
      boolean allowed = false;
      ConnectivityManager conMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
      if (nwInfo != null) {
         int subtype = nwInfo.getSubtype();
         // Because && binds tighter than ||, a WiMAX network qualifies on its type alone, while a
         // mobile network also needs a subtype of HSDPA or a numerically higher constant, or
         // EVDO_A, or UMTS.
         if ((nwInfo.getType() == ConnectivityManager.TYPE_WIMAX) ||
               (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) &&
               ((subtype >= TelephonyManager.NETWORK_TYPE_HSDPA) ||
                     (subtype == TelephonyManager.NETWORK_TYPE_EVDO_A) ||
                     (subtype == TelephonyManager.NETWORK_TYPE_UMTS))) {
            allowed = nwInfo.isConnected();
            // A network that is connected and roaming gives true only when mAllowRoaming is set;
            // with the no-argument constructor it gives false.
            allowed = allowed && (mAllowRoaming || !nwInfo.isRoaming());
         }
      }
      Log.d(TAG, "isAllowed()=" + allowed);
      return allowed;
   }

   /**
    * Returns without doing anything, so a receiver turned on by startInBackground stays on.
    */
   @Override
   public void stopInBackground(Context appContext) {
       // Ignore stop

   }

   @Override
   public void startInBackground(Context appContext) {
      Log.d(TAG, "startInBackground() enable NetworkStateReceiver");
      NetworkStateReceiver.enableReceiver(appContext, true);
   }

}
