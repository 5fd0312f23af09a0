// Stand-in for the Go game runtime's Java binding (gomobile): the platform requests that the
// runtime sends to the Java side. Go int maps to Java long.
package com.fenroren.runtime.mobile;

public interface Requester {
    void requestOpenURL(long requestID, String url);
    void requestOpenApp(long requestID, String appName, String url);
    void requestOpenStore(long requestID, byte[] data);
    void requestPreloadStore(byte[] data);
    void requestOpenReview(long requestID);
    void requestPurchase(long requestID, String productID);
    void requestRestorePurchases(long requestID);
    void requestAdsInitialize();
    void requestInterstitialAds(long requestID, boolean force);
    void requestRewardedAds(long requestID, boolean vip);
    void requestSaveProgress(long requestID, byte[] data);
    void requestSaveSettings(long requestID, byte[] data);
    void requestSavePermanent(long requestID, byte[] data);
    void requestCreditPostPopup(long requestID);
    void requestShareImage(long requestID, String title, String text, byte[] data);
    void requestChangeLanguage(long requestID, String language);
    void requestTerminateGame();
    void requestReview();
    void requestSendAnalytics(String eventName, String eventValue);
}
