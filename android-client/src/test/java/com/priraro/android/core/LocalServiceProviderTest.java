/*
 * Checks, under Robolectric, that LocalServiceProvider starts and binds a service, hands out the
 * service object it reaches through the binder's LocalInterface, and releases the binding on
 * unbind. The shadow application is told which binder to deliver for which component name, and the
 * main looper has to be idled before the connection callback runs. A second provider, whose bind
 * is answered for a different component, never gets a service, yet unbinding it still adds one
 * released connection.
 */
package com.priraro.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceProviderTest {
  public static class CounterService extends Service {
    final LocalBinder binder = new LocalBinder();

    /**
     * The binder returns its enclosing service, so the provider's result can be compared by
     * identity with the service object built in the test.
     */
    class LocalBinder extends Binder implements LocalInterface {
      @SuppressWarnings("unchecked")
      @Override
      public <T extends Service> T getLocalService() {
        return (T) CounterService.this;
      }
    }

    @Override
    public IBinder onBind(Intent intent) {
      return binder;
    }
  }

  @Test
  public void bindsGivesAndUnbindsTheLocalService() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    CounterService service = new CounterService();
    // Robolectric hands this binder to bindService calls for a matching component; without it no
    // connection would ever be reported to the provider.
    shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, CounterService.class), service.binder);

    LocalServiceProvider provider =
        LocalServiceProvider.getInstance(app, CounterService.class, CounterService.LocalBinder.class);
    // Idling the main looper delivers the pending connection callback; before this the provider
    // holds no service.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CounterService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    assertSame(service, provider.<CounterService>getLocalService());

    provider.unbindLocalService();
    assertNull(provider.getLocalService());
    // One released connection so far; after the second provider unbinds, the count must reach two.
    assertEquals(1, shadowApp.getUnboundServiceConnections().size());

    // a connection to another component is not this provider's service
    shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, "com.example.OtherService"), service.binder);
    LocalServiceProvider other =
        LocalServiceProvider.getInstance(app, CounterService.class, CounterService.LocalBinder.class);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(other.getLocalService());
    // unbound though it never connected: the binding is released all the same
    other.unbindLocalService();
    assertEquals(2, shadowApp.getUnboundServiceConnections().size());
  }
}
