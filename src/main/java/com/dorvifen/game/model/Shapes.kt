package com.dorvifen.game.model

/**
 * Block shape catalog. Sizes are 1..5 growing progressively:
 *  - size 1 → 1 variant  (single square)
 *  - size 2 → 2 variants (domino, diagonal pair)
 *  - size 3 → 3 variants (straight, corner, diagonal)
 *  - size 4 → 3 variants (long bar, L, square)
 *  - size 5 → 3 variants (long bar, L, big corner)
 *
 * Each variant is a canonical list of (row,col) cells.
 */
object Shapes {
    /**
     * Each key equals the cell count of every variant under it, and every variant has minimum row
     * 0 and minimum column 0.
     */
    val bySize: Map<Int, List<List<Coord>>> = mapOf(
        1 to listOf(toCoords(0 to 0)),
        2 to listOf(
            toCoords(0 to 0, 0 to 1),          // horizontal domino
            toCoords(0 to 1, 1 to 0)           // diagonal pair
        ),
        3 to listOf(
            toCoords(0 to 0, 0 to 1, 0 to 2),  // straight
            toCoords(0 to 0, 1 to 0, 1 to 1),  // corner L
            toCoords(0 to 2, 1 to 1, 2 to 0)   // diagonal
        ),
        4 to listOf(
            toCoords(0 to 0, 0 to 1, 0 to 2, 0 to 3),   // long bar
            toCoords(0 to 0, 1 to 0, 1 to 1, 1 to 2),   // L
            toCoords(0 to 0, 0 to 1, 1 to 0, 1 to 1)    // square
        ),
        5 to listOf(
            toCoords(0 to 0, 0 to 1, 0 to 2, 0 to 3, 0 to 4), // long bar
            toCoords(0 to 0, 1 to 0, 1 to 1, 1 to 2, 1 to 3),  // big L
            toCoords(0 to 0, 1 to 0, 2 to 0, 2 to 1, 2 to 2)   // big corner
        )
    )

    /**
     * Keeps the argument order, so the cell order matches the listing.
     */
    private fun toCoords(vararg pairs: Pair<Int, Int>): List<Coord> =
        pairs.map { Coord(it.first, it.second) }

    /**
     * Ascending, here [1, 2, 3, 4, 5], whatever the map's key order.
     */
    val sizes: List<Int> = bySize.keys.sorted()
}
