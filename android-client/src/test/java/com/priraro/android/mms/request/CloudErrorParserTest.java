/*
 * Checks that CloudErrorParser.parseServerError turns an error body into a CloudRuntimeException.
 * For a JSON object, the known keys fill the exception's own fields and every key, known or not,
 * is kept as a string in the detail map. Text that is not JSON becomes the message alone.
 */
package com.priraro.android.mms.request;

import static org.junit.Assert.assertEquals;

import com.priraro.android.mms.exception.CloudRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudErrorParserTest {

  @Test
  public void serverErrorPayloadBecomesCloudRuntimeException() {
    String payload = "{\"message\":\"no such order\",\"statusCode\":404,\"statusCodeText\":\"Not Found\","
        + "\"stackTrace\":\"at Orders.get(Orders.java:12)\",\"exceptionClass\":\"com.example.NoSuchOrder\","
        + "\"orderId\":\"A-7\"}";
    CloudRuntimeException cre = new CloudErrorParser().parseServerError(payload);

    assertEquals("no such order", cre.getMessage());
    assertEquals(404, cre.getStatusCode());
    assertEquals("Not Found", cre.getStatusCodeText());
    assertEquals("at Orders.get(Orders.java:12)", cre.getCloudStackTrace());
    assertEquals("com.example.NoSuchOrder", cre.getExceptionClass());
    Map<String, String> details = new HashMap<String, String>();
    details.put("message", "no such order");
    details.put("statusCode", "404");
    details.put("statusCodeText", "Not Found");
    details.put("stackTrace", "at Orders.get(Orders.java:12)");
    details.put("exceptionClass", "com.example.NoSuchOrder");
    details.put("orderId", "A-7");
    // The detail map holds every key of the payload as a string, including statusCode as "404" and
    // the unrecognised orderId, so equality fails if any key is dropped or kept as another type.
    assertEquals(details, cre.getDetailProps());
  }

  @Test
  public void payloadThatIsNotJsonBecomesTheMessage() {
    CloudRuntimeException cre = new CloudErrorParser().parseServerError("Service Unavailable");
    assertEquals("Service Unavailable", cre.getMessage());
    // With no JSON to read, the status code stays at the int default 0, and the detail map is
    // empty rather than null, since size() is called on it.
    assertEquals(0, cre.getStatusCode());
    assertEquals(0, cre.getDetailProps().size());
  }
}
