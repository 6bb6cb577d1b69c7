package com.dorvifen.game.model

import kotlinx.serialization.Serializable

/**
 * A piece that carries its own geometry. [cells] coordinates are
 * normalised to the piece's own bounding box: origin (0,0) is the top-left of
 * the bbox, [width], [height] are the bbox dimensions. All rotation/mirror
 * operations preserve that invariant.
 */
@Serializable
data class Piece(
    val uid: Long,
    val cells: List<Coord>,
    val colorIndex: Int,
) {
    /**
     * Only the maximum is read, so cells must already start at row and column 0; an empty list
     * still gives 1.
     */
    val height: Int = (cells.maxOfOrNull { it.r } ?: 0) + 1
    val width: Int = (cells.maxOfOrNull { it.c } ?: 0) + 1

    val size: Int get() = cells.size

    fun rotated(): Piece {
        val h = height
        // Clockwise quarter turn, (r,c) to (c, h-1-r), which swaps width and height; sorting keeps
        // equal shapes equal.
        val newCells = cells.map { Coord(it.c, h - 1 - it.r) }
            .sortedWith(compareBy({ it.r }, { it.c }))
        return Piece(uid, newCells, colorIndex)
    }

    /**
     * One turn suffices because rotation swaps the dimensions.
     */
    fun landscape(): Piece = if (height > width) rotated() else this

    fun mirrored(): Piece {
        val w = width
        val newCells = cells.map { Coord(it.r, w - 1 - it.c) }
            .sortedWith(compareBy({ it.r }, { it.c }))
        return Piece(uid, newCells, colorIndex)
    }
}
