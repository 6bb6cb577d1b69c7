package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/**
 * Visible only inside this file, and encodes as one object with a single score field.
 */
@Serializable
private data class ScoreBody(val score: Int)
