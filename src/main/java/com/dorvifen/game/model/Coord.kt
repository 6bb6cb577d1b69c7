/*
 * Serializable pair of integers r and c, with value-based equality and hashing from the data
 * class.
 */
package com.dorvifen.game.model

import kotlinx.serialization.Serializable

@Serializable
data class Coord(val r: Int, val c: Int)
