package com.priraro.android.mms.connection;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Gives the HTTPS settings of the connections: the platform's default hostname verifier.
 */
public final class SslManager {
  private static final SslManager INSTANCE = new SslManager();

  private SslManager() {
  }

  /**
   * @param context a Context of the app
   * @return the manager
   */
  public static SslManager getInstance(Context context) {
    return INSTANCE;
  }

  /**
   * @return the platform's default hostname verifier
   */
  public HostnameVerifier getHostnameVerifier() {
    return HttpsURLConnection.getDefaultHostnameVerifier();
  }
}
