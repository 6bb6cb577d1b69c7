package com.dorvifen.game.vm

import com.dorvifen.game.model.GameEngine
import com.dorvifen.game.model.GameState
import com.dorvifen.game.model.Piece

/**
 * 30 days in milliseconds (2,592,000,000). The Long literal keeps the product from overflowing
 * Int.
 */
private const val TIP_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000

/**
 * True only when GameEngine.canPlaceAt accepts this piece at the anchor on the current board.
 */
fun GameState.previewAnchorValid(piece: Piece, anchorR: Int, anchorC: Int): Boolean =
    GameEngine.canPlaceAt(board, piece, anchorR, anchorC)
