package com.dorvifen.game.data

/**
 * Default backend: no ads are shown. A real ads implementation can replace this object via the
 * same [Monetization] interface.
 */
object NoAds : Monetization {
    /**
     * Always false; onGameOver and onNewGame keep the interface's no-op defaults.
     */
    override val adsEnabled: Boolean = false
}
