package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.dorvifen.game.R
import com.dorvifen.game.model.Palette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.roundToInt
import kotlin.random.Random

private class Star(
    val x: Float, var y: Float, val vy: Float, val vx: Float, val size: Float,
    val rot0: Float, val rotV: Float, val colorIdx: Int, val twinkle: Float
)

private fun makeConfetti(seed: Long): List<Confetti> {
    val r = Random(seed)
    val colors = Palette.colors.map { Color(it) } + listOf(
        Color(0xFFFFD54F), Color(0xFF4FC3F7), Color(0xFF81C784), Color(0xFFFF8A65), Color(0xFFBA68C8)
    )
    return List(140) {
        Confetti(
            r.nextFloat(), -0.1f - r.nextFloat() * 0.3f, (r.nextFloat() - 0.5f) * 0.5f,
            0.25f + r.nextFloat() * 0.5f, colors[r.nextInt(colors.size)],
            360f * r.nextFloat(), (r.nextFloat() - 0.5f) * 5f, r.nextFloat() * 16f + 12f
        )
    }
}

/** Celebration effect picker.
 *
 * Picks one of four effects — a confetti burst, cannon confetti, a star shower, or a
 * celebration persona — deterministically from `seed`. */
@Composable
fun Celebration(seed: Long, onDone: () -> Unit) {
    // Kotlin's % keeps the sign of the dividend, so adding 4 and taking % 4 again maps negative
    // seeds into 0..3 as well; seed -5 gives -1, then 3.
    when (((seed % 4) + 4) % 4) {
        0 -> ConfettiBurst(seed, onDone)
        1 -> ConfettiCannons(seed, onDone)
        2 -> StarShower(seed, onDone)
        else -> CelebrationPersona(seed, onDone)
    }
}

/* ---- 1. Cannon confetti: two cannons fire, then gravity drops the bits ---- */

private class CannonBit(
    val left: Boolean,
    val ang: Float,
    val spd: Float,
    val startT: Float,
    val color: Color,
    val rot0: Float,
    val rotV: Float,
    val size: Float
)

private fun makeCannons(seed: Long): List<CannonBit> {
    val rng = Random(seed)
    val palette = Palette.colors.map { Color(it) } + listOf(
        Color(0xFFFFD93D), Color(0xFF4ECDC4), Color(0xFFB388EB), Color(0xFFFF6B6B), Color(0xFF95E1D3)
    )
    return List(140) { i ->
        val left = i % 2 == 0
        CannonBit(
            left = left,
            ang = if (left) {
                (290f + rng.nextFloat() * 60f) * (PI.toFloat() / 180f)
            } else {
                (190f + rng.nextFloat() * 60f) * (PI.toFloat() / 180f)
            },
            spd = 0.55f + rng.nextFloat() * 0.34f,
            startT = rng.nextFloat() * 0.12f,
            color = palette[rng.nextInt(palette.size)],
            rot0 = rng.nextFloat() * 360f,
            rotV = (rng.nextFloat() - 0.5f) * 5f,
            size = 12f + rng.nextFloat() * 16f
        )
    }
}

@Composable
fun ConfettiCannons(seed: Long, onDone: () -> Unit) {
    val bits = remember(seed) { makeCannons(seed) }
    val t = remember(seed) { Animatable(0f) }
    val cannon = ImageBitmap.imageResource(R.drawable.cannon)
    LaunchedEffect(seed) {
        t.snapTo(0f)
        t.animateTo(1f, tween(2600, easing = LinearEasing))
        // onDone runs only if the animation completes; a new seed or leaving composition cancels
        // the effect first.
        onDone()
    }
    val tt = t.value
    Canvas(Modifier.fillMaxSize()) {
        // Cannon image: the right one is mirrored so both cannons fire inward.
        val ch = size.minDimension * 0.42f
        val cw = ch * cannon.width / cannon.height
        // The pop-in is a quadratic ease-out over the first 12% of the timeline, then stays at 1;
        // at tt = 0.06 the scale is 1 - 0.5² = 0.75.
        val pop = 1f - (1f - (tt / 0.12f).coerceIn(0f, 1f)).let { it * it }

        fun drawCannon(flip: Boolean, x: Float) {
            val y = size.height - ch
            withTransform({
                scale(pop, pop, pivot = Offset(x + cw / 2f, y + ch))
                // The mirror is applied inside the pop scale and pivots on the image centre, so
                // the flipped cannon stays in the same box.
                if (flip) scale(-1f, 1f, pivot = Offset(x + cw / 2f, y + ch / 2f))
            }) {
                drawImage(
                    cannon, srcOffset = IntOffset.Zero,
                    srcSize = IntSize(cannon.width, cannon.height),
                    dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                    dstSize = IntSize(cw.roundToInt(), ch.roundToInt())
                )
            }
        }
        drawCannon(false, -size.width * 0.03f)                          // left, fires right
        drawCannon(true, size.width - cw + size.width * 0.03f)          // right, fires left

        // Barrel tips (canvas coords) — confetti spawns at each cannon's muzzle.
        val leftTip = Offset(-size.width * 0.03f + cw * 0.76f, size.height - ch + ch * 0.18f)
        // The right cannon is mirrored, so its muzzle sits at 0.24 of the width instead of 0.76.
        val rightTip = Offset(size.width - cw + size.width * 0.03f + cw * 0.24f,
            size.height - ch + ch * 0.18f)

        bits.forEach { b ->
            val lt = tt - b.startT
            // Bits fire at staggered times within the first 0.12, the same window as the pop-in.
            if (lt < 0f) return@forEach
            val origin = if (b.left) leftTip else rightTip
            val d = b.spd * lt
            val x = origin.x + cos(b.ang) * d * size.width
            // Launch distance scales with width on both axes, while the 0.3·lt² gravity term
            // scales with height.
            val y = origin.y + sin(b.ang) * d * size.width + 0.3f * lt * lt * size.height
            // Bits that have fallen more than 10% below the bottom edge are no longer drawn.
            if (y > size.height * 1.1f) return@forEach
            // Alpha fades linearly to 0.15 at the end of the run.
            val alpha = (1f - tt * 0.85f).coerceIn(0f, 1f)
            withTransform({ rotate(b.rot0 + b.rotV * tt * 360f, Offset(x, y)) }) {
                drawRect(b.color.copy(alpha = alpha), Offset(x - b.size / 2, y - b.size / 2),
                    Size(b.size, b.size * 0.6f))
            }
        }
    }
}

/* ---- 2. Star shower: stars rain from the top with rotation + twinkle ---- */

@Composable
fun StarShower(seed: Long, onDone: () -> Unit) {
    val stars = remember(seed) {
        val rng = Random(seed)
        val palette = listOf(Color(0xFFFFE05D), Color(0xFFFFFFFF), Color(0xFFFFB347), Color(0xFFBFE1FF))
        List(46) {
            Star(
                x = rng.nextFloat(), y = -0.1f - rng.nextFloat() * 0.9f,
                vy = 0.42f + rng.nextFloat() * 0.42f,
                vx = (rng.nextFloat() - 0.5f) * 0.16f,
                size = 14f + rng.nextFloat() * 26f,
                rot0 = rng.nextFloat() * 360f,
                rotV = (rng.nextFloat() - 0.5f) * 4f,
                colorIdx = rng.nextInt(palette.size),
                twinkle = 4f + rng.nextFloat() * 6f
            ).also { s -> s.y = -0.1f - rng.nextFloat() * 1.3f }
        }
    }
    // colorIdx indexes this list, so it must match the palette used when the stars were built, in
    // the same order.
    val palette = listOf(Color(0xFFFFE05D), Color(0xFFFFFFFF), Color(0xFFFFB347), Color(0xFFBFE1FF))
    val t = remember(seed) { Animatable(0f) }
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(seed) { t.snapTo(0f); started = true; t.animateTo(1f, tween(3200, easing = LinearEasing)); onDone() }
    @Suppress("UNUSED_PARAMETER") val tick = started
    val tt = t.value
    Canvas(Modifier.fillMaxSize()) {
        stars.forEach { s ->
            val yy = s.y + s.vy * tt
            // Stars still well above the top edge are skipped.
            if (yy < -0.3f) return@forEach
            val xx = s.x + s.vx * sin(tt * 8f + s.rot0) * 0.3f
            val tw = 0.5f + 0.5f * sin(tt * s.twinkle + s.rot0)
            val px = xx * size.width
            val py = yy * size.height
            withTransform({ rotate(s.rot0 + s.rotV * tt * 360f, Offset(px, py)) }) {
                drawStar(px, py, s.size, palette[s.colorIdx], 0.55f + 0.45f * tw)
            }
        }
    }
}

/** 5-point star path centered at (cx, cy). */
private fun DrawScope.drawStar(cx: Float, cy: Float, r: Float, color: Color, alpha: Float) {
    val p = android.graphics.Path()
    for (i in 0 until 10) {
        // Starts at the top point and steps 36°, alternating the outer radius with an inner radius
        // of 0.42·r.
        val ang = -PI.toFloat() / 2f + i * PI.toFloat() / 5f
        val rr = if (i % 2 == 0) r else r * 0.42f
        val x = cx + cos(ang) * rr
        val y = cy + sin(ang) * rr
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    drawIntoCanvas {
        it.nativeCanvas.drawPath(p, android.graphics.Paint().apply {
            isAntiAlias = true
            this.color = color.copy(alpha = alpha).toArgb()
        })
    }
}
