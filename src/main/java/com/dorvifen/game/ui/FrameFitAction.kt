package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/** Resets zoom/pan so the image is centred at "fill the frame" (no gaps) scale. */
class FrameFitAction(
    private val frame: Float,
    private val coverScale: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A zero or negative frame means layout has not been measured, so zoom and pan stay as
        // they are.
        if (frame <= 0f) return
        scale.value = coverScale
        // A zero offset puts the image centre on the frame centre.
        offset.value = Offset.Zero
    }
}
