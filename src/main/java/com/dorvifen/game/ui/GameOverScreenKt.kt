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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.dorvifen.game.R
import com.dorvifen.game.model.Palette
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun CelebrationPersona(seed: Long, onDone: () -> Unit) {
    // mod, unlike %, stays non-negative for negative seeds, so the side flips every 4 consecutive
    // seeds.
    val leftSide = remember(seed) { (seed / 4).mod(2L) == 0L }
    val bits = remember(seed) { makePersonaConfetti(seed, leftSide) }
    val anim = remember(seed) { Animatable(0f) }
    val buddy = ImageBitmap.imageResource(R.drawable.persona)
    // Keyed on seed: a new seed cancels the running animation, so onDone fires only for a run that
    // reached 2800 ms.
    LaunchedEffect(seed) {
        anim.snapTo(0f)
        anim.animateTo(1f, tween(2800, easing = LinearEasing))
        onDone()
    }
    val t = anim.value
    Canvas(Modifier.fillMaxSize()) {
        // Personagem num dos lados, com os pés quase na borda de baixo
        val cx = size.width * (if (leftSide) 0.24f else 0.76f)
        val feetY = size.height * 0.99f
        val h = size.minDimension * 0.62f
        val w = h * buddy.width / buddy.height
        val left = cx - w / 2f
        val top = feetY - h

        // Pop de entrada, depois treme enquanto sopra
        val pop = when {
            // Ease-out up to 1.2× at t=0.13, then back to 1× by t=0.20; e.g. t=0.065 gives k=0.5,
            // scale 0.9.
            t < 0.13f -> { val k = t / 0.13f; (1f - (1f - k) * (1f - k)) * 1.2f }
            t < 0.20f -> 1.2f - (t - 0.13f) / 0.07f * 0.2f
            else -> 1f
        }
        val shake = if (t in 0.20f..0.46f) {
            sin((t - 0.20f) * 55f) * h * 0.018f
        } else 0f
        val blowing = t > 0.12f

        // Bico da corneta na imagem original; espelhado quando o personagem fica à direita
        val hornXo = left + w * 0.870f
        val hornY = top + h * 0.420f
        // Mirrored about cx to match the horizontal flip applied to the image below.
        val hornX = if (leftSide) hornXo else 2 * cx - hornXo

        withTransform({
            translate(left = shake)
            // Both transforms pivot on the feet, so the character grows and flips without leaving
            // the bottom edge.
            scale(scaleX = pop, scaleY = pop, pivot = Offset(cx, feetY))
            if (!leftSide) scale(scaleX = -1f, scaleY = 1f, pivot = Offset(cx, feetY))
        }) {
            drawImage(
                buddy,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(buddy.width, buddy.height),
                dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                dstSize = IntSize(w.roundToInt(), h.roundToInt())
            )
        }

        if (blowing) {
            // Maps t 0.12..0.97 onto confetti time 0..1.
            drawPersonaConfetti(bits, ((t - 0.12f) / 0.85f).coerceIn(0f, 1f), Offset(hornX, hornY))
        }
    }
}

private fun makePersonaConfetti(seed: Long, leftSide: Boolean): List<PBit> {
    val r = Random(seed xor 0x9e3779b9L)
    // Cores da paleta do jogo + algumas cores de festa
    val palette = Palette.colors.map { Color(it) } + listOf(
        Color(0xFFFFD54F), Color(0xFF4FC3F7), Color(0xFF81C784),
        Color(0xFFFF8A65), Color(0xFFBA68C8)
    )
    // Leque saindo do bico, para cima e em direção ao centro da tela
    val base = if (leftSide) -1f else -2.14f
    // On screen, negative angles point up; -2.14 is close to π-1, the mirror of -1 rad.
    return List(150) {
        PBit(
            ang = base + (r.nextFloat() - 0.5f) * 1.1f,   // abertura de 1,1 rad
            spd = 0.8f + r.nextFloat() * 1.3f,
            startT = r.nextFloat() * 0.5f,
            color = palette[r.nextInt(palette.size)],
            size = 8f + r.nextFloat() * 13f,
            rot = r.nextFloat() * 360f,
            rotV = (r.nextFloat() - 0.5f) * 8f
        )
    }
}

private fun DrawScope.drawPersonaConfetti(bits: List<PBit>, ct: Float, origin: Offset) {
    val w = size.width
    val h = size.height
    for (p in bits) {
        val lt = ct - p.startT
        if (lt < 0f) continue
        val dist = p.spd * lt                       // ângulo fixo, distância linear no tempo
        // Both axes are scaled by width, so flight distance follows screen width.
        val x = origin.x + cos(p.ang) * dist * w
        val depth = 0.26f * lt * lt * h             // queda proporcional a lt²
        val y = origin.y + sin(p.ang) * dist * w + depth
        if (y > h * 1.10f) continue
        // Depends on ct, not lt, so all bits fade together, down to 0.15 at the end.
        val a = (1f - ct * 0.85f).coerceIn(0f, 1f)   // some devagar
        // rotV counts turns over the whole run, up to ±4.
        withTransform({ rotate(p.rot + p.rotV * ct * 360f, pivot = Offset(x, y)) }) {
            drawRect(
                p.color.copy(alpha = a),
                topLeft = Offset(x - p.size / 2f, y - p.size / 2f),
                size = Size(p.size, p.size * 0.6f)
            )
        }
    }
}
