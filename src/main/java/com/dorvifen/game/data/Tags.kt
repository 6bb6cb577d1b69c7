/*
 * Holds four integer values, one each for day, week, month and year.
 */
package com.dorvifen.game.data

data class Tags(
    val day: Int,
    val week: Int,
    val month: Int,
    val year: Int
)
