// Stand-in for Firebase Crashlytics, not the real library: its dependencies are not served here.
// Reports go to android.util.Log under the tag "Crashlytics" instead of to Firebase.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Recorded exception", throwable)
    }

    companion object {

        private const val TAG = "Crashlytics"

        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance

    }

}
