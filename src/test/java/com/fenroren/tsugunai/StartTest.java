/*
 * Checks what a plain launch hands to Mobile before the game runs. It covers the packaged project
 * and asset data, saved progress decoded from KeyValueDB, the product and tag lists, the bootup
 * config with its language and URLs, the screen size and the credits. It also checks that an
 * analytics event carries the bootup language.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GameTestBase {
    /**
     * Reads a packaged asset whole, so it can be compared byte for byte with what Mobile received.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startRunsTheGameWithTheAssetsAndTheSavedData() throws Exception {
        KeyValueDB.open(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        // Progress is seeded as Base64 text before start, and the app must decode it back into the
        // bytes {1, 2, 3}.
        KeyValueDB.set("progress", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT));

        start();

        assertArrayEquals(asset("data/project.msgpack"), Mobile.gameData);
        assertArrayEquals(asset("data/assets.msgpack"), Mobile.assetBytes.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3}, Mobile.progress);
        assertEquals(null, Mobile.settings);
        // With nothing offered, the product list is empty and the only tag is sponsor_credits.
        assertEquals("[]", new String(Mobile.iapProducts));
        assertEquals("[\"sponsor_credits\"]", new String(Mobile.tags));
        JSONObject bootup = new JSONObject(new String(Mobile.bootupConfig));
        assertEquals("en", bootup.getString("lang"));
        // The news and privacy URLs point to a local address on port 8765.
        assertEquals("http://127.0.0.1:8765/news", bootup.getString("news_url"));
        assertEquals("http://127.0.0.1:8765/privacy", bootup.getString("privacy_policy_url"));
        assertTrue(Mobile.width > 0 && Mobile.height > 0);
        assertTrue(Mobile.platformData.get("credits").startsWith(
                "{\"sections\":[{\"header\":\"SPECIAL THANKS\",\"headerColor\":\"#ccffcc\",\"body\":[\"All Players\"]}"));
        assertTrue(log("FirebaseAnalytics").toString().contains("bootup_language"));
    }
}
