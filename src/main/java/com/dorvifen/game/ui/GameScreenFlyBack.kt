/*
 * Restarts an animation from 0 and runs it to 1 over 280 ms, then clears the fly-back state once
 * it finishes.
 */
package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

suspend fun flyBackAnimation(
    flyAnim: Animatable<Float, AnimationVector1D>,
    flyBack: MutableState<FlyBackAnim?>,
) {
    flyAnim.snapTo(0f); flyAnim.animateTo(1f, tween(280)); flyBack.value = null
}
