package com.priraro.android.mms;

import android.content.Context;

import com.priraro.android.mms.connection.ConnectionConfigManager;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.MagnetTypeDictionary;
import com.priraro.android.mms.request.MagnetURLDictionary;

/**
 * The app's way into the library. Made from the app's Context, it loads the app's type dictionary
 * (res/xml/magnet_type_mapper), its URL dictionary (res/xml/magnet_url_mapper) and its connection
 * configs; controllers made with it send their calls through those.
 */
public class MagnetMobileClient {
  /**
   * The type dictionary of the last client made; the JSON bean writer reads it.
   */
  private static volatile MagnetTypeDictionary sTypeDictionary;

  private final Context mContext;
  private final MagnetURLDictionary mUrlDictionary;
  private final ConnectionConfigManager mConnectionConfigManager;
  private String mConnectionConfigName;

  /**
   * Makes a client for the app and loads its dictionaries and connection configs.
   *
   * @param context a Context of the app; its application context is kept
   */
  public MagnetMobileClient(Context context) {
    mContext = context.getApplicationContext();
    MagnetTypeDictionary typeDictionary = new MagnetTypeDictionary(mContext);
    typeDictionary.loadMagnetTypeMaps(true);
    sTypeDictionary = typeDictionary;
    mUrlDictionary = new MagnetURLDictionary(mContext);
    mUrlDictionary.loadURLMaps(true);
    mConnectionConfigManager = ConnectionConfigManager.getInstance(mContext);
  }

  /**
   * @return the type dictionary of the last client made, or null before any client is made
   */
  public static MagnetTypeDictionary getTypeDictionary() {
    return sTypeDictionary;
  }

  /**
   * @return the URL dictionary (magnet_url_mapper) of this client
   */
  public MagnetURLDictionary getURLDictionary() {
    return mUrlDictionary;
  }

  /**
   * Names the connection config that the controllers of this client send their calls through.
   *
   * @param name the name of one of the app's connection configs
   */
  public void setConnectionConfigName(String name) {
    mConnectionConfigName = name;
  }

  /**
   * Gives the connection config that the controllers of this client send their calls through: the
   * one named with {@link #setConnectionConfigName(String)}.
   *
   * @return the connection config
   * @throws MobileRuntimeException if the app has no connection config of that name
   */
  public ConnectionConfig getConnectionConfig() {
    ConnectionConfig config = mConnectionConfigManager.getConnectionConfig(mConnectionConfigName);
    if (config == null) {
      throw new MobileRuntimeException("no connection config named " + mConnectionConfigName);
    }
    return config;
  }

  /**
   * @return the application context this client was made from
   */
  public Context getAppContext() {
    return mContext;
  }
}
