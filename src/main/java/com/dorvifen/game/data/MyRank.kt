package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/** The player's rank and their value for one period/metric/tag key. */
@Serializable
data class MyRank(
    val period: String,
    val metric: String,
    val tag: Int,
    val value: Int,
    val rank: Int,
    val games: Int = 0,
)
