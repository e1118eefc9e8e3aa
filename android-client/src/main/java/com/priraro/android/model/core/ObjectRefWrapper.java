package com.priraro.android.model.core;

/**
 * Wraps a value so that an explicit null can be told apart from a value that is simply absent.
 *
 * @param <T> the type of the wrapped value
 */
public class ObjectRefWrapper<T> {
  private final T mObject;

  private ObjectRefWrapper(T object) {
    mObject = object;
  }

  /**
   * @param object the value to wrap; null gives a wrapper of an explicit null
   * @return a wrapper of the value
   */
  public static <T> ObjectRefWrapper<T> createFromObject(T object) {
    return new ObjectRefWrapper<T>(object);
  }

  /**
   * @return a wrapper of an explicit null
   */
  public static <T> ObjectRefWrapper<T> createFromNullObject() {
    return new ObjectRefWrapper<T>(null);
  }

  /**
   * @return the wrapped value, null for an explicit null
   */
  public T getObject() {
    return mObject;
  }

  /**
   * @return true if the wrapped value is an explicit null
   */
  public boolean isObjectNull() {
    return mObject == null;
  }
}
