/*
 * Turns one pinch/pan event into a new scale and offset. The zoom is anchored at the gesture
 * centroid, then the pan is added, then ImageCropDialogHelper.clampOffset limits the result at the
 * new scale. Rotation is ignored.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Processes a pinch/drag transform gesture on the image. */
class TransformGestureHandler(
    private val scope: PointerInputScope,
    private val minScale: Float,
    private val maxScale: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val imgW: Float,
    private val frame: Float,
    private val imgH: Float,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rot: Float) {
        val cx = scope.size.width / 2f
        val cy = scope.size.height / 2f
        val old = scale.value
        // At a scale limit the ratio becomes 1, so only the pan moves the image.
        val next = (old * zoom).coerceIn(minScale, maxScale)
        val ratio = next / old
        val ax = centroid.x - cx
        val ay = centroid.y - cy
        // This keeps the image point under the centroid fixed. For example, ax 100, offset 0 and
        // ratio 2 give offset -100, which puts that point at -100+200 = 100 again.
        val v = Offset(
            ax - (ax - offset.value.x) * ratio + pan.x,
            ay - (ay - offset.value.y) * ratio + pan.y,
        )
        scale.value = next
        offset.value = ImageCropDialogHelper.clampOffset(imgW, frame, imgH, v, next)
    }
}
