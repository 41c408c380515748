/*
 * Bridges the game's JavaScript layer and a native ad provider. Public methods let the game
 * preload, query and show rewarded and interstitial ads by delegating to the provider.
 * Package-private callbacks, invoked by the provider, turn ad events into JavaScript calls such as
 * RewardedVideo.rewardedVideoDidClose(). One shared instance comes from getInstance, and
 * initAdsSDK must run before any callback fires, since every callback posts its script through the
 * stored activity. Closing an ad or failing to show it triggers a fresh preload of that format.
 */
package com.norvarix.ads;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdsManager {

    private static AdsManager INSTANCE = null;


    private static final String TAG = "AdsManager";

    /**
     * Lazily creates the single instance; it is synchronized so concurrent first calls cannot
     * create two.
     */
    public static synchronized AdsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdsManager();
        }
        return INSTANCE;
    }

    protected AdsManager() {
    }


    /**
     * Fixed at construction to the Unity implementation; every public ad method reaches it through
     * getAdsProvider.
     */
    private MobileAdsProvider provider = new UnityAdsProvider();

    /**
     * Set only by initAdsSDK; until then callJsEvlStringInOpenGLThread would throw a
     * NullPointerException.
     */
    private Cocos2dxActivity mMainActivity;

    public void initAdsSDK(Cocos2dxActivity mainActivity) {
        mMainActivity = mainActivity;
        provider.initAdsSDK(mainActivity);
    }

    public MobileAdsProvider getAdsProvider() {
        return this.provider;

    }

    public void loadRewardVideoAds() {
        Log.d(TAG, "loadRewardVideoAds: ");
        getAdsProvider().preloadRewardedAds();
    }

    public void loadInterstitialAds() {
        Log.d(TAG, "loadInterstitialAds: ");
        getAdsProvider().preloadInterstitialAds();
    }

    public boolean isRewardVideoAdAvailable() {

        return getAdsProvider().hasRewardedVideo();
    }

    public boolean isInterstitialAdAvailable() {

        return getAdsProvider().hasInterstitial();
    }

    public void showRewardVideoAd() {

        getAdsProvider().showRewardedAds();
    }

    public void showInterstitialAd() {

        getAdsProvider().showInterstitialAds();
    }

    void rewardedVideoDidFailToLoad() {
        callJsEvlStringInOpenGLThread("RewardedVideo.rewardedVideoDidFailToLoad()");
    }

    /**
     * Builds a JavaScript call with the placement id quoted and the amount as a number, e.g. des
     * Rewarded_Android and amount 1 give
     * RewardedVideo.didReceiveRewardForPlacement("Rewarded_Android",1).
     */
    void didReceiveReward(String des, int amount) {
        Log.d(TAG, "didReceiveReward: " + des + " " + amount);
        callJsEvlStringInOpenGLThread("RewardedVideo.didReceiveRewardForPlacement(\"" + des + "\"," + amount + ")");

    }

    void rewardedVideoDidFailToShowWithError() {
        callJsEvlStringInOpenGLThread("RewardedVideo.rewardedVideoDidFailToShowWithError()");
        loadRewardVideoAds();
    }

    void rewardedVideoDidOpen() {
        callJsEvlStringInOpenGLThread("RewardedVideo.rewardedVideoDidOpen()");
    }

    void rewardedVideoDidClose() {
        callJsEvlStringInOpenGLThread("RewardedVideo.rewardedVideoDidClose()");
        loadRewardVideoAds();
    }

    void didClickRewardedVideo() {
        callJsEvlStringInOpenGLThread("RewardedVideo.didClickRewardedVideo()");
    }

    void onRewardedAdsLoaded() {
        callJsEvlStringInOpenGLThread("RewardedVideo.onRewardedAdsLoaded()");

    }

    void interstitialDidLoad() {
        callJsEvlStringInOpenGLThread("Interstitial.interstitialDidLoad()");
    }

    void interstitialDidFailToLoadWithError() {
        callJsEvlStringInOpenGLThread("Interstitial.interstitialDidFailToLoadWithError()");
    }

    void interstitialDidOpen() {
        callJsEvlStringInOpenGLThread("Interstitial.interstitialDidOpen()");
    }

    void interstitialDidClose() {
        callJsEvlStringInOpenGLThread("Interstitial.interstitialDidClose()");
        loadInterstitialAds();
    }

    void interstitialDidFailToShowWithError() {
        callJsEvlStringInOpenGLThread("Interstitial.interstitialDidFailToShowWithError()");
        loadInterstitialAds();
    }


    /**
     * Queues the script with runOnGLThread, so evalString runs on the Cocos2d-x GL thread rather
     * than on the thread that reported the ad event.
     */
    public void callJsEvlStringInOpenGLThread(final String jsString) {

        mMainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(jsString);
            }

        });

    }


}
