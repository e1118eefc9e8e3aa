package com.priraro.common;

import java.util.HashMap;
import java.util.List;

/**
 * Multi-valued map: each key maps to a list of values.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MVMap<K, V> extends HashMap<K, List<V>> {
}
