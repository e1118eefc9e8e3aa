package com.priraro.android.mms.connection;

import android.content.Context;
import android.net.Uri;

import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;

/**
 * Base of the {@link ConnectionService}s: the app's context, the connection configuration, its
 * manager, and the {@link AuthHandler} made from the configuration's handler class.
 */
public abstract class AbstractConnectionService implements ConnectionService {
  private final Context mContext;
  private final ConnectionConfig mConnectionConfig;
  private final ConnectionConfigManager mConnectionConfigManager;
  private final AuthHandler mAuthHandler;

  /**
   * Makes the service of a configuration and an instance of its auth handler class.
   *
   * @param context a Context of the app
   * @param connectionConfig the connection configuration
   * @param connectionConfigManager the manager that owns the configuration
   * @throws InstantiationException if the auth handler class cannot be instantiated
   * @throws IllegalAccessException if its no-argument constructor is not accessible
   */
  @SuppressWarnings("deprecation")
  protected AbstractConnectionService(Context context, ConnectionConfig connectionConfig,
      ConnectionConfigManager connectionConfigManager)
      throws InstantiationException, IllegalAccessException {
    mContext = context;
    mConnectionConfig = connectionConfig;
    mConnectionConfigManager = connectionConfigManager;
    mAuthHandler = connectionConfig.getAuthHandlerClass().newInstance();
  }

  /**
   * @return the app's context
   */
  protected Context getContext() {
    return mContext;
  }

  /**
   * @return the configuration of this service
   */
  protected ConnectionConfig getConnectionConfig() {
    return mConnectionConfig;
  }

  /**
   * @return the manager that owns the configuration
   */
  protected ConnectionConfigManager getConnectionConfigManager() {
    return mConnectionConfigManager;
  }

  /**
   * @return the auth handler of the configuration
   */
  protected AuthHandler getAuthHandler() {
    return mAuthHandler;
  }

  /**
   * Appends a path to a base URI with one '/' between them, e.g. "http://h/rest" and "login" or
   * "/login" give "http://h/rest/login". A query in the path is kept.
   *
   * @param baseUri the base URI
   * @param path the path to append; null or empty gives the base URI
   * @return the URI of the path
   */
  protected static Uri withAppendedPath(Uri baseUri, String path) {
    if (path == null || path.isEmpty()) {
      return baseUri;
    }
    String base = baseUri.toString();
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return Uri.parse(path.startsWith("/") ? base + path : base + '/' + path);
  }
}
