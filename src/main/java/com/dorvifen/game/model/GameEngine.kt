/*
 * Runs the rules of a 9x9 block-placement game in which every random choice comes from the
 * caller's Random. newGame builds a GameState with a generated tray and an empty bank.
 * generatePiece draws piece sizes with weights that shift as more pieces are placed. place checks
 * a placement with canPlaceAt and fills the cells on a board copy. It then clears full rows,
 * columns and 3x3 boxes, scores the move, refills the tray once it is empty and sets gameOver
 * through isGameOver. uidCounter is mutable state shared by all pieces generated since the last
 * newGame.
 */
package com.dorvifen.game.model

import kotlin.random.Random

/**
 * Game rules; all randomness comes from the [Random] passed in by the caller.
 *
 * Board is 9x9 = 81 cells, row-major, index = r*9+c; -1 = empty, otherwise a palette index.
 */
object GameEngine {

    /**
     * Side length of the board; every lookup here uses the flat index r*SIZE+c, so CELLS is 81.
     */
    const val SIZE = 9
    const val CELLS = SIZE * SIZE

    /**
     * Incremented by each generatePiece call and reset by newGame, so uids restart at 1 in every
     * game.
     */
    private var uidCounter = 1L

    fun newBoard(): IntArray = IntArray(CELLS) { EMPTY }

    /**
     * ath becomes highScore. The counter is reset before the tray is filled, so the first three
     * pieces get uids 1 to 3, all drawn at progress 0 (easy weights).
     */
    fun newGame(rng: Random, ath: Int): GameState {
        uidCounter = 1L
        val tray = MutableList<Piece?>(TRAY_SIZE) { generatePiece(rng, 0f) }
        return GameState(
            board = newBoard(),
            tray = tray,
            bank = MutableList<Piece?>(BANK_CAPACITY) { null },
            score = 0,
            highScore = ath,
            piecesPlaced = 0,
            clearStreak = 0,
            gameOver = false,
        )
    }

    // ---- Difficulty ramp ------------------------------------------------------

    fun progressFor(piecesPlaced: Int): Float =
        (piecesPlaced / 80f).coerceAtLeast(0f)

    // Size-weight tables keyed by size 1..5. Easy favors size 3;
    // Hard and Extreme shift the weight towards the largest shapes.
    private val easyWeight = mapOf(1 to 1f, 2 to 3f, 3 to 5f, 4 to 4f, 5 to 2f)
    /**
     * Weights are relative and are not normalized; weightedPick divides by their sum.
     */
    private val hardWeight = mapOf(1 to 0.5f, 2 to 1.5f, 3 to 3f, 4 to 5f, 5 to 6f)
    /**
     * At 160 placed pieces (progress 2) size 1 interpolates to exactly 0, and beyond that it is
     * clamped to 0, so it is never drawn. Size 5 keeps growing, since 6 + 3*(progress-1) has no
     * cap.
     */
    private val extremeWeight = mapOf(1 to 0.0f, 2 to 0.25f, 3 to 1f, 4 to 4f, 5 to 9f)

    /**
     * Returns one weight per entry of Shapes.sizes in the same order, which weightedPick pairs by
     * index. A size missing from a table counts as 1. For example, at progress 0.5 (40 pieces)
     * size 3 gets 5 + (3-5)*0.5 = 4.
     */
    fun weightsFor(progress: Float): List<Float> {
        return Shapes.sizes.map { s ->
            val e = easyWeight[s] ?: 1f
            val h = hardWeight[s] ?: 1f
            val x = extremeWeight[s] ?: 1f
            when {
                // The second branch extrapolates past the extreme table. At progress 3, size 2
                // gives 1.5 + (0.25-1.5)*2 = -1, which is clamped to 0.
                progress <= 1f -> e + (h - e) * progress                          // easy -> hard over 80 pieces
                else -> (h + (x - h) * (progress - 1f)).coerceAtLeast(0f)         // hard -> extreme beyond that
            }
        }
    }

    /**
     * Draws a size by weight and then a shape uniformly from that size. It sorts the cells by row,
     * then column, picks a random palette color, rotates 0 to 3 times and returns the landscape()
     * form.
     */
    fun generatePiece(rng: Random, progress: Float): Piece {
        val sizes = Shapes.sizes
        val weights = weightsFor(progress)
        val pickedSize = weightedPick(rng, sizes, weights)
        val candidates = Shapes.bySize.getValue(pickedSize)
        val shape = candidates[rng.nextInt(candidates.size)]
        return Piece(
            uid = uidCounter++,
            cells = shape.sortedWith(compareBy({ it.r }, { it.c })),
            colorIndex = rng.nextInt(Palette.getColors().size),
        ).let { var p = it; repeat(rng.nextInt(4)) { p = p.rotated() }; p.landscape() }
    }

    /**
     * roll falls in [0, total), and each weight is subtracted until roll is no longer positive.
     * With weights [1,3,5,4,2] (total 15) and roll 5.0, the steps are 4, then 1, then -4, so the
     * third item is chosen.
     */
    private fun <T> weightedPick(rng: Random, items: List<T>, weights: List<Float>): T {
        val total = weights.sum()
        var roll = rng.nextFloat() * total
        for (i in items.indices) {
            roll -= weights[i]
            if (roll <= 0f) return items[i]
        }
        // Reached only if float rounding leaves roll slightly positive after the last weight.
        return items.last()
    }

    // ---- Placement & clearing -------------------------------------------------

    /** True if [piece] fits on the board with its anchor at board position (anchorR, anchorC). */
    fun canPlaceAt(board: IntArray, piece: Piece, anchorR: Int, anchorC: Int): Boolean {
        // Each cell offset is added to the anchor; one cell off the board or on an occupied square
        // rejects the whole placement.
        for (cell in piece.cells) {
            val r = anchorR + cell.r
            val c = anchorC + cell.c
            if (r !in 0 until SIZE || c !in 0 until SIZE) return false
            if (board[r * SIZE + c] != EMPTY) return false
        }
        return true
    }

    /**
     * Pure preview of which flat board indices would be cleared if [piece] were
     * placed with its anchor at (anchorR, anchorC). Does not mutate the board.
     */
    fun previewClears(board: IntArray, piece: Piece, anchorR: Int, anchorC: Int): Set<Int> {
        // An illegal placement previews no clears.
        if (!canPlaceAt(board, piece, anchorR, anchorC)) return emptySet()
        val temp = board.copyOf()
        for (cell in piece.cells) {
            temp[(anchorR + cell.r) * SIZE + (anchorC + cell.c)] = piece.colorIndex
        }
        // A set, so a cell lying in both a full row and a full column or box is listed once.
        val cleared = HashSet<Int>()
        for (r in 0 until SIZE) {
            if ((0 until SIZE).all { temp[r * SIZE + it] != EMPTY }) {
                for (c in 0 until SIZE) cleared.add(r * SIZE + c)
            }
        }
        for (c in 0 until SIZE) {
            if ((0 until SIZE).all { temp[it * SIZE + c] != EMPTY }) {
                for (r in 0 until SIZE) cleared.add(r * SIZE + c)
            }
        }
        // Box corners sit at rows and columns 0, 3 and 6, giving nine boxes. The labeled break
        // stops a box's scan at its first empty cell.
        for (br in 0 until SIZE step BOX) for (bc in 0 until SIZE step BOX) {
            var full = true
            outer@ for (r in br until br + BOX) for (c in bc until bc + BOX) {
                if (temp[r * SIZE + c] == EMPTY) { full = false; break@outer }
            }
            if (full) for (r in br until br + BOX) for (c in bc until bc + BOX) cleared.add(r * SIZE + c)
        }
        return cleared
    }

    fun fitsSomewhere(board: IntArray, piece: Piece): Boolean {
        // Anchors are limited so that piece.height rows and piece.width columns stay within the
        // board.
        for (r in 0..(SIZE - piece.height)) {
            for (c in 0..(SIZE - piece.width)) {
                if (canPlaceAt(board, piece, r, c)) return true
            }
        }
        return false
    }

    /**
     * Tries the piece as given and then three rotations; the fourth rotation is computed but never
     * tested.
     */
    fun placeableConsideringRotation(board: IntArray, piece: Piece): Boolean {
        var p = piece
        repeat(4) {
            if (fitsSomewhere(board, p)) return true
            p = p.rotated()
        }
        return false
    }

    /**
     * Place [piece] (anchor at board anchor), clear completed lines, score, update tray and bank,
     * and auto-refill the tray. Returns null if the placement is illegal (no mutation).
     */
    fun place(
        state: GameState,
        piece: Piece,
        anchorR: Int,
        anchorC: Int,
        trayIndex: Int,
        bankIndex: Int,
        rng: Random,
    ): PlaceResult? {
        // Returns before any copy is made, so an illegal move leaves state untouched.
        if (!canPlaceAt(state.board, piece, anchorR, anchorC)) return null

        val board = state.board.copyOf()
        for (cell in piece.cells) {
            board[(anchorR + cell.r) * SIZE + (anchorC + cell.c)] = piece.colorIndex
        }

        var gained = piece.size * Scoring.PER_CELL
        val cleared = HashSet<Int>()
        val clearedBoxes = mutableListOf<Int>()
        // Rows, columns and boxes each add one to lines. A move completing a row and a box counts
        // 2, even when the two share cells.
        var lines = 0

        // rows
        for (r in 0 until SIZE) {
            if ((0 until SIZE).all { board[r * SIZE + it] != EMPTY }) {
                lines++; for (c in 0 until SIZE) cleared.add(r * SIZE + c)
            }
        }
        // columns
        for (c in 0 until SIZE) {
            if ((0 until SIZE).all { board[it * SIZE + c] != EMPTY }) {
                lines++; for (r in 0 until SIZE) cleared.add(r * SIZE + c)
            }
        }
        // 3x3 boxes
        for (br in 0 until SIZE step BOX) for (bc in 0 until SIZE step BOX) {
            var full = true
            outer@ for (r in br until br + BOX) for (c in bc until bc + BOX) {
                if (board[r * SIZE + c] == EMPTY) { full = false; break@outer }
            }
            if (full) {
                // Stores the flat index of the box's top-left cell; for example, the centre box is
                // 3*9+3 = 30.
                lines++; clearedBoxes.add(br * SIZE + bc)
                for (r in br until br + BOX) for (c in bc until bc + BOX) cleared.add(r * SIZE + c)
            }
        }

        // Colors must be captured before the next loop overwrites the cleared cells with EMPTY.
        val clearedColors = HashMap<Int, Int>(cleared.size)
        for (idx in cleared) clearedColors[idx] = board[idx]
        for (idx in cleared) board[idx] = EMPTY

        // Any clearing move extends the streak by one, and any move that clears nothing resets it
        // to 0. The bonus is computed from the updated streak.
        val streak = if (lines > 0) state.clearStreak + 1 else 0
        gained += Scoring.simultaneousPoints(lines) + Scoring.streakBonus(streak)
        val boardCleared = lines > 0 && board.all { it == EMPTY }
        if (boardCleared) gained += Scoring.BOARD_CLEAR_BONUS

        val tray = state.tray.toMutableList()
        val bank = state.bank.toMutableList()
        // A negative index leaves that list unchanged, so the caller passes the slot of whichever
        // container the piece came from.
        if (trayIndex >= 0) tray[trayIndex] = null
        if (bankIndex >= 0) bank[bankIndex] = null
        val placedAfter = state.piecesPlaced + 1

        // The tray refills only when all its slots are empty, using the progress after this
        // placement.
        if (tray.all { it == null }) {
            val progress = progressFor(placedAfter)
            repeat(tray.size) { tray[it] = generatePiece(rng, progress) }
        }

        val newScore = state.score + gained
        val newState = state.copy(
            board = board,
            tray = tray,
            bank = bank,
            score = newScore,
            highScore = maxOf(state.highScore, newScore),
            piecesPlaced = placedAfter,
            clearStreak = streak,
        )
        // Game over is judged on the board and tray after clearing and any refill.
        val gameOver = isGameOver(newState)
        return PlaceResult(
            state = newState.copy(gameOver = gameOver),
            gained = gained,
            clearedCells = cleared,
            clearedColors = clearedColors,
            clearedBoxes = clearedBoxes,
            linesCleared = lines,
            streak = streak,
            boardCleared = boardCleared,
        )
    }

    /** Move a tray piece into a held slot (horizontal), then refill if the tray emptied. */
    fun saveToBank(state: GameState, trayIndex: Int, slot: Int, rng: Random): GameState {
        // An out-of-range or empty tray slot returns the state unchanged, as does an invalid or
        // occupied bank slot.
        val piece = state.tray.getOrNull(trayIndex) ?: return state
        if (slot !in 0 until BANK_CAPACITY || state.bank.getOrNull(slot) != null) return state
        val tray = state.tray.toMutableList().also { it[trayIndex] = null }
        val bank = state.bank.toMutableList().also { it[slot] = piece.landscape() }
        if (tray.all { it == null }) {
            // Saving places nothing, so progress uses the unchanged piecesPlaced.
            val progress = progressFor(state.piecesPlaced)
            repeat(tray.size) { tray[it] = generatePiece(rng, progress) }
        }
        val newState = state.copy(tray = tray, bank = bank)
        return newState.copy(gameOver = isGameOver(newState))
    }

    fun isGameOver(state: GameState): Boolean {
        val available = state.tray.filterNotNull() + state.bank.filterNotNull()
        // With no pieces in the tray or bank, the game is not over.
        if (available.isEmpty()) return false
        if (available.any { placeableConsideringRotation(state.board, it) }) return false
        // Nothing fits: the game only ends if the tray pieces can't all be parked in free bank slots.
        val trayCount = state.tray.count { it != null }
        val freeBankSlots = state.bank.count { it == null }
        // For example, two tray pieces with one free bank slot gives 2 > 1, so the game ends.
        return trayCount > freeBankSlots
    }
}

const val SIZE = 9
const val BOX = 3
const val TRAY_SIZE = 3
const val BANK_CAPACITY = 3
/**
 * Marks an empty cell; any other value is a palette index.
 */
const val EMPTY = -1
