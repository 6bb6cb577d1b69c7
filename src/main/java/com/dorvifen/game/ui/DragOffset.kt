/*
 * Supplies the dragged piece's position, reading both drag states anew on each call.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// The dragged piece's offset, rounded to whole pixels.
class DragOffset(private val dragX: MutableState<Float>, private val dragY: MutableState<Float>) : Function1<Density, IntOffset> {
    /**
     * Density is ignored; each axis rounds separately, so (2.5, -1.4) px gives IntOffset(3, -1).
     */
    override operator fun invoke(density: Density): IntOffset =
        IntOffset(dragX.value.roundToInt(), dragY.value.roundToInt())
}
