/*
 * Checks how the app handles the game's requests to open links, stores, reviews and other apps, to
 * change language, to check the news and to terminate. Each link is expected as a VIEW intent,
 * which Robolectric records instead of launching. Links are answered only after the activity
 * resumes, as when the user comes back from the browser or store, which the pause/resume pairs
 * imitate.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.fenroren.runtime.mobile.Mobile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class LinksAndRequestsTest extends GameTestBase {
    private String nextOpenedURL() {
        // getNextStartedActivity removes the oldest recorded intent, so each call consumes one; if
        // nothing was started, the null intent fails with NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void linksOpenAndAreAnsweredOnResume() {
        start();
        game().requestOpenURL(1, "https://example.com/news");
        assertEquals("https://example.com/news", nextOpenedURL());
        controller.pause().resume();
        game().requestOpenStore(2, "{\"androidId\":\"com.example.game\"}".getBytes());
        // The store request carries JSON bytes, and its androidId becomes the market details id.
        assertEquals("market://details?id=com.example.game", nextOpenedURL());
        controller.pause().resume();
        game().requestOpenReview(3);
        assertEquals("market://details?id=com.fenroren.angelroad", nextOpenedURL());
        controller.pause().resume();

        assertTrue(answered("respondOpenURL 1"));
        assertTrue(answered("respondOpenStore 2"));
        // A review request is answered under the name respondOpenURL, not a name of its own.
        assertTrue(answered("respondOpenURL 3"));
    }

    @Test
    public void appsOpenTheirSchemeOrTheWebFallback() {
        start();
        game().requestOpenApp(4, "twitter", "someone");
        assertEquals("https://twitter.com/someone", nextOpenedURL());
        controller.pause().resume();
        assertTrue(answered("respondOpenApp 4"));

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("sinaweibo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName weibo = new ComponentName("com.sina.weibo", "com.sina.weibo.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weibo);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weibo, filter);
        game().requestOpenApp(5, "weibo", "42");
        // Once an activity is registered for the sinaweibo scheme, the app's own scheme is opened;
        // twitter, which has no such activity here, got its web address.
        assertEquals("sinaweibo://userinfo?uid=42", nextOpenedURL());
        // No pause/resume follows these, so answers 5 to 7 are never checked.
        game().requestOpenApp(6, "fb", "");
        assertEquals("https://www.facebook.com/", nextOpenedURL());
        game().requestOpenApp(7, "qq", "123:group");
        assertEquals("", nextOpenedURL());

        game().requestOpenApp(8, "line", "x");
        assertTrue(answered("respondOpenApp 8"));
        // A line request starts no activity, yet it is answered without waiting for a resume.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void languageChangeSwitchesTheTextsAndIsKept() throws Exception {
        start();
        game().requestChangeLanguage(9, "ja");
        assertTrue(answered("respondChangeLanguage 9"));
        game().requestCreditPostPopup(10);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // After the change to ja, the dialog's negative button carries Japanese text.
        assertEquals("閉じる", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        restart();
        // After a full restart the bootup config still says ja, so the choice was stored and not
        // only held in memory.
        assertEquals("ja", new JSONObject(new String(Mobile.bootupConfig)).getString("lang"));
    }

    @Test
    public void notificationGameKeyReachesTheNewsCheck() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("gameKey", "event-2026"));
        // The gameKey extra from the launch intent has not reached the news check while the first
        // start completes.
        assertFalse(answered("showNewsPopupIfNeeded event-2026 false"));

        // Going to the background and coming back is what makes the news check run with the key.
        controller.pause().stop().start();

        assertTrue(answered("showNewsPopupIfNeeded event-2026 false"));
    }

    @Test
    public void terminateEndsTheProcess() {
        start();
        game().requestTerminateGame();

        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
