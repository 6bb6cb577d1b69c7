/*
 * Offset callback that does nothing, for places that require a handler.
 */
package com.dorvifen.game.ui

import androidx.compose.ui.geometry.Offset

private object IgnoredOffsetHandler : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) = Unit
}
