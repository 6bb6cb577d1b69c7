package com.dorvifen.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dorvifen.game.model.Piece
import kotlin.math.roundToInt

/* ---------- Rendering ---------- */

/** The block color for a piece; the active skin supplies it, [index] is not used. */
fun colorOf(index: Int): Color = BlockSkin.color

/** Draw one block cell. With a [texture], the image is tinted with [color];
 *  otherwise it paints the rounded-square with gloss + rim. [texture] defaults to
 *  the active skin; pass null to force the drawn path. */
fun DrawScope.drawBlock(
    x: Float, y: Float, cell: Float, color: Color, alpha: Float = 1f,
    texture: ImageBitmap? = BlockSkin.texture,
) {
    // 5% inset per side; cell 40 gives pad 2, a 36x36 body and corner radius 6.4.
    val pad = cell * 0.05f
    val tl = Offset(x + pad, y + pad)
    val sz = Size(cell - pad * 2, cell - pad * 2)
    val r = CornerRadius(cell * 0.16f)

    // Block texture: draw the image tinted with the block colour. The alpha is
    // passed through as 0..1.
    if (texture != null) {
        // Whole-pixel destination; 36.0 x 36.0 becomes 36 x 36, and fractional sizes round to the
        // nearest pixel.
        val dstSize = IntSize(sz.width.roundToInt(), sz.height.roundToInt())
        // The tint uses opaque RGB, so the colour's alpha is applied once, through the alpha
        // argument. Modulate multiplies each texel by the tint.
        drawImage(
            image = texture,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(texture.width, texture.height),
            dstOffset = IntOffset(tl.x.roundToInt(), tl.y.roundToInt()),
            dstSize = dstSize,
            alpha = (color.alpha * alpha).coerceIn(0f, 1f),
            colorFilter = ColorFilter.tint(
                Color(color.red, color.green, color.blue), BlendMode.Modulate,
            ),
        )
        // The textured path draws no body, sheen or rim.
        return
    }

    // Solid body, then a radial sheen, then a rim.
    drawRoundRect(
        color.copy(alpha = color.alpha * alpha), tl, sz, r,
    )
    val gcx = tl.x + sz.width / 2f
    val gcy = tl.y + sz.height / 2f
    // A radius of 0.72 of the shorter side just passes the corners: side 36 gives 25.9 against a
    // half-diagonal of about 25.5.
    drawRoundRect(
        brush = Brush.radialGradient(
            0f to Color.White.copy(alpha = 0.20f * alpha),
            0.55f to Color.White.copy(alpha = 0.06f * alpha),
            1f to Color.Transparent,
            center = Offset(gcx, gcy),
            radius = sz.minDimension * 0.72f,
        ),
        topLeft = tl, size = sz, cornerRadius = r,
    )
    // The stroke is centred on the edge, so half of its width (7% of cell, 2.8 at cell 40) falls
    // inside the body.
    drawRoundRect(
        Color.Black.copy(alpha = 0.12f * alpha), tl, sz, r,
        style = Stroke(width = cell * 0.07f),
    )
}

// Row and cell sizes for the tray.
val TrayRowHeight = 96.dp
val TraySlotGap = 8.dp
val TrayMaxCell = 34.dp

// A shorter row with smaller cells for the bank.
val BankRowHeight = 70.dp
val BankMaxCell = 30.dp

/** A canvas-drawn piece preview at a fixed [cell] size. With [grayed] the piece is
 *  drawn in dead gray without a texture. */
@Composable
fun PiecePreview(
    piece: Piece,
    cell: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    grayed: Boolean = false,
) {
    Canvas(
        modifier = modifier.size(
            width = cell * piece.width,
            height = cell * piece.height,
        ),
    ) {
        // Piece cells are in grid units; multiplying by px places them, column as x and row as y.
        val px = cell.toPx()
        val c = if (grayed) DEAD_GRAY else colorOf(piece.colorIndex)
        // Dead (gray) pieces never use the texture.
        val tex = if (grayed) null else BlockSkin.texture
        for (bc in piece.cells) drawBlock(bc.c * px, bc.r * px, px, c, alpha, tex)
    }
}

/**
 * Fully opaque, so grayed pieces differ from skin colours only by hue.
 */
private val DEAD_GRAY = Color(0xFF9E9E9E)
