/*
 * Tracks one drag gesture as Compose state: whether it is active, which Source and index the piece
 * came from, the piece itself, and the pointer positions used to place it.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.dorvifen.game.model.Piece
import com.dorvifen.game.vm.Source

class DragState {
    var active by mutableStateOf(false)
    var source by mutableStateOf(Source.TRAY)
    var index by mutableStateOf(-1)
    var piece by mutableStateOf<Piece?>(null)
    var pointer by mutableStateOf(Offset.Zero)   // current pointer position
    var startY by mutableStateOf(0f)             // pointer y at press-down
}
