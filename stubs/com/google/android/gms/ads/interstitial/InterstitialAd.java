// Stand-in for Google Mobile Ads' InterstitialAd: loads for any non-empty unit id; shown, it reports
// showed then dismissed on the main looper, or a failure to show over a finishing activity.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final String DOMAIN = "com.google.android.gms.ads";

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback loadCallback) {
        Log.d(TAG, "load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: the ad unit id is empty.", DOMAIN));
                } else {
                    loadCallback.onAdLoaded(new Loaded());
                }
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static final class Loaded extends InterstitialAd {

        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(final Activity activity) {
            Log.d(TAG, "show");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no callback set, nothing happens here, while the real ad is still
                    // shown.
                    if (callback == null) {
                        return;
                    }
                    if (activity.isFinishing()) {
                        callback.onAdFailedToShowFullScreenContent(new AdError(1, "The activity is finishing.", DOMAIN));
                        return;
                    }
                    // Dismissal follows at once in the same run, while the real ad stays on screen
                    // until the user closes it, so a flow that waits for dismissal goes on at once
                    // here.
                    callback.onAdShowedFullScreenContent();
                    callback.onAdDismissedFullScreenContent();
                }
            });
        }
    }
}
