package com.priraro.android.core;

import android.app.Service;

/**
 * Defines an interface to initiate binding with the local service.
 */
public interface LocalInterface {
  <T extends Service> T getLocalService();
}
