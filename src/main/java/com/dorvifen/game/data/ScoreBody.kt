package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/**
 * Encodes as one object with a single score field.
 */
@Serializable
data class ScoreBody(val score: Int)
