/*
 * Holds seven read-only Float values and one Color, all fixed when constructed; it defines no
 * behaviour of its own.
 */
package com.dorvifen.game.ui

import androidx.compose.ui.graphics.Color

class Sparkle(
    val x: Float,
    val y0: Float,
    val vy: Float,
    val drift: Float,
    val color: Color,
    val size: Float,
    val phase: Float,
    val rate: Float,
)
