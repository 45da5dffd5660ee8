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
