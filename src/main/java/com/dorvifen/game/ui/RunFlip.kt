package com.dorvifen.game.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween

// Once a flip has been triggered, animates the scale from mirrored back to normal.
public suspend fun runFlip(flipSeq: androidx.compose.runtime.MutableState<Int>, scaleFrom: androidx.compose.runtime.MutableState<Float>) {
    // Scale crosses zero mid-animation, flattening the piece briefly; a zero count skips the first
    // run.
    if (flipSeq.value > 0) animate(-1f, 1f, animationSpec = tween(300)) { value, _ -> scaleFrom.value = value }
}
