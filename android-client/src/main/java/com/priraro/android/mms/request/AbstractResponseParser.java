package com.priraro.android.mms.request;

import android.text.TextUtils;

import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.request.marshall.SimpleParamHelper;
import com.priraro.android.model.core.ObjectRefWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Turns a response body (byte array, file or stream) into an instance of the expected type. A
 * void type gives null without reading; the body is Base64-decoded first when
 * {@link #doBase64Decode()} says so, and the decoded stream goes to
 * {@link #parseDecodedResponse(InputStream)}.
 *
 * @param <T> the type of the result
 */
public abstract class AbstractResponseParser<T> {

    /**
     * The content type of the response; "application/json" when none is given.
     */
    protected final String contentType;
    /**
     * The encoding of the response ("base64" or "none"); "none" when none is given.
     */
    protected final String encodingType;
    /**
     * The expected type.
     */
    protected final Class<?> responseType;
    /**
     * The class the body is parsed as: the first component type of a collection or
     * ObjectRefWrapper type that has component types, otherwise the expected type.
     */
    protected final Class<?> actualResponseType;

    /**
     * A parser of a JSON body that is not encoded.
     *
     * @param objectType the expected type
     */
    public AbstractResponseParser(Class<?> objectType) {
        this(objectType, null, null, null);
    }

    /**
     * @param objectType the expected type
     * @param contentType the content type of the response; empty means JSON
     * @param encodingType the encoding of the response; empty means "none"
     */
    public AbstractResponseParser(Class<?> objectType, String contentType, String encodingType) {
        this(objectType, null, contentType, encodingType);
    }

    /**
     * @param objectType the expected type
     * @param objectComponentTypes the component types of a collection or ObjectRefWrapper type;
     *            only the first is used
     * @param contentType the content type of the response; empty means JSON
     * @param encodingType the encoding of the response; empty means "none"
     */
    public AbstractResponseParser(Class<?> objectType, Type[] objectComponentTypes, String contentType,
            String encodingType) {
        this.responseType = objectType;
        this.contentType = TextUtils.isEmpty(contentType) ? "application/json" : contentType;
        this.encodingType = TextUtils.isEmpty(encodingType) ? "none" : encodingType;
        if (objectType != null && (SimpleParamHelper.isCollectionClass(objectType) || ObjectRefWrapper.class.equals(objectType))
                && objectComponentTypes != null && objectComponentTypes.length > 0) {
            this.actualResponseType = Class.class.cast(objectComponentTypes[0]);
        } else {
            this.actualResponseType = objectType;
        }
    }

    /**
     * Parses a response body held in memory.
     *
     * @param responseArray the body
     * @return the result; null for a void type or a null body
     * @throws MobileException if the body cannot be parsed as the expected type
     */
    public T parseResponse(byte[] responseArray) throws MobileException {
        if (isVoid() || responseArray == null) {
            return null;
        }
        return parseResponse(new ByteArrayInputStream(responseArray));
    }

    /**
     * Parses a response body held in a file.
     *
     * @param responseFile the file holding the body
     * @return the result; null for a void type or a null file
     * @throws MobileException if the body cannot be parsed as the expected type
     * @throws IOException if the file cannot be opened
     */
    public T parseResponse(File responseFile) throws MobileException, IOException {
        if (isVoid() || responseFile == null) {
            return null;
        }
        return parseResponse(new BufferedInputStream(new FileInputStream(responseFile)));
    }

    /**
     * Parses a response body read from a stream. The stream is closed once parsed, unless null is
     * returned early.
     *
     * @param responseIs the body
     * @return the result; null for a void type or a null stream
     * @throws MobileException if the body cannot be parsed as the expected type
     */
    public T parseResponse(InputStream responseIs) throws MobileException {
        if (isVoid() || responseIs == null) {
            return null;
        }
        InputStream decodedIs = doBase64Decode() ? ByteArrayHelper.getBase64InputStream(responseIs) : responseIs;
        return parseDecodedResponse(decodedIs);
    }

    /**
     * Parses the decoded body as the expected type, and closes the stream.
     *
     * @param responseIs the decoded body
     * @return the result
     * @throws MobileException if the body cannot be parsed as the expected type
     */
    protected abstract T parseDecodedResponse(InputStream responseIs) throws MobileException;

    /**
     * Whether the body is Base64: always with the "base64" encoding, and for a byte[] or Byte[]
     * type with a "text/plain" content type.
     *
     * @return whether the body is decoded before parsing
     */
    protected boolean doBase64Decode() {
        return "base64".equals(encodingType)
                || ((byte[].class.equals(responseType) || Byte[].class.equals(responseType))
                        && contentType.startsWith("text/plain"));
    }

    private boolean isVoid() {
        return responseType == null || void.class.equals(responseType) || Void.class.equals(responseType);
    }
}
