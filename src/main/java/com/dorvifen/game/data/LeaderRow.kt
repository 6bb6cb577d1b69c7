/*
 * One leaderboard entry; games defaults to 0 when the server omits it.
 */
package com.dorvifen.game.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderRow(
    val rank: Int,
    @SerialName("player_id") val playerId: String,
    val alias: String,
    val value: Int,
    val games: Int = 0,
)
