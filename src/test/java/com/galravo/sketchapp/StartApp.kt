package com.galravo.sketchapp

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.stubs.StubDocumentsProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric is the Android host. It launches the launcher activity
 * the manifest names through the real Application, opens the editor from it, and writes a
 * screenshot of each screen under target/screenshots. Left out of the test run (pom.xml).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun screenshot(activity: Activity, name: String) {
        val file = File("target/screenshots/$name.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { activity.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the $name screen: $file")
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the device's document pickers answer through this stand-in provider
        Robolectric.buildContentProvider(StubDocumentsProvider::class.java).create(StubDocumentsProvider.AUTHORITY)
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { main ->
            compose.waitForIdle()
            main.onActivity { screenshot(it, "main") }
            compose.onNodeWithContentDescription("New sketch").performClick()
            lateinit var editorIntent: android.content.Intent
            main.onActivity { editorIntent = shadowOf(it).nextStartedActivity }
            ActivityScenario.launch<Activity>(editorIntent).use { editor ->
                compose.waitForIdle()
                editor.onActivity { screenshot(it, "editor") }
            }
        }
    }
}
