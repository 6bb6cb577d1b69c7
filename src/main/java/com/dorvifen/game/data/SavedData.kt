/*
 * Groups stats, a profile, last-round counters, tile appearance and a sound flag into one value;
 * only lastRecord and avatarPath may be null.
 */
package com.dorvifen.game.data

data class SavedData(
    val stats: Stats, val profile: PlayerProfile,
    val scoreX: Float, val scoreY: Float,
    val lastScore: Int, val lastRecord: String?,
    val lastRotates: Int, val lastMirrors: Int, val lastStashes: Int,
    val lastTipAt: Long,
    val tileSkin: String, val tileColor: Int, val tileRandom: Boolean,
    val avatarPath: String?,
    val sfxOn: Boolean,
)
