/*
 * Picks a colour for any integer index, wrapping negatives too, from a fixed list.
 */
package com.dorvifen.game.model

object Palette {
    // The palette's only colour
    private val colors = listOf(0xFFA94E39)

    fun getColors(): List<Long> = colors
    fun colorFor(index: Int): Long = colors[((index % colors.size) + colors.size) % colors.size]
}
