// Stand-in for Google Play Billing's BillingClient: connects at once and sells only what a test offers
// (offerForTest) and pays (payForTest); an unpaid purchase flow ends as USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    private static final String TAG = "BillingClient";

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // An owned purchase and the product type it was bought as.
    private static final class Owned {
        final String type;
        Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    // Shared by every client, like the one Play account of a device. Guarded by the class lock.
    private static final LinkedHashMap<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Set<String> paid = new HashSet<String>();
    private static final List<Owned> owned = new ArrayList<Owned>();
    // Not reset, so order ids stay unique for the whole process.
    private static long orderCount = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test hook: puts these details in the catalogue (replacing any with the same sku). */
    public static synchronized void offerForTest(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    /** Test hook: the next purchase flow of this sku is paid, once. */
    public static synchronized void payForTest(String sku) {
        paid.add(sku);
    }

    /** Test hook: empties the catalogue, the pending payments and the owned purchases. */
    public static synchronized void resetForTest() {
        catalogue.clear();
        paid.clear();
        owned.clear();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This connects at once and calls the listener before returning, always with OK; Play Billing
     * binds to the Play service and reports setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        Log.d(TAG, "startConnection: connected");
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
        Log.d(TAG, "endConnection");
    }

    /**
     * The listener is answered on the caller's thread before this returns, while Play Billing
     * answers later; the same holds for queryPurchasesAsync.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && sameType(details.getType(), params.getSkuType()) && !found.contains(details)) {
                    found.add(details);
                }
            }
        }
        Log.d(TAG, "querySkuDetailsAsync " + params.getSkusList() + " -> " + found.size() + " found");
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> found = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Owned entry : owned) {
                if (sameType(entry.type, params.getProductType())) {
                    found.add(entry.purchase);
                }
            }
        }
        Log.d(TAG, "queryPurchasesAsync " + params.getProductType() + " -> " + found.size() + " owned");
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    // Returns OK at once; the outcome reaches the PurchasesUpdatedListener later, on the main looper.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final SkuDetails details = params.getSkuDetails();
        if (details == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails given");
        }
        Log.d(TAG, "launchBillingFlow " + details.getSku());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishBillingFlow(details);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private void finishBillingFlow(SkuDetails details) {
        String sku = details.getSku();
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (findOwnedSku(sku) != null) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (paid.remove(sku)) {
                try {
                    Purchase purchase = newPurchase(sku);
                    owned.add(new Owned(details.getType(), purchase));
                    purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    outcome = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    outcome = result(BillingResponseCode.ERROR, e.getMessage());
                }
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "The purchase flow was not paid.");
            }
        }
        Log.d(TAG, "purchase flow of " + sku + " ended with " + outcome.getResponseCode());
        listener.onPurchasesUpdated(outcome, purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!ready) {
            responseListener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        BillingResult outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        synchronized (BillingClient.class) {
            for (Owned entry : owned) {
                if (entry.purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        JSONObject json = new JSONObject(entry.purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        entry.purchase = new Purchase(json.toString(), entry.purchase.getSignature());
                        outcome = result(BillingResponseCode.OK, "");
                    } catch (JSONException e) {
                        outcome = result(BillingResponseCode.ERROR, e.getMessage());
                    }
                    break;
                }
            }
        }
        Log.d(TAG, "acknowledgePurchase " + params.getPurchaseToken() + " -> " + outcome.getResponseCode());
        responseListener.onAcknowledgePurchaseResponse(outcome);
    }

    private Purchase newPurchase(String sku) throws JSONException {
        orderCount++;
        JSONObject json = new JSONObject();
        json.put("orderId", String.format("GPA.0000-0000-0000-%05d", orderCount));
        json.put("packageName", context.getPackageName());
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 1);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("acknowledged", false);
        // Purchases carry an empty signature here, while Play Billing signs each one.
        return new Purchase(json.toString(), "");
    }

    private static Owned findOwnedSku(String sku) {
        for (Owned entry : owned) {
            if (entry.purchase.getSkus().contains(sku)) {
                return entry;
            }
        }
        return null;
    }

    // An empty type on either side matches any.
    private static boolean sameType(String a, String b) {
        return a == null || a.isEmpty() || b == null || b.isEmpty() || a.equals(b);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        // Pending purchases are never made here; kept for the callers' chain.
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * There is no check that enablePendingPurchases was called; Play Billing's build() throws
         * IllegalArgumentException without it.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }
}
