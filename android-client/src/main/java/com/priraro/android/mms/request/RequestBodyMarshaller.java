package com.priraro.android.mms.request;

import com.priraro.android.mms.controller.RequestSchema;
import com.priraro.android.mms.exception.MobileException;

import java.io.OutputStream;

/**
 * Writes the body of a controller method's request from the method's arguments.
 */
public interface RequestBodyMarshaller {

    /**
     * Writes the arguments as the request body.
     *
     * @param schema the method being called
     * @param params the method's parameters, matched to args by index
     * @param args the arguments of the call
     * @param requestOs the stream the body is written to
     * @return the content type of the body written
     * @throws MobileException if the arguments cannot be written
     */
    String serializeRequest(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] args,
            OutputStream requestOs) throws MobileException;
}
