/*
 * Hosts the game's RuntimeView and, unless a purchase has removed banner ads, an adaptive banner
 * anchored at the bottom. The constructor builds the runtime view, hooks UserModel purchase
 * updates to updateUserPurchases and forwards a "gameKey" launch extra to UserModel. A purchase
 * update sets needLayoutUpdate and requests a layout on the main thread. onLayout then rebuilds
 * the children through updateLayout, which drops any old banner and either gives the runtime view
 * the full bounds or splits them with a new banner. Lifecycle calls go to the banner, when one
 * exists, and to the runtime view.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;

public class ContentView extends ViewGroup {
    private final Activity activity;
    private final RuntimeView runtimeView;
    private final ConfigModel configModel;
    private final ShopService shopService;

    private BannerView bannerView;
    /**
     * Forces the next onLayout to rebuild even when the bounds are unchanged. It starts true so
     * the first layout always builds the children.
     */
    private boolean needLayoutUpdate;

    public ContentView(
            final Activity activity,
            final ActivityManager activityManager,
            final IAPManager iapManager,
            final ConfigModel configModel,
            final LocalizeModel localizeModel,
            final UserModel userModel,
            final ShopService shopService,
            final CreditService creditService) {
        super(activity);

        this.activity = activity;
        this.needLayoutUpdate = true;
        this.runtimeView = new RuntimeView(activity, configModel, localizeModel, userModel, creditService, shopService);

        addView(runtimeView);

        userModel.setOnPurchaseUpdate(new UserModel.OnPurchaseUpdate() {
            @Override
            public void invoke() {
                updateUserPurchases();
            }
        });

        this.configModel = configModel;
        this.shopService = shopService;

        // check extras from intent
        Log.w("Notification", "Check Intent Extras");
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        // Any extras bundle triggers notifyNews, with "" passed as the key when the extra is
        // absent.
        if (bundle != null) {
            String gameKey = bundle.getString("gameKey", "");
            Log.w("Notification", "Game Key is " + gameKey);

            // treat as notify for outside game.
            userModel.notifyNews(gameKey);
        }
    }

    public void initializeAds() {
        runtimeView.initializeAds();
    }

    /**
     * Can be called off the main thread: the flag is set first, then requestLayout is posted to
     * the main looper, where views must be touched.
     */
    public void updateUserPurchases() {
        this.needLayoutUpdate = true;
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void pressBackKey() {
        runtimeView.pressBackKey();
    }

    public void onStart() {
        runtimeView.onStart();
    }

    public void onResume() {
        if (null != bannerView) {
            bannerView.onResume();
        }
        runtimeView.resumeGame();
    }

    public void onPause() {
        if (null != bannerView) {
            bannerView.onPause();
        }
        runtimeView.suspendGame();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rebuilding only on a flag or a bounds change keeps the banner from being destroyed and
        // recreated on every layout pass.
        if (this.needLayoutUpdate || changed) {
            updateLayout(left, top, right, bottom);
            this.needLayoutUpdate = false;
        }
    }

    public boolean isBannerAdsRemoved() {
        return shopService.isBannerAdsRemoved();
    }

    private void updateLayout(int left, int top, int right, int bottom) {
        String adUnitID;
        int adHeight = 0;
        int adWidth = 0;

        // The previous banner is always removed and destroyed first, so at most one banner is
        // attached after each rebuild.
        if (null != bannerView) {
            removeView(bannerView);
            bannerView.destroy();
            bannerView = null;
        }

        if (isBannerAdsRemoved()) {
            // make it fullscreen
            runtimeView.layout(left, top, right, bottom);
            return;
        }

        int width = right - left;
        int height = bottom - top;

        // Both branches build the same adaptive size from getAdSize; only the ad unit ID differs.
        if (isTablet(width, height)) {
            // iPad size
            adUnitID = configModel.getTabletBannerAdUnitID();
            bannerView = new BannerView(getContext(), getAdSize());
        } else {
            adUnitID = configModel.getBannerAdUnitID();
            bannerView = new BannerView(getContext(), getAdSize());
        }

        adWidth = bannerView.getAdSize().getWidthInPixels(getContext());
        adHeight = bannerView.getAdSize().getHeightInPixels(getContext());

        int adTop = 0;

        // adTop ends up equal to the banner's pixel height, which is the band reserved at the
        // bottom.
        adTop += adHeight;

        // runtime view
        runtimeView.layout(0, 0, right, bottom - adTop);

        // ads view
        int adLeft = (width - adWidth) / 2;
        int adRight = right - adLeft;
        int adBottom = bottom;
        bannerView.layout(adLeft, bottom - adTop, adRight, adBottom);
        bannerView.setAdUnitId(adUnitID);
        addView(bannerView);
    }

    /**
     * Computes the ad width in dp from the display's real metrics: 1080 px at density 2.625 gives
     * 411, truncated from 411.4. The ads library turns that width into a portrait anchored
     * adaptive size, whose pixel height updateLayout reads.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Treats a height-to-width ratio of at most 1.5 as a tablet. A 1536-wide, 2048-tall view gives
     * 1.33 and counts as a tablet; 1080 by 1920 gives 1.78 and counts as a phone. Any landscape
     * view gives a ratio below 1, so it also counts as a tablet.
     */
    private boolean isTablet(int width, int height) {
        float rate = (float)height / (float)width;
        // iPad is 4 / 3
        // iPhone is 16 / 9
        return rate <= 1.5f;
    }
}
