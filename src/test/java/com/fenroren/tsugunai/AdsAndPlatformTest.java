/*
 * Exercises ads, review, sharing, analytics and the remote config through the game's request calls
 * on a started activity. Each request is answered by a call back to the game, which answered()
 * looks for by its text, along with some values recorded in Mobile.platformData. idle() runs the
 * pending main-thread work before checks that depend on callbacks. Screen qualifiers decide
 * whether the phone or tablet banner unit is chosen.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenroren.runtime.mobile.Mobile;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class AdsAndPlatformTest extends GameTestBase {
    /** The banner's ad unit id, after checking that the banner sits right under the game. */
    private String bannerUnitUnderTheGame() {
        // The banner is the content view's second child, and its height is 50 dp in pixels. At
        // xxhdpi the density is 3, so that is 150 px. It must end at the content's bottom edge and
        // start exactly where the game view ends.
        start();
        BannerView banner = (BannerView) contentView().getChildAt(1);
        int adHeight = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        assertEquals(contentView().getHeight() - adHeight, banner.getTop());
        assertEquals(banner.getTop(), runtimeView().getBottom());
        assertEquals(contentView().getHeight(), banner.getBottom());
        return ((AdView) banner.getChildAt(0)).getAdUnitId();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPhoneShowsThePhoneBannerUnderTheGame() {
        // A 360 dp wide screen must get the phone banner unit.
        assertEquals("banner-phone", bannerUnitUnderTheGame());
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void aTabletShowsTheTabletBanner() {
        assertEquals("banner-tablet", bannerUnitUnderTheGame());
    }

    @Test
    public void anInterstitialIsLoadedShownAndAnswered() {
        start();
        // The answer carries request id 5 and whether the ad was shown.
        game().requestInterstitialAds(5, false);
        idle();
        assertTrue(answered("respondInterstitialAds 5 true"));
        assertEquals("true", Mobile.platformData.get("interstitial_ads_loaded"));
    }

    @Test
    public void aRewardedAdIsLoadedShownAndRewarded() {
        start();
        // The SDK is initialized before the rewarded request.
        game().requestAdsInitialize();
        game().requestRewardedAds(6, false);
        idle();
        assertTrue(answered("respondRewardedAds 6 true"));
        assertEquals("true", Mobile.platformData.get("rewarded_ads_loaded"));
    }

    @Test
    public void adsThatFailToShowAreAnsweredUnshown() {
        start();
        game().requestAdsInitialize();
        idle();
        // With the activity finished, neither ad can be shown. Each request is still answered,
        // with its own id and false.
        activity.finish();
        game().requestInterstitialAds(5, false);
        idle();
        game().requestRewardedAds(6, false);
        idle();
        assertTrue(answered("respondInterstitialAds 5 false"));
        assertTrue(answered("respondRewardedAds 6 false"));
    }

    @Test
    public void aReviewRequestLaunchesTheReviewFlow() {
        start();
        game().requestReview();
        idle();
        // The review flow's launch is checked through the log.
        assertTrue(log("ReviewManager").contains("launchReviewFlow"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageIsScaledKeptAndSharedThroughTheChooser() {
        start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1280 by 720 source image is kept at 640 by 360, half of each side, which preserves the
        // 16:9 shape.
        Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        game().requestShareImage(8, "title", "text", png.toByteArray());

        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://com.fenroren.angelroad.fileprovider/images/image.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap kept = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "images/image.png").getPath());
        assertEquals(640, kept.getWidth());
        assertEquals(360, kept.getHeight());
        assertTrue(answered("respondShareImage 8"));
    }

    @Test
    public void textAloneIsSharedWithoutAStream() {
        start();
        // Without image bytes, the share is plain text with no stream attached.
        game().requestShareImage(9, "title", "text", null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(answered("respondShareImage 9"));
    }

    @Test
    public void analyticsSendsTheEventWithItsValue() {
        start();
        // The value is passed as the string "3" and must appear in the logged event.
        game().requestSendAnalytics("stage_clear", "3");
        assertTrue(log("FirebaseAnalytics").contains("logEvent stage_clear value=3"));
    }

    @Test
    public void theRemoteConfigIsHandedToTheGameAtStart() {
        start();
        // At start the game receives "false" and an empty string for these two remote config keys.
        assertEquals("false", Mobile.platformData.get("unlikely_purchase"));
        assertEquals("", Mobile.platformData.get("experiment_group"));
    }
}
