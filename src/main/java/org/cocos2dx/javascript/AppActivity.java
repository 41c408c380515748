package org.cocos2dx.javascript;

import android.os.Bundle;

import com.norvarix.ads.AdsManager;
import com.norvarix.purchase.GoogIapManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity, the one Android launches. It starts the store and the ads; the scripts reach
 * the store through getGoogIapManager() as they reach the ads through AdsManager.getInstance().
 */
public class AppActivity extends Cocos2dxActivity {

    private static final String GOOGLE_PLAY_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    private static GoogIapManager googIapManager;

    public static GoogIapManager getGoogIapManager() {
        return googIapManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googIapManager = new GoogIapManager(this, GOOGLE_PLAY_PUBLIC_KEY);
        googIapManager.connectToPlayStore(true);
        AdsManager.getInstance().initAdsSDK(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googIapManager.onResume();
    }
}
