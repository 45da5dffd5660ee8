// Stand-in for Google Mobile Ads (play-services-ads), not the real library: that SDK is not served
// here. Only the members the app calls exist.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }

}
