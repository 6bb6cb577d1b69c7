/*
 * Finishes a drag by choosing where the held piece lands, then resetting the shared DragState. It
 * uses the pointer and start Y written by DragStart and DragMove to find the piece's top-left in
 * pixels. By source and vertical position it tries the bank, the tray or the board through the
 * view model, and each of those calls returns a Boolean. On false, onFailedDrop gets the piece,
 * its top-left and a return target.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.DpSize
import com.dorvifen.game.model.BANK_CAPACITY
import com.dorvifen.game.model.Piece
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import kotlin.math.max

class DragDrop(
    private val drag: DragState,
    private val boardCell: () -> Float,
    private val bankBounds: () -> Rect,
    private val trayBounds: () -> Rect,
    private val viewModel: GameViewModel,
    private val boardOrigin: () -> Offset,
    private val boxSize: DpSize?,
    private val pointerInputScope: PointerInputScope,
    private val onFailedDrop: (Piece, Offset, Offset, Float) -> Unit,
    private val currentSource: State<Source>,
    private val currentIndex: State<Int>,
    private val origin: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
                    val p = drag.piece
                    val cellPx = boardCell()
                    // Without a piece or a measured cell size, nothing is attempted, though the
                    // state is still reset below.
                    if (p != null && cellPx > 0f) {
                        val tl = pieceTopLeftPx(drag.pointer, drag.startY, p, cellPx)
                        // For example, a top edge at 200px, a height of 2 and a 40px cell give a
                        // centre of 240px, which is compared with the bank and tray edges.
                        val ghostCenterY = tl.y + p.height * cellPx / 2f
                        val bank = bankBounds()
                        val tray = trayBounds()
                        val ok = when {
                            // Tray piece into the bank → kept in the free slot under the pointer
                            currentSource.value == Source.TRAY && bank.height > 0f &&
                                    ghostCenterY <= bank.bottom -> {
                                val width = bank.width
                                // The slot is the pointer's x within the bank divided by one
                                // slot's width, clamped to valid slots. For example, if
                                // BANK_CAPACITY were 4 and the bank 400px wide from x=0, a pointer
                                // at x=250 gives slot 2.
                                val slot = if (width > 0f)
                                    (((drag.pointer.x - bank.left) / (width / BANK_CAPACITY)).toInt()).coerceIn(0, BANK_CAPACITY - 1)
                                else 0
                                // Only an empty slot takes the piece, so an occupied one counts as
                                // a failed drop.
                                if (viewModel.state.bank.getOrNull(slot) == null) {
                                    viewModel.saveToBank(currentIndex.value, slot)
                                } else false
                            }
                            // A bank piece dragged to the tray → moved back into the tray
                            currentSource.value == Source.BANK && tray.height > 0f &&
                                    ghostCenterY >= tray.top -> {
                                viewModel.moveBankToTray(currentIndex.value)
                            }
                            else -> {
                                val (ar, ac) = anchorFor(drag.pointer, drag.startY, p, cellPx, boardOrigin())
                                viewModel.place(currentSource.value, currentIndex.value, ar, ac)
                            }
                        }
                        // The return target centres the piece inside its box at origin, using
                        // boxSize when given or else a square of the piece's longer side in cells.
                        if (!ok) {
                            // Failed drop: fly back to the centre of the piece's own box
                            val bw = with(pointerInputScope) { boxSize?.width?.toPx() } ?: (max(p.width, p.height) * cellPx)
                            val bh = with(pointerInputScope) { boxSize?.height?.toPx() } ?: (max(p.width, p.height) * cellPx)
                            val to = Offset(
                                origin.value.x + bw / 2f - p.width * cellPx / 2f,
                                origin.value.y + bh / 2f - p.height * cellPx / 2f
                            )
                            onFailedDrop(p, tl, to, cellPx)
                        }
                    }
                    // This runs whether or not a piece was held, so the next drag starts clean.
                    drag.active = false; drag.piece = null; drag.index = -1
    }
}
