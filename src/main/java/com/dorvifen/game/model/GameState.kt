/*
 * Serializable snapshot of one game, keeping the board as a flat row-major IntArray.
 */
package com.dorvifen.game.model

import kotlinx.serialization.Serializable

@Serializable
data class GameState(
    val board: IntArray,
    val tray: List<Piece?>,
    val bank: List<Piece?>,
    val score: Int,
    val highScore: Int,
    val piecesPlaced: Int,
    val clearStreak: Int,
    val gameOver: Boolean,
) {
    /**
     * Row 1, column 2 reads index SIZE + 2.
     */
    fun cell(r: Int, c: Int): Int = board[r * SIZE + c]
    fun isBoardEmpty(): Boolean = board.all { it == EMPTY }
}
