package com.dorvifen.game.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.runtime.MutableState

/** Rotates the bitmap 90°, recycles the old one if a new copy was made, and stores the result in [source]. */
class RotateSourceAction(
    private val bmp: Bitmap,
    private val source: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        val m = Matrix().apply { postRotate(90f) }
        val r = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        // createBitmap may return the input itself, and recycling it then would break the stored
        // result.
        if (r != bmp) bmp.recycle()
        source.value = r
    }
}
