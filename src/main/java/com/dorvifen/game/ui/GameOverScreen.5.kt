package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.random.Random

// Hulk's fist crashing into the board: arrives from the right, slams the board,
// shockwave, recoils back out.
private fun DrawScope.drawHulkFist(t: Float, boardOrigin: Offset, cellPx: Float, img: ImageBitmap) {
    val impact = 0.42f
    val rowMid = (boardOrigin.y + 4.5f * cellPx)
    val edgeX = boardOrigin.x + 4.5f * cellPx + 1.2f * cellPx        // impact point
    val h = 4.6f * cellPx
    // Multiplying h by the Int width first keeps the division in Float, so the bitmap's aspect
    // ratio is kept without integer truncation.
    val w = h * img.width / img.height
    // Starts one full image width past the right edge, so the fist begins completely off-screen.
    val startX = size.width + w * 1.0f
    // Approach takes the first 42% of t and recoil the remaining 58%; at t == impact both branches
    // give edgeX.
    val fistX = if (t < impact) {
        val u = t / impact
        // Cubic ease-in: at u = 0.5 the fist has covered only 12.5% of the distance.
        val e = u * u * u                                            // accelerating approach
        startX + (edgeX - startX) * e
    } else {
        val u = ((t - impact) / (1f - impact)).coerceIn(0f, 1f)      // recoil
        edgeX + (startX - edgeX) * u
    }
    drawImage(
        img,
        dstOffset = IntOffset((fistX - 0.06f * w).roundToInt(), (rowMid - h / 2f).roundToInt()),
        dstSize = IntSize(w.roundToInt(), h.roundToInt()),
    )
    // shockwave at the moment of impact
    if (t in impact..(impact + 0.09f)) {
        // Runs 0..1 over t in 0.42..0.51, growing the radius from 1.4 to 5.6 cells while alpha
        // fades from 0.75 to 0.
        val shock = (t - impact) / 0.09f
        drawCircle(
            color = Color.White.copy(alpha = 0.75f * (1f - shock)),
            radius = 1.4f * cellPx * (1f + 3f * shock),
            center = Offset(edgeX - 1.0f * cellPx, rowMid),
        )
    }
}

// Staggered firework shells drawn from seed; calls onDone once the last burst has faded.
@Composable
fun Fireworks(seed: Long, onDone: () -> Unit = {}) {
    val shells = remember(seed) { makeShells(seed) }
    // Timeline length in ms: the latest launch plus 700 ms of ascent and 2000 ms of burst. Nine
    // shells launch at most 1670 ms apart, so lastEnd is at most 4370.
    val lastEnd = remember(seed) { shells.maxOf { it.launchMs } + 700f + 2000f }
    val t = remember(seed) { Animatable(0f) }
    // Keyed on seed, so a new seed rebuilds the shells and restarts the animation from 0.
    LaunchedEffect(seed) {
        delay(900)
        t.animateTo(1f, tween(lastEnd.toInt(), easing = LinearEasing))
        onDone()
    }
    // Converts animation progress back to milliseconds on the shell timeline.
    val now = t.value * lastEnd
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        for (fw in shells) {
            val local = now - fw.launchMs
            if (local < 0f) continue
            if (local < 700f) {
                // ascent: a glowing dot climbs to its apex with a fading trail
                val u = local / 700f
                val x = projectX(fw, w, u); val y = projectY(fw, h, u)
                for (s in 1..5) {
                    // Trail samples trail the head by 0.03 of progress each; clamping pins early
                    // samples at the launch point.
                    val su = (u - s * 0.03f).coerceAtLeast(0f)
                    drawCircle(
                        fw.color.copy(alpha = 0.14f * (1f - s / 6f)), radius = 5f,
                        center = Offset(projectX(fw, w, su), projectY(fw, h, su)))
                }
                drawCircle(fw.color.copy(alpha = 0.5f), 7f, Offset(x, y))
                drawCircle(Color.White.copy(alpha = 0.95f), 3.2f, Offset(x, y))
            } else if (local < 2700f) {
                // burst: a bright flash then radial sparks under falling gravity
                val u = (local - 700f) / 2000f
                val cx = fw.apexX * w; val cy = fw.apexY * h
                val fade = 1f - u
                val out = 1f - (1f - u) * (1f - u)            // outward, decelerating
                // Flash covers the first 7% of the burst (140 ms), fading linearly from 0.85
                // alpha.
                if (u < 0.07f) {
                    drawCircle(
                        Color.White.copy(alpha = (0.07f - u) / 0.07f * 0.85f),
                        radius = 52f, center = Offset(cx, cy))
                }
                for ((ang, spd) in fw.sparks) {
                    val dist = out * spd
                    val x = cx + kotlin.math.cos(ang) * dist * w
                    // Both axes scale by w so the burst stays circular on non-square canvases;
                    // 0.16*u*u*h adds gravity drop.
                    val y = cy + kotlin.math.sin(ang) * dist * w + 0.16f * u * u * h
                    drawCircle(fw.color.copy(alpha = 0.9f * fade), 3.6f, Offset(x, y))
                    drawCircle(Color.White.copy(alpha = 0.45f * fade * fade), 1.6f, Offset(x, y))
                }
            }
        }
    }
}

// Rocket position in pixels at ascent progress u.
private fun projectX(fw: Firework, w: Float, u: Float) = (fw.x0 + (fw.apexX - fw.x0) * u) * w
private fun projectY(fw: Firework, h: Float, u: Float) =
    // starts at the bottom edge and eases out up to apexY
    ((fw.apexY - 1f) * (1f - (1f - u) * (1f - u)) + 1f) * h

private fun makeShells(seed: Long): List<Firework> {
    val rng = Random(seed)
    val palette = listOf(
        Color(0xFFFFD54F), Color(0xFF4FC3F7), Color(0xFFFF8A65),
        Color(0xFF81C784), Color(0xFFBA68C8), Color(0xFFF06292), Color.White,
    )
    return List(9) { i ->
        val x0 = 0.2f + rng.nextFloat() * 0.6f
        val apexX = (x0 + (rng.nextFloat() - 0.5f) * 0.22f).coerceIn(0.2f, 0.8f)
        val apexY = 0.2f + rng.nextFloat() * 0.26f              // upper half
        // Shells launch about 200 ms apart, each jittered by up to 70 ms.
        val launch = i * 200f + rng.nextFloat() * 70f
        val col = palette[rng.nextInt(palette.size)]
        val n = 60
        val sparks = List(n) { s ->
            val ang = (s.toFloat() / n) * 6.2832f + rng.nextFloat() * 0.08f
            ang to (0.16f + rng.nextFloat() * 0.12f)
        }
        Firework(x0, apexX, apexY, launch, col, sparks)
    }
}
