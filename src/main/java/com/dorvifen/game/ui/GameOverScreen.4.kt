package com.dorvifen.game.ui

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
import androidx.compose.ui.graphics.Color
import com.dorvifen.game.model.Palette
import kotlin.math.sin
import kotlin.random.Random

/**
 * The same seed always yields the same 160 bits, 80 per side.
 */
private fun makeCannons(seed: Long): List<CannonBit> {
    val r = Random(seed)
    val colors = Palette.colors.map { Color(it) } + listOf(
        Color(0xFFFFD54F), Color(0xFF4FC3F7), Color(0xFF81C784),
        Color(0xFFFF8A65), Color(0xFFBA68C8),
    )
    return buildList {
        for (side in 0..1) {
            val left = side == 0
            val edge = if (left) -1.02f else -2.12f
            repeat(80) {
                add(
                    CannonBit(
                        fromLeft = left,
                        y = edge + (r.nextFloat() - 0.5f) * 0.7f,
                        vx = 0.7f + r.nextFloat() * 1.25f,
                        vy = r.nextFloat() * 0.35f,
                        color = colors[r.nextInt(colors.size)],
                        angle = r.nextFloat() * 360f,
                        spin = (r.nextFloat() - 0.5f) * 6f,
                        size = 10f + r.nextFloat() * 14f,
                    )
                )
            }
        }
    }
}

/**
 * A celebratory shower of twinkling stars that fall from the top of the
 * screen once and then fade, calling [onDone] when finished.
 */
@Composable
fun StarShower(seed: Long, onDone: () -> Unit) {
    val stars = remember(seed) { makeStars(seed) }
    val anim = remember(seed) { Animatable(0f) }
    // Keyed on seed, so a new seed cancels the running shower and starts over; a cancelled run
    // never reaches onDone.
    LaunchedEffect(seed) {
        // Resets progress so a restarted shower begins from the top rather than where the last one
        // stopped.
        anim.snapTo(0f)
        anim.animateTo(1f, tween(durationMillis = 2600, easing = LinearEasing))
        onDone()
    }
    val t = anim.value

    Canvas(modifier = Modifier.fillMaxSize()) {
        for (s in stars) {
            // Positions are fractions of the canvas; y0 = -0.3 and vy = 0.8 put a star at half
            // height when t = 1.
            val y = (s.y0 + s.vy * t) * size.height
            val x = (s.x + s.drift * t) * size.width
            if (y > size.height * 1.1f) continue
            // 6.2832 is about 2π, so phase shifts the cycle by a fraction of a turn. Brightness
            // stays between 0.35 and 1 and pulses 2 to 5 times over the run.
            val tw = 0.35f + 0.65f * (0.5f + 0.5f * sin((t * s.rate + s.phase) * 6.2832f))
            // Fades linearly to zero as t reaches 1.
            val alpha = (tw * (1f - t).coerceIn(0f, 1f))
            // Faint glow halo.
            drawCircle(s.color.copy(alpha = 0.22f * alpha), radius = s.size * 1.8f, center = Offset(x, y))
            drawCircle(Color.White.copy(alpha = 0.9f * alpha), radius = s.size * 0.45f, center = Offset(x, y))
            // Twinkle sparkle cross.
            val a = s.size * 1.7f * tw
            drawLine(s.color.copy(alpha = 0.85f * alpha), Offset(x - a, y), Offset(x + a, y), 2f)
            drawLine(s.color.copy(alpha = 0.85f * alpha), Offset(x, y - a), Offset(x, y + a), 2f)
        }
    }
}

/**
 * The same seed always yields the same 90 stars.
 */
private fun makeStars(seed: Long): List<Sparkle> {
    val r = Random(seed)
    val colors = listOf(
        Color(0xFFFFD54F), Color(0xFFFFF59D), Color(0xFF4FC3F7),
        Color(0xFFFFFFFF), Color(0xFFBA68C8),
    )
    return List(90) {
        // Start above the screen and drift down, slightly sideways.
        Sparkle(
            x = r.nextFloat(),
            y0 = -0.1f - r.nextFloat() * 0.4f,
            vy = 0.5f + r.nextFloat() * 0.6f,
            drift = (r.nextFloat() - 0.5f) * 0.15f,
            color = colors[r.nextInt(colors.size)],
            size = 4f + r.nextFloat() * 6f,
            phase = r.nextFloat(),
            rate = 2f + r.nextFloat() * 3f,
        )
    }
}
