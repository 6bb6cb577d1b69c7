package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Letter grids — 1 = filled block, 0 = empty cell.
private val F_ROWS = listOf(
    intArrayOf(1, 1, 1),
    intArrayOf(1, 0, 0),
    intArrayOf(1, 1, 0),
    intArrayOf(1, 0, 0),
    intArrayOf(1, 0, 0),
)
/**
 * Must keep five rows and three columns like F_ROWS, or blocks fall outside the canvas.
 */
private val Z_ROWS = listOf(
    intArrayOf(1, 1, 1),
    intArrayOf(0, 0, 1),
    intArrayOf(0, 1, 0),
    intArrayOf(1, 0, 0),
    intArrayOf(1, 1, 1),
)

/**
 * The "FZ Blocks" wordmark — a block-letter "F" and "Z" drawn with the game block
 * colour and the in-game block render path, followed by an underlined "Blocks".
 *
 * Layout is driven by [cell] (block size) and [textSize], and [textAlpha] sets the
 * opacity of the "Blocks" text.
 *
 * [cell] is the side of one block — the logo's bounding box is (6.5 × [cell], 5 × [cell]).
 * The F spans columns 0–3; the Z starts at column 3.5, half a column after the F.
 */
@Composable
fun BrandLogo(
    cell: Dp,
    textSize: TextUnit,
    modifier: Modifier = Modifier,
    textAlpha: Float = 0.55f,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Width 6.5 cells is the Z offset (3.5) plus its three columns, and height is five grid
        // rows. Changing a letter's width or offset means changing this size too.
        Canvas(modifier = Modifier.size(cell * 6.5f, cell * 5f)) {
            // Derived from height so the five rows always fill the canvas. With cell = 20.dp at
            // density 2, c = 40 px and the canvas is 260 × 200 px.
            val c = size.height / 5f            // pixels per grid cell
            val col = colorOf(0)  // same game block colour as the in-game pieces
            drawLetter(F_ROWS, 0f, c, col); drawLetter(Z_ROWS, 3.5f, c, col)
        }
        Text(
            "Blocks",
            // 0.75·cell horizontal gap, no extra vertical padding (Row already centres it).
            modifier = Modifier.padding(start = cell * 0.75f),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = textAlpha),
            fontSize = textSize,
            fontWeight = FontWeight.Normal,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/**
 * Launch splash: the centered [BrandLogo] over the game background with a subtle
 * fade + scale-up.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // Drive both fade and subtle scale from one progress value.
    val appear = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once when the splash enters composition. The remembered Animatable
    // keeps recompositions from restarting the 500 ms animation.
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(500)) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        BrandLogo(
            cell = 20.dp,
            textSize = 44.sp,
            modifier = Modifier
                .alpha(appear.value)
                .graphicsLayer {
                    // Same progress as the alpha, so fade and scale finish together. Halfway
                    // through, s = 0.94.
                    val s = 0.88f + 0.12f * appear.value   // scales in from 88% → 100%
                    scaleX = s; scaleY = s
                },
        )
    }
}

/** Draw one letter grid of filled blocks of side [c] at horizontal column [colOffset]. */
private fun DrawScope.drawLetter(rows: List<IntArray>, colOffset: Float, c: Float, col: Color) {
    // Row index gives y and column index gives x. Any value other than 1 leaves the cell empty.
    rows.forEachIndexed { r, cols ->
        cols.forEachIndexed { cIdx, filled ->
            if (filled == 1) drawBlock((colOffset + cIdx) * c, r * c, c, col)
        }
    }
}
