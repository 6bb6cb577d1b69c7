package com.dorvifen.game.data

/** The player's bests per period. */
data class Stats(val ath: Int, val day: Int, val week: Int, val month: Int, val year: Int)
