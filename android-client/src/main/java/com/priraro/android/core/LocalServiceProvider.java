/*
 * Binds to a service through the application context and, once the system connects, pulls the
 * service object out of the returned binder. getInstance builds the provider and calls init, so
 * binding starts at once. getLocalService returns null until onServiceConnected has run, and again
 * after a disconnect or unbindLocalService.
 */
package com.priraro.android.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priraro.android.mms.utils.logger.Log;

/**
 * Binds to a local service and keeps a reference to it while connected.
 */
public class LocalServiceProvider {
  private final static String TAG = LocalServiceProvider.class.getSimpleName();
  
  private Context mContext;
  private Class<? extends Service> mServiceClazz;
  private Class<? extends LocalInterface> mBinderClazz;
  private Service mLocalService = null;
  /**
   * Both callbacks compare the component's class name with mServiceClazz, so callbacks naming any
   * other component leave mLocalService unchanged.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      Log.d(TAG, "onServiceConnected; className=" + className.getClassName());
      if (className.getClassName().equals(mServiceClazz.getName())) {
        // The cast needs the service's onBind to return an object implementing LocalInterface;
        // otherwise it throws ClassCastException.
        LocalInterface myBinder = (LocalInterface) binder;
        mLocalService = myBinder.getLocalService();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      if (className.getClassName().equals(mServiceClazz.getName())) {
        mLocalService = null;
      }
    }
  };

  private LocalServiceProvider(Context context, Class<? extends Service> service, Class<? extends LocalInterface> binder) {
    // The application context keeps the binding from depending on the lifetime of the caller's
    // context.
    mContext = context.getApplicationContext();
    mServiceClazz = service;
    mBinderClazz = binder;
  }
  
  private void init() {
    Intent subServiceIntent = new Intent(mContext, mServiceClazz);
    mContext.bindService(subServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
  }
  
  public static LocalServiceProvider getInstance(Context context, Class<? extends Service> service, Class<? extends LocalInterface> binder) {
    LocalServiceProvider mgr = new LocalServiceProvider(context, service, binder);
    mgr.init();
    return mgr;
  }
  
  @SuppressWarnings("unchecked")
  public <T extends Service> T getLocalService() {
    // The unchecked cast is only checked where the caller assigns the result, so a wrong T throws
    // ClassCastException there.
    return (T)mLocalService;
  }
  
  public void unbindLocalService() {
    // Releases the binding whether or not the service has connected; does nothing on a repeated
    // call.
    if (mContext != null) {
      mContext.unbindService(mConnection);
      mContext = null;
      mLocalService = null;
    }
  }
}
