package com.dorvifen.game.ui

import androidx.compose.ui.graphics.Color

/** A single sprite launched out of a cannon. */
class CannonBit(
    val left: Boolean,        // which cannon
    val ang: Float,           // launch angle
    val spd: Float,           // launch speed
    val startT: Float,        // start delay
    val color: Color,         // sprite color
    val rot0: Float,
    val rotV: Float,
    val size: Float,          // sprite size
)
