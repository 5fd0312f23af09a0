/*
 * Runs a local credit server, seeds sponsor names into it over HTTP, and checks how the app lists
 * credits, keeps a purchase's nickname, and posts names through the popup. The app's credit
 * fetches in these tests reach this server, since the seeded names show up in the credits given to
 * the game. Most tests buy the gold pack first so that a sponsor purchase exists. Each test waits
 * for the app's requests to finish, because the server is stopped after every test.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.fenroren.angelroad.R;
import com.fenroren.creditserver.CreditServer;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreditsTest extends GameTestBase {
    /**
     * JUnit makes a new test object for each test, so each test gets its own server on the same
     * port.
     */
    private final CreditServer server = new CreditServer(8765);

    @Before
    public void startServer() {
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping the server frees the port for the next test.
        server.stop();
    }

    /**
     * The body is sent only when json is given. A non-2xx status makes getInputStream throw, so
     * the helper fails the test instead of returning an error body.
     */
    private static String http(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return HttpFetchRequest.readBody(c.getInputStream());
    }

    /**
     * Gives an order id a nickname under a tier number, where 1 is bronze and 4 is platinum.
     */
    private static void seed(String orderId, String nickname, int tier) throws Exception {
        http("POST", "/credits", new JSONObject().put("orderId", orderId).put("nickname", nickname)
                .put("tier", tier).toString());
    }

    /**
     * Reads the RuntimeView's private user model by reflection, to check what the app has kept.
     */
    private UserModel userModel() throws Exception {
        Field field = RuntimeView.class.getDeclaredField("userModel");
        field.setAccessible(true);
        return (UserModel) field.get(runtimeView());
    }

    /**
     * Before the game is handed any credits this gives "", so contains() checks are safe to poll.
     */
    private static String credits() {
        String credits = Mobile.platformData.get("credits");
        return credits == null ? "" : credits;
    }

    /**
     * Starts the app with the gold sponsor pack on sale, buys it and waits for its credit info.
     * Every test waits for the app's requests to end before the server stops.
     */
    private void startAndBuyGold(String seededName) throws Exception {
        // The credits are awaited first, so the initial fetch has finished before buying.
        offer(GOLD, "$9.99");
        start();
        await(() -> credits().contains(seededName));
        // The test billing client is told to let the next purchase of this product succeed.
        BillingClient.payForTest(GOLD);
        // Request id 1, using the game id of the gold pack.
        game().requestPurchase(1, "sponsor_gold");
        await(() -> {
            try {
                return userModel().isCreditNameLoaded();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(userModel().isCreditNameLoaded());
    }

    /**
     * idle() lets the popup request build its dialog before the latest dialog is taken.
     */
    private AlertDialog openPopup(long requestId) {
        game().requestCreditPostPopup(requestId);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void creditsListTheConfigCreditsThenTheSponsorsByTier() throws Exception {
        seed("b1", "Bram", 1);
        seed("g1", "Gina", 3);
        seed("g2", "Gale", 3);

        start();
        await(() -> credits().contains("Bram"));

        assertEquals("{\"sections\":["
                + "{\"header\":\"SPECIAL THANKS\",\"headerColor\":\"#ccffcc\",\"body\":[\"All Players\"]},"
                + "{\"header\":\"GOLD SPONSOR\",\"headerColor\":\"#ffd700\",\"body\":[\"Gale\",\"Gina\"]},"
                + "{\"header\":\"BRONZE SPONSOR\",\"headerColor\":\"#cd7f32\",\"body\":[\"Bram\"]}]}", credits());
    }

    @Test
    public void theNicknameOfThePurchaseOrderIsKnownAfterARestart() throws Exception {
        seed("g1", "Gina", 3);
        startAndBuyGold("Gina");
        // The kept purchase's transactionId is the order id the app sends, so seeding it gives
        // this purchase a nickname on the server.
        String orderId = userModel().getRawPurchases().getJSONObject(GOLD).getString("transactionId");
        seed(orderId, "Kaede", 3);

        restart();
        await(() -> {
            try {
                return "Kaede".equals(userModel().getCreditNickname()) && credits().contains("Kaede");
            } catch (Exception e) {
                return false;
            }
        });

        assertEquals("Kaede", userModel().getCreditNickname());
        AlertDialog dialog = openPopup(2);
        assertEquals("Kaede", text(dialog, R.id.nicknameInput));
        // A purchase that already has a nickname cannot post again.
        assertFalse(dialog.findViewById(R.id.postButton).isEnabled());

        // Opened before the credit info arrives, the dialog shows the nickname once it is fetched;
        // the kept credits already list it, so it is not listed twice.
        server.stop();
        // With the server down, the restart's own fetches fail.
        restart();
        server.start();
        AlertDialog loading = openPopup(3);
        await(() -> loading.findViewById(R.id.formView).getVisibility() == View.VISIBLE);
        assertEquals("Kaede", text(loading, R.id.nicknameInput));
        assertFalse(loading.findViewById(R.id.postButton).isEnabled());
        // The new tier list shows the nickname once, ahead of the other gold name.
        assertTrue(credits().contains("[\"Kaede\",\"Gina\"]"));
    }

    @Test
    public void thePostDialogPostsAFilteredNicknameAndAnswers() throws Exception {
        seed("p1", "Pia", 4);
        seed("s1", "Sol", 2);
        startAndBuyGold("Sol");

        AlertDialog dialog = openPopup(7);
        assertTrue(dialog.isShowing());
        assertEquals("Sponsor Credit", text(dialog, R.id.subjectTextView));
        assertTrue(text(dialog, R.id.bodyTextView).contains("Gold Sponsor"));
        // The body names the bought tier and the 24-character limit used below.
        assertTrue(text(dialog, R.id.bodyTextView).contains("24"));

        TextView input = (TextView) dialog.findViewById(R.id.nicknameInput);
        // A name holding a character outside the allowed set is rejected as a whole and leaves the
        // field empty.
        input.setText("Hikari\u4e00");
        assertEquals("", input.getText().toString());
        input.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // A 26-letter name is cut to its first 24 letters.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWX", input.getText().toString());

        // An accented Latin letter and a space are allowed.
        input.setText("Hikari \u00e9");
        dialog.findViewById(R.id.postButton).performClick();
        await(() -> answered("respondCreditPostPopup 7"));

        assertTrue(answered("respondCreditPostPopup 7"));
        assertFalse(dialog.isShowing());
        // The server's list for the gold tier must hold the posted name first.
        JSONArray gold = new JSONObject(http("GET", "/credits", null)).getJSONObject("body").getJSONArray("gold");
        assertEquals("Hikari \u00e9", gold.getString(0));
        // Gold held no name before the post; no other tier loses a name.
        assertEquals("{\"sections\":["
                + "{\"header\":\"SPECIAL THANKS\",\"headerColor\":\"#ccffcc\",\"body\":[\"All Players\"]},"
                + "{\"header\":\"PLATINUM SPONSOR\",\"headerColor\":\"#eeeeee\",\"body\":[\"Pia\"]},"
                + "{\"header\":\"GOLD SPONSOR\",\"headerColor\":\"#ffd700\",\"body\":[\"Hikari \u00e9\"]},"
                + "{\"header\":\"SILVER SPONSOR\",\"headerColor\":\"#c0c0c0\",\"body\":[\"Sol\"]}]}", credits());
        // The posted name is also kept locally as the purchase's nickname.
        assertEquals("Hikari \u00e9", userModel().getCreditNickname());
    }

    @Test
    public void aNameAnotherOrderHoldsIsRefusedAndCloseAnswers() throws Exception {
        // Another order already holds this name, so the post must be refused.
        seed("other", "Taken", 2);
        startAndBuyGold("Taken");

        AlertDialog dialog = openPopup(8);
        ((TextView) dialog.findViewById(R.id.nicknameInput)).setText("Taken");
        dialog.findViewById(R.id.postButton).performClick();
        await(() -> !text(dialog, R.id.warningTextView).isEmpty());

        // The warning is the localized English text for an existing name.
        assertEquals(new LocalizeModel(activity, "en").getText("credit_post_already_exists"),
                text(dialog, R.id.warningTextView));
        assertTrue(dialog.isShowing());
        // A refused post leaves the dialog open and the game unanswered.
        assertFalse(answered("respondCreditPostPopup 8"));

        // Closing the dialog is what answers the game.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(answered("respondCreditPostPopup 8"));
    }

    /**
     * The stub store service below returns this as its highest-tier purchase, and each check sets
     * it first.
     */
    private JSONObject purchase;

    private CreditService creditService() throws Exception {
        KeyValueDB.open(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        ConfigModel config = new ConfigModel(RuntimeEnvironment.getApplication());
        UserModel user = new UserModel(null);
        // A null IAP manager is enough, because only getHighestTierPurchase is called.
        CreditService service = new CreditService(config, user, new ShopService(config, user, null) {
            @Override
            public JSONObject getHighestTierPurchase() {
                return purchase;
            }
        });
        // The service is handed out only after it has loaded the sponsor credits.
        await(() -> user.getSponsorCredits().has("gold"));
        return service;
    }

    private String postRejectCode(CreditService service, String purchaseJson) throws Exception {
        purchase = purchaseJson == null ? null : new JSONObject(purchaseJson);
        List<String> codes = new ArrayList<>();
        // Either callback appends to the list, so the result reads, for example, "[no_tier]" or
        // "[resolved]".
        service.postCredit("Mika", value -> codes.add("resolved"), (code, message, info) -> codes.add(code));
        await(() -> !codes.isEmpty());
        return codes.toString();
    }

    @Test
    public void postCreditRejectsWhatItCannotPost() throws Exception {
        CreditService service = creditService();
        String receipt = ",\"receipt\":{\"data\":\"{}\"}";

        // The checks run in order. A missing purchase, tier 0, a missing receipt or an empty order
        // id each give their own code before any network call.
        assertEquals("[no_tier]", postRejectCode(service, null));
        assertEquals("[post_credits_empty_tier]", postRejectCode(service, "{\"tier\":0,\"orderId\":\"o1\"" + receipt + "}"));
        assertEquals("[post_credits_empty_receipt]", postRejectCode(service, "{\"tier\":3,\"orderId\":\"o1\"}"));
        assertEquals("[post_credits_empty_order]", postRejectCode(service, "{\"tier\":3,\"orderId\":\"\"" + receipt + "}"));
        server.stop();
        // With the server stopped, a complete purchase fails at the POST and gets HttpPost's
        // "network_error" code.
        assertEquals("[network_error]", postRejectCode(service, "{\"tier\":3,\"orderId\":\"o1\"" + receipt + "}"));
    }

    @Test
    public void mergeCreditsPutsTheTiersInRankOrderWhateverTheKeyOrder() throws Exception {
        // The keys are listed lowest tier first, and silver is empty.
        JSONObject sponsors = new JSONObject("{\"bronze\":[\"B\"],\"silver\":[],\"gold\":[\"G\"],\"platinum\":[\"P\"]}");

        JSONArray merged = creditService().mergeCredits(sponsors);

        List<String> headers = new ArrayList<>();
        for (int i = 0; i < merged.length(); i++) {
            headers.add(merged.getJSONObject(i).getString("header"));
        }
        // The config's section comes first, the tiers follow in rank order, and empty silver has
        // no section.
        assertEquals("[SPECIAL THANKS, PLATINUM SPONSOR, GOLD SPONSOR, BRONZE SPONSOR]", headers.toString());
    }
}
