/*
 * Unit-tests the shop rules directly, without launching the activity. It covers mapping between
 * store and game product IDs, picking the highest sponsor tier and the ad and premium flags it
 * sets, translating billing response codes into rejection codes, and replacing a credit nickname.
 * Each test reopens KeyValueDB on the app's files directory before building a fresh ConfigModel.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenroren.keyvaluedb.KeyValueDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    private ConfigModel configModel;

    @Before
    public void openStore() {
        KeyValueDB.open(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        configModel = new ConfigModel(RuntimeEnvironment.getApplication());
    }

    @Test
    public void productIDsMapBothWaysAndUnknownOnesAreLeftOut() {
        JSONArray storeIDs = new JSONArray().put("com.fenroren.angelroad.sponsor_gold").put("other").put("com.fenroren.angelroad.remove_ads");
        // With true, store IDs become game IDs without the com.fenroren.angelroad. prefix, and an
        // ID that matches no product, like "other", is dropped; the input order is kept.
        assertEquals("[\"sponsor_gold\",\"remove_ads\"]", configModel.mapIAPProducts(storeIDs, true).toString());
        // With false, the mapping goes the other way and adds the prefix; "unknown" is dropped.
        assertEquals("[\"com.fenroren.angelroad.sponsor_bronze\"]",
                configModel.mapIAPProducts(new JSONArray().put("sponsor_bronze").put("unknown"), false).toString());
    }

    @Test
    public void highestTierPurchaseAndUnlocksFollowTheOwnedProducts() throws Exception {
        JSONObject purchases = new JSONObject()
                .put("com.fenroren.angelroad.remove_ads", new JSONObject().put("productId", "com.fenroren.angelroad.remove_ads"));
        UserModel userModel = new UserModel(purchases);
        // ShopService reads purchases through the userModel it is given, so the later
        // updatePurchases call changes its answers without building a new one.
        ShopService shop = new ShopService(configModel, userModel, null);
        assertNull(shop.getHighestTierPurchase());
        // remove_ads alone removes banner and interstitial ads, but not rewarded ones, unlocks no
        // premium and gives no tier purchase.
        assertEquals("true false false true", shop.isBannerAdsRemoved() + " " + shop.isRewardedAdsRemoved() + " "
                + shop.isPremiumUnlocked() + " " + shop.isInterstitialAdsRemoved());

        for (String tier : new String[] {"silver", "platinum", "bronze"}) {
            String sku = "com.fenroren.angelroad.sponsor_" + tier;
            purchases.put(sku, new JSONObject().put("productId", sku).put("transactionId", "GPA." + tier)
                    .put("dataAndroid", "{\"orderId\":\"GPA." + tier + "\"}"));
        }
        userModel.updatePurchases(purchases);

        JSONObject highest = shop.getHighestTierPurchase();
        // Of the bronze, silver and platinum entries, platinum wins with tier 4, and the orderId
        // and receipt data come from that entry.
        assertEquals(4, highest.getInt("tier"));
        assertEquals("GPA.platinum", highest.getString("orderId"));
        assertEquals("{\"orderId\":\"GPA.platinum\"}", highest.getJSONObject("receipt").getString("data"));
        // Once a tier is owned, premium is unlocked and rewarded ads are removed too.
        assertEquals("true true", shop.isPremiumUnlocked() + " " + shop.isRewardedAdsRemoved());
    }

    @Test
    public void billingCodesRejectWithTheirOwnCodes() {
        final List<String> codes = new ArrayList<>();
        final String[] lastMessage = new String[1];
        // Promise is built with a null first argument; its reject callback only collects each code
        // and keeps the last message.
        Promise promise = new Promise(null, (code, message, userInfo) -> {
            codes.add(code);
            lastMessage[0] = message;
        });
        // Traced: 1 → E_USER_CANCELLED, 4 → E_ITEM_UNAVAILABLE, 7 → E_ALREADY_OWNED, -1 →
        // E_NETWORK_ERROR, -2 → E_SERVICE_ERROR1, -3 → E_SERVICE_TIMEOUT; both 6 and the unlisted
        // 8 give E_UNKNOWN.
        for (int responseCode : new int[] {1, 2, 3, 4, 5, 6, 7, -1, -2, -3, 8}) {
            BillingUtils.getInstance().rejectPromiseWithBillingError(promise, responseCode);
        }

        assertEquals(Arrays.asList("E_USER_CANCELLED", "E_SERVICE_ERROR2", "E_SERVICE_ERROR3", "E_ITEM_UNAVAILABLE",
                "E_DEVELOPER_ERROR", "E_UNKNOWN", "E_ALREADY_OWNED", "E_NETWORK_ERROR", "E_SERVICE_ERROR1",
                "E_SERVICE_TIMEOUT", "E_UNKNOWN"), codes);
        // Each message is "Purchase failed with code: " + code + "(" + text + ")", and for 8 the
        // text is null.
        assertEquals("Purchase failed with code: 8(null)", lastMessage[0]);
    }

    @Test
    public void creditNameReplacesTheOldOneInItsTierOnly() throws Exception {
        UserModel userModel = new UserModel(new JSONObject());
        userModel.setSponsorCredits(new JSONObject()
                .put("gold", new JSONArray().put("Ann").put("Bob").put("Cy"))
                .put("silver", new JSONArray().put("Dee")));
        final int[] updates = new int[2];
        userModel.setOnCreditsUpdate(() -> updates[0]++);
        userModel.setOnCreditInfoUpdate(() -> updates[1]++);

        // Tier 3 is the gold list here; the nickname goes to its front.
        userModel.setCreditNickname("Eve", 3);
        assertEquals("[\"Eve\",\"Ann\",\"Bob\",\"Cy\"]", userModel.getSponsorCredits().getJSONArray("gold").toString());
        // A second nickname replaces the first in place rather than adding another entry.
        userModel.setCreditNickname("Fay", 3);
        assertEquals("[\"Fay\",\"Ann\",\"Bob\",\"Cy\"]", userModel.getSponsorCredits().getJSONArray("gold").toString());

        assertEquals("[\"Dee\"]", userModel.getSponsorCredits().getJSONArray("silver").toString());
        assertEquals("Fay", userModel.getCreditNickname());
        // The credits listener runs on each of the two calls, while the credit-info listener runs
        // only once over both.
        assertEquals(2, updates[0]);
        assertEquals(1, updates[1]);
    }
}
