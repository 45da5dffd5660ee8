/*
 * Application subclass marked as the Hilt application, extending the Hilt_SketchableApp base.
 */
package com.galravo.sketchapp

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class SketchableApp : Hilt_SketchableApp()
