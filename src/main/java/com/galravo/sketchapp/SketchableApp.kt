package com.galravo.sketchapp

import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt generates Hilt_SketchableApp from this annotation; the superclass must match that generated
 * name.
 */
@HiltAndroidApp
class SketchableApp : Hilt_SketchableApp()
