/*
 * Drives MainActivity's game screen with Compose touch input under Robolectric and checks the
 * results on the activity's GameViewModel. Each test starts from an emptied store and passes the
 * splash and the first-launch tip into a game. Because the tray is dealt at random, a test may
 * then force a position through the view model's private state setter, using reflection. Drags
 * find their nodes by test tags such as board, tray0 and bank1 and their root-space bounds. The
 * dragged piece floats above the finger, so drop points are aimed below the cell they should hit.
 */
package com.dorvifen.game.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.dorvifen.game.MainActivity
import com.dorvifen.game.awaitLoaded
import com.dorvifen.game.clearStore
import com.dorvifen.game.model.Coord
import com.dorvifen.game.model.GameState
import com.dorvifen.game.model.Piece
import com.dorvifen.game.pastSplash
import com.dorvifen.game.waitFor
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { clearStore() }

    /** New Game from the start screen, through the first-launch tip; returns the activity's view model. */
    private fun startGame(): GameViewModel {
        compose.pastSplash()
        // This is the same instance the activity uses, because the provider is keyed on the
        // activity.
        val vm = ViewModelProvider(compose.activity)[GameViewModel::class.java]
        // The saved data must be in before the game starts, or its late arrival replaces the game.
        vm.awaitLoaded()
        compose.onNodeWithText("New Game").performClick()
        compose.onNodeWithText("Play").performClick()
        // Moves the test clock 2.5 s, through the transition into the game.
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithTag("board").assertExists()
        return vm
    }


    /** Sets up a position the random tray would not deal (the setter is private). */
    private fun GameViewModel.put(s: GameState) = compose.runOnUiThread {
        // Finds the private setter of state by name and calls it inside runOnUiThread.
        GameViewModel::class.java.getDeclaredMethod("setState", GameState::class.java)
            .apply { isAccessible = true }.invoke(this, s)
    }

    private fun bounds(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot

    /** Drags from the centre of the [from] node to [to] (root px) in small steps. */
    private fun drag(from: String, to: Offset) {
        // Touch input takes coordinates local to the node, so the root-space target is shifted by
        // the node's top-left corner.
        val topLeft = bounds(from).topLeft
        compose.onNodeWithTag(from).performTouchInput {
            down(center)
            // Twelve steps, each 1/12 of the way, so the pointer passes through points in between
            // instead of jumping to the end.
            for (k in 1..12) moveTo(lerp(center, to - topLeft, k / 12f))
            up()
        }
        compose.waitForIdle()
    }

    /**
     * Ids run 91, 92, .. by cell count, so the two dominoes made here are equal to each other.
     */
    private fun piece(vararg rc: Pair<Int, Int>) = Piece(90L + rc.size, rc.map { Coord(it.first, it.second) }, 0)

    @Test
    fun dragOntoBoardPlacesAndScores_badDropFliesBack() {
        val vm = startGame()
        // Dropping the first tray piece on the board's centre places it and adds to the score.
        drag("tray0", bounds("board").center)
        assertNull(vm.state.tray[0])
        assertTrue(vm.state.score > 0)
        // Centred across under the finger, lifted above it: column 4 is taken, nothing below row 3.
        val taken = (0 until 81).filter { vm.state.board[it] != -1 }
        // The finger is at row 4, column 4, but the ghost floats above it, so the piece lands
        // across column 4 and no lower than row 3.
        assertTrue(taken.any { it % 9 == 4 } && taken.all { it / 9 <= 3 })
        compose.onNodeWithText(vm.state.score.toString()).assertExists()
        // Down into the ad slot is off the board: nothing changes.
        val before = vm.state
        // 60 px below tray1 is off the board, so the state object stays the same.
        drag("tray1", bounds("tray1").center + Offset(0f, 60f))
        assertSame(before, vm.state)
    }

    @Test
    fun tapRotatesAndLongPressMirrorsTrayPiece() {
        val vm = startGame()
        val l = piece(0 to 0, 1 to 0, 1 to 1, 1 to 2)
        // An L shape that the random tray might not deal.
        vm.put(vm.state.copy(tray = listOf(l, null, null)))
        compose.onNodeWithTag("tray0").performTouchInput { click() }
        // A tap gives exactly the rotated piece, and a long press then gives the mirror of that
        // rotation.
        assertEquals(l.rotated(), vm.state.tray[0])
        compose.onNodeWithTag("tray0").performTouchInput { longClick() }
        assertEquals(l.rotated().mirrored(), vm.state.tray[0])
    }

    @Test
    fun dragUpStoresInBankAndDragDownBringsBack() {
        val vm = startGame()
        // The bank holds pieces lying flat, so the expected piece is the landscape form of the
        // tray piece.
        val p = vm.state.tray[0]!!.landscape()
        drag("tray0", bounds("bank1").center)
        assertEquals(p, vm.state.bank[1])
        assertNull(vm.state.tray[0])
        // Dragging from bank1 back to tray0 returns the same piece to its slot.
        drag("bank1", bounds("tray0").center)
        assertNull(vm.state.bank[1])
        assertEquals(p, vm.state.tray[0])
    }

    @Test
    fun undoRestoresTheBoard() {
        val vm = startGame()
        // Places tray slot 0 at row 0, column 0 directly on the view model, on the UI thread.
        compose.runOnUiThread { vm.place(Source.TRAY, 0, 0, 0) }
        compose.onNodeWithText("Undo").performClick()
        assertTrue(vm.state.isBoardEmpty())
        assertEquals(0, vm.state.score)
        // With the one move undone, nothing is left to undo.
        compose.onNodeWithText("Undo").assertIsNotEnabled()
    }

    @Test
    fun noRoomLeftEndsInGameOverThenLastScore() {
        val vm = startGame()
        // Checkerboard holes: a single fits without completing a line, a domino fits nowhere.
        val board = IntArray(81) { if ((it / 9 + it % 9) % 2 == 0) -1 else 0 }
        val domino = piece(0 to 0, 0 to 1)
        // The bank is also full of dominoes, so once the single is placed no tray piece fits and
        // no bank slot is free.
        vm.put(vm.state.copy(board = board, tray = listOf(piece(0 to 0), domino, domino), bank = listOf(domino, domino, domino)))
        // The ghost floats two cells above the finger: this drops the single on cell (0, 0).
        val b = bounds("board")
        // x is half a cell in (width / 18) and y two cells down (2 * width / 9); with the ghost
        // two cells above the finger, the single lands on row 0.
        drag("tray0", b.topLeft + Offset(b.width / 18, b.width * 2 / 9))
        assertTrue(vm.state.gameOver)
        compose.onNodeWithText("No space left").assertExists()
        compose.onNodeWithText("Game over").assertExists()
        // After 5 s the start screen shows the last score, the 1 earned by the single.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Last  1").assertExists()
    }

    @Test
    fun passingABestShowsTheRecordBanner() {
        val vm = startGame()
        // One move records a best, so the all-time best is above zero before the new game starts.
        compose.runOnUiThread { vm.place(Source.TRAY, 0, 0, 0) }
        // Polls, turning the main looper, until the stored best appears in stats.
        compose.waitFor { vm.stats.ath > 0 }
        compose.runOnUiThread {
            vm.newGame()
            // Places the first tray piece at the first cell where place returns true, and repeats
            // until the score passes the all-time best.
            while (vm.state.score <= vm.stats.ath) {
                val i = vm.state.tray.indexOfFirst { it != null }
                (0 until 81).first { vm.place(Source.TRAY, i, it / 9, it % 9) }
            }
        }
        compose.onNodeWithText("NEW ALL-TIME HIGH!").assertExists()
        compose.mainClock.advanceTimeBy(3_000)
        // The banner is gone 3 s later.
        compose.onNodeWithText("NEW ALL-TIME HIGH!").assertDoesNotExist()
    }
}
