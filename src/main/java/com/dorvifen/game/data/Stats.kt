package com.dorvifen.game.data

/** Recordes do jogador por período. */
data class Stats(val ath: Int, val day: Int, val week: Int, val month: Int, val year: Int)
