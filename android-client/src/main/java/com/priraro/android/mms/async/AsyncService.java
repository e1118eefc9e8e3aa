package com.priraro.android.mms.async;

import android.content.Context;

import com.priraro.android.mms.connection.ConnectionService;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Entry point of the reliable calls.
 * <p>
 * To make a reliable call, build a {@link CallRequest} with the prepared HTTP request and the
 * call's {@link ReliableCallOptions}, and submit it:
 * <pre>
 * CallRequest rqt = new CallRequest("myWebService", Method.POST, "myController/myMethod",
 *     headers, "application/json", body, MyResult.class, null, options);
 * Call&lt;MyResult&gt; call = AsyncService.getInstance(context).submit(rqt);
 * MyResult result = call.get();
 * </pre>
 * The request is persisted in its queue (the options' queue name) and run there in order, also
 * after an app restart, until it ends. {@link #run()} runs the queues that have pending calls;
 * {@link AsyncIntentService} does it for an {@link AsyncIntentService#ACTION_RUN_ASYNC} intent.
 */
public class AsyncService {

  private static AsyncService sInstance;

  private final Context mContext;

  private AsyncService(Context appContext) {
    mContext = appContext;
  }

  /**
   * Get the instance of the app.
   * @param context a context of the app.
   * @return the instance.
   */
  public static synchronized AsyncService getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new AsyncService(appContext);
    }
    return sInstance;
  }

  /**
   * Submit a reliable call: evaluate its {@link Call.When#SUBMIT} tags, persist it in the queue
   * of its options and run that queue.
   * @param rqt the request.
   * @param <T> type of the result.
   * @return the call.
   */
  @SuppressWarnings("unchecked")
  public <T> Call<T> submit(CallRequest rqt) {
    rqt.tags = rqt.options.evalTags(mContext, Call.When.SUBMIT);
    PersistQueueManager queueMgr = AsyncManager.getInstance(mContext).getQueueManager();
    return (Call<T>) queueMgr.enqueue(((ReliableCallOptions) rqt.options).mQueueName, rqt);
  }

  /**
   * Run every queue that has pending calls; the same as {@link CallManager#run()}.
   */
  public void run() {
    CallManager.getInstance(mContext).run();
  }

  /**
   * The persisted record of one reliable call: its ids, state and options, and the prepared HTTP
   * request with the connection it goes through and the type of its result.
   */
  public static class CallRequest implements Serializable {

    private static final long serialVersionUID = -2716344907511946410L;

    /** Id of the call, unique among all calls. */
    String correlationId;
    /** Row id in the persistent store. */
    long reqId;
    /** State of the call. */
    Call.State state;
    /** Time the call was submitted, in ms. */
    long requestTime;
    /** Options of the call. */
    Options options;

    /** Name of the connection config the request goes through. */
    String connectionName;
    /** Path of the request, relative to the connection's URI. */
    String path;
    /** HTTP method. */
    ConnectionService.Request.Method method;
    /** Headers of the request. */
    HashMap<String, String> headers;
    /** Content type of the body, or null. */
    String contentType;
    /** Body, or null. */
    byte[] body;
    /** Class of the result. */
    Class<?> resultType;
    /** Component classes of the result (e.g. the element class of a List), or null. */
    Class<?>[] resultComponentTypes;
    /** Values of the tags evaluated when the call was submitted, sent as headers. */
    HashMap<String, String> tags;

    /**
     * A new call in state INIT, with a new correlation id and the current time as request time.
     * @param connectionName name of the connection config the request goes through.
     * @param method HTTP method.
     * @param path path relative to the connection's URI.
     * @param headers headers, or null.
     * @param contentType content type of the body, or null.
     * @param body body, or null.
     * @param resultType class of the result.
     * @param resultComponentTypes component classes of the result (a collection's element), or
     *     null.
     * @param options options; null for the defaults.
     */
    public CallRequest(String connectionName, ConnectionService.Request.Method method,
        String path, HashMap<String, String> headers, String contentType, byte[] body,
        Class<?> resultType, Class<?>[] resultComponentTypes, ReliableCallOptions options) {
      this.correlationId = UUID.randomUUID().toString();
      this.state = Call.State.INIT;
      this.requestTime = System.currentTimeMillis();
      this.options = (options == null) ? new ReliableCallOptions() : options;
      this.connectionName = connectionName;
      this.method = method;
      this.path = path;
      this.headers = (headers == null) ? new HashMap<String, String>() : headers;
      this.contentType = contentType;
      this.body = body;
      this.resultType = resultType;
      this.resultComponentTypes = resultComponentTypes;
    }

    /**
     * Hash of the request (connection, method, path, headers, content type and body), without
     * the call's ids, state and tags: equal requests have equal hashes and share a cached result.
     * @return the hash in hex.
     */
    public String computeHash() {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        update(md, connectionName);
        update(md, String.valueOf(method));
        update(md, path);
        for (Map.Entry<String, String> hdr : new TreeMap<String, String>(headers).entrySet()) {
          update(md, hdr.getKey());
          update(md, hdr.getValue());
        }
        update(md, contentType);
        if (body != null) {
          md.update(body);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
          sb.append(String.format("%02x", b));
        }
        return sb.toString();
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }

    private static void update(MessageDigest md, String s) {
      md.update(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
      md.update((byte) 0);
    }

    public String toString() {
      return "[id=" + correlationId + ", state=" + state + ", " + method + " " + path
          + ", conn=" + connectionName + "]";
    }
  }
}
