package com.priraro.android.mms.connection;

import android.content.Context;

import com.priraro.android.mms.utils.logger.Log;

import java.util.Set;

/**
 * A skeleton base implementation of AuthHandler for a basic REST API authentication implementation.
 * Developers are expected to provide the logic of how unauthorized HTTP requests should be handled.
 *
 */
public class GenericRestAuthHandler implements ConnectionConfigManager.AuthHandler
{

  /**
   * The tag is fixed to this class's simple name, so subclasses that inherit this method still log
   * under it.
   */
  private static final String TAG = GenericRestAuthHandler.class.getSimpleName();


  /**
   * Called when a request requires authentication.
   * This skeleton only logs the configuration and returns {@link ConnectionConfigManager.AuthHandler.Action#RETURN}.
   *
   * @param context context of this call
   * @param config the current connection configuration
   * @param requiredTokens the tokens required by the backend
   * @param errorCode additional information about the failed request
   * @return the action to take after handling failed authentication process
   */
  @Override
  public ConnectionConfigManager.AuthHandler.Action onAuthRequired(Context context, ConnectionConfigManager.ConnectionConfig config,
                               Set<ConnectionConfigManager.AuthHandler.TokenType> requiredTokens, String errorCode)
  {

    // config is dereferenced here, so a null config throws NullPointerException before any action
    // is returned.
    Log.d(TAG, "onAuthRequired(): config=" + config.getName() + ", realm=" + config.getRealm());
    Log.d(TAG, "Developer is expected to provide the logic of how \n" +
            "unauthorized HTTP request should be handled");

    // Every call returns RETURN and never re-authenticates. Override this method to change that.
    return ConnectionConfigManager.AuthHandler.Action.RETURN;
  }
}
