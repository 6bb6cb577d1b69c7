/*
 * Ends a drag by clearing the shared DragState: inactive, no piece, index -1.
 */
package com.dorvifen.game.ui

class DragCancel(
    private val drag: DragState
) : () -> Unit {
    override fun invoke() {
        drag.active = false; drag.piece = null; drag.index = -1
    }
}
