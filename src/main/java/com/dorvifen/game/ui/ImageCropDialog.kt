/*
 * Shows a full-screen cropper for a picked image and writes the framed square to the cache.
 * ImageCropDialog keeps the bitmap, scale, offset, a saving flag and the measured view size as
 * Compose state. The frame side and cover scale are recomputed from that state on every
 * composition and passed to the fit, gesture, draw and crop actions. decodeSampledUpright loads a
 * photo shrunk and turned upright, clampOffset keeps a pan covering the frame, and cropToSquare
 * turns the final scale and offset back into bitmap pixels. Scale and offset must mean the same
 * thing when drawing and when cropping, or the saved square will not match what was shown.
 */
package com.dorvifen.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Longest side a picked photo is decoded at: sharp enough for any avatar, small enough for memory. */
private const val MAX_DECODE_SIDE = 2048

/** Largest side, in pixels, of the saved avatar square. */
private const val AVATAR_OUTPUT_SIZE = 512

/** How far the player can zoom in past the fill-the-frame scale. */
private const val MAX_ZOOM = 5f

/** The square frame's share of the image area's shorter side. */
private const val FRAME_SHARE = 0.85f

/**
 * The avatar cropper: the picked image under a square frame, pinched and panned so the frame
 * always lies on the image, turned a quarter at a time, fitted again on demand. "Crop" saves the
 * framed square and hands back its Uri through [onCropped]; Cancel, system back, a failed crop and
 * an image that can't be decoded all end in [onDismiss].
 */
@Composable
fun ImageCropDialog(source: Uri, onDismiss: () -> Unit, onCropped: (Uri) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the decode finishes. A rotation replaces it with a new bitmap, which starts a new
    // fit.
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Scale 0 means "not fitted yet": nothing is drawn and Crop is ignored until the first fit.
    val scale = remember { mutableStateOf(0f) }
    // The image centre relative to the frame centre, in view pixels.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // True while a crop is being written. It disables Rotate and Crop.
    val saving = remember { mutableStateOf(false) }
    // Zero until the image area is first measured, so the frame side is 0 until then.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }

    // Keyed on source, so a new Uri is decoded again, and the decode runs on Dispatchers.IO. Only
    // IOException is caught, but FileNotFoundException is a subclass of it, so a Uri that can't be
    // opened also ends here.
    LaunchedEffect(source) {
        try {
            bitmap.value = withContext(Dispatchers.IO, DecodeBitmapAction(context, source))
        } catch (e: IOException) {
            // Nothing to crop: the dialog closes as if cancelled.
            CancelCallback(onDismiss)(this)
        }
    }

    // onDismissRequest sends system back and taps outside the dialog to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        // Full screen: the platform's default dialog width would leave the frame small.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            val bmp = bitmap.value
            // Example: a 1080 x 1600 px image area gives a frame side of 1080 x 0.85 = 918 px.
            val frame = min(viewSize.value.width, viewSize.value.height) * FRAME_SHARE
            // For a 2048 x 1536 bitmap under a 918 px frame, coverScale is 918 / 1536 ≈ 0.598, so
            // the 1536 px side exactly spans the frame. Zero sizes occur only while there is no
            // bitmap.
            val imgW = bmp?.width?.toFloat() ?: 0f
            val imgH = bmp?.height?.toFloat() ?: 0f
            // The scale at which the image's shorter side just spans the frame.
            val coverScale = if (bmp != null) frame / min(imgW, imgH) else 0f
            // Clipped: a zoomed image would otherwise be drawn over the buttons.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds().onSizeChanged(ViewSizeUpdater(viewSize))) {
                if (bmp != null) {
                    // Remembered per bitmap, so the conversion runs once per decode or rotation
                    // and not on every recomposition.
                    val image = remember(bmp) { bmp.asImageBitmap() }
                    // A new image (decoded or rotated) or a new frame size starts at the fit.
                    LaunchedEffect(bmp, frame, block = FrameFitAction(frame, coverScale, scale, offset))
                    // The gesture handler is keyed on bmp and frame, so it restarts with new
                    // limits after a rotation or resize. It is given coverScale and coverScale x
                    // MAX_ZOOM, which are about 0.598 and 2.99 in the example above.
                    Canvas(
                        Modifier.fillMaxSize().pointerInput(
                            bmp, frame,
                            block = TransformGestureSetup(frame, coverScale, coverScale * MAX_ZOOM, scale, offset, imgW, imgH),
                        ),
                        onDraw = CropOverlayDraw(imgW, imgH, image, frame, scale, offset),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Cancel is shown from the start, so the dialog can be left while the image is
                // still decoding.
                TextButton(onClick = onDismiss) { Text("Cancel", color = Color.White) }
                // Rotate, Fit and Crop appear only once a bitmap exists.
                if (bmp != null) {
                    // Rotating recycles the shown bitmap, so it waits while a crop reads it.
                    TextButton(onClick = RotateSourceAction(bmp, bitmap), enabled = !saving.value) {
                        Text("Rotate", color = Color.White)
                    }
                    // Runs the same fit action as the automatic fit, launched in the composition's
                    // scope.
                    TextButton(onClick = { scope.launch(block = FrameFitAction(frame, coverScale, scale, offset)) }) {
                        Text("Fit", color = Color.White)
                    }
                    // Receives the live scale and offset states, the frame, the bitmap and the
                    // saving flag that keeps this button and Rotate disabled while the crop runs.
                    TextButton(
                        onClick = CropClickAction(
                            frame, scope, saving, scale, offset, onCropped, onDismiss,
                            context, bmp, AVATAR_OUTPUT_SIZE,
                        ),
                        enabled = !saving.value,
                    ) {
                        Text("Crop", color = Color.White)
                    }
                }
            }
        }
    }
}

/** The cropper's pan rule, shared by the gesture pieces. */
object ImageCropDialogHelper {
    /**
     * Pulls [offset] (the image centre relative to the frame centre) back so the image, drawn
     * [imgW] x [imgH] at [scale], still covers the whole square [frame]: a 400 px wide image at
     * scale 1 under a 100 px frame may move at most 150 px either way. An image narrower than the
     * frame stays centred on it.
     */
    fun clampOffset(imgW: Float, frame: Float, imgH: Float, offset: Offset, scale: Float): Offset {
        // Half the overhang on each axis. Example: a 300 px tall image at scale 0.5 under a 200 px
        // frame gives (150 - 200) / 2 = -25, which is raised to 0.
        val maxX = ((imgW * scale - frame) / 2f).coerceAtLeast(0f)
        val maxY = ((imgH * scale - frame) / 2f).coerceAtLeast(0f)
        // maxX and maxY are never negative, so coerceIn always gets a valid range. A zero bound
        // pins that axis at 0.
        return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }
}

/**
 * Decodes [uri] with a power-of-two inSampleSize that brings its longer side to at most
 * [MAX_DECODE_SIDE], then turns it upright by its EXIF orientation. Throws IOException when it
 * can't be read or isn't an image.
 */
fun decodeSampledUpright(context: Context, uri: Uri): Bitmap {
    // Each pass opens a fresh stream, because decoding consumes it. A null stream becomes
    // FileNotFoundException, which is an IOException.
    fun open() = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This decode only fills outWidth and outHeight and allocates no pixels. For data that isn't
    // an image both are -1, so the loop below never runs and the full decode returns null.
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    // The sample doubles until the longer side divided by it is at most MAX_DECODE_SIDE. A 4096 px
    // side stops at 2 and decodes at exactly 2048.
    var sample = 1
    // A 5000 px photo decodes at 1250 px (sample 4).
    while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIDE) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // The real decode, at the chosen sample size. A null result from BitmapFactory becomes an
    // IOException.
    val bmp = open().use { BitmapFactory.decodeStream(it, null, opts) } ?: throw IOException("not an image: $uri")
    // Orientation is read from the source data through its own stream, because the decoded bitmap
    // carries no EXIF.
    val orientation = open().use { ExifInterface(it) }
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val m = Matrix()
    // postScale after postRotate mirrors the image that has already been turned. So TRANSPOSE is a
    // 90° turn followed by a horizontal flip.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
        else -> return bmp
    }
    val upright = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    // createBitmap can return its source unchanged, so the source is recycled only when a new
    // bitmap was made.
    if (upright != bmp) bmp.recycle()
    return upright
}

/**
 * Cuts the square under the crop frame out of [bmp] and writes it as a PNG in the cache,
 * returning its file Uri, or null when the square is empty or can't be written. [scale] is the
 * drawn size of one bitmap pixel, [offset] the image centre relative to the frame centre and
 * [frame] the frame side, all as in [CropOverlayDraw]; the PNG is at most [maxOutputSize] a side.
 */
fun cropToSquare(context: Context, bmp: Bitmap, scale: Float, offset: Offset, frame: Float, maxOutputSize: Int): Uri? {
    // The frame in bitmap pixels; rounding may not push it past the bitmap's shorter side.
    val side = (frame / scale).roundToInt().coerceAtMost(min(bmp.width, bmp.height))
    // With frame 918 and scale 918 / 1536, side is 1536, which fits the 1536 px shorter side. Side
    // is 0 while the frame is unmeasured, and then no file is written.
    if (side <= 0) return null
    // The frame centre sits offset/scale bitmap pixels from the image centre, on the far side: an
    // image moved right shows its left part in the frame.
    val left = (bmp.width / 2f - offset.x / scale - side / 2f).roundToInt().coerceIn(0, bmp.width - side)
    val top = (bmp.height / 2f - offset.y / scale - side / 2f).roundToInt().coerceIn(0, bmp.height - side)
    // Cuts a side x side square from the source and leaves bmp unchanged.
    val square = Bitmap.createBitmap(bmp, left, top, side, side)
    // Only shrinks: a 1536 px square becomes 512 px, while a 300 px square stays 300 px.
    val out = if (side > maxOutputSize) Bitmap.createScaledBitmap(square, maxOutputSize, maxOutputSize, true) else square
    return try {
        // A random UUID per crop keeps each new result from overwriting an earlier one.
        val file = File(context.cacheDir, "images/crop_${UUID.randomUUID()}.png")
        // If the folder can't be made, opening the stream throws FileNotFoundException, which ends
        // in null below.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect. If compress returns false,
        // null is returned.
        val written = file.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (written) Uri.fromFile(file) else null
    } catch (e: IOException) {
        null
    }
}
