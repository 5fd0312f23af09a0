/*
 * Keeps at most one Google Mobile Ads interstitial loaded and shows it on request. loadAd starts a
 * load unless one is already running or an ad is already held, and a failed load schedules a retry
 * on the main thread after 60 seconds. show displays the held ad and then drops it. A dismissal or
 * a failure to show reports through onClose and starts the next load. When no ad is ready, show
 * starts a load and reports false at once.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialAdsService {

    private final Activity activity;
    private final AdRequest.Builder request;
    /**
     * Holds the loaded ad until show takes it.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Stays true after a failed load until the retry runs, so loadAd calls during the 60 second
     * wait return without loading.
     */
    private boolean isLoading;
    private OnLoad onLoad;
    private OnClose onClose;
    private String adUnitId;
    private final Handler handler;
    /**
     * The pending retry; loadAd removes and clears it before starting a new request.
     */
    private Runnable runnable;

    InterstitialAdsService(Activity activity) {
        this.activity = activity;
        this.request = new AdRequest.Builder();
        handler = new Handler(Looper.getMainLooper());
    }

    public void setAdUnitId(String value){
        this.adUnitId = value;
    }

    public void loadAd(){
        // Prevents overlapping loads and prevents replacing an ad that has not been shown yet.
        if( isLoading || mInterstitialAd != null ){
            return;
        }
        if(runnable != null){
            handler.removeCallbacks(runnable);
            runnable = null;
        }

        Log.w("interstitialAd", "loadAd");
        isLoading = true;
        // The same builder is reused, so every load sends the same request settings.
        InterstitialAd.load(activity, this.adUnitId, this.request.build(), new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d("interstitialAd", "The ad was loaded.");
                mInterstitialAd = interstitialAd;
                isLoading = false;
                if(onLoad != null){
                    onLoad.invoke();
                }
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;

                // Seconds; postDelayed takes milliseconds, so 60 becomes 60000.
                final int delaySecond = 60;
                Log.w("interstitialAd", String.format("onAdFailedToLoad retry in %d sec error=%s ", delaySecond, loadAdError.toString()));
                runnable = new Runnable() {
                    public void run() {
                        Log.d("interstitialAd", "Retry loading the ad.");
                        // isLoading is reset only here, just before the retry, because loadAd
                        // would otherwise return early.
                        isLoading = false;
                        loadAd();
                    }
                };
                handler.postDelayed(runnable, delaySecond * 1000);
            }
        });

    }

    public void show(){
        Log.w("interstitialAd", "show");
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("interstitialAd", "The ad was dismissed.");
                    if(onClose != null ){
                        onClose.invoke(true);
                    }
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("interstitialAd", "The ad failed to show: " + adError.toString());
                    if(onClose != null ){
                        onClose.invoke(false);
                    }
                    loadAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.w("interstitialAd", "onAdOpened");
                }
            });
            mInterstitialAd.show(activity);
            // The ad is dropped right after show is called on it, and the next one is loaded on
            // dismissal or on a failure to show.
            mInterstitialAd = null;
        } else {
            loadAd();
            if(onClose != null) {
                onClose.invoke(false);
            }
        }

    }

    public void setOnLoaded(OnLoad onLoad){
        this.onLoad = onLoad;
    }

    public void setOnClose(OnClose onClose){
        this.onClose = onClose;
    }

    @FunctionalInterface
    public interface OnLoad {
        void invoke();
    }

    @FunctionalInterface
    public interface OnClose {
        void invoke(boolean didShowAd);
    }

}
