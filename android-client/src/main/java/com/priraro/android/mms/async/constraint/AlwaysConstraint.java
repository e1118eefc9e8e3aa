/*
 * A Constraint that permits work under every condition: isAllowed returns true for any Context,
 * and the background start and stop hooks only write a debug log line.
 */
package com.priraro.android.mms.async.constraint;

import android.content.Context;

import com.priraro.android.mms.utils.logger.Log;

public class AlwaysConstraint implements Constraint {
    /**
     * Fixed so that serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 4776654443170064534L;
    private static final String TAG = "AlwaysConstraint";

    @Override
    public boolean isAllowed(Context appContext) {
        return true;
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
