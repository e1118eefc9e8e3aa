package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to a bean class: creates instances and reads and writes their properties.
 * A class is a bean once registered here; its properties are its fields and those of its
 * superclasses, static and transient fields excepted.
 *
 * @param <T> the bean class
 */
public class ObjectFactory<T> {
  private static final Map<Class<?>, ObjectFactory<?>> sFactories =
      new ConcurrentHashMap<Class<?>, ObjectFactory<?>>();

  private final Type<T> mType;
  private final Constructor<T> mConstructor;
  private final Map<String, ObjectProperty> mProperties = new LinkedHashMap<String, ObjectProperty>();

  @SuppressWarnings("unchecked")
  private ObjectFactory(Class<T> beanClass) {
    mType = (Type<T>) Type.of(beanClass);
    try {
      mConstructor = beanClass.getDeclaredConstructor();
      mConstructor.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(beanClass.getName() + " has no constructor without arguments", e);
    }
    List<Class<?>> hierarchy = new ArrayList<Class<?>>();
    for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
          mProperties.put(field.getName(), new ObjectProperty(field));
        }
      }
    }
  }

  /**
   * Registers a bean class; registering it again gives the same factory.
   *
   * @param beanClass a class with a constructor without arguments
   * @return the factory of the class
   */
  @SuppressWarnings("unchecked")
  public static synchronized <T> ObjectFactory<T> register(Class<T> beanClass) {
    ObjectFactory<T> factory = (ObjectFactory<T>) sFactories.get(beanClass);
    if (factory == null) {
      factory = new ObjectFactory<T>(beanClass);
      sFactories.put(beanClass, factory);
    }
    return factory;
  }

  /**
   * @param beanClass a class
   * @return the factory registered for exactly this class, or null if it is not a bean class
   */
  @SuppressWarnings("unchecked")
  public static <T> ObjectFactory<T> tryGet(Class<T> beanClass) {
    return beanClass == null ? null : (ObjectFactory<T>) sFactories.get(beanClass);
  }

  /**
   * @param bean an object
   * @return the factory of the object's runtime class, or null if it is not a bean
   */
  public static ObjectFactory<?> tryGet(Object bean) {
    return bean == null ? null : tryGet(bean.getClass());
  }

  /**
   * @param bean a bean
   * @return the factory of the bean's runtime class
   * @throws IllegalArgumentException if the object's class is not registered
   */
  public static ObjectFactory<?> get(Object bean) {
    ObjectFactory<?> factory = tryGet(bean);
    if (factory == null) {
      throw new IllegalArgumentException("no registered ObjectFactory for " + bean.getClass().getName());
    }
    return factory;
  }

  /**
   * @return the bean type
   */
  public Type<T> getType() {
    return mType;
  }

  /**
   * @return a new bean, made with the constructor without arguments
   */
  public T create() {
    try {
      return mConstructor.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create " + mType.getUnderlyingType().getName(), e);
    }
  }

  /**
   * @return the properties, superclass fields first, each class in declaration order
   */
  public ObjectProperty[] getProperties() {
    return mProperties.values().toArray(new ObjectProperty[0]);
  }

  /**
   * @param name a property name
   * @return the property, or null if the bean has none of that name
   */
  public ObjectProperty getProperty(String name) {
    return mProperties.get(name);
  }

  /**
   * Sets a property of a bean, as {@link ObjectProperty#set(Object, Object)} does.
   *
   * @throws IllegalArgumentException if the bean has no such property
   */
  public void setValue(Object bean, String name, Object value) {
    ObjectProperty property = mProperties.get(name);
    if (property == null) {
      throw new IllegalArgumentException("no property " + name + " in " + mType.getUnderlyingType().getName());
    }
    property.set(bean, value);
  }
}
