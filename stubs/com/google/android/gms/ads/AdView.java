// Stand-in for Google Mobile Ads' AdView: a plain light grey view where the banner would be; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";
    private static final int BACKGROUND = 0xFFDDDDDD;

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND);
    }

    /**
     * This can be called again here, while the real AdView throws IllegalStateException once the
     * ad size is set, and does the same for the ad unit id.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + adUnitId + " " + adSize + " (nothing is fetched)");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
