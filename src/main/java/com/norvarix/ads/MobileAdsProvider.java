/*
 * Contract that AdsManager calls to initialize an ad SDK, preload and show interstitial and
 * rewarded ads, and check readiness.
 */
package com.norvarix.ads;

import android.app.Activity;

public interface MobileAdsProvider {
    void initAdsSDK(Activity mainActivity);

    void preloadInterstitialAds();

    void showInterstitialAds();

    void preloadRewardedAds();

    void showRewardedAds();

    boolean hasRewardedVideo();

    boolean hasInterstitial();

}
