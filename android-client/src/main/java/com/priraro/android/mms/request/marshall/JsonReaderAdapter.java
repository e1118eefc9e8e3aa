package com.priraro.android.mms.request.marshall;

/**
 * Reads a JSON document token by token, as {@link GsonStreamReader} does.
 */
public interface JsonReaderAdapter {
}
