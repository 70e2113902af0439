/*
 * Formats purchase-flow events into log and trace lines through LLog: acknowledged and pending
 * order lists, query and pay requests, and a cache of GoogleOrder entries keyed by product id.
 * Each method wraps its work in a try/catch for Exception and logs the error there, so callers
 * never get an exception from reporting. The three TAG constants are the type values that
 * reportPurchasePoint compares against.
 */
package com.galnotra.sdk.base.strategy.pay.google.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportPointHelper {
    public static final String TAG_ACKED_ORDERS = "acked_orders";
    public static final String TAG_ACK_ORDER_FAILED = "ack_order_failed";
    public static final String TAG_NEED_ACK_ORDERS = "need_ack_orders";

    /**
     * For type TAG_ACKED_ORDERS the orders are split on getLilithOrderStatus() == 0. For example,
     * statuses 0, 0 and 5 give count 3, success_count 2 and one entry in failed_orders. Any other
     * type serializes the whole list under orders. A null type throws on contentEquals and ends up
     * in the catch.
     */
    public static void reportPurchasePoint(String type, List<GoogleOrder> successOrders) {
        try {
            if (GooglePayUtils.isNotEmpty(successOrders)) {
                Map<String, Object> extMap = new HashMap<>();
                extMap.put("count", String.valueOf(successOrders.size()));

                if (type.contentEquals(TAG_ACKED_ORDERS)) {
                    int success_count = 0;
                    JsonArray success_orders = new JsonArray();
                    JsonArray failed_orders = new JsonArray();
                    for (GoogleOrder order : successOrders) {
                        JsonObject orderJson = GooglePayUtils.getGoogleOrderJsonObject(order);
                        if (order.getLilithOrderStatus() == 0) {
                            success_count++;
                            success_orders.add(orderJson);
                        } else {
                            failed_orders.add(orderJson);
                        }
                    }
                    extMap.put("success_count", String.valueOf(success_count));
                    extMap.put("success_orders", success_orders.toString());
                    extMap.put("failed_orders", failed_orders.toString());
                } else {
                    extMap.put("orders", GooglePayUtils.getOrderListJsonArray(successOrders));
                }

                LLog.d("AliLogTrackInteriorManager reportPurchasePoint >> ", extMap.toString());
            }
        } catch (Exception e) {
            LLog.e("reportConsumePoint", e.toString());
        }
    }
    public static void reportPurchaseFailedPoint(String type, int errorCode, String errorInfo) {
        try {
            if (TextUtils.isEmpty(errorInfo)) {
                Map<String, String> extMap = new HashMap<>();
                extMap.put("error_info", errorInfo);
                extMap.put("error_code", String.valueOf(errorCode));
            }
        } catch (Exception e) {
            LLog.e("purchaseFailedPoint", e.toString());
        }
    }


    /**
     * A null array prints as null. Otherwise Arrays.asList gives the bracketed form, for example
     * [a, b].
     */
    public static void reportQueryItems(String tag, String skuType, String[] productIds){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("skuType=");
            sb.append(skuType);
            sb.append(" productIds=");
            sb.append(productIds == null ? "null" : Arrays.asList(productIds));
            LLog.reportTraceLog(tag, "queryItems start >> " + sb.toString());

        } catch (Exception e) {
            LLog.re(tag, "google_pay_manager_query_items_v5 fail", e);
        }

    }


    /**
     * Successes go to the trace log and failures to the re log, both with the same fields. An
     * empty or null skuType or error prints as null, and responseCode appears under the mCmd
     * label.
     */
    public static void reportPayRequest(String tag, String skuType, boolean isSuccess, int responseCode, int fromType, int payScene, String error){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("skuType=");
            sb.append(TextUtils.isEmpty(skuType)? "null" : skuType);
            sb.append(" from=");
            sb.append(fromType);
            sb.append(" payType=");
            sb.append(payScene);
            sb.append(" mCmd=");
            sb.append(responseCode);
            sb.append(" response=");
            sb.append(TextUtils.isEmpty(error)? "null" : error);
            if (isSuccess) {
                LLog.reportTraceLog(tag, "pay_request_success >> " + sb.toString());
            } else {
                LLog.re(tag, "pay_request_failed >> " + sb.toString());
            }
        } catch (Exception e) {
            LLog.re(tag, "pay_request thread fail", e);
        }
    }


    /**
     * A null or empty cache logs nothing. The builder is shared across entries and logged once per
     * entry, so with two entries the first line holds the size and the first entry, and the second
     * line holds both entries.
     */
    public static void reportOOAPCache(String tag, Map<String, GoogleOrder> ooapCache){
        try {
            if (ooapCache != null && !ooapCache.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(" ooap cache size=");
                sb.append(ooapCache.size());
                for (Map.Entry<String, GoogleOrder> entry : ooapCache.entrySet()) {
                        String productId = entry.getKey();
                        GoogleOrder ooapGoogleOrder= entry.getValue();
                        sb.append(" productId= ");
                        sb.append(TextUtils.isEmpty(productId) ? "null" : productId);
                        if (ooapGoogleOrder != null) {
                            // The order is appended through its string form and only when the
                            // value is non-null; a null value leaves just the product id.
                            sb.append(" 缓存的ooap商品 order= " );
                            sb.append(ooapGoogleOrder);
                        }
                    LLog.reportTraceLog(tag, "reportOOAPCache start >> " + sb.toString());
                }
            }
        } catch (Exception e) {
            LLog.re(tag, "reportOOAPCache fail", e);
        }

    }
}
