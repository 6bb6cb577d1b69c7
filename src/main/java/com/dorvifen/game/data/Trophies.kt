/*
 * Pairs a trophy Tally with a list of TrophyResult entries.
 */
package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/**
 * Requires Tally and TrophyResult to be serializable as well.
 */
@Serializable
data class Trophies(
    val tally: Tally,
    val results: List<TrophyResult>
)
