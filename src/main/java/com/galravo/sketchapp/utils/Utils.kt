/*
 * Logs throwables, optionally reporting them to Crashlytics, and formats epoch-millisecond
 * timestamps with SimpleDateFormat in the default locale.
 */
package com.galravo.sketchapp.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Throwable.logIt(
    message: String = "Exception",
    report: Boolean = true
) {
    Log.e("SketchableErr", message, this)
    // Crashlytics failures, such as Firebase not being initialised, are swallowed so logging
    // itself does not throw.
    if (report) {
        try {
            FirebaseCrashlytics.getInstance().log(message)
            FirebaseCrashlytics.getInstance().recordException(this)
        } catch (e: Exception) {
        }
    }
}

fun Long.format(
    date: Boolean = true,
    time: Boolean = true,
    fullMonth: Boolean = false
): String {
    // Defaults give "dd MMM h:mm a"; turning both date and time off gives an empty pattern and an
    // empty string.
    var pattern = "dd ${if (fullMonth) "MMMM" else "MMM"}"
    if (!date) pattern = ""
    // With the date off, the result starts with a space.
    if (time) pattern += " h:mm a"
    return this.format(pattern)
}

fun Long.format(
    formatString: String
): String {
    val formatter = SimpleDateFormat(formatString, Locale.getDefault())
    val date = Date()
    date.time = this
    return formatter.format(date)
}
