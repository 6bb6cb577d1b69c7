/*
 * Installs detectTransformGestures on the canvas pointer scope and, for each event, applies the
 * same centroid-anchored, clamped zoom-and-pan update inline, writing the shared scale and offset
 * states.
 */
package com.dorvifen.game.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Sets up live pinch/pan gesture handling on the image canvas. */
class TransformGestureSetup(
    private val frame: Float,
    private val minScale: Float,
    private val maxScale: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val imgW: Float,
    private val imgH: Float,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // With no frame size yet, no gesture detection is started.
        if (frame <= 0f) return
        // panZoomLock false lets pan and zoom apply together; the rotation argument is unused.
        scope.detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, rot ->
            val cx = scope.size.width / 2f
            val cy = scope.size.height / 2f
            val old = scale.value
            val next = (old * zoom).coerceIn(minScale, maxScale)
            // The ratio is taken after clamping, so it is the zoom actually applied, not the raw
            // pinch factor.
            val ratio = next / old
            val ax = centroid.x - cx
            val ay = centroid.y - cy
            val v = Offset(
                ax - (ax - offset.value.x) * ratio + pan.x,
                ay - (ay - offset.value.y) * ratio + pan.y,
            )
            scale.value = next
            // The clamp uses the new scale, so the allowed pan range shrinks or grows with the
            // zoom.
            offset.value = ImageCropDialogHelper.clampOffset(imgW, frame, imgH, v, next)
        }
    }
}
