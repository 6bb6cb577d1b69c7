/*
 * Tests GameEngine's rules on a 9 x 9 board held as 81 ints, where -1 marks an empty cell and any
 * other value a filled one; cell index is row * 9 + column. The helpers build states with a
 * three-slot tray and a three-slot bank. place always passes the same Random seeded with 7, so the
 * pieces dealt on a refill repeat from run to run. The tests cover refused placements, line and
 * box clears and their score, the streak and board-clear bonuses, tray refills and difficulty
 * weights, moves into the bank, and when the game ends.
 */
package com.dorvifen.game.model

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random.Random reads android.os.Build, which a plain JVM can't load.
@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    private val rng = Random(7)
    private fun piece(vararg rc: Pair<Int, Int>) = Piece(1, rc.map { Coord(it.first, it.second) }, 0)
    private val single = piece(0 to 0)
    private val domino = piece(0 to 0, 0 to 1)
    /**
     * Marks the given cell indices as filled, with value 0, on an otherwise empty board.
     */
    private fun board(vararg filled: Int) = GameEngine.newBoard().also { b -> filled.forEach { b[it] = 0 } }
    private fun state(board: IntArray = GameEngine.newBoard(), tray: List<Piece?> = listOf(single, domino, domino), bank: List<Piece?> = listOf(null, null, null), streak: Int = 0) =
        GameState(board, tray, bank, 0, 0, 0, streak, false)
    private fun place(s: GameState, p: Piece, r: Int, c: Int) = GameEngine.place(s, p, r, c, 0, -1, rng)

    /** Checkerboard holes: a single fits, a domino fits nowhere however it is turned. */
    private val holes = IntArray(81) { if ((it / 9 + it % 9) % 2 == 0) -1 else 0 }

    @Test
    fun placementOffTheBoardOrOnAFilledCellIsRefused() {
        // A domino at column 8 would put its second cell at column 9, off the board.
        assertNull(place(state(), domino, 0, 8))
        assertNull(place(state(), single, -1, 0))
        assertNull(place(state(), single, 9, 0))
        // Cell 40 is row 4, column 4, so a single placed there is refused; the free cell beside it
        // at column 5 is accepted.
        assertNull(place(state(board(40)), single, 4, 4))
        assertNotNull(place(state(board(40)), single, 4, 5))
    }

    @Test
    fun rowColumnAndBoxClearsCountAsLinesWithCellsOnce() {
        // Row 0, column 0 and the top-left box are full but for (0, 0); cell 80 stays.
        val b = board(80)
        // Fills cells 1..8 of row 0 and cells 9, 18, .., 72 of column 0.
        for (i in 1 until 9) { b[i] = 0; b[i * 9] = 0 }
        // Fills the four cells of the top-left 3 x 3 box that lie outside row 0 and column 0.
        for (r in 1..2) for (c in 1..2) b[r * 9 + c] = 0
        val res = place(state(b), single, 0, 0)!!
        assertEquals(3, res.linesCleared)
        // 21 cells in all: 9 in row 0, 8 more in column 0, and the 4 box cells that belong to
        // neither line.
        assertEquals(9 + 8 + 4, res.clearedCells.size)
        assertEquals(listOf(0), res.clearedBoxes)
        assertEquals(1 + 90, res.gained)
        assertEquals(listOf(80), res.state.board.indices.filter { res.state.board[it] != -1 })
    }

    @Test
    fun streakAndBoardClearAddTheirBonuses() {
        // Row 0 is full except (0, 0), and a streak of 2 goes in. The single completes the row,
        // which leaves the whole board empty.
        val res = place(state(board(1, 2, 3, 4, 5, 6, 7, 8), streak = 2), single, 0, 0)!!
        assertEquals(3, res.streak)
        assertTrue(res.boardCleared)
        assertEquals(1 + 10 + 10 + 100, res.gained)
        // A place that clears nothing ends the streak.
        assertEquals(0, place(res.state, domino, 5, 5)!!.state.clearStreak)
    }

    @Test
    fun emptiedTrayRefillsAndDifficultyRises() {
        // Placing the last piece in the tray empties it, so three new pieces are dealt;
        // piecesPlaced goes from 79 to 80.
        val res = place(state(tray = listOf(single, null, null)).copy(piecesPlaced = 79), single, 4, 4)!!
        assertTrue(res.state.tray.all { it != null })
        assertEquals(80, res.state.piecesPlaced)
        // While other pieces stay in the tray, the slot that was used stays null.
        assertNull(place(state(), single, 4, 4)!!.state.tray[0])
        assertEquals(0.5f, GameEngine.progressFor(40))
        // Size 5 weighs 2 when easy, 6 when hard; size 1 falls to 0 on the way to extreme.
        assertEquals(4f, GameEngine.weightsFor(0.5f)[4])
        // Index 0 is size 1, whose weight is 0 at progress 2.
        assertEquals(0f, GameEngine.weightsFor(2f)[0])
    }

    @Test
    fun saveToBankRefusesTakenOrMissingSlotsAndEmptyTraySlots() {
        val s = state(bank = listOf(domino, null, null))
        // Bank slot 0 already holds a piece, so saveToBank returns the very same state object.
        assertSame(s, GameEngine.saveToBank(s, 0, 0, rng))
        // Slot 3 lies past the three-slot bank and is refused the same way.
        assertSame(s, GameEngine.saveToBank(s, 0, 3, rng))
        val none = s.copy(tray = listOf(null, domino, domino))
        // Tray slot 0 is empty here, so nothing moves.
        assertSame(none, GameEngine.saveToBank(none, 0, 1, rng))
        val tall = piece(0 to 0, 1 to 0)
        // The upright two-cell piece reaches the bank equal to the flat domino, so it is laid flat
        // on the way in.
        val moved = GameEngine.saveToBank(s.copy(tray = listOf(tall, domino, null)), 0, 1, rng)
        assertEquals(domino, moved.bank[1])
        assertNull(moved.tray[0])
    }

    @Test
    fun gameOverOnlyWhenTrayPiecesOutnumberFreeBankSlots() {
        val s = state(holes, tray = listOf(domino, domino, null))
        // No domino fits the checkerboard, yet two tray pieces against three free bank slots is
        // not game over.
        assertFalse(GameEngine.isGameOver(s))
        assertFalse(GameEngine.isGameOver(s.copy(bank = listOf(domino, null, null))))
        // Two slots taken leave one free slot for two pieces: game over.
        assertTrue(GameEngine.isGameOver(s.copy(bank = listOf(domino, domino, null))))
        // A full bank does not end the game while the tray's single still fits a hole.
        assertFalse(GameEngine.isGameOver(s.copy(tray = listOf(single, domino, null), bank = listOf(domino, domino, domino))))
        assertFalse(GameEngine.isGameOver(s.copy(tray = listOf(null, null, null))))
    }
}
