package com.priraro.android.mms.async;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priraro.android.mms.utils.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the reliable calls' requests and of the cached results by request hash, and
 * holder of the {@link PersistQueue} of each queue name. A request's row keeps its state and
 * request time in columns (which {@link #updateRequestById} changes) and the whole
 * {@link AsyncService.CallRequest} serialized.
 */
class AsyncPersister extends SQLiteOpenHelper {

  private static final String TAG = "AsyncPersister";
  private static final String DB_NAME = "priraro_async_calls.db";
  private static final int DB_VERSION = 1;

  private static final String T_REQUESTS = "requests";
  private static final String T_CACHE = "cache";
  private static final String[] PENDING = { "INIT", "QUEUED", "EXECUTING" };
  private static final String[] NOT_RUNNING = { "INIT", "QUEUED" };
  private static final String[] DONE = { "SUCCESS", "FAILED", "CANCELLED", "TIMEDOUT" };
  private static final String[] REQUEST_COLS = { "_id", "state", "requestTime", "request" };

  private static AsyncPersister sInstance;

  private final Context mContext;

  /**
   * A cached result: the response body, its content type and transfer encoding, and the time it
   * was received.
   */
  static class CachedData {
    final String contentType;
    final String transferEncoding;
    final byte[] data;
    final long time;

    CachedData(String contentType, String transferEncoding, byte[] data, long time) {
      this.contentType = contentType;
      this.transferEncoding = transferEncoding;
      this.data = data;
      this.time = time;
    }
  }

  private AsyncPersister(Context appContext) {
    super(appContext, DB_NAME, null, DB_VERSION);
    mContext = appContext;
  }

  /**
   * Get the persister of the app.
   * @param context a context of the app.
   * @return the persister.
   */
  static synchronized AsyncPersister getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new AsyncPersister(appContext);
    }
    return sInstance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + T_REQUESTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "correlationId TEXT UNIQUE NOT NULL, queueName TEXT, token TEXT, state TEXT, "
        + "requestTime INTEGER, request BLOB)");
    db.execSQL("CREATE TABLE " + T_CACHE + " (hash TEXT PRIMARY KEY, contentType TEXT, "
        + "transferEncoding TEXT, time INTEGER, data BLOB)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Store a new request in a queue.
   * @return the row id of the request.
   */
  long addRequest(String queueName, AsyncService.CallRequest rqt) {
    ContentValues values = new ContentValues();
    values.put("correlationId", rqt.correlationId);
    values.put("queueName", queueName);
    values.put("token", rqt.options.mToken);
    values.put("state", rqt.state.toString());
    values.put("requestTime", rqt.requestTime);
    values.put("request", serialize(rqt));
    return getWritableDatabase().insertOrThrow(T_REQUESTS, null, values);
  }

  /**
   * Update columns (state, requestTime) of a request.
   * @return true if the request was found.
   */
  boolean updateRequestById(String id, ContentValues values) {
    return getWritableDatabase().update(T_REQUESTS, values, "correlationId=?",
        new String[] { id }) > 0;
  }

  /**
   * Get the pending requests of a queue, in the order they were added.
   */
  List<AsyncService.CallRequest> getPendingRequestsByQueue(String queueName) {
    return queryRequests("queueName=?", new String[] { queueName }, PENDING);
  }

  AsyncService.CallRequest getRequestById(String id) {
    return first(queryRequests("correlationId=?", new String[] { id }, null));
  }

  AsyncService.CallRequest getPendingRequestById(String id) {
    return first(queryRequests("correlationId=?", new String[] { id }, PENDING));
  }

  AsyncService.CallRequest getPendingRequestByToken(String token) {
    return first(queryRequests("token=?", new String[] { token }, PENDING));
  }

  /**
   * Names of the queues that have pending requests.
   */
  List<String> getQueueNamesWithPendingRequests() {
    List<String> names = new ArrayList<String>();
    Cursor c = getReadableDatabase().query(true, T_REQUESTS, new String[] { "queueName" },
        inStates(null, PENDING), PENDING, null, null, null, null);
    try {
      while (c.moveToNext()) {
        names.add(c.getString(0));
      }
    } finally {
      c.close();
    }
    return names;
  }

  long getNumberPendingRequests() {
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), T_REQUESTS, inStates(null, PENDING),
        PENDING);
  }

  /**
   * Remove a pending request; an EXECUTING one only if mayInterruptIfRunning.
   */
  boolean removePendingRequestById(String id, boolean mayInterruptIfRunning) {
    return delete("correlationId=?", new String[] { id },
        mayInterruptIfRunning ? PENDING : NOT_RUNNING) > 0;
  }

  boolean removeDoneRequestById(String id) {
    return delete("correlationId=?", new String[] { id }, DONE) > 0;
  }

  boolean removeRequestById(String id) {
    return delete("correlationId=?", new String[] { id }, null) > 0;
  }

  int disposeAllDoneCalls() {
    return delete(null, null, DONE);
  }

  int cancelAllPendingCalls() {
    return delete(null, null, PENDING);
  }

  int cancelAllPendingCalls(String queueName) {
    return delete("queueName=?", new String[] { queueName }, PENDING);
  }

  /**
   * Get the cached result of the requests of a hash.
   * @return the result; null if none.
   */
  CachedData getCacheByRequestHash(String hash) {
    Cursor c = getReadableDatabase().query(T_CACHE,
        new String[] { "contentType", "transferEncoding", "time", "data" }, "hash=?",
        new String[] { hash }, null, null, null);
    try {
      return c.moveToFirst()
          ? new CachedData(c.getString(0), c.getString(1), c.getBlob(3), c.getLong(2)) : null;
    } finally {
      c.close();
    }
  }

  /**
   * Store (or replace) the cached result of the requests of a hash.
   */
  void putCache(String hash, CachedData cached) {
    ContentValues values = new ContentValues();
    values.put("hash", hash);
    values.put("contentType", cached.contentType);
    values.put("transferEncoding", cached.transferEncoding);
    values.put("time", cached.time);
    values.put("data", cached.data);
    getWritableDatabase().insertWithOnConflict(T_CACHE, null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Get the queue of a name, run by a queue manager.
   */
  PersistQueue getQueue(String queueName, PersistQueueManager queueMgr) {
    return new PersistQueue(queueName, queueMgr);
  }

  private int delete(String where, String[] args, String[] states) {
    return getWritableDatabase().delete(T_REQUESTS, inStates(where, states),
        concat(args, states));
  }

  /**
   * The where clause and, if states is not null, "state IN (?, ...)" for them.
   */
  private static String inStates(String where, String[] states) {
    if (states == null) {
      return where;
    }
    StringBuilder sb = new StringBuilder((where == null) ? "" : where + " AND ");
    sb.append("state IN (");
    for (int i = 0; i < states.length; i++) {
      sb.append((i == 0) ? "?" : ", ?");
    }
    return sb.append(')').toString();
  }

  private static String[] concat(String[] args, String[] states) {
    if (args == null || states == null) {
      return (args == null) ? states : args;
    }
    String[] all = new String[args.length + states.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(states, 0, all, args.length, states.length);
    return all;
  }

  private List<AsyncService.CallRequest> queryRequests(String where, String[] args,
      String[] states) {
    List<AsyncService.CallRequest> list = new ArrayList<AsyncService.CallRequest>();
    Cursor c = getReadableDatabase().query(T_REQUESTS, REQUEST_COLS, inStates(where, states),
        concat(args, states), null, null, "_id");
    try {
      while (c.moveToNext()) {
        AsyncService.CallRequest rqt = deserialize(c.getBlob(3));
        if (rqt != null) {
          rqt.reqId = c.getLong(0);
          rqt.state = Call.State.valueOf(c.getString(1));
          rqt.requestTime = c.getLong(2);
          list.add(rqt);
        }
      }
    } finally {
      c.close();
    }
    return list;
  }

  private static AsyncService.CallRequest first(List<AsyncService.CallRequest> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  private static byte[] serialize(AsyncService.CallRequest rqt) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(rqt);
      oos.close();
      return bos.toByteArray();
    } catch (IOException e) {
      throw new IllegalArgumentException("Request is not serializable: " + rqt, e);
    }
  }

  private static AsyncService.CallRequest deserialize(byte[] data) {
    try {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
      try {
        return (AsyncService.CallRequest) ois.readObject();
      } finally {
        ois.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "Unable to read a stored request", e);
      return null;
    }
  }
}
