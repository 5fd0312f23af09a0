/*
 * Reads one JSON asset once, at construction, and answers every setting from that parsed object
 * without reading the file again. Ad unit ids come from the "ads" object, tag lists and credits
 * from top-level arrays, and URLs from the "urls" object after their placeholders are filled in.
 * Products are matched by either their store id or their game id, so purchases and prices can be
 * translated between the store's naming and the game's naming. The shared readJSONAsset helper is
 * also used to load the localized texts.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's settings from assets/config.json: ad unit ids, tags, products, credits and URLs. URL
 * templates take ${0}, ${1}, ... for their arguments.
 */
public class ConfigModel {
    private JSONObject config;

    public ConfigModel(Context context) {
        config = readJSONAsset(context, "config.json");
    }

    /**
     * An asset that can't be read or parsed is logged and gives an empty object.
     */
    static JSONObject readJSONAsset(Context context, String name) {
        try (InputStream inputStream = context.getAssets().open(name);
             Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
            // The "\A" delimiter makes the scanner return the whole stream as one token. An empty
            // asset makes next() throw, and the catch below then turns that into an empty object.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e("ConfigModel", "Failed to read " + name + ": " + e.toString());
            return new JSONObject();
        }
    }

    /**
     * Each argument replaces every occurrence of its own numbered placeholder, in argument order.
     * For example, a template "…/order/${0}" called with "A12" gives "…/order/A12". Placeholders
     * with no matching argument stay in the string, extra arguments are ignored, and a missing key
     * gives an empty template.
     */
    private String getUrl(String key, String... args) {
        String url = config.optJSONObject("urls").optString(key);
        for (int i = 0; i < args.length; i++) {
            url = url.replace("${" + i + "}", args[i]);
        }
        return url;
    }

    /**
     * A key missing from the "ads" object gives an empty string rather than null.
     */
    public String getBannerAdUnitID() { return config.optJSONObject("ads").optString("banner"); }
    public String getTabletBannerAdUnitID() { return config.optJSONObject("ads").optString("tablet_banner"); }
    public String getInterstitialAdUnitID() { return config.optJSONObject("ads").optString("interstitial"); }
    public String getRewardedAdUnitID() { return config.optJSONObject("ads").optString("rewarded"); }

    public JSONArray getTags() { return config.optJSONArray("tags"); }
    public JSONArray getPremiumTags() { return config.optJSONArray("premium_tags"); }
    public JSONArray getNonPremiumTags() { return config.optJSONArray("non_premium_tags"); }

    /**
     * Needs an exact, case-sensitive match against one element of the "tags" array.
     */
    public boolean hasTag(String tag) {
        JSONArray tags = getTags();
        for (int i = 0; i < tags.length(); i++) {
            if (tag.equals(tags.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public JSONArray getCredits() { return config.optJSONArray("credits"); }

    /**
     * Templates with no placeholders come back exactly as stored.
     */
    public String getCreditsGetUrl() { return getUrl("credits_get"); }
    /**
     * The order id fills ${0}.
     */
    public String getCreditOrderUrl(String orderID) { return getUrl("credit_order", orderID); }
    public String getCreditsPostUrl() { return getUrl("credits_post"); }
    public String getNewsUrl() { return getUrl("news"); }
    public String getPrivacyPolicyUrl() { return getUrl("privacy_policy"); }
    public String getReviewUrl() { return getUrl("review"); }
    public String getAppUrl(String androidID) { return getUrl("app", androidID); }
    public String getFBScheme() { return getUrl("fb_scheme"); }
    public String getFBFallbackURL() { return getUrl("fb_fallback"); }
    public String getTwitterScheme(String account) { return getUrl("twitter_scheme", account); }
    public String getTwitterFallbackURL(String account) { return getUrl("twitter_fallback", account); }
    public String getWeiboScheme(String account) { return getUrl("weibo_scheme", account); }
    public String getWeiboFallbackURL(String account) { return getUrl("weibo_fallback", account); }
    /**
     * The account fills ${0} and the type fills ${1}.
     */
    public String getQQScheme(String account, String type) { return getUrl("qq_scheme", account, type); }

    /**
     * Each product holds its store id ("storeId"), game id ("gameId"), sponsor "tier" (0 for none),
     * "premium" and the ads it removes ("removeAds": banner, interstitial, rewarded).
     */
    public JSONArray getProducts() { return config.optJSONArray("products"); }

    /**
     * Returns the first product whose "storeId" equals the argument, or null when none does.
     */
    public JSONObject getProduct(String storeID) {
        JSONArray products = getProducts();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product.optString("storeId").equals(storeID)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Maps store product ids to game ids when toGame is true, game ids to store ids otherwise.
     * Unknown ids are left out.
     */
    public JSONArray mapIAPProducts(JSONArray ids, boolean toGame) {
        // The two key names swap with the direction, so the same loop serves both mappings.
        String from = toGame ? "storeId" : "gameId";
        String to = toGame ? "gameId" : "storeId";
        JSONArray products = getProducts();
        JSONArray result = new JSONArray();
        // The output follows the order of the input ids, and only the first product that matches
        // each id counts. For example, ids ["a", "x"], with one product whose storeId is "a" and
        // gameId is "g1", map to ["g1"], so the result can be shorter than the input. A repeated
        // id produces a repeated output.
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < products.length(); j++) {
                JSONObject product = products.optJSONObject(j);
                if (product.optString(from).equals(ids.optString(i))) {
                    result.put(product.optString(to));
                    break;
                }
            }
        }
        return result;
    }
}
