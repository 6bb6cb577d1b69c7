/*
 * Begins a drag by marking the shared DragState active and copying in the current source, index
 * and piece read from State.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.dorvifen.game.model.Piece
import com.dorvifen.game.vm.Source

class DragStart(
    private val drag: DragState,
    private val currentSource: State<Source>,
    private val currentIndex: State<Int>,
    private val currentPiece: State<Piece>,
    private val origin: MutableState<Offset>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        drag.active = true
        drag.source = currentSource.value
        drag.index = currentIndex.value
        drag.piece = currentPiece.value
        // The pointer is origin plus the local offset, matching DragMove.
        drag.pointer = origin.value + offset
        // startY stays fixed for the drag, and DragDrop passes it along with the pointer to
        // compute the piece's top-left.
        drag.startY = origin.value.y + offset.y
    }
}
