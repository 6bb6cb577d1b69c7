package com.dorvifen.game.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import com.dorvifen.game.model.Piece
import com.dorvifen.game.vm.GameViewModel

// SKELETON (to be written): the game screen.
@Composable
fun GameScreen(viewModel: GameViewModel, onBack: () -> Unit) {
}

fun pieceTopLeftPx(pointer: Offset, startY: Float, piece: Piece, cellPx: Float): Offset = pointer

fun anchorFor(pointer: Offset, startY: Float, piece: Piece, cellPx: Float, boardOrigin: Offset): Pair<Int, Int> = 0 to 0
