/*
 * Flips a shared Boolean state each time it is invoked, ignoring the offset it receives.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DevToolsToggle(
    private val devTools: MutableState<Boolean>,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        devTools.value = !devTools.value
    }
}
