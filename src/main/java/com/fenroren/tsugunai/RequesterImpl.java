/*
 * Serves the native side of requests from the Go runtime: request methods open URLs or apps, run
 * purchases and restores, show ads, store save data, share images or log analytics, and the
 * matching finish methods answer through the Mobile bindings with the same request ID. Most
 * requests go through the RuntimeView delegate, so setDelegate must run before they arrive.
 * Purchase results flow from ShopService callbacks through UserModel and ConfigModel mapping into
 * a JSON reply, and then trigger a credit refresh. Every caught failure goes to handleError, which
 * logs it, records it in Crashlytics and throws a RuntimeException.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequesterImpl implements Requester {
    private final String TAG = "RequesterImpl";
    /**
     * Set only by setDelegate; URL opening, alerts, ads, sharing, review and analytics all
     * dereference it, so it must be assigned before those requests arrive.
     */
    private RuntimeView delegate;
    private LocalizeModel localizeModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    private ConfigModel configModel;
    /**
     * True while the purchase-failure alert is on screen; it keeps a second failed purchase from
     * stacking another alert, and only the alert's dismissal clears it.
     */
    private boolean purchaseAlertOpen;

    /**
     * Passed with each delegate.openURL call to tell the delegate which kind of request the URL
     * belongs to.
     */
    public enum RequestType {
        RequestTypeOpenApp,
        RequestTypeOpenURL,
        RequestTypeOpenStore,
        RequestTypeOpenReview,
        RequestTypeShowInterstitial,
        RequestTypeShowRewarded,
    };

    // Constructor
    public RequesterImpl(ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.configModel = configModel;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
    }

    // Setter
    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    // Go -> Java
    @Override
    public void requestOpenURL(long requestID, String url) {
        // The URL opens first, then the analytics event is logged with the URL as its value.
        delegate.openURL(requestID, RequestType.RequestTypeOpenURL, url);
        requestSendAnalytics("openLink_Url", url);
    }

    /**
     * Asks the delegate whether an app can take url: true opens url, while false or a rejected
     * check opens fallbackUrl, both under the same request ID.
     */
    private void twoTiersOpenApp(long requestID, String url, String fallbackUrl){
        delegate.canOpenURL(url,
        new ResolveCallback() {
            @Override
            public void invoke(Object result) {
                // false: no installed app takes the URL, so the web fallback opens instead.
                delegate.openURL(requestID, RequestType.RequestTypeOpenApp, (Boolean) result ? url : fallbackUrl);
            }
        },
        new RejectCallback() {
            @Override
            public void invoke(String code, String message, Object nativeError) {
                delegate.openURL(requestID, RequestType.RequestTypeOpenApp, fallbackUrl);
            }
        });
    }

    @Override
    public void requestOpenApp(long requestID, String appName, String url) {
        // Both URLs start empty and keep that value when a branch below does not set them; qq, for
        // example, never sets webURL.
        String appURL = "";
        String webURL = "";
        if (appName.equals("fb")) {
            this.requestSendAnalytics("openLink_FB", url);
            appURL = configModel.getFBScheme();
            webURL = configModel.getFBFallbackURL();
        } else if (appName.equals("twitter")) {
            this.requestSendAnalytics("openLink_Twitter", url);
            appURL = configModel.getTwitterScheme(url);
            webURL= configModel.getTwitterFallbackURL(url);
        } else if (appName.equals("weibo")) {
            this.requestSendAnalytics("openLink_Weibo", url);
            appURL = configModel.getWeiboScheme(url);
            webURL= configModel.getWeiboFallbackURL(url);
        } else if (appName.equals("qq")) {
            // The qq value is split on colons, so "a:b" gives a and b to getQQScheme; a value with
            // no colon sets no URL and logs no event, yet still goes through twoTiersOpenApp.
            String[] parts = url.split(":");
            if (parts.length > 1) {
                this.requestSendAnalytics("openLink_QQ", url);
                appURL = configModel.getQQScheme(parts[0], parts[1]);
            }
        } else {
            // An unknown app name opens nothing and answers the request at once.
            this.finishOpenApp((int)requestID);
            return;
        }
        twoTiersOpenApp(requestID, appURL, webURL);

    }

    @Override
    public void requestOpenStore(long requestID, byte[] data) {
        try {
            // The payload is UTF-8 JSON; optString gives an empty string when androidId is absent,
            // and that value is still passed to getAppUrl.
            String result = new String(data,"UTF-8");
            JSONObject json = new JSONObject(result);
            String androidID = json.optString("androidId");
            String url = configModel.getAppUrl(androidID);
            delegate.openURL(requestID, RequestType.RequestTypeOpenStore, url);
            this.requestSendAnalytics("openStore", androidID);
        } catch (JSONException | UnsupportedEncodingException e) {
            // Bad encoding or malformed JSON goes to handleError.
            this.handleError(e);
            this.finishOpenStore((int) requestID);
        }
    }

    @Override
    public void requestPreloadStore(byte[] data) {
    }

    @Override
    public void requestOpenReview(long requestID) {
        // Opens the configured review URL; the analytics event carries an empty value.
        delegate.openURL(requestID, RequestType.RequestTypeOpenURL, configModel.getReviewUrl());
        this.requestSendAnalytics("openLink_Review", "");
    }

    @Override
    public void requestPurchase(long requestID, String productID) {
        // Logged before the shop call, so it is recorded even when the purchase later fails or is
        // cancelled.
        this.requestSendAnalytics("shop_purchase_start", productID);
        shopService.purchaseProduct(
            productID, 
            new ResolveCallback() {
                @Override
                public void invoke(Object nativeResult) {
                    // On success the native result is reduced to product IDs, mapped through the
                    // IAP product config and sent back as a JSON array string; credits are
                    // refreshed only after the Go side has its answer.
                    JSONObject json = (JSONObject)nativeResult;
                    JSONArray purchases = UserModel.extractProductIDs(json);
                    JSONArray result = configModel.mapIAPProducts(purchases, true);
                    finishPurchase((int)requestID, true, result.toString());
                    creditService.fetchCreditInfo();
                }
            }, 
            new RejectCallback() {
                @Override
                public void invoke(String code, String message, Object nativeError) {
                    // A user cancel is logged and answered as a failure at once, with no alert.
                    if (code.equals("E_USER_CANCELLED")){
                        requestSendAnalytics(code, productID);
                        finishPurchase((int)requestID, false, null);
                        return;
                    }
                    // Only a failure that arrives while no alert is up shows the alert and logs
                    // its code; that request gets its false answer when the user dismisses the
                    // alert.
                    if (!purchaseAlertOpen){
                        purchaseAlertOpen = true;
                        requestSendAnalytics(code, productID);
                        // The code and message go on a new line under the localized no-network
                        // body, in the form "(CODE: message)".
                        String errString = "\n("+code +": "+message+")";

                        delegate.showAlert(
                            localizeModel.getText("no_network_title"), 
                            localizeModel.getText("no_network_body") + errString, 
                            new ResolveCallback() {
                                @Override
                                public void invoke(Object result) {
                                    // Clearing the flag before answering lets the next failure
                                    // show a fresh alert.
                                    purchaseAlertOpen = false;
                                    finishPurchase((int)requestID, false, null);
                                }
                            });
                    }
                }
            });
    }

    @Override
    public void requestRestorePurchases(long requestID) {
        shopService.restorePurchases(
            new ResolveCallback() {
                @Override
                public void invoke(Object nativeResult) {
                    // A null result counts as a failed restore, the same as a rejection.
                    if (nativeResult != null){
                        JSONObject json = (JSONObject)nativeResult;
                        JSONArray purchases = UserModel.extractProductIDs(json);
                        JSONArray result = configModel.mapIAPProducts(purchases, true);
                        // The Go side is answered first; credits, push settings, tags and the news
                        // popup follow.
                        finishRestorePurchases((int)requestID, true, result.toString());
                        creditService.fetchCreditInfo();
                        // Premium state is read from ShopService after the restore, not from the
                        // restore result itself.
                        boolean userIsPremium = shopService.isPremiumUnlocked();
                        // Messaging auto-init is switched off for premium users and on for
                        // everyone else.
                        FirebaseMessaging.getInstance().setAutoInitEnabled(!userIsPremium);
                        String tags;
                        if (userIsPremium) {
                            tags = configModel.getPremiumTags().toString();
                        } else {
                            tags = configModel.getNonPremiumTags().toString();
                        }
                        Log.w(TAG, String.format("isPremium = %b", userIsPremium));
                        try {
                            // Tags are the JSON text of the premium or non-premium tag set; if
                            // setting them fails, handleError throws and the news popup is not
                            // shown.
                            Mobile.setTags(tags.getBytes());
                            Log.w(TAG, String.format("Set Tags: %s", tags));
                        } catch (Exception exception) {
                            handleError(exception);
                            return;
                        }
                        userModel.showNewsPopupIfNeeded(true);
                    } else {
                        Log.w(TAG, "Empty result for restorePurchases");
                        failRestorePurchases(requestID);
                    }
                }
            },
            new RejectCallback() {
                @Override
                public void invoke(String code, String message, Object nativeError) {
                    Log.w(TAG, "Restore has failed"+nativeError);
                    failRestorePurchases(requestID);
                }
            });
    }
    private void failRestorePurchases(long requestID){
        finishRestorePurchases((int)requestID, false, null);
    }

    // Ads
    @Override
    public void requestAdsInitialize() {
        // Posted to the main looper so the delegate's ad call runs on the UI thread, whatever
        // thread this request arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                delegate.forceInitializeRewardedAds();
            }
        });
    }

    @Override
    public void requestInterstitialAds(long requestID, boolean force) {
        // Runs on the main thread, the same way as requestAdsInitialize.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                delegate.showInterstitialAds(requestID);
            }
        });
    }

    @Override
    public void requestRewardedAds(long requestID, boolean vip) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                delegate.showRewardedAds(requestID, vip);
            }
        });
    }

    // SaveProgress
    @Override
    public void requestSaveProgress(long requestID, byte[] data){
        // Save data is stored Base64-encoded under the progress key; null data leaves the string
        // empty, which removes the key instead of storing it.
        String base64 = "";
        if (data != null) {
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        }
        if (base64.equals("")) {
            try {
                KeyValueDB.remove("progress");
            } catch (Exception e) {
                this.handleError(e);
            }
        } else {
            try {
                KeyValueDB.set("progress", base64);
            } catch (Exception e) {
                this.handleError(e);
            }
        }
        try {
            // The runtime is answered after the store step, whether that step set the key or
            // removed it.
            Mobile.respondSaveProgress(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    @Override
    public void requestSaveSettings(long requestID, byte[] data){
        // Same pattern as requestSaveProgress, under the settings key.
        String base64 = "";
        if (data != null) {
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        }
        if (base64.equals("")) {
            try {
                KeyValueDB.remove("settings");
            } catch (Exception e) {
                this.handleError(e);
            }
        } else {
            try {
                KeyValueDB.set("settings", base64);
            } catch (Exception e) {
                this.handleError(e);
            }
        }
        try {
            Mobile.respondSaveSettings(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

	// SavePermanent
    @Override
    public void requestSavePermanent(long requestID, byte[] data){
        // Same pattern again, under the permanent key.
        String base64 = "";
        if (data != null) {
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        }
        if (base64.equals("")) {
            try {
                KeyValueDB.remove("permanent");
            } catch (Exception e) {
                this.handleError(e);
            }
        } else {
            try {
                KeyValueDB.set("permanent", base64);
            } catch (Exception e) {
                this.handleError(e);
            }
        }
        try {
            Mobile.respondSavePermanent(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    @Override
    public void requestCreditPostPopup(long requestID){
        delegate.showCreditPostPopup(requestID);
    }


    /**
     * Writes the bitmap as a PNG to images/image.png in the cache directory and returns a
     * FileProvider content URI for it, so the receiving app can read the file; each share
     * overwrites the same file.
     */
    private Uri getImageUri(Bitmap bitmap) throws IOException {
        Context context = delegate.getContext();
        Uri imageUri;
        try {
            File imageFileFolder = new File(context.getCacheDir(), "images");
            // mkdirs returns false when the folder already exists, which is not an error here.
            imageFileFolder.mkdirs();
            FileOutputStream out = new FileOutputStream(imageFileFolder + "/image.png");
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // The File is rebuilt from the same cache path for the URI lookup; failures from either
        // step are printed and rethrown to the caller.
        File imagesFolder = new File(context.getCacheDir(), "images");
        final File imageFile = new File(imagesFolder, "image.png");
        try {
            // The authority string has to match a FileProvider configured for the app, or
            // getUriForFile throws.
            imageUri = FileProvider.getUriForFile(context, "com.fenroren.angelroad.fileprovider", imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return imageUri;
    }

    @Override
    public void requestShareImage(long requestID, String title, String text, byte[] data) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Non-empty data is treated as an image and attached; otherwise only the subject and text
        // are shared, as plain text.
        if (data != null && data.length>0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            int targetWidth = 640;
            // Scales to 640 pixels wide and keeps the aspect ratio: a 1280x720 image gives
            // 720*640/1280 = 360 pixels high, and multiplying before dividing keeps integer
            // rounding small.
            int targetHeight = bmp.getHeight()*targetWidth/bmp.getWidth();
            Bitmap resizeBmp = Bitmap.createScaledBitmap(bmp,targetWidth,targetHeight,false);
            Uri uri = null;
            try {
                uri = getImageUri(resizeBmp);
            } catch (Exception e) {
                // If the image cannot be written, the request is answered and nothing is shared.
                this.finishShareImage((int) requestID);
                return;
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
        } else {
            intent.setType("text/plain");
        }

        try {
            Intent chooser = Intent.createChooser(intent, "Share");
            delegate.startActivity(chooser);
        } finally {
            // The finally block answers the request whether or not starting the chooser throws;
            // the answer comes once the chooser starts, not when sharing completes.
            this.finishShareImage((int) requestID);
        }
    }

    @Override
    public void requestChangeLanguage(long requestID, String language) {
        // Asking for the current language only answers the request and skips both model updates.
        if (localizeModel.getLanguage().equals(language)) {
            this.finishChangeLanguage((int) requestID);
            return;
        }
        localizeModel.setLanguage(language);
        userModel.setLanguage(language);
        this.finishChangeLanguage((int) requestID);
    }

    @Override
    public void requestTerminateGame() {
        // Kills this app's own process at once; nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void requestReview() {
        delegate.ShowReviewPopup();
    }

    @Override
    public void requestSendAnalytics(String eventName, String eventValue) {
        Bundle bundle = new Bundle();
        // Every event carries its value under the single bundle key "value".
        bundle.putString("value", eventValue);
        FirebaseAnalytics.getInstance(delegate.getContext()).logEvent(eventName, bundle);
    }


    // Java -> Go
    public void finishPurchase(int requestID, Boolean result, String resultJSON) {
        try {
            if (result) {
                Mobile.respondPurchase(requestID, result, resultJSON.getBytes());
            } else {
                Mobile.respondPurchase(requestID, result, null);
            }
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * Same contract as finishPurchase, for restores.
     */
    public void finishRestorePurchases(int requestID, Boolean result, String resultJSON) {
        try {
            if (result){
                Mobile.respondRestorePurchases(requestID, result, resultJSON.getBytes());
            } else {
                Mobile.respondRestorePurchases(requestID, result, null);
            }
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * Each finish method wraps one Mobile response call and passes the request ID back so the Go
     * side can match it; a failing call goes to handleError.
     */
    public void finishInterstitialAds(int requestID, boolean result) {
        try {
            Mobile.respondInterstitialAds(requestID, result);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishRewardedAds(int requestID, boolean result) {
        try {
            Mobile.respondRewardedAds(requestID, result);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishOpenURL(int requestID) {
        try {
            Mobile.respondOpenURL(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishOpenApp(int requestID) {
        try {
            Mobile.respondOpenApp(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishOpenStore(int requestID) {
        try {
            Mobile.respondOpenStore(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishOpenReview(int requestID) {
        try {
            Mobile.respondOpenReview(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishShareImage(int requestID) {
        try {
            Mobile.respondShareImage(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishChangeLanguage(int requestID) {
        try {
            Mobile.respondChangeLanguage(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * Pushes a named string value to the runtime instead of answering a request.
     */
    public void setPlatformDataWithKey(String key, String dataString) {
        try {
            Mobile.setPlatformData(key, dataString);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    public void finishCreditPostPopup(long requestID) {
        try {
            Mobile.respondCreditPostPopup(requestID);
        } catch (Exception e) {
            this.handleError(e);
        }
    }


    // Error Handling
    private void handleError(Exception e) {
        // Logs the error, formats its message through the runtime, records the formatted text in
        // Crashlytics, then throws a RuntimeException with only the first line, so "a\nb" becomes
        // "a"; this method never returns normally to the catch block that called it.
        Log.e("Go Error", e.toString());
        String debuggingErrorString = Mobile.formatErrorString(e.getMessage());
        FirebaseCrashlytics.getInstance().recordException(new Exception(debuggingErrorString));
        String[] slicedErrorString = debuggingErrorString.split("\n");
        throw new RuntimeException(slicedErrorString[0]);
    }
}
