/*
 * Wraps one fixed-size ad view in a view group and passes the host's lifecycle calls on to it. The
 * constructor creates and adds the ad view, but nothing loads until an ad unit id is set. At each
 * layout pass the ad view is stretched over the group's whole area.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Holds the banner's ad view, filling its own bounds with it.
 */
public class BannerView extends ViewGroup {
    private final AdView adView;
    private final AdSize adSize;

    public BannerView(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
        adView = new AdView(context);
        adView.setAdSize(adSize);
        addView(adView);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Sets the ad unit and loads an ad for it.
     */
    public void setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
        // Every call starts a fresh load, so setting the id twice requests two ads.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed in this group's own coordinates, so only the size of the bounds
        // matters. For example, bounds 0..1080 across and 1870..2020 down give the ad view a 1080
        // by 150 rectangle at the origin.
        adView.layout(0, 0, right - left, bottom - top);
    }

    public void onResume() {
        adView.resume();
    }

    public void onPause() {
        adView.pause();
    }

    public void destroy() {
        adView.destroy();
    }
}
