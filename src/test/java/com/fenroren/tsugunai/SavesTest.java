/*
 * Checks that saves and the runtime's key-value storage survive a relaunch, that the back key
 * reaches the game, and how pause, resume and destroy reach pending answers, ads and billing. It
 * also checks the path of an error raised during a game update. Restart, from GameTestBase, ends
 * the activity and clears Mobile, so whatever Mobile holds afterwards was loaded again from
 * storage.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class SavesTest extends GameTestBase {
    @Test
    public void savesReachTheNextStartAndEmptyDataRemovesThem() {
        start();
        game().requestSaveProgress(1, new byte[] {1, 2});
        game().requestSaveSettings(2, new byte[] {3});
        game().requestSavePermanent(3, new byte[] {4, 5, 6});
        // Saving empty settings removes them rather than storing zero bytes, which is why
        // Mobile.settings is null after the restart.
        game().requestSaveSettings(4, new byte[0]);
        assertTrue(answered("respondSaveProgress 1"));
        assertTrue(answered("respondSaveSettings 2"));
        assertTrue(answered("respondSavePermanent 3"));
        assertTrue(answered("respondSaveSettings 4"));

        restart();

        assertArrayEquals(new byte[] {1, 2}, Mobile.progress);
        assertNull(Mobile.settings);
        assertArrayEquals(new byte[] {4, 5, 6}, Mobile.permanent);
    }

    @Test
    public void runtimeStorageGoesThroughKeyValueDB() {
        start();
        byte[] value = "名前".getBytes(StandardCharsets.UTF_8);
        // Writes through the localStorage handed to the runtime; KeyValueDB then returns the bytes
        // as UTF-8 text under the same key.
        Mobile.localStorage.set("slot", value);

        assertEquals("名前", KeyValueDB.get("slot", null));
        assertArrayEquals(value, Mobile.localStorage.get("slot"));
        // A key that was never set gives null, not an empty array.
        assertNull(Mobile.localStorage.get("missing"));
    }

    @Test
    public void backKeyGoesToTheGame() {
        start().onBackPressed();

        // The back key is passed to the game as platform data "true" and does not finish the
        // activity.
        assertEquals("true", Mobile.platformData.get("backbutton"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesBannerGameAndBilling() {
        start();
        game().requestOpenURL(7, "https://example.com/");
        controller.pause();
        assertTrue(log("EbitenView").contains("suspendGame"));
        // While the activity is paused, the answer to the open link is held back.
        assertFalse(answered("respondOpenURL 7"));

        controller.resume();

        List<String> lines = log("Mobile");
        assertTrue(lines.indexOf("respondOpenURL 7") >= 0);
        // On resume the held answer is logged immediately before "resume", so the game learns the
        // link result first.
        assertEquals("resume", lines.get(lines.indexOf("respondOpenURL 7") + 1));
        assertTrue(log("AdView").contains("pause"));

        controller.pause().stop().destroy();
        // Destroying the activity ends the billing connection.
        assertTrue(log("BillingClient").contains("endConnection"));
    }

    @Test
    public void runtimeErrorIsRecordedAndRethrownWithItsFirstLine() {
        start();
        try {
            runtimeView().onErrorOnGameUpdate(new Exception("stage 3 failed\ndetails"));
            fail();
        } catch (RuntimeException e) {
            // Only the first line of the message is rethrown, while Crashlytics gets the full text
            // followed by "(at runtime)".
            assertEquals("stage 3 failed", e.getMessage());
        }
        assertTrue(log("FirebaseCrashlytics").contains("recordException: stage 3 failed\ndetails\n(at runtime)"));
    }
}
