/*
 * A mutable rectangle that the saved layers grow to cover, and that can then be padded outward.
 */
package com.galravo.sketchapp.sketchable.model

class SketchableBounds(var left: Float, var top: Float, var right: Float, var bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** Grows the bounds so they hold the given rectangle. */
    fun include(left: Float, top: Float, right: Float, bottom: Float) {
        // The bounds only ever widen: a rectangle already inside them changes nothing.
        this.left = minOf(this.left, left)
        this.top = minOf(this.top, top)
        this.right = maxOf(this.right, right)
        this.bottom = maxOf(this.bottom, bottom)
    }

    /**
     * Each edge moves outward, so width and height each grow by twice the padding.
     */
    fun padding(padding: Float) {
        left -= padding
        top -= padding
        right += padding
        bottom += padding
    }
}
