/*
 * On each move, sets the drag pointer to origin plus the pointer's local position, the same
 * coordinates DragStart uses.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

class DragMove(
    private val drag: DragState,
    private val origin: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        drag.pointer = origin.value + change.position
    }
}
