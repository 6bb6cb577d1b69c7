package com.dorvifen.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvifen.game.model.EMPTY
import com.dorvifen.game.model.GameEngine
import com.dorvifen.game.model.GameState
import com.dorvifen.game.model.SIZE
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.TipFeature

/**
 * Start screen. It offers Continue (when a game is in progress) and New Game,
 * plus Profile and Competition, and an all-time-high chip that opens the
 * statistics.
 *
 * The last finished score is shown under the logo (with a confetti mark when it
 * set a new record). Continue shows the saved board and score inside a
 * primary-coloured card.
 *
 * Tapping Continue / New Game starts a one-second launch transition: the brand
 * logo shrinks and drifts toward the top-left, the board swells, rises and fades,
 * and the buttons and chips fade out. The chosen action runs only after the
 * animation has finished.
 */
@Composable
fun StartScreen(
    viewModel: GameViewModel,
    onContinue: () -> Unit,
    onNewGame: () -> Unit,
) {
    val state = viewModel.state
    val ath = viewModel.stats.ath
    val lastScore = viewModel.lastScore
    val lastRecord = viewModel.lastRecord
    // A finished game or an untouched board (zero pieces placed) never offers Continue; only a
    // game that is still running and has at least one piece on the board does.
    val canContinue = !state.gameOver && state.piecesPlaced > 0

    var showProfile by remember { mutableStateOf(false) }
    var showStats by remember { mutableStateOf(false) }
    var showCompetition by remember { mutableStateOf(false) }

    // Gentle entrance: the header eases in from a slight scale-down.
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) { appear.animateTo(1f, tween(450)) }

    // Launch transition: 0 = start screen, 1 = fully launched (animation done).
    // It begins the instant Continue / New Game is tapped, plays for one second,
    // and only then runs [launchAction].
    val launch = remember { Animatable(0f) }
    // Nothing in this screen sets this back to false, so after the first launch every later
    // Continue or New Game tap is ignored for as long as this composition lives.
    var isLaunching by remember { mutableStateOf(false) }
    var launchAction by remember { mutableStateOf<() -> Unit>({}) }
    val launchTo: (() -> Unit) -> Unit = { action ->
        if (!isLaunching) {
            // The action is stored before the flag flips, so the effect that the flag restarts
            // always reads the action that was chosen. A second tap during the transition cannot
            // replace it.
            launchAction = action
            isLaunching = true
        }
    }
    // New Game may first show a feature tip; Continue always launches straight away.
    val newGame: () -> Unit = { launchTo(onNewGame) }
    // Keyed on the flag, so the effect restarts when it turns true. animateTo suspends for the
    // whole tween, and the action runs only after it returns. If the screen leaves composition
    // mid-animation, the coroutine is cancelled and the action never runs.
    LaunchedEffect(isLaunching) {
        if (isLaunching) {
            launch.animateTo(1f, tween(1000))
            launchAction()
        }
    }
    // 0 while the screen is settled at the start → 1 once fully launched.
    val p = launch.value

    // Chrome (last score, buttons, Profile/Competition, all-time high) fades out
    // early in the launch.
    val chromeAlpha = (1f - p * 1.6f).coerceIn(0f, 1f)

    // graphicsLayer translations are in pixels, so the dp drift distances are converted once here.
    val density = LocalDensity.current
    // Launch drift distances in px for the logo and the board.
    val labelDriftX = with(density) { 80.dp.toPx() }
    val labelDriftY = with(density) { 90.dp.toPx() }
    val boardDriftY = with(density) { 55.dp.toPx() }

    // Non-empty while the tip screen is showing for these features.
    var tipFeatures by remember { mutableStateOf<List<TipFeature>>(emptyList()) }
    // Start a New Game, through the feature tip when one is pending.
    val openNewGame: () -> Unit = {
        val features = viewModel.pendingTip()
        if (features.isEmpty()) newGame() else tipFeatures = features
    }

    // An empty 9×9 board for the start-screen backdrop.
    val startBoard = remember { IntArray(GameEngine.CELLS) { EMPTY } }

    // Weighted spacers share the leftover height between the logo, the board
    // and the controls.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Space above the brand block.
            Spacer(Modifier.weight(0.8f))

            // ── Header — the brand mark ──────────────────────────────────────
            // Wrapped so it eases in on entry; the logo inside drifts off while
            // launching.
            Column(
                modifier = Modifier
                    .alpha(appear.value)
                    .graphicsLayer {
                        // Scale runs from 0.9 to 1.0 as appear goes from 0 to 1, in step with the
                        // alpha above.
                        val s = 0.9f + 0.1f * appear.value
                        scaleX = s
                        scaleY = s
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandLogo(
                    cell = 15.dp,
                    textSize = 34.sp,
                    modifier = Modifier.graphicsLayer {
                        // At p = 1 the logo has moved 80 dp left and 90 dp up.
                        translationX = -p * labelDriftX
                        translationY = -p * labelDriftY
                        // Shrink as it moves toward the top-left corner.
                        val s = 1f - p * 0.45f
                        // 1 − 0.45·p ends at 0.55 of full size.
                        scaleX = s
                        scaleY = s
                        // The logo fades over the whole launch. The chrome is already fully
                        // transparent once p reaches 0.625 (1 / 1.6).
                        alpha = 1f - p
                    },
                )
                // Last finished score under the logo. It fades with the chrome;
                // a confetti mark flags a new record.
                if (lastScore > 0) {
                    // Shown only for a positive last score, so the layout has no gap when there is
                    // none.
                    Spacer(Modifier.height(6.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier.alpha(chromeAlpha),
                    ) {
                        Text(
                            text = "Last  $lastScore",
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                        )
                        // Any non-null record value adds the confetti mark; its contents are not
                        // read here.
                        if (lastRecord != null) {
                            Spacer(Modifier.size(6.dp))
                            Text(text = "🎉", fontSize = 14.sp)
                        }
                    }
                }
            }

            // The weights 0.8, 0.7, 0.7 and 0.9 add up to 3.1. This spacer therefore takes 0.7 /
            // 3.1 ≈ 23% of the leftover height.
            Spacer(Modifier.weight(0.7f))

            // ── Board — the grid the action takes place on ───────────────────
            // Static at the start; when launching it swells, rises and fades out.
            BoardThumbnail(
                board = startBoard,
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .aspectRatio(1f)
                    .graphicsLayer {
                        // At p = 1 the board is 1.9× its size, 55 dp higher and fully transparent.
                        val s = 1f + 0.9f * p
                        scaleX = s
                        scaleY = s
                        translationY = -p * boardDriftY
                        alpha = 1f - p
                    },
            )

            Spacer(Modifier.weight(0.7f))

            // ── Resume card + New Game — fade out while launching ─────────────
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.alpha(chromeAlpha),
            ) {
                // With a resumable game, Continue is the primary action and New Game is demoted to
                // the outlined style. Without one, New Game is the filled button.
                if (canContinue) {
                    // Continue goes straight to launchTo and never checks for a pending tip.
                    ContinueButton(state = state, onClick = { launchTo(onContinue) })
                    Spacer(Modifier.height(16.dp))
                    NewGameButton(filled = false, onClick = openNewGame)
                } else {
                    NewGameButton(filled = true, onClick = openNewGame)
                }
            }

            // ── Profile + Competition — fade out with the chrome ──────────────
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(0.8f).alpha(chromeAlpha),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { showProfile = true },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { ProfileLabel() }
                OutlinedButton(
                    onClick = { showCompetition = true },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { CompetitionLabel() }
            }

            // Space below the controls.
            Spacer(Modifier.weight(0.9f))
        }

        // All-time high at the top-right. It fades with the chrome, and tapping
        // it opens the statistics.
        if (ath > 0) {
            // The outer padding places the chip away from the corner. Clip and clickable come next
            // so the ripple is rounded, and the inner padding enlarges the tap area around the
            // text.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 16.dp)
                    .alpha(chromeAlpha)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showStats = true }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Text("🏆", fontSize = 17.sp)
                Spacer(Modifier.size(3.dp))
                Text(
                    text = ath.toString(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
    }

    // These overlays are emitted after the Box, so they are composed above the start screen.
    if (showProfile) {
        ProfileScreen(viewModel = viewModel, onClose = { showProfile = false })
    }
    if (showStats) {
        StatsScreen(
            stats = viewModel.stats,
            trophies = viewModel.trophies,
            registered = viewModel.isRegistered,
            onAvailabilityChange = viewModel::refreshTrophies,
            onDismiss = { showStats = false },
        )
    }
    if (showCompetition) {
        CompetitionScreen(viewModel = viewModel, onDismiss = { showCompetition = false })
    }
    // "Play" (onPlay) consumes the tip, clears the list and then starts the game. Back or close
    // (onClose) only clears the list, so no game starts and the tip is not consumed.
    if (tipFeatures.isNotEmpty()) {
        GameTipScreen(
            features = tipFeatures,
            first = viewModel.firstTip,
            onPlay = {
                viewModel.consumeTip()
                tipFeatures = emptyList()
                newGame()
            },
            onClose = { tipFeatures = emptyList() },
        )
    }
}

/** The prominent resume card: a saved-board thumbnail + score, in the
 *  app's primary colour, with a play arrow. */
@Composable
private fun ContinueButton(state: GameState, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Surface with onClick makes the whole card the tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(0.8f).height(108.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.primary,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Board preview fills the card's height as a square.
            BoardThumbnail(
                board = state.board,
                modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            )
            Spacer(Modifier.size(16.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Continue",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.height(2.dp))
                // maxLines = 1 keeps long scores from wrapping past the card's fixed 108 dp
                // height.
                Text(
                    text = "${state.score} pts · ${state.piecesPlaced} pieces",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                    maxLines = 1,
                )
            }
            // Play arrow on the right.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.size(34.dp),
            )
        }
    }
}

/** New Game button with a fixed height.
 *  [filled] = solid primary (no game in progress); otherwise an outlined secondary. */
@Composable
private fun NewGameButton(filled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Both variants share width, height and shape, so switching style does not move the layout.
    if (filled) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(0.8f).height(66.dp),
            shape = shape,
        ) { NewGameLabel() }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(0.8f).height(66.dp),
            shape = shape,
        ) { NewGameLabel() }
    }
}

/**
 * A small rendering of a 9×9 board: a light box checkerboard underneath and
 * cell separator lines, bolder on the box edges, with the filled cells on top.
 * Used for both the start-screen backdrop and the Continue card.
 */
@Composable
private fun BoardThumbnail(board: IntArray, modifier: Modifier) {
    val ink = MaterialTheme.colorScheme.onSurface
    val boxFill = ink.copy(alpha = 0.06f)   // light box checkerboard
    val thin = ink.copy(alpha = 0.12f)
    val box = ink.copy(alpha = 0.22f)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.25f),
                shape = RoundedCornerShape(8.dp),
            ),
    ) {
        // The 3 dp inset keeps the outer lines clear of the rounded clip and the border.
        Canvas(modifier = Modifier.fillMaxSize().padding(3.dp)) {
            // The cell size comes from the width alone, which relies on the square aspect ratio
            // every caller applies. For example, a 99 px canvas gives 11 px cells and 33 px boxes.
            val csPx = size.width / SIZE

            // Box checkerboard, drawn first (behind the cells and the lines).
            for (br in 0 until 3) for (bc in 0 until 3) {
                // Odd (br + bc) shades the four edge-middle boxes, leaving the corners and the
                // centre plain.
                if ((br + bc) % 2 == 1) drawRect(
                    color = boxFill,
                    topLeft = Offset(bc * 3 * csPx, br * 3 * csPx),
                    size = Size(3f * csPx, 3f * csPx),
                )
            }

            // Separator lines, bolder on the box edges.
            val tw = 0.5f.dp.toPx()
            val bw = 1.5f.dp.toPx()
            for (i in 0..9) {
                val isBox = i % 3 == 0
                val color = if (isBox) box else thin
                val stroke = if (isBox) bw else tw
                drawLine(color, Offset(i * csPx, 0f), Offset(i * csPx, size.height), stroke)
                drawLine(color, Offset(0f, i * csPx), Offset(size.width, i * csPx), stroke)
            }

            // Filled cells on top; -1 marks an empty cell.
            for (r in 0 until SIZE) for (c in 0 until SIZE) {
                // The board is read row-major at r·9 + c, so it must hold at least 81 entries. Any
                // value other than −1 is drawn with colorOf(id).
                val id = board[r * SIZE + c]
                if (id != EMPTY) drawBlock(c * csPx, r * csPx, csPx, colorOf(id))
            }
        }
    }
}

/** The words on the New Game button. */
@Composable
private fun NewGameLabel() {
    Text("New Game", fontSize = 20.sp, fontWeight = FontWeight.Black)
}

/** The words on the Profile button. */
@Composable
private fun ProfileLabel() {
    Text("Profile", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** The words on the Competition button. */
@Composable
private fun CompetitionLabel() {
    Text("Competition", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}
