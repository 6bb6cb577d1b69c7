package com.dorvifen.game.data

/**
 * Private, so only code in this file can create or read these four values.
 */
private data class Tags(
    val day: Int,
    val week: Int,
    val month: Int,
    val year: Int
)
