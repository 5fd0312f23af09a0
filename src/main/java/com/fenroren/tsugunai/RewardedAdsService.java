/*
 * Keeps at most one loaded rewarded ad from the Google Mobile Ads SDK, retrying failed loads every
 * 30 seconds, and shows it on request. show hands the ad to the SDK, reports through OnClose
 * whether the user earned the reward, and starts the next load. isLoading, mRewardedAd and the
 * pending retry runnable together decide whether loadAd starts a new request. setAdUnitId must be
 * called before loadAd, and the callbacks set before show, to get results.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdsService {

    public interface OnClose {
        void invoke(boolean result);
    };
    public interface OnLoad {
        void invoke();
    };

    private final Activity activity;
    /**
     * Non-null only between a successful load and the next show.
     */
    private RewardedAd mRewardedAd;
    private String adUnitId;
    private boolean isLoading;
    /**
     * Reused for every load; build makes a fresh request each time.
     */
    private AdRequest.Builder request;
    private Handler handler;
    /**
     * The pending retry, kept so a direct loadAd call can cancel it.
     */
    private Runnable runnable;
    private OnClose onClose;
    private OnLoad onLoad;
    /**
     * Whether the current or last shown ad granted its reward; reset at each show.
     */
    private boolean rewarded;

    RewardedAdsService(Activity activity){
        this.activity = activity;
        this.request = new AdRequest.Builder();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setAdUnitId(String adUnitId){
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        // Does nothing while a load is in flight or an ad is waiting, so repeated calls never
        // start a second request.
        if (this.isLoading || this.mRewardedAd != null) {
            return;
        }
        // A direct call cancels any scheduled retry, because it starts the load now.
        if (this.runnable != null) {
            this.handler.removeCallbacks(this.runnable);
            this.runnable = null;
        }
        Log.w("rewardedAds", "loadAd");
        this.isLoading = true;
        RewardedAd.load(this.activity, this.adUnitId, this.request.build(), new RewardedAdLoadCallback(){
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                Log.d("rewardedAd", "The ad was loaded.");
		mRewardedAd = rewardedAd;
		isLoading = false;
                if (onLoad != null){
                    // onLoad fires after the ad is stored, so the listener can call show straight
                    // away.
                    onLoad.invoke();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // isLoading stays true during the wait, so other loadAd calls are ignored until
                // the retry clears it; 30 seconds becomes 30000 ms for postDelayed.
                mRewardedAd = null;
                int delaySec = 30;
                Log.w("rewardedAd", String.format("onAdFailedToLoad retry in %d sec error=%s ", delaySec, loadAdError.toString()));
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("rewardedAd", "Retry loading the ad.");
                        isLoading = false;
                        loadAd();
                    }
                };
                handler.postDelayed(runnable, delaySec*1000);
            }
        });
    }

    public void show(){
        Log.w("rewardedAd", "show");
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.w("rewardedAd", "onAdOpened");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.d("rewardedAd", "The ad failed to show: " + adError.toString());
                    // A failed show counts as no reward, and a new ad is loaded.
                    if (onClose != null) {
                        onClose.invoke(false);
                    }
                    loadAd();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("rewardedAd", "The ad was dismissed.");
                    if (onClose != null) {
                        // Reports whether the reward callback fired before the ad was dismissed.
                        onClose.invoke(rewarded);
                    }
                    loadAd();
                }
            });
            // Reset before showing so a reward from an earlier ad does not carry over.
            rewarded = false;
            mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    Log.d("rewardedAd", String.format("The user earned the reward. Amount=%d", rewardItem.getAmount()));
                    rewarded = true;
                }
            });
            // The ad is used once; clearing it lets the loadAd after dismissal start a new
            // request.
            mRewardedAd = null;
        } else {
            // With no ad ready, a load starts and the caller gets false at once.
            loadAd();
            if (onClose != null) {
                onClose.invoke(false);
            }
        }
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void setOnLoaded(OnLoad onLoad){
        this.onLoad = onLoad;
    }

    public void setOnClose(OnClose onClose){
        this.onClose = onClose;
    }
}
