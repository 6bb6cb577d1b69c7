/*
 * Applies spin, flip and shake animation values, plus a scale driven by the appear animation, to a
 * graphics layer on each invocation.
 */
package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import com.dorvifen.game.vm.Source

class DraggablePieceLayer(
    private val source: Source,
    private val appear: Animatable<Float, AnimationVector1D>,
    private val fitScale: Float,
    private val spin: Animatable<Float, AnimationVector1D>,
    private val flip: Animatable<Float, AnimationVector1D>,
    private val shake: Animatable<Float, AnimationVector1D>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(gl: GraphicsLayerScope) {
        // Bank items shrink from 1.5 to 1.0 as appear goes from 0 to 1, while others grow from 0.6
        // to 1.0. For example, appear 0.5 gives 1.25 or 0.8, which is then multiplied by fitScale.
        val ap = (
            if (source == Source.BANK) 1.5f - appear.value * 0.5f
            else 0.6f + appear.value * 0.4f
        ) * fitScale
        gl.rotationZ = spin.value
        gl.scaleX = flip.value * ap
        gl.scaleY = ap
        gl.translationX = shake.value * with(gl) { 5.dp.toPx() }
    }
}
