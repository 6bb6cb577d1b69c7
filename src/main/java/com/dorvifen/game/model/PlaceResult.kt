package com.dorvifen.game.model

/** Result of applying a valid placement. */
data class PlaceResult(
    val state: GameState,
    val gained: Int,
    val clearedCells: Set<Int>,
    val clearedColors: Map<Int, Int>,
    val clearedBoxes: List<Int>,
    val linesCleared: Int,
    val streak: Int,
    val boardCleared: Boolean,
)
