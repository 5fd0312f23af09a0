/*
 * Starts a game runtime from bundled data and saved state once the view is first laid out, then
 * acts as the bridge between that runtime and Android features such as ads, opening URLs, alerts,
 * credits, in-app prices and remote config. Values for the runtime are pushed through
 * mRequester.setPlatformDataWithKey, and results of requests go back through the requester's
 * finish calls. A request that leaves the game (an ad or a launched URL) is remembered in
 * waitingRequestID and waitingRequestType, and it is completed either by the ad's close callback
 * or by resumeGame when the user returns, whichever comes first. Errors are logged, reported to
 * Crashlytics and rethrown as a RuntimeException.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {
    CreditPostPopupController mCreditPostPopupController;
    RequesterImpl mRequester;

    private final Object mutex;
    /**
     * Id of the one request that is waiting for the user to come back or for an ad to close. Zero
     * means none, which every check tests with > 0. A new request overwrites any earlier one, so
     * only one can be pending at a time.
     */
    private long waitingRequestID;
    /**
     * Chooses which finish call resumeGame makes. It is read only while waitingRequestID is above
     * zero.
     */
    private RequesterImpl.RequestType waitingRequestType;

    private Activity activity;
    /**
     * View size in dp, rounded up, set in onLayout before runGame passes it to Mobile.start.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Display density, read lazily by pxToDp. A value of 0.0 means it has not been read yet.
     */
    private double mDeviceScale;
    /**
     * Language captured at construction. It goes into the bootup config and the bootup analytics
     * event, so a later language change does not alter either.
     */
    private String bootupLanguage;

    private ConfigModel configModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * These flags are static, so they are shared by every instance in the process. A recreated
     * view therefore does not start the game a second time. isRuntimeInitialized becomes true only
     * after Mobile.start returns.
     */
    static boolean isRunGameCalled = false;
    static boolean isRuntimeInitialized = false;

    public RuntimeView(Activity activity,
                ConfigModel configModel,
                LocalizeModel localizeModel,
                UserModel userModel,
                CreditService creditService,
                ShopService shopService) {
        super(activity);

        mutex = new Object();
        mDeviceScale = 0.0;

        this.activity = activity;
        this.configModel = configModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;

        // The requester is the object handed to Mobile.start, and it carries every platform value
        // and request result that this class sends to the runtime.
        mRequester = new RequesterImpl(configModel, localizeModel, userModel, creditService, shopService);
        mRequester.setDelegate(this);

        mCreditPostPopupController = new CreditPostPopupController(activity, localizeModel, userModel, creditService, shopService);
        this.bootupLanguage = localizeModel.getLanguage();
        // This view implements PriceUpdateDelegate, so price updates from the shop reach
        // updatedIAPPrices.
        shopService.setDelegate(this);

        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(configModel.getInterstitialAdUnitID());
        // Clearing the id here means that a later resumeGame does not finish the same request
        // again. Likewise, if resumeGame runs first and clears the id, this callback does nothing.
        // After a close, the next ad is preloaded.
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean show) {
                if (waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, show);
                    waitingRequestID = 0;
                    interstitialAdsService.loadAd();
                }
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(configModel.getRewardedAdUnitID());
        // Same hand-off as the interstitial close callback above, but it reports whether the user
        // earned the reward.
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                if (waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    rewardedAdsService.loadAd();
                }
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });

        this.userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });

        // Runtime storage reads and writes go to KeyValueDB through LocalStorageImpl.
        Mobile.setLocalStorage(new LocalStorageImpl());

        remoteConfig = FirebaseRemoteConfig.getInstance();
        fetchRemoteConfig();
    }

    /**
     * Preloads only the ad kinds that have not been removed by a purchase. A removed kind is
     * answered directly in showInterstitialAds and showRewardedAds instead.
     */
    public void initializeAds() {
        if (shopService.isInterstitialAdsRemoved() == false) {
            interstitialAdsService.loadAd();
        }
        if (shopService.isRewardedAdsRemoved() == false) {
            rewardedAdsService.loadAd();
        }
    }

    /**
     * On success, two remote values become platform data, with the boolean turned into the string
     * "true" or "false". On failure the fetch is posted again on the main looper after 30 seconds,
     * and this repeats until a fetch succeeds.
     */
    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            FirebaseRemoteConfigValue unlikelyPurchaseValue = remoteConfig.getValue("unlikely_purchase_android");
                            Log.d("RuntimeView", "FIRRemoteConfig fetched! unlikelyPurchase: " + unlikelyPurchaseValue.asString());
                            mRequester.setPlatformDataWithKey("unlikely_purchase", unlikelyPurchaseValue.asBoolean()?"true":"false");

                            FirebaseRemoteConfigValue groupValue = remoteConfig.getValue("group_android");
                            Log.d("RuntimeView", "FIRRemoteConfig fetched! group: " + groupValue.asString());
                            mRequester.setPlatformDataWithKey("experiment_group", groupValue.asString());
                        } else {
                            Log.d("RuntimeView", "FIRRemoteConfig not fetched");
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchRemoteConfig();
                                }
                            }, 30 * 1000);
                        }
                    }
                });
    }

    /**
     * Reads the whole stream into memory in 16 KiB chunks. The caller closes the stream.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Streams the asset file to the runtime chunk by chunk without holding it all in memory. A
     * full chunk is passed as the buffer itself, which the next read then refills. A short last
     * chunk is cut to its exact length: a 40000-byte file goes as 16384, 16384, then 7232 bytes.
     */
    private static void appendAssetBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[16384];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            if (len == buffer.length) {
                Mobile.appendAssetBytes(buffer);
            } else {
                Mobile.appendAssetBytes(Arrays.copyOfRange(buffer, 0, len));
            }
        }
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * The back press is only flagged as platform data; the runtime decides what to do with it.
     */
    public void pressBackKey() {
        mRequester.setPlatformDataWithKey("backbutton", "true");
    }

    /**
     * Does nothing before the runtime has started, so the news popup cannot appear ahead of the
     * game.
     */
    public void onStart() {
        if(!isRuntimeInitialized) {
            return;
        }
        userModel.showNewsPopupIfNeeded(false);
    }

    /**
     * When the app comes back to the foreground, this finishes the pending request according to
     * its type. An interstitial is reported as shown (true), and a rewarded ad asks the service
     * whether the reward was earned. The id is cleared for any type, including ones not matched in
     * the switch.
     */
    @Override
    public void resumeGame() {
        super.resumeGame();
        if (waitingRequestID > 0) {
            switch (waitingRequestType) {
                case RequestTypeOpenApp:
                    // The long id is narrowed to int for the requester, as in the other finish
                    // calls.
                    mRequester.finishOpenApp((int)waitingRequestID);
                    break;
                case RequestTypeOpenURL:
                    mRequester.finishOpenURL((int)waitingRequestID);
                    break;
                case RequestTypeOpenStore:
                    mRequester.finishOpenStore((int)waitingRequestID);
                    break;
                case RequestTypeOpenReview:
                    mRequester.finishOpenReview((int)waitingRequestID);
                    break;
                case RequestTypeShowInterstitial:
                    interstitialAdsClosed(waitingRequestID, true);
                    interstitialAdsService.loadAd();
                    break;
                case RequestTypeShowRewarded:
                    rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                    rewardedAdsService.loadAd();
                    break;
            }
            waitingRequestID = 0;
        }
        Mobile.resume();
    }

    /**
     * Loads a rewarded ad even when rewarded ads were removed. It pairs with showRewardedAds
     * called with forced set.
     */
    public void forceInitializeRewardedAds() {
        rewardedAdsService.loadAd();
    }

    @Override
    protected void onErrorOnGameUpdate(Exception e) {
        handleError(e);
    }

    /**
     * This method never returns normally. It logs the raw message, with String.valueOf turning a
     * null message into "null", and formats it through Mobile. It sends the formatted text to
     * Crashlytics, then throws only its first line: "a\nb" becomes "a". Code after a caller's
     * catch block is therefore skipped.
     */
    private void handleError(Exception e) {
        Log.e("Go Error1", String.valueOf(e.getMessage()));
        String formattedMessage = Mobile.formatErrorString(String.valueOf(e.getMessage()));
        Log.e("Go Error2", formattedMessage);
        FirebaseCrashlytics.getInstance().recordException(new Exception(formattedMessage));
        String[] split = formattedMessage.split("\n");
        throw new RuntimeException(split[0]);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pixels are converted to dp and rounded up. For example, 1080 px at density 2.625 gives
        // 411.43, which becomes 412. Every layout updates the size, but runGame acts only on the
        // first call.
        mWidth = (int)(Math.ceil(pxToDp(right - left)));
        mHeight = (int)(Math.ceil(pxToDp(bottom - top)));
        runGame();
    }

    public void showAlert(String title, String message, ResolveCallback resolve) {
        // Posting to the main looper lets this be called from any thread. The dialog cannot be
        // cancelled, so resolve is called only through the positive button, with null.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                 resolve.invoke(null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void interstitialAdsLoaded() {
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long requestId, boolean show) {
        mRequester.finishInterstitialAds((int)requestId, show);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long requestId, boolean rewarded) {
        mRequester.finishRewardedAds((int)requestId, rewarded);
    }

    /**
     * When interstitials are removed, the request finishes at once as shown=true and nothing is
     * displayed. Otherwise the request waits for the close callback or for resumeGame.
     */
    public void showInterstitialAds(long requestID) {
        if (shopService.isInterstitialAdsRemoved()) {
            mRequester.finishInterstitialAds((int)requestID, true);
        } else {
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
            interstitialAdsService.show();
        }
    }

    public void showRewardedAds(long requestID, boolean forced) {
        // forced skips the removal check. Without it, a user who removed rewarded ads gets
        // rewarded=true at once.
        if (!forced && shopService.isRewardedAdsRemoved()) {
            mRequester.finishRewardedAds((int)requestID, true);
        } else {
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
            rewardedAdsService.show();
        }
    }

    @Override
    public void updatedIAPPrices(JSONObject prices) {
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    /**
     * The credits array is sent wrapped as {"sections": [...]}. A failure is only logged, and no
     * data is sent.
     */
    private void updateCredits() {
        JSONArray jsonCredits = creditService.generateFullCredits();

        JSONObject json = new JSONObject();
        try {
            json.put("sections", jsonCredits);
            mRequester.setPlatformDataWithKey("credits", json.toString());
        } catch(Exception e) {
            Log.e("RuntimeView", "Failed to create credit data");
        }
    }

    /**
     * This request is not recorded in waitingRequestID. It finishes only when the popup controller
     * resolves its callback.
     */
    public void showCreditPostPopup(long requestId) {
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                mRequester.finishCreditPostPopup(requestId);
            }
        });
    }

    /**
     * The request is recorded after the activity starts, so resumeGame finishes it by requestType
     * when the user returns. If startActivity throws, nothing is recorded.
     */
    public void openURL(long requestID, RequesterImpl.RequestType requestType, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        waitingRequestID = requestID;
        waitingRequestType = requestType;
    }

    /**
     * A null or empty URL is rejected with "invalid_url". Otherwise resolve receives true or false
     * depending on whether any activity handles ACTION_VIEW for it, and any exception is rejected
     * with "unknown".
     */
    public void canOpenURL(String url, ResolveCallback resolve, RejectCallback reject) {
        if (url == null || url.isEmpty()) {
            reject.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(activity.getPackageManager()) != null)
                resolve.invoke(true);
            else
                resolve.invoke(false);
        } catch (Exception e) {
            reject.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    private void initService() {
        updateCredits();
    }

    /**
     * Runs once per process because of the static flag. The work is posted to the main looper, so
     * it runs after the current layout pass. Project data is read fully into memory and assets are
     * streamed. The three saved blobs, IAP products, tags and bootup config are gathered, then
     * Mobile.start is called. Any failure ends in handleError, which throws, so Mobile.start is
     * not reached.
     */
    private void runGame() {
        if (isRunGameCalled) {
            return;
        }
        isRunGameCalled = true;

        AssetManager assetManager = getContext().getAssets();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] gameData = null;
                    try {
                        InputStream inputStream = assetManager.open("data/project.msgpack");
                        gameData = inputStreamToByteArray(inputStream);
                        inputStream.close();
                    }
                    catch (Exception e) {
                        handleError(e);
                    }

                    try {
                        InputStream inputStream = assetManager.open("data/assets.msgpack");
                        appendAssetBytes(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] localProgress = null;
                    try {
                        // Saved state is kept as Base64 text. A missing key leaves the blob null,
                        // and that null is passed on to Mobile.start.
                        String progress = KeyValueDB.get("progress", null);
                        if (progress != null) {
                            localProgress = Base64.decode(progress, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] localSettings = null;
                    try {
                        String settings = KeyValueDB.get("settings", null);
                        if (settings != null) {
                            localSettings = Base64.decode(settings, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] localPermanent = null;
                    try {
                        String permanent = KeyValueDB.get("permanent", null);
                        if (permanent != null) {
                            localPermanent = Base64.decode(permanent, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] iapProducts = null;
                    try {
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        iapProducts = configModel.mapIAPProducts(userModel.getPurchases(), true).toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] productTags = null;
                    try {
                        productTags = configModel.getTags().toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] bootupConfig = null;
                    try {
                        // Bootup config keys are "lang", "news_url" and "privacy_policy_url".
                        JSONObject bootupJson = new JSONObject();
                        bootupJson.put("lang", bootupLanguage);
                        bootupJson.put("news_url", configModel.getNewsUrl());
                        bootupJson.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        bootupConfig = bootupJson.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    Mobile.start(mWidth, mHeight, mRequester,
                            gameData, localProgress, localSettings, localPermanent, iapProducts, productTags, bootupConfig,
                            getContext().getCacheDir().getAbsolutePath());

                    // From here on, onStart is allowed to show the news popup.
                    isRuntimeInitialized = true;

                    // The first credits push is posted 100 ms after start instead of being sent in
                    // the same step.
                    Handler initHandler = new Handler(Looper.getMainLooper());
                    initHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initService();
                        }
                    }, 100 /* delay in milliseconds */);

                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Density comes from the real metrics of the default display and is cached after the first
     * call. At density 3.0, 1080 px becomes 360 dp.
     */
    private double pxToDp(double px) {
        if (mDeviceScale == 0.0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            mDeviceScale = metrics.density;
        }
        return px / mDeviceScale;
    }


    /**
     * Requests review info and launches the review flow only if that request succeeds. A failure
     * is only logged, and no requester call is made here.
     */
    public void ShowReviewPopup(){

        ReviewManager manager = ReviewManagerFactory.create(activity);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(com.google.android.play.core.tasks.Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(activity, reviewInfo);
                } else {
                    Log.w("Review", "GetReviewInfo failed", task.getException());
                }
            }
        });


    }

    /**
     * Backs the runtime's storage with KeyValueDB, turning byte values into UTF-8 strings and
     * back. A missing key returns null.
     */
    class LocalStorageImpl implements LocalStorage {
        @Override
        public byte[] get(String key) {
            try {
                String out = KeyValueDB.get(key, null);
                if (out == null) {
                    return null;
                }
                return out.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                handleError(e);
            }
            return null;
        }

        @Override
        public void set(String key, byte[] value) {
            try {
                KeyValueDB.set(key, new String(value, StandardCharsets.UTF_8));
            } catch (Exception e) {
                handleError(e);
            }
        }
    }
}
