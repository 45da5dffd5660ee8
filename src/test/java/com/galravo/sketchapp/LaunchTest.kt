/*
 * Launches MainActivity and checks that the main screen displays the app name "Sketchable" as
 * text.
 */
package com.galravo.sketchapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.activities.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainScreenShowsAppName() {
        rule.onNodeWithText("Sketchable").assertIsDisplayed()
    }
}
