// Stand-in for Play Core's ReviewManagerFactory: makes a ReviewManager whose review flow always succeeds.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                Log.d("ReviewManager", "requestReviewFlow");
                // This never fails here, while the real request can fail, for example when the
                // Play Store is missing.
                return new SucceededTask<ReviewInfo>(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Log.d("ReviewManager", "launchReviewFlow");
                return new SucceededTask<Void>(null);
            }
        };
    }
}
