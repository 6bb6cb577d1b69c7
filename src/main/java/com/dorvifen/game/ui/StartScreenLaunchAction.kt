package com.dorvifen.game.ui

/** A no-op launch action for the start screen. */
internal object StartScreenLaunchAction : () -> Unit {
    /**
     * Any number of calls has no effect.
     */
    override fun invoke() { }
}
