/*
 * Tests AdsManager through the strings it hands to the scripts, which takeJs collects from the
 * bridge's log tag. Each test runs in a fresh app: AppTest clears the AdsManager singleton and
 * launches the activity, whose onCreate starts the ad SDK. Ad answers arrive only on the main
 * looper, so nothing is reported until idle runs it. started() runs that start-up and drops its
 * messages, so a test sees only what its own calls cause.
 */
package com.norvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;

import org.cocos2dx.javascript.AppTest;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class AdsTest extends AppTest {

    private AdsManager ads;

    @Before
    public void getAds() {
        // JUnit runs AppTest's @Before before this one, so the activity has already been launched
        // and has called initAdsSDK by now.
        ads = AdsManager.getInstance();
    }

    @Test
    public void startUpPreloadsBothKindsOnce() {
        assertFalse(ads.isRewardVideoAdAvailable());
        assertFalse(ads.isInterstitialAdAvailable());
        idle();
        // One load of each kind at start-up, with the rewarded video reported first.
        assertEquals(Arrays.asList("RewardedVideo.onRewardedAdsLoaded()", "Interstitial.interstitialDidLoad()"),
                takeJs());
        assertTrue(ads.isRewardVideoAdAvailable());
        assertTrue(ads.isInterstitialAdAvailable());

        // A loaded ad blocks a second load.
        ads.loadRewardVideoAds();
        ads.loadInterstitialAds();
        idle();
        // No message at all: neither call starts a new load while its kind is loaded.
        assertEquals(Collections.emptyList(), takeJs());
    }

    @Test
    public void rewardedVideosWatchedToTheEndRewardEachTime() {
        started();
        for (int i = 0; i < 2; i++) {
            ads.showRewardVideoAd();
            idle();
            // Each watched video ends with a reward of 1 for the placement Rewarded_Android, then
            // closes and loads the next one, so the second pass finds a loaded ad again.
            assertEquals(Arrays.asList("RewardedVideo.rewardedVideoDidOpen()",
                    "RewardedVideo.didReceiveRewardForPlacement(\"Rewarded_Android\",1)",
                    "RewardedVideo.rewardedVideoDidClose()", "RewardedVideo.onRewardedAdsLoaded()"), takeJs());
        }
    }

    @Test
    public void interstitialsOpenCloseAndReload() {
        started();
        for (int i = 0; i < 2; i++) {
            ads.showInterstitialAd();
            idle();
            assertEquals(Arrays.asList("Interstitial.interstitialDidOpen()", "Interstitial.interstitialDidClose()",
                    "Interstitial.interstitialDidLoad()"), takeJs());
        }
    }

    @Test
    public void aClickedAndSkippedVideoGivesNoReward() {
        started();
        // The stub's next viewer clicks the ad and skips it, so a click message takes the reward's
        // place.
        UnityAds.setNextViewer(true, UnityAds.UnityAdsShowCompletionState.SKIPPED);
        ads.showRewardVideoAd();
        idle();
        assertEquals(Arrays.asList("RewardedVideo.rewardedVideoDidOpen()", "RewardedVideo.didClickRewardedVideo()",
                "RewardedVideo.rewardedVideoDidClose()", "RewardedVideo.onRewardedAdsLoaded()"), takeJs());
    }

    @Test
    public void aShowWithNothingLoadedDoesNothing() {
        // With no idle yet, the start-up loads have not answered, so both shows find nothing
        // loaded and only the start-up load messages follow.
        ads.showRewardVideoAd();
        ads.showInterstitialAd();
        idle();
        assertEquals(Arrays.asList("RewardedVideo.onRewardedAdsLoaded()", "Interstitial.interstitialDidLoad()"),
                takeJs());
    }

    @Test
    public void aSecondShowBeforeTheFirstStartedFailsAndLoadsAnew() {
        started();
        ads.showRewardVideoAd();
        // The second show comes before the first one's answers have run. Its failure is reported
        // between the first show's open and its reward, and both kinds end up loaded again.
        ads.showRewardVideoAd();
        idle();
        assertEquals(Arrays.asList("RewardedVideo.rewardedVideoDidOpen()",
                "RewardedVideo.rewardedVideoDidFailToShowWithError()",
                "RewardedVideo.didReceiveRewardForPlacement(\"Rewarded_Android\",1)",
                "RewardedVideo.rewardedVideoDidClose()", "RewardedVideo.onRewardedAdsLoaded()"), takeJs());

        ads.showInterstitialAd();
        ads.showInterstitialAd();
        idle();
        assertEquals(Arrays.asList("Interstitial.interstitialDidOpen()",
                "Interstitial.interstitialDidFailToShowWithError()", "Interstitial.interstitialDidClose()",
                "Interstitial.interstitialDidLoad()"), takeJs());
        assertTrue(ads.isRewardVideoAdAvailable());
        assertTrue(ads.isInterstitialAdAvailable());
    }

    @Test
    public void loadsBeforeInitializationFailAsLoadFailuresWithoutRetry() {
        // These run before idle, so before the SDK has finished starting. Both report a load
        // failure, and in idle's two seconds nothing retries or loads.
        ads.loadRewardVideoAds();
        ads.loadInterstitialAds();
        idle();
        assertEquals(Arrays.asList("RewardedVideo.rewardedVideoDidFailToLoad()",
                "Interstitial.interstitialDidFailToLoadWithError()"), takeJs());
        assertFalse(ads.isRewardVideoAdAvailable());
        assertFalse(ads.isInterstitialAdAvailable());
    }
}
