/*
 * On a drag gesture, runs the current mirror callback and then launches a flip animation on
 * rotateScope, snapping flip to -1 and animating to 1 over 400 ms.
 */
package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FlipDragGesture(
    private val rotateScope: CoroutineScope,
    private val currentMirror: State<() -> Unit>,
    private val flip: Animatable<Float, AnimationVector1D>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Reading .value at call time runs whichever callback the State holds now.
        currentMirror.value()
        rotateScope.launch {
            // The snap restarts from -1 even if an earlier flip is still running, so the animation
            // always ends at 1.
            flip.snapTo(-1f)
            flip.animateTo(1f, tween(durationMillis = 400))
        }
    }
}
