/*
 * Holds the block texture, null until set, and the block tint as Compose state, so composables
 * reading them recompose whenever either is replaced.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

internal object BlockSkin {
    var texture by mutableStateOf<ImageBitmap?>(null)
    var color by mutableStateOf(Color(0xFFA94E39.toInt()))
}
