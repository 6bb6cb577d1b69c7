package com.dorvifen.game.ui

import androidx.compose.ui.graphics.Color

/**
 * Immutable launch values for one confetti particle; no per-frame position is stored.
 */
class Confetti(
    val x0: Float,        // start x
    val y0: Float,        // start y
    val vx: Float,        // horizontal velocity
    val vy: Float,        // initial vertical velocity
    val color: Color,
    val rot0: Float,
    val rotV: Float,      // rotation speed
    val size: Float,
)
