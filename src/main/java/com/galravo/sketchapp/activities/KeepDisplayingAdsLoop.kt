package com.galravo.sketchapp.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

class KeepDisplayingAdsLoop(private val activity: EditorActivity) {
    // Waits 90 seconds, then schedules the next ad on the main thread
    suspend operator fun invoke() {
        // 90 seconds passed as 90,000 milliseconds.
        delay(90.seconds.inWholeMilliseconds)
        // Activity work must run on the main thread.
        withContext(Dispatchers.Main) { activity.keepDisplayingAds() }
    }
}

/**
 * Waits before loading and showing the next ad.
 */
suspend fun adDisplayLoop(activity: EditorActivity) {
    KeepDisplayingAdsLoop(activity)()
}
