/*
 * Wraps a Google Play BillingClient for one-time in-app products and reports each result through a
 * Promise. Every public query goes through ensureConnection, which runs the work at once on a
 * ready client, or first builds and connects a new client. getItems caches the returned SkuDetails
 * in skus, and buyItem looks the product up there, so getItems must have returned a product before
 * buyItem can buy it. A purchase's outcome arrives later in onPurchasesUpdated. That method
 * settles the promises that BillingUtils holds under the PROMISE_BUY_ITEM key, not the promise
 * passed to buyItem directly.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPManager implements PurchasesUpdatedListener {

    private final String TAG = "IAPManager";
    /**
     * Used both to build the BillingClient and to host the purchase screen; buyItem refuses to
     * start when it is null.
     */
    private Activity activity;
    /**
     * Null until the first ensureConnection, which replaces it with a new client whenever the
     * current one is not ready. acknowledgePurchase calls it without a connection check, so a
     * connected client must already exist before that call.
     */
    private BillingClient billingClient;
    private HashMap promises;
    /**
     * Grows across getItems calls and is never cleared here; getSkuDetails searches it in order by
     * product id.
     */
    private List<SkuDetails> skus;

    public IAPManager(Activity activity) {
        promises = new HashMap<>();
        this.activity = activity;
        skus = new ArrayList<SkuDetails>();
    }


    /**
     * Only ends the connection and keeps the cached skus and the client reference. Because an
     * ended client no longer reports ready, a later call reconnects through ensureConnection.
     */
    public void destroy() {
        endConnection();
    }

    public void endConnection() {
        if (billingClient != null) {
            // Errors from ending the connection are logged and swallowed, so teardown never throws
            // to the caller.
            try {
                billingClient.endConnection();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void sendEvent(String eventName, JSONObject params) {
    }

    // Runs the callback once the billing client is connected, connecting a new client if needed
    private void ensureConnection(final Promise promise, final Runnable callback) {
        // With a connected client the work runs synchronously on the caller's thread; otherwise it
        // runs later from the setup listener below.
        if (billingClient != null && billingClient.isReady()) {
            callback.run();
            return;
        }

        BillingClientStateListener listener = new BillingClientStateListener() {

            // Makes sure the callback or the rejection happens at most once, even if setup reports
            // more than once for this connection attempt.
            private boolean bSetupCallbackConsumed = false;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (bSetupCallbackConsumed) {
                    return;
                }
                bSetupCallbackConsumed = true;
                // On OK the deferred work runs. Any other code becomes a purchase-error event and
                // rejects the caller's promise, and the work is never run.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.run();
                } else {
                    JSONObject error = new JSONObject();
                    try {
                        error.put("responseCode", billingResult.getResponseCode());
                        error.put("debugMessage", billingResult.getDebugMessage());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    sendEvent("purchase-error", error);
                    BillingUtils.getInstance().rejectPromiseWithBillingError(promise, billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing client disconnected");
            }
        };

        try {
            // setListener(this) routes purchase results to onPurchasesUpdated. If building or
            // connecting throws, the promise is rejected with E_NOT_PREPARED and the work never
            // runs.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(listener);
        } catch (Exception e) {
            promise.reject("E_NOT_PREPARED", e.getMessage(), e);
        }
    }

    /**
     * Queries the store for the given ids as in-app products and resolves the promise with a
     * JSONArray holding one object per product returned. The order and count of that array follow
     * skuDetails, not skuArr.
     */
    public void getItems(final String[] skuArr, final Promise promise) {
        ensureConnection(promise, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skuList = new ArrayList<String>();
                for (int i = 0; i < skuArr.length; i++) {
                    skuList.add(skuArr[i]);
                }

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {

                        Log.d(TAG, "responseCode: " + billingResult.getResponseCode());

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            BillingUtils.getInstance().rejectPromiseWithBillingError(promise, billingResult.getResponseCode());
                            return;
                        }

                        // Remember the fetched details so buyItem can find them
                        {
                            for (SkuDetails skuDetail : skuDetails) {
                                // contains uses SkuDetails.equals, so identical details fetched
                                // again are skipped; getSkuDetails returns the earliest matching
                                // entry.
                                if (!skus.contains(skuDetail)) {
                                    skus.add(skuDetail);
                                }
                            }
                        }

                        JSONArray items = new JSONArray();
                        {
                            for (SkuDetails skuDetail : skuDetails) {

                                JSONObject item = new JSONObject();
                                // If a put throws, the error is logged and the partly filled
                                // object is still added to the array.
                                try {
                                    item.put("productId", skuDetail.getSku());
                                    // Micros are divided by one million as a float, so 1990000
                                    // micros becomes 1.99. originalPrice below uses the same
                                    // conversion.
                                    item.put("price", skuDetail.getPriceAmountMicros() / 1000000f);
                                    item.put("currency", skuDetail.getPriceCurrencyCode());
                                    item.put("type", skuDetail.getType());
                                    item.put("localizedPrice", skuDetail.getPrice());
                                    item.put("title", skuDetail.getTitle());
                                    item.put("description", skuDetail.getDescription());
                                    item.put("introductoryPrice", skuDetail.getIntroductoryPrice());
                                    item.put("subscriptionPeriodAndroid", skuDetail.getSubscriptionPeriod());
                                    item.put("freeTrialPeriodAndroid", skuDetail.getFreeTrialPeriod());
                                    item.put("introductoryPriceCyclesAndroid", skuDetail.getIntroductoryPriceCycles());
                                    item.put("introductoryPricePeriodAndroid", skuDetail.getIntroductoryPricePeriod());
                                    item.put("iconUrl", skuDetail.getIconUrl());
                                    item.put("originalJson", skuDetail.getOriginalJson());
                                    item.put("originalPrice", skuDetail.getOriginalPriceAmountMicros() / 1000000f);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }

                                items.put(item);
                            }
                        }

                        try {
                            promise.resolve(items);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Resolves a JSONArray built from the in-app purchases the store currently lists for this
     * user. Only the first product id of each purchase is reported as productId.
     */
    public void getAvailableItems(final Promise promise) {
        ensureConnection(promise, new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {

                        JSONArray items = new JSONArray();
                        for (Purchase purchase : purchaseList) {

                            JSONObject item = new JSONObject();
                            try {
                                item.put("productId", purchase.getSkus().get(0));
                                item.put("transactionId", purchase.getOrderId());
                                // The purchase time, in epoch milliseconds, is sent as a string.
                                item.put("transactionDate", String.valueOf(purchase.getPurchaseTime()));
                                item.put("transactionReceipt", purchase.getOriginalJson());
                                item.put("orderId", purchase.getOrderId());
                                item.put("purchaseToken", purchase.getPurchaseToken());
                                item.put("developerPayloadAndroid", purchase.getDeveloperPayload());
                                item.put("dataAndroid", purchase.getOriginalJson());
                                item.put("signatureAndroid", purchase.getSignature());
                                item.put("purchaseStateAndroid", purchase.getPurchaseState());
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }

                            items.put(item);
                        }

                        try {
                            promise.resolve(items);
                        } catch (Exception e) {
                            Log.e(TAG, "getAvailableItems: " + e.getMessage());
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns null for a product that no getItems call has returned; buyItem treats that as an
     * error.
     */
    public SkuDetails getSkuDetails(String sku) {
        for (SkuDetails skuDetails : skus) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Opens the store purchase screen for a product that getItems has already fetched. On success
     * the promise is not settled here: it is stored under PROMISE_BUY_ITEM and settled later by
     * onPurchasesUpdated.
     */
    public void buyItem(final String sku, final Promise promise) {
        if (activity == null) {
            promise.reject("E_UNKNOWN", "getCurrentActivity returned null", null);
            return;
        }

        ensureConnection(promise, new Runnable() {
            @Override
            public void run() {
                // This runs before the lookup, so on the not-found path below the promise is
                // already held under this key when it is rejected.
                BillingUtils.getInstance().addPromiseForKey("PROMISE_BUY_ITEM", promise);

                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                SkuDetails skuDetails = getSkuDetails(sku);

                if (skuDetails == null) {
                    JSONObject debugMessages = new JSONObject();
                    try {
                        debugMessages.put("debugMessage", "The sku was not found. Please fetch products first by calling getItems");
                    } catch (Exception e) {
                        Log.e(TAG, "buyItem" + e.toString());
                    }
                    sendEvent("purchase-error", debugMessages);
                    promise.reject("PROMISE_BUY_ITEM", "The sku was not found. Please fetch products first by calling getItems", null);
                    return;
                }

                flowParams.setSkuDetails(skuDetails);

                // The returned result only says whether the screen could be started and is just
                // logged; the purchase outcome comes through onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
                Log.d(TAG, "buyItemByType (sku: " + sku + ") responseCode: " + result.getResponseCode() +
                        "(" + BillingUtils.getInstance().getBillingResponseCodeName(result.getResponseCode()) + ")");
            }
        });
    }

    /**
     * Runs without ensureConnection, so a client set up by an earlier call is required. The
     * promise receives a JSON object with the response code and the debug message.
     */
    public void acknowledgePurchase(final String purchaseToken, final Promise promise) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BillingUtils.getInstance().rejectPromiseWithBillingError(promise, billingResult.getResponseCode());
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("responseCode", billingResult.getResponseCode());
                    result.put("debugMessage", billingResult.getDebugMessage());
                    promise.resolve(result);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

            JSONObject error = new JSONObject();
            try {
                error.put("responseCode", billingResult.getResponseCode());
                error.put("debugMessage", billingResult.getDebugMessage());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            sendEvent("purchase-error", error);
            BillingUtils.getInstance().rejectPromisesWithBillingError("PROMISE_BUY_ITEM", billingResult.getResponseCode());
            return;
        }

        // With a null list on OK, nothing is resolved or sent.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                JSONObject item = new JSONObject();
                try {
                    item.put("productId", purchase.getSkus().get(0));
                    item.put("transactionId", purchase.getOrderId());
                    item.put("transactionDate", String.valueOf(purchase.getPurchaseTime()));
                    item.put("transactionReceipt", purchase.getOriginalJson());
                    item.put("purchaseToken", purchase.getPurchaseToken());
                    item.put("dataAndroid", purchase.getOriginalJson());
                    item.put("signatureAndroid", purchase.getSignature());
                    item.put("autoRenewingAndroid", purchase.isAutoRenewing());
                    item.put("isAcknowledgedAndroid", purchase.isAcknowledged());
                    item.put("purchaseStateAndroid", purchase.getPurchaseState());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                sendEvent("purchase-updated", item);
                // Runs once for each purchase in the list, each time with that purchase's object.
                BillingUtils.getInstance().resolvePromisesForKey("PROMISE_BUY_ITEM", item);
            }
        }
    }

}
