package com.priraro.android.mms.controller;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Responsible for encapsulating the logic necessary to invoke a local-agnostic controller.
 *
 * @param <T> Controller type of that the invocation targets.
 */
public class LocalControllerFactory<T> {

  /**
   * Forwards every interface call unchanged to the wrapped local instance. The context argument is
   * accepted but not kept.
   */
  public static class LocalControllerProxy<T> implements InvocationHandler {

    private T localInstance;

    public LocalControllerProxy(Context appContext, T localControllerInstance) {
      this.localInstance = localControllerInstance;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // every call is delegated to the local instance
      try {
        return method.invoke(localInstance, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }

  Class<T> controllerInterface;

  public LocalControllerFactory(Class<T> cls) {
    this.controllerInterface = cls;
  }

  /**
   * Builds a proxy that implements only controllerInterface, loaded through the app context's
   * class loader. auxControllerName is not read here.
   */
  public T obtainLocalProxyInstance(Context appContext, T delegate, String auxControllerName) {
    LocalControllerProxy<T> proxy = new LocalControllerProxy<T>(appContext, delegate);
    return (T) Proxy.newProxyInstance(appContext.getClassLoader(), new Class[] {controllerInterface}, proxy);
  }
}
