/*
 * Drives MainActivity under Robolectric, mixing UI clicks with direct CompetitionApi calls.
 * CompetitionApi.baseUrl is pointed at standIn.baseUrl while the test object is built and put back
 * afterwards, so every request in a test reaches that instance. The tests cover a score reaching
 * the leaderboard, the error texts on the join form, losing a registration when its token is
 * replaced, and trophies after standIn's clock moves past the ends of the periods.
 */
package com.dorvifen.game

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.dorvifen.game.data.ApiResult
import com.dorvifen.game.data.AuthResp
import com.dorvifen.game.data.CompetitionApi
import com.dorvifen.game.standin.CompetitionStandIn
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.vm.Source
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompetitionTest {
    /**
     * Read before the next line overwrites it, since property initialisers run top to bottom.
     */
    private val written = CompetitionApi.baseUrl
    /**
     * JUnit makes a new instance per test, so each test starts its own standIn.
     */
    private val standIn = CompetitionStandIn.start().also { CompetitionApi.baseUrl = it.baseUrl }

    /**
     * clearStore() runs while the rule is built, before the rule launches MainActivity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { clearStore() }

    /**
     * Looked up on every use from the activity's ViewModelProvider, so it is the same
     * GameViewModel the UI uses.
     */
    private val vm get() = ViewModelProvider(compose.activity)[GameViewModel::class.java]

    @After
    fun stopStandIn() {
        standIn.stop()
        // Puts back the URL saved in written for whatever runs next.
        CompetitionApi.baseUrl = written
    }

    private fun openCompetition() {
        compose.onNodeWithText("Competition").performClick()
        compose.waitForIdle()
    }

    /**
     * Fields are found by their label text. performTextReplacement replaces earlier input, so join
     * can be called again on the same form.
     */
    private fun join(alias: String, pin: String, button: String) {
        compose.onNodeWithText("Alias").performTextReplacement(alias)
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        compose.onNodeWithText(button).performClick()
    }

    /**
     * The cast throws when the call did not succeed, which fails the test.
     */
    private fun ok(r: ApiResult<AuthResp>) = (r as ApiResult.Ok).value

    /** Places pieces wherever they first fit (turning them if need be), banking them when none does. */
    private fun playToEnd() {
        vm.newGame()
        while (!vm.state.gameOver) {
            // Tries each source, slots 0..2, four rotations and all 81 cells (cell 40 is row 4,
            // column 4). any stops at the first successful place.
            val placed = Source.entries.any { src ->
                (0..2).any { i -> (0..3).any { vm.rotate(src, i); (0 until 81).any { vm.place(src, i, it / 9, it % 9) } } }
            }
            // When nothing fits, the first filled tray slot goes to the first empty bank slot.
            if (!placed) vm.saveToBank(vm.state.tray.indexOfFirst { it != null }, vm.state.bank.indexOfFirst { it == null })
        }
        vm.noteGameOver()
    }

    @Test
    fun registeredPlayersScoreReachesTheLeaderboard() {
        compose.pastSplash()
        openCompetition()
        join("Ada", "1234", "Register")
        compose.waitForText("LEADERBOARD")
        compose.onNodeWithContentDescription("Close").performClick()
        playToEnd()
        val score = vm.state.score
        // The score goes out in the background; the leaderboard is read when the screen opens.
        compose.waitFor {
            // Polls the API directly until today's best board has a row, so the submission has
            // landed before the screen opens.
            runBlocking { CompetitionApi.leaderboard("day", "best") }.let { it is ApiResult.Ok && it.value.rows.isNotEmpty() }
        }
        openCompetition()
        compose.waitFor {
            // Waits for a node whose texts include both the alias and the score.
            compose.onAllNodes(hasText("Ada") and hasText("$score")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun joinFormShowsTheServersDetailAndRecoverNeedsTheRightPin() {
        // Registered through the API first, so the alias is already taken when the form tries it.
        val bea = ok(runBlocking { CompetitionApi.register("Bea", "4321") })
        compose.pastSplash()
        openCompetition()
        join("Bea", "1234", "Register")
        compose.waitForText("Alias already taken")
        join("Bea", "9999", "Recover")
        compose.waitForText("Wrong alias or PIN")
        // A failed recover leaves this device without an alias.
        assertNull(vm.compAlias)
        join("Bea", "4321", "Recover")
        compose.waitForText("LEADERBOARD")
        assertEquals(bea.playerId, vm.compPlayerId)
    }

    @Test
    fun aRejectedTokenForgetsTheRegistration() {
        compose.pastSplash()
        runBlocking {
            // register is expected to return null. Then the same alias is recovered through
            // CompetitionApi, outside the view model.
            assertNull(vm.register("Cy", "1111"))
            // Recovering elsewhere replaces the token this device holds.
            CompetitionApi.recover("Cy", "1111")
        }
        openCompetition()
        compose.waitForText("Register")
        assertNull(vm.compAlias)
        assertFalse(vm.isRegistered)
    }

    @Test
    fun finishedPeriodsGiveTrophies() {
        compose.pastSplash()
        runBlocking {
            val ada = ok(CompetitionApi.register("Ada", "1234")).token
            val bob = ok(CompetitionApi.register("Bob", "2222")).token
            // Ada totals 600 over two scores against Bob's 500, while Bob's best of 500 beats
            // Ada's 300.
            CompetitionApi.submitScore(ada, 300)
            CompetitionApi.submitScore(ada, 300)
            CompetitionApi.submitScore(bob, 500)
            assertNull(vm.recover("Ada", "1234"))
        }
        // Past the end of this day, week, month and year: Ada leads each total, Bob each best.
        standIn.moveClock(400L * 24 * 3600 * 1000)
        openCompetition()
        compose.waitForText("4 gold")
        compose.onNodeWithText("4 silver").assertExists()
        compose.onNodeWithText("0 bronze").assertExists()
    }
}
