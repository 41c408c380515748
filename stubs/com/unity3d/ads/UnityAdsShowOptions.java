// Stand-in for the Unity Ads SDK (see UnityAds): the project shows ads with no options set.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
