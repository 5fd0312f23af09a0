// Stand-in for the Go game runtime's Java binding (gomobile): no game runs. It keeps what it is
// handed in public static fields and logs each call and answer (tag "Mobile").
package com.fenroren.runtime.mobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Mobile {
    private static final String TAG = "Mobile";

    public static volatile Requester requester;
    public static volatile LocalStorage localStorage;
    public static volatile long width;
    public static volatile long height;
    public static volatile byte[] gameData;
    public static volatile byte[] progress;
    public static volatile byte[] settings;
    public static volatile byte[] permanent;
    public static volatile byte[] iapProducts;
    public static volatile byte[] tags;
    public static volatile byte[] bootupConfig;
    public static volatile String cacheDir;
    public static final ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
    public static final Map<String, String> platformData =
            Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private Mobile() {
    }

    public static void resetForTest() {
        requester = null;
        localStorage = null;
        width = 0;
        height = 0;
        gameData = null;
        progress = null;
        settings = null;
        permanent = null;
        iapProducts = null;
        tags = null;
        bootupConfig = null;
        cacheDir = null;
        synchronized (assetBytes) {
            assetBytes.reset();
        }
        platformData.clear();
    }

    public static void start(long width, long height, Requester requester,
            byte[] gameData, byte[] progress, byte[] settings, byte[] permanent,
            byte[] iapProducts, byte[] tags, byte[] bootupConfig, String cacheDir) {
        Mobile.width = width;
        Mobile.height = height;
        Mobile.requester = requester;
        Mobile.gameData = gameData;
        Mobile.progress = progress;
        Mobile.settings = settings;
        Mobile.permanent = permanent;
        Mobile.iapProducts = iapProducts;
        Mobile.tags = tags;
        Mobile.bootupConfig = bootupConfig;
        Mobile.cacheDir = cacheDir;
        Log.d(TAG, "start " + width + "x" + height
                + " gameData=" + count(gameData)
                + " progress=" + count(progress)
                + " settings=" + count(settings)
                + " permanent=" + count(permanent)
                + " iapProducts=" + text(iapProducts)
                + " tags=" + text(tags)
                + " bootupConfig=" + text(bootupConfig)
                + " cacheDir=" + cacheDir);
    }

    public static void resume() {
        Log.d(TAG, "resume");
    }

    public static void setLocalStorage(LocalStorage storage) {
        localStorage = storage;
        Log.d(TAG, "setLocalStorage " + (storage == null ? "null" : storage.getClass().getName()));
    }

    public static void appendAssetBytes(byte[] data) {
        synchronized (assetBytes) {
            if (data != null) {
                assetBytes.write(data, 0, data.length);
            }
            Log.d(TAG, "appendAssetBytes " + count(data) + " (total " + assetBytes.size() + " bytes)");
        }
    }

    public static void setPlatformData(String key, String value) {
        platformData.put(key, value);
        Log.d(TAG, "setPlatformData " + key + " " + value);
    }

    public static void setTags(byte[] tags) {
        Mobile.tags = tags;
        Log.d(TAG, "setTags " + text(tags));
    }

    public static void showNewsPopupIfNeeded(String key, boolean refresh) {
        Log.d(TAG, "showNewsPopupIfNeeded " + key + " " + refresh);
    }

    /**
     * Gives the message with one more line, so that callers that keep the first line see the
     * message itself.
     */
    public static String formatErrorString(String message) {
        Log.d(TAG, "formatErrorString " + message);
        return message + "\n(at runtime)";
    }

    public static void respondSaveProgress(long requestID) {
        Log.d(TAG, "respondSaveProgress " + requestID);
    }

    public static void respondSaveSettings(long requestID) {
        Log.d(TAG, "respondSaveSettings " + requestID);
    }

    public static void respondSavePermanent(long requestID) {
        Log.d(TAG, "respondSavePermanent " + requestID);
    }

    public static void respondPurchase(long requestID, boolean result, byte[] data) {
        Log.d(TAG, "respondPurchase " + requestID + " " + result + " " + text(data));
    }

    public static void respondRestorePurchases(long requestID, boolean result, byte[] data) {
        Log.d(TAG, "respondRestorePurchases " + requestID + " " + result + " " + text(data));
    }

    public static void respondInterstitialAds(long requestID, boolean result) {
        Log.d(TAG, "respondInterstitialAds " + requestID + " " + result);
    }

    public static void respondRewardedAds(long requestID, boolean result) {
        Log.d(TAG, "respondRewardedAds " + requestID + " " + result);
    }

    public static void respondOpenURL(long requestID) {
        Log.d(TAG, "respondOpenURL " + requestID);
    }

    public static void respondOpenApp(long requestID) {
        Log.d(TAG, "respondOpenApp " + requestID);
    }

    public static void respondOpenStore(long requestID) {
        Log.d(TAG, "respondOpenStore " + requestID);
    }

    public static void respondOpenReview(long requestID) {
        Log.d(TAG, "respondOpenReview " + requestID);
    }

    public static void respondShareImage(long requestID) {
        Log.d(TAG, "respondShareImage " + requestID);
    }

    public static void respondChangeLanguage(long requestID) {
        Log.d(TAG, "respondChangeLanguage " + requestID);
    }

    public static void respondCreditPostPopup(long requestID) {
        Log.d(TAG, "respondCreditPostPopup " + requestID);
    }

    // JSON bytes, shown as UTF-8 text.
    private static String text(byte[] data) {
        return data == null ? "null" : new String(data, StandardCharsets.UTF_8);
    }

    // Raw data, shown as a byte count.
    private static String count(byte[] data) {
        return data == null ? "null" : data.length + " bytes";
    }
}
