// Stand-in for Google Mobile Ads (play-services-ads), not the real library: that SDK is not served
// here. Only the members the app calls exist.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {

    @JvmStatic
    fun initialize(context: Context) {
        Log.i("Ads", "MobileAds initialized")
    }

}
