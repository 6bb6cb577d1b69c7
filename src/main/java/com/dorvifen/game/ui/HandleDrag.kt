package com.dorvifen.game.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// The drag state machine.
// A drag ending more than stashUp above its start stashes the piece in the slot under it;
// otherwise the piece snaps back.
suspend fun PointerInputScope.handleDrag(dragActive: MutableState<Boolean>, stashUp: Float, dragY: MutableState<Float>, dragX: MutableState<Float>, widthPx: Float, stashSlot: MutableState<Int>, stashed: MutableState<Boolean>) {
    // Screen y grows downward, so an upward drag leaves dragY negative. A stash keeps the offsets,
    // so the piece stays where it was dropped.
    detectDragGestures(
        onDragStart = { dragActive.value = true },
        onDragEnd = {
            dragActive.value = false
            if (-dragY.value > stashUp) {
                // The slot follows the final horizontal offset relative to widthPx.
                stashSlot.value = slotFor(widthPx, dragX.value)
                stashed.value = true
            } else {
                dragX.value = 0f; dragY.value = 0f
            }
        },
        onDragCancel = { dragActive.value = false; dragX.value = 0f; dragY.value = 0f },
        onDrag = { change, drag ->
            change.consume(); dragX.value += drag.x; dragY.value += drag.y
        },
    )
}

/** The bank column under a piece dragged [dragX] px from the centre of an area [widthPx] wide. */
fun slotFor(widthPx: Float, dragX: Float): Int = ((dragX + widthPx / 2f) / (widthPx / 3f)).toInt().coerceIn(0, 2)
