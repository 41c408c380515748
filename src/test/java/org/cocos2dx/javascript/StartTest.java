/*
 * Checks that launching from the manifest's launcher entry opens AppActivity, which connects the
 * store, holds details for twelve products and preloads one rewarded video and one interstitial,
 * all within one idle.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvarix.purchase.GoogIapManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void launchedFromTheManifestConnectsTheStoreAndLoadsTheCatalogueAndBothAdKinds() {
        idle();

        assertTrue(app.get() instanceof AppActivity);
        assertTrue(ShadowLog.getLogsForTag("GoogIAP").stream().anyMatch(l -> l.msg.equals("Play store connected")));
        assertEquals(12, GoogIapManager.mProductDetails.size());
        assertEquals(Arrays.asList("RewardedVideo.onRewardedAdsLoaded()", "Interstitial.interstitialDidLoad()"),
                takeJs());
    }
}
