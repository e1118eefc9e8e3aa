package com.priraro.android.mms.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds the Gson that marshals plain objects (those of no registered ObjectFactory).
 */
public class MagnetGsonFactory {
    /**
     * Registered in every Gson built here, so a class added to it with
     * {@link MagnetTypeAdapterFactory#addMagnetTypeMap(Class, String)} is written as its type name.
     */
    private static final MagnetTypeAdapterFactory TYPE_ADAPTER_FACTORY = new MagnetTypeAdapterFactory();

    private MagnetGsonFactory() {
    }

    /**
     * @return the type adapter factory shared by the Gson instances built here
     */
    public static MagnetTypeAdapterFactory getMagnetTypeAdapterFactory() {
        return TYPE_ADAPTER_FACTORY;
    }

    /**
     * @return a new Gson with the shared {@link MagnetTypeAdapterFactory} registered
     */
    public static Gson createMagnetGson() {
        return new GsonBuilder().registerTypeAdapterFactory(TYPE_ADAPTER_FACTORY).create();
    }
}
