package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

import java.lang.reflect.Field;

/**
 * One property of a bean class: a field read and written by reflection. A field declared
 * ValueReference&lt;X&gt; is a property of type X that supports references.
 */
public class ObjectProperty {
  private final Field mField;
  private final Type<?> mType;
  private final boolean mSupportsReferences;

  ObjectProperty(Field field) {
    mField = field;
    mField.setAccessible(true);
    Type<?> declared = Type.of(field.getGenericType());
    mSupportsReferences = ValueReference.class.equals(declared.getUnderlyingType());
    mType = mSupportsReferences ? declared.getTypeArguments().get(0) : declared;
  }

  /**
   * @return the name of the property (its field name)
   */
  public String getName() {
    return mField.getName();
  }

  /**
   * @return the type of the property; for a reference property, the type of the referenced value
   */
  public Type<?> getType() {
    return mType;
  }

  /**
   * @return true if the field is declared as a ValueReference
   */
  public boolean supportsReferences() {
    return mSupportsReferences;
  }

  /**
   * @param bean the bean
   * @return the field's value; for a reference property, the referenced value (null if unset)
   */
  public Object get(Object bean) {
    Object value = getField(bean);
    if (mSupportsReferences) {
      return value == null ? null : ((ValueReference<?>) value).get();
    }
    return value;
  }

  /**
   * @param bean the bean
   * @return the reference held by a reference property; an unset reference if the field is null
   */
  public ValueReference<?> getReference(Object bean) {
    ValueReference<?> reference = (ValueReference<?>) getField(bean);
    return reference == null ? new ValueReference<Object>() : reference;
  }

  /**
   * Sets the field.
   *
   * @param bean the bean
   * @param value the value; a ValueReference for a reference property
   */
  public void set(Object bean, Object value) {
    try {
      mField.set(bean, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private Object getField(Object bean) {
    try {
      return mField.get(bean);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
