package com.priraro.android.mms.controller;

import com.priraro.android.mms.MagnetMobileClient;
import com.priraro.android.mms.async.AsyncService;
import com.priraro.android.mms.async.Call;
import com.priraro.android.mms.async.ReliableCallOptions;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.connection.ConnectionService;
import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.ByteArrayHelper;
import com.priraro.android.mms.request.CloudErrorParser;
import com.priraro.android.mms.request.MagnetJsonRequestMarshaller;
import com.priraro.android.mms.request.MagnetResponseParser;
import com.priraro.android.mms.utils.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Makes an instance of a controller interface whose method calls go to the back end.
 * <p>
 * Each call finds the method's {@link RequestSchema.JMethod} in the schema (by method name) and its
 * path in the app's magnet_url_mapper (by "controller class name.method name"), marshals the
 * arguments as the schema's params say with {@link MagnetJsonRequestMarshaller}, and POSTs them
 * through the {@link ConnectionService} of the client's connection config
 * ({@link MagnetMobileClient#getConnectionConfig()}). The answer is parsed into the schema's
 * return type with {@link MagnetResponseParser}; an error answer is thrown as the
 * {@link com.priraro.android.mms.exception.CloudRuntimeException} that {@link CloudErrorParser}
 * makes of it.
 * <p>
 * A method that returns {@link Call} is sent as a reliable call instead: the prepared request is
 * submitted to {@link AsyncService} with the {@link ReliableCallOptions} given as the method's last
 * argument (the defaults when there is none, or it is null), and the call is returned at once; its
 * {@code get()} gives the parsed result.
 *
 * @param <T> the controller interface
 */
public class ControllerFactory<T> {
  private static final String TAG = ControllerFactory.class.getSimpleName();

  private final Class<T> mControllerClass;
  private final RequestSchema mSchema;
  private final MagnetMobileClient mClient;

  /**
   * @param controllerClass the controller interface
   * @param schema the schema of its methods
   * @param client the client whose URL dictionary and connection config the calls use
   */
  public ControllerFactory(Class<T> controllerClass, RequestSchema schema, MagnetMobileClient client) {
    mControllerClass = controllerClass;
    mSchema = schema;
    mClient = client;
  }

  /**
   * @return an instance of the controller interface whose calls go to the back end
   */
  public T obtainInstance() {
    return mControllerClass.cast(Proxy.newProxyInstance(mControllerClass.getClassLoader(),
        new Class<?>[] {mControllerClass}, new RemoteInvocationHandler()));
  }

  private class RemoteInvocationHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        // equals, hashCode, toString: the instance's identity (one handler per instance)
        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
      }
      return call(method, args == null ? new Object[0] : args);
    }
  }

  private Object call(Method method, Object[] args) {
    RequestSchema.JMethod jmethod = mSchema.getMethod(method.getName());
    if (jmethod == null) {
      throw new MobileRuntimeException("no schema for method " + method.getName());
    }
    String urlKey = mControllerClass.getName() + "." + method.getName();
    String path = mClient.getURLDictionary().lookupMagnetURL(urlKey);
    if (path == null) {
      throw new MobileRuntimeException("no magnet_url for " + urlKey);
    }

    ReliableCallOptions options = null;
    Class<?>[] paramTypes = method.getParameterTypes();
    if (paramTypes.length > 0 && paramTypes[paramTypes.length - 1] == ReliableCallOptions.class) {
      options = (ReliableCallOptions) args[args.length - 1];
      args = Arrays.copyOf(args, args.length - 1);
    }

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    String contentType;
    try {
      contentType = new MagnetJsonRequestMarshaller().serializeRequest(jmethod, jmethod.getParams(),
          args, body);
    } catch (MobileException e) {
      throw new MobileRuntimeException("cannot marshal the arguments of " + urlKey, e);
    }
    ConnectionConfig config = mClient.getConnectionConfig();
    Log.d(TAG, "call " + urlKey + " -> " + config.getName() + " " + path);

    if (Call.class.isAssignableFrom(method.getReturnType())) {
      AsyncService.CallRequest request = new AsyncService.CallRequest(config.getName(),
          ConnectionService.Request.Method.POST, path, null, contentType, body.toByteArray(),
          jmethod.getReturnType(), jmethod.getReturnComponentTypes(), options);
      return AsyncService.getInstance(mClient.getAppContext()).submit(request);
    }
    return send(config, jmethod, path, contentType, body.toByteArray());
  }

  private Object send(ConnectionConfig config, RequestSchema.JMethod jmethod, String path,
      String contentType, byte[] body) {
    ConnectionService.Request request = config.getConnectionService().createRequest();
    request.setMethod(ConnectionService.Request.Method.POST);
    request.setPath(path);
    request.setContentType(contentType);
    request.setPayload(body, 0, body.length);
    ConnectionService.Response response = null;
    try {
      response = request.execute();
      byte[] payload = ByteArrayHelper.toByteArray(response.getPayload());
      if (response.getStatus() != ConnectionService.Response.Status.SUCCESS) {
        throw new CloudErrorParser().parseServerError(new String(payload, StandardCharsets.UTF_8));
      }
      return new MagnetResponseParser<Object>(jmethod.getReturnType(), jmethod.getReturnComponentTypes(),
          response.getContentType(), response.getContentTransferEncoding()).parseResponse(payload);
    } catch (IOException e) {
      throw new MobileRuntimeException("call to " + path + " failed", e);
    } catch (MobileException e) {
      throw new MobileRuntimeException("cannot parse the answer of " + path, e);
    } finally {
      if (response != null) {
        response.release();
      }
    }
  }
}
