/*
 * Paints one frame of a square crop editor: the image at the current zoom and pan, a dark scrim
 * outside a centred square frame, the frame's white border and a rule-of-thirds grid. Scale and
 * offset are read from state on every draw, so the picture follows whatever values were last
 * written to them. The offset is measured from the canvas centre to the image centre in pixels.
 */
package com.dorvifen.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Draws the image, darkens outside the square frame, and paints the frame + grid. */
class CropOverlayDraw(
    private val imgW: Float,
    private val imgH: Float,
    private val image: ImageBitmap,
    private val frame: Float,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val s = scale.value
        // A zero or negative scale draws nothing at all, not even the scrim or frame.
        if (s <= 0f) return

        val cx = drawScope.size.width / 2f
        val cy = drawScope.size.height / 2f
        val dstW = imgW * s
        val dstH = imgH * s
        // Example: canvas 1000 wide, imgW 800, s 0.5, offset.x 20 gives dstW 400 and left
        // 500+20-200 = 320, so the image centre sits at 520.
        val left = cx + offset.value.x - dstW / 2f
        val top = cy + offset.value.y - dstH / 2f
        drawScope.drawImage(
            image = image,
            dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
            dstSize = IntSize(dstW.roundToInt(), dstH.roundToInt()),
            filterQuality = FilterQuality.High,
        )

        val half = frame / 2f
        val fl = cx - half
        val fr = cx + half
        val ft = cy - half
        val fb = cy + half

        val scrim = Color.Black.copy(alpha = 0.6f)
        // The top and bottom bands span the full width, while the left and right strips cover only
        // the frame's height between them, so no region is darkened twice.
        drawScope.drawRect(scrim, Offset.Zero, Size(drawScope.size.width, ft))
        drawScope.drawRect(scrim, Offset(0f, fb), Size(drawScope.size.width, drawScope.size.height - fb))
        drawScope.drawRect(scrim, Offset(0f, ft), Size(fl, frame))
        drawScope.drawRect(scrim, Offset(fr, ft), Size(drawScope.size.width - fr, frame))

        drawScope.drawRect(
            color = Color.White,
            topLeft = Offset(fl, ft),
            size = Size(frame, frame),
            style = Stroke(width = drawScope.run { 2.dp.toPx() }),
        )

        val gridColor = Color.White.copy(alpha = 0.4f)
        // i takes the values 1 and 2, giving two lines per axis; for example frame 300 and fl 350
        // put the vertical lines at x 450 and 550.
        for (i in 1 until 3) {
            val gx = fl + frame * i / 3f
            val gy = ft + frame * i / 3f
            drawScope.drawLine(gridColor, Offset(gx, ft), Offset(gx, fb), strokeWidth = drawScope.run { 1.dp.toPx() })
            drawScope.drawLine(gridColor, Offset(fl, gy), Offset(fr, gy), strokeWidth = drawScope.run { 1.dp.toPx() })
        }
    }
}
