package com.dorvifen.game.ui

import androidx.compose.ui.geometry.Offset
import com.dorvifen.game.model.Piece

/** A piece animating from one position back to another. */
class FlyBackAnim(
    val piece: Piece,
    val from: Offset,
    val to: Offset,
    val cell: Float,
)
