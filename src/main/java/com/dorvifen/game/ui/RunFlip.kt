package com.dorvifen.game.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

// Once a flip has been triggered, animates the scale from mirrored back to normal.
suspend fun runFlip(flipSeq: MutableState<Int>, scaleFrom: MutableState<Float>) {
    // Scale crosses zero mid-animation, flattening the piece briefly; a zero count skips the first
    // run.
    if (flipSeq.value > 0) animate(-1f, 1f, animationSpec = tween(300)) { value, _ -> scaleFrom.value = value }
}
