package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/**
 * Represents the number of each type of trophy.
 */
@Serializable
data class Tally(
    val gold: Int,
    val silver: Int,
    val bronze: Int
)
