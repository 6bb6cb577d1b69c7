package com.dorvifen.game.model

/**
 * Pure scoring helpers.
 *  - simultaneous clears: 10 points per line, multiplied by line count
 *  - streak bonus: STREAK_STEP points for each streak step after the first
 *  - per-cell placement points and board-cleared bonus constants
 */
object Scoring {
    const val BOARD_CLEAR_BONUS = 100
    const val PER_CELL = 1
    const val STREAK_STEP = 5

    /**
     * Quadratic in line count: 3 lines give 3 * 10 * 3 = 90 points.
     */
    fun simultaneousPoints(lines: Int): Int = if (lines <= 0) 0 else lines * 10 * lines

    /**
     * A streak of 3 gives (3 - 1) * 5 = 10 points.
     */
    fun streakBonus(streak: Int): Int = if (streak <= 1) 0 else (streak - 1) * STREAK_STEP
}
