/*
 * Looks up Play Billing product details for the product ids keyed in a map of GoogleOrder entries
 * and reports the result to a BaseBillingUpdateListener. run builds one query from the map. The
 * asynchronous callback matches each returned ProductDetails back to its order through
 * GooglePayUtils, then picks a listener method by the from value. Failures with network or
 * service-unavailable codes resubmit the same task to the SDK's short-task executor, so the tries
 * counter carries across runs; every other failure goes straight to the listener. The static
 * helpers only shape the one-line store logs.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.context.SDKContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuerySkuDetailTask extends BaseTask{
    public static final String TAG = "QuerySkuDetailTask";
    private final SDKContext mSDKContext;
    /**
     * Keyed by product id. It supplies each product's type for the query and is read again in the
     * callback to find the order that a returned detail belongs to.
     */
    private final Map<String, GoogleOrder> mSkuItemMap;
    private final String mSkuType;
    private final List<Purchase> mPurchasesList;
    /**
     * Picks the success callback: 1 for purchase, 2 for item listing, 3 for a repeat query that
     * carries mPurchasesList. Any other value logs the query but calls no success method.
     */
    private int mFrom;
    /**
     * With tries starting at 0 and maxTries at 1, a retryable failure reruns the query at most
     * once, and the second failure reaches the listener.
     */
    private int maxTries = 1;
    private int tries;

    public  QuerySkuDetailTask(SDKContext sdkContext, BillingClient billingClient, String skuType, int from, Map<String, GoogleOrder> skuItemMap, List<Purchase> purchasesList, BaseBillingUpdateListener listener) {
        super(billingClient, listener);
        LLog.d(TAG, "init");
        this.mSDKContext = sdkContext;
        this.tries = 0;
        this.mSkuType = skuType;
        this.mFrom = from;
        this.mSkuItemMap = skuItemMap;
        this.mPurchasesList = purchasesList;
    }

    @Override
    public void run() {
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // An empty or null map still produces a query, just with an empty product list.
            Map<String, GoogleOrder> map = this.mSkuItemMap;
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, GoogleOrder> entry : this.mSkuItemMap.entrySet()) {
                    String productId = entry.getKey();
                    GoogleOrder order = entry.getValue();
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(order.getProductType()).build());
                }
            }
            // Checked before querying because every outcome is delivered through the listener;
            // without one the query is not sent.
            if (this.mListener == null) {
                LLog.re(TAG, "QuerySkuDetailTask mListener is null");
                return;
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // With no billing client nothing is queried and the listener is never called.
            if (this.mBillingClient != null) {
                this.mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> list = queryProductDetailsResult.getProductDetailsList();
                        // An OK result with no details falls to the failure branch, where the
                        // first unfetched product's status becomes the sub code.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                            logStore("STORE_CB src=google.query." + fromName() + " code=" + billingResult.getResponseCode() + " sub=" + " state=" + " order=" + " product=" + productIdsOf(list) + " msg=" + billingResult.getDebugMessage());
                            ArrayList<GoogleOrder> arrayList = new ArrayList<>();
                            Iterator<ProductDetails> it = list.iterator();
                            while (it.hasNext()) {
                                ProductDetails productDetails = it.next();
                                String productId = productDetails.getProductId();
                                String productType = productDetails.getProductType();
                                // Details whose ids are not in the map are logged and left out, so
                                // arrayList can end up shorter than list.
                                if (mSkuItemMap == null || !mSkuItemMap.containsKey(productId)) {
                                    LLog.re(QuerySkuDetailTask.TAG, "mSkuItemMap not contains this productId(" + productId + ")or mSkuItemMap is null = " + (mSkuItemMap == null ? "True" : "False"));
                                } else {
                                    GoogleOrder googleOrder = mSkuItemMap.get(productId);
                                    if (googleOrder != null) {
                                        // Passes skuType, from, the id, the type and both objects
                                        // to GooglePayUtils together with arrayList, which the
                                        // dispatch below hands to the listener.
                                        GooglePayUtils.updateGoogleDetailList(mSkuType, mFrom, productId, productType, googleOrder, productDetails, arrayList);
                                    } else {
                                        LLog.re(QuerySkuDetailTask.TAG, "mSkuItemMap productId(" + productId + ")value is null");
                                    }
                                }
                            }
                            // The purchase flow takes one product: the first collected order, or
                            // null when none matched, is sent along with the raw details list.
                            if (mFrom == 1) {
                                if (!arrayList.isEmpty()) {
                                    mListener.onPurchaseQueryProductDetailSuccess(arrayList.get(0), list);
                                } else {
                                    mListener.onPurchaseQueryProductDetailSuccess(null, list);
                                }
                            }
                            if (mFrom == 2) {
                                mListener.onQueryProductsDetailSuccess(mFrom, arrayList, list);
                            }
                            if (mFrom == 3) {
                                mListener.onQueryAgainProductSuccess(mSkuType, arrayList, mPurchasesList);
                            }
                        } else {
                            List<UnfetchedProduct> unfetchedProductList = queryProductDetailsResult.getUnfetchedProductList();
                            // Non-OK codes pass through unchanged, so for every retryable failure
                            // the logged sub equals the code.
                            int resolveStoreErrorCode = resolveStoreErrorCode(billingResult.getResponseCode(), unfetchedProductList);
                            logStore("STORE_CB src=google.query." + fromName() + " code=" + billingResult.getResponseCode() + " sub=" + resolveStoreErrorCode + " state=" + " order=" + " product=" + describeUnfetched(unfetchedProductList) + " msg=" + billingResult.getDebugMessage());
                            // These are the only codes retried, and every other code fails at once.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR
                                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                // A null SDK context leaves no executor to retry on, so the
                                // failure is reported even on the first try.
                                if (tries >= maxTries || mSDKContext == null) {
                                    mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage(), resolveStoreErrorCode);
                                } else {
                                    LLog.d(QuerySkuDetailTask.TAG, "retry");
                                    // Resubmits this same instance, so the rerun rebuilds the
                                    // params from the map and shares tries and maxTries with this
                                    // call.
                                    mSDKContext.getThreadManager().getShortTaskExecutor().execute(QuerySkuDetailTask.this);
                                    tries++;
                                }
                            } else {
                                mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage(), resolveStoreErrorCode);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown while building or sending the query are only logged, and the
            // listener hears nothing in that case.
            LLog.e(TAG, "QuerySkuDetailTask run error ", e);
        }
    }

    /**
     * Swallows any Throwable so that a logging failure cannot break the billing callback that
     * calls it.
     */
    private static void logStore(String message) {
        try {
            LLog.i(TAG, message);
        } catch (Throwable unused) {
        }
    }

    /**
     * Example: (6, anything) returns 6; (0, null, empty, or a list whose first element is null)
     * returns 0; (0, [p:3]) returns 3. Only the first unfetched product is consulted.
     */
    public static int resolveStoreErrorCode(int responseCode, List<UnfetchedProduct> list) {
        if (responseCode != 0) {
            return responseCode;
        }
        if (list == null || list.isEmpty() || list.get(0) == null) {
            return 0;
        }
        return list.get(0).getStatusCode();
    }

    /**
     * Maps from to a log label: 1 is purchase, 2 is item, 3 is again, and any other value is its
     * number, so 7 gives "7".
     */
    private String fromName() {
        int from = this.mFrom;
        if (from == 1) {
            return "purchase";
        }
        if (from == 2) {
            return "item";
        }
        return from != 3 ? String.valueOf(from) : "again";
    }

    /**
     * Each id is followed by a space, so ids a and b give "[a b ]" and an empty list gives "[]".
     */
    private static String productIdsOf(List<ProductDetails> list) {
        StringBuilder sb = new StringBuilder("[");
        Iterator<ProductDetails> it = list.iterator();
        while (it.hasNext()) {
            sb.append(it.next().getProductId()).append(' ');
        }
        return sb.append(']').toString();
    }

    /**
     * Renders id:status pairs, for example "[a:3 b:4 ]". Null entries are skipped, and a null or
     * empty list gives "[]".
     */
    private static String describeUnfetched(List<UnfetchedProduct> list) {
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        Iterator<UnfetchedProduct> it = list.iterator();
        while (it.hasNext()) {
            UnfetchedProduct unfetchedProduct = it.next();
            if (unfetchedProduct != null) {
                sb.append(unfetchedProduct.getProductId()).append(':').append(unfetchedProduct.getStatusCode()).append(' ');
            }
        }
        return sb.append(']').toString();
    }
}
