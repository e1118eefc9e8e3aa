package com.priraro.android.mms.async;

import android.content.Context;

import com.priraro.android.mms.async.constraint.Constraint;
import com.priraro.android.mms.async.tag.Tag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the options for configuring service execution.
 */
public abstract class Options implements Serializable {

  private static final long serialVersionUID = -5341971895623244586L;

  /**
   * Prefix to append to tag names.
   */
  protected static final String MAGNET_CTX_HEADER_PREFIX = "X-Magnet-Ctx-";

  /**
   * Cache age value meaning no cache age.
   */
  public static final long NO_CACHE_AGE = -1;


  /**
   * The constraints associated with this call.
   */
  Constraint mConstraint;
  /**
   * Whether the cache is checked before the constraint.
   */
  boolean mCacheOverConstraint = true;

  /**
   * Call identifier, an unique id among all the pending calls.
   */
  String mToken;

  /**
   * Call timeout in milliseconds.
   */
  long mExpiry;

  /**
   * Tag classes and the phase in which each of them is evaluated.
   * Tag names must not have a colon (:) in them.
   */
  HashMap<Class<? extends Tag>, Call.When> mTags = new HashMap<Class<? extends Tag>, Call.When>();

  /**
   * Call tags.
   */
  HashMap<String, String> mCallTags = new HashMap<String, String>();

  // Cache age in ms, and whether to use the cache when offline.
  long mCacheAge;
  boolean mAlwaysUseCache;

  /**
   * Evaluate tags.
   *
   * @param context application context.
   * @return a map of <tag name, tag value in string>
   */
  HashMap<String, String> evalTags(Context context, Call.When when) {
    // Call tags are added before the Tag classes, so a Tag producing the same header name
    // overwrites the call tag's value.
    HashMap<String, String> hdrs = new HashMap<String, String>();

    // the call tags are only applied on submit
    if (when == Call.When.SUBMIT) {
      hdrs.putAll(mCallTags);
    }

    for (Map.Entry<Class<? extends Tag>, Call.When> entry : mTags.entrySet()) {
      // skip those if not for right phase
      if (entry.getValue() != when) {
        continue;
      }

      try {
        // A new Tag is created by reflection on every evaluation, so each class needs an
        // accessible no-arg constructor. Any failure is printed and skips only that tag; the other
        // tags are still evaluated.
        Tag tag = entry.getKey().newInstance();
        tag.init(context);

        String value = tag.getValue();
        // A null value leaves that tag out of the result.
        if (value != null) {
          // "Geolocation" keeps its bare name. Every other key gets the prefix, e.g. "Locale"
          // becomes "X-Magnet-Ctx-Locale".
          if (tag.getKey().equals("Geolocation")) {
            hdrs.put(tag.getKey(), value);
          } else {
            hdrs.put(MAGNET_CTX_HEADER_PREFIX + tag.getKey(), value);
          }
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }

    return hdrs;
  }

  /**
   * Check if the cached data is still good.
   *
   * @param context application context.
   * @param resultTime time of the cached result in ms.
   * @param currentTime current time in ms.
   * @return true if the result is good; false otherwise.
   */
  boolean isCacheValid(Context context, long resultTime, long currentTime) {
    // Offline with mAlwaysUseCache set, any age is accepted. Otherwise the limit is inclusive:
    // with mCacheAge 60000, a result exactly 60000 ms old is still valid. With the default age of
    // 0, only a result stamped at the current millisecond or later passes.
    return (mAlwaysUseCache && AppUtil.isOffline(context)) ||
        ((currentTime - resultTime) <= mCacheAge);
  }

  /**
   * Is the tag name valid? A name must not contain a colon (:).
   * @param name tag name.
   * @return true if valid; false otherwise.
   */
  boolean isValidName(String name) {
    return name.indexOf(':') < 0;
  }

  abstract boolean isFailFast();

  /**
   * Get string representation.
   * @return string.
   */
  public String toString() {
    return "[alwaysUseCache=" + mAlwaysUseCache +
      ", age=" + mCacheAge +
      ", cacheOverConst=" + mCacheOverConstraint +
      ", constraint=" + mConstraint +
      ", token=" + mToken +
      ", expiry=" + mExpiry +
      ", tags=" + mTags +
      ", ctags=" + mCallTags +
    "]";
  }
}
