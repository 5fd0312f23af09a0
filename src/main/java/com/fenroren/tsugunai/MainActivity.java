/*
 * Opens the key-value store, then builds the models and services in dependency order. The store
 * service takes the IAP manager, and the credit service takes the store service. All of them are
 * handed to a ContentView, which becomes the screen. After that the activity forwards its
 * lifecycle and back-key events to the view, and on destroy it releases the IAP manager.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;

import com.fenroren.keyvaluedb.KeyValueDB;

/**
 * The launcher: builds the models and services, then hosts the game in a ContentView.
 */
public class MainActivity extends Activity {
    private IAPManager iapManager;
    private ContentView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is opened on the app's files directory before any model is built.
        KeyValueDB.open(getFilesDir().getAbsolutePath());

        ConfigModel configModel = new ConfigModel(this);
        UserModel userModel = new UserModel(null);
        // The texts start in the language the user model returns; an empty or null value means the
        // device's language.
        LocalizeModel localizeModel = new LocalizeModel(this, userModel.getLanguage());
        iapManager = new IAPManager(this);
        ShopService shopService = new ShopService(configModel, userModel, iapManager);
        CreditService creditService = new CreditService(configModel, userModel, shopService);
        contentView = new ContentView(this, (ActivityManager) getSystemService(ACTIVITY_SERVICE), iapManager,
                configModel, localizeModel, userModel, shopService, creditService);
        setContentView(contentView);
        // Ads are set up only after the view is attached as the content.
        contentView.initializeAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentView.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused before the framework's own pause work.
        contentView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The game handles the back key itself.
        contentView.pressBackKey();
    }

    @Override
    protected void onDestroy() {
        // The store connection is released before the activity finishes being destroyed.
        iapManager.destroy();
        super.onDestroy();
    }
}
