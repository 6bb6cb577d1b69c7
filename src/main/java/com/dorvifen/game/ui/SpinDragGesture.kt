/*
 * On a drag gesture, runs the current rotate callback and then launches a spin animation on
 * rotateScope, snapping spin to -90 and animating to 0 over 500 ms.
 */
package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SpinDragGesture(
    private val rotateScope: CoroutineScope,
    private val currentRotate: State<() -> Unit>,
    private val spin: Animatable<Float, AnimationVector1D>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Reading .value at call time runs whichever callback the State holds now.
        currentRotate.value()
        rotateScope.launch {
            // The snap restarts from -90 even mid-animation, so every gesture ends with spin at 0.
            spin.snapTo(-90f)
            spin.animateTo(0f, tween(durationMillis = 500))
        }
    }
}
