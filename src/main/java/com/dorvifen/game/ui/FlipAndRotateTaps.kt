/*
 * Applies a tap as a piece rotation and a long press as a mirror, each gated by its flag, also
 * setting a start rotation or scale and bumping a counter.
 */
package com.dorvifen.game.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dorvifen.game.model.Piece

/** Long-press = horizontal flip (mirror). Tap = 90° rotation. */
suspend fun PointerInputScope.detectFlipAndRotateTaps(
    canFlip: Boolean,
    piece: MutableState<Piece>,
    scaleFrom: MutableState<Float>,
    flipSeq: MutableState<Int>,
    canRotate: Boolean,
    rotFrom: MutableState<Float>,
    rotSeq: MutableState<Int>
) {
    detectTapGestures(
        onLongPress = {
            if (canFlip) {
                piece.value = piece.value.mirrored()
                // Scale -1 draws the mirrored piece flipped back, matching its pre-flip look.
                scaleFrom.value = -1f
                flipSeq.value++
            }
        },
        onTap = {
            if (canRotate) {
                piece.value = piece.value.rotated()
                // A -90° offset likewise shows the rotated piece at its old angle.
                rotFrom.value = -90f
                rotSeq.value++
            }
        }
    )
}
