package com.dorvifen.game.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

// Once a rotation has been triggered, animates the angle from a quarter turn back to rest.
suspend fun runRotation(rotSeq: MutableState<Int>, rotFrom: MutableState<Float>) {
    // A zero count means nothing has been triggered, so the first run leaves the angle alone.
    if (rotSeq.value > 0) animate(-90f, 0f, animationSpec = tween(300)) { value, _ -> rotFrom.value = value }
}
