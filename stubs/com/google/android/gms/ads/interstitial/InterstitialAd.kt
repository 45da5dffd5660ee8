// Stand-in for Google Mobile Ads (play-services-ads), not the real library: that SDK is not served
// here. There is no network: every load succeeds on the main thread, and showing an ad only logs it
// under the tag "Ads".
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdRequest

class InterstitialAd private constructor(private val adUnitId: String) {

    fun show(activity: Activity) {
        shown++
        Log.i("Ads", "Showing interstitial ad $adUnitId")
    }

    companion object {

        /**
         * How many ads were shown, for tests.
         */
        var shown = 0

        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(InterstitialAd(adUnitId)) }
        }

    }

}
