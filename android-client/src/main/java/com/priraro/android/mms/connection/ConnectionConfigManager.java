package com.priraro.android.mms.connection;

import android.content.Context;
import android.net.Uri;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.utils.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the app's connection configurations by name. They are read once, with
 * {@link ConnectionConfigParser}, from the app's raw resource {@code magnet_connection_config}
 * (res/raw/magnet_connection_config.xml); an app without that resource has no configurations.
 * The {@link ConnectionService}s of all configurations share this manager's {@link CookieManager}.
 */
public final class ConnectionConfigManager {
  private static final String TAG = ConnectionConfigManager.class.getSimpleName();

  /**
   * Name of the app's raw resource that holds the connection configurations.
   */
  static final String CONFIG_FILE_NAME = "magnet_connection_config";

  private static ConnectionConfigManager sInstance;

  private final Context mContext;
  private final CookieManager mCookieManager = new CookieManager();
  private final HashMap<String, ConnectionConfig> mConnectionConfigs;

  /**
   * Handles the requests that the back end refuses for lack of authentication. A
   * {@link ConnectionConfig} names the class of its handler, which needs a public no-argument
   * constructor.
   */
  public interface AuthHandler {
    /**
     * Kinds of token that a connection may need.
     */
    enum TokenType {
      /** The user's name. */
      USERNAME,
      /** The user's password. */
      PASSWORD,
      /** An OAuth token. */
      OAUTH_TOKEN
    }

    /**
     * What the caller does once the handler has been told.
     */
    enum Action {
      /** Return the failed response to the caller. */
      RETURN
    }

    /**
     * Called when the back end requires authentication.
     *
     * @param context the context of the call
     * @param config the connection configuration of the refused request
     * @param requiredTokens the tokens the back end requires
     * @param extra additional information (the OAuth extra, or an error code); may be null
     * @return what the caller does next
     */
    Action onAuthRequired(Context context, ConnectionConfig config, Set<TokenType> requiredTokens,
        String extra);
  }

  /**
   * One connection configuration: its name, base URI, type, realm, the class of its
   * {@link AuthHandler}, and the tokens the app sets for it.
   */
  public static final class ConnectionConfig {
    /**
     * Type of a REST web service connection, served by {@link MagnetRestConnectionService}.
     */
    public static final String TYPE_WEBSERVICE = "WEBSERVICE";

    private final ConnectionConfigManager mManager;
    private final String mName;
    private final Uri mUri;
    private final String mType;
    private final String mRealm;
    private final Class<? extends AuthHandler> mAuthHandlerClass;
    private final EnumMap<AuthHandler.TokenType, String> mTokens =
        new EnumMap<AuthHandler.TokenType, String>(AuthHandler.TokenType.class);
    private ConnectionService mConnectionService;

    /**
     * Makes a configuration. A null {@code authHandlerClass} stands for
     * {@link MagnetRestAuthHandler}.
     *
     * @throws ClassNotFoundException if the auth handler class cannot be loaded
     */
    ConnectionConfig(ConnectionConfigManager manager, String name, String uri, String type,
        String authHandlerClass, String realm) throws ClassNotFoundException {
      mManager = manager;
      mName = name;
      mUri = (uri == null) ? null : Uri.parse(uri);
      mType = type;
      mRealm = realm;
      if (authHandlerClass == null) {
        mAuthHandlerClass = MagnetRestAuthHandler.class;
      } else {
        mAuthHandlerClass = Class.forName(authHandlerClass).asSubclass(AuthHandler.class);
      }
    }

    /**
     * @return the name of this configuration
     */
    public String getName() {
      return mName;
    }

    /**
     * @return the base URI of the connection; request paths are appended to it
     */
    public Uri getUri() {
      return mUri;
    }

    /**
     * @return the type of the connection, e.g. {@link #TYPE_WEBSERVICE}
     */
    public String getType() {
      return mType;
    }

    /**
     * @return the authentication realm (the login's authority); may be null
     */
    public String getRealm() {
      return mRealm;
    }

    /**
     * @return the class of this connection's {@link AuthHandler}
     */
    public Class<? extends AuthHandler> getAuthHandlerClass() {
      return mAuthHandlerClass;
    }

    /**
     * @param tokenType the kind of token
     * @return the token of that kind, or null if none is set
     */
    public synchronized String getToken(AuthHandler.TokenType tokenType) {
      return mTokens.get(tokenType);
    }

    /**
     * Sets a token (e.g. from the app's login screen) and tells the connection's service.
     *
     * @param tokenType the kind of token
     * @param value the token; null removes it
     */
    public void setToken(AuthHandler.TokenType tokenType, String value) {
      synchronized (this) {
        if (value == null) {
          mTokens.remove(tokenType);
        } else {
          mTokens.put(tokenType, value);
        }
      }
      ConnectionService service = getConnectionService();
      if (service != null) {
        service.onTokenUpdated(tokenType);
      }
    }

    /**
     * Gives the service of this connection, made on first use: a
     * {@link MagnetRestConnectionService} for {@link #TYPE_WEBSERVICE}.
     *
     * @return the service, or null for a type that has none
     * @throws MobileRuntimeException if the auth handler cannot be instantiated
     */
    public synchronized ConnectionService getConnectionService() {
      if (mConnectionService == null && TYPE_WEBSERVICE.equals(mType)) {
        try {
          mConnectionService = new MagnetRestConnectionService(mManager.mContext, this, mManager);
        } catch (InstantiationException e) {
          throw new MobileRuntimeException("cannot instantiate " + mAuthHandlerClass, e);
        } catch (IllegalAccessException e) {
          throw new MobileRuntimeException("cannot instantiate " + mAuthHandlerClass, e);
        }
      }
      return mConnectionService;
    }
  }

  private ConnectionConfigManager(Context context) {
    mContext = context;
    mConnectionConfigs = loadConnectionConfigs();
  }

  /**
   * Gives the manager of the app, loading the app's configurations on first use.
   *
   * @param context a Context of the app
   * @return the manager of the app's application context
   */
  public static synchronized ConnectionConfigManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new ConnectionConfigManager(appContext);
    }
    return sInstance;
  }

  private HashMap<String, ConnectionConfig> loadConnectionConfigs() {
    int resId = mContext.getResources().getIdentifier(CONFIG_FILE_NAME, "raw",
        mContext.getPackageName());
    if (resId == 0) {
      Log.w(TAG, "no connection configs: raw resource " + CONFIG_FILE_NAME + " not found");
      return new HashMap<String, ConnectionConfig>();
    }
    InputStream is = mContext.getResources().openRawResource(resId);
    try {
      HashMap<String, ConnectionConfig> configs = new ConnectionConfigParser(this, is).parseConfigs();
      Log.d(TAG, "loaded connection configs: " + configs.keySet());
      return configs;
    } catch (XmlPullParserException e) {
      throw new MobileRuntimeException("fatal error parsing resource id=" + resId, e);
    } catch (IOException e) {
      throw new MobileRuntimeException("fatal error reading resource id=" + resId, e);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.w(TAG, "error closing resource id=" + resId, e);
      }
    }
  }

  /**
   * @param name the name of a configuration
   * @return the configuration of that name, or null if there is none
   */
  public ConnectionConfig getConnectionConfig(String name) {
    return mConnectionConfigs.get(name);
  }

  /**
   * @return the cookie store shared by the services of all configurations
   */
  public CookieManager getCookieManager() {
    return mCookieManager;
  }
}
