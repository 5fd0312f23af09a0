/*
 * Sits between the store manager and the game. It turns game product ids into store ids for
 * purchases, and store ids back into game ids for prices. Each purchase or restore writes the
 * owned purchases into the user model, keyed by store product id, before the caller's resolve
 * runs. The unlock checks read those kept purchases back and look up each product's flags in the
 * config, so they reflect the last purchase or restore. Prices are fetched only when a delegate is
 * set, and the result goes to that delegate.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins the store (IAPManager) to the app: prices, purchases and restores, with the owned
 * purchases kept in UserModel by store product id, and what they unlock read from ConfigModel.
 */
public class ShopService {
    public interface PriceUpdateDelegate {
        void updatedIAPPrices(JSONObject prices);
    }

    private final String TAG = "ShopService";
    private final ConfigModel configModel;
    private final UserModel userModel;
    private final IAPManager iapManager;
    /**
     * The delegate is called from the store's callback without a null check, so it must be set
     * before prices can arrive; setDelegate guarantees this by fetching only after storing it.
     */
    private PriceUpdateDelegate delegate;

    public ShopService(ConfigModel configModel, UserModel userModel, IAPManager iapManager) {
        this.configModel = configModel;
        this.userModel = userModel;
        this.iapManager = iapManager;
    }

    public void setDelegate(PriceUpdateDelegate delegate) {
        this.delegate = delegate;
        // Each call starts a new price fetch.
        fetchPrices();
    }

    /**
     * Hands the localized prices of the configured products, by game id, to the delegate.
     */
    private void fetchPrices() {
        JSONArray products = configModel.getProducts();
        String[] skus = new String[products.length()];
        for (int i = 0; i < skus.length; i++) {
            // The list of store ids follows the order of the products in the config.
            skus[i] = products.optJSONObject(i).optString("storeId");
        }
        iapManager.getItems(skus, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONArray items = (JSONArray) value;
                JSONObject prices = new JSONObject();
                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // A store id with no configured product maps to an empty array, so
                        // getString(0) throws. The loop then stops, but the prices already
                        // gathered are still delivered.
                        JSONArray gameIDs = configModel.mapIAPProducts(new JSONArray().put(item.optString("productId")), true);
                        prices.put(gameIDs.getString(0), item.optString("localizedPrice"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read prices: " + e.toString());
                }
                // The delegate is called with whatever was gathered, even an empty object.
                delegate.updatedIAPPrices(prices);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Object userInfo) {
                // On failure the delegate is never called.
                Log.w(TAG, "Prices not fetched: " + code + " " + message);
            }
        }));
    }

    /**
     * Resolves with all owned purchases, keyed by store product id, once the new one is kept.
     */
    public void purchaseProduct(String productID, final ResolveCallback resolve, RejectCallback reject) {
        // An unknown game id maps to an empty array, and optString(0) turns that into "".
        String sku = configModel.mapIAPProducts(new JSONArray().put(productID), false).optString(0);
        iapManager.buyItem(sku, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONObject item = (JSONObject) value;
                // A second purchase of the same product overwrites the one kept under its store
                // id.
                JSONObject purchases = userModel.getRawPurchases();
                try {
                    purchases.put(item.getString("productId"), item);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to keep purchase: " + e.toString());
                }
                // The purchase is kept and the caller is resolved before acknowledgement. The
                // acknowledgement's outcome is only logged and never changes what the caller saw.
                userModel.updatePurchases(purchases);
                resolve.invoke(purchases);
                iapManager.acknowledgePurchase(item.optString("purchaseToken"), new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object result) {
                        Log.d(TAG, "Purchase acknowledged: " + result);
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object userInfo) {
                        Log.w(TAG, "Purchase not acknowledged: " + code + " " + message);
                    }
                }));
            }
        }, reject));
    }

    /**
     * The store's owned purchases replace the kept ones.
     */
    public void restorePurchases(final ResolveCallback resolve, RejectCallback reject) {
        iapManager.getAvailableItems(new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                JSONArray items = (JSONArray) value;
                // Starting from an empty object means anything the store no longer reports as
                // owned is dropped.
                JSONObject purchases = new JSONObject();
                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        purchases.put(item.getString("productId"), item);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to keep restored purchases: " + e.toString());
                }
                userModel.updatePurchases(purchases);
                resolve.invoke(purchases);
            }
        }, reject));
    }

    private List<JSONObject> getOwnedProducts() {
        List<JSONObject> owned = new ArrayList<>();
        // Ids with no configured product are skipped.
        JSONArray ids = userModel.getPurchases();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject product = configModel.getProduct(ids.optString(i));
            if (product != null) {
                owned.add(product);
            }
        }
        return owned;
    }

    public boolean isPremiumUnlocked() {
        for (JSONObject product : getOwnedProducts()) {
            if (product.optBoolean("premium")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAdsRemoved(String ads) {
        for (JSONObject product : getOwnedProducts()) {
            JSONArray removed = product.optJSONArray("removeAds");
            // Products without a "removeAds" array remove nothing.
            for (int i = 0; removed != null && i < removed.length(); i++) {
                if (ads.equals(removed.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBannerAdsRemoved() {
        return isAdsRemoved("banner");
    }

    public boolean isInterstitialAdsRemoved() {
        return isAdsRemoved("interstitial");
    }

    public boolean isRewardedAdsRemoved() {
        return isAdsRemoved("rewarded");
    }

    /**
     * The owned purchase of the highest sponsor tier, as {"tier", "orderId", "receipt": {"data":
     * the store's JSON}}, or null when no owned product has a tier above 0.
     */
    public JSONObject getHighestTierPurchase() {
        // Only a strictly higher tier replaces the current choice, so among equal tiers the first
        // key seen is kept. Tier 0, or no tier at all, is never picked. For example, owned
        // products of tiers 1 and 3 give the tier-3 purchase.
        JSONObject purchases = userModel.getRawPurchases();
        JSONObject highest = null;
        int highestTier = 0;
        Iterator<String> keys = purchases.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject product = configModel.getProduct(key);
            if (product != null && product.optInt("tier") > highestTier) {
                highestTier = product.optInt("tier");
                highest = purchases.optJSONObject(key);
            }
        }
        if (highest == null) {
            return null;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("tier", highestTier);
            // Missing fields in the kept purchase give empty strings here.
            result.put("orderId", highest.optString("transactionId"));
            result.put("receipt", new JSONObject().put("data", highest.optString("dataAndroid")));
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Failed to read purchase: " + e.toString());
            return null;
        }
    }
}
