/*
 * Serializable record of a ranked value per period and metric; settledAt is read and written under
 * the key settled_at.
 */
package com.dorvifen.game.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrophyResult(
    val period: String,
    val metric: String,
    val tag: Int,
    val rank: Int,
    val value: Int,
    @SerialName("settled_at") val settledAt: Long,
)
