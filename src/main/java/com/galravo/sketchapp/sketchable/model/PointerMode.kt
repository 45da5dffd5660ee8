/*
 * Lists the pointer input modes for the canvas; drawing is the single one.
 */
package com.galravo.sketchapp.sketchable.model

enum class PointerMode { Draw }
