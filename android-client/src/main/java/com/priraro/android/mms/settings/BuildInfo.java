package com.priraro.android.mms.settings;

public final class BuildInfo {
    /**
     * Constant string, so same-package readers compile its value in; rebuild them after changing.
     */
    static final String SDK_VERSION = "2.3.0_RC2";

    /**
     * Get the SDK version.
     *
     * @return The current SDK version.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

}
