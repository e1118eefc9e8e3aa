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
    private static final String TAG = "NetworkStateReceiver";
    /**
     * Shared by every receiver instance; null means no broadcast has been seen since enabling.
     */
    private static Boolean wasOnLine = null; // not set yet

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive intent=" + intent);

        final String action = intent.getAction();
        if ("com.priraro.android.action.NO_ASYNC_PENDING_REQUESTS".equals(action)) {
            // no async requests are pending, so stop listening for connectivity changes.
            enableReceiver(context, false);

        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // check extra data to see if there is no connection
            final boolean offline = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // if offline, no need to go further
            if (offline) {
                wasOnLine = Boolean.FALSE;
                return;
            }

            // check active connection
            ConnectivityManager conMgr = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            // get the real connection state from the active network info
            NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
            // No active network is treated as offline.
            boolean isOnline = (nwInfo == null) ? false : nwInfo.isConnected();

            Log.d(TAG, "@@@ onReceive() isOnline=" + isOnline + ", wasOnLine=" + wasOnLine +
                    ", offline(extra)=" + offline);

            // The != check compares references, which works only because wasOnLine only ever holds
            // Boolean.TRUE, Boolean.FALSE or null. Null counts as not online, so the first
            // connected broadcast after enabling runs the calls, while repeated connected
            // broadcasts do not.
            if (isOnline && wasOnLine != Boolean.TRUE) {
                // only kick-off async call when it was not online before.
                CallManager manager = CallManager.getInstance(context);
                manager.run();
            }
            wasOnLine = (isOnline) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    // to enable or disable this receiver.
    public static void enableReceiver(Context context, boolean enable) {
        Log.d(TAG, "enableReceiver() enable=" + enable);
        try {
            ComponentName cmpName = new ComponentName(context, NetworkStateReceiver.class);

            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the app process running while the receiver is toggled.
            pm.setComponentEnabledSetting(cmpName,
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            if (!enable) {
                // Clearing the state makes the next connected broadcast after re-enabling count as
                // a transition.
                wasOnLine = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
