package com.galravo.sketchapp.activities

import com.google.android.gms.ads.interstitial.InterstitialAd

class ShowInterstitialAd(
    private val ad: InterstitialAd,
    private val activity: EditorActivity,
) {
    /**
     * Shows the interstitial ad over the editor activity.
     */
    suspend fun invoke() {
        ad.show(activity)
    }
}

/**
 * Shows the ad, then goes on with the loop that brings the next one.
 */
suspend fun interstitialAdLoop(ad: InterstitialAd, activity: EditorActivity) {
    ShowInterstitialAd(ad, activity).invoke()
    adDisplayLoop(activity)
}
