// Stand-in for Google Mobile Ads (play-services-ads), not the real library: that SDK is not served
// here. Only the members the app calls exist.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {

    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

}
