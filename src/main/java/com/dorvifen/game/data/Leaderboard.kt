/*
 * Holds one serializable leaderboard, its rows grouped under a period, metric and tag key.
 */
package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin requires LeaderRow to be serializable too, so the rows list can
 * encode and decode.
 */
@Serializable
data class Leaderboard(val period: String, val metric: String, val tag: Int, val rows: List<LeaderRow>)
