package com.priraro.spi;

import com.priraro.inject.Contract;

/**
 * Interface that represents the versioning scheme of referenced platforms.
 */
@Contract
public interface PlatformProvider {
  /**
   * Both constants hold "2.2.1"; interface fields are implicitly public, static and final.
   */
  static final String MAGNET_VERSION_1_0_0 = "2.2.1";
  static final String MAGNET_VERSION_2_0_0 = "2.2.1";

  /**
   * Returns the version that is associated with the implementing
   * platform.
   *
   * @return a string representing the version.
   */
  String getVersion();
}
