package com.priraro.android.mms.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagnetTypeAdapterFactoryTest {

  /** A plain object (no ObjectFactory), so it is marshalled through Gson. */
  static class Coupon {
    String code = "X1";
  }

  /** Not added to any type map. */
  static class Voucher {
    String code = "V9";
  }

  @Test
  public void classAddedToTypeMapIsWrittenAsItsTypeName() throws Exception {
    // The Gson of MagnetGsonFactory, as the request marshaller writes a plain object parameter.
    MagnetGsonFactory.getMagnetTypeAdapterFactory().addMagnetTypeMap(Coupon.class, "coupon");
    MagnetJsonRequestMarshaller marshaller = new MagnetJsonRequestMarshaller();
    assertEquals("{\"foo-type\":\"coupon\"}", marshaller.toJsonFromPojo(new Coupon()));
    assertEquals("{\"code\":\"V9\"}", marshaller.toJsonFromPojo(new Voucher()));
    assertEquals("{\"foo-type\":\"coupon\"}", MagnetGsonFactory.createMagnetGson().toJson(new Coupon()));

    // The Gson the transformer builds uses its own factory.
    JsonRequestTransformer transformer = new JsonRequestTransformer();
    transformer.getMagnetTypeAdapterFactory().addMagnetTypeMap(Voucher.class, "voucher");
    assertEquals("voucher", transformer.toJsonFromPojo(new Voucher()).getString("foo-type"));
    assertEquals("X1", transformer.toJsonFromPojo(new Coupon()).getString("code"));
  }
}
