/*
 * Holds six read-only Float values and one Color, all fixed when constructed; it defines no
 * behaviour of its own.
 */
package com.dorvifen.game.ui

import androidx.compose.ui.graphics.Color

class PersonaBit(
    val ang: Float,
    val spd: Float,
    val startT: Float,
    val color: Color,
    val size: Float,
    val rot: Float,
    val rotV: Float,
)
