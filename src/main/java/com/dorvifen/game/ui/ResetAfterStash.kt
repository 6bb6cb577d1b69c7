package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import com.dorvifen.game.model.Piece
import kotlinx.coroutines.delay

// Once a drag stashes a block, the playground resets to the rest pose after a short pause.
suspend fun resetAfterStash(stashed: MutableState<Boolean>, dragX: MutableState<Float>, dragY: MutableState<Float>, piece: MutableState<Piece>, rotFrom: MutableState<Float>, scaleFrom: MutableState<Float>) {
    if (stashed.value) {
        // The pause keeps the stashed piece visible before everything snaps back.
        delay(1_100L)
        // stashed is cleared last, after every other field is back at rest.
        dragX.value = 0f; dragY.value = 0f; piece.value = demoPiece(); rotFrom.value = 0f; scaleFrom.value = 1f; stashed.value = false
    }
}
