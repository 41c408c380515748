/*
 * Runs the ad contract on the Unity Ads SDK, tracking each of the two formats with one flag for a
 * load in progress and one for an ad ready to show. Initialization registers this object as
 * listener, and on success AdsManager is asked to preload both formats, which comes back into the
 * preload methods here. A preload starts at most one UnityAds.load per format at a time and skips
 * when an ad is ready. Load and show callbacks update the flags and report to AdsManager, which
 * forwards events to JavaScript. Starting, failing or finishing a show clears the ready flag, and
 * failure or completion leads to a new load.
 */
package com.norvarix.ads;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAdsProvider implements MobileAdsProvider, IUnityAdsInitializationListener {

    private Activity mMainActivity;
    /**
     * The game id and test flag go to UnityAds.initialize; each placement id selects what its load
     * and show calls target.
     */
    private String unityAdsGameID = "YOUR_UNITY_GAME_ID";
    private Boolean unityAdsTestMode = false;
    private String unityRewardAdUnitId = "Rewarded_Android";
    private String unityInterstitialAdUnitId = "Interstitial_Android";

    /**
     * True only from UnityAds.load until its success or failure callback; it blocks further loads
     * and shows meanwhile.
     */
    private boolean interstitialAdsIsLoading;
    /**
     * Set by a successful load; cleared when a show starts, fails or completes.
     */
    private boolean interstitialAdsLoaded;

    /**
     * Same roles for the rewarded placement, where a click also clears the ready flag.
     */
    private boolean rewardAdsIsLoading;
    private boolean rewardAdsLoaded;

    private static final String TAG = "UnityAdsProvider";

    /**
     * Keeps the activity for later show calls, while initialization uses the application context;
     * the result arrives at onInitializationComplete or onInitializationFailed.
     */
    public void initAdsSDK(Activity mainActivity) {
        mMainActivity = mainActivity;
        UnityAds.initialize(mMainActivity.getApplicationContext(), unityAdsGameID,
                unityAdsTestMode, this);
    }


    public void preloadInterstitialAds() {
        // After an interstitial closes, AdsManager and the completion callback each request a
        // load; while one is still pending, it turns the other away here.
        if (interstitialAdsIsLoading) {
            Log.d(TAG, "preloadInterstitialAds: interstitialAdsIsLoading");
            return;
        }

        if (interstitialAdsLoaded) {
            Log.d(TAG, "preloadInterstitialAds: interstitialAdsLoaded");
            return;
        }

        // Set before load so that any request arriving ahead of the callback is refused.
        interstitialAdsIsLoading = true;
        Log.d(TAG, "preloadInterstitialAds: interstitialAds start loading.");
        UnityAds.load(unityInterstitialAdUnitId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                interstitialAdsLoaded = true;
                interstitialAdsIsLoading = false;
                Log.d(TAG, "UnityAds interstitial ads loaded");
                AdsManager.getInstance().interstitialDidLoad();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                // Both flags end false, so a later preload can retry; nothing retries
                // automatically here.
                interstitialAdsLoaded = false;
                interstitialAdsIsLoading = false;
                Log.e(TAG, "Unity interstitial Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
                AdsManager.getInstance().interstitialDidFailToLoadWithError();
            }
        });

    }

    public void showInterstitialAds() {
        // Without a ready ad, the call returns with no JavaScript event, so the game hears nothing
        // back.
        if (interstitialAdsIsLoading) {
            Log.d(TAG, "showInterstitialAds: interstitialAdsIsLoading");
            return;
        }
        if (!interstitialAdsLoaded) {
            Log.d(TAG, "showInterstitialAds: interstitialAds unloaded!");
            return;
        }

        Log.d(TAG, "showInterstitialAds: InterstitialAds is showing.");
        UnityAds.show(mMainActivity, unityInterstitialAdUnitId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.e(TAG, "Unity interstitial Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
                // Cleared so that the reload AdsManager starts on this failure passes the ready
                // guard.
                interstitialAdsLoaded = false;
                AdsManager.getInstance().interstitialDidFailToShowWithError();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.d(TAG, "interstitial onUnityAdsShowStart: " + placementId);
                // A started ad is used up, so it no longer counts as available while on screen.
                interstitialAdsLoaded = false;
                AdsManager.getInstance().interstitialDidOpen();
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.d(TAG, "interstitial onUnityAdsShowClick: " + placementId);

            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Log.d(TAG, "interstitial onUnityAdsShowComplete: " + placementId);
                if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {

                }

                interstitialAdsLoaded = false;
                AdsManager.getInstance().interstitialDidClose();
                AdsManager.getInstance().loadInterstitialAds();

            }
        });
    }


    /**
     * Mirrors the interstitial preload, reporting onRewardedAdsLoaded or
     * rewardedVideoDidFailToLoad, neither of which retries.
     */
    public void preloadRewardedAds() {
        if (rewardAdsIsLoading) {
            Log.d(TAG, "preloadRewardedAds: rewardAdsIsLoading");
            return;
        }
        if (rewardAdsLoaded) {
            Log.d(TAG, "preloadRewardedAds: rewardAdsLoaded");
            return;
        }

        rewardAdsIsLoading = true;

        Log.d(TAG, "preloadRewardedAds: rewardAds start loading.");
        UnityAds.load(unityRewardAdUnitId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                Log.d(TAG, "UnityAds reward ads loaded");
                rewardAdsLoaded = true;
                rewardAdsIsLoading = false;
                AdsManager.getInstance().onRewardedAdsLoaded();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.e(TAG, "Unity reward Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
                rewardAdsLoaded = false;
                rewardAdsIsLoading = false;
                AdsManager.getInstance().rewardedVideoDidFailToLoad();
            }
        });

    }

    public void showRewardedAds() {
        if (rewardAdsIsLoading) {
            Log.d(TAG, "showRewardedAds: rewardAdsIsLoading");
            return;
        }
        if (!rewardAdsLoaded) {
            Log.d(TAG, "showRewardedAds: rewardAds unloaded!");
            return;
        }

        Log.d(TAG, "showRewardedAds: RewardedAds is showing.");
        UnityAds.show(mMainActivity, unityRewardAdUnitId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.e(TAG, "Unity reward Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
                rewardAdsLoaded = false;

                AdsManager.getInstance().rewardedVideoDidFailToShowWithError();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.v(TAG, "reward onUnityAdsShowStart: " + placementId);
                rewardAdsLoaded = false;
                AdsManager.getInstance().rewardedVideoDidOpen();
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.v(TAG, "reward onUnityAdsShowClick: " + placementId);
                rewardAdsLoaded = false;
                AdsManager.getInstance().didClickRewardedVideo();
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Log.d(TAG, "reward onUnityAdsShowComplete: " + placementId);
                rewardAdsLoaded = false;
                // Only a COMPLETED state pays, with a fixed amount of 1 and the placement id as
                // description; a skipped ad still closes and reloads without a reward. The reward
                // script is queued ahead of the close script.
                if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                    Log.d(TAG, "onUnityAdsShowComplete: call didReceiveReward " + placementId + " 1");
                    AdsManager.getInstance().didReceiveReward(placementId, 1);
                }
                AdsManager.getInstance().rewardedVideoDidClose();
                AdsManager.getInstance().loadRewardVideoAds();

            }
        });

    }


    /**
     * False while a load is pending, after a show starts, and before the first load succeeds.
     */
    public boolean hasRewardedVideo() {

        return rewardAdsLoaded;
    }

    public boolean hasInterstitial() {
        return interstitialAdsLoaded;
    }


    @Override
    public void onInitializationComplete() {
        Log.d(TAG, "onInitializationComplete: start load VideoAds and InterstitialAds");
        // Preloading starts only once the SDK is ready; both calls pass through AdsManager into
        // the preload methods above.
        AdsManager.getInstance().loadRewardVideoAds();
        AdsManager.getInstance().loadInterstitialAds();
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        // Only logged: no load is requested, so both availability checks stay false and show calls
        // return early.
        Log.w(TAG, "onInitializationFailed: " + message);
    }
}
