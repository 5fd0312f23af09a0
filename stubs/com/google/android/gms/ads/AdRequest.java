// Stand-in for Google Mobile Ads' AdRequest: an empty request; nothing is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    /**
     * This Builder takes no options, unlike the real one, which takes keywords, a content URL and
     * the like.
     */
    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
