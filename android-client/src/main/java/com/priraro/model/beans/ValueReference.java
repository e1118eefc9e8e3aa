package com.priraro.model.beans;

/**
 * A bean property value that may be unset, as opposed to set to null.
 *
 * @param <T> the type of the value
 */
public class ValueReference<T> {
  private T mValue;
  private boolean mSet;

  /**
   * Makes an unset reference.
   */
  public ValueReference() {
  }

  /**
   * Makes a reference set to a value.
   *
   * @param type the class of the value
   * @param value the value, which may be null
   * @return the reference
   */
  @SuppressWarnings("unchecked")
  public static <T> ValueReference<T> create(Class<T> type, Object value) {
    ValueReference<T> reference = new ValueReference<T>();
    reference.set((T) value);
    return reference;
  }

  /**
   * @return true once a value (null included) has been set
   */
  public boolean isSet() {
    return mSet;
  }

  /**
   * @return the value, or null if unset
   */
  public T get() {
    return mValue;
  }

  /**
   * Sets the value.
   *
   * @param value the value, which may be null
   */
  public void set(T value) {
    mValue = value;
    mSet = true;
  }
}
