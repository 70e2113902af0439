package com.galnotra.sdk.common.constant;

import com.galnotra.sdk.base.config.SDKConfig;

public class ServerConstants {

    /**
     * The server port from the app's settings, 443 when unset.
     */
    public static int getPort() {
        return SDKConfig.INSTANCE.getReadOnlyConfigBundle().getInt("lilith_sdk_server_port", 443);
    }
}
