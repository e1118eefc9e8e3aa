package com.priraro.android.mms.request;

import static org.junit.Assert.assertEquals;

import com.priraro.android.mms.controller.RequestSchema;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagnetTypeAdapterFactoryTest {

  /** Plain objects (no ObjectFactory), so they are marshalled through Gson. */
  static class Coupon {
    String code = "X1";
  }

  static class Voucher {
    String code = "V9";
  }

  @Test
  public void classAddedToTypeMapIsWrittenAsItsTypeName() throws Exception {
    RequestSchema.JMethod m = RequestSchema.fromJson(new JSONObject("{'methods': [{'name': 'm', 'params': ["
        + "{'name': 'c', 'type': '" + Coupon.class.getName() + "'}, {'name': 'v', 'type': '" + Voucher.class.getName()
        + "'}]}]}")).getMethod("m");
    Object[] args = {new Coupon(), new Voucher()};

    // the marshaller's own factory is in the Gson it writes plain objects with
    MagnetJsonRequestMarshaller marshaller = new MagnetJsonRequestMarshaller();
    marshaller.getMagnetTypeAdapterFactory().addMagnetTypeMap(Coupon.class, "coupon");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    marshaller.serializeRequest(m, m.getParams(), args, os);
    assertEquals("{\"c\":{\"foo-type\":\"coupon\"},\"v\":{\"code\":\"V9\"}}", os.toString("UTF-8"));
    // and not in the Gson that answers are parsed with
    assertEquals("A", ((Coupon) new MagnetResponseParser<Object>(Coupon.class, "application/json", null)
        .parseResponse("{\"code\":\"A\"}".getBytes("UTF-8"))).code);

    // the Gson the transformer builds uses its own factory
    JsonRequestTransformer transformer = new JsonRequestTransformer();
    transformer.getMagnetTypeAdapterFactory().addMagnetTypeMap(Voucher.class, "voucher");
    os.reset();
    transformer.createRequest(m, m.getParams(), args, os);
    assertEquals("{\"c\":{\"code\":\"X1\"},\"v\":{\"foo-type\":\"voucher\"}}", os.toString("UTF-8"));
  }
}
