/*
 * Shows a tutorial screen that lists only the maneuvers named in features, above a live sandbox
 * where the user taps to rotate, long-presses to mirror and drags up into a three-slot bank. All
 * sandbox state lives in remembered values inside TipPlayground. Gesture handlers change the piece
 * and the drag offset, while LaunchedEffects keyed on sequence counters and the stashed flag ease
 * transforms back and reset the sandbox after 900 ms. The screen does not navigate itself: back
 * press and Play leave only through the onClose and onPlay callbacks.
 */
package com.dorvifen.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvifen.game.model.Coord
import com.dorvifen.game.model.Piece
import com.dorvifen.game.vm.TipFeature
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** The tutorial piece: an L-tetromino. */
internal fun demoPiece(): Piece = Piece(
    1L,
    listOf(Coord(0, 0), Coord(1, 0), Coord(2, 0), Coord(2, 1)),
    0,
)

/**
 * First-time / reminder tutorial: a sandbox (rotate, flip, draggable into
 * the bank) showing only the given maneuvers with a live playground
 * above the Play button.
 */
@Composable
fun GameTipScreen(
    features: List<TipFeature>,
    first: Boolean,
    onPlay: () -> Unit,
    onClose: () -> Unit,
) {
    // Back is routed to onClose rather than onPlay, so the system back gesture is handled apart
    // from starting play.
    BackHandler { onClose() }
    // Each flag gates both an instruction row and the matching gesture in the playground, so a
    // feature absent from the list shows no row and its gesture does nothing.
    val hasRotate = TipFeature.ROTATE in features
    val hasFlip = TipFeature.MIRROR in features
    val hasStash = TipFeature.STASH in features

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // first selects the wording, a first-time heading versus a reminder, and the subtitle
            // below is chosen the same way.
            Text(
                text = if (first) "Did you know?" else "Quick reminder",
                color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (first) "Try these on the piece below, then Play." else "Give these a try, then Play.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Rows appear in the fixed order rotate, flip, stash whatever the order of features;
            // with an empty list this column is empty but the sandbox still renders.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (hasRotate) InstrRow(Icons.Filled.Autorenew, "Tap the piece to rotate it 90°.")
                if (hasFlip) InstrRow(Icons.Filled.Flip, "Long-press to flip (mirror) it.")
                if (hasStash) InstrRow(Icons.Filled.ArrowUpward, "Drag it up into the bank to save it for later.")
            }

            // --- Live sandbox ---
            TipPlayground(hasRotate, hasFlip, hasStash, Modifier.weight(1f).fillMaxWidth())

            // Play stays at the bottom because the playground above takes all remaining height
            // through weight(1f).
            Button(
                onClick = onPlay,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("Play", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * One icon-plus-text line; the icon has a null contentDescription because the text carries the
 * meaning.
 */
@Composable
private fun InstrRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.size(12.dp))
        Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
    }
}

/** Manipulable piece + 3-slot bank in a small self-contained board area. */
@Composable
private fun TipPlayground(
    hasRotate: Boolean,
    hasFlip: Boolean,
    hasStash: Boolean,
    modifier: Modifier,
) {
    // BoxWithConstraints exposes maxWidth, so the slot under a drag can be computed from the
    // playground's own width in pixels.
    BoxWithConstraints(modifier) {
        val areaW = with(LocalDensity.current) { maxWidth.toPx() }
        // State is remembered per composition of the playground, so each new visit to the screen
        // starts from a fresh demo piece.
        var piece by remember { mutableStateOf(demoPiece()) }
        var stashed by remember { mutableStateOf(false) }
        // stashSlot records which bank slot, 0 to 2, the last committed drag landed in, and it is
        // read only while stashed is true.
        var stashSlot by remember { mutableStateOf(0) }
        // Drag offset relative to the piece's rest position (Compose offsets are relative).
        var dx by remember { mutableStateOf(0f) }
        var dy by remember { mutableStateOf(0f) }
        var dragging by remember { mutableStateOf(false) }
        // rotFrom is the layer rotation in degrees and scaleFrom the horizontal scale; 0 and 1
        // mean the piece is drawn exactly as its model.
        var rotFrom by remember { mutableStateOf(0f) }
        var scaleFrom by remember { mutableStateOf(1f) }
        // rotSeq and flipSeq only count gestures, and bumping one changes its LaunchedEffect key,
        // which restarts the ease even if an earlier one is still running.
        var rotSeq by remember { mutableStateOf(0) }
        var flipSeq by remember { mutableStateOf(0) }

        // Ease the freshly rotated / mirrored piece back to its resting transform.
        LaunchedEffect(rotSeq) {
            // The zero check skips the initial composition, when no gesture has happened yet.
            if (rotSeq > 0) {
                // animate starts from the current rotFrom, so after a tap it eases from -90 to 0
                // over 180 ms and writes each frame back into rotFrom.
                animate(rotFrom, 0f, animationSpec = tween(180)) { value, _ -> rotFrom = value }
            }
        }
        LaunchedEffect(flipSeq) {
            if (flipSeq > 0) {
                // After a long-press, scaleFrom goes from -1 through 0 to 1, so the piece appears
                // to turn over its vertical axis.
                animate(scaleFrom, 1f, animationSpec = tween(180)) { value, _ -> scaleFrom = value }
            }
        }

        val slotH = 120.dp
        val slotHPx = with(LocalDensity.current) { slotH.toPx() }
        // Example: slotH 120dp at density 2 gives slotHPx 240, so a drag counts as aiming once dy
        // < -108 px, that is, once the piece has moved more than 54dp up.
        val aimingBank = dragging && dy < -0.45f * slotHPx
        // The width is split into thirds, with dx measured from the centred rest position. For
        // areaW 900 px, dx 0 gives 450/300 = 1.5, slot 1; dx -500 gives -50/300, which truncates
        // to 0; dx 400 gives 2.83, slot 2. coerceIn keeps drags past the edges on slot 0 or 2.
        val aimedSlot = ((dx + areaW / 2f) / (areaW / 3f)).toInt().coerceIn(0, 2)

        // Once the piece lands in the bank, reset the sandbox so it can be tried again.
        LaunchedEffect(stashed) {
            // stashed is the effect key, so setting it false at the end restarts the effect with
            // false, which does nothing.
            if (stashed) {
                // For 900 ms the piece is shown only in its bank slot before the sandbox resets.
                delay(900)
                // Resetting piece to demoPiece discards any rotation or flip applied before
                // stashing.
                stashed = false; dx = 0f; dy = 0f; piece = demoPiece(); rotFrom = 0f; scaleFrom = 1f
            }
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(12.dp))
            // Bank row
            if (hasStash) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Slots are equal-weight thirds with 10dp gaps, which the thirds-of-areaW
                    // arithmetic matches only approximately near slot borders.
                    for (i in 0..2) {
                        // A slot is highlighted while it is the drag target or while it holds the
                        // just-stashed piece.
                        val highlight = (aimingBank && i == aimedSlot) || (stashed && i == stashSlot)
                        Box(
                            modifier = Modifier
                                .weight(1f).height(64.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (highlight) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.05f)
                                )
                                .border(
                                    width = if (highlight) 2.dp else 1.dp,
                                    color = if (highlight) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.15f),
                                    shape = RoundedCornerShape(10.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The stored piece takes precedence over the ghost; when neither case
                            // applies, the slot stays empty.
                            if (stashed && i == stashSlot) {
                                PiecePreview(piece, cell = 12.dp)
                            } else if (aimingBank && i == aimedSlot) {
                                // mini ghost
                                PiecePreview(piece, cell = 12.dp, alpha = 0.4f)
                            }
                        }
                    }
                }
                Text(
                    "Saved bank",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Together with the spacer weighted 1.1 below, this places the piece slightly above
            // the middle of the leftover height.
            Spacer(Modifier.weight(1f))
            // Piece
            Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                // While stashed, the centre box keeps its 160dp size but is empty, so the layout
                // does not shift.
                if (!stashed) {
                    // The offset comes before pointerInput in the chain, so the touch area moves
                    // with the drawn piece.
                    val pieceMod = Modifier
                        .offset { IntOffset(dx.roundToInt(), dy.roundToInt()) }
                        .then(
                            if (hasStash) Modifier.pointerInput(Unit) {
                                // pointerInput keyed on Unit keeps one gesture coroutine for the
                                // piece's lifetime, and it reads and writes the delegated state
                                // directly, so it always sees current values.
                                detectDragGestures(
                                    onDragStart = { dragging = true },
                                    onDrag = { _, drag ->
                                        dx += drag.x; dy += drag.y
                                    },
                                    onDragEnd = {
                                        // Commit once the piece is ~45% of the way up to the bank
                                        if (-dy > 0.45f * slotHPx) {
                                            // This repeats the aimedSlot formula on the final dx,
                                            // so the committed slot matches the last highlighted
                                            // one.
                                            val slot = ((dx + areaW / 2f) / (areaW / 3f)).toInt().coerceIn(0, 2)
                                            // Zeroing the offset here makes the piece reappear at
                                            // its rest position when the sandbox resets.
                                            stashSlot = slot; stashed = true; dx = 0f; dy = 0f
                                        } else { dx = 0f; dy = 0f; dragging = false }
                                    },
                                    onDragCancel = { dx = 0f; dy = 0f; dragging = false },
                                )
                            } else Modifier
                        )
                    // Tap and long-press detection sits on this outer Box while the transform is
                    // on the inner graphics layer, so hit-testing is not rotated or mirrored.
                    Box(
                        modifier = pieceMod.pointerInput(hasRotate, hasFlip) {
                            // Keyed on hasRotate and hasFlip, this detector restarts if either
                            // flag changes.
                            detectTapGestures(
                                onLongPress = {
                                    if (hasFlip) {
                                        // Swap in the mirrored piece and animate out of the old orientation.
                                        piece = piece.mirrored()
                                        // The model is mirrored at once, and drawing it with
                                        // scaleX -1 makes it look unchanged on the first frame;
                                        // the flipSeq effect then eases it into the new shape.
                                        scaleFrom = -1f
                                        flipSeq++
                                    }
                                },
                                onTap = {
                                    if (hasRotate) {
                                        // This follows the same pattern: the model turns
                                        // immediately and the layer starts at -90°, so the visible
                                        // turn happens during the ease.
                                        piece = piece.rotated()
                                        rotFrom = -90f
                                        rotSeq++
                                    }
                                },
                            )
                        },
                    ) {
                        // graphicsLayer pivots around the centre of this wrapping box by default,
                        // so rotation and flip happen in place around the preview.
                        Box(
                            Modifier.graphicsLayer {
                                rotationZ = rotFrom
                                scaleX = scaleFrom
                            },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            PiecePreview(piece, cell = 40.dp)
                        }
                    }
                }
            }
            // The larger weight below pushes the piece a little toward the bank, shortening the
            // drag needed to reach it.
            Spacer(Modifier.weight(1.1f))
        }
    }
}
