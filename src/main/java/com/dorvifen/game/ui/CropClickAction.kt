package com.dorvifen.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The confirm "Crop": crops the current view to a square on the IO dispatcher and
 *  reports the result, or cancels if no image came back. Ignored while a crop is
 *  running (`saving`) and when the scale isn't positive. */
internal class CropClickAction(
    private val frame: Float,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val onCropped: (Uri) -> Unit,
    private val onCancel: () -> Unit,
    private val context: Context,
    private val bmp: Bitmap,
    private val maxOutputSize: Int,
) : () -> Unit {
    override fun invoke() {
        // A second tap while a crop is running is ignored, so only one crop runs at a time.
        if (saving.value || scale.value <= 0f) return
        // Set before launching, so a tap arriving before the coroutine starts is already rejected.
        saving.value = true
        // Read the view state before the crop is launched.
        val s = scale.value
        val off = offset.value
        scope.launch {
            // The crop runs on the IO dispatcher; only the callback below returns to the scope's
            // dispatcher.
            val uri = withContext(Dispatchers.IO) {
                cropToSquare(context, bmp, s, off, frame, maxOutputSize)
            }
            // A null result is reported as a cancel, never as a crop.
            if (uri != null) onCropped(uri) else onCancel()
        }
    }
}
