package com.priraro.android.mms.settings;

import android.content.Context;
import android.content.res.Resources;

/**
 * The library's settings, read by name from the app's resources; a setting the app leaves out has
 * its default:
 * <ul>
 * <li>{@code integer/magnet_http_connect_timeout_millis}: HTTP connect timeout (30000)</li>
 * <li>{@code integer/magnet_http_read_timeout_millis}: HTTP read timeout (60000)</li>
 * <li>{@code string/magnet_project_name}: the app's project name ("Unknown")</li>
 * <li>{@code string/magnet_project_version}: the app's project version ("0")</li>
 * </ul>
 */
public final class MagnetDefaultSettings {
    static final String HTTP_CONNECT_TIMEOUT_MILLIS = "magnet_http_connect_timeout_millis";
    static final String HTTP_READ_TIMEOUT_MILLIS = "magnet_http_read_timeout_millis";
    static final String PROJECT_NAME = "magnet_project_name";
    static final String PROJECT_VERSION = "magnet_project_version";

    static final int DEFAULT_HTTP_CONNECT_TIMEOUT_MILLIS = 30000;
    static final int DEFAULT_HTTP_READ_TIMEOUT_MILLIS = 60000;
    static final String DEFAULT_PROJECT_NAME = "Unknown";
    static final String DEFAULT_PROJECT_VERSION = "0";

    private static MagnetDefaultSettings sInstance;

    private final Context mContext;
    private final int mHttpConnectTimeoutMillis;
    private final int mHttpReadTimeoutMillis;
    private final String mProjectName;
    private final String mProjectVersion;

    private MagnetDefaultSettings(Context context) {
        mContext = context;
        mHttpConnectTimeoutMillis = readInteger(HTTP_CONNECT_TIMEOUT_MILLIS,
                DEFAULT_HTTP_CONNECT_TIMEOUT_MILLIS);
        mHttpReadTimeoutMillis = readInteger(HTTP_READ_TIMEOUT_MILLIS, DEFAULT_HTTP_READ_TIMEOUT_MILLIS);
        mProjectName = readString(PROJECT_NAME, DEFAULT_PROJECT_NAME);
        mProjectVersion = readString(PROJECT_VERSION, DEFAULT_PROJECT_VERSION);
    }

    /**
     * Gives the settings of the app, read on first use.
     *
     * @param context a Context of the app
     * @return the settings of the app's application context
     */
    public static synchronized MagnetDefaultSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MagnetDefaultSettings(appContext);
        }
        return sInstance;
    }

    private int readInteger(String name, int defaultValue) {
        Resources res = mContext.getResources();
        int id = res.getIdentifier(name, "integer", mContext.getPackageName());
        return (id == 0) ? defaultValue : res.getInteger(id);
    }

    private String readString(String name, String defaultValue) {
        Resources res = mContext.getResources();
        int id = res.getIdentifier(name, "string", mContext.getPackageName());
        return (id == 0) ? defaultValue : res.getString(id);
    }

    /**
     * @return the HTTP connect timeout in milliseconds
     */
    public int getHttpConnectTimeoutMillis() {
        return mHttpConnectTimeoutMillis;
    }

    /**
     * @return the HTTP read timeout in milliseconds
     */
    public int getHttpReadTimeoutMillis() {
        return mHttpReadTimeoutMillis;
    }

    /**
     * @return the app's project name
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * @return the app's project version
     */
    public String getProjectVersion() {
        return mProjectVersion;
    }
}
