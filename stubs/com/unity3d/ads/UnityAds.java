// Stand-in for the Unity Ads SDK, an ad service that is not rebuilt here. It serves ads from this
// machine: each answer is worked out from the call and the state kept here, and comes later, on the
// main looper, as over a network.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {

    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { NOT_INITIALIZED }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    static final long DELAY_MS = 100;

    private static boolean initialized;
    /** The placements that hold a loaded ad, one each. */
    private static final Set<String> readyPlacements = new HashSet<>();
    private static boolean nextViewerClicks;
    private static UnityAdsShowCompletionState nextCompletion = UnityAdsShowCompletionState.COMPLETED;

    /** Starts a new session: nothing is loaded, and the viewer watches each ad to the end. */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        initialized = false;
        readyPlacements.clear();
        setNextViewer(false, UnityAdsShowCompletionState.COMPLETED);
        if (gameId == null || gameId.isEmpty()) {
            later(1, () -> listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                    "No game id"));
        } else {
            later(1, () -> {
                initialized = true;
                listener.onInitializationComplete();
            });
        }
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        if (!initialized) {
            later(1, () -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED,
                    "Unity Ads is not initialized"));
            return;
        }
        later(1, () -> {
            readyPlacements.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions showOptions,
                            final IUnityAdsShowListener listener) {
        if (!readyPlacements.remove(placementId)) {
            later(1, () -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                    "No ad is ready for " + placementId));
            return;
        }
        final boolean clicks = nextViewerClicks;
        final UnityAdsShowCompletionState completion = nextCompletion;
        setNextViewer(false, UnityAdsShowCompletionState.COMPLETED);
        later(1, () -> listener.onUnityAdsShowStart(placementId));
        later(2, () -> {
            if (clicks) {
                listener.onUnityAdsShowClick(placementId);
            }
            listener.onUnityAdsShowComplete(placementId, completion);
        });
    }

    /** A test's own call: how the viewer of the next ad shown behaves. */
    public static void setNextViewer(boolean clicks, UnityAdsShowCompletionState completion) {
        nextViewerClicks = clicks;
        nextCompletion = completion;
    }

    private static void later(int steps, Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, steps * DELAY_MS);
    }
}
