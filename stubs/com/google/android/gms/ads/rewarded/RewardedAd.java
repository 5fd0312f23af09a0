// Stand-in for Google Mobile Ads' RewardedAd: loads for any non-empty unit id; shown, it reports
// showed, the reward (1 "reward"), then dismissed on the main looper, or a failure to show over a
// finishing activity.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    private static final String TAG = "RewardedAd";
    private static final String DOMAIN = "com.google.android.gms.ads";

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback loadCallback) {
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

    public abstract void show(Activity activity, OnUserEarnedRewardListener rewardListener);

    private static final class Loaded extends RewardedAd {

        /**
         * The reward here is always 1 of type "reward", while the real one carries the amount and
         * type set for the ad unit.
         */
        private static final RewardItem REWARD = new RewardItem() {
            @Override
            public int getAmount() {
                return 1;
            }

            @Override
            public String getType() {
                return "reward";
            }
        };

        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(final Activity activity, final OnUserEarnedRewardListener rewardListener) {
            Log.d(TAG, "show");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        if (callback != null) {
                            callback.onAdFailedToShowFullScreenContent(new AdError(1, "The activity is finishing.", DOMAIN));
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onAdShowedFullScreenContent();
                    }
                    // Every show grants the reward at once, while with the real ad the user earns
                    // it only by watching, and closing early gives none.
                    if (rewardListener != null) {
                        rewardListener.onUserEarnedReward(REWARD);
                    }
                    if (callback != null) {
                        callback.onAdDismissedFullScreenContent();
                    }
                }
            });
        }
    }
}
