/*
 * Robolectric tests of the ad timer, the remove-ads purchase and crash reporting, checked through
 * ShadowLog entries and toasts. Time moves only when the main looper is idled, so timed ads fire
 * exactly when a test advances the clock.
 */
package com.galravo.sketchapp

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.activities.EditorActivity
import com.galravo.sketchapp.activities.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AdsTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts interstitials by the log lines written under the Ads tag; assertions compare running
     * totals within a test.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("Showing interstitial") }

    @Test
    fun editorShowsAnInterstitialEveryNinetySecondsWhileItLives() {
        val editor = Robolectric.buildActivity(EditorActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        // Setting up the editor alone shows the first interstitial.
        assertEquals(1, adsShown())
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS)
        assertEquals(1, adsShown())
        // The ninetieth second, 89 plus 1, brings the second one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(2, adsShown())
        editor.pause().stop().destroy()
        // Two hundred seconds would span two more intervals, yet the count stays at 2 once the
        // editor is destroyed.
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS)
        assertEquals(2, adsShown())
    }

    @Test
    fun removeAdsWithoutAStoreStaysUnpaidAndAdsGoOn() {
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Remove ads").performClick()
        ShadowLooper.idleMainLooper()
        // With no store available the purchase fails with this toast and adsRemoved stays false.
        assertEquals("The purchase did not complete", ShadowToast.getTextOfLatestToast())
        assertFalse(rule.activity.settings.adsRemoved)
        var loaded = false
        // loadAd still reaches its success callback, so ads keep loading.
        rule.activity.appState.loadAd({ loaded = true }, {})
        ShadowLooper.idleMainLooper()
        assertTrue(loaded)
    }

    @Test
    fun anErrorTheEditorLogsReachesCrashReporting() {
        val editor = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        // The file was never created, so adding it fails and the editor must log the exception
        // under the Crashlytics tag with a FileNotFoundException attached.
        editor.saveAndAddImage(Uri.fromFile(java.io.File(editor.filesDir, "missing.png")))
        val reports = ShadowLog.getLogsForTag("Crashlytics")
        assertTrue(reports.any { it.msg == "Exception" })
        assertTrue(reports.any { it.throwable is java.io.FileNotFoundException })
    }
}
