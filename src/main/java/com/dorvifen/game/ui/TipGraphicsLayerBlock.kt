package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Applies the current rotation and horizontal scale to the layer. */
internal class TipGraphicsLayerBlock(
    private val rotFrom: MutableState<Float>,
    private val scaleFrom: MutableState<Float>
) : (GraphicsLayerScope) -> Unit {
    /**
     * Reading the states here, in the layer phase, re-applies changes without recomposing the
     * caller.
     */
    override fun invoke(gfx: GraphicsLayerScope) {
        gfx.rotationZ = rotFrom.value
        gfx.scaleX = scaleFrom.value
    }
}
