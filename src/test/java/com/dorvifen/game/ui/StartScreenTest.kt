/*
 * Tests the start screen by launching MainActivity by hand through ActivityScenario, so a test can
 * seed the store through GameStore before the app starts. launch waits past the splash and until
 * the view model has loaded. close lets pending writes finish before it shuts the activity, so the
 * next test's clearStore is not held up behind them. The tests cover the first-launch tip before a
 * new game, the sandbox that shows rotation, Continue after a restart, and the statistics opened
 * from the trophy chip.
 */
package com.dorvifen.game.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dorvifen.game.MainActivity
import com.dorvifen.game.app
import com.dorvifen.game.clearStore
import com.dorvifen.game.data.GameStore
import com.dorvifen.game.pastSplash
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import com.dorvifen.game.awaitLoaded
import com.dorvifen.game.settleStore
import com.dorvifen.game.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    /**
     * An empty rule: it drives whatever activity the scenario launches and supplies the test
     * clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: GameViewModel
    /**
     * A second GameStore on the same application, used only to seed data before launch.
     */
    private val store = GameStore(app)

    @Before fun fresh() = clearStore()

    @After fun close() {
        // Pending writes go first, while the activity still exists.
        settleStore()
        scenario.close()
    }

    /** Starts the app and waits past the splash until its view model has read the store. */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[GameViewModel::class.java] }
        compose.pastSplash()
        vm.awaitLoaded()
    }

    /** Runs the launch transition and the cross-fade, then checks the start screen is gone. */
    private fun leaveStart() {
        // Stops the clock from advancing on its own, so exactly 3 s of the transition run.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("New Game").assertDoesNotExist()
    }

    @Test
    fun newGameGoesThroughThePendingTip() {
        launch() // a fresh install has every feature unused and no tip shown yet
        // Kept to check that starting a game replaces the state object.
        val before = vm.state
        compose.onNodeWithText("New Game").performClick()
        compose.onNodeWithText("Did you know?").assertExists()
        // Back closes the tip without starting a game.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Did you know?").assertDoesNotExist()
        compose.onNodeWithText("New Game").performClick()
        compose.onNodeWithText("Play").performClick()
        leaveStart()
        assertNotSame(before, vm.state)
        // Once Play has been pressed, no tip is pending any more.
        assertEquals(emptyList<Any>(), vm.pendingTip())
    }

    @Test
    fun newGameWithoutTipGoesStraightToTheGame() {
        // A tip recorded as shown just now, so New Game goes straight into the game.
        runBlocking { store.saveTipShown(System.currentTimeMillis()) }
        launch()
        val before = vm.state
        compose.onNodeWithText("New Game").performClick()
        // No tip dialog opens, so there is no Play button.
        compose.onNodeWithText("Play").assertDoesNotExist()
        leaveStart()
        assertNotSame(before, vm.state)
    }

    /** The bounds of what is drawn, other than the background, between window rows [top] and [bottom]. */
    private fun inkBox(top: Int, bottom: Int): Rect {
        lateinit var bmp: Bitmap
        scenario.onActivity {
            val v = it.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        val w = bmp.width
        // Copies only rows top..bottom, w pixels per row.
        val px = IntArray(w * (bottom - top)).also { bmp.getPixels(it, 0, w, 0, top, w, bottom - top) }
        // Any pixel that differs from the first one counts as ink, so the top-left pixel of the
        // band must be background.
        val ink = px.indices.filter { px[it] != px[0] }
        // Left and right come from the smallest and largest column. Because the pixels are in row
        // order, the first and last ink indices give the top and bottom rows.
        return Rect(
            ink.minOf { it % w }.toFloat(), (top + ink.first() / w).toFloat(),
            ink.maxOf { it % w } + 1f, (top + ink.last() / w) + 1f,
        )
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tapRotatesTheSandboxPiece() {
        runBlocking { store.saveLastGame(0, null, 0, 1, 1) } // only rotating went unused
        launch()
        compose.onNodeWithText("New Game").performClick()
        // The sandbox lies between the instruction (and a margin for its icon) and Play.
        val top = compose.onNodeWithText("Tap the piece", substring = true).fetchSemanticsNode().boundsInWindow.bottom
        val bottom = compose.onNodeWithText("Play").fetchSemanticsNode().boundsInWindow.top
        val margin = 10 * app.resources.displayMetrics.density
        val before = inkBox((top + margin).toInt(), bottom.toInt())
        val root = compose.onRoot().fetchSemanticsNode().boundsInWindow.topLeft
        // click takes root coordinates, so the centre in window space is shifted by the root's
        // offset.
        compose.onRoot().performTouchInput { click(before.center - root) }
        compose.mainClock.advanceTimeBy(2_000) // the quarter-turn eases out
        compose.waitForIdle()
        val after = inkBox((top + margin).toInt(), bottom.toInt())
        // Before the tap the piece is taller than wide; after the quarter turn it is wider than
        // tall.
        assertTrue("$before", before.height > before.width)
        assertTrue("$after", after.width > after.height)
    }

    @Test
    fun continueSurvivesARestart() {
        launch()
        // Places tray slot 0 at (0, 0) directly on the view model.
        vm.place(Source.TRAY, 0, 0, 0)
        val played = vm.state
        settleStore() // the saved game is on disk
        scenario.close()
        launch()
        // The start screen's summary of the saved game: its score and the one piece placed.
        compose.onNodeWithText("${played.score} pts · 1 pieces").assertExists()
        compose.onNodeWithText("Continue").performClick()
        leaveStart()
        assertEquals(played.score, vm.state.score)
        // The board must match cell by cell, not just the score.
        assertArrayEquals(played.board, vm.state.board)
    }

    @Test
    fun chipOpensStatisticsWithTheBests() {
        launch()
        vm.place(Source.TRAY, 0, 0, 0)
        val score = "${vm.state.score}"
        // The chip appears once the new best has been stored.
        compose.waitForText("🏆")
        compose.onNodeWithText("🏆").performClick()
        compose.onNodeWithText("Statistics").assertExists()
        // A single node carries both the row label and the score, once for today and once for all
        // time.
        compose.onNode(hasText("Today") and hasText(score)).assertExists()
        compose.onNode(hasText("All-time") and hasText(score)).assertExists()
        compose.onNodeWithText("Register in Competition", substring = true).assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Statistics").assertDoesNotExist()
    }
}
