/*
 * A serializable condition checked against an application Context, with hooks to start and stop
 * background monitoring.
 */
package com.priraro.android.mms.async.constraint;

import android.content.Context;

import java.io.Serializable;

public interface Constraint extends Serializable {

   boolean isAllowed(Context appContext);

   void stopInBackground(Context appContext);

   void startInBackground(Context appContext);

}
