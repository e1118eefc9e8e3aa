/*
 * A Constraint that never permits work: isAllowed returns false for any Context, and the start and
 * stop hooks only log, so nothing they do can change that answer.
 */
package com.priraro.android.mms.async.constraint;

import android.content.Context;

import com.priraro.android.mms.utils.logger.Log;

public class NeverConstraint implements Constraint {

   private static final long serialVersionUID = -1431418723898576110L;

   private static final String TAG = "NeverConstraint";

   @Override
   public boolean isAllowed(Context appContext) {
      return false;
   }

   @Override
   public void stopInBackground(Context appContext) {
      Log.d(TAG, "stopInBackground()");
   }

   @Override
   public void startInBackground(Context appContext) {
      Log.d(TAG, "startInBackground()");
   }

}
