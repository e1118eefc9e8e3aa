package com.priraro.core;

/**
 * Registration of one service under a name.
 */
public interface Registration {
}
