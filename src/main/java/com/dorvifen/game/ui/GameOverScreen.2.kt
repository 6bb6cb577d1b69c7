package com.dorvifen.game.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.atan

private fun DrawScope.drawSpinGrid(o: Offset, cell: Float, ink: Color, a: Float) {
    if (a <= 0f) return
    // shade alternate 3x3 blocks (the four where br + bc is odd)
    for (br in 0 until 3) for (bc in 0 until 3) {
        if ((br + bc) % 2 == 1) {
            drawRect(
                ink.copy(alpha = 0.05f * a),
                topLeft = Offset(o.x + bc * 3 * cell, o.y + br * 3 * cell),
                size = Size(3 * cell, 3 * cell),
            )
        }
    }
    // grid lines, with the 4 block boundaries (multiples of 3) bolder
    for (i in 0..9) {
        val strong = i % 3 == 0
        val c = ink.copy(alpha = (if (strong) 0.20f else 0.10f) * a)
        val w = (if (strong) 2.5f else 1.0f).dp.toPx()
        drawLine(c, Offset(o.x + i * cell, o.y), Offset(o.x + i * cell, o.y + 9 * cell), strokeWidth = w)
        drawLine(c, Offset(o.x, o.y + i * cell), Offset(o.x + 9 * cell, o.y + i * cell), strokeWidth = w)
    }
}

/** Rewords known record labels into a celebratory phrase; other labels pass through unchanged. */
private fun celebratoryPhrase(record: String): String = when (record) {
    "ALL-TIME BEST"    -> "NEW ALL-TIME HIGH!"
    "YEARLY BEST"      -> "NEW YEARLY BEST!"
    "MONTHLY BEST"     -> "NEW MONTHLY BEST!"
    "WEEKLY BEST"      -> "NEW WEEKLY BEST!"
    "DAILY BEST"       -> "NEW DAILY BEST!"
    else               -> record
}

/**
 * Headline curved along a gentle parabolic baseline — characters fan out from a raised
 * middle, with each glyph rotated to follow the curve. Uses
 * Paint.measureText (advance) so glyphs don't overlap; pivots each glyph around its
 * centre so rotation doesn't shear the letters.
 */
@Composable
private fun CurvedHeadline(text: String, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val paint = Paint().apply {
            isAntiAlias = true
            this.color = color.toArgb()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size.height * 0.52f
        }
        // shrink to fit the row's width
        val maxW = size.width * 0.9f
        val totalW0 = paint.measureText(text)
        if (totalW0 > maxW) paint.textSize *= (maxW / totalW0)
        // Re-measure after scaling. For example, 200px text with maxW 180 gives textSize × 0.9 and
        // about 180px.
        val totalW = paint.measureText(text)
        val halfW = totalW / 2f
        val cx = size.width / 2f
        val centreY = size.height * 0.70f
        val sag = size.height * 0.28f   // how far the arc rises at the middle
        val canvas = drawContext.canvas.nativeCanvas
        // x is measured from the row's centre, starting at the left edge of the text.
        var x = -halfW
        for (ch in text) {
            val s = ch.toString()
            val cw = paint.measureText(s)
            val xc = x + cw / 2f
            // The halfW guard keeps empty text and zero-width text from dividing by zero.
            val norm = if (halfW > 0f) xc / halfW else 0f        // -1..1 from left to right
            val dy = sag * (1f - norm * norm)                     // 0 at the ends, sag at the middle
            // Derivative of the baseline: screen y is centreY - sag*(1 - xc²/halfW²), so dy/dx =
            // 2*sag*xc/halfW². Glyphs left of centre tilt one way and those right of it the other;
            // the middle glyph stays upright.
            val slope = if (halfW > 0f) (2f * sag * xc) / (halfW * halfW) else 0f
            // Converts radians to degrees for Canvas.rotate, where positive angles turn clockwise.
            val deg = atan(slope) * 57.2958f
            // Save and restore so each glyph's translate and rotate don't build on the previous
            // glyph's.
            canvas.save()
            canvas.translate(cx + xc, centreY - dy)
            canvas.rotate(deg)
            canvas.drawText(s, 0f, 0f, paint)
            canvas.restore()
            x += cw
        }
    }
}

/**
 * One-shot confetti pop — particles move from their start positions, fall under gravity,
 * and spin, fading as they go. Re-fires whenever [seed] changes; [onDone] is called when
 * the animation finishes.
 */
@Composable
fun ConfettiBurst(seed: Long, onDone: () -> Unit) {
    val particles = remember(seed) { makeConfetti(seed) }
    val anim = remember(seed) { Animatable(0f) }
    LaunchedEffect(seed) {
        anim.snapTo(0f)
        anim.animateTo(1f, tween(durationMillis = 2600, easing = LinearEasing))
        // Runs only if animateTo completes. If seed changes mid-burst, that run's effect is
        // cancelled and it never calls onDone.
        onDone()
    }
    val progress = anim.value
    Canvas(Modifier.fillMaxSize()) {
        for (p in particles) {
            val px = (p.x0 + p.vx * progress) * size.width
            // Gravity term in fractions of height: at progress 1 it adds 0.7 × height on top of
            // vy.
            val py = (p.y0 + p.vy * progress + 0.7f * progress * progress) * size.height
            // Skips particles more than 10% below the bottom edge, since they can't come back into
            // view.
            if (py > size.height * 1.1f) continue
            val angle = p.rot0 + p.rotV * progress * 360f
            rotate(angle, pivot = Offset(px, py)) {
                drawRect(
                    color = p.color.copy(alpha = (1f - progress * 0.6f).coerceIn(0f, 1f)),
                    topLeft = Offset(px - p.size / 2f, py - p.size / 2f),
                    size = Size(p.size, p.size * 0.6f),
                )
            }
        }
    }
}
