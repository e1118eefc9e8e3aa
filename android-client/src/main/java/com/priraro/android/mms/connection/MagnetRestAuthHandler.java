package com.priraro.android.mms.connection;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.utils.logger.Log;

import java.util.Set;

/**
 * {@code MagnetRestAuthHandler} implements the default {@code AuthHandler} implementation for the
 * Magnet MMS.<br>
 * <br>
 * This default handler launches a login activity or an OAuth flow through an intent when
 * authentication is required.
 */
public class MagnetRestAuthHandler implements AuthHandler {
    private static final String TAG = MagnetRestAuthHandler.class.getSimpleName();

    /**
     * Name of action for launching login activity.
     */
    public static final String ACTION_LAUNCH_LOGIN_ACTIVITY =
            "com.priraro.android.mms.action.LAUNCH_LOGIN_ACTIVITY";

    /**
     * Name of action for launching oauth flow.
     */
    public static final String ACTION_LAUNCH_OAUTH_FLOW =
            "com.priraro.android.mms.action.LAUNCH_OAUTH_FLOW";

    /**
     * Name of extra which contains the name of the realm sent in via intent.
     */
    public static final String EXTRA_LOGIN_REALM = "login_realm";

    /**
     * Name of extra which contains the oauth extra to use when doing oauth.
     */
    public static final String EXTRA_OAUTH_EXTRA = "oauth_extra";

    /**
     * Name of extra which contains the name of the {@link ConnectionConfig} for which tokens are
     * required.
     */
    public static final String EXTRA_CONNECTION_CONFIG = "connection_config";

    /**
     * Creates an instance of {@code MagnetRestAuthHandler} to be used with an instance of
     * {@code ConnectionConfigManager}.
     */
    public MagnetRestAuthHandler() {
    }

    /**
     * Always returns Action.RETURN, whether an intent was started, broadcast or not built at all.
     */
    @Override
    public Action onAuthRequired(Context context, ConnectionConfig connectionConfig,
            Set<TokenType> tokenTypes, String oauthExtra) {
        // Create an intent which will be used to notify the client
        Intent intent = null;
        // connectionConfig and tokenTypes are dereferenced without checks and must not be null.
        Log.d(TAG, "onAuthRequired(): config=" + connectionConfig.getName() + ", realm="
                + connectionConfig.getRealm());
        // USERNAME or PASSWORD takes precedence. If OAUTH_TOKEN is also requested, only the login
        // intent is built.
        if (tokenTypes.contains(TokenType.USERNAME) || tokenTypes.contains(TokenType.PASSWORD)) {
            Log.d(TAG, "onAuthRequired(): preparing intent: " + ACTION_LAUNCH_LOGIN_ACTIVITY);
            intent = new Intent(ACTION_LAUNCH_LOGIN_ACTIVITY);
            // The realm is copied as-is and may be null if the config had no realm element.
            intent.putExtra(EXTRA_LOGIN_REALM, connectionConfig.getRealm());
        }
        else if (tokenTypes.contains(TokenType.OAUTH_TOKEN)) {
            Log.d(TAG, "onAuthRequired(): preparing intent: " + ACTION_LAUNCH_OAUTH_FLOW);
            intent = new Intent(ACTION_LAUNCH_OAUTH_FLOW);
            intent.putExtra(EXTRA_OAUTH_EXTRA, oauthExtra);
        }

        // A set holding none of USERNAME, PASSWORD or OAUTH_TOKEN produces no intent, so nothing
        // is launched.
        if (intent != null) {
            intent.putExtra(EXTRA_CONNECTION_CONFIG, connectionConfig.getName());
            // Required because the context may not be an Activity. Starting an activity from a
            // non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // First try to launch an activity for the intent
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                // Fall back to a broadcast limited to this package
                Log.w(TAG,
                        "onAuthRequired(): Unable to launch activity because of exception.  Trying local broadcast.",
                        ex);
                // setPackage limits the broadcast to receivers in this app's own package.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

        return Action.RETURN;
    }

}
