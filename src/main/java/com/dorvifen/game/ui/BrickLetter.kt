package com.dorvifen.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp

/**
 * Block-letter grids, five rows each (top first, rows split by spaces), '1' a block and '0' an
 * empty cell. Most are three columns wide like BrandLogo's F and Z; M and W need five, N four.
 */
private val LETTER_GRIDS = mapOf(
    'A' to "010 101 111 101 101", 'B' to "110 101 110 101 110", 'C' to "011 100 100 100 011",
    'D' to "110 101 101 101 110", 'E' to "111 100 110 100 111", 'F' to "111 100 110 100 100",
    'G' to "011 100 101 101 011", 'H' to "101 101 111 101 101", 'I' to "111 010 010 010 111",
    'J' to "001 001 001 101 010", 'K' to "101 101 110 101 101", 'L' to "100 100 100 100 111",
    'M' to "10001 11011 10101 10001 10001", 'N' to "1001 1101 1011 1001 1001",
    'O' to "010 101 101 101 010", 'P' to "110 101 110 100 100", 'Q' to "010 101 101 110 011",
    'R' to "110 101 110 101 101", 'S' to "011 100 010 001 110", 'T' to "111 010 010 010 010",
    'U' to "101 101 101 101 111", 'V' to "101 101 101 101 010",
    'W' to "10001 10001 10101 11011 10001", 'X' to "101 101 010 101 101",
    'Y' to "101 101 010 010 010", 'Z' to "111 001 010 100 111",
    '0' to "111 101 101 101 111", '1' to "010 110 010 010 111", '2' to "110 001 010 100 111",
    '3' to "110 001 010 001 110", '4' to "101 101 111 001 001", '5' to "111 100 110 001 110",
    '6' to "011 100 110 101 010", '7' to "111 001 010 010 010", '8' to "010 101 010 101 010",
    '9' to "010 101 011 001 110", '?' to "110 001 010 000 010",
)

/**
 * The avatar without a photo: [initial] as a block letter, each block drawn like a game block in
 * [tint] and [texture] (null for the plain drawn block), [cell] a side. A character without a
 * grid shows '?'.
 */
@Composable
fun BrickLetter(initial: Char, cell: Dp, tint: Color, texture: ImageBitmap?) {
    val rows = (LETTER_GRIDS[initial] ?: LETTER_GRIDS.getValue('?')).split(' ')
    Canvas(Modifier.size(cell * rows[0].length, cell * rows.size)) {
        val c = size.height / rows.size
        rows.forEachIndexed { r, row ->
            row.forEachIndexed { col, bit ->
                if (bit == '1') drawBlock(col * c, r * c, c, tint, texture = texture)
            }
        }
    }
}
