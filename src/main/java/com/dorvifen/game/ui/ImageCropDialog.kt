package com.dorvifen.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

// SKELETON (to be written): the avatar cropper and its helpers.
@Composable
fun ImageCropDialog(source: Uri, onDismiss: () -> Unit, onCropped: (Uri) -> Unit) {
}

object ImageCropDialogHelper {
    fun clampOffset(imgW: Float, frame: Float, imgH: Float, offset: Offset, scale: Float): Offset = offset
}

fun decodeSampledUpright(context: Context, uri: Uri): Bitmap = TODO()

fun cropToSquare(context: Context, bmp: Bitmap, scale: Float, offset: Offset, frame: Float, maxOutputSize: Int): Uri? = null

@Composable
fun BrickLetter(initial: Char, cell: Dp, tint: Color, texture: ImageBitmap?) {
}
