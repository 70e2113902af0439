package com.galnotra.sdk.common.constant;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static class BroadcastConstants {

        /**
         * The action of this app's own SDK broadcasts; null without a context.
         */
        public static String getRequiredAction(Context context) {
            if (context == null) {
                return null;
            }
            return context.getPackageName() + ".lilith.sdk.action.BROADCAST";
        }
    }

    public static class HttpsConstants {

        /**
         * Command id to the path it is posted to.
         */
        public static final Map<Integer, String> CMD_FILE_MAP;

        static {
            Map<Integer, String> map = new HashMap<>();
            map.put(325, "captcha/verify");
            CMD_FILE_MAP = Collections.unmodifiableMap(map);
        }
    }
}
