package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Updates the stored viewport size when the Canvas layout changes. */
class ViewSizeUpdater(
    private val viewSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(it: IntSize) {
        // Every layout change replaces the stored size, zero sizes included.
        viewSize.value = it
    }
}
