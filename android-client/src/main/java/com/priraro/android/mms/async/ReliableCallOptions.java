package com.priraro.android.mms.async;

import com.priraro.android.mms.async.constraint.Constraint;
import com.priraro.android.mms.async.tag.Tag;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class represents the options for configuring service execution
 * and allow caller to specify:</p>
 * <p>
 *    <li>The queue name that this call will be enqueued
 *    <li>The {@link Constraint} of this call
 *    <li>A string token that allows caller to associate a callback to this call</p>
 */
public class ReliableCallOptions extends Options implements Serializable {

  private static final long serialVersionUID = 139943796425658747L;

  /**
   * Default queue name.
   */
  public static final String DEFAULT_QUEUE = "default-queue";

  /**
   * Name of the queue the call is placed in.
   */
  String mQueueName = DEFAULT_QUEUE;

  /**
   * Intent action for enqueue.
   */
  String mAction;

  /**
   * Intent extra
   */
  Serializable mExtras;

  /**
   * Set the flag for first checking the local cache.
   * Same as {@link #checkCacheFirst(boolean)}.
   * @param cacheFirst whether to always consult cache first.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions checkCache(boolean cacheFirst) {
    // Alias of checkCacheFirst; both set the same flag.
    return checkCacheFirst(cacheFirst);
  }

  /**
   * Set the flag for first checking the local cache. Overrides any constraint</br>
   *
   * @param cacheFirst whether to always consult cache first.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions checkCacheFirst(boolean cacheFirst) {
    // Defaults to true in Options.
    mCacheOverConstraint = cacheFirst;
    return this;
  }

  /**
   * Set the constraint for this request.
   * @param constraint the constraint if there is any for this request.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setConstraint(Constraint constraint) {
    mConstraint = constraint;
    return this;
  }

  /**
   * Set the token that can be used to associated with an async listener.
   * @param token the token for get the call after app restarts or threads carried over.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setToken(String token) {
    mToken = token;
    return this;
  }

  /**
   * Set the name of the queue this call will be placed.
   * @param queueName name of the queue.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setQueueName(String queueName) {
    // Null is accepted here; enqueue replaces a null queue name with DEFAULT_QUEUE.
    mQueueName = queueName;
    return this;
  }

  /**
   * Set the intent action and extras.
   * @param act action.
   * @param extras intent extras.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setIntent(String act, Serializable extras) {
    mAction = act;
    mExtras = extras;
    return this;
  }

  /**
   * Set how long a cached result will be accepted if found in local cache.
   *
   * @param age the age in duration and time unit specified by the {@link TimeUnit}
   * @param unit unit of the duration
   * @param useCacheIfOffline set true if used the cached local data when offline.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setCacheAge(int age, TimeUnit unit, boolean useCacheIfOffline) {
    mAlwaysUseCache = useCacheIfOffline;
    // Stored in ms, e.g. setCacheAge(5, TimeUnit.MINUTES, false) gives 300000. A negative age is
    // not rejected; it makes isCacheValid fail unless the device is offline with useCacheIfOffline
    // set.
    mCacheAge = unit.toMillis(age);
    return this;
  }

  /**
   * Set call timeout.
   *
   * @param timeout call timeout.
   * @param unit time unit of the timeout.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions setCallTimeout(int timeout, TimeUnit unit) {
    // Checked after conversion, e.g. 30 SECONDS gives 30000. Zero is allowed.
    mExpiry = unit.toMillis(timeout);

    // must be non-negative
    if (mExpiry < 0) {
      throw new IllegalArgumentException("Call timeout duration must be >= 0");
    }

    return this;
  }

  /**
   * Add a built-in tag.
   * @param tagClass tag class.
   * @param when when to use this tag.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions addTag(Class<? extends Tag> tagClass, Call.When when) {
    // Adding the same class again keeps only the last phase.
    mTags.put(tagClass, when);
    return this;
  }

  /**
   * Append one key-value pair to the list.
   * @param key tag name.
   * @param value value of the tag.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions addTag(String key, String value) {
    // "Geolocation" is stored unprefixed and skips the colon check. Other keys are prefixed, e.g.
    // "user" becomes "X-Magnet-Ctx-user". A repeated key replaces the earlier value, and a null
    // key throws NullPointerException.
    if (key.equals("Geolocation")) {
      mCallTags.put(key, value);
    } else {
      if (!isValidName(key)) {
        throw new IllegalArgumentException("Tag " + key + " is invalid");
      }
      mCallTags.put(MAGNET_CTX_HEADER_PREFIX + key, value);
    }
    return this;
  }

  /**
   * Add a whole set of tags.
   * @param tags tags to be attached to the call.
   * @return this object to allow chaining.
   */
  public ReliableCallOptions addTags(Map<String, String> tags) {
    // Entries before an invalid key are already added when the exception is thrown.
    for (Map.Entry<String, String> entry : tags.entrySet()) {
      if (entry.getKey().equals("Geolocation")) {
        mCallTags.put(entry.getKey(), entry.getValue());
      } else if (isValidName(entry.getKey())) {
        mCallTags.put(MAGNET_CTX_HEADER_PREFIX + entry.getKey(), entry.getValue());
      } else {
        throw new IllegalArgumentException("Tag " + entry.getKey() + " is invalid");
      }
    }

    return this;
  }

  /**
   * Return false for reliable call.
   */
  boolean isFailFast() {
    // Marks the call as reliable, not fail-fast.
    return false;
  }

  public String toString() {
    return super.toString() +
        ", qName=" + mQueueName +
        ", act=" + mAction +
        ", extra=" + mExtras + "]";
  }
}
