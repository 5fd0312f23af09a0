/*
 * Drives purchases, restore and prices end to end against the billing stub. Each test offers the
 * gold product before start, so the app finds it when it queries the catalogue. buyGold marks the
 * sku paid, sends the purchase request, and idles the looper so the flow that the stub posts runs.
 * Results are read from the answers to the game, KeyValueDB, the view tree, dialogs and the log.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShopTest extends GameTestBase {
    private void buyGold(long requestID) throws Exception {
        // The payment must be set before the request, because the posted flow consumes it once
        // when it runs.
        BillingClient.payForTest(GOLD);
        game().requestPurchase(requestID, "sponsor_gold");
        idle();
    }

    @Test
    public void paidPurchaseIsKeptAnsweredAndRemovesTheAds() throws Exception {
        offer(GOLD, "$9.99");
        start();
        // While ads are shown, the ContentView holds a second child beside the RuntimeView.
        assertEquals(2, contentView().getChildCount());

        buyGold(1);

        assertTrue(answered("respondPurchase 1 true [\"sponsor_gold\"]"));
        // The purchase is stored in KeyValueDB under "purchases", keyed by the full sku and
        // carrying its token.
        assertTrue(new JSONObject(KeyValueDB.get("purchases", "{}")).getJSONObject(GOLD).has("purchaseToken"));
        // "-> 0" is the stub's acknowledge log line ending in OK.
        assertTrue(log("BillingClient").toString().contains("-> 0"));
        assertEquals(1, contentView().getChildCount());
        // With the banner gone, the RuntimeView takes the ContentView's full height.
        assertEquals(contentView().getHeight(), runtimeView().getHeight());
        game().requestInterstitialAds(2, false);
        game().requestRewardedAds(3, false);
        idle();
        assertTrue(answered("respondInterstitialAds 2 true"));
        assertTrue(answered("respondRewardedAds 3 true"));
        // With ads removed, both ad requests are answered true and no interstitial is shown.
        assertFalse(log("interstitialAd").contains("show"));
    }

    @Test
    public void unpaidPurchaseIsAnsweredFalseWithoutAlert() throws Exception {
        offer(GOLD, "$9.99");
        start();
        game().requestPurchase(4, "sponsor_gold");
        idle();

        // An unpaid flow ends as USER_CANCELED in the stub; the app answers false with no products
        // and shows no dialog.
        assertTrue(answered("respondPurchase 4 false null"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherBillingErrorIsAnsweredFalseWhenTheAlertIsDismissed() throws Exception {
        offer(GOLD, "$9.99");
        start();
        buyGold(5);
        // Gold is already owned, so this flow ends as ITEM_ALREADY_OWNED, which the app reports in
        // an alert.
        game().requestPurchase(6, "sponsor_gold");
        idle();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Error", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().endsWith("(E_ALREADY_OWNED: You already own this item.)"));
        // The answer waits until the alert is dismissed.
        assertFalse(answered("respondPurchase 6 false null"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answered("respondPurchase 6 false null"));
    }

    @Test
    public void restoreAnswersOwnedProductsAndSetsTags() throws Exception {
        offer(GOLD, "$9.99");
        start();
        game().requestRestorePurchases(7);
        assertTrue(answered("respondRestorePurchases 7 true []"));
        // With nothing owned, restore sets the non_premium tag.
        assertEquals("[\"non_premium\"]", new String(Mobile.tags));

        buyGold(8);
        // Only the app's saved copy is removed; the stub still lists gold as owned after the
        // restart, so restore must rebuild it from billing.
        KeyValueDB.remove("purchases");
        restart();
        game().requestRestorePurchases(9);

        assertTrue(answered("respondRestorePurchases 9 true [\"sponsor_gold\"]"));
        assertEquals("[\"premium\"]", new String(Mobile.tags));
        // Owning premium turns off messaging auto-init and runs the news check with true.
        assertTrue(log("FirebaseMessaging").contains("setAutoInitEnabled: false"));
        assertTrue(answered("showNewsPopupIfNeeded null true"));
    }

    @Test
    public void pricesReachTheGameByGameID() throws Exception {
        offer(GOLD, "$9.99");
        start();

        // Prices are keyed by the game ID, not the store sku.
        assertEquals("{\"sponsor_gold\":\"$9.99\"}", Mobile.platformData.get("prices"));
    }

    /**
     * Returns the Robolectric shadow, which gives the alert's title and message for the checks
     * above.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
