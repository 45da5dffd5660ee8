/*
 * Holds a freehand line as a list of points and turns it into a drawn path, bounds and a saved
 * form. Points are appended and shifted in place in a snapshot state list, and draw builds a fresh
 * Path from them on each call. The saved form flattens the points into x, y values shifted by the
 * centre; toLayer pairs them back up and adds the load offset.
 */
package com.galravo.sketchapp.sketchable.layers

import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import com.galravo.sketchapp.sketchable.model.SerializableLayer
import com.galravo.sketchapp.sketchable.model.SketchableBounds
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A freehand stroke. [points] is Compose state, so appending while drawing redraws the canvas.
 */
class StrokeLayer(val color: Color, val width: Float, points: List<Offset> = emptyList()) : SketchableLayer() {

    /**
     * The points are copied into a new snapshot state list, so the caller's list is not shared.
     */
    val points = points.toMutableStateList()

    override val name: String get() = "Stroke"

    override val bounds: Rect
        get() {
            // An empty stroke reports Rect.Zero, a zero-size rectangle at the origin.
            if (points.isEmpty()) return Rect.Zero
            // The box is widened by half the line width on every side, since round caps reach that
            // far past the end points. For example, points (0,0) and (10,4) with width 8 give
            // (-4,-4) to (14,8).
            val half = width / 2f
            return Rect(
                points.minOf { it.x } - half,
                points.minOf { it.y } - half,
                points.maxOf { it.x } + half,
                points.maxOf { it.y } + half
            )
        }

    override fun move(delta: Offset) {
        // Each point is replaced by index rather than the list being rebuilt, so the same state
        // list stays in use.
        for (i in points.indices) points[i] = points[i] + delta
    }

    override fun draw(scope: DrawScope) {
        if (points.isEmpty()) return
        // A single point makes no visible path, so it is drawn as a dot whose diameter is the line
        // width.
        if (points.size == 1) {
            scope.drawCircle(color, width / 2f, points[0])
            return
        }
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        // The points are joined in order by straight segments; round caps and joins smooth the
        // corners.
        for (i in 1 until points.size) path.lineTo(points[i].x, points[i].y)
        scope.drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    /**
     * The colour is stored as an ARGB int and the points as x0, y0, x1, y1, … with center added.
     * For example, point (5, 7) with center (-5, -5) is stored as 0, 2.
     */
    override fun toSerializableLayer(center: Offset): SerializableLayer = Saved(
        color = color.toArgb(),
        width = width,
        points = points.flatMap { listOf(it.x + center.x, it.y + center.y) }
    )

    /** [points] holds x and y of each point in turn. */
    @Serializable
    @SerialName("stroke")
    data class Saved(val color: Int, val width: Float, val points: List<Float>) : SerializableLayer() {

        // The list must hold an even number of values, one x and one y per point.
        override fun toLayer(offset: Offset): SketchableLayer = StrokeLayer(
            Color(color),
            width,
            points.chunked(2) { Offset(it[0] + offset.x, it[1] + offset.y) }
        )

        override fun updateBounds(bounds: SketchableBounds) {
            // Fewer than two values hold no complete point, so the bounds are left unchanged.
            if (points.size < 2) return
            // Even indices hold x values and odd ones y values, matching the layout
            // toSerializableLayer writes.
            val xs = points.filterIndexed { i, _ -> i % 2 == 0 }
            val ys = points.filterIndexed { i, _ -> i % 2 == 1 }
            val half = width / 2f
            // Uses the same half-width margin as the live bounds, so saved and live extents agree
            // apart from the centre shift.
            bounds.include(xs.min() - half, ys.min() - half, xs.max() + half, ys.max() + half)
        }
    }
}
