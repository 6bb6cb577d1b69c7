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
import com.dorvifen.game.model.EMPTY
import com.dorvifen.game.model.SIZE
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.atan
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.dorvifen.game.model.Palette
import kotlin.math.PI
import kotlin.math.roundToInt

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
                for (r in 0 until SIZE) for (c in 0 until SIZE) {
                    val v = tiles[r * SIZE + c]
                    // -1 marks an empty cell, which is never drawn.
                    if (v == EMPTY) continue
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
                                val jitter = sin(local * 20f + c) * cellPx * 0.12f * (1f - local)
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
fun celebratoryPhrase(record: String): String = when (record) {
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

private fun makeConfetti(seed: Long): List<Confetti> {
    val r = Random(seed)
    val colors = Palette.getColors().map { Color(it) } + listOf(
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
        0L -> ConfettiBurst(seed, onDone)
        1L -> ConfettiCannons(seed, onDone)
        2L -> StarShower(seed, onDone)
        else -> CelebrationPersona(seed, onDone)
    }
}

/* ---- Cannon confetti: two cannons fire, then gravity drops the bits ---- */

private fun makeCannons(seed: Long): List<CannonBit> {
    val rng = Random(seed)
    val palette = Palette.getColors().map { Color(it) } + listOf(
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
    val startX = size.width + w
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
            center = Offset(edgeX - cellPx, rowMid),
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
    Canvas(Modifier.fillMaxSize()) {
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
                    val x = cx + cos(ang) * dist * w
                    // Both axes scale by w so the burst stays circular on non-square canvases;
                    // 0.16*u*u*h adds gravity drop.
                    val y = cy + sin(ang) * dist * w + 0.16f * u * u * h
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
        // The character on one side, its feet almost on the bottom edge
        val cx = size.width * (if (leftSide) 0.24f else 0.76f)
        val feetY = size.height * 0.99f
        val h = size.minDimension * 0.62f
        val w = h * buddy.width / buddy.height
        val left = cx - w / 2f
        val top = feetY - h

        // Pops in, then shakes while it blows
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

        // The horn's mouth in the original image; mirrored when the character stands on the right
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

private fun makePersonaConfetti(seed: Long, leftSide: Boolean): List<PersonaBit> {
    val r = Random(seed xor 0x9e3779b9L)
    // The game's palette colours plus a few party colours
    val palette = Palette.getColors().map { Color(it) } + listOf(
        Color(0xFFFFD54F), Color(0xFF4FC3F7), Color(0xFF81C784),
        Color(0xFFFF8A65), Color(0xFFBA68C8)
    )
    // A fan out of the horn, upward and toward the centre of the screen
    val base = if (leftSide) -1f else -2.14f
    // On screen, negative angles point up; -2.14 is close to π-1, the mirror of -1 rad.
    return List(150) {
        PersonaBit(
            ang = base + (r.nextFloat() - 0.5f) * 1.1f,   // a 1.1 rad spread
            spd = 0.8f + r.nextFloat() * 1.3f,
            startT = r.nextFloat() * 0.5f,
            color = palette[r.nextInt(palette.size)],
            size = 8f + r.nextFloat() * 13f,
            rot = r.nextFloat() * 360f,
            rotV = (r.nextFloat() - 0.5f) * 8f
        )
    }
}

private fun DrawScope.drawPersonaConfetti(bits: List<PersonaBit>, ct: Float, origin: Offset) {
    val w = size.width
    val h = size.height
    for (p in bits) {
        val lt = ct - p.startT
        if (lt < 0f) continue
        val dist = p.spd * lt                       // fixed angle, distance linear in time
        // Both axes are scaled by width, so flight distance follows screen width.
        val x = origin.x + cos(p.ang) * dist * w
        val depth = 0.26f * lt * lt * h             // a drop proportional to lt²
        val y = origin.y + sin(p.ang) * dist * w + depth
        if (y > h * 1.10f) continue
        // Depends on ct, not lt, so all bits fade together, down to 0.15 at the end.
        val a = (1f - ct * 0.85f).coerceIn(0f, 1f)   // fades slowly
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
