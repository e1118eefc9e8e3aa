package com.priraro.android.mms.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;

/**
 * Builds the Gson that marshals plain objects (those of no registered ObjectFactory).
 */
public class MagnetGsonFactory {

    private MagnetGsonFactory() {
    }

    /**
     * @param factories type adapter factories to register, e.g. a marshaller's
     *     {@link MagnetTypeAdapterFactory}
     * @return a new Gson with the given factories registered
     */
    public static Gson createMagnetGson(TypeAdapterFactory... factories) {
        GsonBuilder gb = new GsonBuilder();
        for (TypeAdapterFactory factory : factories) {
            gb.registerTypeAdapterFactory(factory);
        }
        return gb.create();
    }
}
