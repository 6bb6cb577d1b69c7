/*
 * Describes one successful placement for the UI; the id rises with each effect, so two equal
 * outcomes still compare unequal.
 */
package com.dorvifen.game.vm

data class PlaceEffect(
    val id: Long,
    val clearedCells: Set<Int>,
    val clearedColors: Map<Int, Int>,
    val clearedBoxes: List<Int>,
    val linesCleared: Int,
    val streak: Int,
    val gained: Int,
    val boardCleared: Boolean,
)
