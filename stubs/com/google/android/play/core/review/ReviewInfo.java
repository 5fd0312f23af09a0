// Stand-in for Play Core's ReviewInfo: the token a review flow is launched with (holds nothing here).
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
