package com.dorvifen.game.ui

import androidx.compose.ui.graphics.Color

/**
 * Immutable description of one firework; launchMs staggers start times across rockets.
 */
class Firework(
    val x0: Float,        // launch x
    val apexX: Float,     // top x
    val apexY: Float,     // top y
    val launchMs: Float,  // start time (stagger)
    val color: Color,
    val sparks: List<Pair<Float, Float>>, // one pair per spark
)
