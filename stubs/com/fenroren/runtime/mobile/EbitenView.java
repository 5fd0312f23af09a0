// Stand-in for the Go game runtime's view (gomobile binding): a plain ViewGroup drawn as one solid
// colour. No game runs in it.
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public EbitenView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x30));
    }

    /**
     * Only logs in this stub; the runtime's view suspends its game loop here, and resumeGame
     * restarts it.
     */
    public void suspendGame() {
        Log.d("EbitenView", "suspendGame");
    }

    public void resumeGame() {
        Log.d("EbitenView", "resumeGame");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Any child fills the whole view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }

    protected void onErrorOnGameUpdate(Exception e) {
        Log.e("EbitenView", "onErrorOnGameUpdate: " + e);
    }
}
