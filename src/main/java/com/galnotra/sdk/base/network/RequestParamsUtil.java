/*
 * Turns a map of request parameters into the application/x-www-form-urlencoded body that
 * HttpsEngine posts.
 */
package com.galnotra.sdk.base.network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RequestParamsUtil {

    /**
     * The form-encoded body of the given parameters. Parameters without a value are left out.
     */
    public static String buildRequestParams(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null keys and null values are both dropped. For example, {a=1, b=null, c="x y"}
            // becomes a=1&c=x+y, with the space encoded as a plus sign.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // The ampersand goes only before the second and later kept pairs, so skipped entries
            // leave no stray separator. Pair order is the map's iteration order.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString();
    }
}
