package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvifen.game.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

private const val BURST_MS = 2000f
private const val RISE_MS = 700f
private const val SPIN_ACC = 22f                 // angular acceleration of the "spin" clear (angle = SPIN_ACC·t²)
private const val SPIN_DETACH_START = 0.66f      // phase at which the outermost "spin" blocks detach
private const val SPIN_DETACH_SPREAD = 0.12f     // extra delay for inner blocks before they detach
// Hold for the "No space left" beat before the clear starts.
private const val REASON_HOLD_MS = 900L

/**
 * End-of-run sequence: the board clears in the chosen style while the "Game over" / record
 * headline fades in; an all-time record also gets a fireworks burst.
 */
@Composable
fun GameOverScreen(
    board: IntArray,                 // board INCLUDING the lethal piece
    boardOrigin: Offset,
    cellPx: Float,
    score: Int,
    record: String?,
    isAllTime: Boolean,
    celebrationSeed: Long? = null,   // per-event → distinct but replayable celebration
    clearStyle: String = "tumble",
    onSpinActive: (Boolean) -> Unit = {},
    onDone: () -> Unit,
) {
    // The board is copied once on first composition, so later changes to the caller's array do not
    // alter the clear.
    val tiles = remember { board.copyOf() }
    val phase = remember { Animatable(0f) }
    // This is the fallback when no celebrationSeed is given. The delay variant and Celebration
    // both use it, so the pause length matches the celebration shown.
    val celebSeed = remember { Random.nextLong() }
    // When there's no score record, THIS beat is the reason label: "No space left".
    val reasonBeat = record == null

    LaunchedEffect(Unit) {
        if (record != null && !isAllTime) {
            // Per-variant delay so each celebration lands on the result.
            val variant = ((celebrationSeed ?: celebSeed) % 4L + 4L) % 4L
            delay(if (variant == 0L || variant == 2L) 1000 else 500)
        } else if (reasonBeat) delay(REASON_HOLD_MS)
        phase.animateTo(1f, tween(2200, easing = LinearEasing))
    }
    // "No space left" fades in fast, then dissolves as the clear starts (first ~12%), the board +
    // score owning the rest of the beat.
    val t = phase.value
    val beatIn = remember { Animatable(0f) }
    LaunchedEffect(Unit) { if (reasonBeat) beatIn.animateTo(1f, tween(220, easing = LinearEasing)) }
    // The label is fully gone by t = 0.12, about 264 ms into the 2200 ms clear.
    val beatAlpha = if (reasonBeat) beatIn.value * (1f - t / 0.12f).coerceIn(0f, 1f) else 0f
    // finish() runs onDone at most once, whether from the timer or a tap.
    val finished = remember { mutableStateOf(false) }
    // Keyed on onDone, but finished is remembered separately, so a new callback still cannot fire
    // a second time.
    val finish = remember(onDone) { { if (!finished.value) { finished.value = true; onDone() } } }
    // Let the result be read before the cut: longer holds for records, longest for the all-time
    // fireworks. Tap skips through it.
    LaunchedEffect(Unit) {
        // The timer starts at composition, so it also counts the pre-clear delay. With no record
        // it is 2800 + 900 = 3700 ms against a clear that ends at 900 + 2200 = 3100 ms. A personal
        // record's clear ends by 1000 + 2200 = 3200 ms, inside 3800.
        delay(
            (when {
                isAllTime -> 5200L                                                  // fireworks breathe
                record != null -> 3800L
                else -> 2800L
            }) + if (reasonBeat) REASON_HOLD_MS else 0L,
        )
        finish()
    }
    val ink = MaterialTheme.colorScheme.onBackground
    val fistImg = ImageBitmap.imageResource(R.drawable.fist)   // "hulk" style sprite
    // Stable per game-over so the "flip" clear knocks rows over consistent axes.
    val flipAxisY = remember { Random.nextBoolean() }

    // Resolve the tile-clear style once per game-over. Only "random" picks an effect; a custom style
    // is the effect itself. All-time falls to tumble on the random path.
    val chosenClear = remember(clearStyle, isAllTime) {
        // Remembered with its keys, so recomposition does not re-roll the random pick.
        if (clearStyle == "random") (if (isAllTime) "tumble" else listOf("tumble", "shrink", "flip", "spin").random())
        else clearStyle
    }
    // Tell the host whether the "spin" clear is active; cleared on leave.
    DisposableEffect(chosenClear) {
        // Keyed on chosenClear, so a change of style first reports false through onDispose, then
        // the new value.
        onSpinActive(chosenClear == "spin")
        onDispose { onSpinActive(false) }
    }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { finish() } },
    ) {
        // All-time: the screen darkens to black over the first part of the phase.
        if (isAllTime) {
            // The screen reaches full black at t = 0.55.
            val sky = (t / 0.55f).coerceIn(0f, 1f)
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = sky)),
            )
        }
        // Each remaining tile is cleared according to the chosen style as the phase progresses.
        if (cellPx > 0f) {
            Canvas(Modifier.fillMaxSize()) {
                // "spin": the board grid rotates about the board centre and fades out.
                if (chosenClear == "spin") {
                    // 4.5 cells is the centre of the 9×9 board. The loop below also reads tiles as
                    // r*9+c, so board must hold at least 81 cells.
                    val bcx = boardOrigin.x + 4.5f * cellPx
                    val bcy = boardOrigin.y + 4.5f * cellPx
                    val gAlpha = 1f - ((t - SPIN_DETACH_START) / 0.42f).coerceIn(0f, 1f)
                    // 57.2958 converts radians to degrees. At t = 1 the grid has turned 22 rad ≈
                    // 1260°, which is about 180° after % 360.
                    rotate(t * SPIN_ACC * t * 57.2958f % 360f, pivot = Offset(bcx, bcy)) {
                        drawSpinGrid(boardOrigin, cellPx, ink, gAlpha)
                    }
                }
                for (r in 0 until 9) for (c in 0 until 9) {
                    val v = tiles[r * 9 + c]
                    // -1 marks an empty cell, which is never drawn.
                    if (v == -1) continue
                    val bx = boardOrigin.x + c * cellPx
                    val by = boardOrigin.y + r * cellPx
                    when (chosenClear) {
                        // in place: each block shrink-spins to nothing, staggered diagonally
                        "shrink" -> {
                            // Top-left starts first. The bottom-right cell starts at (16/18)·0.5 ≈
                            // 0.44 and is gone by 0.84.
                            val local = (((t - ((r + c) / 18f) * 0.5f) / 0.4f)).coerceIn(0f, 1f)
                            if (local >= 1f) continue
                            val deg = local * 200f                       // fast spin
                            val s = 1f - local                           // shrink to nothing
                            val ccx = bx + cellPx / 2f; val ccy = by + cellPx / 2f
                            rotate(deg, pivot = Offset(ccx, ccy)) {
                                scale(s, s, pivot = Offset(ccx, ccy)) { drawBlock(bx, by, cellPx, colorOf(v), 1f - local * local) }
                            }
                        }
                        // 3D card flip: squash each row edge-on along a stable per-game axis, staggered
                        // bottom→top.
                        "flip" -> {
                            // The bottom row starts at t = 0 and the top row at (8/9)·0.45 = 0.4.
                            // cos(π/2·local) narrows each block from full width to edge-on.
                            val local = (((t - ((8 - r) / 9f) * 0.45f) / 0.5f)).coerceIn(0f, 1f)
                            if (local >= 1f) continue
                            val squash = cos(1.5708f * local)
                            val ccx = bx + cellPx / 2f; val ccy = by + cellPx / 2f
                            if (flipAxisY) scale(squash, 1f, pivot = Offset(ccx, ccy)) { drawBlock(bx, by, cellPx, colorOf(v)) }
                            else scale(1f, squash, pivot = Offset(ccx, ccy)) { drawBlock(bx, by, cellPx, colorOf(v)) }
                        }
                        // hulk smash: the board stays intact until the fist's impact, then the blocks
                        // fall away under gravity with a quick shake.
                        "hulk" -> {
                            // impact point in the phase
                            val impact = 0.42f
                            // Until impact the board is drawn at rest. After it, local runs 0..1
                            // over the remaining 0.58 of the phase.
                            if (t < impact) { drawBlock(bx, by, cellPx, colorOf(v)) }
                            else {
                                val local = (((t - impact) / (1f - impact))).coerceIn(0f, 1f)
                                if (local >= 1f) continue
                                // fall, with a quick shake as it breaks
                                val fall = local * local * cellPx * 24f
                                // The shake decays to zero as local approaches 1, and the + c
                                // offset puts each column out of step.
                                val jitter = sin(local * 20f + c.toFloat()) * cellPx * 0.12f * (1f - local)
                                drawBlock(bx + jitter, by + fall, cellPx, colorOf(v))
                            }
                        }
                        // vortex ("spin"): each block orbits the board centre at the grid's angle
                        // (SPIN_ACC·t²) until its detach time (outer blocks first), then flies off
                        // along its tangent with an outward push and gravity.
                        "spin" -> {
                            val bcx = boardOrigin.x + 4.5f * cellPx
                            val bcy = boardOrigin.y + 4.5f * cellPx
                            val dx = bx + cellPx / 2f - bcx; val dy = by + cellPx / 2f - bcy
                            val radius = hypot(dx, dy)
                            val baseAng = atan2(dy, dx)
                            // Corner cells sit 4√2 ≈ 5.66 cells from the centre, so rn stays below
                            // 1. Corners detach near t ≈ 0.674 and the centre cell last, at t =
                            // 0.66 + 0.12 = 0.78.
                            val maxR = cellPx * 6.4f
                            // outer (normalized radius→1) blocks detach earlier, inner ones later
                            val rn = (radius / maxR).coerceIn(0f, 1f)
                            val detachT = SPIN_DETACH_START + (1f - rn) * SPIN_DETACH_SPREAD
                            if (t < detachT) {
                                val ang = t * SPIN_ACC * t + baseAng
                                val px = bcx + radius * cos(ang); val py = bcy + radius * sin(ang)
                                // Each block turns by the same angle as the grid, so it stays
                                // aligned with the rotated grid while it orbits.
                                rotate(t * SPIN_ACC * t * 57.2958f % 360f, pivot = Offset(px, py)) {
                                    drawBlock(px - cellPx / 2f, py - cellPx / 2f, cellPx, colorOf(v))
                                }
                            } else {
                                // release from the detach point: tangential ω×r plus an outward push,
                                // under gravity; the block keeps turning at the detach rate.
                                val angD = detachT * SPIN_ACC * detachT + baseAng
                                val pdx = bcx + radius * cos(angD); val pdy = bcy + radius * sin(angD)
                                // ω is the derivative of the angle SPIN_ACC·t², so the block
                                // leaves the orbit with no jump in speed. At detachT = 0.66 that
                                // gives 2·22·0.66 ≈ 29 rad per phase unit.
                                val omega = 2f * SPIN_ACC * detachT
                                val vTang = omega * radius
                                // The outward push has a floor of 18 cells per phase unit, so
                                // blocks near the centre, which have a small tangential speed,
                                // still clear the board.
                                val escape = (0.2f * vTang).coerceAtLeast(cellPx * 18f)
                                val vx = -vTang * sin(angD) + escape * cos(angD)
                                val vy = vTang * cos(angD) + escape * sin(angD)
                                val dt = t - detachT
                                val px = pdx + vx * dt
                                val py = pdy + vy * dt + (cellPx * 34f) * dt * dt
                                // Blocks more than a cell past the left, right or bottom edge are
                                // skipped. There is no top bound, because gravity brings
                                // upward-flung blocks back.
                                if (px > -cellPx && px < size.width + cellPx && py < size.height + cellPx) {
                                    rotate((detachT * SPIN_ACC * detachT + omega * dt) * 57.2958f % 360f, pivot = Offset(px, py)) {
                                        drawBlock(px - cellPx / 2f, py - cellPx / 2f, cellPx, colorOf(v))
                                    }
                                }
                            }
                        }
                        // default: scatter — bottom rows fall first (t²·g) with a slight wobble + fade
                        else -> {
                            // The bottom row starts at t = 0 and the top row at (8/9)·0.55 ≈ 0.49,
                            // and each row falls for 0.45 of the phase. That covers up to 14 cells
                            // of drop while fading out.
                            val local = (((t - ((8 - r) / 9f) * 0.55f) / 0.45f)).coerceIn(0f, 1f)
                            // Rows that have not started yet are drawn in place at full opacity.
                            if (local <= 0f) { drawBlock(bx, by, cellPx, colorOf(v)); continue }
                            if (local >= 1f) continue
                            val fall = local * local * cellPx * 14f
                            val wobble = sin(local * 6f + c) * cellPx * 0.4f
                            drawBlock(bx + wobble, by + fall, cellPx, colorOf(v), 1f - local)
                        }
                    }
                }
                // The fist is drawn after the tiles so it appears over them.
                if (chosenClear == "hulk") drawHulkFist(t, boardOrigin, cellPx, fistImg)
            }
        }
        // Reason beat: "No space left" fades in, then out as the clear begins.
        if (reasonBeat && beatAlpha > 0f) {
            Box(Modifier.fillMaxSize().padding(top = 72.dp), contentAlignment = Alignment.TopCenter) {
                Text(
                    "No space left",
                    color = ink.copy(alpha = beatAlpha * 0.85f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Headline fades in under the clear: a record shows a curved gold phrase, otherwise
            // "Game over".
            val textAlpha = ((t - 0.45f) / 0.35f).coerceIn(0f, 1f)
            // The headline and score fade in from t = 0.45 to 0.8, after most of the clear.
            if (record != null) {
                val phrase = celebratoryPhrase(record)
                val headlineColor = Color(0xFFFFD54F).copy(alpha = textAlpha)
                CurvedHeadline(phrase, headlineColor, Modifier.fillMaxWidth().height(76.dp))
            } else {
                // No record: label the "dead" beat — it's a defeat screen, not a neutral clear.
                Text(
                    "Game over",
                    color = ink.copy(alpha = textAlpha * 0.75f),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(score.toString(), color = ink.copy(alpha = textAlpha), fontSize = 72.sp, fontWeight = FontWeight.Black)
        }
        // Celebration by record type: an all-time record gets the fireworks finale, a personal
        // record a celebration effect. Drawn last → on top.
        if (record != null) {
            // The fixed seed makes the all-time fireworks the same every time.
            if (isAllTime) Fireworks(seed = 1L)
            else Celebration(seed = celebrationSeed ?: celebSeed, onDone = {})
        }
    }
}
