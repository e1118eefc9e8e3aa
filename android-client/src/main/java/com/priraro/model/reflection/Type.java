package com.priraro.model.reflection;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A declared Java type: its underlying class, its array component type and its generic type
 * arguments.
 *
 * @param <T> the underlying class
 */
public class Type<T> {
  private final Class<T> mUnderlyingType;
  private final Type<?> mComponentType;
  private final List<Type> mTypeArguments;

  private Type(Class<T> underlyingType, Type<?> componentType, List<Type> typeArguments) {
    mUnderlyingType = underlyingType;
    mComponentType = componentType;
    mTypeArguments = typeArguments;
  }

  /**
   * Makes the type of a reflected declaration. A type variable or wildcard stands for its first
   * upper bound.
   *
   * @param type a declared type, e.g. the generic type of a field
   * @return the type
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Type<?> of(java.lang.reflect.Type type) {
    if (type instanceof Class) {
      Class<?> clazz = (Class<?>) type;
      Type<?> component = clazz.isArray() ? of(clazz.getComponentType()) : null;
      return new Type(clazz, component, Collections.<Type>emptyList());
    }
    if (type instanceof ParameterizedType) {
      ParameterizedType ptype = (ParameterizedType) type;
      List<Type> arguments = new ArrayList<Type>();
      for (java.lang.reflect.Type argument : ptype.getActualTypeArguments()) {
        arguments.add(of(argument));
      }
      return new Type((Class<?>) ptype.getRawType(), null, Collections.unmodifiableList(arguments));
    }
    if (type instanceof GenericArrayType) {
      Type<?> component = of(((GenericArrayType) type).getGenericComponentType());
      Class<?> arrayClass = java.lang.reflect.Array.newInstance(component.getUnderlyingType(), 0).getClass();
      return new Type(arrayClass, component, Collections.<Type>emptyList());
    }
    if (type instanceof WildcardType) {
      return of(((WildcardType) type).getUpperBounds()[0]);
    }
    if (type instanceof TypeVariable) {
      return of(((TypeVariable<?>) type).getBounds()[0]);
    }
    throw new IllegalArgumentException("unsupported type " + type);
  }

  /**
   * @return the class of this type, e.g. List for List&lt;String&gt;
   */
  public Class<T> getUnderlyingType() {
    return mUnderlyingType;
  }

  /**
   * @return the component type of an array type, null for any other type
   */
  public Type<?> getComponentType() {
    return mComponentType;
  }

  /**
   * @return the generic type arguments, e.g. [String] for List&lt;String&gt;; empty if none
   */
  public List<Type> getTypeArguments() {
    return mTypeArguments;
  }
}
