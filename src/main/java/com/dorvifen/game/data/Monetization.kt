package com.dorvifen.game.data

/**
 * Monetization seam: the abstraction point where an ads implementation can slot in without
 * touching gameplay code. The provided implementation is [NoAds] (ads off).
 */
interface Monetization {
    /** Whether ads should be shown at all. False for the [NoAds] backend. */
    val adsEnabled: Boolean

    /** Hook invoked at game over. No-op by default. */
    fun onGameOver() {}

    /** Hook invoked when a new game starts. No-op by default. */
    fun onNewGame() {}
}
