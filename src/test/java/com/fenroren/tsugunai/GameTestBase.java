/*
 * Base for the Robolectric tests that launch the app. Each test starts MainActivity through an
 * ActivityController and plays the game's side by calling the Requester held in Mobile.requester.
 * Results are checked through the main looper, the view tree and the log that Robolectric
 * captures. The app's answers to the game are read back as exact lines under the "Mobile" tag.
 * Static flags on RuntimeView, Mobile and the billing client outlive a single activity, so they
 * are cleared before every test and again on restart.
 */
package com.fenroren.tsugunai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would and plays the game's side through the Requester that the app
 * hands to Mobile.start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * The full store sku of the gold sponsor product; the answers to the game name it
     * sponsor_gold.
     */
    static final String GOLD = "com.fenroren.angelroad.sponsor_gold";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetSharedState() {
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        Mobile.resetForTest();
        BillingClient.resetForTest();
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already resumed; the idle that follows runs the work posted during startup.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Ends the running activity and starts the app again, as after a relaunch. */
    MainActivity restart() {
        // BillingClient is not reset here, so offered products and owned purchases carry over into
        // the new launch, as with one Play account on one device.
        controller.pause().stop().destroy();
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        Mobile.resetForTest();
        return start();
    }

    void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of Robolectric's clock;
        // this is what lets posted work, such as the billing stub's purchase flow, finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after at most about 250 × 20 ms = 5 s of real time and returns without failing,
        // so the caller's own assertion reports the timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    Requester game() {
        return Mobile.requester;
    }

    ContentView contentView() {
        // The content root's first child must be the ContentView, and the RuntimeView must be the
        // ContentView's first child; ShopTest counts a second child beside it while ads are shown.
        return (ContentView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    RuntimeView runtimeView() {
        return (RuntimeView) contentView().getChildAt(0);
    }

    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    static boolean answered(String line) {
        return log("Mobile").contains(line);
    }

    static void offer(String sku, String price) throws Exception {
        // Whatever price string is passed, price_amount_micros is always 9990000 and the currency
        // is always USD; only the sku and the displayed price vary.
        BillingClient.offerForTest(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\""
                + price + "\",\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\"}"));
    }
}
