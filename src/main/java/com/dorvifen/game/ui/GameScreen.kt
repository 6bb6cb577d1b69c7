package com.dorvifen.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import com.dorvifen.game.audio.Sfx
import com.dorvifen.game.audio.SoundFx
import com.dorvifen.game.model.BANK_CAPACITY
import com.dorvifen.game.model.EMPTY
import com.dorvifen.game.model.GameEngine
import com.dorvifen.game.model.Piece
import com.dorvifen.game.model.SIZE
import com.dorvifen.game.model.TRAY_SIZE
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import com.dorvifen.game.vm.previewAnchorValid
import kotlin.math.floor
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Once lifted, the dragged piece's bottom edge floats this many board cells above the finger. */
private const val LIFT_CELLS = 1f

/** How long the cleared cells and the points of one place take to go away. */
private const val EFFECT_MS = 700

/** How long a record banner stays up. */
private const val RECORD_BANNER_MS = 2200L

/** The clear styles the developer row offers GameOverScreen; "hulk" is reachable only here. */
private val CLEAR_STYLES = listOf("random", "tumble", "shrink", "flip", "spin", "hulk")

/**
 * The game screen. Top to bottom: a header (back, the score over the best, undo), the bank row,
 * the 9×9 board, the tray row and the ad slot. Tray and bank pieces are tapped to rotate,
 * long-pressed to mirror and dragged onto the board, into the bank or back to the tray; a drop
 * that does not take flies back. When nothing fits any more, GameOverScreen plays over the board
 * and then [onBack] returns to the start screen.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    // System back leaves like the back button; the view model keeps the running game saved.
    BackHandler(onBack = onBack)
    val state = viewModel.state
    val drag = remember { DragState() }
    val density = LocalDensity.current
    // Every position is in root px, the space DragStart and DragMove keep the pointer in.
    var screenOrigin by remember { mutableStateOf(Offset.Zero) }
    var boardOrigin by remember { mutableStateOf(Offset.Zero) }
    var cellPx by remember { mutableStateOf(0f) }
    var bankBounds by remember { mutableStateOf(Rect.Zero) }
    var trayBounds by remember { mutableStateOf(Rect.Zero) }
    val flyBack = remember { mutableStateOf<FlyBackAnim?>(null) }
    val flyAnim = remember { Animatable(0f) }
    // Keyed on the anim, so a second failed drop restarts the flight from its own start.
    LaunchedEffect(flyBack.value) { if (flyBack.value != null) flyBackAnimation(flyAnim, flyBack) }
    val devTools = remember { mutableStateOf(false) }
    var clearStyle by remember { mutableStateOf("random") }
    var spinActive by remember { mutableStateOf(false) }

    // The last place's effect plays once, then is consumed; a newer place restarts it.
    val effect = viewModel.effect
    val fx = remember { Animatable(1f) }
    LaunchedEffect(effect) {
        if (effect != null) {
            fx.snapTo(0f)
            fx.animateTo(1f, tween(EFFECT_MS))
            viewModel.consumeEffect()
        }
    }
    val recordEvent = viewModel.recordEvent
    LaunchedEffect(recordEvent) {
        if (recordEvent != null) {
            delay(RECORD_BANNER_MS)
            viewModel.consumeRecordEvent()
        }
    }

    // The zones DragDrop judges a drop against; read when the drop happens, not when captured.
    val zones = DropZones({ cellPx }, { boardOrigin }, { bankBounds }, { trayBounds })
    val ink = MaterialTheme.colorScheme.onBackground

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onGloballyPositioned { screenOrigin = it.positionInRoot() },
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            // ── Header: back, score over best, undo ──────────────────────────
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = ink)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A long-press on the score is the hidden switch for the developer row.
                    Text(
                        state.score.toString(),
                        color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = DevToolsToggle(devTools)) },
                    )
                    Text("Best ${state.highScore}", color = ink.copy(alpha = 0.6f), fontSize = 11.sp)
                }
                TextButton(onClick = viewModel::undo, enabled = viewModel.undoAvailable) {
                    Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("Undo", modifier = Modifier.padding(start = 4.dp))
                }
            }
            if (devTools.value) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = viewModel::debugFillBoard) { Text("Fill") }
                    for (style in CLEAR_STYLES) {
                        val on = style == clearStyle
                        Text(
                            style,
                            color = if (on) MaterialTheme.colorScheme.onPrimary else ink,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(horizontal = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (on) MaterialTheme.colorScheme.primary else ink.copy(alpha = 0.06f))
                                .clickable { clearStyle = style }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }

            // ── Bank: three slots; DragDrop splits its bounds into three columns ─────
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(BankRowHeight)
                    .onGloballyPositioned { bankBounds = it.boundsInRoot() },
                horizontalArrangement = Arrangement.spacedBy(TraySlotGap),
            ) {
                for (i in 0 until BANK_CAPACITY) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("bank$i")
                            .clip(RoundedCornerShape(10.dp))
                            .background(ink.copy(alpha = 0.05f))
                            .border(1.dp, ink.copy(alpha = 0.15f), RoundedCornerShape(10.dp)),
                    ) {
                        state.bank[i]?.let {
                            SlotPiece(viewModel, Source.BANK, i, it, BankMaxCell, false, drag, flyBack, zones)
                        }
                    }
                }
            }

            // ── Board: the largest square the space between bank and tray allows ────
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(minOf(maxWidth, maxHeight))) {
                    Board(
                        viewModel, drag, fx, zones.boardOrigin, showGrid = !spinActive,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("board")
                            .onGloballyPositioned {
                                boardOrigin = it.positionInRoot()
                                cellPx = it.size.width / SIZE.toFloat()
                            },
                    )
                    effect?.let { e ->
                        Column(
                            Modifier.align(Alignment.Center).graphicsLayer {
                                alpha = 1f - fx.value * fx.value
                                translationY = -fx.value * 40.dp.toPx()
                            },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("+${e.gained}", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
                            if (e.streak > 1) Text("Streak ×${e.streak}", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            if (e.boardCleared) Text("Board clear!", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    recordEvent?.let {
                        Surface(
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
                        ) {
                            Text(
                                celebratoryPhrase(it),
                                color = MaterialTheme.colorScheme.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }

            // ── Tray: three slots ──────────────────────────────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(TrayRowHeight)
                    .onGloballyPositioned { trayBounds = it.boundsInRoot() },
                horizontalArrangement = Arrangement.spacedBy(TraySlotGap),
            ) {
                for (i in 0 until TRAY_SIZE) {
                    Box(Modifier.weight(1f).fillMaxHeight().testTag("tray$i")) {
                        state.tray[i]?.let {
                            // A piece that fits nowhere, whichever way it is turned, is grayed.
                            val dead = !GameEngine.placeableConsideringRotation(state.board, it)
                            SlotPiece(viewModel, Source.TRAY, i, it, TrayMaxCell, dead, drag, flyBack, zones)
                        }
                    }
                }
            }
            AdSlot()
        }

        // The dragged piece follows the pointer at board cell size, lifted above the finger.
        val dragged = drag.piece
        if (drag.active && dragged != null && cellPx > 0f) {
            PiecePreview(
                dragged, with(density) { cellPx.toDp() },
                Modifier.offset { (pieceTopLeftPx(drag.pointer, drag.startY, dragged, cellPx) - screenOrigin).round() },
            )
        }
        flyBack.value?.let { fb ->
            PiecePreview(
                fb.piece, with(density) { fb.cell.toDp() },
                Modifier.offset { (lerp(fb.from, fb.to, flyAnim.value) - screenOrigin).round() },
            )
        }

        if (state.gameOver) {
            LaunchedEffect(Unit) { viewModel.noteGameOver() }
            // Fixed for this game over, so recomposition doesn't change the headline or the show.
            val record = remember { viewModel.topRecord() }
            val allTime = remember { viewModel.isNewAllTime() }
            val seed = remember { Random.nextLong() }
            GameOverScreen(
                board = state.board,
                boardOrigin = boardOrigin - screenOrigin,
                cellPx = cellPx,
                score = state.score,
                record = record,
                isAllTime = allTime,
                celebrationSeed = seed,
                clearStyle = clearStyle,
                onSpinActive = { spinActive = it },
                onDone = onBack,
            )
        }
    }
}

/**
 * Top-left, in the pointer's px space, of the dragged piece drawn at [cellPx] per cell. It is
 * centred on the finger across; upward it starts centred on the finger where the piece was picked
 * up ([startY]) and rises as the finger does, so that after two cells of travel its bottom edge
 * floats [LIFT_CELLS] above the finger, out from under it. A piece dragged down (out of the bank)
 * stays centred on the finger, so it can be set into the tray row below.
 */
fun pieceTopLeftPx(pointer: Offset, startY: Float, piece: Piece, cellPx: Float): Offset {
    val w = piece.width * cellPx
    val h = piece.height * cellPx
    val lifted = ((startY - pointer.y) / (2f * cellPx)).coerceIn(0f, 1f)
    return Offset(pointer.x - w / 2f, pointer.y - h / 2f - lifted * (h / 2f + LIFT_CELLS * cellPx))
}

/**
 * The board cell (row to column) under the dragged piece's top-left, for a board whose top-left
 * is [boardOrigin]: the cell nearest to where pieceTopLeftPx draws it, so the drop lands where the
 * ghost and the preview show. Floor keeps a position left of or above the board negative.
 */
fun anchorFor(pointer: Offset, startY: Float, piece: Piece, cellPx: Float, boardOrigin: Offset): Pair<Int, Int> {
    val tl = pieceTopLeftPx(pointer, startY, piece, cellPx) - boardOrigin
    return floor(tl.y / cellPx + 0.5f).toInt() to floor(tl.x / cellPx + 0.5f).toInt()
}

/** Where a drop may land, each read at drop time: board cell px, board origin, bank and tray bounds. */
private class DropZones(
    val boardCell: () -> Float,
    val boardOrigin: () -> Offset,
    val bankBounds: () -> Rect,
    val trayBounds: () -> Rect,
)

/**
 * One tray or bank piece, filling its slot: tap rotates, long-press mirrors, a drag moves it (the
 * slot shows nothing while it is dragged or flying back). Drawn at [maxCell] and scaled down to fit
 * the slot; [grayed] draws a piece that fits nowhere.
 */
@Composable
private fun SlotPiece(
    viewModel: GameViewModel,
    source: Source,
    index: Int,
    piece: Piece,
    maxCell: Dp,
    grayed: Boolean,
    drag: DragState,
    flyBack: MutableState<FlyBackAnim?>,
    zones: DropZones,
) {
    val scope = rememberCoroutineScope()
    // A new piece in the slot plays its entrance; a turned one keeps its uid and doesn't.
    val appear = remember(piece.uid) { Animatable(0f) }
    LaunchedEffect(piece.uid) { appear.animateTo(1f, tween(260)) }
    val spin = remember { Animatable(0f) }
    val flip = remember { Animatable(1f) }
    val shake = remember { Animatable(0f) }
    val origin = remember { mutableStateOf(Offset.Zero) }
    val currentSource = rememberUpdatedState(source)
    val currentIndex = rememberUpdatedState(index)
    val currentPiece = rememberUpdatedState(piece)
    val rotate = rememberUpdatedState<() -> Unit>(
        if (source == Source.TRAY) TrayRotateAction(viewModel, index) else BankRowRotateAction(viewModel, index),
    )
    val mirror = rememberUpdatedState<() -> Unit>(
        if (source == Source.TRAY) TrayMirrorAction(viewModel, index) else BankRowMirrorAction(viewModel, index),
    )
    if (source == Source.BANK) {
        // A tall piece just stashed turns once into its landscape resting pose.
        LaunchedEffect(viewModel.stashSpinUid) {
            if (viewModel.stashSpinUid == piece.uid) {
                spin.snapTo(-90f)
                spin.animateTo(0f, tween(500))
                viewModel.consumeStashSpin()
            }
        }
    }
    val onFailedDrop: (Piece, Offset, Offset, Float) -> Unit = { p, from, to, cell ->
        flyBack.value = FlyBackAnim(p, from, to, cell)
        SoundFx.play(Sfx.INVALID, volume = 0.7f)
        // The shake starts once the piece is back in its slot.
        scope.launch { delay(280); shake.animateTo(0f, keyframes { durationMillis = 320; 1f at 40; -1f at 120; 0.6f at 200; -0.3f at 270 }) }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val boxSize = DpSize(maxWidth, maxHeight)
        val fitScale = minOf(1f, 0.9f * maxWidth.value / (piece.width * maxCell.value), 0.9f * maxHeight.value / (piece.height * maxCell.value))
        val hidden = (drag.active && drag.source == source && drag.index == index) || flyBack.value?.piece?.uid == piece.uid
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { origin.value = it.positionInRoot() }
                .pointerInput(Unit) {
                    detectTapGestures(onTap = SpinDragGesture(scope, rotate, spin), onLongPress = FlipDragGesture(scope, mirror, flip))
                }
                .pointerInput(boxSize) {
                    detectDragGestures(
                        onDragStart = DragStart(drag, currentSource, currentIndex, currentPiece, origin),
                        onDragEnd = DragDrop(
                            drag, zones.boardCell, zones.bankBounds, zones.trayBounds, viewModel, zones.boardOrigin,
                            boxSize, this, onFailedDrop, currentSource, currentIndex, origin,
                        ),
                        onDragCancel = DragCancel(drag),
                        onDrag = DragMove(drag, origin),
                    )
                }
                .graphicsLayer(DraggablePieceLayer(source, appear, fitScale, spin, flip, shake)),
            contentAlignment = Alignment.Center,
        ) {
            // Unbounded, so a piece wider than the slot keeps its cells and the layer scales it in.
            if (!hidden) PiecePreview(piece, maxCell, Modifier.wrapContentSize(unbounded = true), grayed = grayed)
        }
    }
}

/**
 * The 9×9 board: a box checkerboard and cell lines like BoardThumbnail's ([showGrid] off while the
 * spin clear draws its own), the filled cells (left to GameOverScreen once the game is over), the
 * cells a drag would take with those it would clear marked, and the last place's cleared cells
 * shrinking away in their colours as [fx] runs.
 */
@Composable
private fun Board(
    viewModel: GameViewModel,
    drag: DragState,
    fx: Animatable<Float, AnimationVector1D>,
    boardOrigin: () -> Offset,
    showGrid: Boolean,
    modifier: Modifier,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    val mark = MaterialTheme.colorScheme.primary
    Canvas(modifier.clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surface)) {
        val state = viewModel.state
        val cs = size.width / SIZE
        if (showGrid) {
            for (br in 0 until 3) for (bc in 0 until 3) {
                if ((br + bc) % 2 == 1) drawRect(ink.copy(alpha = 0.06f), Offset(bc * 3 * cs, br * 3 * cs), Size(3 * cs, 3 * cs))
            }
            for (i in 0..9) {
                val isBox = i % 3 == 0
                val color = ink.copy(alpha = if (isBox) 0.22f else 0.12f)
                val stroke = (if (isBox) 1.5f else 0.5f).dp.toPx()
                drawLine(color, Offset(i * cs, 0f), Offset(i * cs, size.height), stroke)
                drawLine(color, Offset(0f, i * cs), Offset(size.width, i * cs), stroke)
            }
        }
        if (state.gameOver) return@Canvas
        for (i in 0 until GameEngine.CELLS) {
            val v = state.board[i]
            if (v != EMPTY) drawBlock(i % SIZE * cs, i / SIZE * cs, cs, colorOf(v))
        }
        val p = drag.piece
        if (drag.active && p != null) {
            val (ar, ac) = anchorFor(drag.pointer, drag.startY, p, cs, boardOrigin())
            if (state.previewAnchorValid(p, ar, ac)) {
                for (i in GameEngine.previewClears(state.board, p, ar, ac)) {
                    drawRect(mark.copy(alpha = 0.3f), Offset(i % SIZE * cs, i / SIZE * cs), Size(cs, cs))
                }
                for (c in p.cells) drawBlock((ac + c.c) * cs, (ar + c.r) * cs, cs, colorOf(p.colorIndex), 0.45f)
            }
        }
        viewModel.effect?.let { e ->
            val t = fx.value
            for ((i, color) in e.clearedColors) {
                val x = i % SIZE * cs
                val y = i / SIZE * cs
                scale(1f - t, pivot = Offset(x + cs / 2f, y + cs / 2f)) { drawBlock(x, y, cs, colorOf(color), 1f - t) }
            }
        }
    }
}
